/*
 * Drives the Intro screen through its startup. It covers the network check, push-token
 * registration, the version check against a local server and the update dialog. It then follows
 * the permission request through TedPermission, with its deny, retry, settings, rationale and
 * overlay dialogs. Each path ends either with Intro's finish queued after a delay or with its exit
 * queued.
 */
package com.dortavio.jecheondelivery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import app.startup.AppState;
import app.startup.IntroPermissionResultListener;
import app.startup.VersionCheckCallback;
import app.startup.network.ApiClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonParser;
import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionActivity;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import retrofit2.Response;
import stubserver.VersionCheckServer;

public class IntroTest extends AppTest {
    /**
     * The exact permissions Intro must request, in this order, since the grant test compares them
     * as a list.
     */
    static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE};
    /**
     * Answers version checks with latest version "2"; started before and stopped after each test.
     */
    VersionCheckServer server;
    /**
     * The newest Intro built by intro(); tests read its dialog, handler and runnables.
     */
    Intro intro;
    /**
     * The permission activity built from the intent Intro started, used to answer its requests.
     */
    TedPermissionActivity ted;

    @Before
    public void startServer() throws IOException {
        server = new VersionCheckServer("2");
        // The builder is static and shared, so interceptors left by earlier tests or runs are
        // dropped before this server's redirect is added.
        ApiClient.httpClientBuilder.interceptors().clear();
        ApiClient.httpClientBuilder.addInterceptor(server.redirect());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Intro intro() {
        return intro = Robolectric.buildActivity(Intro.class).setup().get();
    }

    /** Intro with the server's version saved, so that it goes on to the permissions. */
    void toPermissions() throws InterruptedException {
        // A saved version equal to the server's latest skips the update dialog; commit writes it
        // before Intro reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("version", 0).edit().putString("version", "2").commit();
        intro();
        Intent[] asked = new Intent[1];
        // The version check replies on an HTTP thread, so the looper is pumped until the
        // permission activity starts; the array carries the intent out of the lambda.
        await(() -> (asked[0] = started(TedPermissionActivity.class)) != null);
        ted = Robolectric.buildActivity(TedPermissionActivity.class, asked[0]).setup().get();
    }

    /** Android's answer to ted's permission request, once the user granted those given. */
    void answer(String... granted) {
        // Only the given permissions are granted; with no arguments every request ends denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Intent request = null;
        for (Intent intent : startedIntents()) {
            // The last started intent without a component is the system permission request ted
            // made.
            request = intent.getComponent() == null ? intent : request;
        }
        // Hands ted the system's answer, as when the permission screen closes, so it reports to
        // Intro's listener.
        shadowOf(ted).receiveResult(request, Activity.RESULT_OK, null);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post their work, so the looper is idled to run it before the
        // assertions.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void withoutWifiOrMobileOnlyTheNetworkDialogShows() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and a connected Ethernet network both count as offline here.
        for (NetworkInfo network : new NetworkInfo[]{null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED)}) {
            shadowOf(manager).setActiveNetworkInfo(network);
            intro();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("알 림", shadowOf(dialog).getTitle());
            assertEquals("네트워크 연결을 확인해주세요.", shadowOf(dialog).getMessage());
            // Offline, Intro stops at the dialog: push auto-init stays off and no activity is
            // started.
            assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
            assertTrue(startedIntents().isEmpty());
        }
    }

    @Test
    public void pushRegistrationLogsTheInstanceTokenBetweenAutoInitOnAndOff() {
        intro();
        // A successful fetch logs the token as the first entry under its tag, and auto-init stays
        // off.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), ShadowLog.getLogsForTag("토큰").get(0).msg);
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());

        FirebaseInstanceId.unavailable = new IOException("SERVICE_NOT_AVAILABLE");
        // With the fetch failing, idling runs the failure callback, which turns auto-init on and
        // logs nothing, leaving one entry.
        intro();
        shadowOf(getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertEquals(1, ShadowLog.getLogsForTag("토큰").size());
    }

    @Test
    public void aNewVersionIsSavedAndTheUpdateDialogOpensTheStore() throws InterruptedException {
        intro();
        // No version is saved yet, so the server's "2" counts as new; the dialog appears once the
        // reply reaches the main thread.
        await(() -> intro.dialog != null);
        // The new version is saved before the user answers the dialog.
        assertEquals("2", intro.getSharedPreferences("version", 0).getString("version", null));
        assertEquals("알 림", intro.dialog.titleView.getText().toString());
        assertEquals("새로운 버전이 업데이트 되었습니다\n업데이트 하시겠습니까?", intro.dialog.bodyView.getText().toString());
        // Confirming opens this package's store page and closes the dialog.
        intro.dialog.confirmButton.performClick();
        assertEquals(Uri.parse("market://details?id=com.dortavio.jecheondelivery"), startedIntents().get(0).getData());
        assertFalse(intro.dialog.isShowing());
    }

    @Test
    public void cancellingTheUpdateAsksForThePermissions() throws InterruptedException {
        intro();
        await(() -> intro.dialog != null);
        intro.dialog.cancelButton.performClick();
        assertNotNull(started(TedPermissionActivity.class));
        assertFalse(intro.dialog.isShowing());
    }

    @Test
    public void theSameVersionAFailedCheckOrNoServerGoOnToThePermissions() throws InterruptedException {
        toPermissions();
        // The callback is called directly for replies the server never sends: a FAIL result code
        // and an HTTP 500 each lead to the permission request.
        VersionCheckCallback callback = new VersionCheckCallback(intro, "2");
        callback.onResponse(null, Response.success(JsonParser.parseString("{\"resultCode\":\"FAIL\"}").getAsJsonObject()));
        assertNotNull(started(TedPermissionActivity.class));
        callback.onResponse(null, Response.error(500, ResponseBody.create(null, "")));
        assertNotNull(started(TedPermissionActivity.class));
        // With the server gone the request fails outright; the new Intro still reaches the
        // permissions and builds no update dialog.
        server.stop();
        intro();
        await(() -> started(TedPermissionActivity.class) != null);
        assertNull(intro.dialog);
    }

    @Test
    public void grantedPermissionsCloseIntroAfterTwoPointEightSeconds() throws InterruptedException {
        toPermissions();
        assertEquals(Arrays.asList(ASKED), Arrays.asList(shadowOf(ted).getLastRequestedPermission().requestedPermissions));
        answer(ASKED);
        // Finishing is posted 2800 ms out: not finishing at 2700 ms, finishing once the clock
        // passes 2800 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2700));
        assertFalse(intro.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(intro.isFinishing());
        // With intro finished, a new MainActivity does not start Intro again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(started(Intro.class));
    }

    @Test
    public void closingTheDenyDialogSchedulesTheExitAndNothingIsAskedAgain() throws InterruptedException {
        toPermissions();
        // Granting nothing makes ted report a denial, and Intro shows its deny dialog.
        answer();
        AlertDialog deny = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한이 거부되었습니다.\n권한을 허용해주세요.", shadowOf(deny).getMessage());
        assertEquals(intro.getString(R.string.tedpermission_close), deny.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The close button toasts and posts the exit; it is still queued after the click's idle,
        // so it is delayed and never runs here.
        click(deny, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("권한이 거부되었습니다. 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(intro.handler.hasCallbacks(intro.exitRunnable));
        // After that, asking again starts no permission activity.
        Intro.askPermissions(intro);
        assertNull(started(TedPermissionActivity.class));
    }

    @Test
    public void denyDialogRetriesOrOpensTheSettingsAndChecksAgainOnReturn() throws InterruptedException {
        toPermissions();
        answer();
        PermissionsRequest first = shadowOf(ted).getLastRequestedPermission();
        // The neutral button asks again, so ted holds a new request object.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertNotSame(first, shadowOf(ted).getLastRequestedPermission());
        answer();
        // The positive button opens this app's details in system settings for result 2000.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(ted).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.dortavio.jecheondelivery"), settings.intent.getData());
        assertEquals(2000, settings.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        // Returning from settings with everything granted queues Intro's finish.
        shadowOf(ted).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(intro.handler.hasCallbacks(intro.finishRunnable));
    }

    @Test
    public void rationaleAndOverlayDialogsAskThroughTheirListeners() {
        intro();
        // Drains what Intro started by itself, so started() below sees only the request made here.
        startedIntents();
        TedPermission.with(intro).setPermissionListener(new IntroPermissionResultListener(intro))
                .setRationaleMessage("카메라 권한이 필요합니다.").setPermissions(Manifest.permission.CAMERA).check();
        ted = Robolectric.buildActivity(TedPermissionActivity.class, started(TedPermissionActivity.class)).setup().get();
        // With a rationale set, no request is made until its dialog is confirmed.
        assertNull(shadowOf(ted).getLastRequestedPermission());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, shadowOf(ted).getLastRequestedPermission().requestCode);

        TedPermission.with(intro).setPermissionListener(new IntroPermissionResultListener(intro))
                .setPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW).check();
        ted = Robolectric.buildActivity(TedPermissionActivity.class, started(TedPermissionActivity.class)).setup().get();
        // The overlay permission goes through settings; returning with overlays allowed queues
        // Intro's finish.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        IntentForResult overlay = shadowOf(ted).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(Uri.parse("package:com.dortavio.jecheondelivery"), overlay.intent.getData());
        assertEquals(31, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ted).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertTrue(intro.handler.hasCallbacks(intro.finishRunnable));
    }
}
