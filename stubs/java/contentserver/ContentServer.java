/*
 * Stand-in for the app's content server, which can't be had here: a small static file server on
 * this machine that serves the files under stubs/content for both numbered servers of
 * URL_RAND_SERVER (http://localhost:8765/server1/ and /server2/), ignoring the query string, and
 * answers 404 for anything else. Run it alone with: java stubs/java/contentserver/ContentServer.java
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {
    public static final int PORT = 8765;
    private static final Pattern SERVER_PATH = Pattern.compile("/server[12]/(.+)");
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer sServer;

    private ContentServer() {
    }

    /** Starts the server once for this process, serving stubs/content below the working folder. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        final File root = new File("stubs/content").getCanonicalFile();
        sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                REQUESTS.add(exchange.getRequestURI().toString());
                Matcher matcher = SERVER_PATH.matcher(exchange.getRequestURI().getPath());
                File file = matcher.matches() ? new File(root, matcher.group(1)).getCanonicalFile() : null;
                if (file == null || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        sServer.start();
    }

    /** Every request received so far: path and query. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Content server at http://localhost:" + PORT + "/server1/ and /server2/");
    }
}
