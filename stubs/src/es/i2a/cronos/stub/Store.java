// Stand-in for the app's web server (CronosWebApi): in-memory state and rules for accounts, persons,
// navigation, facilities, catalogues, access control and competitions. Carts and inventory are in Carts.
package es.i2a.cronos.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static es.i2a.cronos.stub.Json.bool;
import static es.i2a.cronos.stub.Json.clean;
import static es.i2a.cronos.stub.Json.cleanObj;
import static es.i2a.cronos.stub.Json.integer;
import static es.i2a.cronos.stub.Json.list;
import static es.i2a.cronos.stub.Json.o;
import static es.i2a.cronos.stub.Json.obj;
import static es.i2a.cronos.stub.Json.str;

/**
 * All state of one server instance, seeded from seed.json. Seed objects hold the fields of the
 * app's models as they are sent, plus the stub's own bookkeeping under keys starting with "_"
 * (never sent). Callers hold the instance's lock (StubServer synchronizes on it).
 */
final class Store {

    static final String SESSION_EXPIRED = "La sesión ha caducado o no es válida. Vuelve a iniciar sesión.";

    final String baseUrl;
    final JsonObject seed;
    Carts carts;

    /** A session token: whose it is and which system issued it (null = this server's main system). */
    record Session(String token, String person, String system) {
    }

    /** A code "sent" by e-mail or SMS: login second step (type 2) or contact verification (type 3). */
    static final class Challenge {
        String code;
        String token;
        String person;
        int type;
        int method;
        String contact;
        int number;
        boolean used;
    }

    /** A person's link to an account on another system. */
    record Link(String person, String system, String externToken, String provider) {
    }

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Challenge> challenges = new LinkedHashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, String> lastRecovery = new HashMap<>();
    final List<Link> links = new ArrayList<>();
    private final Random random = new Random();
    private int sequence = 1000;

    Store(String seedText, String baseUrl) {
        this.baseUrl = baseUrl;
        this.seed = JsonParser.parseString(substitute(seedText, baseUrl)).getAsJsonObject();
    }

