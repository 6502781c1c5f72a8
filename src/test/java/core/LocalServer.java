/*
 * Runs a small HTTP server on the loopback address for the download tests. The constructor binds a
 * free port with one handler for every path, url builds addresses on the port actually chosen, and
 * close stops the server at once. posted is a CopyOnWriteArrayList because the handler adds to it
 * on the server's thread while tests read it on theirs.
 */
package core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on this machine: GET /files/NAME gives NAME's bytes, other GETs 404, POST bodies are kept. */
public final class LocalServer implements AutoCloseable {
    public final List<String> posted = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(byte[] file) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full for every method before answering.
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean found = exchange.getRequestMethod().equals("POST") || exchange.getRequestURI().getPath().startsWith("/files/");
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(new String(body, StandardCharsets.UTF_8));
            }
            // A POST gets 200 with an empty body, a GET under /files/ gets the file bytes, and any
            // other GET gets 404 with no body.
            byte[] answer = exchange.getRequestMethod().equals("GET") && found ? file : new byte[0];
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
