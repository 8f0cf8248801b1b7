/*
 * Stores the activity and permission list given at construction and hands that list back on any
 * click, so a second request covers the same permissions.
 */
package app.permission.ui;

import android.content.DialogInterface;

import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.List;

/**
 * Dialog button handler that passes its permission list to the activity's requestPermissions
 * method.
 */
public class PermissionRetryListener implements DialogInterface.OnClickListener {

    public final TedPermissionActivity activity;
    public final List permissions;

    public PermissionRetryListener(TedPermissionActivity activity, List permissions) {
        super();
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is passed as stored, and the dialog and the pressed button are ignored.
        this.activity.requestPermissions(this.permissions);
    }
}