    /** ${base_url} becomes this server's root; ${date+N} / ${date-N} become yyyy-MM-dd relative to today. */
    private static String substitute(String text, String baseUrl) {
        String t = text.replace("${base_url}", baseUrl);
        Matcher m = Pattern.compile("\\$\\{date([+-]\\d+)?}").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            m.appendReplacement(sb, LocalDate.now().plusDays(days).toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- lookups ------------------------------------------------------------------------------

    JsonArray all(String key) {
        JsonElement e = seed.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            seed.add(key, e);
        }
        return e.getAsJsonArray();
    }

    static JsonObject find(JsonArray a, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : a) {
            if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject person(String code) {
        return find(all("persons"), "person_code", code);
    }

    JsonObject facilityData(String code) {
        return find(all("facilities"), "code", code);
    }

    JsonObject menuData(String code) {
        return find(all("menus"), "menu_code", code);
    }

    JsonObject requireFacility(String code) {
        JsonObject f = facilityData(code);
        if (f == null) throw ApiError.notFound("La instalación no existe");
        return f;
    }

    JsonObject requireMenu(String code) {
        JsonObject m = menuData(code);
        if (m == null) throw ApiError.notFound("El menú no existe");
        return m;
    }

    /** The menu, which must offer the facility. */
    JsonObject requireMenuOf(String facility, String menu) {
        requireFacility(facility);
        JsonObject m = requireMenu(menu);
        if (!Json.contains(list(m, "_facility_codes"), facility)) {
            throw ApiError.notFound("La instalación no ofrece este servicio");
        }
        return m;
    }

    JsonObject provider(String code) {
        return find(all("authentication_providers"), "authentication_provider_code", code);
    }

    JsonObject externSystem(String code) {
        return find(all("extern_systems"), "extern_system_code", code);
    }

    String companyName(String code) {
        JsonObject c = find(all("companies"), "company_code", code);
        return c == null ? code : str(c, "company_name");
    }

    int next() {
        return ++sequence;
    }

    String newCode(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- sessions -----------------------------------------------------------------------------

    String issueToken(String person, String system) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(token, person, system));
        return token;
    }

    /** The person of a token; an empty token is anonymous (null); an unknown one is refused. */
    JsonObject personOrNull(String token) {
        if (token == null || token.isEmpty()) return null;
        Session s = sessions.get(token);
        if (s == null) throw ApiError.unauthorized(SESSION_EXPIRED);
        return person(s.person());
    }

    JsonObject personOrNull(StubServer.Req r) {
        return personOrNull(r.token());
    }

    /** The person of a token; anonymous or unknown tokens are refused. */
    JsonObject personOf(String token) {
        JsonObject p = personOrNull(token);
        if (p == null) throw ApiError.unauthorized("Debes iniciar sesión para continuar.");
        return p;
    }

    JsonObject personOf(StubServer.Req r) {
        return personOf(r.token());
    }

    String code(JsonObject person) {
        return person == null ? null : str(person, "person_code");
    }

    /** Persons a person may act for: itself plus its authorized profiles. */
    boolean mayActFor(JsonObject owner, String personCode) {
        return code(owner).equals(personCode) || Json.contains(list(owner, "_authorized"), personCode);
    }

    // ---- views of persons and accounts --------------------------------------------------------

    JsonObject personView(JsonObject p, String token) {
        JsonObject v = cleanObj(p);
        v.add("session_token", Json.el(token));
        return v;
    }

    JsonObject profileView(JsonObject p, String token, JsonObject credential) {
        JsonObject prov = credential == null ? null : provider(str(credential, "authentication_provider_code"));
        return obj("session_token", token,
                "identifier", credential == null ? Json.str(o(p, "email"), "email") : str(credential, "identifier"),
                "authentication_provider_code", credential == null ? null : str(credential, "authentication_provider_code"),
                "authentication_type", prov == null ? null : integer(prov, "authentication_type", 1),
                "person_firstname", str(p, "firstname"),
                "person_lastname", str(p, "lastname"),
                "avatar", str(p, "avatar"),
                "avatar_color", str(p, "avatar_color"));
    }

    /** A full Account: own profile with a new token, and one new token per authorized profile. */
    JsonObject account(JsonObject p, JsonObject credential, String system) {
        String token = issueToken(code(p), system);
        JsonArray authorized = new JsonArray();
        for (JsonElement e : list(p, "_authorized")) {
            JsonObject other = person(e.getAsString());
            if (other == null) continue;
            JsonObject otherCred = list(other, "_credentials").isEmpty() ? null : list(other, "_credentials").get(0).getAsJsonObject();
            authorized.add(profileView(other, issueToken(code(other), system), otherCred));
        }
        return obj("profile", profileView(p, token, credential), "authorized_profiles", authorized, "verification", null);
    }

    /** The Account of an existing session (refresh token, associate account): no new token. */
    JsonObject accountOfSession(Session s) {
        JsonObject p = person(s.person());
        JsonArray creds = list(p, "_credentials");
        JsonObject cred = creds.isEmpty() ? null : creds.get(0).getAsJsonObject();
        JsonArray authorized = new JsonArray();
        for (JsonElement e : list(p, "_authorized")) {
            JsonObject other = person(e.getAsString());
            if (other == null) continue;
            JsonArray oc = list(other, "_credentials");
            authorized.add(profileView(other, issueToken(code(other), s.system()), oc.isEmpty() ? null : oc.get(0).getAsJsonObject()));
        }
        return obj("profile", profileView(p, s.token(), cred), "authorized_profiles", authorized, "verification", null);
    }

    // ---- login, verification, signup, passwords ------------------------------------------------

    private JsonObject credentialFor(String identifier, String providerCode, String system) {
        if (identifier == null || identifier.isBlank()) throw ApiError.badRequest("Indica el identificador");
        for (JsonElement pe : all("persons")) {
            JsonObject p = pe.getAsJsonObject();
            JsonArray systems = list(p, "_systems");
            String sys = system == null ? "MAIN" : system;
            if (!systems.isEmpty() && !Json.contains(systems, sys)) continue;
            for (JsonElement ce : list(p, "_credentials")) {
                JsonObject c = ce.getAsJsonObject();
                boolean sameProvider = providerCode == null || providerCode.equals(str(c, "authentication_provider_code"));
                if (sameProvider && identifier.trim().equalsIgnoreCase(str(c, "identifier"))) return c;
            }
        }
        return null;
    }

    private JsonObject personOfCredential(JsonObject credential) {
        for (JsonElement pe : all("persons")) {
            for (JsonElement ce : list(pe.getAsJsonObject(), "_credentials")) {
                if (ce == credential) return pe.getAsJsonObject();
            }
        }
        return null;
    }

    /** Identifier and password must match; the same message for both, as a real server would. */
    private JsonObject checkCredentials(JsonObject body, String system) {
        String identifier = str(body, "identifier");
        String password = str(body, "password");
        if (password == null || password.isEmpty()) throw ApiError.badRequest("Indica la contraseña");
        JsonObject c = credentialFor(identifier, str(body, "authentication_provider_code"), system);
        if (c == null || !password.equals(str(c, "password"))) {
            throw ApiError.unauthorized("El usuario o la contraseña no son correctos");
        }
        return c;
    }

    private Challenge newChallenge(JsonObject p, int type, int method, String contact) {
        // A new challenge of the same kind replaces the pending ones of that person.
        for (Challenge c : challenges.values()) {
            if (c.person.equals(code(p)) && c.type == type) c.used = true;
        }
        Challenge c = new Challenge();
        c.code = newCode("VER");
        c.token = UUID.randomUUID().toString();
        c.person = code(p);
        c.type = type;
        c.method = method;
        c.contact = contact;
        c.number = 100000 + random.nextInt(900000);
        challenges.put(c.code, c);
        lastCodes.put(code(p), String.valueOf(c.number));
        return c;
    }

    private JsonObject challengeView(Challenge c) {
        return obj("verification_code", c.code, "session_token", c.token, "person_code", c.person,
                "verification_type", c.type, "verification_method", c.method,
                "email", c.method == 1 ? c.contact : null,
                "mobile_phone_number", c.method == 2 ? c.contact : null,
                "verification_number", null);
    }

    private Challenge loginChallenge(JsonObject p) {
        String how = str(p, "_two_step");
        int method = "sms".equalsIgnoreCase(how) ? 2 : 1;
        String contact = method == 1 ? str(o(p, "email"), "email") : str(o(p, "mobile_phone_number"), "mobile_phone_number");
        return newChallenge(p, 2, method, contact);
    }

    JsonElement login(StubServer.Req r) {
        JsonObject b = r.body;
        if (str(b, "identifier") == null && str(b, "password") == null && str(b, "authentication_token") == null) {
            // Guest access: an empty Login.
            if (!bool(o(seed, "service"), "allow_guest")) throw ApiError.forbidden("El acceso como invitado no está permitido");
            return obj("profile", null, "authorized_profiles", null, "verification", null);
        }
        JsonObject cred = checkCredentials(b, r.system);
        JsonObject p = personOfCredential(cred);
        if (str(p, "_two_step") != null) {
            JsonObject v = o(b, "verification");
            if (v == null || v.get("verification_number") == null || v.get("verification_number").isJsonNull()) {
                return obj("profile", null, "authorized_profiles", null, "verification", challengeView(loginChallenge(p)));
            }
            Challenge c = challenges.get(str(v, "verification_code"));
            boolean ok = c != null && !c.used && c.type == 2 && c.person.equals(code(p))
                    && c.token.equals(str(v, "session_token")) && c.number == integer(v, "verification_number", -1);
            if (!ok) throw ApiError.unauthorized("El código de verificación no es correcto o ha caducado");
            c.used = true;
        }
        return account(p, cred, r.system);
    }

    JsonElement requestVerificationLogin(StubServer.Req r) {
        JsonObject cred = checkCredentials(r.body, r.system);
        JsonObject p = personOfCredential(cred);
        if (str(p, "_two_step") == null) throw ApiError.rule("Esta cuenta no requiere verificación en dos pasos");
        return challengeView(loginChallenge(p));
    }

    String lastVerificationCode(String who) {
        JsonObject p = findPersonByAny(who);
        return p == null ? null : lastCodes.get(code(p));
    }

    String lastRecoveryPassword(String who) {
        JsonObject p = findPersonByAny(who);
        return p == null ? null : lastRecovery.get(code(p));
    }

    /** By person code, login identifier, e-mail or mobile phone number. */
    JsonObject findPersonByAny(String who) {
        if (who == null) return null;
        for (JsonElement pe : all("persons")) {
            JsonObject p = pe.getAsJsonObject();
            if (who.equals(code(p)) || who.equalsIgnoreCase(str(o(p, "email"), "email"))
                    || who.equals(str(o(p, "mobile_phone_number"), "mobile_phone_number"))) return p;
            for (JsonElement ce : list(p, "_credentials")) {
                if (who.equalsIgnoreCase(str(ce.getAsJsonObject(), "identifier"))) return p;
            }
        }
        return null;
    }

    /** Checks a password against the provider's password_policy; throws with the rule broken. */
    void checkPolicy(JsonObject provider, String password) {
        JsonObject pol = o(provider, "password_policy");
        if (password == null || password.isEmpty()) throw ApiError.badRequest("Indica la contraseña");
        if (pol == null) return;
        int len = password.length();
        int min = integer(pol, "min_password_length", 0);
        int max = integer(pol, "max_password_length", Integer.MAX_VALUE);
        if (len < min || len > max) {
            throw ApiError.rule("La contraseña debe tener entre " + min + " y " + max + " caracteres");
        }
        if (!bool(pol, "require_complexity")) return;
        int lower = 0, upper = 0, digits = 0, symbols = 0;
        for (char ch : password.toCharArray()) {
            if (Character.isLowerCase(ch)) lower++;
            else if (Character.isUpperCase(ch)) upper++;
            else if (Character.isDigit(ch)) digits++;
            else symbols++;
        }
        checkCount(pol, "lower_chars", lower, "minúsculas");
        checkCount(pol, "upper_chars", upper, "mayúsculas");
        checkCount(pol, "numbers", digits, "números");
        checkCount(pol, "symbols", symbols, "símbolos");
    }

    private static void checkCount(JsonObject pol, String what, int count, String label) {
        if (!bool(pol, "require_" + what)) return;
        int min = integer(pol, "min_" + what, 1);
        int max = integer(pol, "max_" + what, Integer.MAX_VALUE);
        if (count < min || count > max) {
            throw ApiError.rule("La contraseña debe contener al menos " + min + " " + label);
        }
    }

    JsonElement signup(StubServer.Req r) {
        JsonObject b = r.body;
        JsonObject prov = provider(str(b, "authentication_provider_code"));
        if (prov == null) throw ApiError.notFound("El proveedor de autenticación no existe");
        if (!bool(prov, "allow_signup")) throw ApiError.forbidden("Este proveedor no permite el registro");
        String email = str(b, "email");
        String identifier = str(b, "identifier", email);
        for (String k : new String[]{"password", "firstname", "lastname", "email"}) {
            if (str(b, k) == null || str(b, k).isBlank()) throw ApiError.badRequest("Falta un dato obligatorio: " + k);
        }
        if (identifier == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badRequest("El correo electrónico no es válido");
        JsonObject conf = o(prov, "signup_configuration");
        String[][] required = {{"id_document_required", "id_document"}, {"birthdate_required", "birthdate"},
                {"gender_required", "gender"}, {"address_required", "address"}, {"postal_code_required", "postal_code"},
                {"phone_number_required", "phone_number"}, {"mobile_phone_number_required", "mobile_phone_number"}};
        for (String[] rq : required) {
            if (bool(conf, rq[0]) && (b.get(rq[1]) == null || b.get(rq[1]).isJsonNull() || b.get(rq[1]).getAsString().isBlank())) {
                throw ApiError.badRequest("Falta un dato obligatorio: " + rq[1]);
            }
        }
        if (findPersonByAny(identifier.trim()) != null) throw ApiError.conflict("Ya existe una cuenta con ese identificador");
        checkPolicy(prov, str(b, "password"));

        String personCode = "P" + next();
        JsonArray creds = new JsonArray();
        creds.add(obj("credential_code", "CR" + next(), "authentication_provider_code", str(prov, "authentication_provider_code"),
                "identifier", identifier.trim(), "password", str(b, "password")));
        String mobile = str(b, "mobile_phone_number");
        JsonObject p = obj("person_code", personCode, "session_token", null,
                "firstname", str(b, "firstname").trim(), "lastname", str(b, "lastname").trim(),
                "id_document_type", b.get("id_document_type"), "id_document", str(b, "id_document"),
                "birthdate", str(b, "birthdate"), "gender", b.get("gender"),
                "address", obj("address", str(b, "address"), "postal_code", str(b, "postal_code"), "city", str(b, "city")),
                "mobile_phone_number", mobile == null ? null : obj("mobile_phone_number", mobile, "verified", false),
                "email", obj("email", email.trim(), "verified", false),
                "avatar", null, "avatar_color", "#607D8B",
                "_credentials", creds, "_authorized", new JsonArray(), "_favorites", new JsonArray());
        all("persons").add(p);
        return null;
    }

    JsonElement recoveryPassword(StubServer.Req r) {
        String providerCode = str(r.body, "authentication_provider_code");
        JsonObject prov = provider(providerCode);
        if (prov == null) throw ApiError.notFound("El proveedor de autenticación no existe");
        if (!bool(prov, "allow_recovery_password")) throw ApiError.forbidden("Este proveedor no permite recuperar la contraseña");
        JsonObject c = credentialFor(str(r.body, "identifier"), providerCode, r.system);
        if (c == null) throw ApiError.notFound("No existe ninguna cuenta con ese identificador");
        // The new temporary password is "sent by e-mail"; tests read it with lastRecoveryPassword.
        String temp = "Rec" + (100000 + random.nextInt(900000)) + "a";
        c.addProperty("password", temp);
        lastRecovery.put(code(personOfCredential(c)), temp);
        return null;
    }

    private JsonObject credentialOf(JsonObject p, String credentialCode) {
        JsonObject c = find(list(p, "_credentials"), "credential_code", credentialCode);
        if (c == null) throw ApiError.notFound("La credencial no existe");
        return c;
    }

    JsonObject credentialView(JsonObject c) {
        JsonObject prov = provider(str(c, "authentication_provider_code"));
        return obj("credential_code", str(c, "credential_code"),
                "authentication_provider_name", str(prov, "authentication_provider_name"),
                "authentication_type", integer(prov, "authentication_type", 1),
                "identifier", str(c, "identifier"),
                "allow_change_password", bool(prov, "allow_change_password"),
                "password_policy", prov == null ? null : prov.get("password_policy"));
    }

    JsonElement credential(StubServer.Req r, String credentialCode) {
        return credentialView(credentialOf(personOf(r), credentialCode));
    }

    JsonElement changePassword(StubServer.Req r) {
        JsonObject c = credentialOf(personOf(r), str(r.body, "credential_code"));
        JsonObject prov = provider(str(c, "authentication_provider_code"));
        if (!bool(prov, "allow_change_password")) throw ApiError.forbidden("Esta credencial no permite cambiar la contraseña");
        if (!str(c, "password", "").equals(str(r.body, "current_password"))) throw ApiError.rule("La contraseña actual no es correcta");
        String np = str(r.body, "new_password");
        checkPolicy(prov, np);
        c.addProperty("password", np);
        return null;
    }

    // ---- contact changes and their verification ------------------------------------------------

    private String tokenOf(StubServer.Req r) {
        return r.token().isEmpty() ? str(r.body, "session_token", "") : r.token();
    }

    JsonElement updateEmail(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        JsonObject m = requireMenu(menuCode);
        if (!bool(m, "allow_modifying_email")) throw ApiError.forbidden("Este menú no permite modificar el correo electrónico");
        String email = str(r.body, "email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badRequest("El correo electrónico no es válido");
        JsonObject current = o(p, "email");
        if (current == null || !email.trim().equalsIgnoreCase(str(current, "email"))) {
            p.add("email", obj("email", email.trim(), "verified", false));
        }
        return o(p, "email").deepCopy();
    }

    JsonElement updateMobile(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        JsonObject m = requireMenu(menuCode);
        if (!bool(m, "allow_modifying_mobile_phone_number")) throw ApiError.forbidden("Este menú no permite modificar el teléfono móvil");
        String mobile = str(r.body, "mobile_phone_number");
        if (mobile == null || !mobile.replace(" ", "").matches("\\+?\\d{9,15}")) throw ApiError.badRequest("El teléfono móvil no es válido");
        mobile = mobile.replace(" ", "");
        JsonObject current = o(p, "mobile_phone_number");
        if (current == null || !mobile.equals(str(current, "mobile_phone_number"))) {
            p.add("mobile_phone_number", obj("mobile_phone_number", mobile, "verified", false));
        }
        return o(p, "mobile_phone_number").deepCopy();
    }

    JsonElement requestVerification(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(tokenOf(r));
        JsonObject m = requireMenu(menuCode);
        int method = integer(r.body, "verification_method", 0);
        String contact;
        if (method == 1) {
            if (!bool(m, "allow_verifying_email")) throw ApiError.forbidden("Este menú no permite verificar el correo electrónico");
            contact = str(r.body, "email", str(o(p, "email"), "email"));
        } else if (method == 2) {
            if (!bool(m, "allow_verifying_mobile_phone_number")) throw ApiError.forbidden("Este menú no permite verificar el teléfono móvil");
            contact = str(r.body, "mobile_phone_number", str(o(p, "mobile_phone_number"), "mobile_phone_number"));
        } else {
            throw ApiError.badRequest("El método de verificación no es válido");
        }
        if (contact == null) throw ApiError.badRequest("No hay ningún dato de contacto que verificar");
        return challengeView(newChallenge(p, 3, method, contact));
    }

    JsonElement confirmVerification(StubServer.Req r) {
        JsonObject p = personOf(tokenOf(r));
        Challenge c = challenges.get(str(r.body, "verification_code"));
        boolean ok = c != null && !c.used && c.type == 3 && c.person.equals(code(p))
                && (str(r.body, "session_token") == null || c.token.equals(str(r.body, "session_token")))
                && c.number == integer(r.body, "verification_number", -1);
        if (!ok) throw ApiError.rule("El código de verificación no es correcto o ha caducado");
        c.used = true;
        if (c.method == 1) p.add("email", obj("email", c.contact, "verified", true));
        else p.add("mobile_phone_number", obj("mobile_phone_number", c.contact, "verified", true));
        JsonObject v = challengeView(c);
        v.add("verification_number", JsonNull.INSTANCE);
        return v;
    }

    // ---- extern systems (associated accounts) -------------------------------------------------

    JsonObject externSystemView(String code) {
        JsonObject s = externSystem(code);
        return s == null ? null : cleanObj(s);
    }

    Link linkOf(JsonObject p, String system) {
        if (p == null) return null;
        for (Link l : links) if (l.person().equals(code(p)) && l.system().equals(system)) return l;
        return null;
    }

    JsonElement refreshToken(StubServer.Req r) {
        Session s = sessions.get(r.token());
        if (s == null) throw ApiError.unauthorized(SESSION_EXPIRED);
        return accountOfSession(s);
    }

    JsonElement associateAccount(StubServer.Req r, String systemCode) {
        if (externSystem(systemCode) == null) throw ApiError.notFound("El sistema externo no existe");
        JsonObject p = personOf(r);
        Session ext = sessions.get(str(r.body, "session_token", ""));
        if (ext == null) throw ApiError.unauthorized("La sesión del sistema externo no es válida");
        links.removeIf(l -> l.person().equals(code(p)) && l.system().equals(systemCode));
        links.add(new Link(code(p), systemCode, ext.token(), str(r.body, "authentication_provider_code")));
        return accountOfSession(ext);
    }

    JsonElement disassociateAccount(StubServer.Req r, String systemCode) {
        JsonObject p = personOf(r);
        if (!links.removeIf(l -> l.person().equals(code(p)) && l.system().equals(systemCode))) {
            throw ApiError.notFound("No hay ninguna cuenta asociada con ese sistema");
        }
        return null;
    }

    JsonArray associatedAccounts(JsonObject p) {
        JsonArray a = new JsonArray();
        if (p == null) return a;
        for (Link l : links) {
            if (!l.person().equals(code(p))) continue;
            a.add(obj("extern_identity", obj("extern_session_token", l.externToken(), "extern_authentication_provider_code", l.provider()),
                    "extern_system", externSystemView(l.system())));
        }
        return a;
    }

    // ---- bootstrap and navigation -------------------------------------------------------------

    JsonElement locales() {
        return clean(all("locales"));
    }

    JsonElement services() {
        JsonObject s = cleanObj(o(seed, "service"));
        s.add("authentication_providers", clean(all("authentication_providers")));
        return s;
    }

    JsonObject menuView(JsonObject m, JsonObject p, String system) {
        JsonObject v = cleanObj(m);
        String prov = str(m, "_authentication_provider_code");
        v.add("authentication_provider", prov == null ? JsonNull.INSTANCE : cleanObj(provider(prov)));
        JsonArray fs = new JsonArray();
        for (JsonElement e : list(m, "_facility_codes")) {
            JsonObject f = facilityData(e.getAsString());
            if (f != null) fs.add(facilityView(f, p, system));
        }
        v.add("facilities", fs);
        if (v.get("activities") == null || v.get("activities").isJsonNull()) v.add("activities", new JsonArray());
        return v;
    }

    JsonElement menu(StubServer.Req r, String menuCode) {
        return menuView(requireMenu(menuCode), personOrNull(r), r.system);
    }

    JsonElement pinnedMenus(StubServer.Req r) {
        JsonObject p = personOf(r);
        JsonArray a = new JsonArray();
        for (JsonElement e : all("menus")) {
            if (bool(e.getAsJsonObject(), "_pinned")) a.add(menuView(e.getAsJsonObject(), p, r.system));
        }
        return a;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JsonElement sections(StubServer.Req r, int location, String menuCode, String facilityCode, String menuType) {
        JsonObject p = personOrNull(r);
        JsonObject facility = facilityCode == null ? null : requireFacility(facilityCode);
        if (menuCode != null) requireMenu(menuCode);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : all("sections")) {
            JsonObject s = e.getAsJsonObject();
            if (integer(s, "_location", 0) == location && same(str(s, "_menu_code"), menuCode) && same(str(s, "_facility_code"), facilityCode)) {
                found.add(s);
            }
        }
        if (found.isEmpty() && facility != null && menuCode != null) {
            // A submenu opened inside a facility falls back to the submenu's own sections.
            for (JsonElement e : all("sections")) {
                JsonObject s = e.getAsJsonObject();
                if (integer(s, "_location", 0) == location && menuCode.equals(str(s, "_menu_code")) && str(s, "_facility_code") == null) {
                    found.add(s);
                }
            }
        }
        JsonArray out = new JsonArray();
        if (found.isEmpty() && facility != null) {
            out.add(facilitySection(facility, p, r.system, menuType));
            return out;
        }
        for (JsonObject s : found) {
            if (bool(s, "_login_required") && p == null) continue;
            JsonObject v = cleanObj(s);
            JsonArray widgets = new JsonArray();
            for (JsonElement we : list(s, "widgets")) {
                JsonObject w = we.getAsJsonObject();
                if (bool(w, "_login_required") && p == null) continue;
                JsonObject wv = widgetView(w, p, r.system, menuType);
                if (integer(w, "widget_type", 0) == 4 && list(wv, "associated_accounts").isEmpty()) continue;
                widgets.add(wv);
            }
            v.add("widgets", widgets);
            out.add(v);
        }
        return out;
    }

    private JsonObject widgetView(JsonObject w, JsonObject p, String system, String menuType) {
        JsonObject v = cleanObj(w);
        if (w.has("_menu_codes")) {
            JsonArray ms = new JsonArray();
            for (JsonElement e : list(w, "_menu_codes")) {
                JsonObject m = menuData(e.getAsString());
                if (m == null || (bool(m, "_login_required") && p == null)) continue;
                if (menuType != null && !String.valueOf(integer(m, "menu_type", 0)).equals(menuType)) continue;
                ms.add(menuView(m, p, system));
            }
            v.add("menus", ms);
        }
        if (w.has("_facility_codes")) {
            JsonArray fs = new JsonArray();
            for (JsonElement e : list(w, "_facility_codes")) {
                JsonObject f = facilityData(e.getAsString());
                if (f != null) fs.add(facilityView(f, p, system));
            }
            v.add("facilities", fs);
        }
        if (integer(w, "widget_type", 0) == 4) v.add("associated_accounts", associatedAccounts(p));
        return v;
    }

    /** Sections of a facility with no seeded ones: one menus widget with the services it offers. */
    private JsonObject facilitySection(JsonObject f, JsonObject p, String system, String menuType) {
        JsonArray menus = new JsonArray();
        for (JsonElement e : all("menus")) {
            JsonObject m = e.getAsJsonObject();
            int type = integer(m, "menu_type", 0);
            if (!Json.contains(list(m, "_facility_codes"), str(f, "code"))) continue;
            if (menuType != null && !String.valueOf(type).equals(menuType)) continue;
            menus.add(menuView(m, p, system));
        }
        JsonObject widget = obj("widget_code", "W_" + str(f, "code"), "widget_name", str(f, "name"), "widget_type", 2,
                "alert_style", null, "alert_icon", null, "alert_icon_mime_type", null, "alert_title", null, "alert_message", "",
                "alert_corner_radius", null, "collection_title", "Servicios", "collection_style", 1, "collection_catalog", null,
                "collection_icon_style", 1, "collection_image_background_color", null,
                "menus", menus, "facilities", null, "associated_accounts", null);
        JsonArray widgets = new JsonArray();
        widgets.add(widget);
        return obj("section_code", "S_" + str(f, "code"), "section_name", str(f, "name"), "section_title", str(f, "name"),
                "section_description", str(f, "address"), "widgets", widgets);
    }

    // ---- facilities ---------------------------------------------------------------------------

    JsonObject facilityView(JsonObject f, JsonObject p, String system) {
        JsonObject v = cleanObj(f);
        v.addProperty("favorite", p != null && Json.contains(list(p, "_favorites"), str(f, "code")));
        v.addProperty("available", bool(f, "available"));
        String ext = str(f, "_extern_system_code");
        if (ext != null && system == null) {
            // Seen from this server, the facility belongs to another system; seen from that system
            // (a request under extern/{code}/) it is one of its own.
            v.add("extern_system", Json.el(externSystemView(ext)));
            Link l = linkOf(p, ext);
            v.add("extern_identity", l == null ? JsonNull.INSTANCE
                    : obj("extern_session_token", l.externToken(), "extern_authentication_provider_code", l.provider()));
        } else {
            v.add("extern_system", JsonNull.INSTANCE);
            v.add("extern_identity", JsonNull.INSTANCE);
        }
        return v;
    }

    JsonElement facility(StubServer.Req r, String facilityCode, String menuCode) {
        JsonObject f = requireFacility(facilityCode);
        if (menuCode != null) requireMenuOf(facilityCode, menuCode);
        return facilityView(f, personOrNull(r), r.system);
    }

    /** Whether a facility's offer for a menu includes an activity (true when the offer has no activities). */
    boolean offersActivity(String facility, String menu, String activity) {
        boolean any = false;
        for (String key : new String[]{"wallet_recharge_types", "entry_ticket_types", "bonus_ticket_types", "season_ticket_types",
                "courses", "capacities", "reservation_types", "groups"}) {
            for (JsonElement e : all(key)) {
                JsonObject x = e.getAsJsonObject();
                if (!facility.equals(str(x, "_facility_code")) || !Json.contains(list(x, "_menu_codes"), menu)) continue;
                if (str(x, "_activity_code") != null) any = true;
                if (activity.equals(str(x, "_activity_code"))) return true;
            }
        }
        for (JsonElement e : all("enclosures")) {
            JsonObject x = e.getAsJsonObject();
            if (!facility.equals(str(x, "_facility_code")) || !Json.contains(list(x, "_menu_codes"), menu)) continue;
            for (JsonElement ev : list(x, "_events")) {
                String a = str(ev.getAsJsonObject(), "_activity_code");
                if (a != null) any = true;
                if (activity.equals(a)) return true;
            }
        }
        return !any;
    }

    JsonElement facilities(StubServer.Req r, String menuCode, String activity, String date, String hour, boolean onlyFavorites) {
        JsonObject m = requireMenu(menuCode);
        JsonObject p = personOrNull(r);
        if (onlyFavorites && p == null) throw ApiError.unauthorized("Debes iniciar sesión para ver tus favoritos.");
        LocalDate day = null;
        LocalTime from = null;
        if (date != null) {
            day = Json.parseDate(date);
            if (day == null) throw ApiError.badRequest("La fecha no es válida");
        }
        if (hour != null) {
            from = Json.parseHour(hour);
            if (from == null) throw ApiError.badRequest("La hora no es válida");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list(m, "_facility_codes")) {
            JsonObject f = facilityData(e.getAsString());
            if (f == null) continue;
            String fc = str(f, "code");
            if (activity != null && !offersActivity(fc, menuCode, activity)) continue;
            if (onlyFavorites && !Json.contains(list(p, "_favorites"), fc)) continue;
            JsonObject v = facilityView(f, p, r.system);
            if (day != null && bool(f, "available")) {
                boolean free = carts.hasAvailability(fc, m, activity, day, from);
                v.addProperty("available", free);
                v.addProperty("availability", free ? null : "Sin disponibilidad para la fecha y hora seleccionadas");
            }
            out.add(v);
        }
        return out;
    }

    JsonElement setFavorite(StubServer.Req r, String facilityCode, boolean favorite) {
        JsonObject p = personOf(r);
        requireFacility(facilityCode);
        JsonArray favs = list(p, "_favorites");
        p.add("_favorites", favs);
        boolean has = Json.contains(favs, facilityCode);
        if (favorite && !has) favs.add(facilityCode);
        if (!favorite && has) {
            for (int i = favs.size() - 1; i >= 0; i--) if (favs.get(i).getAsString().equals(facilityCode)) favs.remove(i);
        }
        return null;
    }

    StubServer.Html normative(StubServer.Req r, String facilityCode, String menuCode) {
        JsonObject f = facilityData(facilityCode);
        JsonObject m = menuData(menuCode);
        if (f == null || m == null) {
            return new StubServer.Html(404, "<!DOCTYPE html><html><body><p>Normativa no encontrada</p></body></html>");
        }
        JsonObject texts = o(f, "_normative");
        String body = str(texts, menuCode, str(texts, "*", "<p>Consulta la normativa en la propia instalación.</p>"));
        return new StubServer.Html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Normativa</title></head><body><h1>" + escape(str(f, "name")) + "</h1><h2>" + escape(str(m, "menu_title"))
                + "</h2>" + body + "</body></html>");
    }

    // ---- catalogues ---------------------------------------------------------------------------

    /** Seed objects of a catalogue for a facility and menu (and activity when given). */
    List<JsonObject> offer(String key, String facility, String menu, String activity) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(key)) {
            JsonObject x = e.getAsJsonObject();
            if (facility.equals(str(x, "_facility_code")) && Json.contains(list(x, "_menu_codes"), menu)
                    && (activity == null || activity.equals(str(x, "_activity_code")))) out.add(x);
        }
        return out;
    }

