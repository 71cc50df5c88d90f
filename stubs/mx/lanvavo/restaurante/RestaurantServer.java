// Stand-in for the restaurant's web server (native-activate.php, native-alerts.php), for the tests and the launch.
package mx.lanvavo.restaurante;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RestaurantServer implements AutoCloseable {
  private static final String COOKIE = "RESTSESSID";
  /** Issued activation tokens and session ids, each mapped to its role. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
  /** Events as {role, key, text}, oldest first. */
  private final List<String[]> events = new CopyOnWriteArrayList<>();
  private volatile boolean licenceCurrent;
  private final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);

  public RestaurantServer() throws Exception {
    char[] password = "restaurante".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/restaurante.p12")) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/app/native-activate.php", this::activate);
    server.createContext("/app/native-alerts.php", this::alerts);
    server.start();
  }

  /** What Administración's QR holds: a link with a fresh token for the role. */
  public String activationLink(String role) {
    String token = UUID.randomUUID().toString().replace("-", ""); tokens.put(token, role);
    return "https://restaurante.example/app/native-activate.php?role=" + role + "&token=" + token;
  }

  public void event(String role, String text) { events.add(new String[] {role, UUID.randomUUID().toString(), text}); }

  public void markLicenceCurrent() { licenceCurrent = true; }

  private void activate(HttpExchange x) throws IOException {
    String role = "", token = "";
    for (String pair : String.valueOf(x.getRequestURI().getQuery()).split("&")) {
      if (pair.startsWith("role=")) role = pair.substring(5);
      if (pair.startsWith("token=")) token = pair.substring(6);
    }
    // A token is used up by its first redemption for its own role.
    if (!tokens.remove(token, role)) { send(x, 403, Map.of("ok", false)); return; }
    String id = UUID.randomUUID().toString(); sessions.put(id, role);
    x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/app/; Secure; HttpOnly");
    send(x, 200, Map.of("ok", true, "role", role));
  }

  private void alerts(HttpExchange x) throws IOException {
    String role = null;
    for (String cookie : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
      if (cookie.startsWith(COOKIE + "=")) role = sessions.get(cookie.substring(COOKIE.length() + 1));
    if (role == null) { send(x, 401, Map.of("ok", false)); return; }
    if (!licenceCurrent) { send(x, 402, Map.of("ok", false)); return; }
    JSONArray list = new JSONArray();
    for (String[] e : events) if (e[0].equals(role)) list.put(new JSONObject(Map.of("key", e[1], "text", e[2])));
    send(x, 200, Map.of("ok", true, "role", role, "events", list));
  }

  private static void send(HttpExchange x, int code, Map<String, ?> body) throws IOException {
    byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(code, bytes.length); x.getResponseBody().write(bytes); x.close();
  }

  @Override public void close() { server.stop(0); }
}
