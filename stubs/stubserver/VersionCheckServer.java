/*
 * A request to any other path gets HttpServer's own 404, not a FAIL reply, and FAIL itself comes
 * with HTTP status 200.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.Interceptor;

/**
 * Stand-in for the app's server (http://www.service-host.example/), which can't be reached from
 * here: answers Intro's version check, POST VersionCheck/Version/VersionCheck.jsp with the form
 * field versionCheck=userCall, with resultCode SUCCESS and the latest version given at its start;
 * any other request gets resultCode FAIL.
 */
public class VersionCheckServer {
    public final HttpServer server;

    public VersionCheckServer(String latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/VersionCheck/Version/VersionCheck.jsp", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean userCall = exchange.getRequestMethod().equals("POST")
                    && Arrays.asList(form.split("&")).contains("versionCheck=userCall");
            String json = userCall ? "{\"resultCode\":\"SUCCESS\",\"version\":\"" + latestVersion + "\"}"
                    : "{\"resultCode\":\"FAIL\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Sends the requests of the OkHttp client that it is added to to this server. */
    public Interceptor redirect() {
        return chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                .host(server.getAddress().getHostString()).port(server.getAddress().getPort()).build()).build());
    }

    public void stop() {
        server.stop(0);
    }
}