    JsonElement catalogue(String key, String facility, String menu, String activity) {
        requireMenuOf(facility, menu);
        JsonArray a = new JsonArray();
        for (JsonObject x : offer(key, facility, menu, activity)) a.add(clean(x));
        return a;
    }

    JsonElement capacities(String facility, String menu) {
        requireMenuOf(facility, menu);
        JsonArray a = new JsonArray();
        for (JsonObject x : offer("capacities", facility, menu, null)) {
            JsonObject v = cleanObj(x);
            int cap = integer(x, "capacity", 0);
            int occ = integer(x, "occupancy", 0);
            v.addProperty("occupancy_percentage", cap == 0 ? 0 : Math.min(100, occ * 100 / cap));
            a.add(v);
        }
        return a;
    }

    // ---- person area --------------------------------------------------------------------------

    JsonElement personSearch(StubServer.Req r) {
        JsonObject p = personOf(tokenOf(r));
        String token = tokenOf(r);
        JsonArray creds = new JsonArray();
        for (JsonElement c : list(p, "_credentials")) creds.add(credentialView(c.getAsJsonObject()));
        JsonArray consents = new JsonArray();
        for (JsonElement t : all("consent_types")) {
            consents.add(consentView(p, str(t.getAsJsonObject(), "consent_type_code"), code(p)));
        }
        JsonArray favs = new JsonArray();
        for (JsonElement e : list(p, "_favorites")) {
            JsonObject f = facilityData(e.getAsString());
            if (f != null) favs.add(facilityView(f, p, null));
        }
        JsonObject data = obj("person", personView(p, token), "credentials", creds,
                "bank_accounts", clean(list(p, "_bank_accounts")), "age_ranges", clean(list(p, "_age_ranges")),
                "censused_validity_periods", clean(list(p, "_censused_validity_periods")),
                "large_family_validity_periods", clean(list(p, "_large_family_validity_periods")),
                "handicapped_validity_periods", clean(list(p, "_handicapped_validity_periods")),
                "levels", clean(list(p, "_levels")), "consents", consents, "favorite_facilities", favs);
        JsonArray out = new JsonArray();
        out.add(data);
        return out;
    }

