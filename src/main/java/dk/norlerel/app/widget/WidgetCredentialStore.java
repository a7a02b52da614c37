package dk.norlerel.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

/** The widget's token and its cached agenda and labels, in the app's private preferences. */
final class WidgetCredentialStore {

    private static final String PREFS = "norlerel_widget";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_AGENDA = "agenda";
    private static final String KEY_LABELS = "labels";

    private final SharedPreferences prefs;

    WidgetCredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    boolean hasCredential() {
        return getToken() != null;
    }

    void saveToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    void saveAgenda(String json) {
        prefs.edit().putString(KEY_AGENDA, json).apply();
    }

    String cachedAgenda() {
        return prefs.getString(KEY_AGENDA, null);
    }

    void saveLabels(String json) {
        prefs.edit().putString(KEY_LABELS, json).apply();
    }

    String cachedLabels() {
        return prefs.getString(KEY_LABELS, null);
    }

    /** Removes the token and the agenda. The labels stay, so signed-out renders keep the server's wording. */
    void clearPersonalData() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_AGENDA).apply();
    }
}
