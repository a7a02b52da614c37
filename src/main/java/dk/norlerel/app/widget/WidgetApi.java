package dk.norlerel.app.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Minimal client for the widget agenda and token endpoints. Bearer-authenticated, HTTPS only. */
final class WidgetApi {

    static final class AuthException extends Exception {
        AuthException() { super("unauthorized"); }
    }

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * 512 × 1024 = 524,288 bytes.
     */
    private static final int MAX_BYTES = 512 * 1024;

    private final String baseUrl;

    WidgetApi(String baseUrl) {
        // Only https base URLs are accepted, so the bearer token never goes out in cleartext.
        if (!baseUrl.startsWith("https://")) throw new IllegalArgumentException("https only");
        this.baseUrl = baseUrl;
    }

    /**
     * Fetches the agenda. Throws {@link AuthException} on 401, {@link IOException} on other
     * failures (network, 5xx). The caller distinguishes the two because they mean opposite
     * things: only a real 401 grounds a token wipe.
     */
    String fetchAgenda(String token, int days) throws Exception {
        HttpURLConnection conn = open("/api/widget/agenda?days=" + days, "GET", token);
        try {
            int code = conn.getResponseCode();
            if (code == 401) throw new AuthException();
            // Every non-200, including redirects and 5xx, is an IOException, which keeps cached
            // data.
            if (code != 200) throw new IOException("http " + code);
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** Best-effort revocation on logout; every failure is swallowed. */
    void revoke(String token) {
        try {
            HttpURLConnection conn = open("/api/widget/token", "DELETE", token);
            try {
                // Reading the status makes HttpURLConnection actually send the request.
                conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
        } catch (Exception ignore) {
            // Locally the credential is already gone.
        }
    }

    private HttpURLConnection open(String path, String method, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        // Server labels follow the device language. Rendering uses the locale the server returns.
        conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        return conn;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream. The cap is checked after each chunk, so the buffer can
        // pass it by up to 4096 bytes before throwing.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BYTES) throw new IOException("response too large");
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