    private JsonObject consentData(String personCode, String typeCode) {
        for (JsonElement e : all("consents")) {
            JsonObject c = e.getAsJsonObject();
            if (personCode.equals(str(c, "_person_code")) && typeCode.equals(str(c, "_consent_type_code"))) return c;
        }
        return null;
    }

    private JsonObject consentView(JsonObject p, String typeCode, String linkup) {
        JsonObject type = find(all("consent_types"), "consent_type_code", typeCode);
        JsonObject c = consentData(code(p), typeCode);
        JsonObject person = obj("session_token", null, "person_code", code(p), "firstname", str(p, "firstname"),
                "lastname", str(p, "lastname"), "avatar", str(p, "avatar"), "avatar_color", str(p, "avatar_color"));
        return obj("consent_code", c == null ? null : str(c, "consent_code"),
                "consent_type", cleanObj(type),
                "linkup_code", c == null ? linkup : str(c, "linkup_code"),
                "consented", c == null ? null : c.get("consented"),
                "date_time", c == null ? null : str(c, "date_time"),
                "person", person,
                "consent_logs", c == null ? new JsonArray() : clean(list(c, "consent_logs")));
    }

    JsonElement consent(StubServer.Req r, String consentCode) {
        JsonObject p = personOf(r);
        JsonObject c = find(all("consents"), "consent_code", consentCode);
        if (c == null || !code(p).equals(str(c, "_person_code"))) throw ApiError.notFound("El consentimiento no existe");
        return consentView(p, str(c, "_consent_type_code"), str(c, "linkup_code"));
    }

