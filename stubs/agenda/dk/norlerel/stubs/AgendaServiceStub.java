// Stand-in for the agenda service at https://agenda-service.example, which can't be had here. It
// serves the two endpoints that WidgetApi calls over HTTPS on 127.0.0.1:443, for the accounts in a
// JSON file (see accounts.json beside it). The JVM finds it through stubs/hosts and trusts it through
// stubs/agenda-service.p12 (surefire's argLine).
package dk.norlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaServiceStub implements AutoCloseable {
  private static final String PREFIX = "Bearer ";

  /** Every request as "METHOD uri token" (the uri with its query), in arrival order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final Set<String> revoked = ConcurrentHashMap.newKeySet();
  private final JSONArray accounts;
  private final HttpsServer server;

  /**
   * Serves the accounts of a file shaped {"accounts": [{"token", "timezone", "locale", "state",
   * "labels", "bookings": [{"id", "start_at", "end_at", "title", "customer_name"}]}]}. A booking
   * time is an ISO instant or an ISO duration from now, such as "PT2H", "P1DT3H" or "-PT1H".
   */
  public AgendaServiceStub(Path accountsFile) throws Exception {
    accounts = new JSONObject(Files.readString(accountsFile)).getJSONArray("accounts");
    String keystore = System.getProperty("javax.net.ssl.trustStore");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/widget/", exchange -> {
      try {
        handle(exchange);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    });
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException, JSONException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String token = auth != null && auth.startsWith(PREFIX) ? auth.substring(PREFIX.length()) : "";
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    requests.add(method + " " + exchange.getRequestURI() + " " + token);
    JSONObject account = revoked.contains(token) ? null : account(token);
    int status;
    String body = "";
    if (account == null) {
      status = 401;
    } else if (method.equals("DELETE") && path.equals("/api/widget/token")) {
      revoked.add(token);
      status = 204;
    } else if (method.equals("GET") && path.equals("/api/widget/agenda")) {
      status = 200;
      body = agenda(account, days(exchange.getRequestURI().getQuery()));
    } else {
      status = 404;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private JSONObject account(String token) throws JSONException {
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (account.getString("token").equals(token)) return account;
    }
    return null;
  }

  private static int days(String query) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("days=")) return Integer.parseInt(pair.substring(5));
    }
    return 1;
  }

  private static String agenda(JSONObject account, int days) throws JSONException {
    Instant now = Instant.now();
    Instant until = now.plus(Duration.ofDays(days));
    JSONArray bookings = new JSONArray();
    JSONArray all = account.optJSONArray("bookings");
    for (int i = 0; all != null && i < all.length(); i++) {
      JSONObject b = all.getJSONObject(i);
      Instant start = time(b.getString("start_at"), now);
      Instant end = time(b.getString("end_at"), now);
      if (!end.isAfter(now) || !start.isBefore(until)) continue;
      bookings.put(new JSONObject()
        .put("id", b.getLong("id"))
        .put("start_at", start.toString())
        .put("end_at", end.toString())
        .put("title", b.optString("title"))
        .put("customer_name", b.optString("customer_name")));
    }
    return new JSONObject()
      .put("ok", true)
      .put("timezone", account.optString("timezone", "UTC"))
      .put("locale", account.optString("locale", "da-DK"))
      .put("state", account.optString("state", "ok"))
      .put("labels", account.optJSONObject("labels") == null ? new JSONObject() : account.getJSONObject("labels"))
      .put("generated_at", now.toString())
      .put("bookings", bookings)
      .toString();
  }

  private static Instant time(String value, Instant now) {
    return value.matches("-?P.*") ? now.plus(Duration.parse(value)) : Instant.parse(value);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
