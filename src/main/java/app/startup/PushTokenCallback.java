/*
 * Completion callback for a push token request: a token reaches the main WebView through its
 * JavaScript setToken function, and a failure asks again through MainActivity.requestPushToken up
 * to a cap counted in mainActivity.tokenRetryCount.
 */
package app.startup;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.dortavio.jecheondelivery.MainActivity;

public class PushTokenCallback implements OnCompleteListener<String> { // 파이어베이스 푸시 토큰 요청 완료 콜백
    public final MainActivity mainActivity;

    public PushTokenCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) { // 푸시 토큰 획득 실패 시

            // The count is raised before the check, so failures one to five each retry, and the
            // sixth shows a toast and resets the count to zero.
            if (++mainActivity.tokenRetryCount > 5) {
                Toast.makeText(mainActivity.getApplicationContext(),
                        "알림 토큰값을 가져오는데 실패했습니다.",
                        Toast.LENGTH_SHORT).show();
                mainActivity.tokenRetryCount = 0;
                return;
            }
            MainActivity.requestPushToken(mainActivity);
            return;
        }
        // Loading a javascript: URL runs setToken in the page with the token as a quoted string.
        MainActivity.mainWebView.loadUrl("javascript:setToken('" + task.getResult() + "')");
    }
}