    JsonElement consentByType(StubServer.Req r, String linkup, String typeCode) {
        JsonObject p = personOf(r);
        if (find(all("consent_types"), "consent_type_code", typeCode) == null) throw ApiError.notFound("El tipo de consentimiento no existe");
        if (!linkup.equals(code(p))) throw ApiError.forbidden("El consentimiento no corresponde a esta persona");
        return consentView(p, typeCode, linkup);
    }

    JsonElement consentUpdate(StubServer.Req r) {
        JsonObject p = personOf(r);
        String typeCode = str(o(r.body, "consent_type"), "consent_type_code");
        JsonObject type = find(all("consent_types"), "consent_type_code", typeCode);
        if (type == null) throw ApiError.notFound("El tipo de consentimiento no existe");
        JsonElement consented = r.body.get("consented");
        if (consented == null || consented.isJsonNull()) throw ApiError.badRequest("Indica si das tu consentimiento");
        if (consented.getAsBoolean() && !"0".equals(str(type, "document_format_code"))) {
            throw ApiError.rule("Este consentimiento debe aceptarse firmando el documento en la instalación");
        }
        String linkup = str(r.body, "linkup_code", code(p));
        if (!linkup.equals(code(p))) throw ApiError.forbidden("El consentimiento no corresponde a esta persona");
        JsonObject c = consentData(code(p), typeCode);
        String now = Json.dateTime(LocalDateTime.now());
        if (c == null) {
            c = obj("consent_code", "CON" + next(), "linkup_code", linkup, "consented", null, "date_time", null,
                    "consent_logs", new JsonArray(), "_person_code", code(p), "_consent_type_code", typeCode);
            all("consents").add(c);
        }
        c.add("consented", consented);
        c.addProperty("date_time", now);
        list(c, "consent_logs").add(obj("consented", consented.getAsBoolean(), "date_time", now));
        return consentView(p, typeCode, linkup);
    }

