// Stand-in for the app's web server (CronosWebApi, the REST server behind I2AAPI): HTTP side and routing.
package es.i2a.cronos.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's REST server. It listens on 127.0.0.1 only, serves every
 * call of I2AAPI under any path prefix that ends in {@code CronosWebApi/api/} (the app joins
 * URL_SERVICES + "CronosWebApi/api/"), plus the facility normative page and a card payment page.
 * State lives in memory per instance and is seeded from seed.json each time.
 */
public final class StubServer {

    /** Seed file used when none is given, relative to the working directory, the project's root. */
    public static final String DEFAULT_SEED = "stubs/data/seed.json";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Store store;
    private final Carts carts;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Binds 127.0.0.1:port (0 = any free port) and seeds from stubs/data/seed.json. */
    public StubServer(int port) {
        this(port, null);
    }

    /** Binds 127.0.0.1:port (0 = any free port) and seeds from the given file (null = default). */
    public StubServer(int port, File seedFile) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store = new Store(readSeed(seedFile), baseUrl);
        carts = new Carts(store);
        store.carts = carts;
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        defineRoutes();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The root that URL_SERVICES stands for, e.g. http://127.0.0.1:PORT/ (the API is under CronosWebApi/api/). */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The billing stand-in answers paid (/pagook) only after a test calls this with true. */
    public void setCardPaymentPaid(boolean paid) {
        synchronized (store) {
            carts.cardPaymentPaid = paid;
        }
    }

    /** The last code "sent" by e-mail or SMS to a person (login identifier, e-mail or person code), or null. */
    public String lastVerificationCode(String personIdentifier) {
        synchronized (store) {
            return store.lastVerificationCode(personIdentifier);
        }
    }

