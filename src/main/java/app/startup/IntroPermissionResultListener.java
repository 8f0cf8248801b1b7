package app.startup;

import android.widget.Toast;

import app.permission.ui.PermissionListener;

import com.dortavio.jecheondelivery.Intro;

import java.util.List;

// 권한 요청 결과 리스너 구현
public class IntroPermissionResultListener implements PermissionListener {
    public final Intro intro;
    public IntroPermissionResultListener(Intro intro) {
        this.intro = intro;
    }

    // 권한 획득 성공시 2.8초 후 finishRunnable 실행
    @Override
    public void onPermissionGranted() {
        // Both runnables are posted to the intro handler, so they run on that handler's thread.
        intro.handler.postDelayed(intro.finishRunnable,2800);
    }

    // 권한 획득 실패시 1초후 앱 종료
    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // The shared flag is cleared before the exit is scheduled. The denied list itself is not
        // used.
        AppState.permissionGranted = false;
        Toast.makeText(intro.getApplicationContext(),
                "권한이 거부되었습니다. 앱이 종료됩니다.",
                Toast.LENGTH_LONG)
                .show();
        intro.handler.postDelayed(intro.exitRunnable,1000);
    }
}
