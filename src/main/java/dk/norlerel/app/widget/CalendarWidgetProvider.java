/*
 * Home-screen widget that fetches the agenda on a background thread, caches the raw body and its
 * labels, and renders every placed widget either as a single-booking small layout or as a list.
 * Refresh goes to the network, while renderFromCache never does; both end in build, which picks a
 * layout from the widget's minimum height, resolves labels, chooses a blank-state message and
 * fills rows. A successful fetch saves and renders. An AuthException clears personal data and
 * renders signed out. Any other failure re-renders the cache with the error status. Taps open
 * MainActivity, carrying the booking id when a booking is shown.
 */
package dk.norlerel.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import dk.norlerel.app.MainActivity;
import dk.norlerel.app.R;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Network happens only in onUpdate and on our own REFRESH broadcast. Resizes, locale and
 * timezone changes re-render from the on-device cache without a request.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    /**
     * Shared by requestRefresh and the refresh button's PendingIntent; onReceive matches on it.
     */
    public static final String ACTION_REFRESH = "dk.norlerel.app.widget.REFRESH";

    /** Older than 2 hours counts as stale. */
    private static final int STALE_AFTER_MS = 2 * 60 * 60 * 1000;

    /**
     * Explicit broadcast to this provider, which onReceive routes to refreshAsync; WidgetBridge
     * calls this after saving or clearing a credential.
     */
    public static void requestRefresh(Context context) {
        context.sendBroadcast(new Intent(context, CalendarWidgetProvider.class).setAction(ACTION_REFRESH));
    }

    /**
     * The ids are ignored: refresh re-renders every widget of this provider through renderAll.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        refreshAsync(context, goAsync());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId,
                                          Bundle newOptions) {
        // A resize only needs a re-render from cache, never a request.
        renderFromCache(context, manager, new int[] {appWidgetId});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent counts as having no action and is handed to super.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            // goAsync keeps the broadcast alive after onReceive returns, until the thread calls
            // finish.
            refreshAsync(context, goAsync());
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Locale or timezone moved, so format from cache without a request.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            renderFromCache(context, manager, manager.getAppWidgetIds(
                    new ComponentName(context, CalendarWidgetProvider.class)));
        } else {
            // AppWidgetProvider dispatches its standard actions from here to onUpdate and
            // onAppWidgetOptionsChanged.
            super.onReceive(context, intent);
        }
    }

    private static void refreshAsync(Context context, PendingResult pending) {
        // The application context, because the thread outlives this receiver call.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                refresh(app);
            } finally {
                // In finally, so the broadcast is released even when refresh throws.
                pending.finish();
            }
        }, "norlerel-widget-refresh").start();
    }

    private static void refresh(Context context) {
        WidgetCredentialStore store = new WidgetCredentialStore(context);
        String token = store.getToken();

        // Without a token there is no request, and every widget shows the signed-out state.
        if (token == null) {
            renderAll(context, null, false);
            return;
        }

        try {
            WidgetApi api = new WidgetApi("https://agenda-service.example");
            // Always fetch the widest window; per-widget size slices the cached day count.
            String body = api.fetchAgenda(token, WidgetSize.LARGE.days);
            // Parsing before saving means a body that parse rejects never replaces the cache; its
            // JSONException falls into the generic catch below.
            AgendaModel model = AgendaModel.parse(body);
            store.saveAgenda(body);
            // Labels are stored separately so Labels.from can still use server strings when no
            // model is available.
            store.saveLabels(labelsOf(body));
            renderAll(context, model, false);
        } catch (WidgetApi.AuthException auth) {
            // Only a real 401 clears local data. Offline or a 5xx keeps the last state.
            store.clearPersonalData();
            // A null model renders the signed-out message.
            renderAll(context, null, false);
        } catch (Exception offline) {
            // Covers IOException from non-200 codes, timeouts, oversized responses and parse
            // failures; the last cached agenda stays visible with the error status.
            renderCachedWithError(context, store);
        }
    }

    private static void renderFromCache(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        WidgetCredentialStore store = new WidgetCredentialStore(context);
        AgendaModel model = null;
        try {
            String cached = store.cachedAgenda();
            // The cache is used only while a credential exists, so a leftover body does not show
            // once signed out; a parse failure also leaves model null, which renders signed out.
            if (cached != null && store.hasCredential()) model = AgendaModel.parse(cached);
        } catch (Exception ignore) {}
        for (int id : appWidgetIds) {
            manager.updateAppWidget(id, build(context, manager, id, model, false, store));
        }
    }

    private static void renderAll(Context context, AgendaModel model, boolean error) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        WidgetCredentialStore store = new WidgetCredentialStore(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));
        for (int id : ids) {
            manager.updateAppWidget(id, build(context, manager, id, model, error, store));
        }
    }

    private static void renderCachedWithError(Context context, WidgetCredentialStore store) {
        AgendaModel model = null;
        try {
            String cached = store.cachedAgenda();
            // No credential check here; this is reached only from refresh after a token was read.
            if (cached != null) model = AgendaModel.parse(cached);
        } catch (Exception ignore) {}
        renderAll(context, model, true);
    }

    private static String labelsOf(String body) {
        try {
            JSONObject o = new JSONObject(body).optJSONObject("labels");
            // Null when the body has no labels object.
            return o == null ? null : o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // --- Rendering ------------------------------------------------------------------

    private static RemoteViews build(Context context, AppWidgetManager manager, int appWidgetId,
                                     AgendaModel model, boolean error, WidgetCredentialStore store) {
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        // Missing options give a minimum height of 0, which is passed to classify.
        int minHeightDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        WidgetSize size = WidgetSize.classify(minHeightDp);

        Labels labels = Labels.from(context, model, store);
        long now = System.currentTimeMillis();
        // A model without a generation time is never stale; one generated 3 hours ago is, since
        // 10,800,000 ms exceeds 7,200,000.
        boolean stale = model != null && model.generatedAtMs > 0
                && (now - model.generatedAtMs) > STALE_AFTER_MS;

        boolean small = size == WidgetSize.SMALL;
        RemoteViews views = new RemoteViews(context.getPackageName(),
                small ? R.layout.widget_small : R.layout.widget_list);

        // Whole widget opens the app; refresh re-fetches in place.
        views.setOnClickPendingIntent(R.id.widget_root, openApp(context, 0L, 0));
        // The refresh button gets its own PendingIntent, separate from the root tap that opens the
        // app.
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context));
        views.setContentDescription(R.id.widget_refresh, labels.refresh);

        String blank = null;
        // Signed out takes precedence over the no-calendar state.
        if (model == null) blank = labels.signedOut;
        else if (AgendaModel.STATE_NO_CALENDAR.equals(model.state)) blank = labels.noCalendar;

        if (small) {
            views.setTextViewText(R.id.widget_label, labels.next);
            // next is looked up only when no blank message applies, so a null model is never
            // dereferenced.
            AgendaModel.Booking next = model == null || blank != null ? null : model.next(now);
            if (blank != null) {
                setText(views, R.id.widget_time, blank);
                setText(views, R.id.widget_title, "");
                setText(views, R.id.widget_customer, "");
            } else if (next == null) {
                setText(views, R.id.widget_time, labels.empty);
                setText(views, R.id.widget_title, "");
                setText(views, R.id.widget_customer, "");
            } else {
                setText(views, R.id.widget_time, dayAndTime(model, next, labels, now));
                setText(views, R.id.widget_title, next.title);
                setText(views, R.id.widget_customer, next.customer);
                // The root tap is rebound to open the booking that is shown.
                views.setOnClickPendingIntent(R.id.widget_root, openApp(context, next.id, 0));
            }
            views.setTextViewText(R.id.widget_status, statusLine(model, labels, error || stale, now));
            return views;
        }

        // MEDIUM lists today only, under the today label; larger sizes list several days under the
        // next label.
        views.setTextViewText(R.id.widget_heading, size == WidgetSize.MEDIUM ? labels.today : labels.next);
        views.removeAllViews(R.id.widget_rows);

        if (blank != null) {
            addText(context, views, blank);
        } else {
            ZoneId zone = model.zone;
            // Times follow the payload's locale tag and zone, not the device settings.
            Locale locale = Locale.forLanguageTag(model.locale);
            int rows = 0;
            if (size == WidgetSize.MEDIUM) {
                LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
                for (AgendaModel.Booking b : model.forDay(today, now)) {
                    // rows is incremented before the comparison, so with maxRows 3 and five
                    // bookings three are added and the fourth breaks; rows stays 0 only when
                    // nothing matched.
                    if (rows++ >= size.maxRows) break;
                    addRow(context, views, model, b, timeOf(model, b.startMs, locale), locale);
                }
            } else {
                Map<LocalDate, List<AgendaModel.Booking>> grouped = model.byDay(now, size.days);
                LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
                outer:
                for (Map.Entry<LocalDate, List<AgendaModel.Booking>> e : grouped.entrySet()) {
                    // Checking before the heading means no day heading is added without rows under
                    // it: with maxRows 4 and days of 2, 2 and 1 bookings, the third heading is
                    // skipped.
                    if (rows >= size.maxRows) break;
                    addDayHeading(context, views, dayHeading(e.getKey(), today, labels, locale));
                    for (AgendaModel.Booking b : e.getValue()) {
                        if (rows++ >= size.maxRows) break outer;
                        addRow(context, views, model, b, timeOf(model, b.startMs, locale), locale);
                    }
                }
            }
            // Shown when nothing is upcoming within the window, so the list never renders empty.
            if (rows == 0) addText(context, views, labels.empty);
        }

        views.setTextViewText(R.id.widget_status, statusLine(model, labels, error || stale, now));
        return views;
    }

    private static void addRow(Context context, RemoteViews views, AgendaModel model,
                               AgendaModel.Booking booking, String time, Locale locale) {
        // Each row is its own tap target for its booking.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
        row.setTextViewText(R.id.row_time, time);
        row.setTextViewText(R.id.row_title, booking.title);
        row.setTextViewText(R.id.row_customer, booking.customer);
        row.setOnClickPendingIntent(R.id.row_root, openApp(context, booking.id, 0));
        views.addView(R.id.widget_rows, row);
    }

    private static void addDayHeading(Context context, RemoteViews views, String text) {
        RemoteViews heading = new RemoteViews(context.getPackageName(), R.layout.widget_day);
        heading.setTextViewText(R.id.day_heading, text);
        views.addView(R.id.widget_rows, heading);
    }

    private static void addText(Context context, RemoteViews views, String text) {
        // Reuses the day-heading layout for a plain message line.
        RemoteViews line = new RemoteViews(context.getPackageName(), R.layout.widget_day);
        line.setTextViewText(R.id.day_heading, text);
        views.addView(R.id.widget_rows, line);
    }

    private static void setText(RemoteViews views, int viewId, String text) {
        // Maps null to "" so the view is cleared rather than left with older text.
        views.setTextViewText(viewId, text == null ? "" : text);
    }

    /**
     * The flag covers both error and staleness, and both show the same error label; otherwise
     * {time} in the updated label becomes the generation time.
     */
    private static String statusLine(AgendaModel model, Labels labels, boolean stale, long now) {
        if (stale) return labels.error;
        if (model == null || model.generatedAtMs <= 0) return "";
        return labels.updated.replace(
                "{time}", timeOf(model, model.generatedAtMs, Locale.forLanguageTag(model.locale)));
    }

    private static String timeOf(AgendaModel model, long ms, Locale locale) {
        // SHORT localized time, rendered in the model's zone.
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale).format(Instant.ofEpochMilli(ms).atZone(model.zone));
    }

    private static String dayAndTime(AgendaModel model, AgendaModel.Booking booking, Labels labels, long now) {
        Locale locale = Locale.forLanguageTag(model.locale);
        LocalDate today = Instant.ofEpochMilli(now).atZone(model.zone).toLocalDate();
        LocalDate day = Instant.ofEpochMilli(booking.startMs).atZone(model.zone).toLocalDate();
        String time = timeOf(model, booking.startMs, locale);
        // Today's bookings show only the time; later ones are prefixed with the tomorrow label or
        // a date.
        if (day.equals(today)) return time;
        return dayHeading(day, today, labels, locale) + " " + time;
    }

    private static String dayHeading(LocalDate day, LocalDate today, Labels labels, Locale locale) {
        if (day.equals(today)) return labels.today;
        if (day.equals(today.plusDays(1))) return labels.tomorrow;
        // Beyond tomorrow, a MEDIUM localized date is used.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(day);
    }

    private static PendingIntent openApp(Context context, long bookingId, int salt) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Id 0, used for the root tap and for bookings without an id, adds no extra.
        if (bookingId > 0) {
            intent.putExtra("booking_id", String.valueOf(bookingId));
        }
        // PendingIntents whose intents differ only in extras count as the same, so the request
        // code is taken from the low 31 bits of the id plus salt: id 42 gives 42. This keeps
        // FLAG_UPDATE_CURRENT from overwriting one row's booking extra with another's.
        return PendingIntent.getActivity(context, ((int) (bookingId & 0x7fffffffL)) + salt, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refreshIntent(Context context) {
        // A fixed request code is enough, because every widget uses the same refresh broadcast.
        return PendingIntent.getBroadcast(context, 1,
                new Intent(context, CalendarWidgetProvider.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Labels resolved once per render: server strings first, bundled resources as fallback. */
    private static final class Labels {
        /**
         * Filled only by from, once per build.
         */
        String next, today, tomorrow, empty, error, updated, signedOut, noCalendar, refresh;

        static Labels from(Context c, AgendaModel model, WidgetCredentialStore store) {
            // With no model, the labels saved on the last successful fetch are used, so signed-out
            // and error states can still show server text.
            Map<String, String> l = model != null ? model.labels : cached(store);
            Labels out = new Labels();
            out.next = pick(l, "widget.next", c.getString(R.string.widget_next));
            out.today = pick(l, "widget.today", c.getString(R.string.widget_today));
            out.tomorrow = pick(l, "widget.tomorrow", c.getString(R.string.widget_tomorrow));
            out.empty = pick(l, "widget.empty", c.getString(R.string.widget_empty));
            out.error = pick(l, "widget.error", c.getString(R.string.widget_error));
            out.signedOut = pick(l, "widget.signed_out", c.getString(R.string.widget_signed_out));
            out.noCalendar = pick(l, "widget.no_calendar", c.getString(R.string.widget_no_calendar));
            out.refresh = pick(l, "widget.refresh", c.getString(R.string.widget_refresh));
            out.updated = pick(l, "widget.updated", c.getString(R.string.widget_updated));
            return out;
        }

        /**
         * A missing or unparseable cache gives an empty map, so every label falls back to bundled
         * resources.
         */
        private static Map<String, String> cached(WidgetCredentialStore store) {
            try {
                String json = store.cachedLabels();
                if (json == null) return Collections.emptyMap();
                JSONObject o = new JSONObject(json);
                Map<String, String> out = new HashMap<>();
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    out.put(key, o.optString(key, ""));
                }
                return out;
            } catch (Exception e) {
                return Collections.emptyMap();
            }
        }

        private static String pick(Map<String, String> labels, String key, String fallback) {
            String v = labels.get(key);
            // An empty server string counts as missing.
            return v == null || v.isEmpty() ? fallback : v;
        }
    }
}
