/*
 * When the builder leaves a button text empty, the dialogs fall back to the fixed Korean strings
 * written here, whatever the device language, while the library takes its defaults from its own
 * string resources.
 */
package com.gun0912.tedpermission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.permission.ui.OverlayPermissionListener;
import app.permission.ui.PermissionDenyListener;
import app.permission.ui.PermissionRequestListener;
import app.permission.ui.PermissionRetryListener;
import app.permission.ui.SettingsOpenListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for TedPermission 2.x's activity (see TedPermission): asks Android for the permissions
 * not yet granted and reports to the PermissionListener, onPermissionGranted() when all are
 * granted, onPermissionDenied(denied) otherwise. Its dialogs' buttons are the listeners of
 * app.permission.ui. It grants nothing itself.
 */
public class TedPermissionActivity extends Activity {
    static TedPermission.Builder request;
    /** This app's package name, for the overlay settings screen. */
    public String packageName;
    TedPermission.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        builder = request;
        packageName = getPackageName();
        if (Arrays.asList(builder.permissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW) && !Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this).setMessage("다른 앱 위에 표시 권한이 필요합니다.").setCancelable(false)
                    .setNegativeButton(text(builder.closeText, "닫기"), new PermissionDenyListener(this))
                    .setPositiveButton(text(builder.settingText, "설정"), new OverlayPermissionListener(this))
                    .show();
        } else {
            requestPermissions(needed());
        }
    }

    List<String> needed() {
        List<String> needed = new ArrayList<>();
        for (String permission : builder.permissions) {
            boolean granted = Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)
                    ? Settings.canDrawOverlays(this)
                    : ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                needed.add(permission);
            }
        }
        return needed;
    }

    /** Asks Android for the permissions, after the rationale dialog when there is a rationale. */
    public void requestPermissions(List permissions) {
        if (permissions.isEmpty()) {
            checkPermissions(false);
        } else if (TextUtils.isEmpty(builder.rationaleMessage)) {
            ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[0]), 10);
        } else {
            new AlertDialog.Builder(this).setTitle(builder.rationaleTitle).setMessage(builder.rationaleMessage).setCancelable(false)
                    .setPositiveButton(text(builder.confirmText, "확인"), new PermissionRequestListener(this, permissions))
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are not read: needed() asks Android again, so the report follows the
        // permissions actually held once the request ends.
        checkPermissions(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 31) {
            requestPermissions(needed());
        } else if (requestCode == 2000) {
            checkPermissions(false);
        }
    }

    /** Reports the result; with denied permissions and a denied message, asks first in the deny dialog. */
    public void checkPermissions(boolean showDenyDialog) {
        List<String> denied = needed();
        if (denied.isEmpty()) {
            builder.listener.onPermissionGranted();
        } else if (showDenyDialog && !TextUtils.isEmpty(builder.deniedMessage)) {
            new AlertDialog.Builder(this).setTitle(builder.deniedTitle).setMessage(builder.deniedMessage).setCancelable(false)
                    .setNegativeButton(text(builder.closeText, "닫기"), new PermissionDenyListener(this))
                    .setNeutralButton("다시 시도", new PermissionRetryListener(this, denied))
                    .setPositiveButton(text(builder.settingText, "설정"), new SettingsOpenListener(this))
                    .show();
            return;
        } else {
            builder.listener.onPermissionDenied(denied);
        }
        finish();
    }

    private static CharSequence text(CharSequence text, CharSequence fallback) {
        return TextUtils.isEmpty(text) ? fallback : text;
    }
}
