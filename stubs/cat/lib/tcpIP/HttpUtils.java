// Stand-in for the maker's cat.lib utility library (not served by any registry): plain
// java.net.HttpURLConnection calls with a session cookie and form-encoded parameters.
package cat.lib.tcpIP;

import cat.lib.errors.ErrorEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpUtils {
    public static final int METHOD_POST = 1;

    /**
     * Sends the request (method 0 GET, 1 POST with params as its body) and returns the connection
     * holding the answer, with the error set when the request fails; null only when the address
     * can't be opened.
     */
    public static HttpURLConnection requestUrlConnection(String url, int method, String params, String contentType, String sessionId, int timeoutMs, ErrorEx error) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (sessionId != null && sessionId.length() > 0) {
                connection.setRequestProperty("Cookie", sessionId);
            }
            if (method == METHOD_POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType == null ? "application/x-www-form-urlencoded; charset=utf-8" : contentType);
                OutputStream out = connection.getOutputStream();
                out.write((params == null ? "" : params).getBytes("utf-8"));
                out.close();
            }
            connection.getResponseCode();
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            error.setError("CONNECTION_ERROR", "DESCRIPTION: No s'ha pogut connectar", "URL: " + url, "EXCEPTION: " + e.getMessage());
        }
        return connection;
    }

    /** name=value pairs joined by '&', both URL-encoded. */
    public static String encodeParams(Map params) {
        StringBuilder res = new StringBuilder();
        try {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (res.length() > 0) {
                    res.append('&');
                }
                res.append(URLEncoder.encode(String.valueOf(entry.getKey()), "utf-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return res.toString();
    }

    /** The first cookie (name=value) that the answer sets, or null. */
    public static String getSessionId(HttpURLConnection connection) {
        String cookie = connection == null ? null : connection.getHeaderField("Set-Cookie");
        return cookie == null ? null : cookie.split(";")[0];
    }

    /** The body of a 200 answer; null, with the error set, for any other. */
    public static InputStream getInputStream(HttpURLConnection connection, String url, ErrorEx error) {
        InputStream res = null;
        if (connection != null) {
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    res = connection.getInputStream();
                } else {
                    error.setError("HTTP_ERROR", "DESCRIPTION: Resposta no vàlida", "URL: " + url, "CODE: " + code);
                }
            } catch (IOException e) {
                error.setError("CONNECTION_ERROR", "DESCRIPTION: No s'ha pogut llegir", "URL: " + url, "EXCEPTION: " + e.getMessage());
            }
        }
        return res;
    }

    public static void disconnect(HttpURLConnection connection, ErrorEx error) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
