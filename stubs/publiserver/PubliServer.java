// Plain stand-in for the publi ad server, which can't be had here: a loopback HTTP server that the
// app reaches through the JVM's standard proxy setting. It answers the getApp call ("/apis") with
// the PubliTransport JSON it is given (by default the data file beside it) and any other address
// with a placeholder page; the hosts it is told are offline answer 503.
package publiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class PubliServer {
    public static final String ANSWER_FILE = "stubs/publiserver/getApp.json";
    private final HttpServer server;

    public PubliServer(final String answer, String... offlineHosts) throws IOException {
        final List<String> offline = Arrays.asList(offlineHosts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int code = 200;
                String type = "text/html; charset=utf-8";
                String text = "<html><body><h1>Publi</h1><p>" + host + path + "</p></body></html>";
                if (offline.contains(host)) {
                    code = 503;
                    text = "offline";
                } else if (path.endsWith("/apis") && body.contains("action=getApp")) {
                    type = "application/json; charset=utf-8";
                    text = answer;
                }
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The getApp answer shipped beside this server. */
    public static String readAnswer() throws IOException {
        return new String(Files.readAllBytes(Paths.get(ANSWER_FILE)), StandardCharsets.UTF_8);
    }

    /** Points the JVM's standard HTTP proxy setting at this server. */
    public void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