    JsonObject walletData(String personCode, String company, boolean create) {
        for (JsonElement e : all("wallets")) {
            JsonObject w = e.getAsJsonObject();
            if (personCode.equals(str(w, "_person_code")) && company.equals(str(w, "company_code"))) return w;
        }
        if (!create) return null;
        JsonObject w = obj("company_code", company, "company_name", companyName(company), "balance", 0.0,
                "movements", new JsonArray(), "_person_code", personCode);
        all("wallets").add(w);
        return w;
    }

    /** Adds a movement (amount may be negative) and returns the new balance. */
    double walletMove(JsonObject w, double amount, String concept) {
        double balance = Json.round2(Json.dbl(w, "balance", 0) + amount);
        w.addProperty("balance", balance);
        list(w, "movements").add(obj("wallet_movement_code", "WM" + next(), "date_time", Json.dateTime(LocalDateTime.now()),
                "concept", concept, "amount", Json.round2(amount), "end_balance", balance));
        return balance;
    }

    JsonElement wallets(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        requireMenu(menuCode);
        JsonArray out = new JsonArray();
        JsonObject person = personView(p, null);
        for (JsonElement e : all("wallets")) {
            JsonObject w = e.getAsJsonObject();
            if (!code(p).equals(str(w, "_person_code"))) continue;
            JsonObject v = cleanObj(w);
            List<JsonObject> moves = new ArrayList<>();
            for (JsonElement me : list(w, "movements")) {
                JsonObject mv = me.getAsJsonObject().deepCopy();
                mv.add("person", person);
                moves.add(mv);
            }
            moves.sort(Comparator.comparing((JsonObject mv) -> str(mv, "date_time")).reversed());
            v.add("movements", Json.arr(moves));
            out.add(v);
        }
        return out;
    }

