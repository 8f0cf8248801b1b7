/*
 * Dialog button handler that, whichever button is pressed, calls checkPermissions(false) on the
 * TedPermissionActivity it was built with.
 */
package app.permission.ui;

import android.content.DialogInterface;

import com.gun0912.tedpermission.TedPermissionActivity;

public class PermissionDenyListener implements DialogInterface.OnClickListener {

    public final TedPermissionActivity activity;

    public PermissionDenyListener(TedPermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkPermissions(false);
    }
}
