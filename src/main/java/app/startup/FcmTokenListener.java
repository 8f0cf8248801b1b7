package app.startup;

import android.util.Log;

import b.c.a.b.j.h;
import b.c.b.q.o;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dortavio.jecheondelivery.Intro;

/**
 * The Intro argument is not kept. The listener acts only when the token task succeeded.
 */
public class FcmTokenListener implements b.c.a.b.j.c_2<o> {
    public FcmTokenListener(Intro intro){

    }
    @Override
    public void a(h<o> task){
        if (!task.l()) { // 푸시 토큰 획득 실패 시
            return;
        }
        // Get new Instance ID token
        Log.d("토큰",task.h().b());
        task.h().b();
        FirebaseMessaging.a().b(false);
    }
}
