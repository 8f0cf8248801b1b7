/*
 * Process-wide state kept in static fields, so any class can read or change it; nothing here
 * synchronizes access, and values last until the process ends.
 */
package app.startup;

import android.net.Uri;
import android.webkit.ValueCallback;

public class AppState {
    public static double latitude;
    public static double longitude;
    /**
     * Starts true; the intro permission listener sets it false when permissions are denied.
     */
    public static boolean permissionGranted = true; // 권한 승인 여부
    public static String pushToken = "";
    public static String pushUrl = "";
    public static String currentUrl="";
    public static boolean introFinished;
    public static boolean isExiting;
    public static long lastBackPressedTime;
    public static ValueCallback<Uri[]> filePathCallback;
    public static String pageUrl;
    public static boolean popupOpen;
    public static String cameraPhotoPath;
    public static String cacheVersion;
}
