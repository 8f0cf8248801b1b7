package app.startup.network;

import b.c.c.i;

import d.r;
import d.v;

import f.p;
import f.s.a.e_2;

import java.util.List;

public class ApiClient {
    public static v.b_2 clientBuilder = new v.b_2();
    public static p.a_2 retrofit;

    static {
        p.a_2 builder = new p.a_2();
        r.b_2 urlBuilder = new r.b_2();
        r baseUrl;
        // The URL is parsed once at class load. A parse failure throws here, and the class then
        // fails to initialise.
        if (urlBuilder.e(null, "http://www.service-host.example/") == r.b_2.a_2.SUCCESS) {
            baseUrl = urlBuilder.a();
        } else {
            baseUrl = null;
        }
        if (baseUrl == null) {
            throw new IllegalArgumentException("Illegal URL: " + "http://www.service-host.example/");
        }
        // 기본 주소는 '/'로 끝나야 함
        List<String> pathSegments = baseUrl.f;
        // An empty last segment means the URL ends in '/'. Without it, relative service paths
        // would replace the last segment instead of being appended.
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        builder.c = baseUrl;
        e_2 adapterFactory = new e_2(null);
        builder.e.add(adapterFactory);
        i gson = new i();
        f.t.a.a_2 converterFactory = new f.t.a.a_2(gson);
        builder.d.add(converterFactory);
        retrofit = builder;
    }
}
