/*
 * A stand-in for the Garleren API server, so that the SDK can be tried on this machine: a small
 * working replacement written from what the SDK sends, not the real service. It serves
 * POST <any path>/audience/ and POST <any path>/collect/event/ on localhost.
 *
 * Run: java -cp <gson jar> stubs/GarlerenStubServer.java PORT API_TOKEN [AUDIENCE_FILE]
 */
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GarlerenStubServer {
    /** The header that carries the api token. */
    static final String TOKEN_HEADER = "X-Api-Token";

    /** One audience of the audience file: a circle, or a beacon region. */
    static class Audience {
        String category;
        String tag;
        Double lat;
        Double lon;
        Double radius;
        String region;
    }

    private final String apiToken;
    private final List<Audience> audiences;
    private final Gson gson = new Gson();
    /** Each device's events, in the order they came. */
    private final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();

    GarlerenStubServer(String apiToken, List<Audience> audiences) {
        this.apiToken = apiToken;
        this.audiences = audiences;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: GarlerenStubServer PORT API_TOKEN [AUDIENCE_FILE]");
            System.exit(2);
        }
        String file = args.length > 2 ? args[2] : "stubs/audiences.json";
        Audience[] audiences = new Gson().fromJson(Files.readString(Paths.get(file)), Audience[].class);
        GarlerenStubServer stub = new GarlerenStubServer(args[1], Arrays.asList(audiences));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Garleren stub listening on http://localhost:" + args[0] + " with " + audiences.length + " audiences");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (!apiToken.equals(exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
            reply(exchange, 401, "{\"error\":\"invalid api token\"}");
        } else if (path.endsWith("/collect/event/")) {
            JsonObject event = readBody(exchange);
            String device = device(event);
            events.computeIfAbsent(device, d -> new ArrayList<>()).add(event);
            System.out.println("event device=" + device + " region=" + text(event, "regionId")
                    + " action=" + (event.get("actionType").getAsInt() == 1 ? "exit" : "enter")
                    + " major=" + text(event, "major") + " minor=" + text(event, "minor")
                    + " rssi=" + text(event, "rssi") + " proximity=" + text(event, "proximity"));
            reply(exchange, 200, "{}");
        } else if (path.endsWith("/audience/")) {
            JsonObject request = readBody(exchange);
            String base = path.substring(0, path.length() - "/audience/".length());
            reply(exchange, 200, gson.toJson(tags(request, "http://" + exchange.getRequestHeaders().getFirst("Host") + base)));
        } else {
            reply(exchange, 404, "{\"error\":\"no such endpoint\"}");
        }
    }

    /** The tags of the audiences whose rule the device meets, and the mapping by category. */
    Map<String, Object> tags(JsonObject request, String serviceUrl) {
        List<String> tags = new ArrayList<>();
        Map<String, List<String>> mapping = new LinkedHashMap<>();
        for (Audience audience : audiences) {
            boolean in = audience.region != null
                    ? insideRegion(device(request), audience.region)
                    : request.has("lat") && request.has("lon") && metres(request.get("lat").getAsDouble(),
                            request.get("lon").getAsDouble(), audience.lat, audience.lon) <= audience.radius;
            if (in) {
                tags.add(audience.tag);
                mapping.computeIfAbsent(audience.category, c -> new ArrayList<>()).add(audience.tag);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("tags", tags);
        answer.put("mapping", mapping);
        answer.put("serviceUrl", serviceUrl);
        return answer;
    }

    /** Whether the device's last event for the region is an enter. */
    private boolean insideRegion(String device, String region) {
        boolean inside = false;
        for (JsonObject event : events.getOrDefault(device, new ArrayList<>())) {
            if (cleanUuid(text(event, "regionId")).equals(cleanUuid(region))) {
                inside = event.get("actionType").getAsInt() == 0;
            }
        }
        return inside;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The device a payload speaks for: its advertising id, else its device id. */
    private static String device(JsonObject payload) {
        String advertId = text(payload, "advertId");
        return advertId != null ? advertId : text(payload, "deviceId");
    }

    private static String cleanUuid(String uuid) {
        return uuid == null ? "" : uuid.toLowerCase().replaceAll("[\\-\\s]", "");
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
