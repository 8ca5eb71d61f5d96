package stub.feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the feeds' web servers: serves documents from memory over HTTP on a port of this
 * machine, each with an ETag, answering not modified when the client sends the current one.
 */
public class FeedServer {
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private HttpServer server;

    public void put(String path, String document) {
        put(path, document.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String path, byte[] document) {
        documents.put(path, document);
    }

    /** Starts serving on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] document = documents.get(exchange.getRequestURI().getPath());
            String eTag = document == null ? null : "\"" + java.util.Arrays.hashCode(document) + "\"";
            if (document == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().set("ETag", eTag);
                exchange.sendResponseHeaders(200, document.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(document);
                }
            }
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
