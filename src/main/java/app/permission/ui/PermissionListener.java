/*
 * Callback for the outcome of a permission request; an implementer must supply both the granted
 * and the denied branch.
 */
package app.permission.ui;

import java.util.List;

/**
 * Result of a permission request: onPermissionGranted() when every permission is granted,
 * onPermissionDenied() with the ones denied.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
