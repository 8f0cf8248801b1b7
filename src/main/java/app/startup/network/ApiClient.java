/*
 * Builds one shared Retrofit.Builder in a static initializer, with a fixed base URL, an RxJava2
 * call adapter and a Gson converter. Callers still have to call build on it and create interfaces
 * such as VersionApi.
 */
package app.startup.network;

import com.google.gson.Gson;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.List;

public class ApiClient {
    public static OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    public static Retrofit.Builder retrofitBuilder;

    static {
        Retrofit.Builder builder = new Retrofit.Builder();
        HttpUrl baseUrl = HttpUrl.parse("http://www.service-host.example/");
        if (baseUrl == null) {
            throw new IllegalArgumentException("Illegal URL: " + "http://www.service-host.example/");
        }
        // 기본 주소는 '/'로 끝나야 함
        List<String> pathSegments = baseUrl.pathSegments();
        // A URL ending in '/' has an empty last path segment, e.g. the root path gives [""], so a
        // non-empty last segment means the slash is missing; throwing here fails class
        // initialization.
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        builder.baseUrl(baseUrl);
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create(new Gson()));
        retrofitBuilder = builder;
    }
}
