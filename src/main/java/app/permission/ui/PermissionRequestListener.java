/*
 * Dialog button handler that asks the system for the permissions it holds, on behalf of the
 * activity given at construction.
 */
package app.permission.ui;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.List;

public class PermissionRequestListener implements DialogInterface.OnClickListener {

    public final TedPermissionActivity activity;
    public final List permissions;

    public PermissionRequestListener(TedPermissionActivity activity, List permissions) {
        super();
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The raw List is copied into a String array sized to the list, and the cast is needed
        // because a raw toArray is typed Object[]; request code 10 tags this request when the
        // result returns to the activity.
        ActivityCompat.requestPermissions(this.activity, (String[]) this.permissions.toArray(new String[this.permissions.size()]), 10);
    }
}
