// Stand-in for the passport API (an outside sign-in server): answers user/checkToken and
// user/checkPermission on port 8889 from a data file of token=url,url lines.
// Start: java stubs/PassportApi.java stubs/passport.properties

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Answers true or false as plain text. A token is valid when the file lists it, and permitted when
 * the posted url matches one of its comma-separated entries exactly. Any other path or method gets
 * a 404 with the body null.
 */
public class PassportApi {

    static final String BASE = "/dravazo-passportapi/";

    public static void main(String[] args) throws Exception {
        Properties tokens = new Properties();
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            tokens.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8889), 0);
        server.createContext(BASE, exchange -> answer(exchange, tokens));
        server.start();
        System.out.println("passport api stand-in on http://localhost:8889" + BASE);
    }

    static void answer(HttpExchange exchange, Properties tokens) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String urls = form.get("token") == null ? null : tokens.getProperty(form.get("token"));
        String path = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("POST " + BASE + "user/checkToken")) {
            body = String.valueOf(urls != null);
        } else if (path.equals("POST " + BASE + "user/checkPermission")) {
            body = String.valueOf(urls != null && Arrays.asList(urls.split(",")).contains(form.get("url")));
        }
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
