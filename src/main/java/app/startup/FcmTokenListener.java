/*
 * Completion handler for an instance ID token request: on success it logs the token and turns off
 * automatic messaging initialization, and on failure it returns without doing anything.
 */
package app.startup;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dortavio.jecheondelivery.Intro;

public class FcmTokenListener implements OnCompleteListener<InstanceIdResult> {
    public FcmTokenListener(Intro intro){

    }
    @Override
    public void onComplete(Task<InstanceIdResult> task){
        if (!task.isSuccessful()) { // 푸시 토큰 획득 실패 시
            return;
        }
        // Get new Instance ID token
        Log.d("토큰",task.getResult().getToken());
        // Reached only on success, so a failed request leaves auto-initialization as it was.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }
}
