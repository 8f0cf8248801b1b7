/*
 * Android launch screen that plays the intro animation and then either stops on a no-network
 * dialog or starts the startup checks. With a Wi-Fi or mobile connection, it turns on Firebase
 * Messaging auto-init and requests the instance ID, with the result handled on the main thread by
 * FcmTokenListener. It also posts a version-check request whose response goes to
 * VersionCheckCallback. The public listeners, runnables, handler and dialog field are shared state
 * for that follow-up flow. Both click listeners dismiss dialog, so it must be assigned before
 * either runs.
 */
package com.dortavio.jecheondelivery;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.startup.AppState;
import app.startup.IntroPermissionResultListener;
import app.startup.VersionCheckCallback;
import app.startup.FcmTokenListener;
import app.startup.network.VersionApi;
import app.startup.network.ApiClient;
import app.startup.dialog.UpdateDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.TedPermission;

import retrofit2.Retrofit;

import java.util.HashMap;
import java.util.Map;

public class Intro extends AppCompatActivity{

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the main looper.
     */
    public Handler handler = new Handler();
    public ImageView introImage;
    public UpdateDialog dialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        introImage = findViewById(R.id.intro);
        // Glide loads the raw resource into the image view, so an animated resource plays instead
        // of showing as a still frame.
        Glide.with(this).load(R.raw.intro).into(introImage);
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // 1: wifi, 2: mobile, 9999: no usable network
        int cur=9999;
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, leaves cur at
        // 9999 and takes the no-network branch.
        if(activeNetwork != null){ // connected to the internet
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) cur = 1;
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)cur = 2;
        }
        if (cur==9999) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("네트워크 연결을 확인해주세요.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finishAffinity closes this task's activities, and System.exit then ends the
                    // process, so confirming the dialog quits the app rather than retrying.
                    finishAffinity();
                    System.runFinalization();
                    System.exit(0);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setIcon(R.mipmap.icon); // 아이콘 설정
            alertDialog.setTitle("알 림"); // Title 설정
            alertDialog.show(); // 알림창 띄우기
        }else {

            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new FcmTokenListener(this));

            // Falls back to "1" when no "version" entry has been stored yet. The value is handed
            // to VersionCheckCallback together with this activity.
            final String version = getSharedPreferences("version", MODE_PRIVATE).getString("version", "1");

            Map<String, String> versionCheck = new HashMap<>();
            versionCheck.put("versionCheck", "userCall");

            // A new Retrofit instance is built on each launch from the shared ApiClient builders,
            // with a freshly built HTTP client.
            Retrofit retrofitVersion = ApiClient.retrofitBuilder.client(ApiClient.httpClientBuilder.build()).build();
            VersionApi service = retrofitVersion.create(VersionApi.class);
            service.checkVersion(versionCheck).enqueue(new VersionCheckCallback(this, version));
        }
    }
    public View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StringBuilder sb = new StringBuilder();
            sb.append("market://details?id=");
            sb.append(getPackageName());
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            startActivity(storeIntent);
            dialog.dismiss();
        }
    };
    public View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            askPermissions(Intro.this);
            dialog.dismiss();
        }
    };

    /**
     * On API 28 and above the list adds FOREGROUND_SERVICE, a permission introduced at that level;
     * older devices get only the five runtime permissions.
     */
    public static void askPermissions(final Intro activity) {
        String permissions[];
        if (Build.VERSION.SDK_INT >= 28) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.FOREGROUND_SERVICE};
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // The request is sent only while AppState.permissionGranted is true; otherwise the call
        // does nothing. Grant and denial results go to IntroPermissionResultListener, and denial
        // shows the message set below.
        if(AppState.permissionGranted) {
            TedPermission.Builder builder = TedPermission.with(activity)
                    .setPermissionListener(new IntroPermissionResultListener(activity))
                    .setRationaleTitle(null)
                    .setRationaleMessage(null)
                    .setDeniedTitle(null)
                    .setDeniedMessage("권한이 거부되었습니다.\n권한을 허용해주세요.")
                    .setPermissions(permissions)
                    .setGotoSettingButtonText(null)
                    .setDeniedCloseButtonText(activity.getString(R.string.tedpermission_close))
                    .setRationaleConfirmText(activity.getString(R.string.tedpermission_confirm));
            builder.check();
        }
    }

    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // introFinished is set before finish(), so it is already true when this screen closes.
            AppState.introFinished = true;
            Intro.this.finish();
        }
    };
    /**
     * Ends the process the same way as the no-network dialog: it closes the task's activities
     * first, then exits.
     */
    public Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            finishAffinity();
            System.runFinalization();
            System.exit(0);
        }
    };

}
