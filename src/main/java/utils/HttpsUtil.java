/*
 * Sends a form-encoded POST request and returns the whole response body as a UTF-8 string. The
 * params are URL-encoded into the request body, the caller's headers are added, and then the
 * response is read.
 */
package utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.util.StreamUtils;

/**
 * @description http/https 请求工具
 */
public class HttpsUtil {

    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // The & goes only between pairs, and a null value becomes the text null. Example: a=1
            // and b="x y" give a=1&b=x+y, in the map's iteration order.
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Caller headers are set after the default, so a Content-Type given here replaces it.
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for 4xx and 5xx statuses, so an error reply
        // reaches the caller as an exception rather than a body.
        try (InputStream in = conn.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
