// Stand-in for the app's web server (CronosWebApi): JSON and date helpers shared by the stub classes.
package es.i2a.cronos.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Set;

/** Small helpers over Gson's tree model, plus the date and hour formats the app exchanges. */
final class Json {

    private Json() {
    }

    /** Serialized date-time of the app's default Gson pattern, yyyy-MM-dd'T'HH:mm:ss. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The pattern the app uses for cards, consents, notifications, wallets and person search. */
    static final DateTimeFormatter DATE_TIME_6D = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    /** Keys whose values are java.util.Date in the app's models. */
    static final Set<String> DATE_KEYS = Set.of("expiration_date_time", "date_time", "creation_date_time",
            "notification_date_time", "activation_start_date", "activation_ending_date");

    /** Builds an object from key/value pairs; values may be JsonElement, String, Number, Boolean or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String str(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String str(JsonObject o, String k, String def) {
        String s = str(o, k);
        return s == null ? def : s;
    }

    static int integer(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static double dbl(JsonObject o, String k, double def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static Double dblOrNull(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject o(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    /** The array under k, or an empty one. */
    static JsonArray list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    static boolean contains(JsonArray a, String s) {
        for (JsonElement e : a) if (!e.isJsonNull() && e.getAsString().equals(s)) return true;
        return false;
    }

    static double round2(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    /**
     * Deep copy without the keys that start with "_" (the stub's own bookkeeping in seed and state
     * objects), so answers carry only the fields the app's models declare.
     */
    static JsonElement clean(JsonElement e) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (var en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) out.add(en.getKey(), clean(en.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(clean(x));
            return out;
        }
        return e;
    }

    static JsonObject cleanObj(JsonObject o) {
        return o == null ? null : clean(o).getAsJsonObject();
    }

    /** Rewrites the Date fields of an answer into the six-digit pattern with an RFC 822 offset. */
    static void toSixDigitDates(JsonElement e) {
        if (e == null) return;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) toSixDigitDates(x);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (var en : o.entrySet()) {
                JsonElement v = en.getValue();
                if (DATE_KEYS.contains(en.getKey()) && v.isJsonPrimitive() && v.getAsString().length() == 19) {
                    LocalDateTime t = LocalDateTime.parse(v.getAsString(), DATE_TIME);
                    en.setValue(new JsonPrimitive(t.atZone(ZoneId.systemDefault()).format(DATE_TIME_6D)));
                } else {
                    toSixDigitDates(v);
                }
            }
        }
    }

    // ---- dates and hours --------------------------------------------------------------------

    static String date(LocalDate d) {
        return d == null ? null : d.atStartOfDay().format(DATE_TIME);
    }

    static String dateTime(LocalDateTime t) {
        return t == null ? null : t.withNano(0).format(DATE_TIME);
    }

    /**
     * Lenient parse of a serialized date as the app sends it in paths and bodies: yyyy-MM-dd with
     * or without a time part, percent-encoded or not, yyyyMMdd, or dd/MM/yyyy. Only the date part
     * is kept. Returns null when it cannot be read.
     */
    static LocalDate parseDate(String s) {
        if (s == null) return null;
        String v = URLDecoder.decode(s, StandardCharsets.UTF_8).trim();
        try {
            if (v.matches("\\d{4}-\\d{2}-\\d{2}.*")) return LocalDate.parse(v.substring(0, 10));
            if (v.matches("\\d{8}")) return LocalDate.parse(v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6));
            if (v.matches("\\d{2}/\\d{2}/\\d{4}.*")) {
                return LocalDate.parse(v.substring(6, 10) + "-" + v.substring(3, 5) + "-" + v.substring(0, 2));
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /** Reads an hour as HH:mm, H:mm or HHmm (the fromhour path segment). Null when unreadable. */
    static LocalTime parseHour(String s) {
        if (s == null) return null;
        String v = URLDecoder.decode(s, StandardCharsets.UTF_8).trim();
        try {
            if (v.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
                String[] p = v.split(":");
                return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            }
            if (v.matches("\\d{3,4}")) {
                int n = Integer.parseInt(v);
                return LocalTime.of(n / 100, n % 100);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }
}
