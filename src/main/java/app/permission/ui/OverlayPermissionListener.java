package app.permission.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.gun0912.tedpermission.TedPermissionActivity;

public class OverlayPermissionListener implements DialogInterface.OnClickListener {

    public final TedPermissionActivity activity;

    public OverlayPermissionListener(TedPermissionActivity activity) {
        this.activity = activity;
    }

    /**
     * The overlay settings action exists only from API 23. The package part of the URI comes from
     * activity.packageName, and the result returns with code 31.
     */
    @Override
    @TargetApi(23)
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.fromParts("package", activity.packageName, null);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
        activity.startActivityForResult(intent, 31);
    }
}
