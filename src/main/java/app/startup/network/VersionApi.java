/*
 * Retrofit interface that posts the given map as form-encoded fields to the version check page and
 * returns the reply as a raw JSON object.
 */
package app.startup.network;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.util.Map;

public interface VersionApi {
    @FormUrlEncoded
    @POST("VersionCheck/Version/VersionCheck.jsp")
    Call<JsonObject> checkVersion(@FieldMap Map<String, String> map);
}
