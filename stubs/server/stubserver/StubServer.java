/*
 * Stand-in for the SDK's server (not the real service): a small HTTP server on this machine that
 * answers the paths the SDK calls from the files in a data folder. Each API key is a folder holding
 * settings.json and engagements.json; render/ holds the files of the render bundle. Unknown keys
 * are refused with 403. Uploaded events are kept per key, and every request is logged.
 * Run: StubServer [dataFolder] [port]   (defaults: stubs/server/data 8780)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests under /render/ skip the key check entirely, and the server zips that folder's files in
 * sorted name order with every entry time set to zero, so unchanged files give the same bytes and
 * therefore the same ETag, the first 16 hex digits of their SHA-256; a HEAD request gets only that
 * header. For any other path, the key comes from the "p" query parameter on the engagements fetch
 * path, from "apiKey" elsewhere, and otherwise from an apiKey field in the body, which is
 * gunzipped first when sent as gzip. JSON that cannot be parsed or lacks a needed field gets 400.
 * The request log and the stored events are handed out as copies, so callers can read them while
 * the server thread keeps adding.
 */
public class StubServer {

  private final File dataFolder;
  private final HttpServer server;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final Map<String, List<JSONObject>> events = new HashMap<>();

  public StubServer(File dataFolder, int port) throws IOException {
    this.dataFolder = dataFolder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8780;
    new StubServer(data, port).start();
    System.out.println("Stand-in server on http://127.0.0.1:" + port + " serving " + data);
  }

  public StubServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** Each request so far as "METHOD path?query". */
  public List<String> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  /** The events uploaded under an API key. */
  public synchronized List<JSONObject> events(String apiKey) {
    List<JSONObject> list = events.get(apiKey);
    return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
    Map<String, String> params = parseQuery(query);
    try {
      if (path.startsWith("/render/")) {
        sendRender(exchange);
        return;
      }
      String apiKey = path.endsWith("/engagements/fetch") ? params.get("p") : params.get("apiKey");
      byte[] body = readBody(exchange);
      if (apiKey == null && body.length > 0) {
        apiKey = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("apiKey", null);
      }
      File keyFolder = new File(dataFolder, apiKey == null ? "" : apiKey);
      if (apiKey == null || apiKey.isEmpty() || !new File(keyFolder, "settings.json").isFile()) {
        send(exchange, 403, "{\"error\":\"unknown api key\"}");
      } else if (path.equals("/rte/v2/mobile/config")) {
        send(exchange, 200, read(new File(keyFolder, "settings.json")));
      } else if (path.equals("/rte/v1/mobile/engagements/fetch")) {
        send(exchange, 200, read(new File(keyFolder, "engagements.json")));
      } else if (path.equals("/rte/v1/mobile/engagements/sync")) {
        send(exchange, 200, sync(keyFolder, new JSONObject(new String(body, StandardCharsets.UTF_8))));
      } else if (path.equals("/rte/v1/mobile/events")) {
        JSONArray batch = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("events");
        synchronized (this) {
          List<JSONObject> list = events.computeIfAbsent(apiKey, key -> new ArrayList<>());
          for (int i = 0; i < batch.length(); i++) {
            list.add(batch.getJSONObject(i));
          }
        }
        send(exchange, 200, "{\"accepted\":" + batch.length() + "}");
      } else {
        send(exchange, 404, "{\"error\":\"not found\"}");
      }
    } catch (JSONException e) {
      send(exchange, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
    }
  }

  /**
   * Compares the versions the SDK sent with the data: a different version is sent back under
   * "updated", an id the data no longer holds under "removed".
   */
  private String sync(File keyFolder, JSONObject request) throws IOException, JSONException {
    Map<String, JSONObject> current = new LinkedHashMap<>();
    JSONArray all = new JSONObject(read(new File(keyFolder, "engagements.json"))).getJSONArray("engagements");
    for (int i = 0; i < all.length(); i++) {
      JSONObject engagement = all.getJSONObject(i);
      current.put(engagement.getJSONObject("engagementPayload").getString("engagementId"), engagement);
    }
    JSONArray updated = new JSONArray();
    JSONArray removed = new JSONArray();
    JSONArray sent = request.getJSONArray("engagements");
    for (int i = 0; i < sent.length(); i++) {
      JSONObject known = sent.getJSONObject(i);
      JSONObject engagement = current.get(known.getString("id"));
      if (engagement == null) {
        removed.put(known.getString("id"));
      } else if (!engagement.getJSONObject("engagementPayload").optString("engagementVersion")
          .equals(known.optString("version"))) {
        updated.put(engagement);
      }
    }
    return new JSONObject().put("updated", updated).put("removed", removed).toString();
  }

  /** The render folder's files as one zip, with an ETag taken from its bytes. */
  private void sendRender(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
      File[] files = new File(dataFolder, "render").listFiles();
      Arrays.sort(files);
      for (File file : files) {
        ZipEntry entry = new ZipEntry(file.getName());
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
      }
    }
    byte[] bytes = zipped.toByteArray();
    exchange.getResponseHeaders().set("ETag", "\"" + digest(bytes) + "\"");
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String digest(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.substring(0, 16);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] readBody(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    try (InputStream body = in) {
      return body.readAllBytes();
    }
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
