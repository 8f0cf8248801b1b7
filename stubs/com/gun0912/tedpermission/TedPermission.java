/*
 * The listener type is app.permission.ui.PermissionListener, not the library's
 * com.gun0912.tedpermission.PermissionListener.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;

import app.permission.ui.PermissionListener;

/**
 * Stand-in for TedPermission 2.x, which no registry serves: the builder that Intro fills. check()
 * opens TedPermissionActivity, which asks Android for the permissions and reports the result.
 */
public class TedPermission {
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        final Context context;
        PermissionListener listener;
        CharSequence rationaleTitle, rationaleMessage, deniedTitle, deniedMessage;
        CharSequence settingText, closeText, confirmText;
        String[] permissions = {};

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRationaleTitle(CharSequence title) {
            rationaleTitle = title;
            return this;
        }

        public Builder setRationaleMessage(CharSequence message) {
            rationaleMessage = message;
            return this;
        }

        public Builder setDeniedTitle(CharSequence title) {
            deniedTitle = title;
            return this;
        }

        public Builder setDeniedMessage(CharSequence message) {
            deniedMessage = message;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence text) {
            settingText = text;
            return this;
        }

        public Builder setDeniedCloseButtonText(CharSequence text) {
            closeText = text;
            return this;
        }

        public Builder setRationaleConfirmText(CharSequence text) {
            confirmText = text;
            return this;
        }

        public void check() {
            TedPermissionActivity.request = this;
            context.startActivity(new Intent(context, TedPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
