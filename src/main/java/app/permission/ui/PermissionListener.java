package app.permission.ui;

import java.util.List;

/**
 * Result of a permission request: a() when every permission is granted, b() with the ones denied.
 */
public interface PermissionListener {
    void a();

    void b(List<String> deniedPermissions);
}
