package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub of the two servers the app talks to, one small HTTP server on this machine's loopback
 * (the port RetrofitInstance names). As the company server ("ONE") it checks the app's version
 * against the one it holds, looks devices up in stubs/employees.csv and tells its own time; as
 * the weather API ("TWO") it reports the weather of the nearest place in stubs/places.csv, in
 * Celsius for units=metric and in Kelvin otherwise.
 * Run on its own: mvn -q exec:java -Dexec.mainClass=stubserver.StubServer [-Dexec.args=VERSION]
 */
public class StubServer {

    public static final int PORT = 8765;
    public static final String APP_NAME = "LifeCam";

    private final HttpServer server;
    private final String version;

    public StubServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/version", this::version);
        server.createContext("/api/employee", this::employee);
        server.createContext("/api/time", this::time);
        server.createContext("/data/2.5/weather", this::weather);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StubServer(args.length > 0 ? args[0] : "1.0");
        System.out.println("stub server on port " + PORT);
    }

    private void version(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            boolean current = APP_NAME.equals(request.optString("Name")) && version.equals(request.optString("Version"));
            reply(exchange, 200, new JSONObject().put("result", current ? "success" : "update to " + version).toString());
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private void employee(HttpExchange exchange) throws IOException {
        String imei = query(exchange).get("imei");
        JSONObject answer = new JSONObject();
        try {
            List<String> rows = Files.readAllLines(Paths.get("stubs/employees.csv"), StandardCharsets.UTF_8);
            String[] names = rows.get(0).split(",", -1);
            for (String row : rows.subList(1, rows.size())) {
                String[] values = row.split(",", -1);
                if (values[0].equals(imei)) {
                    JSONObject info = new JSONObject();
                    for (int i = 0; i < names.length; i++) {
                        info.put(names[i], values[i]);
                    }
                    answer.put("EmployeeInfo", info);
                }
            }
            answer.put("IsValid", answer.has("EmployeeInfo"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, answer.toString());
    }

    private void time(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"");
    }

    /**
     * Any appid is accepted, where OpenWeatherMap answers 401 to a missing or wrong key, and a bad
     * or missing lat or lon gets a bare {} with 400 rather than its cod and message; the reply
     * holds only name, the weather description and main.temp.
     */
    private void weather(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            List<String> rows = Files.readAllLines(Paths.get("stubs/places.csv"), StandardCharsets.UTF_8);
            for (String row : rows.subList(1, rows.size())) {
                String[] place = row.split(",");
                double dLat = Double.parseDouble(place[1]) - lat;
                double dLon = (Double.parseDouble(place[2]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = place;
                }
            }
            double temp = Double.parseDouble(nearest[4]);
            // Only metric is converted, so units=imperial stays in Kelvin here, where
            // OpenWeatherMap answers in Fahrenheit.
            if ("metric".equals(query.get("units"))) {
                temp = Math.round((temp - 273.15) * 100) / 100.0;
            }
            JSONObject answer = new JSONObject()
                    .put("name", nearest[0])
                    .put("weather", new JSONArray().put(new JSONObject().put("description", nearest[3])))
                    .put("main", new JSONObject().put("temp", temp));
            reply(exchange, 200, answer.toString());
        } catch (NullPointerException | NumberFormatException | JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