    JsonObject penaltyView(JsonObject pen, JsonObject p) {
        JsonObject v = cleanObj(pen);
        v.add("person", personView(p, null));
        v.add("item", carts.itemShape(o(pen, "item")));
        return v;
    }

    JsonElement penalties(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        requireMenu(menuCode);
        JsonArray out = new JsonArray();
        for (JsonElement e : all("penalties")) {
            if (code(p).equals(str(e.getAsJsonObject(), "_person_code"))) out.add(penaltyView(e.getAsJsonObject(), p));
        }
        return out;
    }

    JsonElement penalty(StubServer.Req r, String penaltyCode) {
        JsonObject p = personOf(r);
        JsonObject pen = find(all("penalties"), "penalty_code", penaltyCode);
        if (pen == null || !code(p).equals(str(pen, "_person_code"))) throw ApiError.notFound("La sanción no existe");
        return penaltyView(pen, p);
    }

    /** Adds a notification for a person (e.g. a confirmed purchase). */
    void notify(JsonObject p, int type, String subject, String html) {
        String now = Json.dateTime(LocalDateTime.now());
        all("notifications").add(obj("notification_code", "N" + next(), "creation_date_time", now,
                "notification_type", type, "notification_method", 1, "mobile_phone_number", null,
                "email", str(o(p, "email"), "email"), "notification_date_time", now, "subject", subject,
                "message", html, "unread", true, "_person_code", code(p)));
    }

