/*
 * Hosts the ordering website in a WebView and connects it to Android features: sharing, app
 * launches, downloads, camera and gallery uploads, location, push tokens and the back button.
 * onCreate reads a deep-link PageURL and a pushUrl extra from the launching intent and configures
 * mainWebView. It then registers the JsBridge script interface, location listeners, a download
 * listener and a chrome client that opens script popups as extra WebViews stacked in webViewFrame.
 * UrlLoadingClient sends non-web schemes to other apps. State is shared through static WebView
 * fields and AppState: pending URLs, popupOpen, coordinates, the file chooser callback and the
 * camera photo path.
 */
package com.dortavio.jecheondelivery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.startup.AppState;
import app.startup.PushTokenCallback;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity {
    /**
     * The WebView that is in front: mainWebView, or the popup made in onCreateWindow. Every
     * onCloseWindow handler points it back at mainWebView. Being static, it is shared by all
     * instances of the activity and outlives any one of them.
     */
    public static WebView currentWebView;
    /**
     * Container from the layout; popup WebViews are added to it and removed from it again when
     * their window closes.
     */
    public static FrameLayout webViewFrame;
    /**
     * The WebView from the layout. The start page, deep links, push urls and the location page
     * always load here, whichever view is in front.
     */
    public static WebView mainWebView;
    /**
     * Settings of mainWebView, kept so JsBridge and UrlLoadingClient can change its cache mode
     * after setup.
     */
    public WebSettings webSettings;
    public SharedPreferences preferences;
    public AlertDialog ispDialog;
    /**
     * Process-wide cookie store; onCreate turns on cookies and third-party cookies for
     * mainWebView, and downloads copy cookies from it.
     */
    public CookieManager cookieManager = CookieManager.getInstance();
    public short tokenRetryCount = 0;
    /**
     * 0 until Android_CacheClear has wiped the app data once in this activity's life, then 1. The
     * 1 also stops UrlLoadingClient from resetting the cache mode on main pages.
     */
    public short cacheCleared = 0;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity; it
     * runs the deep-link retries.
     */
    public Handler handler = new Handler();
    /**
     * Value of the "pushUrl" extra from the launching intent; an empty string means there is none.
     * It is cleared after it is loaded, so it is used at most once.
     */
    public String pushUrl = "";
    /**
     * Prefix for every log tag here; each call appends its own topic word to it.
     */
    public String logTag = "로그 ";
    /**
     * Kept in a field so onDestroy can pass the same listener object to removeUpdates.
     */
    public LocationListener locationListener;
    // Retries while a deep link is pending; see loadPendingUrl
    public Runnable pendingUrlRunnable = new Runnable() {
        @Override
        public void run() {
            // loadPendingUrl reads AppState.pageUrl, so a retry is skipped once it is null. After
            // a successful load it is "" rather than null, and isSitePage("") ends the loop
            // instead. The runnable always calls mode 0, even when the push branch posted it.
            if (AppState.pageUrl != null) {
                MainActivity.this.loadPendingUrl(0);
            }
        }
    };

    public final class JsBridge {
        JsBridge() {
        }

        @JavascriptInterface
        public void Sharing(String subject, String encodedUrl) throws UnsupportedEncodingException {
            // The page passes the link URL-encoded. Decoding it and then encoding it once for the
            // query string keeps it from being encoded twice: "a%26b" becomes "a&b" and then
            // "a%26b" again.
            String decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
            MainActivity activity = MainActivity.this;
            // Asks a URL-shortening web API for a short form of the link; the two headers added
            // next carry the client credentials it expects.
            String apiUrl = "https://openapi.naver.com/v1/util/shorturl?url=" + URLEncoder.encode(decodedUrl, "UTF-8");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Naver-Client-Id", "YOUR_NAVER_CLIENT_ID");
            headers.put("X-Naver-Client-Secret", "YOUR_NAVER_CLIENT_SECRET");
            HttpURLConnection connection;
            try {
                // openConnection only creates the connection object; the request is sent by
                // getResponseCode. Failures here are rethrown unchecked, with the URL in the
                // message.
                connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            } catch (MalformedURLException e) {
                throw new RuntimeException("API URL이 잘못되었습니다. : " + apiUrl, e);
            } catch (IOException e) {
                throw new RuntimeException("연결이 실패했습니다. : " + apiUrl, e);
            }
            String responseBody;
            try {
                connection.setRequestMethod("GET");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Reads the body on status 200 and the error stream otherwise. An error body is
                // parsed too, and if it has no "result" object the lookup below fails.
                responseBody = readStream(connection.getResponseCode() == 200 ? connection.getInputStream()
                        : connection.getErrorStream());
            } catch (IOException e) {
                throw new RuntimeException("API 요청과 응답 실패", e);
            } finally {
                // Runs whether or not reading succeeded; by then the whole body is in memory as a
                // string.
                connection.disconnect();
            }
            StringReader reader = new StringReader(responseBody);
            JsonElement root;
            try {
                // Strict parse: parseReader reads one JSON value, and the peek below rejects any
                // text left after it. Gson's parse errors are mapped to its unchecked
                // JsonSyntaxException or JsonIOException.
                JsonReader jsonReader = new JsonReader(reader);
                root = JsonParser.parseReader(jsonReader);
                // A JsonNull root skips the trailing-text check, but it cannot pass the
                // getAsJsonObject call below either.
                if (!(root instanceof JsonNull) && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonSyntaxException("Did not consume the entire document.");
                }
            } catch (MalformedJsonException e) {
                throw new JsonSyntaxException(e);
            } catch (IOException e) {
                throw new JsonIOException(e);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
            // The url value is a JSON string; strip its surrounding quotes
            String quotedUrl = String.valueOf(root.getAsJsonObject().get("result").getAsJsonObject().get("url")).substring(1);
            // Example: String.valueOf of the primitive abc gives "abc" with quotes, 5 characters.
            // substring(1) leaves abc" (4 characters), and this call keeps the first 3, abc. Any
            // JSON escapes inside the value stay as they are.
            String shortUrl = quotedUrl.substring(0, quotedUrl.length() - 1);
            // Plain-text share of the subject and the shortened link, wrapped in a chooser so the
            // user picks the target app each time.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.putExtra("android.intent.extra.TEXT", shortUrl);
            Log.d(activity.logTag + "단축", shortUrl);
            activity.startActivity(Intent.createChooser(intent, "친구에게 공유하기"));
        }

        @JavascriptInterface
        public void setToken() {
            // Token retrieval is asynchronous; the result arrives in PushTokenCallback on the main
            // thread, see requestPushToken.
            Log.d(MainActivity.this.logTag, "setToken");
            MainActivity.requestPushToken(MainActivity.this);
        }

        @JavascriptInterface
        public void userInfoSet(String id) {
            // Stores the id under key "id" in the preferences file "id" and replaces any earlier
            // value. commit writes synchronously, so an immediate userInfoGet already sees it.
            Log.d(MainActivity.this.logTag + "자동로그인", "userInfoSet 실행");
            StringBuilder sb = new StringBuilder();
            sb.append(MainActivity.this.logTag);
            sb.append("자동로그인 Set id");
            Log.d(sb.toString(), id);
            SharedPreferences.Editor edit = MainActivity.this.getSharedPreferences("id", 0).edit();
            edit.putString("id", id);
            edit.commit();
        }

        @JavascriptInterface
        public String userInfoGet() {
            // Returns "" when nothing was stored, so the page cannot tell an unset id from an
            // empty one.
            Log.d(MainActivity.this.logTag + "자동로그인", "userInfoGet 실행");
            String id = MainActivity.this.getSharedPreferences("id", 0).getString("id", "");
            Log.d(MainActivity.this.logTag + "자동로그인 Get id", id);
            return id;
        }

        @JavascriptInterface
        public void CallGift(String data, String packageName) {
            // Sends data, URL-encoded into a query parameter, to an app that registers the custom
            // scheme, then moves this task to the background. If starting it throws, for example
            // because no app handles the scheme, the store page for packageName opens instead.
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.addCategory("android.intent.category.BROWSABLE");
                String encodedData = "";
                try {
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // expected to run; if it did, an empty data value would be sent.
                    encodedData = URLEncoder.encode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.d(MainActivity.this.logTag, "try");
                intent.setData(Uri.parse("komscochak.com://?data=" + encodedData));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
                MainActivity.this.moveTaskToBack(true);
            } catch (Exception e) {
                Log.d(MainActivity.this.logTag, "catch");
                // The market: scheme is handled by the device's app store. If nothing handles it,
                // this startActivity throws out of the bridge method.
                Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                MainActivity.this.startActivity(marketIntent);
            }
        }

        @JavascriptInterface
        public void Call_Youtube(String url) {
            // The intent is restricted to one package, so if that package is not installed,
            // startActivity throws and nothing else is tried.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.setPackage("com.android.chrome");
            MainActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void CallGiftApp(String packageName) {
            // getLaunchIntentForPackage returns null when the package is not installed. addFlags
            // then throws, and the catch opens the store page for it instead.
            try {
                Intent launchIntentForPackage = MainActivity.this.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(launchIntentForPackage);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                MainActivity.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void Android_CacheClear(String version) {
            // Compares the version from the page with the one stored under "Cache_Clear" (default
            // "1.0"). Example: stored "1.0", page sends "1.1": cache mode changes, "1.1" is
            // stored, and the data directory is wiped. A later call with "1.1" matches and does
            // nothing. AppState.cacheVersion keeps the old value, so both log lines show it.
            MainActivity activity = MainActivity.this;
            activity.preferences = activity.getSharedPreferences("Cache_Clear", 0);
            AppState.cacheVersion = activity.preferences.getString("Cache_Clear", "1.0");
            StringBuilder sb = new StringBuilder();
            sb.append(activity.logTag);
            sb.append("캐시");
            Log.d(sb.toString(), AppState.cacheVersion);
            if (!version.equals(AppState.cacheVersion)) {
                // At most one wipe per activity instance, even if the page keeps sending different
                // versions.
                if (activity.cacheCleared == 0) {
                    activity.cacheCleared = 1;
                    Toast.makeText(activity.getApplicationContext(), "캐시가 삭제되었습니다.", 0).show();
                    activity.webSettings.setCacheMode(2);
                    activity.preferences = activity.getSharedPreferences("Cache_Clear", 0);
                    SharedPreferences.Editor edit = activity.preferences.edit();
                    edit.putString("Cache_Clear", version);
                    edit.commit();
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(activity.logTag);
                    sb2.append("캐시");
                    Log.d(sb2.toString(), AppState.cacheVersion);
                    // The parent of the cache directory is the app's private data directory. Every
                    // entry in it, the cache included, is deleted below.
                    File cacheDir = activity.getApplicationContext().getCacheDir();
                    File file = new File(cacheDir.getParent());
                    if (file.exists()) {
                        // Delete everything in the app data directory except the preferences
                        for (String name : file.list()) {
                            Log.d("캐시삭제 ", name);
                            // shared_prefs is kept so the stored version and the login id survive.
                            // Without it, the next call would read "1.0" again and wipe again.
                            if (!name.equals("shared_prefs")) {
                                MainActivity.deleteRecursive(new File(file, name));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only delegates to super; no WebView state is saved or changed here.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Setup order matters: intent values are read first, then the WebView is configured and the
     * bridge added, and only then is the first page loaded, since a script interface is visible
     * only to pages loaded after it is added.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        try {
            // The inner assignment runs first. A missing PageURL parameter makes pageUrl null and
            // then the decode throws, so it stays null. An intent with no data throws earlier and
            // leaves the old static value. getQueryParameter already decodes once, and this decode
            // removes a second layer: %253F becomes %3F, then ?.
            AppState.pageUrl = URLDecoder.decode(AppState.pageUrl = getIntent().getData().getQueryParameter("PageURL"), "UTF-8");
        } catch (Exception e) {
            Log.d(this.logTag + "딥링크", "값없음");
        }
        try {
            // No extras or no "pushUrl" key throws, which is caught, and that means an empty
            // pushUrl.
            this.pushUrl = getIntent().getExtras().get("pushUrl").toString();
        } catch (Exception e) {
            this.pushUrl = "";
        }
        // Intro is started on top; setup of this activity continues underneath it.
        if (!AppState.introFinished) {
            startActivity(new Intent(getApplicationContext(), Intro.class));
        }
        webViewFrame = (FrameLayout) findViewById(R.id.webview_frame);
        // Both fields refer to the same layout WebView until a popup opens.
        mainWebView = (WebView) findViewById(R.id.webview);
        currentWebView = (WebView) findViewById(R.id.webview);
        this.webSettings = mainWebView.getSettings();
        mainWebView.setWebViewClient(new WebViewClient());
        this.webSettings.setJavaScriptEnabled(true);
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.dispatchWindowFocusChanged(true);
        // Replaces the plain WebViewClient set above; only this client handles navigation.
        mainWebView.setWebViewClient(new UrlLoadingClient());
        this.webSettings.setSupportMultipleWindows(true);
        this.webSettings.setLoadsImagesAutomatically(true);
        this.webSettings.setUseWideViewPort(true);
        this.webSettings.setMixedContentMode(1);
        mainWebView.setWebChromeClient(new WebChromeClient());
        this.cookieManager.setAcceptCookie(true);
        this.cookieManager.setAcceptThirdPartyCookies(mainWebView, true);
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setCacheMode(-1);
        this.webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.webSettings.setTextZoom(100);
        this.webSettings.setSupportZoom(true);
        this.webSettings.setDisplayZoomControls(true);
        // Every page loaded in mainWebView can call the JsBridge methods as
        // window.jecheonDelivery.
        mainWebView.addJavascriptInterface(new JsBridge(), "jecheonDelivery");
        this.webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webSettings.setEnableSmoothTransition(true);
        this.webSettings.setLoadWithOverviewMode(true);
        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWebView.setScrollbarFadingEnabled(true);
        this.webSettings.setBuiltInZoomControls(false);
        WebView.setWebContentsDebuggingEnabled(true);
        mainWebView.setLayerType(2, null);
        // Install loads the download page in the front WebView and finishes the activity; Cancel
        // shows a toast and finishes it.
        this.ispDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림").setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n 설치를 눌러 진행 해 주십시요. \n 취소를 누르면 결제가 취소 됩니다.").setPositiveButton("설치", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MainActivity.currentWebView.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                MainActivity.this.finish();
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Toast.makeText(MainActivity.this, "(-1)결제를 취소 하셨습니다.", 0).show();
                MainActivity.this.finish();
            }
        }).create();
        // On API 23 and above without fine location permission, only the request is made, and no
        // listener or last fix is registered in this call.
        LocationManager locationManager = (LocationManager) getSystemService("location");
        this.locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (location != null) {
                    AppState.longitude = location.getLongitude();
                    AppState.latitude = location.getLatitude();
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
        } else {
            // Seeds the coordinates from the last GPS fix before any update arrives; null when
            // there is none.
            Location lastKnownLocation = locationManager.getLastKnownLocation("gps");
            if (lastKnownLocation != null) {
                AppState.longitude = lastKnownLocation.getLongitude();
                AppState.latitude = lastKnownLocation.getLatitude();
            }
            // Both providers report to the same listener every 100 ms or 1 m of movement, so the
            // newest fix from either one wins.
            locationManager.requestLocationUpdates("gps", 100L, 1.0f, this.locationListener);
            locationManager.requestLocationUpdates("network", 100L, 1.0f, this.locationListener);
        }
        currentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                MainActivity.webViewFrame.removeView(window);
                window.destroy();
                WebView main = MainActivity.mainWebView;
                MainActivity.currentWebView = main;
                AppState.popupOpen = false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                try {
                    new AlertDialog.Builder(MainActivity.this).setTitle("알 림").setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            jsResult.confirm();
                        }
                    }).setCancelable(false).create().show();
                } catch (Exception e) {
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                try {
                    new AlertDialog.Builder(MainActivity.this).setTitle("확 인").setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            jsResult.confirm();
                        }
                    }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            jsResult.cancel();
                        }
                    }).setCancelable(false).create().show();
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
        });
        // Hands web downloads to DownloadManager, which saves them in the public Downloads
        // directory and shows a notification.
        mainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    DownloadManager downloadManager = (DownloadManager) MainActivity.this.getSystemService("download");
                    // Without Content-Disposition the name is guessed from the URL and MIME type.
                    // Otherwise the header is decoded and its prefix removed: "attachment;
                    // filename=a%20b.pdf" gives "a b.pdf". A quoted name keeps its quotes.
                    String fileName = contentDisposition == null ? URLUtil.guessFileName(url, null, mimeType)
                            : URLDecoder.decode(contentDisposition, "UTF-8").replace("attachment; filename=", "");
                    Log.d(MainActivity.this.logTag + "FileName ", fileName);
                    Log.d(MainActivity.this.logTag, "다운로드 mimetype " + mimeType);
                    Log.d(MainActivity.this.logTag, "다운로드 userAgent " + userAgent);
                    Log.d(MainActivity.this.logTag, "다운로드 url " + url);
                    // Copies the WebView cookies and user agent so the download request runs in
                    // the same session as the page.
                    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                    request.setMimeType(mimeType);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File");
                    request.setAllowedOverMetered(true);
                    request.setAllowedOverRoaming(true);
                    request.setTitle(fileName);
                    if (Build.VERSION.SDK_INT >= 24) {
                        request.setRequiresCharging(false);
                    }
                    request.allowScanningByMediaScanner();
                    request.setAllowedOverMetered(true);
                    request.setNotificationVisibility(1);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    downloadManager.enqueue(request);
                    Toast.makeText(MainActivity.this.getApplicationContext(), "파일이 다운로드됩니다.", 1).show();
                } catch (Exception e) {
                    // A failed download usually means the storage permission is missing
                    if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        Activity activity = MainActivity.this;
                        boolean showRationale = Build.VERSION.SDK_INT >= 23
                                ? activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")
                                : false;
                        // Only when the permission is not granted are the toast and the request
                        // made; any other failure ends silently.
                        Toast.makeText(MainActivity.this.getBaseContext(), "다운로드를 위해\n권한이 필요합니다.", 1).show();
                        MainActivity mainActivity = MainActivity.this;
                        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                        if (showRationale) {
                            ActivityCompat.requestPermissions(mainActivity, permissions, 1004);
                        } else {
                            ActivityCompat.requestPermissions(mainActivity, permissions, 1004);
                        }
                    }
                }
            }
        });
        // Replaces the chrome client set on the same view above. onCreateWindow puts a new
        // full-size WebView on top of the frame and hands it to WebView as the new window; its own
        // onCloseWindow removes it and makes mainWebView current again.
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                Log.d(MainActivity.this.logTag + "사이트", "onCreateWindow");
                AppState.popupOpen = true;
                // Only one popup is tracked: currentWebView refers to the newest one, and
                // popupOpen is a single flag.
                WebView popupWebView = new WebView(view.getContext());
                MainActivity.currentWebView = popupWebView;
                popupWebView.getSettings().setJavaScriptEnabled(true);
                MainActivity.currentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                MainActivity.currentWebView.getSettings().setSupportMultipleWindows(true);
                MainActivity.currentWebView.getSettings().setDomStorageEnabled(true);
                MainActivity.currentWebView.getSettings().setSupportZoom(true);
                MainActivity.currentWebView.getSettings().setDisplayZoomControls(true);
                MainActivity.currentWebView.getSettings().setTextZoom(100);
                MainActivity.currentWebView.getSettings().setBuiltInZoomControls(true);
                // Runs when page script calls window.close(); onBackPressed triggers that by
                // sending window.close() to the popup.
                MainActivity.currentWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        Log.d(MainActivity.this.logTag + "사이트", "onCloseWindow");
                        MainActivity.webViewFrame.removeView(window);
                        window.destroy();
                        WebView main = MainActivity.mainWebView;
                        MainActivity.currentWebView = main;
                        AppState.popupOpen = false;
                    }
                });
                // Popups get the same link routing as the main view, so app schemes inside a popup
                // also open other apps.
                MainActivity.currentWebView.setWebViewClient(new UrlLoadingClient());
                MainActivity.currentWebView.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));
                // FrameLayout draws later children on top, so the popup covers the main WebView.
                MainActivity.webViewFrame.addView(MainActivity.currentWebView);
                ((WebView.WebViewTransport) message.obj).setWebView(MainActivity.currentWebView);
                // Delivers the transport so WebView loads the new window into the popup; returning
                // true reports that a window was created.
                message.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                // The dialog cannot be cancelled, so its button is the only way out, and it
                // confirms. Returning true tells WebView the app shows the dialog itself; script
                // waits until the confirm.
                new AlertDialog.Builder(MainActivity.this).setTitle("알 림").setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        jsResult.confirm();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                // The two buttons give window.confirm() its true or false; with the dialog not
                // cancelable, one of them is always chosen.
                new AlertDialog.Builder(MainActivity.this).setTitle("확 인").setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        jsResult.confirm();
                    }
                }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        jsResult.cancel();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Offers a gallery picker plus a camera option in one chooser; the picked file
                // comes back through onActivityResult with request code 1.
                Intent cameraIntent = null;
                Log.d(MainActivity.this.logTag, "파일 다운로드");
                // An older callback still waiting is answered with null first, so that file input
                // is not left pending before it is replaced.
                if (AppState.filePathCallback != null) {
                    AppState.filePathCallback.onReceiveValue(null);
                }
                AppState.filePathCallback = valueCallback;
                // Camera capture writes to the file created below, passed as the "output" extra.
                Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (captureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = MainActivity.this.createImageFile();
                        captureIntent.putExtra("PhotoPath", AppState.cameraPhotoPath);
                    } catch (IOException e) {
                    }
                    // If the image file could not be created while a camera app exists, no camera
                    // option is offered.
                    if (photoFile != null) {
                        // The "file:" form is what onActivityResult parses when the camera returns
                        // no data.
                        AppState.cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        captureIntent.putExtra("output", Uri.fromFile(photoFile));
                        cameraIntent = captureIntent;
                    }
                } else {
                    cameraIntent = captureIntent;
                }
                Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                // Extra intents shown next to the apps that can handle the pick intent.
                Intent[] initialIntents = cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[0];
                Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
                chooserIntent.putExtra("android.intent.extra.INTENT", pickIntent);
                chooserIntent.putExtra("android.intent.extra.TITLE", "사용할 앱을 선택해주세요.");
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents);
                MainActivity.this.startActivityForResult(chooserIntent, 1);
                return true;
            }
        });
        // A push url is loaded only if it is non-blank and on the site; otherwise the login page
        // loads.
        if (this.pushUrl.trim().equals("") || !isSitePage(this.pushUrl)) {
            mainWebView.loadUrl("https://www.food-order.example/login.user");
        } else {
            mainWebView.loadUrl(this.pushUrl);
            this.pushUrl = "";
        }
        try {
            // First attempt right after the load starts. If mainWebView is not yet on a main page,
            // loadPendingUrl reposts itself every 1.2 s.
            if (AppState.pageUrl != null) {
                loadPendingUrl(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only pages of the app's own site load in the WebView that holds the bridge
    public static boolean isSitePage(String url) {
        return url.startsWith("https://www.food-order.example/");
    }

    // Opens the deep link (mode 0) once the login or a main page is shown, or the push url once the
    // login page is, otherwise retries later; a link to another site is dropped
    public final void loadPendingUrl(int mode) {
        // Mode 0 checks the deep link. An off-site link returns with no retry and pageUrl left as
        // is. A main page plus a link longer than 5 characters loads it and sets pageUrl to "".
        // Any other mode checks pushUrl against a loginMain page. Any exception, such as a null
        // current URL, is printed and ends the retries.
        try {
            if (mode == 0) {
                if (!isSitePage(AppState.pageUrl)) {
                    return;
                }
                // The check is on the URL of mainWebView only; a popup in front does not count.
                if ((mainWebView.getUrl().contains("main") || mainWebView.getUrl().contains("Main")) && AppState.pageUrl.length() > 5) {
                    mainWebView.loadUrl(AppState.pageUrl);
                    AppState.pageUrl = "";
                    return;
                }
                // There is no retry limit; it repeats until the condition holds or onDestroy
                // removes the callback.
                this.handler.postDelayed(this.pendingUrlRunnable, 1200L);
                return;
            }
            // pushUrl is decoded before the site test and the load, so an encoded push link is
            // matched and loaded in decoded form.
            if (mainWebView.getUrl().contains("loginMain") && this.pushUrl.length() > 5 && isSitePage(URLDecoder.decode(this.pushUrl, "UTF-8"))) {
                mainWebView.loadUrl(URLDecoder.decode(this.pushUrl, "UTF-8"));
                this.pushUrl = "";
                return;
            }
            // The posted runnable calls mode 0, so the next attempt checks the deep link, not
            // pushUrl.
            this.handler.postDelayed(this.pendingUrlRunnable, 1200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestPushToken(MainActivity activity) {
        // getToken completes asynchronously; the listener runs on the main-thread executor, and
        // PushTokenCallback gets the activity to act on the result.
        Executor mainExecutor = TaskExecutors.MAIN_THREAD;
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        PushTokenCallback callback = new PushTokenCallback(activity);
        tokenTask.addOnCompleteListener(mainExecutor, callback);
    }

    // Reads the whole stream as UTF-8 text
    public static String readStream(InputStream stream) throws IOException {
        // Copies in 4 KB chunks until read returns -1, then decodes all bytes at once, so a
        // multi-byte UTF-8 character split across two chunks still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    public File createImageFile() throws IOException {
        // Name pattern img_yyyyMMdd_HHmmss_, to which createTempFile adds a generated part, so two
        // photos in the same second still get distinct files.
        String prefix = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        // Throws IOException if the public Pictures directory cannot be written; the chooser then
        // offers no camera option.
        File createTempFile = File.createTempFile(prefix, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        return createTempFile;
    }

    public static boolean deleteRecursive(File file) {
        // Depth-first: children go first because File.delete fails on a non-empty directory. The
        // first failure returns false and leaves the rest in place; the caller ignores the result.
        if (file.isDirectory()) {
            for (String name : file.list()) {
                if (!deleteRecursive(new File(file, name))) {
                    return false;
                }
            }
        }
        // For a plain file this is the only step.
        return file.delete();
    }

    /**
     * Delivers the chooser result to the file input waiting in AppState.filePathCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] uriArr;
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (resultCode == -1 && requestCode == 1) {
                if (AppState.filePathCallback == null) {
                    return;
                }
                // The camera writes to the output file and may return no data, so the saved
                // cameraPhotoPath is used then; a gallery pick returns its content URI.
                if (intent == null || intent.getData() == null) {
                    String photoPath = AppState.cameraPhotoPath;
                    if (photoPath != null) {
                        uriArr = new Uri[]{Uri.parse(photoPath)};
                    } else {
                        uriArr = null;
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        uriArr = new Uri[]{Uri.parse(dataString)};
                    } else {
                        uriArr = null;
                    }
                }
            } else {
                // Any other request or result code answers null, which the page sees as a
                // cancelled pick.
                uriArr = null;
            }
            // If no callback is waiting here, this throws and the catch ends the method.
            AppState.filePathCallback.onReceiveValue(uriArr);
            // Cleared so onShowFileChooser does not answer a used callback a second time.
            AppState.filePathCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only after the intro is finished. On login or main pages it exits on a second press
     * within 2 s. Otherwise, if the main WebView has history, it closes a popup or goes back; with
     * no history it calls AppExit.exitApp.
     */
    @Override
    public void onBackPressed() {
        try {
            if (AppState.introFinished) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.logTag);
                sb.append("뒤로가기");
                Log.d(sb.toString(), currentWebView.getUrl());
                long currentTimeMillis = System.currentTimeMillis();
                long elapsed = currentTimeMillis - AppState.lastBackPressedTime;
                // && binds tighter than ||, so the terms test applies only to the exact login-main
                // URL; any URL containing "login" or equal to main.user matches anyway.
                if (mainWebView.getUrl().equals("https://www.food-order.example/login.userloginMain.do") && !currentWebView.getUrl().contains("terms") || mainWebView.getUrl().contains("login") || mainWebView.getUrl().equals("https://www.food-order.example/main.user")) {
                    // Example: first press at t stores t and shows the toast. A second press at
                    // t+1500 gives elapsed 1500 and exits. A press at t+2500 shows the toast again
                    // and restarts the window. The 0 lower bound ignores a clock that moved
                    // backwards.
                    if (0 <= elapsed && 2000 >= elapsed) {
                        finishAffinity();
                        System.runFinalization();
                        System.exit(0);
                        return;
                    }
                    AppState.lastBackPressedTime = currentTimeMillis;
                    Toast.makeText(getApplicationContext(), "한번 더 누르면 앱이 종료됩니다.", 0).show();
                } else if (mainWebView.getUrl().contains("main") || mainWebView.getUrl().contains("Main")) {
                    if (0 <= elapsed && 2000 >= elapsed) {
                        finishAffinity();
                        System.runFinalization();
                        System.exit(0);
                        return;
                    }
                    AppState.lastBackPressedTime = currentTimeMillis;
                    Toast.makeText(getApplicationContext(), "한번 더 누르면 앱이 종료됩니다.", 0).show();
                } else if (mainWebView.canGoBack()) {
                    // A popup is closed only when mainWebView has history; on login or main pages
                    // the exit branches above act first.
                    if (AppState.popupOpen) {
                        currentWebView.loadUrl("javascript:window.close();");
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(this.logTag);
                        sb2.append("뒤로가기");
                        Log.d(sb2.toString(), "팝업닫기");
                        return;
                    }
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(this.logTag);
                    sb3.append("뒤로가기");
                    Log.d(sb3.toString(), "backUrl");
                    // Runs the page's backUrl() script and then steps the WebView history back.
                    mainWebView.loadUrl("javascript:backUrl()");
                    mainWebView.goBack();
                } else {
                    AppExit.exitApp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.logTag);
        sb.append("생명주기");
        Log.d(sb.toString(), "onDestory");
        ((WebView) findViewById(R.id.webview)).setWebChromeClient(null);
        ((LocationManager) getSystemService("location")).removeUpdates(this.locationListener);
        // Stops pending deep-link retries so the runnable does not run against a destroyed
        // activity.
        this.handler.removeCallbacks(this.pendingUrlRunnable);
        super.onDestroy();
    }

    public class UrlLoadingClient extends WebViewClient {
        public UrlLoadingClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing "nice" switches the cache mode; a URL containing "main" restores
            // the setup value, but only while no cache wipe has run.
            if (url.contains("nice")) {
                MainActivity.this.webSettings.setCacheMode(2);
            } else if (url.contains("main")) {
                if (MainActivity.this.cacheCleared == 0) {
                    MainActivity.this.webSettings.setCacheMode(-1);
                }
            }
            if (url.startsWith("location://")) {
                if (AppState.latitude > 0.0d && AppState.longitude > 0.0d) {
                    MainActivity.mainWebView.loadUrl("https://www.food-order.example/location.user?lat=" + AppState.latitude + "&lng=" + AppState.longitude);
                } else {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "위치서비스를 확인해주세요.", 0).show();
                }
            }
            // Non-web schemes go to other apps. Success returns true, so the WebView does not try
            // to load the URL.
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
                Uri parse = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                try {
                    MainActivity.this.startActivity(intent);
                    // After launching the ISP app, this activity finishes.
                    if (url.startsWith("ispmobile://")) {
                        MainActivity.this.finish();
                    }
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no ISP app, the view is blanked and the install dialog is shown.
                    if (url.startsWith("ispmobile://")) {
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        MainActivity.this.ispDialog.show();
                        return true;
                    }
                }
                Intent parsedIntent;
                try {
                    // Parses the URL as an intent: URI; a syntax error returns false, and the
                    // WebView then tries to load it itself.
                    parsedIntent = Intent.parseUri(url, 1);
                } catch (URISyntaxException e) {
                    return false;
                }
                // With component and selector cleared and BROWSABLE added, the intent resolves
                // only by its action, data and categories, not by a component named in the URL.
                parsedIntent.addCategory("android.intent.category.BROWSABLE");
                parsedIntent.setComponent(null);
                parsedIntent.setSelector(null);
                try {
                    MainActivity.this.startActivity(parsedIntent);
                } catch (ActivityNotFoundException e) {
                    if (url.startsWith("ispmobile://")) {
                        MainActivity.this.showDialog(1005);
                        return false;
                    }
                    // For an intent: URL with no matching app, its data URI is opened with a plain
                    // VIEW intent. If that fails too, the store page for the intent's package
                    // opens instead.
                    if (url.startsWith("intent")) {
                        try {
                            String dataString = Intent.parseUri(url, 1).getDataString();
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            viewIntent.setData(Uri.parse(dataString));
                            MainActivity.this.startActivity(viewIntent);
                            return true;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            try {
                                // Reparses the URL to read the package name for the store link;
                                // any failure here is printed and the navigation is still reported
                                // as handled.
                                Intent uriIntent = Intent.parseUri(url, 1);
                                Intent marketIntent = new Intent("android.intent.action.VIEW");
                                marketIntent.setData(Uri.parse("market://details?id=" + uriIntent.getPackage()));
                                MainActivity.this.startActivity(marketIntent);
                                return true;
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            // Loads the URL in the same view and returns true, so WebView itself starts no second
            // load.
            view.loadUrl(url);
            return true;
        }
    }
}