    /** The temporary password "sent" by the last password recovery of that person, or null. */
    public String lastRecoveryPassword(String personIdentifier) {
        synchronized (store) {
            return store.lastRecoveryPassword(personIdentifier);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        String seed = System.getProperty("stub.seed");
        StubServer s = new StubServer(port, seed == null ? null : new File(seed));
        s.start();
        System.out.println("Cronos stub server on " + s.getBaseUrl() + "CronosWebApi/api/");
        Thread.currentThread().join();
    }

    // ---- seed ---------------------------------------------------------------------------------

    private static String readSeed(File seedFile) {
        try {
            if (seedFile != null) return Files.readString(seedFile.toPath(), StandardCharsets.UTF_8);
            File def = new File(DEFAULT_SEED);
            if (def.isFile()) return Files.readString(def.toPath(), StandardCharsets.UTF_8);
            for (String res : new String[]{"/seed.json", "/stubs/data/seed.json", "/data/seed.json"}) {
                try (InputStream in = StubServer.class.getResourceAsStream(res)) {
                    if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("seed.json not found: give its File, run from the project's root or put it on the class path");
    }

    // ---- routing ------------------------------------------------------------------------------

    /** What a handler sees of a request. */
    static final class Req {
        final String method;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query;
        final JsonObject body;
        /** extern_system_code when the path carries extern/{code}/ (the other system), else null. */
        final String system;

        Req(String method, Map<String, String> query, JsonObject body, String system) {
            this.method = method;
            this.query = query;
            this.body = body;
            this.system = system;
        }

        String p(int i) {
            return params.get(i);
        }

        /** The session_token query parameter; absent and empty are the same (anonymous). */
        String token() {
            return query.getOrDefault("session_token", "");
        }

        String q(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : v;
        }
    }

    interface Handler {
        Object handle(Req r);
    }

    /** An HTML answer (normative page, payment pages). */
    record Html(int status, String html) {
    }

    /** A 302 answer with a small HTML body. */
    record Redirect(String location) {
    }

    private record Route(String method, String[] parts, boolean sixDigitDates, Handler handler) {
        int literals() {
            int n = 0;
            for (String p : parts) if (!p.equals("{}")) n++;
            return n;
        }
    }

    private void get(String path, Handler h) {
        routes.add(new Route("GET", path.split("/"), false, h));
    }

    /** GET whose answer the app parses with yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ. */
    private void get6(String path, Handler h) {
        routes.add(new Route("GET", path.split("/"), true, h));
    }

    private void post(String path, Handler h) {
        routes.add(new Route("POST", path.split("/"), false, h));
    }

    private void post6(String path, Handler h) {
        routes.add(new Route("POST", path.split("/"), true, h));
    }

    private void delete(String path, Handler h) {
        routes.add(new Route("DELETE", path.split("/"), false, h));
    }

    private void defineRoutes() {
        Store s = store;
        Carts c = carts;
        // Bootstrap and navigation
        get("locales", r -> s.locales());
        get("v11/services", r -> s.services());
        get("v4/navigation/menus/{}", r -> s.menu(r, r.p(0)));
        get("v11/navigation/pinnedmenus", s::pinnedMenus);
        get("v8/navigation/sections/home", r -> s.sections(r, 2, null, null, null));
        get("v8/navigation/sections/home/facilitycode/{}", r -> s.sections(r, 2, null, r.p(0), null));
        get("v8/navigation/sections/home/facilitycode/{}/menutype/{}", r -> s.sections(r, 2, null, r.p(0), r.p(1)));
        get("v8/navigation/sections/home/menucode/{}/facilitycode/{}/menutype/{}", r -> s.sections(r, 2, r.p(0), r.p(1), r.p(2)));
        get("v8/navigation/sections/home/menucode/{}", r -> s.sections(r, 2, r.p(0), null, null));
        get("v8/navigation/sections/home/menucode/{}/facilitycode/{}", r -> s.sections(r, 2, r.p(0), r.p(1), null));
        get("v8/navigation/sections/account", r -> s.sections(r, 3, null, null, null));
        get("v8/navigation/sections/account/menucode/{}", r -> s.sections(r, 3, r.p(0), null, null));
        get("v8/navigation/sections/login", r -> s.sections(r, 1, null, null, null));
        get("v8/navigation/sections/login/menucode/{}", r -> s.sections(r, 1, r.p(0), null, null));

        // Facilities and favourites
        get("v4/facilities/menucode/{}", r -> s.facilities(r, r.p(0), null, null, null, false));
        get("v4/facilities/menucode/{}/date/{}/available", r -> s.facilities(r, r.p(0), null, r.p(1), null, false));
        get("v9/facilities/menucode/{}/date/{}/fromhour/{}/available", r -> s.facilities(r, r.p(0), null, r.p(1), r.p(2), false));
        get("v4/facilities/menucode/{}/activitycode/{}", r -> s.facilities(r, r.p(0), r.p(1), null, null, false));
        get("v4/facilities/menucode/{}/activitycode/{}/date/{}/available", r -> s.facilities(r, r.p(0), r.p(1), r.p(2), null, false));
        get("v9/facilities/menucode/{}/activitycode/{}/date/{}/fromhour/{}/available", r -> s.facilities(r, r.p(0), r.p(1), r.p(2), r.p(3), false));
        get("v13/facilities/menucode/{}/onlyfavorites", r -> s.facilities(r, r.p(0), null, null, null, true));
        get("v13/facilities/menucode/{}/onlyfavorites/date/{}/available", r -> s.facilities(r, r.p(0), null, r.p(1), null, true));
        get("v13/facilities/menucode/{}/onlyfavorites/date/{}/fromhour/{}/available", r -> s.facilities(r, r.p(0), null, r.p(1), r.p(2), true));
        get("v13/facilities/menucode/{}/onlyfavorites/activitycode/{}", r -> s.facilities(r, r.p(0), r.p(1), null, null, true));
        get("v13/facilities/menucode/{}/onlyfavorites/activitycode/{}/date/{}/available", r -> s.facilities(r, r.p(0), r.p(1), r.p(2), null, true));
        get("v13/facilities/menucode/{}/onlyfavorites/activitycode/{}/date/{}/fromhour/{}/available", r -> s.facilities(r, r.p(0), r.p(1), r.p(2), r.p(3), true));
        get("v8/facilities/{}", r -> s.facility(r, r.p(0), null));
        get("v8/facilities/{}/menucode/{}", r -> s.facility(r, r.p(0), r.p(1)));
        get("v8/facilities/{}/menucode/{}/normative", r -> s.normative(r, r.p(0), r.p(1)));
        post("v13/facilities/{}/setfavorite", r -> s.setFavorite(r, r.p(0), true));
        post("v13/facilities/{}/unsetfavorite", r -> s.setFavorite(r, r.p(0), false));

        // Account and authentication
        post("v1/account/login", s::login);
        post("v11/account/requestverificationlogin", s::requestVerificationLogin);
        post("v8/account/signup", s::signup);
        post("v8/account/recoverypassword", s::recoveryPassword);
        post("v8/account/refreshtoken", s::refreshToken);
        post("v8/account/associateaccount/{}", r -> s.associateAccount(r, r.p(0)));
        delete("v8/account/disassociateaccount/{}", r -> s.disassociateAccount(r, r.p(0)));
        get("v11/account/credentials/{}", r -> s.credential(r, r.p(0)));
        post("v11/account/credentials/changepassword", s::changePassword);
        post("v11/services/requestverification/menucode/{}", r -> s.requestVerification(r, r.p(0)));
        post("v11/services/confirmverification", s::confirmVerification);

        // Person
        post6("v11/person/data/search", s::personSearch);
        post("v11/person/updateemail/menucode/{}", r -> s.updateEmail(r, r.p(0)));
        post("v11/person/updatemobilephonenumber/menucode/{}", r -> s.updateMobile(r, r.p(0)));
        get6("v13/person/consents/{}", r -> s.consent(r, r.p(0)));
        get6("v13/person/consents/linkupcode/{}/consenttypecode/{}", r -> s.consentByType(r, r.p(0), r.p(1)));
        post6("v13/person/consents", s::consentUpdate);
        get6("v9/person/wallets/menucode/{}", r -> s.wallets(r, r.p(0)));
        get("v8/person/penalties/menucode/{}", r -> s.penalties(r, r.p(0)));
        get("v8/person/penalties/{}", r -> s.penalty(r, r.p(0)));
        get6("v13/person/notifications/menucode/{}", r -> s.notifications(r, r.p(0)));
        get("v13/person/notifications/unread/count", s::unreadNotificationCount);
        get6("v13/person/notifications/{}", r -> s.notification(r, r.p(0)));

        // Catalogues
        get("v8/walletrecharge/types/facilitycode/{}/menucode/{}", r -> s.catalogue("wallet_recharge_types", r.p(0), r.p(1), null));
        get("v8/entrytickets/types/facilitycode/{}/menucode/{}", r -> s.catalogue("entry_ticket_types", r.p(0), r.p(1), null));
        get("v8/entrytickets/types/facilitycode/{}/menucode/{}/activitycode/{}", r -> s.catalogue("entry_ticket_types", r.p(0), r.p(1), r.p(2)));
        get("v8/bonustickets/types/facilitycode/{}/menucode/{}", r -> s.catalogue("bonus_ticket_types", r.p(0), r.p(1), null));
        get("v13/bonustickets/types/facilitycode/{}/menucode/{}/activitycode/{}", r -> s.catalogue("bonus_ticket_types", r.p(0), r.p(1), r.p(2)));
        get("v8/seasontickets/types/facilitycode/{}/menucode/{}", r -> s.catalogue("season_ticket_types", r.p(0), r.p(1), null));
        get("v13/seasontickets/types/facilitycode/{}/menucode/{}/activitycode/{}", r -> s.catalogue("season_ticket_types", r.p(0), r.p(1), r.p(2)));
        get("v8/school/courses/facilitycode/{}/menucode/{}", r -> s.catalogue("courses", r.p(0), r.p(1), null));
        get("v8/school/courses/facilitycode/{}/menucode/{}/activitycode/{}", r -> s.catalogue("courses", r.p(0), r.p(1), r.p(2)));
        get("v8/accesscontrol/capacitylist/facilitycode/{}/menucode/{}", r -> s.capacities(r.p(0), r.p(1)));
        get("v8/reservations/types/facilitycode/{}/menucode/{}", r -> c.reservationTypes(r.p(0), r.p(1), null));
        get("v8/reservations/types/facilitycode/{}/menucode/{}/activitycode/{}", r -> c.reservationTypes(r.p(0), r.p(1), r.p(2)));
        get("v8/reservations/types/{}/date/{}/facilitycode/{}/menucode/{}", r -> c.reservationType(r.p(0), r.p(1), r.p(2), r.p(3)));
        get("v8/events/enclosures/facilitycode/{}/menucode/{}/date/{}", r -> c.enclosures(r.p(0), r.p(1), null, r.p(2), false));
        get("v8/events/enclosures/facilitycode/{}/menucode/{}/activitycode/{}/date/{}", r -> c.enclosures(r.p(0), r.p(1), r.p(2), r.p(3), false));
        get("v8/events/enclosures/facilitycode/{}/menucode/{}/date/{}/available", r -> c.enclosures(r.p(0), r.p(1), null, r.p(2), true));
        get("v8/events/enclosures/facilitycode/{}/menucode/{}/activitycode/{}/date/{}/available", r -> c.enclosures(r.p(0), r.p(1), r.p(2), r.p(3), true));
        get("v8/events/sessions/{}/facilitycode/{}/menucode/{}", r -> c.session(r.p(0), r.p(1), r.p(2)));
        get("v8/events/zones/{}/sessioncode/{}/facilitycode/{}/menucode/{}", r -> c.zone(r.p(0), r.p(1), r.p(2), r.p(3)));

        // Access control
        get6("v8/accesscontrol/cards/menucode/{}", r -> c.cards(r, r.p(0)));
        get6("v7/accesscontrol/cards/entryticketnumber/{}", r -> c.cardsByNumber(r, "entry_ticket_number", r.p(0)));
        get6("v7/accesscontrol/cards/reservationcode/{}", r -> c.cardsByNumber(r, "reservation_code", r.p(0)));
        get6("v7/accesscontrol/cards/eventreservationnumber/{}", r -> c.cardsByNumber(r, "event_reservation_number", r.p(0)));
        get("v8/accesscontrol/loggedaccesses/menucode/{}", r -> s.loggedAccesses(r, r.p(0)));

        // Competition
        get("v8/competition/groups/{}/facilitycode/{}/menucode/{}", r -> s.group(r.p(0), r.p(1), r.p(2)));
        get("v8/competition/groups/facilitycode/{}/menucode/{}", r -> s.groups(r, r.p(0), r.p(1), null));
        get("v8/competition/groups/facilitycode/{}/menucode/{}/activitycode/{}", r -> s.groups(r, r.p(0), r.p(1), r.p(2)));
        get("v8/competition/matches/groupcode/{}/facilitycode/{}/menucode/{}", r -> s.matches(r.p(0), r.p(1), r.p(2)));
        get("v8/competition/classifications/{}/groupcode/{}/facilitycode/{}/menucode/{}", r -> s.classification(r.p(0), r.p(1), r.p(2), r.p(3)));

        // Carts
        post("v8/carts/walletrecharges/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.WALLET_RECHARGE, r.p(0), r.p(1)));
        post("v8/carts/entrytickets/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.ENTRY_TICKET, r.p(0), r.p(1)));
        post("v8/carts/bonustickets/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.BONUS_TICKET, r.p(0), r.p(1)));
        post("v8/carts/seasontickets/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.SEASON_TICKET, r.p(0), r.p(1)));
        post("v8/carts/reservations/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.RESERVATION, r.p(0), r.p(1)));
        post("v8/carts/events/lock/facilitycode/{}/menucode/{}", r -> c.lock(r, Carts.EVENT, r.p(0), r.p(1)));
        get("v8/carts/menucode/{}", r -> c.carts(r, r.p(0)));
        get("v8/carts/{}", r -> c.cart(r, r.p(0)));
        post("v8/carts/confirm", c::confirm);
        post("v8/carts/cancel/{}", r -> c.cancel(r.p(0)));
        post("v8/carts/refund/{}", r -> c.refund(r.p(0)));
        post("v8/carts/items/cancel/{}/{}", r -> c.cancelItem(r.p(0), r.p(1)));
        post("v8/carts/items/refund/{}/{}", r -> c.refundItem(r.p(0), r.p(1)));
        post("v10/carts/items/applybonusticketdiscount/{}/{}", r -> c.applyBonus(r.p(0), r.p(1)));
        post("v10/carts/items/undoapplybonusticketdiscount/{}", r -> c.undoBonus(r.p(0)));
        get("v8/carts/items/entrytickets/menucode/{}", r -> c.purchasedItems(r, Carts.ENTRY_TICKET));
        get("v8/carts/items/bonustickets/menucode/{}", r -> c.purchasedItems(r, Carts.BONUS_TICKET));
        get("v8/carts/items/seasontickets/menucode/{}", r -> c.purchasedItems(r, Carts.SEASON_TICKET));
        get("v8/carts/items/reservations/menucode/{}", r -> c.purchasedItems(r, Carts.RESERVATION));
        get("v8/carts/items/events/menucode/{}", r -> c.purchasedItems(r, Carts.EVENT));
    }

    /** Best match: same method and length, literals equal; the route with most literal segments wins. */
    private Route find(String method, List<String> segs, List<String> params) {
        Route best = null;
        for (Route rt : routes) {
            if (!rt.method.equals(method) || rt.parts.length != segs.size()) continue;
            boolean ok = true;
            for (int i = 0; i < rt.parts.length && ok; i++) {
                ok = rt.parts[i].equals("{}") || rt.parts[i].equals(segs.get(i));
            }
            if (ok && (best == null || rt.literals() > best.literals())) best = rt;
        }
        if (best != null) {
            for (int i = 0; i < best.parts.length; i++) if (best.parts[i].equals("{}")) params.add(segs.get(i));
        }
        return best;
    }

    private boolean pathExists(List<String> segs) {
        for (Route rt : routes) {
            if (rt.parts.length != segs.size()) continue;
            boolean ok = true;
            for (int i = 0; i < rt.parts.length && ok; i++) ok = rt.parts[i].equals("{}") || rt.parts[i].equals(segs.get(i));
            if (ok) return true;
        }
        return false;
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            byte[] raw = ex.getRequestBody().readAllBytes();
            List<String> all = new ArrayList<>();
            for (String seg : ex.getRequestURI().getRawPath().split("/")) {
                if (!seg.isEmpty()) all.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

            // The API path starts at the first version segment (v1, v8, …) or at "locales"; what
            // comes before it (CronosWebApi/api, api/, extern/{code}/…) is the base URL's path.
            int start = -1;
            for (int i = 0; i < all.size() && start < 0; i++) {
                if (all.get(i).matches("v\\d+") || all.get(i).equals("locales")) start = i;
            }
            if (start < 0) {
                servePage(ex, method, all, query);
                return;
            }
            List<String> prefix = all.subList(0, start);
            List<String> segs = all.subList(start, all.size());
            String system = null;
            int ext = prefix.indexOf("extern");
            if (ext >= 0 && ext + 1 < prefix.size()) system = prefix.get(ext + 1);

            List<String> params = new ArrayList<>();
            Route route = find(method, segs, params);
            if (route == null) {
                if (pathExists(segs)) throw new ApiError(405, 1005, "Método no permitido: " + method);
                throw ApiError.notFound("Recurso no encontrado: " + String.join("/", segs));
            }
            JsonObject body = new JsonObject();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    JsonElement parsed = JsonParser.parseString(text);
                    if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
                    else throw ApiError.badRequest("El cuerpo de la petición no es válido");
                } catch (com.google.gson.JsonParseException e) {
                    throw ApiError.badRequest("El cuerpo de la petición no es un JSON válido");
                }
            }
            Req req = new Req(method, query, body, system);
            req.params.addAll(params);
            Object out;
            synchronized (store) {
                carts.expirePending();
                out = route.handler.handle(req);
            }
            if (out == null) {
                send(ex, 204, null, null);
            } else if (out instanceof Html h) {
                send(ex, h.status(), "text/html; charset=utf-8", h.html());
            } else if (out instanceof Redirect rd) {
                redirect(ex, rd.location());
            } else {
                JsonElement json = (JsonElement) out;
                if (route.sixDigitDates) Json.toSixDigitDates(json);
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(json));
            }
        } catch (ApiError e) {
            sendError(ex, e.status, e.code, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, 1500, "Error interno del servidor: " + e);
        } finally {
            ex.close();
        }
    }

    /** Pages outside the API: the card payment stand-in and its /pagook and /pagoerror ends. */
    private void servePage(HttpExchange ex, String method, List<String> segs, Map<String, String> query) throws IOException {
        int pay = segs.indexOf("pay");
        String last = segs.isEmpty() ? "" : segs.get(segs.size() - 1).toLowerCase();
        if (pay >= 0 && pay + 1 < segs.size()) {
            Object out;
            synchronized (store) {
                out = carts.paymentPage(segs.get(pay + 1));
            }
            if (out instanceof Redirect rd) redirect(ex, rd.location());
            else send(ex, ((Html) out).status(), "text/html; charset=utf-8", ((Html) out).html());
        } else if (last.equals("pagook") || last.equals("pagoerror")) {
            boolean ok = last.equals("pagook");
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pago</title></head><body><p>"
                    + (ok ? "Pago realizado" : "Pago no realizado") + " (" + Store.escape(query.getOrDefault("cart_code", "")) + ")</p></body></html>");
        } else {
            send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>No encontrado</p></body></html>");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void sendError(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject err = Json.obj("error_code", code, "message", message);
        send(ex, status, "application/json; charset=utf-8", gson.toJson(err));
    }

    private void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url="
                + Store.escape(location) + "\"></head><body><a href=\"" + Store.escape(location) + "\">Continuar</a></body></html>";
        send(ex, 302, "text/html; charset=utf-8", html);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public String toString() {
        return "StubServer" + Arrays.asList(baseUrl);
    }
}
