/*
 * Walks the app's screens, starting from its launcher activity, against the version-check server.
 * For each activity it prints the page loaded, any dialog and any permissions requested, then
 * recurses into the activities that screen started. It asserts nothing; besides exceptions, it
 * fails only when await times out because a screen neither starts anything nor shows a dialog
 * within five seconds.
 */
package com.dortavio.jecheondelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.startup.dialog.UpdateDialog;
import app.startup.network.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.VersionCheckServer;

/**
 * The start, not a test: the app in Robolectric against the version-check stand-in server, whose
 * latest version is -DlatestVersion (default 2). Run with mvn test -Dtest=AppStart.
 */
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        VersionCheckServer server = new VersionCheckServer(System.getProperty("latestVersion", "2"));
        // Every later HTTP call through the shared builder is sent to the local server; the
        // interceptor is added, not swapped, so it stays on the builder after this run.
        ApiClient.httpClientBuilder.addInterceptor(server.redirect());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is looked up as the home screen would find it, by a MAIN/LAUNCHER
        // intent limited to this package, so the walk follows the manifest.
        show(launch, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        server.stop();
    }

    /** Starts the activity, prints what it shows and asks, then does the same for those it starts. */
    static void show(Intent intent, String name) throws Exception {
        System.out.println(name + ":");
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        if (activity instanceof MainActivity) {
            System.out.println("  WebView: " + shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
        }
        List<Intent> started = new ArrayList<>();
        // Intents are gathered inside the wait because startedIntents drains the queue; the wait
        // ends once anything was started or any dialog exists.
        await(() -> {
            started.addAll(startedIntents());
            return !started.isEmpty() || ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // UpdateDialog exposes its own title and body views; any other dialog is read as an
        // AlertDialog.
        if (dialog instanceof UpdateDialog) {
            System.out.println("  dialog: " + ((UpdateDialog) dialog).titleView.getText() + " / " + ((UpdateDialog) dialog).bodyView.getText());
        } else if (dialog != null) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
        for (Intent next : started) {
            // An intent without a component is taken as a runtime permission request, whose names
            // travel in the request-permissions extra.
            if (next.getComponent() == null) {
                System.out.println("  asks: " + Arrays.toString(next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            }
        }
        // Started activities are shown depth first, after all permission requests of this screen
        // are printed.
        for (Intent next : started) {
            if (next.getComponent() != null) {
                show(next, next.getComponent().getClassName());
            }
        }
    }
}
