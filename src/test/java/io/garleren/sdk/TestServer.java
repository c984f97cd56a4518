package io.garleren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.garleren.sdk.network.GLPostReqAsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server for the tests: it keeps each request's path, token and JSON body, and
 * answers with the status and body that the test sets.
 */
class TestServer implements AutoCloseable {
    static class Received {
        String path;
        String token;
        JsonObject body;
    }

    /**
     * The handler runs on the server's thread, hence the copy-on-write list and the volatile
     * fields.
     */
    final List<Received> received = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String reply = "{}";
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and serviceUrl reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            Received r = new Received();
            r.path = exchange.getRequestURI().getPath();
            r.token = exchange.getRequestHeaders().getFirst(GLPostReqAsync.TOKEN_HEADER);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                // A body that is not a JSON object throws here, before the request is recorded or
                // any reply is sent.
                r.body = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            }
            received.add(r);
            // status and reply are read per request, so a test may change them after construction.
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // An empty reply gives length 0, which HttpExchange sends chunked.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** The service URL that points the SDK here. */
    String serviceUrl() {
        // The /garleren.io segment lets this URL pass the SDK's domain check, as
        // savedServiceUrlIsUsedOnlyOnTheGarlerenDomain shows.
        return "http://localhost:" + server.getAddress().getPort() + "/garleren.io/v5";
    }

    @Override
    public void close() {
        // The server stops at once, so later SDK requests fail to connect, which the error test
        // relies on.
        server.stop(0);
    }

    /** Runs the main looper, in steps of emulated time, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time, and each step adds 100 ms of emulated time and 20 ms of
        // sleep, so up to about 50 s of emulated time can pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The sleep gives the HTTP threads real time to run.
            Thread.sleep(20);
        }
    }
}
