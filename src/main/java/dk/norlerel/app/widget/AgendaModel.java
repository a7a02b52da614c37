/*
 * Parses the widget agenda JSON into a read-only snapshot holding zone, locale, state, generation
 * time, bookings sorted by start, and server label strings, then answers time-based queries over
 * it. parse is the only way to build one. next, forDay and byDay each scan the sorted booking list
 * and decide "upcoming" by comparing end times against a caller-supplied now, so past bookings are
 * filtered per query rather than at parse time. byDay builds on forDay, and both compute day
 * bounds in the payload's zone.
 */
package dk.norlerel.app.widget;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read model over a widget agenda payload. */
public final class AgendaModel {
    /**
     * Default state when the payload has no "state" key; any other string passes through
     * unchanged.
     */
    public static final String STATE_OK = "ok";
    public static final String STATE_NO_CALENDAR = "no_calendar";

    public final ZoneId zone;
    public final String locale;
    public final String state;
    /**
     * 0 means generated_at was absent or unparseable; callers treat values of 0 or less as
     * unknown.
     */
    public final long generatedAtMs;
    /**
     * Sorted ascending by startMs; next and forDay depend on this order.
     */
    public final List<Booking> bookings;
    public final Map<String, String> labels;

    private AgendaModel(String state, ZoneId zone, String locale, long generatedAtMs,
                        List<Booking> bookings, Map<String, String> labels) {
        this.state = state;
        this.zone = zone;
        this.locale = locale;
        this.generatedAtMs = generatedAtMs;
        this.bookings = bookings;
        this.labels = labels;
    }

    /** Parses an agenda response. Requires {@code "ok": true}. */
    public static AgendaModel parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing or false "ok" throws, so an error body never yields a model.
        if (!o.optBoolean("ok", false)) throw new JSONException("not ok");

        ZoneId zone;
        try {
            // A missing or invalid zone id falls back to UTC instead of failing the parse.
            zone = ZoneId.of(o.optString("timezone", "UTC"));
        } catch (Exception e) {
            zone = ZoneId.of("UTC");
        }

        List<Booking> bookings = new ArrayList<>();
        JSONArray arr = o.optJSONArray("bookings");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject sits outside the per-booking try, so a non-object element aborts
                // the whole parse.
                JSONObject b = arr.getJSONObject(i);
                try {
                    // A booking missing start_at or end_at, or holding a non-ISO-8601 instant, is
                    // dropped; a missing id becomes 0.
                    bookings.add(new Booking(
                            b.optLong("id"),
                            Instant.parse(b.getString("start_at")).toEpochMilli(),
                            Instant.parse(b.getString("end_at")).toEpochMilli(),
                            b.optString("title", ""),
                            b.optString("customer_name", "")));
                } catch (Exception skip) {
                    // One malformed booking should not take the widget down.
                }
            }
        }
        // List.sort is stable, so bookings with equal starts keep payload order.
        bookings.sort((a, b) -> Long.compare(a.startMs, b.startMs));

        Map<String, String> labels = new HashMap<>();
        JSONObject rawLabels = o.optJSONObject("labels");
        if (rawLabels != null) {
            Iterator<String> it = rawLabels.keys();
            while (it.hasNext()) {
                String key = it.next();
                labels.put(key, rawLabels.optString(key, ""));
            }
        }

        long generated = 0;
        // Without a parseable generated_at the value stays 0.
        try { generated = Instant.parse(o.optString("generated_at")).toEpochMilli(); }
        catch (Exception ignore) {}

        return new AgendaModel(o.optString("state", STATE_OK), zone,
                o.optString("locale", "en"), generated, bookings, labels);
    }

    public String label(String key, String fallback) {
        String v = labels.get(key);
        // An empty string counts as missing.
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** The next booking still in progress or upcoming at nowMs. */
    public Booking next(long nowMs) {
        // Because the list is sorted by start, the first booking not yet ended is returned,
        // including one in progress: with bookings 9–10 and 11–12, now 9:30 gives 9–10 and now
        // 10:30 gives 11–12.
        for (Booking b : bookings) {
            if (b.endMs > nowMs) return b;
        }
        return null;
    }

    /** All upcoming bookings for the given local date, chronological. */
    public List<Booking> forDay(LocalDate day, long nowMs) {
        // Bounds come from the zone's start of day, so a daylight-saving day spans 23 or 25 hours;
        // the range is half-open.
        long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<Booking> out = new ArrayList<>();
        for (Booking b : bookings) {
            // Day membership is decided by start only, so a booking crossing midnight appears on
            // its start day alone; ended bookings are excluded.
            if (b.startMs >= dayStart && b.startMs < dayEnd && b.endMs > nowMs) out.add(b);
        }
        return out;
    }

    /** Upcoming bookings grouped per local day, nonempty days only. */
    public Map<LocalDate, List<Booking>> byDay(long nowMs, int days) {
        Map<LocalDate, List<Booking>> out = new LinkedHashMap<>();
        // The first day is today in the payload's zone, not the device zone.
        LocalDate start = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
        // days of 0 or less yields an empty map; LinkedHashMap keeps days in chronological order.
        for (int i = 0; i < days; i++) {
            LocalDate day = start.plusDays(i);
            List<Booking> list = forDay(day, nowMs);
            if (!list.isEmpty()) out.put(day, list);
        }
        return out;
    }

    /**
     * Times are epoch milliseconds; title and customer default to "" when absent.
     */
    public static final class Booking {
        public final long id;
        public final long startMs;
        public final long endMs;
        public final String title;
        public final String customer;

        Booking(long id, long startMs, long endMs, String title, String customer) {
            this.id = id;
            this.startMs = startMs;
            this.endMs = endMs;
            this.title = title;
            this.customer = customer;
        }
    }
}
