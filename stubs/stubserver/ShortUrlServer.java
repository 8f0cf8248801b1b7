/*
 * Any non-null client id and secret pass, where the real API checks them. A link is the url's
 * String.hashCode in base 36 on this loopback server, so one url always gets the same link.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the short-URL API that JsBridge.Sharing calls (GET /v1/util/shorturl?url=... on
 * openapi.naver.com with the two client headers), which can't be reached from here: makes a short
 * link on this server for the url, redirects that link to the url, and answers an error without
 * the url or the headers. install() maps the API's host to this server for java.net.URL.
 */
public class ShortUrlServer {
    static final String API_HOST = "openapi.naver.com";
    static volatile InetSocketAddress address;
    static boolean installed;
    public final HttpServer server;
    final Map<String, String> links = new ConcurrentHashMap<>();

    public ShortUrlServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        address = server.getAddress();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        int status;
        if (path.equals("/v1/util/shorturl")) {
            String query = exchange.getRequestURI().getRawQuery();
            String url = query == null || !query.startsWith("url=") ? "" : URLDecoder.decode(query.substring(4), "UTF-8");
            if (exchange.getRequestHeaders().getFirst("X-Naver-Client-Id") == null
                    || exchange.getRequestHeaders().getFirst("X-Naver-Client-Secret") == null) {
                status = 401;
                reply.addProperty("code", "401");
                reply.addProperty("message", "client id and secret are required");
            } else if (url.isEmpty()) {
                status = 400;
                reply.addProperty("code", "400");
                reply.addProperty("message", "url is required");
            } else {
                String hash = Integer.toString(url.hashCode() & 0x7fffffff, 36);
                links.put(hash, url);
                JsonObject result = new JsonObject();
                result.addProperty("url", "http://" + address.getHostString() + ":" + address.getPort() + "/" + hash);
                result.addProperty("hash", hash);
                result.addProperty("orgUrl", url);
                reply.add("result", result);
                status = 200;
                reply.addProperty("code", "200");
                reply.addProperty("message", "ok");
            }
        } else if (links.containsKey(path.substring(1))) {
            exchange.getResponseHeaders().set("Location", links.get(path.substring(1)));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else {
            status = 404;
            reply.addProperty("code", "404");
            reply.addProperty("message", "no such link");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Opens https URLs of the API's host on this server; other https URLs open as before. */
    public static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        // A URL made before the factory is set keeps the default https handler, and URL(context,
        // spec) reuses it, so other hosts don't loop back into the factory. The JVM allows
        // setURLStreamHandlerFactory only once, hence the installed flag.
        URL https = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return url.getHost().equals(API_HOST)
                        ? new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection()
                        : new URL(https, url.toExternalForm()).openConnection();
            }
        });
        installed = true;
    }

    public void stop() {
        server.stop(0);
    }
}
