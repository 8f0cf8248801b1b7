/*
 * Dialog button handler that opens the system details screen for this app.
 */
package app.permission.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gun0912.tedpermission.TedPermissionActivity;

public class SettingsOpenListener implements DialogInterface.OnClickListener {

    public final TedPermissionActivity activity;

    public SettingsOpenListener(TedPermissionActivity tedPermissionActivity) {
        super();
        this.activity = tedPermissionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package URI is built from the activity's own package name, so this app's screen
        // opens, and the result returns to the activity with request code 2000.
        this.activity.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + this.activity.getPackageName())), 2000);
    }
}
