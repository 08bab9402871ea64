// Stand-in for the app's web server (CronosWebApi): carts, held inventory (slots, seats, zones),
// checkout with wallet, bonus ticket or card, refunds, purchased items and access cards.
package es.i2a.cronos.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static es.i2a.cronos.stub.Json.bool;
import static es.i2a.cronos.stub.Json.cleanObj;
import static es.i2a.cronos.stub.Json.dbl;
import static es.i2a.cronos.stub.Json.integer;
import static es.i2a.cronos.stub.Json.list;
import static es.i2a.cronos.stub.Json.o;
import static es.i2a.cronos.stub.Json.obj;
import static es.i2a.cronos.stub.Json.str;

/** Cart state machine and inventory. Cart status: 1 pending, 2 reserved, 3 confirmed, 4 cancelled, 5 expired. */
final class Carts {

    // CartItem.service_type values the app handles.
    static final int WALLET_RECHARGE = 2;
    static final int ENTRY_TICKET = 3;
    static final int BONUS_TICKET = 4;
    static final int SEASON_TICKET = 5;
    static final int RESERVATION = 8;
    static final int EVENT = 20;

    static final int PENDING = 1, CONFIRMED = 3, CANCELLED = 4, EXPIRED = 5;
    /** Minutes a pending cart holds its inventory. */
    static final int EXPIRY_MINUTES = 30;
    static final int MAX_ITEMS_PER_LOCK = 50;

    /** Every CartItem field the app's screens read; all are sent, null when they do not apply. */
    static final String[] ITEM_KEYS = {"cart_code", "cart_item_code", "facility_code", "facility_name", "session_token",
            "person_firstname", "person_lastname", "service_type", "origin_type", "confirmation_status", "cancelled",
            "initial_amount", "discounts", "final_amount",
            "wallet_recharge_type_code", "wallet_recharge_type_name", "wallet_recharge_amount",
            "entry_ticket_type_code", "entry_ticket_type_name", "entry_ticket_start_date", "entry_ticket_ending_date",
            "entry_ticket_number", "entry_ticket_used",
            "bonus_ticket_type_code", "bonus_ticket_type_name", "bonus_ticket_start_date", "bonus_ticket_ending_date",
            "bonus_ticket_redemption_date", "bonus_ticket_number", "bonus_ticket_start_balance", "bonus_ticket_balance",
            "season_ticket_type_code", "season_ticket_type_name", "season_ticket_start_date", "season_ticket_ending_date",
            "reservation_code", "reservation_type_code", "reservation_type_name", "reservation_resource_code",
            "reservation_resource_name", "reservation_date", "reservation_from_hour", "reservation_to_hour",
            "reservation_light_on", "reservation_attendance",
            "rate_code", "rate_name", "event_session_code", "event_session_date", "event_session_from_hour",
            "event_session_to_hour", "event_zone_code", "event_zone_name", "event_zone_numbered", "event_zone_row",
            "event_zone_column", "event_name", "event_room_name", "event_enclosure_multiple_rooms",
            "event_reservation_number", "event_reservation_attendance"};

    private final Store store;
    private final Map<String, JsonObject> carts = new LinkedHashMap<>();
    /** payment_code → cart_code for card payments in progress. */
    private final Map<String, String> payments = new LinkedHashMap<>();
    /** Set only by a test (StubServer.setCardPaymentPaid): whether the card payment page answers paid. */
    boolean cardPaymentPaid;

    Carts(Store store) {
        this.store = store;
        for (JsonElement e : store.all("carts")) seedCart(e.getAsJsonObject());
    }

    private static int menuTypeFor(int serviceType) {
        return switch (serviceType) {
            case WALLET_RECHARGE -> 3;
            case ENTRY_TICKET -> 4;
            case BONUS_TICKET -> 5;
            case SEASON_TICKET -> 6;
            case RESERVATION -> 7;
            case EVENT -> 9;
            default -> 0;
        };
    }

    // ---- shapes -------------------------------------------------------------------------------

    /** A CartItem with every field present (missing ones null). */
    JsonObject itemShape(JsonObject partial) {
        JsonObject v = new JsonObject();
        for (String k : ITEM_KEYS) {
            JsonElement e = partial == null ? null : partial.get(k);
            v.add(k, e == null ? JsonNull.INSTANCE : e.deepCopy());
        }
        if (v.get("discounts").isJsonNull()) v.add("discounts", new JsonArray());
        if (v.get("cancelled").isJsonNull()) v.addProperty("cancelled", false);
        return v;
    }

    JsonObject cardShape(String code, String number, String format, Integer expiration, String expirationDateTime) {
        return obj("card_code", code, "card_number", number, "card_format_code", format == null ? null : format.toUpperCase().replace(' ', '_'),
                "card_format_name", format, "expiration", expiration, "expiration_date_time", expirationDateTime,
                "image", str(store.seed, "card_image"), "image_width", 300, "image_height", 300, "image_mime_type", "image/png");
    }

    // ---- reservation inventory ----------------------------------------------------------------

    List<LocalDate> typeDates(JsonObject rt) {
        List<LocalDate> out = new ArrayList<>();
        LocalDate first = LocalDate.now().plusDays(integer(rt, "_from_day", 0));
        int days = Math.min(integer(rt, "_days", 14), 366);
        JsonArray closed = list(rt, "_closed_weekdays");
        for (int i = 0; i < days; i++) {
            LocalDate d = first.plusDays(i);
            if (!Json.contains(closed, String.valueOf(d.getDayOfWeek().getValue()))) out.add(d);
        }
        return out;
    }

    private boolean live(JsonObject cart) {
        int s = integer(cart, "status", 0);
        return s == PENDING || s == 2 || s == CONFIRMED;
    }

