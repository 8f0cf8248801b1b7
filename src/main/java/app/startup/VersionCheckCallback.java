/*
 * Handles the version check reply. When resultCode is SUCCESS it saves the server version in the
 * "version" preferences and compares it with the version given at construction, showing an
 * UpdateDialog if they differ. Every other path, whether the version matches, the code is not
 * SUCCESS, the HTTP status fails or the call fails, goes straight to Intro.askPermissions.
 */
package app.startup;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import app.startup.dialog.UpdateDialog;

import com.dortavio.jecheondelivery.Intro;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VersionCheckCallback implements Callback<JsonObject> {
    public final Intro intro;
    public final String version;

    public VersionCheckCallback(Intro intro, String version) {
        this.intro = intro;
        this.version = version;
    }
    // 버전 체크 api 응답 + Response Json 메시지 로그 출력
    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) { // 응답
        if (response.isSuccessful()) { // 요청 성공 시
            JsonObject jsonObject = response.body(); // 응답 본문
            String result = jsonObject.get("resultCode").toString();
            // toString on a JSON string keeps its quotes: "SUCCESS" with quotes is 9 characters,
            // and substring(1, 8) strips the first and last to give SUCCESS.
            result = result.substring(1, result.length() - 1);

            if (result.trim().equals("SUCCESS")) { // 결과코드가 성공일 경우
                String version = jsonObject.get("version").toString();
                version = version.substring(1, version.length() - 1);

                // Preference 에 최신버전 기록
                SharedPreferences versionPreference = intro.getSharedPreferences("version", 0);
                SharedPreferences.Editor editor = versionPreference.edit();
                editor.putString("version", version);
                // commit writes synchronously, so the version is stored before the dialog or
                // permission step begins.
                editor.commit();

                Log.d("로그 결과코드 ", result);
                Log.d("로그 API버전 ", version);
                // Only the constructor's version is trimmed; the server value is compared just as
                // its quotes were stripped.
                if (!this.version.trim().equals(version)) { // 현재 버전과 최신버전이 다를 경우
                    // The confirm button gets storeClickListener and the cancel button
                    // permissionClickListener; this branch does not call askPermissions, so the
                    // flow goes on only through those listeners.
                    intro.dialog = new UpdateDialog(intro, intro.storeClickListener, intro.permissionClickListener,"알 림","새로운 버전이 업데이트 되었습니다\n업데이트 하시겠습니까?"); // 업데이트 권장 다이얼로그 생성
                    intro.dialog.show();
                }
                else {
                    Intro.askPermissions(intro);
                }
            }
            else {
                Intro.askPermissions(intro);
            }
        }
        else {
            Log.d("통신실패", "response not true");
            Intro.askPermissions(intro);
        }
    }
    @Override
    public void onFailure(Call<JsonObject> call, Throwable throwable) {
        Log.d("통신실패", throwable.getMessage());
        Intro.askPermissions(intro);
    }
}
