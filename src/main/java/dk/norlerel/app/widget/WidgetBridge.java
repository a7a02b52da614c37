package dk.norlerel.app.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The surface by which the authenticated WebView hands a scoped token to native storage.
 *
 * Everything here runs on a JavaBridge binder thread, so storage is the only work done; the
 * network revoke is detached onto its own thread.
 */
public final class WidgetBridge {

    private final Context context;

    public WidgetBridge(Context context) {
        // The application context, so the bridge doesn't hold on to the Activity.
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public boolean hasCredential() {
        return new WidgetCredentialStore(context).hasCredential();
    }

    /**
     * Persists the credential handed over by the WebView session and triggers a refresh.
     * Only the token is used; the device name and expiry are ignored.
     */
    @JavascriptInterface
    public void saveCredential(String token, String deviceName, int expiresInDays) {
        // A malformed token is dropped rather than stored.
        if (token == null || !token.matches("[A-Za-z0-9_-]{20,200}")) return;

        new WidgetCredentialStore(context).saveToken(token);
        // Saved first, so the refresh reads the new token.
        CalendarWidgetProvider.requestRefresh(context);
    }

    @JavascriptInterface
    public void clearCredential() {
        WidgetCredentialStore store = new WidgetCredentialStore(context);
        // Read before the clear, so the revoke still has a token to send.
        String token = store.getToken();
        // Local state is gone synchronously; the network revoke is best effort and must not
        // delay the logout the user just asked for.
        store.clearPersonalData();
        // Re-renders every widget in the signed-out state.
        CalendarWidgetProvider.requestRefresh(context);
        if (token == null) return;
        // Only runs when a token existed. It uses its own thread because this runs on the bridge
        // thread.
        new Thread(() -> new WidgetApi("https://agenda-service.example").revoke(token),
                "norlerel-widget-revoke").start();
    }
}