    private List<JsonObject> notificationsOf(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all("notifications")) {
            if (code(p).equals(str(e.getAsJsonObject(), "_person_code"))) out.add(e.getAsJsonObject());
        }
        out.sort(Comparator.comparing((JsonObject n) -> str(n, "notification_date_time")).reversed());
        return out;
    }

    private JsonObject notificationView(JsonObject n, JsonObject p) {
        JsonObject v = cleanObj(n);
        v.add("person", personView(p, null));
        return v;
    }

    JsonElement notifications(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        requireMenu(menuCode);
        JsonArray out = new JsonArray();
        for (JsonObject n : notificationsOf(p)) out.add(notificationView(n, p));
        return out;
    }

    JsonElement notification(StubServer.Req r, String notificationCode) {
        JsonObject p = personOf(r);
        JsonObject n = find(all("notifications"), "notification_code", notificationCode);
        if (n == null || !code(p).equals(str(n, "_person_code"))) throw ApiError.notFound("La notificación no existe");
        n.addProperty("unread", false);
        return notificationView(n, p);
    }

    JsonElement unreadNotificationCount(StubServer.Req r) {
        JsonObject p = personOf(r);
        int count = 0;
        for (JsonObject n : notificationsOf(p)) if (bool(n, "unread")) count++;
        return new JsonPrimitive(count);
    }

    JsonElement loggedAccesses(StubServer.Req r, String menuCode) {
        JsonObject p = personOf(r);
        requireMenu(menuCode);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : all("logged_accesses")) {
            JsonObject a = e.getAsJsonObject();
            if (!code(p).equals(str(a, "_person_code"))) continue;
            JsonObject v = cleanObj(a);
            JsonObject card = find(all("cards"), "card_code", str(a, "_card_code"));
            JsonObject cv = card == null ? carts.cardShape("C-" + str(a, "reader_code"), "-", "Tarjeta", null, null) : cleanObj(card);
            cv.add("expiration", JsonNull.INSTANCE);
            cv.add("expiration_date_time", JsonNull.INSTANCE);
            v.add("card", cv);
            rows.add(v);
        }
        rows.sort(Comparator.comparing((JsonObject a) -> str(a, "date") + str(a, "hour")).reversed());
        return Json.arr(rows);
    }

    // ---- competition --------------------------------------------------------------------------

    private JsonObject groupData(String groupCode, String facility, String menu) {
        requireMenuOf(facility, menu);
        for (JsonObject g : offer("groups", facility, menu, null)) if (groupCode.equals(str(g, "group_code"))) return g;
        throw ApiError.notFound("El grupo no existe");
    }

    private JsonObject groupView(JsonObject g) {
        JsonObject v = cleanObj(g);
        JsonObject comp = find(all("competitions"), "competition_code", str(g, "_competition_code"));
        JsonObject phase = comp == null ? null : find(list(comp, "_phases"), "phase_code", str(g, "_phase_code"));
        if (phase != null) {
            JsonObject pv = cleanObj(phase);
            pv.add("competition", cleanObj(comp));
            v.add("phase", pv);
        } else {
            v.add("phase", JsonNull.INSTANCE);
        }
        return v;
    }

    JsonElement groups(StubServer.Req r, String facility, String menu, String activity) {
        requireMenuOf(facility, menu);
        JsonArray out = new JsonArray();
        for (JsonObject g : offer("groups", facility, menu, activity)) {
            JsonObject comp = find(all("competitions"), "competition_code", str(g, "_competition_code"));
            String season = comp == null ? null : str(o(comp, "season"), "season_code");
            if (r.q("season_code") != null && !r.q("season_code").equals(season)) continue;
            if (r.q("sport_code") != null && !r.q("sport_code").equals(str(g, "sport_code"))) continue;
            if (r.q("category_code") != null && !r.q("category_code").equals(str(g, "category_code"))) continue;
            out.add(groupView(g));
        }
        return out;
    }

    JsonElement group(String groupCode, String facility, String menu) {
        return groupView(groupData(groupCode, facility, menu));
    }

    private JsonObject team(String code) {
        JsonObject t = find(all("teams"), "team_code", code);
        return t == null ? null : cleanObj(t);
    }

    private List<JsonObject> matchesOf(String groupCode) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all("matches")) {
            if (groupCode.equals(str(e.getAsJsonObject(), "_group_code"))) out.add(e.getAsJsonObject());
        }
        out.sort(Comparator.comparingInt((JsonObject m) -> integer(m, "_match_date_number", 0))
                .thenComparing(m -> str(m, "hour", "")));
        return out;
    }

    JsonElement matches(String groupCode, String facility, String menu) {
        groupData(groupCode, facility, menu);
        JsonArray out = new JsonArray();
        for (JsonObject m : matchesOf(groupCode)) {
            JsonObject v = cleanObj(m);
            int n = integer(m, "_match_date_number", 0);
            v.add("match_date", obj("match_code", groupCode + "-J" + n, "match_date_number", n,
                    "match_date_name", str(m, "_match_date_name", "Jornada " + n), "date", str(m, "date"), "group", null));
            v.add("home_team", team(str(m, "_home")));
            v.add("visitor_team", team(str(m, "_visitor")));
            out.add(v);
        }
        return out;
    }

    /** Main classification (type 1) computed from the played matches; other types come back empty. */
    JsonElement classification(String type, String groupCode, String facility, String menu) {
        JsonObject g = groupData(groupCode, facility, menu);
        int t;
        try {
            t = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("El tipo de clasificación no es válido");
        }
        boolean supported = false;
        for (JsonElement e : list(g, "supported_classification_types")) supported |= integer(e.getAsJsonObject(), "type", 0) == t;
        if (!supported) throw ApiError.notFound("El grupo no tiene ese tipo de clasificación");
        boolean draw = bool(g, "allow_draw");
        JsonArray header = new JsonArray();
        for (String h : draw ? new String[]{"Ptos", "PJ", "PG", "PE", "PP", "San", "GF", "GC", "Dif", "Coef", "PC", "Var"}
                : new String[]{"Ptos", "PJ", "PG", "PP", "San", "GF", "GC", "Dif", "Coef", "PC", "Var"}) header.add(h);
        JsonArray items = new JsonArray();
        if (t == 1) {
            Map<String, int[]> table = new LinkedHashMap<>();
            for (JsonElement e : all("teams")) {
                JsonObject tm = e.getAsJsonObject();
                if (Json.contains(list(tm, "_group_codes"), groupCode)) table.put(str(tm, "team_code"), new int[7]);
            }
            for (JsonObject m : matchesOf(groupCode)) {
                if (!bool(m, "played")) continue;
                int hs = integer(m, "home_score", 0), vs = integer(m, "visitor_score", 0);
                int[] h = table.computeIfAbsent(str(m, "_home"), k -> new int[7]);
                int[] v = table.computeIfAbsent(str(m, "_visitor"), k -> new int[7]);
                // 0 points, 1 played, 2 won, 3 drawn, 4 lost, 5 goals for, 6 goals against
                h[1]++;
                v[1]++;
                h[5] += hs;
                h[6] += vs;
                v[5] += vs;
                v[6] += hs;
                if (hs > vs) {
                    h[2]++;
                    v[4]++;
                    h[0] += 3;
                } else if (hs < vs) {
                    v[2]++;
                    h[4]++;
                    v[0] += 3;
                } else {
                    h[3]++;
                    v[3]++;
                    h[0]++;
                    v[0]++;
                }
            }
            List<Map.Entry<String, int[]>> rows = new ArrayList<>(table.entrySet());
            rows.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? b.getValue()[0] - a.getValue()[0]
                    : (b.getValue()[5] - b.getValue()[6]) - (a.getValue()[5] - a.getValue()[6]));
            int pos = 0;
            for (Map.Entry<String, int[]> row : rows) {
                int[] s = row.getValue();
                pos++;
                double avg = s[6] == 0 ? s[5] : Json.round2((double) s[5] / s[6]);
                items.add(obj("team", team(row.getKey()), "player", null, "position", pos, "points", (double) s[0],
                        "matches_played", s[1], "matches_won", s[2], "matches_won_detail_1", 0, "matches_won_detail_2", 0,
                        "matches_drawn", s[3], "matches_lost", s[4], "matches_lost_detail_1", 0, "matches_lost_detail_2", 0,
                        "sanctions", 0, "goals_achieved", s[5], "goals_suffered", s[6], "difference_goals", s[5] - s[6],
                        "goals_average", avg, "sets_won", 0, "sets_lost", 0, "difference_sets", 0, "sets_average", 0.0,
                        "points_against", 0.0, "position_variation", 0, "total_points", (double) s[0], "total_value", 0.0,
                        "matches_count", s[1], "points_average", s[1] == 0 ? 0.0 : Json.round2((double) s[0] / s[1])));
            }
        }
        int lastPlayed = 0;
        JsonObject lastDate = null;
        for (JsonObject m : matchesOf(groupCode)) {
            int n = integer(m, "_match_date_number", 0);
            if (bool(m, "played") && n >= lastPlayed) {
                lastPlayed = n;
                lastDate = obj("match_code", groupCode + "-J" + n, "match_date_number", n,
                        "match_date_name", str(m, "_match_date_name", "Jornada " + n), "date", str(m, "date"), "group", null);
            }
        }
        return obj("classification_type", t, "match_date", lastDate, "league_main_classification_sets_detail_win_headers", 0,
                "league_main_classification_sets_detail_lose_headers", 0, "items_header", header, "items", items);
    }
}