    /** Items that hold inventory: not cancelled, in a pending, reserved or confirmed cart. */
    private List<JsonObject[]> heldItems() {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject c : carts.values()) {
            if (!live(c)) continue;
            for (JsonElement e : list(c, "items")) {
                if (!bool(e.getAsJsonObject(), "cancelled")) out.add(new JsonObject[]{c, e.getAsJsonObject()});
            }
        }
        return out;
    }

    private static boolean sameSlot(JsonObject item, String type, String resource, LocalDate d, String from) {
        return type.equals(str(item, "reservation_type_code")) && resource.equals(str(item, "reservation_resource_code"))
                && d.equals(Json.parseDate(str(item, "reservation_date"))) && from.equals(str(item, "reservation_from_hour"));
    }

    /** 0 no slot that day, 1 free, 2 held by a pending cart, 3 taken. */
    int slotState(JsonObject rt, String resource, LocalDate d, String from, List<JsonObject> extra) {
        if (!typeDates(rt).contains(d)) return 0;
        String type = str(rt, "reservation_type_code");
        for (JsonElement b : list(rt, "_booked")) {
            JsonObject bk = b.getAsJsonObject();
            if (resource.equals(str(bk, "resource_code")) && from.equals(str(bk, "from_hour"))
                    && d.equals(LocalDate.now().plusDays(integer(bk, "day", 0)))) return 3;
        }
        for (JsonObject[] h : heldItems()) {
            if (sameSlot(h[1], type, resource, d, from)) return integer(h[0], "status", 0) == CONFIRMED ? 3 : 2;
        }
        for (JsonObject x : extra) if (sameSlot(x, type, resource, d, from)) return 2;
        return 1;
    }

    private static int minutes(String hour) {
        LocalTime t = Json.parseHour(hour);
        return t == null ? 0 : t.getHour() * 60 + t.getMinute();
    }

    private JsonObject typeView(JsonObject rt, LocalDate day) {
        JsonObject v = cleanObj(rt);
        JsonArray dates = new JsonArray();
        for (LocalDate d : typeDates(rt)) dates.add(Json.date(d));
        v.add("dates", dates);
        v.add("date", Json.el(day == null ? null : Json.date(day)));
        JsonArray resources = new JsonArray();
        if (day != null) {
            for (JsonElement re : list(rt, "_resources")) {
                JsonObject res = re.getAsJsonObject();
                String rc = str(res, "resource_code");
                JsonArray slots = new JsonArray();
                for (JsonElement se : list(rt, "_slots")) {
                    JsonObject s = se.getAsJsonObject();
                    String from = str(s, "from_hour");
                    slots.add(obj("slot_code", str(rt, "reservation_type_code") + "_" + rc + "_" + day.toString().replace("-", "") + "_" + from.replace(":", ""),
                            "resource_code", rc, "from", minutes(from), "from_hour", from, "to", minutes(str(s, "to_hour")),
                            "to_hour", str(s, "to_hour"), "state", slotState(rt, rc, day, from, List.of()),
                            "light", integer(s, "light", 0), "cost", dbl(s, "cost", 0)));
                }
                resources.add(obj("resource_code", rc, "name", str(res, "name"), "all_slots", slots));
            }
        }
        v.add("resources", resources);
        return v;
    }

    JsonElement reservationTypes(String facility, String menu, String activity) {
        store.requireMenuOf(facility, menu);
        JsonArray a = new JsonArray();
        for (JsonObject rt : store.offer("reservation_types", facility, menu, activity)) a.add(typeView(rt, null));
        return a;
    }

    JsonElement reservationType(String code, String date, String facility, String menu) {
        store.requireMenuOf(facility, menu);
        JsonObject rt = null;
        for (JsonObject x : store.offer("reservation_types", facility, menu, null)) {
            if (code.equals(str(x, "reservation_type_code"))) rt = x;
        }
        if (rt == null) throw ApiError.notFound("El tipo de reserva no existe");
        LocalDate d = Json.parseDate(date);
        if (d == null) throw ApiError.badRequest("La fecha no es válida");
        return typeView(rt, d);
    }

    // ---- event inventory ----------------------------------------------------------------------

    /** A session found in the enclosures of a facility and menu: enclosure, event, session, room. */
    private record SessionRef(JsonObject enclosure, JsonObject event, JsonObject session, JsonObject room) {
    }

    private SessionRef sessionRef(String sessionCode, String facility, String menu) {
        for (JsonObject enc : store.offer("enclosures", facility, menu, null)) {
            for (JsonElement ev : list(enc, "_events")) {
                for (JsonElement se : list(ev.getAsJsonObject(), "_sessions")) {
                    JsonObject s = se.getAsJsonObject();
                    if (sessionCode.equals(str(s, "session_code"))) {
                        JsonObject room = Store.find(list(enc, "_rooms"), "room_code", str(s, "_room"));
                        return new SessionRef(enc, ev.getAsJsonObject(), s, room);
                    }
                }
            }
        }
        throw ApiError.notFound("La sesión no existe");
    }

    private static JsonObject zoneOf(SessionRef ref, String zoneCode) {
        JsonObject z = Store.find(list(ref.room(), "_zones"), "zone_code", zoneCode);
        if (z == null) throw ApiError.notFound("La zona no existe");
        return z;
    }

    private boolean seatDisabled(JsonObject zone, int row, int col) {
        return Json.contains(list(zone, "_disabled_seats"), row + "_" + col);
    }

    private static boolean sameZone(JsonObject item, String session, String zone) {
        return session.equals(str(item, "event_session_code")) && zone.equals(str(item, "event_zone_code"));
    }

    /** 0 no seat, 1 free, 2 held by a pending cart, 3 sold. */
    int seatState(JsonObject session, JsonObject zone, int row, int col, List<JsonObject> extra) {
        if (row < 1 || col < 1 || row > integer(zone, "rows", 0) || col > integer(zone, "columns", 0) || seatDisabled(zone, row, col)) return 0;
        String sc = str(session, "session_code"), zc = str(zone, "zone_code");
        if (Json.contains(list(o(session, "_sold_seats"), zc), row + "_" + col)) return 3;
        for (JsonObject[] h : heldItems()) {
            JsonObject it = h[1];
            if (sameZone(it, sc, zc) && integer(it, "event_zone_row", 0) == row && integer(it, "event_zone_column", 0) == col) {
                return integer(h[0], "status", 0) == CONFIRMED ? 3 : 2;
            }
        }
        for (JsonObject x : extra) {
            if (sameZone(x, sc, zc) && integer(x, "event_zone_row", 0) == row && integer(x, "event_zone_column", 0) == col) return 2;
        }
        return 1;
    }

    private int zoneCapacity(JsonObject zone) {
        if (!bool(zone, "numbered")) return integer(zone, "capacity", 0);
        return integer(zone, "rows", 0) * integer(zone, "columns", 0) - list(zone, "_disabled_seats").size();
    }

    private int zoneOccupancy(JsonObject session, JsonObject zone, List<JsonObject> extra) {
        String sc = str(session, "session_code"), zc = str(zone, "zone_code");
        int n = bool(zone, "numbered") ? list(o(session, "_sold_seats"), zc).size() : integer(o(session, "_sold"), zc, 0);
        for (JsonObject[] h : heldItems()) if (sameZone(h[1], sc, zc)) n++;
        for (JsonObject x : extra) if (sameZone(x, sc, zc)) n++;
        return n;
    }

    private JsonObject zoneView(JsonObject session, JsonObject zone, boolean withResources) {
        JsonObject v = cleanObj(zone);
        int cap = zoneCapacity(zone);
        int occ = zoneOccupancy(session, zone, List.of());
        v.addProperty("capacity", cap);
        v.addProperty("occupancy", occ);
        v.addProperty("availability", Math.max(0, cap - occ));
        JsonArray rates = new JsonArray();
        for (JsonElement re : list(zone, "_rates")) {
            rates.add(obj("rate_code", str(re.getAsJsonObject(), "rate_code"), "rate_name", str(re.getAsJsonObject(), "rate_name")));
        }
        v.add("rates", rates);
        v.add("resources", withResources && bool(zone, "numbered") ? zoneResources(session, zone) : JsonNull.INSTANCE);
        v.add("room", JsonNull.INSTANCE);
        return v;
    }

    private JsonObject zoneResources(JsonObject session, JsonObject zone) {
        JsonArray rows = new JsonArray(), cols = new JsonArray(), slots = new JsonArray();
        int nr = Math.min(integer(zone, "rows", 0), 100), nc = Math.min(integer(zone, "columns", 0), 100);
        for (int r = 1; r <= nr; r++) rows.add(obj("row", r, "row_name", "Fila " + r));
        for (int c = 1; c <= nc; c++) cols.add(obj("column", c, "column_name", String.valueOf(c)));
        for (int r = 1; r <= nr; r++) {
            for (int c = 1; c <= nc; c++) {
                int state = seatState(session, zone, r, c, List.of());
                slots.add(obj("row", r, "column", c, "slot_name", "F" + r + "-B" + c, "state", state,
                        "image_code", state == 0 ? null : state == 1 ? "SEAT_FREE" : "SEAT_TAKEN", "selected_image_code", state == 1 ? "SEAT_SELECTED" : null));
            }
        }
        String img = str(store.seed, "seat_image");
        JsonArray images = new JsonArray();
        for (String code : new String[]{"SEAT_FREE", "SEAT_TAKEN", "SEAT_SELECTED"}) {
            images.add(obj("image_code", code, "image", img, "image_mime_type", "image/png"));
        }
        return obj("stage_name", "Escenario", "stage_color", "#37474F", "rows", rows, "columns", cols, "slots", slots, "images", images);
    }

    private JsonObject roomView(SessionRef ref, boolean withZones) {
        JsonObject v = cleanObj(ref.room());
        JsonArray zones = new JsonArray();
        if (withZones) for (JsonElement z : list(ref.room(), "_zones")) zones.add(zoneView(ref.session(), z.getAsJsonObject(), false));
        v.add("zones", zones);
        v.add("session", JsonNull.INSTANCE);
        return v;
    }

    private JsonObject eventView(SessionRef ref) {
        return obj("event_code", str(ref.event(), "event_code"), "event_name", str(ref.event(), "event_name"),
                "image", str(ref.event(), "image"), "sessions", null);
    }

    /** Session with capacity over all its zones; the room (with zones) only when asked. */
    private JsonObject sessionView(SessionRef ref, boolean withRoom) {
        JsonObject v = cleanObj(ref.session());
        int cap = 0, occ = 0;
        for (JsonElement z : list(ref.room(), "_zones")) {
            cap += zoneCapacity(z.getAsJsonObject());
            occ += zoneOccupancy(ref.session(), z.getAsJsonObject(), List.of());
        }
        v.addProperty("capacity", cap);
        v.addProperty("occupancy", occ);
        v.addProperty("availability", Math.max(0, cap - occ));
        v.add("room", withRoom ? roomView(ref, true) : JsonNull.INSTANCE);
        v.add("event", eventView(ref));
        return v;
    }

    JsonElement session(String sessionCode, String facility, String menu) {
        store.requireMenuOf(facility, menu);
        return sessionView(sessionRef(sessionCode, facility, menu), true);
    }

    JsonElement zone(String zoneCode, String sessionCode, String facility, String menu) {
        store.requireMenuOf(facility, menu);
        SessionRef ref = sessionRef(sessionCode, facility, menu);
        JsonObject v = zoneView(ref.session(), zoneOf(ref, zoneCode), true);
        JsonObject room = roomView(ref, false);
        room.add("session", sessionView(ref, false));
        v.add("room", room);
        return v;
    }

    JsonElement enclosures(String facility, String menu, String activity, String date, boolean onlyAvailable) {
        store.requireMenuOf(facility, menu);
        LocalDate d = Json.parseDate(date);
        if (d == null) throw ApiError.badRequest("La fecha no es válida");
        JsonArray out = new JsonArray();
        for (JsonObject enc : store.offer("enclosures", facility, menu, null)) {
            JsonArray events = new JsonArray();
            for (JsonElement ee : list(enc, "_events")) {
                JsonObject ev = ee.getAsJsonObject();
                if (activity != null && !activity.equals(str(ev, "_activity_code"))) continue;
                JsonArray sessions = new JsonArray();
                for (JsonElement se : list(ev, "_sessions")) {
                    JsonObject s = se.getAsJsonObject();
                    if (!d.equals(Json.parseDate(str(s, "date")))) continue;
                    SessionRef ref = new SessionRef(enc, ev, s, Store.find(list(enc, "_rooms"), "room_code", str(s, "_room")));
                    JsonObject sv = sessionView(ref, true);
                    if (onlyAvailable && integer(sv, "availability", 0) <= 0) continue;
                    sessions.add(sv);
                }
                if (sessions.isEmpty()) continue;
                JsonObject evv = cleanObj(ev);
                evv.add("sessions", sessions);
                events.add(evv);
            }
            if (events.isEmpty()) continue;
            JsonObject v = cleanObj(enc);
            v.addProperty("date", Json.date(d));
            v.add("events", events);
            out.add(v);
        }
        return out;
    }

    /** Whether a facility has something free for a menu on a day (and from an hour). */
    boolean hasAvailability(String facility, JsonObject menu, String activity, LocalDate day, LocalTime from) {
        if (day.isBefore(LocalDate.now())) return false;
        String m = str(menu, "menu_code");
        int type = integer(menu, "menu_type", 0);
        if (type == 7 || type == 16) {
            for (JsonObject rt : store.offer("reservation_types", facility, m, activity)) {
                for (JsonElement re : list(rt, "_resources")) {
                    for (JsonElement se : list(rt, "_slots")) {
                        String fh = str(se.getAsJsonObject(), "from_hour");
                        if (from != null && Json.parseHour(fh).isBefore(from)) continue;
                        if (slotState(rt, str(re.getAsJsonObject(), "resource_code"), day, fh, List.of()) == 1) return true;
                    }
                }
            }
            return false;
        }
        if (type == 9) {
            for (JsonObject enc : store.offer("enclosures", facility, m, null)) {
                for (JsonElement ee : list(enc, "_events")) {
                    if (activity != null && !activity.equals(str(ee.getAsJsonObject(), "_activity_code"))) continue;
                    for (JsonElement se : list(ee.getAsJsonObject(), "_sessions")) {
                        JsonObject s = se.getAsJsonObject();
                        if (!day.equals(Json.parseDate(str(s, "date")))) continue;
                        if (from != null && Json.parseHour(str(s, "from_hour")).isBefore(from)) continue;
                        SessionRef ref = new SessionRef(enc, ee.getAsJsonObject(), s, Store.find(list(enc, "_rooms"), "room_code", str(s, "_room")));
                        if (integer(sessionView(ref, false), "availability", 0) > 0) return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    // ---- locks --------------------------------------------------------------------------------

    JsonElement lock(StubServer.Req r, int serviceType, String facilityCode, String menuCode) {
        JsonObject facility = store.requireFacility(facilityCode);
        JsonObject menu = store.requireMenuOf(facilityCode, menuCode);
        int menuType = integer(menu, "menu_type", 0);
        if (menuType == 16) throw ApiError.forbidden("Este menú es solo de consulta");
        if (menuType != menuTypeFor(serviceType)) throw ApiError.badRequest("El menú no corresponde a este tipo de compra");
        if (!bool(facility, "available")) throw ApiError.rule(str(facility, "availability", "La instalación no está disponible"));
        JsonObject owner = store.personOrNull(r);
        JsonArray in = list(r.body, "items");
        if (in.isEmpty()) throw ApiError.badRequest("El carrito no contiene artículos");
        if (in.size() > MAX_ITEMS_PER_LOCK) throw ApiError.badRequest("Demasiados artículos en una sola petición");

        List<JsonObject> added = new ArrayList<>();
        for (JsonElement e : in) {
            if (!e.isJsonObject()) throw ApiError.badRequest("Artículo no válido");
            added.add(buildItem(serviceType, facility, menu, owner, e.getAsJsonObject(), added));
        }
        JsonObject cart = null;
        String code = str(r.body, "cart_code");
        JsonObject existing = code == null ? null : carts.get(code);
        if (existing != null && integer(existing, "status", 0) == PENDING && str(existing, "_payment_code") == null
                && same(str(existing, "_owner"), store.code(owner))) {
            cart = existing;
        }
        if (cart == null) {
            cart = obj("cart_code", store.newCode("CART"), "facility_code", facilityCode, "facility_name", str(facility, "name"),
                    "date", Json.dateTime(LocalDateTime.now()), "status", PENDING, "cancelled", false, "confirmation_completed", false,
                    "total", 0.0, "items", new JsonArray(), "_owner", store.code(owner), "_menu_code", menuCode,
                    "_created", System.currentTimeMillis(), "_transactions", new JsonArray());
            carts.put(str(cart, "cart_code"), cart);
        }
        for (JsonObject it : added) {
            it.addProperty("cart_code", str(cart, "cart_code"));
            list(cart, "items").add(it);
        }
        // Only the items of this request come back, so the app's badge (which adds items.size for
        // the same cart) stays right; cart fields (total, …) are those of the whole cart.
        return cartView(cart, added, r.token());
    }

    private JsonObject buildItem(int serviceType, JsonObject facility, JsonObject menu, JsonObject owner, JsonObject in, List<JsonObject> pending) {
        String fc = str(facility, "code"), mc = str(menu, "menu_code");
        String tok = str(in, "session_token");
        JsonObject ben = owner;
        if (tok != null && !tok.isEmpty()) {
            ben = store.personOf(tok);
            if (owner == null || !store.mayActFor(owner, store.code(ben))) throw ApiError.forbidden("No puedes comprar para esta persona");
        }
        JsonObject it = itemShape(null);
        it.addProperty("cart_item_code", store.newCode("ITEM"));
        it.addProperty("facility_code", fc);
        it.addProperty("facility_name", str(facility, "name"));
        it.add("session_token", Json.el(tok));
        it.add("person_firstname", Json.el(ben == null ? null : str(ben, "firstname")));
        it.add("person_lastname", Json.el(ben == null ? null : str(ben, "lastname")));
        it.addProperty("service_type", serviceType);
        it.addProperty("confirmation_status", 1);
        it.addProperty("cancelled", false);
        it.add("_person", Json.el(store.code(ben)));
        it.addProperty("_menu_code", mc);
        LocalDate today = LocalDate.now();
        double price;
        switch (serviceType) {
            case WALLET_RECHARGE -> {
                if (ben == null) throw ApiError.unauthorized("Debes iniciar sesión para recargar el monedero.");
                JsonObject t = typeOf("wallet_recharge_types", "wallet_recharge_type_code", fc, mc, str(in, "wallet_recharge_type_code"), "El tipo de recarga no existe");
                if (integer(t, "recharge_type", 1) == 1) {
                    price = dbl(t, "amount", 0);
                } else {
                    Double amount = Json.dblOrNull(in, "wallet_recharge_amount");
                    if (amount == null) throw ApiError.badRequest("Indica el importe de la recarga");
                    Double min = Json.dblOrNull(t, "minimum_amount"), max = Json.dblOrNull(t, "maximum_amount"), mult = Json.dblOrNull(t, "multiple_of");
                    if ((min != null && amount < min) || (max != null && amount > max) || amount <= 0) {
                        throw ApiError.rule("El importe debe estar entre " + min + " y " + max);
                    }
                    if (mult != null && mult > 0 && Math.abs(amount / mult - Math.rint(amount / mult)) > 1e-9) {
                        throw ApiError.rule("El importe debe ser múltiplo de " + mult);
                    }
                    price = amount;
                }
                it.addProperty("wallet_recharge_type_code", str(t, "wallet_recharge_type_code"));
                it.addProperty("wallet_recharge_type_name", str(t, "wallet_recharge_type_name"));
                it.addProperty("wallet_recharge_amount", price);
            }
            case ENTRY_TICKET -> {
                JsonObject t = typeOf("entry_ticket_types", "entry_ticket_type_code", fc, mc, str(in, "entry_ticket_type_code"), "El tipo de entrada no existe");
                LocalDate start = dateOr(in, "entry_ticket_start_date", today);
                LocalDate end = dateOr(in, "entry_ticket_ending_date", start);
                int validity = integer(t, "validity", 1);
                if (validity == 1 || validity == 2) end = start;
                checkWindow(t, start, end, "La fecha de la entrada está fuera del periodo de venta");
                it.addProperty("entry_ticket_type_code", str(t, "entry_ticket_type_code"));
                it.addProperty("entry_ticket_type_name", str(t, "entry_ticket_type_name"));
                it.addProperty("entry_ticket_start_date", Json.date(start));
                it.addProperty("entry_ticket_ending_date", Json.date(end));
                it.addProperty("entry_ticket_used", false);
                price = dbl(t, "_price", 0);
            }
            case BONUS_TICKET -> {
                if (ben == null) throw ApiError.unauthorized("Debes iniciar sesión para comprar un bono.");
                JsonObject t = typeOf("bonus_ticket_types", "bonus_ticket_type_code", fc, mc, str(in, "bonus_ticket_type_code"), "El tipo de bono no existe");
                LocalDate start = dateOr(in, "bonus_ticket_start_date", today);
                LocalDate end;
                int validity = integer(t, "validity", 1);
                if (validity == 1) end = null;
                else if (validity == 3 && integer(t, "validity_months", 0) > 0) end = start.plusMonths(integer(t, "validity_months", 0));
                else end = dateOr(t, "ending_date", dateOr(in, "bonus_ticket_ending_date", null));
                if (validity == 2 && end == null) throw ApiError.badRequest("Indica la fecha de fin del bono");
                checkWindow(t, start, end == null ? start : end, "La fecha del bono está fuera del periodo de venta");
                LocalDate redemption = switch (integer(t, "redemption", 1)) {
                    case 2 -> dateOr(t, "redemption_date", dateOr(in, "bonus_ticket_redemption_date", null));
                    case 3 -> start.plusMonths(integer(t, "redemption_months", 0));
                    default -> null;
                };
                it.addProperty("bonus_ticket_type_code", str(t, "bonus_ticket_type_code"));
                it.addProperty("bonus_ticket_type_name", str(t, "bonus_ticket_type_name"));
                it.addProperty("bonus_ticket_start_date", Json.date(start));
                it.add("bonus_ticket_ending_date", Json.el(Json.date(end)));
                it.add("bonus_ticket_redemption_date", Json.el(Json.date(redemption)));
                it.addProperty("bonus_ticket_start_balance", integer(t, "_units", 10));
                it.addProperty("bonus_ticket_balance", integer(t, "_units", 10));
                price = dbl(t, "_price", 0);
            }
            case SEASON_TICKET -> {
                if (ben == null) throw ApiError.unauthorized("Debes iniciar sesión para comprar un abono.");
                JsonObject t = typeOf("season_ticket_types", "season_ticket_type_code", fc, mc, str(in, "season_ticket_type_code"), "El tipo de abono no existe");
                LocalDate start = dateOr(in, "season_ticket_start_date", dateOr(t, "start_date", today));
                if (start.isBefore(today)) start = today;
                LocalDate end;
                if (str(t, "ending_date") != null) end = dateOr(t, "ending_date", null);
                else if (integer(t, "validity", 1) == 2) end = start.plusMonths(integer(t, "validity_months", 1));
                else end = dateOr(in, "season_ticket_ending_date", null);
                if (end == null || end.isBefore(start)) throw ApiError.badRequest("La fecha de fin del abono no es válida");
                checkWindow(t, start, start, "La fecha del abono está fuera del periodo de venta");
                it.addProperty("season_ticket_type_code", str(t, "season_ticket_type_code"));
                it.addProperty("season_ticket_type_name", str(t, "season_ticket_type_name"));
                it.addProperty("season_ticket_start_date", Json.date(start));
                it.addProperty("season_ticket_ending_date", Json.date(end));
                price = dbl(t, "_price", 0);
            }
            case RESERVATION -> {
                JsonObject rt = typeOf("reservation_types", "reservation_type_code", fc, mc, str(in, "reservation_type_code"), "El tipo de reserva no existe");
                JsonObject res = Store.find(list(rt, "_resources"), "resource_code", str(in, "reservation_resource_code"));
                if (res == null) throw ApiError.notFound("El recurso no existe");
                LocalDate d = Json.parseDate(str(in, "reservation_date"));
                if (d == null) throw ApiError.badRequest("La fecha de la reserva no es válida");
                if (!typeDates(rt).contains(d)) throw ApiError.rule("La fecha seleccionada no está disponible para este tipo de reserva");
                String from = str(in, "reservation_from_hour");
                JsonObject slot = Store.find(list(rt, "_slots"), "from_hour", from);
                if (slot == null || (str(in, "reservation_to_hour") != null && !str(in, "reservation_to_hour").equals(str(slot, "to_hour")))) {
                    throw ApiError.notFound("El horario seleccionado no existe");
                }
                if (slotState(rt, str(res, "resource_code"), d, from, pending) != 1) {
                    throw ApiError.conflict("El horario seleccionado ya no está disponible");
                }
                int light = integer(slot, "light", 0);
                boolean lightOn = light == 2 || (light == 1 && bool(in, "reservation_light_on"));
                it.addProperty("reservation_type_code", str(rt, "reservation_type_code"));
                it.addProperty("reservation_type_name", str(rt, "reservation_type_name"));
                it.addProperty("reservation_resource_code", str(res, "resource_code"));
                it.addProperty("reservation_resource_name", str(res, "name"));
                it.addProperty("reservation_date", Json.date(d));
                it.addProperty("reservation_from_hour", from);
                it.addProperty("reservation_to_hour", str(slot, "to_hour"));
                it.addProperty("reservation_light_on", lightOn);
                price = dbl(slot, "cost", 0) + (lightOn ? dbl(rt, "_light_cost", 0) : 0);
            }
            case EVENT -> {
                String sc = str(in, "event_session_code");
                if (sc == null) throw ApiError.badRequest("Indica la sesión");
                SessionRef ref = sessionRef(sc, fc, mc);
                JsonObject zone = zoneOf(ref, str(in, "event_zone_code"));
                JsonObject rate = Store.find(list(zone, "_rates"), "rate_code", str(in, "rate_code"));
                if (rate == null) throw ApiError.notFound("La tarifa no existe");
                LocalDate d = Json.parseDate(str(ref.session(), "date"));
                if (d.isBefore(today)) throw ApiError.rule("La sesión ya se ha celebrado");
                int row = 0, col = 0;
                if (bool(zone, "numbered")) {
                    row = integer(in, "event_zone_row", 0);
                    col = integer(in, "event_zone_column", 0);
                    int st = seatState(ref.session(), zone, row, col, pending);
                    if (st == 0) throw ApiError.notFound("La butaca seleccionada no existe");
                    if (st != 1) throw ApiError.conflict("La butaca seleccionada ya está ocupada");
                } else if (zoneOccupancy(ref.session(), zone, pending) >= zoneCapacity(zone)) {
                    throw ApiError.conflict("No quedan entradas disponibles en esta zona");
                }
                if (bool(ref.session(), "enable_reservations_limit")) {
                    int limit = integer(ref.session(), "reservations_limit", 0);
                    int count = 1;
                    String who = store.code(ben);
                    for (JsonObject[] h : heldItems()) {
                        if (who != null && sc.equals(str(h[1], "event_session_code")) && who.equals(str(h[1], "_person"))) count++;
                    }
                    for (JsonObject x : pending) {
                        if (sc.equals(str(x, "event_session_code")) && same(who, str(x, "_person"))) count++;
                    }
                    if (count > limit) throw ApiError.rule("Se ha superado el número máximo de entradas por sesión (" + limit + ")");
                }
                it.addProperty("rate_code", str(rate, "rate_code"));
                it.addProperty("rate_name", str(rate, "rate_name"));
                it.addProperty("event_session_code", sc);
                it.addProperty("event_session_date", str(ref.session(), "date"));
                it.addProperty("event_session_from_hour", str(ref.session(), "from_hour"));
                it.addProperty("event_session_to_hour", str(ref.session(), "to_hour"));
                it.addProperty("event_zone_code", str(zone, "zone_code"));
                it.addProperty("event_zone_name", str(zone, "zone_name"));
                it.addProperty("event_zone_numbered", bool(zone, "numbered"));
                it.addProperty("event_zone_row", row);
                it.addProperty("event_zone_column", col);
                it.addProperty("event_name", str(ref.event(), "event_name"));
                it.addProperty("event_room_name", str(ref.room(), "room_name"));
                it.addProperty("event_enclosure_multiple_rooms", bool(ref.enclosure(), "multiple_rooms"));
                price = dbl(rate, "_price", 0);
            }
            default -> throw ApiError.badRequest("Tipo de artículo no válido");
        }
        price = Json.round2(price);
        it.addProperty("initial_amount", price);
        it.addProperty("final_amount", price);
        it.addProperty("_price", price);
        return it;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private JsonObject typeOf(String key, String codeKey, String facility, String menu, String code, String notFound) {
        for (JsonObject x : store.offer(key, facility, menu, null)) if (str(x, codeKey) != null && str(x, codeKey).equals(code)) return x;
        throw ApiError.notFound(notFound);
    }

    private static LocalDate dateOr(JsonObject o, String key, LocalDate def) {
        String s = str(o, key);
        if (s == null) return def;
        LocalDate d = Json.parseDate(s);
        if (d == null) throw ApiError.badRequest("La fecha no es válida: " + s);
        return d;
    }

    /** Start not before today, and both dates within the type's start_date/ending_date when set. */
    private static void checkWindow(JsonObject type, LocalDate start, LocalDate end, String message) {
        LocalDate from = dateOr(type, "start_date", null), to = dateOr(type, "ending_date", null);
        if (start.isBefore(LocalDate.now()) || end.isBefore(start)) throw ApiError.rule(message);
        if (from != null && start.isBefore(from)) throw ApiError.rule(message);
        if (to != null && end.isAfter(to)) throw ApiError.rule(message);
    }

    // ---- bonus tickets ------------------------------------------------------------------------

    private JsonObject bonusTicket(String code) {
        return Store.find(store.all("bonus_tickets"), "bonus_ticket_code", code);
    }

    private JsonObject bonusType(JsonObject ticket) {
        return Store.find(store.all("bonus_ticket_types"), "bonus_ticket_type_code", str(ticket, "bonus_ticket_type_code"));
    }

    /** A person's bonus ticket may pay or discount an item of the kinds and facilities its type lists. */
    private boolean bonusApplies(JsonObject ticket, JsonObject item) {
        JsonObject type = bonusType(ticket);
        return type != null && Json.contains(list(type, "_applies_to_service_types"), String.valueOf(integer(item, "service_type", 0)))
                && Json.contains(list(type, "_applies_to_facilities"), str(item, "facility_code"));
    }

    private List<JsonObject> ticketsOf(String person) {
        List<JsonObject> out = new ArrayList<>();
        if (person == null) return out;
        for (JsonElement e : store.all("bonus_tickets")) {
            if (person.equals(str(e.getAsJsonObject(), "_person_code"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject ticketView(JsonObject t, int units) {
        int balance = integer(t, "_balance", 0);
        return obj("bonus_ticket_code", str(t, "bonus_ticket_code"), "bonus_ticket_number", str(t, "bonus_ticket_number"),
                "bonus_ticket_type_code", str(t, "bonus_ticket_type_code"), "bonus_ticket_type_name", str(t, "bonus_ticket_type_name"),
                "bonus_ticket_start_balance", balance, "bonus_ticket_end_balance", balance - units,
                "bonus_ticket_insufficient_balance", balance < units);
    }

    private void addUnits(String ticketCode, int units) {
        JsonObject t = bonusTicket(ticketCode);
        if (t != null) t.addProperty("_balance", integer(t, "_balance", 0) + units);
    }

    JsonElement applyBonus(String itemCode, String ticketCode) {
        JsonObject[] ci = findItem(itemCode);
        JsonObject cart = ci[0], item = ci[1];
        if (integer(cart, "status", 0) != PENDING) throw ApiError.conflict("El carrito ya no admite cambios");
        JsonObject t = bonusTicket(ticketCode);
        if (t == null) throw ApiError.notFound("El bono no existe");
        String holder = str(t, "_person_code");
        if (!holder.equals(str(item, "_person")) && !holder.equals(str(cart, "_owner"))) throw ApiError.forbidden("El bono pertenece a otra persona");
        if (str(item, "_bonus_ticket") != null) throw ApiError.conflict("Ya hay un bono aplicado a este artículo");
        if (!bonusApplies(t, item)) throw ApiError.rule("El bono no es válido para este artículo");
        if (integer(t, "_balance", 0) < 1) throw ApiError.rule("El bono no tiene saldo suficiente");
        addUnits(ticketCode, -1);
        item.addProperty("_bonus_ticket", ticketCode);
        return null;
    }

    JsonElement undoBonus(String itemCode) {
        JsonObject[] ci = findItem(itemCode);
        if (integer(ci[0], "status", 0) != PENDING) throw ApiError.conflict("El carrito ya no admite cambios");
        String applied = str(ci[1], "_bonus_ticket");
        if (applied == null) throw ApiError.conflict("No hay ningún bono aplicado a este artículo");
        addUnits(applied, 1);
        ci[1].remove("_bonus_ticket");
        return null;
    }

    // ---- views --------------------------------------------------------------------------------

    private static double finalAmount(JsonObject item) {
        return str(item, "_bonus_ticket") != null ? 0.0 : dbl(item, "_price", 0);
    }

    private double total(JsonObject cart) {
        double t = 0;
        for (JsonElement e : list(cart, "items")) if (!bool(e.getAsJsonObject(), "cancelled")) t += finalAmount(e.getAsJsonObject());
        return Json.round2(t);
    }

    JsonObject itemView(JsonObject cart, JsonObject item, String token) {
        JsonObject v = itemShape(Json.cleanObj(item));
        double price = dbl(item, "_price", 0);
        String applied = str(item, "_bonus_ticket");
        JsonArray discounts = new JsonArray();
        List<JsonObject> eligible = new ArrayList<>();
        if (integer(cart, "status", 0) == PENDING) {
            List<JsonObject> mine = ticketsOf(str(item, "_person"));
            if (!same(str(item, "_person"), str(cart, "_owner"))) mine.addAll(ticketsOf(str(cart, "_owner")));
            for (JsonObject t : mine) {
                if (bonusApplies(t, item) && (integer(t, "_balance", 0) >= 1 || str(t, "bonus_ticket_code").equals(applied))) eligible.add(t);
            }
        }
        if (applied != null || !eligible.isEmpty()) {
            JsonArray ev = new JsonArray();
            for (JsonObject t : eligible) ev.add(ticketView(t, 1));
            JsonObject used = applied == null ? null : bonusTicket(applied);
            discounts.add(obj("discount_code", "BONUS", "discount_name", "Descuento con bono",
                    "initial_amount", price, "discount_amount", applied == null ? 0.0 : price,
                    "final_amount", applied == null ? price : 0.0,
                    "discount_control_bonus_ticket", obj("bonus_ticket", used == null ? null : ticketView(used, 0), "bonus_tickets", ev)));
        }
        v.add("discounts", discounts);
        v.addProperty("initial_amount", price);
        v.addProperty("final_amount", finalAmount(item));
        if (str(item, "bonus_ticket_number") != null) {
            JsonObject bought = Store.find(store.all("bonus_tickets"), "bonus_ticket_number", str(item, "bonus_ticket_number"));
            if (bought != null) v.addProperty("bonus_ticket_balance", integer(bought, "_balance", 0));
        }
        if (v.get("session_token").isJsonNull() && token != null && !token.isEmpty()) v.addProperty("session_token", token);
        return v;
    }

    private JsonArray paymentMethods(JsonObject cart) {
        JsonArray out = new JsonArray();
        if (integer(cart, "status", 0) != PENDING) return out;
        String owner = str(cart, "_owner");
        double total = total(cart);
        if (owner != null) {
            boolean recharge = false;
            for (JsonElement e : list(cart, "items")) recharge |= integer(e.getAsJsonObject(), "service_type", 0) == WALLET_RECHARGE;
            if (!recharge) {
                String company = companyOf(cart);
                JsonObject w = store.walletData(owner, company, false);
                double bal = w == null ? 0 : dbl(w, "balance", 0);
                out.add(paymentMethod("PM_WALLET", "Monedero", 5, "Monedero - " + store.companyName(company), false,
                        "wallet_person_code", owner, "wallet_start_balance", bal, "wallet_end_balance", Json.round2(bal - total),
                        "wallet_insufficient_balance", bal < total));
            }
            for (JsonObject t : ticketsOf(owner)) {
                int units = unitsFor(cart, t);
                if (units < 0) continue;
                JsonObject tv = ticketView(t, units);
                out.add(paymentMethod("PM_BONUS", "Bono", 11, str(t, "bonus_ticket_type_name") + " " + str(t, "bonus_ticket_number"), false,
                        "bonus_ticket_code", str(t, "bonus_ticket_code"), "bonus_ticket_number", str(t, "bonus_ticket_number"),
                        "bonus_ticket_start_balance", tv.get("bonus_ticket_start_balance"), "bonus_ticket_end_balance", tv.get("bonus_ticket_end_balance"),
                        "bonus_ticket_insufficient_balance", tv.get("bonus_ticket_insufficient_balance")));
            }
        }
        out.add(paymentMethod("PM_CARD", "Tarjeta de crédito", 8, "Pago con tarjeta (TPV virtual)", true));
        return out;
    }

    private static JsonObject paymentMethod(String code, String name, int type, String fullName, boolean isDefault, Object... extra) {
        JsonObject pm = obj("payment_method_code", code, "payment_method_name", name, "payment_method_type", type,
                "full_name", fullName, "is_default", isDefault, "wallet_person_code", null, "wallet_start_balance", null,
                "wallet_end_balance", null, "wallet_insufficient_balance", null, "bonus_ticket_code", null,
                "bonus_ticket_number", null, "bonus_ticket_start_balance", null, "bonus_ticket_end_balance", null,
                "bonus_ticket_insufficient_balance", null);
        JsonObject more = obj(extra);
        for (var en : more.entrySet()) pm.add(en.getKey(), en.getValue());
        return pm;
    }

    /** Units a bonus ticket must pay for a cart (one per item still to pay), or -1 when it cannot pay it. */
    private int unitsFor(JsonObject cart, JsonObject ticket) {
        int units = 0;
        for (JsonElement e : list(cart, "items")) {
            JsonObject it = e.getAsJsonObject();
            if (bool(it, "cancelled") || finalAmount(it) == 0) continue;
            if (!bonusApplies(ticket, it)) return -1;
            units++;
        }
        return units == 0 ? -1 : units;
    }

    private String companyOf(JsonObject cart) {
        JsonObject f = store.facilityData(str(cart, "facility_code"));
        return str(f, "_company_code", "DEFAULT");
    }

    JsonObject cartView(JsonObject cart, List<JsonObject> only, String token) {
        JsonArray items = new JsonArray();
        List<JsonObject> src = new ArrayList<>();
        if (only != null) src.addAll(only);
        else for (JsonElement e : list(cart, "items")) src.add(e.getAsJsonObject());
        for (JsonObject it : src) items.add(itemView(cart, it, token));
        JsonObject v = obj("cart_code", str(cart, "cart_code"), "facility_code", str(cart, "facility_code"),
                "facility_name", str(cart, "facility_name"), "date", str(cart, "date"), "status", integer(cart, "status", 1),
                "cancelled", bool(cart, "cancelled"), "confirmation_completed", bool(cart, "confirmation_completed"),
                "total", total(cart), "items", items, "images", new JsonArray(),
                "payment_methods", paymentMethods(cart), "transactions", Json.clean(list(cart, "_transactions")));
        return v;
    }

    // ---- reads --------------------------------------------------------------------------------

    private JsonObject requireCart(String code) {
        JsonObject c = carts.get(code);
        if (c == null) throw ApiError.notFound("El carrito no existe");
        return c;
    }

    private JsonObject[] findItem(String itemCode) {
        for (JsonObject c : carts.values()) {
            for (JsonElement e : list(c, "items")) {
                if (itemCode.equals(str(e.getAsJsonObject(), "cart_item_code"))) return new JsonObject[]{c, e.getAsJsonObject()};
            }
        }
        throw ApiError.notFound("El artículo no existe");
    }

    private boolean concerns(JsonObject cart, String person) {
        if (person.equals(str(cart, "_owner"))) return true;
        for (JsonElement e : list(cart, "items")) if (person.equals(str(e.getAsJsonObject(), "_person"))) return true;
        return false;
    }

    JsonElement cart(StubServer.Req r, String code) {
        JsonObject cart = requireCart(code);
        JsonObject p = store.personOrNull(r);
        if (str(cart, "_owner") != null) {
            if (p == null) throw ApiError.unauthorized("Debes iniciar sesión para continuar.");
            if (!concerns(cart, store.code(p))) throw ApiError.forbidden("El carrito pertenece a otra persona");
        }
        return cartView(cart, null, r.token());
    }

    JsonElement carts(StubServer.Req r, String menuCode) {
        JsonObject p = store.personOf(r);
        store.requireMenu(menuCode);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject c : carts.values()) if (concerns(c, store.code(p))) mine.add(c);
        mine.sort(Comparator.comparing((JsonObject c) -> str(c, "date")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject c : mine) out.add(cartView(c, null, r.token()));
        return out;
    }

    JsonElement purchasedItems(StubServer.Req r, int serviceType) {
        JsonObject p = store.personOf(r);
        store.requireMenu(r.p(0));
        List<JsonObject[]> rows = new ArrayList<>();
        for (JsonObject c : carts.values()) {
            if (integer(c, "status", 0) != CONFIRMED) continue;
            for (JsonElement e : list(c, "items")) {
                JsonObject it = e.getAsJsonObject();
                if (integer(it, "service_type", 0) == serviceType && store.code(p).equals(str(it, "_person"))) rows.add(new JsonObject[]{c, it});
            }
        }
        rows.sort(Comparator.comparing((JsonObject[] x) -> str(x[0], "date")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject[] x : rows) out.add(itemView(x[0], x[1], r.token()));
        return out;
    }

    // ---- checkout -----------------------------------------------------------------------------

    /** Pending carts past their time are expired, releasing what they held. */
    void expirePending() {
        long limit = System.currentTimeMillis() - EXPIRY_MINUTES * 60_000L;
        for (JsonObject c : carts.values()) {
            if (integer(c, "status", 0) == PENDING && c.get("_created").getAsLong() < limit) {
                c.addProperty("status", EXPIRED);
                releaseDiscounts(c);
            }
        }
    }

    private void releaseDiscounts(JsonObject cart) {
        for (JsonElement e : list(cart, "items")) {
            JsonObject it = e.getAsJsonObject();
            if (str(it, "_bonus_ticket") != null && !bool(it, "cancelled")) {
                addUnits(str(it, "_bonus_ticket"), 1);
                it.remove("_bonus_ticket");
            }
        }
    }

    private JsonObject openCart(String code) {
        JsonObject cart = requireCart(code);
        switch (integer(cart, "status", 0)) {
            case CONFIRMED -> throw ApiError.conflict("El carrito ya está confirmado");
            case CANCELLED -> throw ApiError.conflict("El carrito está cancelado");
            case EXPIRED -> throw ApiError.conflict("El carrito ha caducado");
            default -> {
            }
        }
        return cart;
    }

    JsonElement confirm(StubServer.Req r) {
        JsonObject b = r.body;
        String code = str(b, "cart_code");
        if (code == null) throw ApiError.badRequest("Indica el carrito");
        JsonObject cart = openCart(code);
        JsonObject p = store.personOrNull(r);
        String owner = str(cart, "_owner");
        if (owner != null && (p == null || !owner.equals(store.code(p)))) throw ApiError.forbidden("El carrito pertenece a otra persona");
        boolean any = false;
        for (JsonElement e : list(cart, "items")) any |= !bool(e.getAsJsonObject(), "cancelled");
        if (!any) throw ApiError.rule("El carrito está vacío");
        if (owner == null) {
            // A guest names the buyer in the confirmation.
            if (str(b, "person_firstname") == null || str(b, "person_lastname") == null) {
                throw ApiError.badRequest("Indica el nombre y los apellidos del comprador");
            }
            for (JsonElement e : list(cart, "items")) {
                e.getAsJsonObject().addProperty("person_firstname", str(b, "person_firstname"));
                e.getAsJsonObject().addProperty("person_lastname", str(b, "person_lastname"));
            }
        }
        String method = str(b, "payment_method_code");
        double total = total(cart);
        JsonObject answer = obj("cart_code", code, "payment_method_code", method, "bonus_ticket_code", str(b, "bonus_ticket_code"),
                "session_token", r.token(), "identifier", str(b, "identifier"), "person_firstname", str(b, "person_firstname"),
                "person_lastname", str(b, "person_lastname"), "payment_code", null, "payment_url", null);
        if (total == 0) {
            finish(cart, "PM_FREE", "Sin coste", 14, 0, true);
            return answer;
        }
        if ("PM_WALLET".equals(method)) {
            if (owner == null) throw ApiError.forbidden("El pago con monedero requiere iniciar sesión");
            for (JsonElement e : list(cart, "items")) {
                if (integer(e.getAsJsonObject(), "service_type", 0) == WALLET_RECHARGE) throw ApiError.rule("Una recarga de monedero no puede pagarse con el monedero");
            }
            JsonObject w = store.walletData(owner, companyOf(cart), false);
            if (w == null || dbl(w, "balance", 0) < total) throw ApiError.rule("Saldo insuficiente en el monedero");
            store.walletMove(w, -total, "Pago del carrito " + str(cart, "facility_name"));
            cart.addProperty("_paid_wallet", str(w, "company_code"));
            finish(cart, method, "Monedero", 5, total, true);
        } else if ("PM_BONUS".equals(method)) {
            if (owner == null) throw ApiError.forbidden("El pago con bono requiere iniciar sesión");
            JsonObject t = bonusTicket(str(b, "bonus_ticket_code"));
            if (t == null || !owner.equals(str(t, "_person_code"))) throw ApiError.notFound("El bono no existe");
            int units = unitsFor(cart, t);
            if (units < 0) throw ApiError.rule("El bono no es válido para los artículos del carrito");
            if (integer(t, "_balance", 0) < units) throw ApiError.rule("Saldo insuficiente en el bono");
            addUnits(str(t, "bonus_ticket_code"), -units);
            cart.addProperty("_paid_bonus", str(t, "bonus_ticket_code"));
            finish(cart, method, "Bono", 11, total, true);
        } else if ("PM_CARD".equals(method)) {
            String paymentCode = str(cart, "_payment_code");
            if (paymentCode == null) {
                paymentCode = store.newCode("PAY");
                cart.addProperty("_payment_code", paymentCode);
                payments.put(paymentCode, code);
            }
            answer.addProperty("payment_code", paymentCode);
            answer.addProperty("payment_url", store.baseUrl + "pay/" + paymentCode);
        } else {
            throw ApiError.badRequest("La forma de pago no es válida");
        }
        return answer;
    }

    /** Marks a cart paid: numbers, wallet credits and bonus tickets for its items, a transaction and a notification. */
    private void finish(JsonObject cart, String methodCode, String methodName, int methodType, double amount, boolean notify) {
        cart.addProperty("status", CONFIRMED);
        cart.addProperty("confirmation_completed", true);
        cart.addProperty("_payment_method_code", methodCode);
        StringBuilder html = new StringBuilder("<p>Tu compra en ").append(Store.escape(str(cart, "facility_name"))).append(" se ha confirmado:</p><ul>");
        for (JsonElement e : list(cart, "items")) {
            JsonObject it = e.getAsJsonObject();
            if (bool(it, "cancelled")) continue;
            it.addProperty("confirmation_status", 2);
            String person = str(it, "_person");
            switch (integer(it, "service_type", 0)) {
                case WALLET_RECHARGE -> {
                    JsonObject w = store.walletData(person, companyOf(cart), true);
                    store.walletMove(w, dbl(it, "wallet_recharge_amount", 0), "Recarga de monedero");
                }
                case ENTRY_TICKET -> it.addProperty("entry_ticket_number", "E" + store.next());
                case BONUS_TICKET -> {
                    // A seeded purchase names its ticket, already in bonus_tickets.
                    if (str(it, "bonus_ticket_number") != null) break;
                    String number = "B" + store.next();
                    it.addProperty("bonus_ticket_number", number);
                    store.all("bonus_tickets").add(obj("bonus_ticket_code", store.newCode("BT"), "bonus_ticket_number", number,
                            "bonus_ticket_type_code", str(it, "bonus_ticket_type_code"), "bonus_ticket_type_name", str(it, "bonus_ticket_type_name"),
                            "_person_code", person, "_balance", integer(it, "bonus_ticket_start_balance", 0), "_start_balance", integer(it, "bonus_ticket_start_balance", 0)));
                }
                case RESERVATION -> it.addProperty("reservation_code", "R" + store.next());
                case EVENT -> it.addProperty("event_reservation_number", "V" + store.next());
                default -> {
                }
            }
            html.append("<li>").append(Store.escape(describe(it))).append("</li>");
        }
        list(cart, "_transactions").add(obj("transaction_code", "T" + store.next(), "transaction_type", 1, "status", 1, "cancelled", false,
                "amount", amount, "confirmed_amount", amount, "unconfirmed_amount", 0.0, "payment_method_code", methodCode,
                "payment_method_name", methodName, "payment_method_type", methodType, "session_token", null,
                "person_firstname", null, "person_lastname", null, "person_phone_number", null, "person_email", null));
        JsonObject owner = store.person(str(cart, "_owner"));
        if (owner != null && notify) store.notify(owner, 1, "Compra confirmada", html.append("</ul>").toString());
    }

    private static String describe(JsonObject it) {
        return switch (integer(it, "service_type", 0)) {
            case WALLET_RECHARGE -> "Recarga de monedero " + dbl(it, "wallet_recharge_amount", 0) + " €";
            case ENTRY_TICKET -> str(it, "entry_ticket_type_name") + " " + str(it, "entry_ticket_number");
            case BONUS_TICKET -> str(it, "bonus_ticket_type_name") + " " + str(it, "bonus_ticket_number");
            case SEASON_TICKET -> str(it, "season_ticket_type_name");
            case RESERVATION -> str(it, "reservation_resource_name") + " " + str(it, "reservation_date").substring(0, 10) + " " + str(it, "reservation_from_hour");
            case EVENT -> str(it, "event_name") + " " + str(it, "event_session_date").substring(0, 10) + " " + str(it, "event_session_from_hour");
            default -> "Artículo";
        };
    }

    /** The billing stand-in: unpaid unless a test called setCardPaymentPaid(true). */
    Object paymentPage(String paymentCode) {
        String cartCode = payments.get(paymentCode);
        JsonObject cart = cartCode == null ? null : carts.get(cartCode);
        if (cart == null) return new StubServer.Html(404, "<!DOCTYPE html><html><body><p>Pago no encontrado</p></body></html>");
        String ok = store.baseUrl + "pagook?cart_code=" + cartCode;
        String ko = store.baseUrl + "pagoerror?cart_code=" + cartCode;
        int status = integer(cart, "status", 0);
        if (status == CONFIRMED) return new StubServer.Redirect(ok);
        if (status != PENDING || !cardPaymentPaid) return new StubServer.Redirect(ko);
        finish(cart, "PM_CARD", "Tarjeta de crédito", 8, total(cart), true);
        return new StubServer.Redirect(ok);
    }

    JsonElement cancel(String code) {
        JsonObject cart = requireCart(code);
        int status = integer(cart, "status", 0);
        if (status == CONFIRMED) throw ApiError.conflict("El carrito ya está confirmado; solicita la devolución");
        if (status == CANCELLED || status == EXPIRED) return null;
        releaseDiscounts(cart);
        cart.addProperty("status", CANCELLED);
        cart.addProperty("cancelled", true);
        return null;
    }

    JsonElement cancelItem(String cartCode, String itemCode) {
        JsonObject cart = requireCart(cartCode);
        if (integer(cart, "status", 0) == CONFIRMED) throw ApiError.conflict("El carrito ya está confirmado; solicita la devolución");
        if (integer(cart, "status", 0) != PENDING) throw ApiError.conflict("El carrito ya no admite cambios");
        JsonArray items = list(cart, "items");
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            if (itemCode.equals(str(it, "cart_item_code"))) {
                if (str(it, "_bonus_ticket") != null) addUnits(str(it, "_bonus_ticket"), 1);
                items.remove(i);
                return null;
            }
        }
        throw ApiError.notFound("El artículo no existe");
    }

    private void checkRefundable(JsonObject it) {
        LocalDate today = LocalDate.now();
        switch (integer(it, "service_type", 0)) {
            case RESERVATION -> {
                if (Json.parseDate(str(it, "reservation_date")).isBefore(today)) throw ApiError.rule("No se puede devolver una reserva pasada");
            }
            case EVENT -> {
                if (Json.parseDate(str(it, "event_session_date")).isBefore(today)) throw ApiError.rule("No se puede devolver una entrada de una sesión pasada");
            }
            case ENTRY_TICKET -> {
                if (bool(it, "entry_ticket_used") || Json.parseDate(str(it, "entry_ticket_ending_date")).isBefore(today)) {
                    throw ApiError.rule("No se puede devolver una entrada usada o caducada");
                }
            }
            case SEASON_TICKET -> {
                if (Json.parseDate(str(it, "season_ticket_start_date")).isBefore(today)) throw ApiError.rule("No se puede devolver un abono ya iniciado");
            }
            case BONUS_TICKET -> {
                JsonObject t = Store.find(store.all("bonus_tickets"), "bonus_ticket_number", str(it, "bonus_ticket_number"));
                if (t != null && integer(t, "_balance", 0) < integer(t, "_start_balance", 0)) throw ApiError.rule("No se puede devolver un bono ya usado");
            }
            case WALLET_RECHARGE -> {
                JsonObject w = store.walletData(str(it, "_person"), companyOf(findCartOf(it)), false);
                if (w == null || dbl(w, "balance", 0) < dbl(it, "wallet_recharge_amount", 0)) {
                    throw ApiError.rule("No se puede devolver la recarga: el saldo ya se ha gastado");
                }
            }
            default -> {
            }
        }
    }

    private JsonObject findCartOf(JsonObject item) {
        return requireCart(str(item, "cart_code"));
    }

    /** Undoes one confirmed item and returns its money the way the cart was paid. */
    private void refundOne(JsonObject cart, JsonObject it) {
        switch (integer(it, "service_type", 0)) {
            case WALLET_RECHARGE -> store.walletMove(store.walletData(str(it, "_person"), companyOf(cart), false),
                    -dbl(it, "wallet_recharge_amount", 0), "Devolución de recarga");
            case BONUS_TICKET -> store.all("bonus_tickets").remove(Store.find(store.all("bonus_tickets"), "bonus_ticket_number", str(it, "bonus_ticket_number")));
            default -> {
            }
        }
        double amount = finalAmount(it);
        if (str(it, "_bonus_ticket") != null) addUnits(str(it, "_bonus_ticket"), 1);
        if (str(cart, "_paid_wallet") != null && amount > 0) {
            store.walletMove(store.walletData(str(cart, "_owner"), str(cart, "_paid_wallet"), true), amount, "Devolución " + describe(it));
        } else if (str(cart, "_paid_bonus") != null && amount > 0) {
            addUnits(str(cart, "_paid_bonus"), 1);
        }
        it.addProperty("cancelled", true);
        list(cart, "_transactions").add(obj("transaction_code", "T" + store.next(), "transaction_type", 4, "status", 1, "cancelled", false,
                "amount", -amount, "confirmed_amount", -amount, "unconfirmed_amount", 0.0,
                "payment_method_code", str(cart, "_payment_method_code"), "payment_method_name", "Devolución",
                "payment_method_type", 0, "session_token", null, "person_firstname", null, "person_lastname", null,
                "person_phone_number", null, "person_email", null));
    }

    private JsonObject confirmedCart(String code) {
        JsonObject cart = requireCart(code);
        if (integer(cart, "status", 0) != CONFIRMED) throw ApiError.conflict("Solo se pueden devolver compras confirmadas");
        if (bool(cart, "cancelled")) throw ApiError.conflict("La compra ya está devuelta");
        return cart;
    }

    JsonElement refund(String code) {
        JsonObject cart = confirmedCart(code);
        List<JsonObject> open = new ArrayList<>();
        for (JsonElement e : list(cart, "items")) if (!bool(e.getAsJsonObject(), "cancelled")) open.add(e.getAsJsonObject());
        for (JsonObject it : open) checkRefundable(it);
        for (JsonObject it : open) refundOne(cart, it);
        cart.addProperty("cancelled", true);
        return null;
    }

    JsonElement refundItem(String code, String itemCode) {
        JsonObject cart = confirmedCart(code);
        JsonObject it = Store.find(list(cart, "items"), "cart_item_code", itemCode);
        if (it == null) throw ApiError.notFound("El artículo no existe");
        if (bool(it, "cancelled")) throw ApiError.conflict("El artículo ya está devuelto");
        checkRefundable(it);
        refundOne(cart, it);
        boolean all = true;
        for (JsonElement e : list(cart, "items")) all &= bool(e.getAsJsonObject(), "cancelled");
        if (all) cart.addProperty("cancelled", true);
        return null;
    }

    // ---- access cards -------------------------------------------------------------------------

    private JsonObject itemCard(JsonObject it) {
        String number;
        String format;
        String until;
        switch (integer(it, "service_type", 0)) {
            case ENTRY_TICKET -> {
                number = str(it, "entry_ticket_number");
                format = "Entrada";
                until = str(it, "entry_ticket_ending_date");
            }
            case RESERVATION -> {
                number = str(it, "reservation_code");
                format = "Reserva";
                until = str(it, "reservation_date");
            }
            case EVENT -> {
                number = str(it, "event_reservation_number");
                format = "Entrada de evento";
                until = str(it, "event_session_date");
            }
            default -> {
                return null;
            }
        }
        if (number == null) return null;
        String expires = Json.dateTime(Json.parseDate(until).atTime(23, 59, 59));
        return cardShape("C-" + number, number, format, null, expires);
    }

    JsonElement cards(StubServer.Req r, String menuCode) {
        JsonObject p = store.personOf(r);
        store.requireMenu(menuCode);
        JsonArray out = new JsonArray();
        for (JsonElement e : store.all("cards")) {
            JsonObject c = e.getAsJsonObject();
            if (!store.code(p).equals(str(c, "_person_code"))) continue;
            JsonObject v = cleanObj(c);
            if (v.get("image") == null || v.get("image").isJsonNull()) v.add("image", Json.el(str(store.seed, "card_image")));
            if (c.has("_rotate_seconds")) {
                // A rotating code: valid for a few seconds, then the app fetches the cards again.
                int secs = integer(c, "_rotate_seconds", 60);
                v.addProperty("expiration", secs);
                v.addProperty("expiration_date_time", Json.dateTime(LocalDateTime.now().plusSeconds(secs)));
            }
            out.add(v);
        }
        for (JsonObject c : carts.values()) {
            if (integer(c, "status", 0) != CONFIRMED) continue;
            for (JsonElement e : list(c, "items")) {
                JsonObject it = e.getAsJsonObject();
                if (bool(it, "cancelled") || !store.code(p).equals(str(it, "_person"))) continue;
                JsonObject card = itemCard(it);
                if (card != null && !Json.parseDate(str(card, "expiration_date_time")).isBefore(LocalDate.now())) out.add(card);
            }
        }
        return out;
    }

    JsonElement cardsByNumber(StubServer.Req r, String field, String number) {
        JsonObject p = store.personOf(r);
        for (JsonObject c : carts.values()) {
            if (integer(c, "status", 0) != CONFIRMED) continue;
            for (JsonElement e : list(c, "items")) {
                JsonObject it = e.getAsJsonObject();
                if (!number.equals(str(it, field))) continue;
                if (!store.code(p).equals(str(it, "_person")) && !store.code(p).equals(str(c, "_owner"))) continue;
                if (bool(it, "cancelled")) throw ApiError.rule("Este artículo está anulado");
                JsonArray out = new JsonArray();
                out.add(itemCard(it));
                return out;
            }
        }
        throw ApiError.notFound("No hay ninguna tarjeta para ese número");
    }

    // ---- seeded purchase history --------------------------------------------------------------

    /**
     * A confirmed purchase from seed.json: items in the lock body's form, built without the
     * "not in the past" rules, then confirmed as if paid by card.
     */
    private void seedCart(JsonObject s) {
        JsonObject facility = store.requireFacility(str(s, "facility_code"));
        JsonObject owner = store.person(str(s, "_owner"));
        String code = str(s, "cart_code");
        JsonObject cart = obj("cart_code", code, "facility_code", str(facility, "code"), "facility_name", str(facility, "name"),
                "date", str(s, "date"), "status", PENDING, "cancelled", false, "confirmation_completed", false, "total", 0.0,
                "items", new JsonArray(), "_owner", store.code(owner), "_menu_code", str(s, "_menu_code"),
                "_created", System.currentTimeMillis(), "_transactions", new JsonArray());
        for (JsonElement e : list(s, "items")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject it = itemShape(in);
            it.addProperty("cart_item_code", store.newCode("ITEM"));
            it.addProperty("cart_code", code);
            it.addProperty("facility_code", str(facility, "code"));
            it.addProperty("facility_name", str(facility, "name"));
            it.add("session_token", JsonNull.INSTANCE);
            it.add("person_firstname", Json.el(str(owner, "firstname")));
            it.add("person_lastname", Json.el(str(owner, "lastname")));
            it.addProperty("confirmation_status", 1);
            it.add("_person", Json.el(store.code(owner)));
            it.addProperty("_price", dbl(in, "initial_amount", 0));
            list(cart, "items").add(it);
        }
        carts.put(code, cart);
        finish(cart, "PM_CARD", "Tarjeta de crédito", 8, total(cart), false);
    }
}
