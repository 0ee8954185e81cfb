/*
 * Runs a local HTTP server on an ephemeral port and records each request as its path plus decoded
 * body, for the tests to poll. await is the shared polling helper, and freePort hands out a port
 * for the server under test.
 */
package calvavex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' own tracking web server: keeps every POST as "path body", the body URL-decoded as a
 * form is, and answers "OK".
 */
public class PostListener {

    /**
     * Copy-on-write because the handler thread adds while test threads read.
     */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PostListener() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            // Length 2 matches the two bytes of OK.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void awaitPost(String post) throws Exception {
        await(() -> posts.contains(post), "post " + post + " among " + posts);
    }

    public static void await(BooleanSupplier condition, String what) throws Exception {
        // Polls up to 150 times, 100 ms apart (about 15 s), stopping once the condition holds; the
        // final assertTrue checks again and names what was awaited.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "waited for " + what);
    }

    public static int freePort() throws Exception {
        // Port 0 asks the system for a free port, which is released on close for the server to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
