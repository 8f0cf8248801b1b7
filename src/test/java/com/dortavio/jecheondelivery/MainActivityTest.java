/*
 * Tests MainActivity's web screen through the JavaScript bridge it registers and the deep links it
 * accepts. It covers the delayed loading of a linked page, sharing through a short-URL server,
 * handing the push token to the page and the saved auto-login id. It also covers opening other
 * apps or their store pages, and clearing app data when the cache version changes.
 */
package com.dortavio.jecheondelivery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebSettings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import stubserver.ShortUrlServer;

public class MainActivityTest extends AppTest {
    /**
     * Controller of the newest screen, kept so a test can destroy it.
     */
    ActivityController<MainActivity> screen;
    MainActivity activity;

    MainActivity.JsBridge launch(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = screen.get();
        // Drains what the screen started on creation, such as Intro, so each test sees only its
        // own intents.
        startedIntents();
        return (MainActivity.JsBridge) shadowOf(MainActivity.mainWebView).getJavascriptInterface("jecheonDelivery");
    }

    static String loaded() {
        return shadowOf(MainActivity.mainWebView).getLastLoadedUrl();
    }

    static Intent deepLink(String page) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("jecheon://open?PageURL=" + URLEncoder.encode(page)));
    }

    @Test
    public void aDeepLinksPageOfTheSiteLoadsOnceTheLoginOrMainPageShows() {
        String page = "https://www.food-order.example/shop.user?id=7";
        for (String landing : new String[]{"https://www.food-order.example/loginMain.do", "https://www.food-order.example/main.user"}) {
            launch(deepLink(page));
            // The linked page waits: until a landing page shows, only the login page is loaded.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
            assertEquals("https://www.food-order.example/login.user", loaded());
            MainActivity.mainWebView.loadUrl(landing);
            // Loading either landing page releases the linked page within 1200 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
            assertEquals(page, loaded());
        }

        // No link, a link without PageURL, and a PageURL off the site each leave nothing pending.
        launch(new Intent());
        assertFalse(activity.handler.hasCallbacks(activity.pendingUrlRunnable));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jecheon://open?shop=7")));
        assertFalse(activity.handler.hasCallbacks(activity.pendingUrlRunnable));
        launch(deepLink("https://other.example/page"));
        MainActivity.mainWebView.loadUrl("https://www.food-order.example/loginMain.do");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The off-site page is never loaded, even after a landing page.
        assertEquals("https://www.food-order.example/loginMain.do", loaded());
        assertFalse(activity.handler.hasCallbacks(activity.pendingUrlRunnable));

        launch(deepLink(page));
        // Destroying the screen drops a pending load.
        screen.destroy();
        assertFalse(activity.handler.hasCallbacks(activity.pendingUrlRunnable));
    }

    @Test
    public void sharingShortensTheLinkAndOpensTheShareChooser() throws IOException {
        ShortUrlServer server = new ShortUrlServer();
        ShortUrlServer.install();
        String page = "https://www.food-order.example/shop.user?id=7";
        MainActivity.JsBridge bridge = launch(new Intent());
        // The bridge receives the link percent-encoded, as the page sends it.
        bridge.Sharing("맛집", URLEncoder.encode(page, "UTF-8"));
        Intent chooser = startedIntents().get(0);
        assertEquals("친구에게 공유하기", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("맛집", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must be a short link that redirects to the page; redirects are not
        // followed, so the Location header can be compared.
        HttpURLConnection link = (HttpURLConnection) new URL(send.getStringExtra(Intent.EXTRA_TEXT)).openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(page, link.getHeaderField("Location"));

        assertThrows(NullPointerException.class, () -> bridge.Sharing("맛집", ""));
        server.stop();
    }

    @Test
    public void setTokenHandsTheTokenToThePageAndGivesUpAfterTheSixthFailure() {
        MainActivity.JsBridge bridge = launch(new Intent());
        bridge.setToken();
        shadowOf(getMainLooper()).idle();
        // On success the token reaches the page through a javascript:setToken URL.
        assertEquals("javascript:setToken('" + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken() + "')", loaded());

        FirebaseInstanceId.unavailable = new IOException("SERVICE_NOT_AVAILABLE");
        // A known page is loaded first, so that any later javascript: load would show.
        MainActivity.mainWebView.loadUrl("https://www.food-order.example/main.user");
        bridge.setToken();
        // Idling runs every retry the bridge posts; in the end one toast shows, the counter is
        // back at 0 and the page is untouched.
        shadowOf(getMainLooper()).idle();
        assertEquals("알림 토큰값을 가져오는데 실패했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, activity.tokenRetryCount);
        assertEquals("https://www.food-order.example/main.user", loaded());
    }

    @Test
    public void theAutoLoginIdIsKeptInPreferences() {
        MainActivity.JsBridge bridge = launch(new Intent());
        // With nothing saved the id is an empty string.
        assertEquals("", bridge.userInfoGet());
        bridge.userInfoSet("jecheon01");
        assertEquals("jecheon01", bridge.userInfoGet());
    }

    @Test
    public void giftAndVideoCallsOpenTheOtherAppOrItsStorePage() throws Exception {
        MainActivity.JsBridge bridge = launch(new Intent());
        // With checking on, starting an intent nobody handles throws instead of being recorded; at
        // first only the store is installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        install("com.android.vending", viewing("market"));
        // The gift app is missing, so both calls open its store page.
        bridge.CallGift("a=1&b=2", "com.gift.app");
        bridge.CallGiftApp("com.gift.app");
        // The gift app now handles its own scheme and has a launcher entry, both on
        // com.gift.app.Main.
        install("com.gift.app", viewing("komscochak.com"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.gift.app", launcher);
        bridge.CallGift("a=1&b=2", "com.gift.app");
        bridge.CallGiftApp("com.gift.app");
        // Checking is off again, so the video intent aimed at the browser package is recorded even
        // though no such app is installed.
        shadowOf(activity.getApplication()).checkActivities(false);
        bridge.Call_Youtube("https://youtu.be/x");
        Intent[] started = startedIntents().toArray(new Intent[0]);
        assertEquals(Uri.parse("market://details?id=com.gift.app"), started[0].getData());
        assertEquals(Uri.parse("market://details?id=com.gift.app"), started[1].getData());
        // CallGift passes its query percent-encoded in the data parameter of the app's scheme;
        // CallGiftApp moves this task back and launches the app.
        assertEquals(Uri.parse("komscochak.com://?data=a%3D1%26b%3D2"), started[2].getData());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("com.gift.app.Main", started[3].getComponent().getClassName());
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "com.android.chrome", Uri.parse("https://youtu.be/x")),
                Arrays.asList(started[4].getAction(), started[4].getPackage(), started[4].getData()));
    }

    @Test
    public void aNewCacheVersionClearsTheAppDataButThePreferences() throws IOException {
        MainActivity.JsBridge bridge = launch(new Intent());
        bridge.userInfoSet("jecheon01");
        // The app's data directory is the parent of its cache directory.
        File data = new File(activity.getCacheDir().getParent());
        File page = new File(data, "app_webview/page.html");
        page.getParentFile().mkdirs();
        page.createNewFile();
        // Version 1.0 leaves the data alone; 2.0 clears everything under the data directory but
        // shared_prefs, saves 2.0 and turns off the web view cache.
        bridge.Android_CacheClear("1.0");
        assertTrue(page.exists());
        bridge.Android_CacheClear("2.0");
        assertEquals("캐시가 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webSettings.getCacheMode());
        assertEquals("2.0", activity.getSharedPreferences("Cache_Clear", 0).getString("Cache_Clear", null));
        assertEquals(Arrays.asList("shared_prefs"), Arrays.asList(data.list()));
        assertEquals("jecheon01", bridge.userInfoGet());
    }
}
