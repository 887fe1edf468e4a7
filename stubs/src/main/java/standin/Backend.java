// Stand-in for the DataerMC backend that game servers report to: not the real thing.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 only. Both endpoints want "Authorization: Bearer TOKEN" (else 401) and the
 * instance id first seen with it (else 409). A snapshot POST is printed; an actions GET answers the
 * queued action objects as one JSON array and empties the queue. Run as: PORT TOKEN, then type one
 * action object a line.
 */
public final class Backend {
    private final HttpServer http;
    private final String token;
    private final PrintStream out;
    private final AtomicReference<String> boundInstanceId = new AtomicReference<>();
    private final List<String> queuedActions = new ArrayList<>();

    public Backend(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/plugin/snapshot", this::handle);
        http.createContext("/api/plugin/actions", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.port());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                backend.queue(line.trim());
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void queue(String actionJson) {
        queuedActions.add(actionJson);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String instanceId = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("X-DataerMC-Instance-Id"), "");
        int status = 200;
        String body = "{}";
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else if (!boundInstanceId.compareAndSet(null, instanceId) && !boundInstanceId.get().equals(instanceId)) {
            status = 409;
            body = "{\"error\":\"token is bound to another server\"}";
        } else if (exchange.getHttpContext().getPath().endsWith("/snapshot")) {
            out.println("snapshot from " + instanceId);
            out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else {
            synchronized (this) {
                body = "[" + String.join(",", queuedActions) + "]";
                queuedActions.clear();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(bytes);
        }
    }
}
