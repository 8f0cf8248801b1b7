package com.dortavio.jecheondelivery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.startup.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class WebNavigationTest extends AppTest {
    MainActivity activity;

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains what the screen started on creation so each test sees only its own intents.
        startedIntents();
        return activity;
    }

    static WebChromeClient chrome() {
        return shadowOf(MainActivity.mainWebView).getWebChromeClient();
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void linksSetTheCacheModeAndOpenLocationPagesOrOtherApps() {
        launch();
        WebViewClient client = shadowOf(MainActivity.mainWebView).getWebViewClient();
        // An off-site page turns off the web view cache and is still loaded in the web view.
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "https://pay.nice.example/auth");
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webSettings.getCacheMode());
        assertEquals("https://pay.nice.example/auth", loaded(MainActivity.mainWebView));
        // A site page sets the cache back to default, unless cacheCleared is 1, in which case
        // LOAD_NO_CACHE stays.
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "https://www.food-order.example/main.user");
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webSettings.getCacheMode());
        activity.cacheCleared = 1;
        activity.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "https://www.food-order.example/main.user");
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webSettings.getCacheMode());

        // The reset leaves latitude and longitude at 0, which only toasts.
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "location://");
        assertEquals("위치서비스를 확인해주세요.", ShadowToast.getTextOfLatestToast());
        AppState.latitude = 37.13;
        AppState.longitude = 128.19;
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "location://");
        // With a position, the site's location page loads with lat and lng as query parameters.
        assertEquals("https://www.food-order.example/location.user?lat=37.13&lng=128.19", loaded(MainActivity.mainWebView));

        startedIntents();
        // A tel: link starts exactly one intent carrying the same URI, and the screen stays open.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, "tel:0431234567"));
        List<Intent> opened = startedIntents();
        assertEquals(1, opened.size());
        assertEquals(Uri.parse("tel:0431234567"), opened.get(0).getData());
        assertFalse(activity.isFinishing());
        // An ispmobile link whose app starts closes the screen.
        client.shouldOverrideUrlLoading(MainActivity.mainWebView, "ispmobile://TID=1");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentLinksOpenTheirAppThenTheirDataThenTheStorePage() throws Exception {
        WebViewClient client = shadowOf(launch().mainWebView).getWebViewClient();
        shadowOf(activity.getApplication()).checkActivities(true);
        install("com.android.vending", viewing("market"));
        String link = "intent://pay#Intent;scheme=payapp;package=com.pay.app;end";
        // No app handles the payapp scheme, so the store page of the link's package opens.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, link));
        install("com.browser", viewing("payapp"));
        // An app handling the scheme gets the link's data, without the package.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, link));
        install("com.pay.app", viewing("payapp"));
        // Once the package itself is installed, the intent keeps its package and the BROWSABLE
        // category.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, link));
        List<Intent> started = startedIntents();
        assertEquals(Uri.parse("market://details?id=com.pay.app"), started.get(0).getData());
        assertEquals(Uri.parse("payapp://pay"), started.get(1).getData());
        assertNull(started.get(1).getPackage());
        assertEquals("com.pay.app", started.get(2).getPackage());
        assertTrue(started.get(2).hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void withoutTheIspAppItsDialogInstallsOrCancels() {
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            launch();
            shadowOf(activity.getApplication()).checkActivities(true);
            // With checking on, the missing ispmobile app makes the link show ispDialog; checking
            // is off before the click so the button's intents are recorded.
            assertTrue(shadowOf(MainActivity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(MainActivity.mainWebView, "ispmobile://TID=1"));
            shadowOf(activity.getApplication()).checkActivities(false);
            assertSame(activity.ispDialog, ShadowAlertDialog.getLatestAlertDialog());
            activity.ispDialog.getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            // Either button closes the screen; install loads the download page in the current web
            // view, cancel only toasts.
            assertTrue(activity.isFinishing());
            if (button == AlertDialog.BUTTON_POSITIVE) {
                assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", loaded(MainActivity.currentWebView));
            } else {
                assertEquals("(-1)결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void aPopupWindowBecomesCurrentUntilItCloses() {
        launch();
        WebView.WebViewTransport transport = MainActivity.mainWebView.new WebViewTransport();
        // The popup is handed back through the WebViewTransport in the message.
        chrome().onCreateWindow(MainActivity.mainWebView, false, true, Message.obtain(new Handler(getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // Until it closes, the popup is the current web view, sits in the frame and sets
        // popupOpen.
        assertSame(popup, MainActivity.currentWebView);
        assertSame(MainActivity.webViewFrame, popup.getParent());
        assertTrue(AppState.popupOpen);
        // Closing through the popup's own chrome client removes it, leaving the main web view
        // alone in the frame.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, MainActivity.webViewFrame.getChildCount());
        assertSame(MainActivity.mainWebView, MainActivity.currentWebView);
        assertFalse(AppState.popupOpen);
    }

    @Test
    public void alertAndConfirmDialogsAnswerThePage() {
        launch();
        // The receiver does nothing; the answer is read back through getResult.
        JsResult alert = new JsResult(result -> { });
        chrome().onJsAlert(MainActivity.mainWebView, "", "주문이 접수되었습니다.", alert);
        assertEquals("알 림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("주문이 접수되었습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        IntroTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            JsResult confirm = new JsResult(result -> { });
            chrome().onJsConfirm(MainActivity.mainWebView, "", "주문을 취소할까요?", confirm);
            assertEquals("확 인", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            IntroTest.click(ShadowAlertDialog.getLatestAlertDialog(), button);
            // Positive confirms the JsResult, negative cancels it.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, confirm.getResult());
        }
    }

    @Test
    public void theFileChooserHandsThePickedFileOrThePhotoToThePage() throws Exception {
        launch();
        // The Pictures directory must exist for the photo file to be created.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera app is installed so the capture intent resolves and is offered beside the
        // picker.
        install("com.camera", camera);
        Uri[][] received = new Uri[4][];
        for (int i = 0; i < 4; i++) {
            int answer = i;
            chrome().onShowFileChooser(MainActivity.mainWebView, uris -> received[answer] = uris, null);
            IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("사용할 앱을 선택해주세요.", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            // The capture writes to the path kept in AppState.cameraPhotoPath.
            assertEquals(Uri.parse(AppState.cameraPhotoPath).getPath(), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            Intent picked = new Intent().setData(Uri.parse("content://media/external/images/1"));
            // The four rounds answer with a picked file, no intent, an intent without data, and a
            // cancel.
            Intent[] results = {picked, null, new Intent(), picked};
            shadowOf(activity).receiveResult(chooser.intent, i == 3 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
        }
        // A picked file comes back as is, and a missing result falls back to the .jpg photo. A
        // cancel leaves null, whether the callback gets null or is never called.
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/1")}, received[0]);
        assertTrue(received[1][0].getPath().endsWith(".jpg"));
        assertTrue(received[2][0].getPath().endsWith(".jpg"));
        assertNull(received[3]);
    }

    @Test
    public void aDownloadIsRequestedWithCookieAndNameOrAsksForStorage() {
        launch();
        // The cookie for the file's URL must reach the request as a header, along with the page's
        // user agent.
        CookieManager.getInstance().setCookie("https://www.food-order.example/menu.pdf", "session=7");
        shadowOf(MainActivity.mainWebView).getDownloadListener().onDownloadStart("https://www.food-order.example/menu.pdf", "Mozilla/5.0",
                "attachment; filename=%EB%A9%94%EB%89%B4.pdf", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(0);
        // The name is the decoded filename from Content-Disposition, and the file goes to public
        // Downloads under that name.
        assertEquals("메뉴.pdf", shadowOf(request).getTitle());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=7")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Mozilla/5.0")));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/메뉴.pdf").getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("파일이 다운로드됩니다.", ShadowToast.getTextOfLatestToast());
        // Without Content-Disposition the name is the URL's last path segment.
        shadowOf(MainActivity.mainWebView).getDownloadListener().onDownloadStart("https://www.food-order.example/coupon.png", "Mozilla/5.0", null, "image/png", 10);
        assertEquals("coupon.png", shadowOf(downloads.getRequest(1)).getTitle());

        // A blob: URL is not queued; a toast says a permission is needed and a permission request
        // with code 1004 follows.
        shadowOf(MainActivity.mainWebView).getDownloadListener().onDownloadStart("blob:https://www.food-order.example/7", "Mozilla/5.0", "", "", 0);
        assertEquals("다운로드를 위해\n권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theLocationIsKeptWithThePermissionAndAskedForWithoutIt() {
        launch();
        // Without the location permission the screen asks for fine location with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(37.13, 128.19, 1000));
        // With the permission granted, a new screen copies the last known GPS fix into AppState at
        // once.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(37.13, AppState.latitude, 0);
        assertEquals(128.19, AppState.longitude, 0);
        // A later fix updates AppState once the looper runs the listener.
        shadowOf(manager).simulateLocation(location(37.14, 128.2, 5000));
        shadowOf(getMainLooper()).idle();
        assertEquals(37.14, AppState.latitude, 0);
        assertEquals(128.2, AppState.longitude, 0);
        // Destroying the screen unregisters its location listener.
        screen.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void backOnMainPagesAsksForASecondPressElsewhereClosesThePopupOrGoesBack() {
        launch();
        AppState.introFinished = true;
        for (String page : new String[]{"https://www.food-order.example/login.user", "https://www.food-order.example/orderMain.user"}) {
            MainActivity.mainWebView.loadUrl(page);
            // A press 2100 ms ago is too old to count, so this press only warns and restamps the
            // time.
            AppState.lastBackPressedTime = System.currentTimeMillis() - 2100;
            activity.onBackPressed();
            assertEquals("한번 더 누르면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
            assertTrue(System.currentTimeMillis() - AppState.lastBackPressedTime < 1000);
        }
        MainActivity.mainWebView.loadUrl("https://www.food-order.example/shop.user");
        // On another page with history, an open popup is dealt with first.
        shadowOf(MainActivity.mainWebView).setCanGoBack(true);
        MainActivity.currentWebView = new WebView(activity);
        AppState.popupOpen = true;
        activity.onBackPressed();
        // The open popup is asked to close itself through window.close().
        assertEquals("javascript:window.close();", loaded(MainActivity.currentWebView));
        AppState.popupOpen = false;
        activity.onBackPressed();
        // Without a popup, the page's backUrl() is called and the web view also goes back once.
        assertEquals("javascript:backUrl()", loaded(MainActivity.mainWebView));
        assertEquals(1, shadowOf(MainActivity.mainWebView).getGoBackInvocations());
    }
}
