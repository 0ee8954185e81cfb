/*
 * Stand-in for the tracking web server (the PHP page) that both gateways post to; the real one is
 * outside this project. Run: java stubs/TrackingServerStub.java <port>
 * It takes a POST on any path, URL-decodes its form field data=..., appends "<path> <value>" to
 * posted.txt in the folder it runs in, prints that line and answers with the stored value.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TrackingServerStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String value = "";
            for (String field : body.split("&")) {
                if (field.startsWith("data=")) {
                    value = URLDecoder.decode(field.substring(5), StandardCharsets.ISO_8859_1);
                }
            }
            String line = exchange.getRequestURI().getPath() + " " + value;
            synchronized (TrackingServerStub.class) {
                try (FileWriter out = new FileWriter("posted.txt", true)) {
                    out.write(line + System.lineSeparator());
                }
            }
            System.out.println(line);
            byte[] answer = value.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        System.out.println("Tracking server stand-in listening on port " + args[0]);
    }
}
