// Stand-in for the app's backend: tokens, device/participant, map key and tiles, banners, analytics, QR prizes,
// the accounts web site, and the ip-api.com and nominatim services.
package com.bralanex.topaapp.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoreApi implements Api {
    private static final List<String> WEB = Arrays.asList("www.busmap.example", "www.shop.example", "www.transit-app.example");
    private static final Pattern TILE = Pattern.compile("/tile/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[a-zA-Z]+";
    private final BackendServer s;
    private final String key, fbKey, fbAppId;
    private final Set<String> refresh = new HashSet<>();
    private final Map<String, JSONObject> devices = new HashMap<>(), participants = new HashMap<>();
    private final Map<String, JSONArray> records = new HashMap<>();
    private final Map<String, Integer> turns = new HashMap<>(), clicks = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> won = new HashSet<>();

    public CoreApi(BackendServer s) throws Exception {
        this.s = s;
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        key = string(xml, "tar_ad_unit_id");
        fbKey = string(xml, "facebook_key");
        fbAppId = string(xml, "facebook_app_id");
        JSONArray b = s.data.getJSONArray("banners");
        for (int i = 0; i < b.length(); i++) s.files.put(b.getJSONObject(i).getString("imagen"), BackendServer.png(color(b.getJSONObject(i).getString("color"))));
    }

    private static String string(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">(.*?)</string>").matcher(xml);
        if (!m.find()) throw new IllegalStateException("strings.xml sin " + name);
        return m.group(1);
    }

    private static int color(String hex) {
        return Integer.parseInt(hex.substring(1), 16);
    }

    // NetworkUtil.getNormalString reads this: base64 of each byte plus the key's char, mod 256.
    private String encode(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] + key.charAt(i % key.length()));
        return Base64.getEncoder().encodeToString(b);
    }

    private String decode(String text) {
        byte[] b = Base64.getMimeDecoder().decode(text);
        for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] - key.charAt(i % key.length()));
        return new String(b, StandardCharsets.UTF_8);
    }

    private String dayKey() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(s.data.getString("tile_secret").getBytes(StandardCharsets.UTF_8));
        byte[] h = md.digest(LocalDate.now().toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(String.format("%02x", h[i]));
        return sb.toString();
    }

    private int record(String kind, JSONObject o) throws Exception {
        JSONArray l = records.get(kind);
        if (l == null) records.put(kind, l = new JSONArray());
        l.put(new JSONObject().put("id", l.length() + 1).put("fecha", System.currentTimeMillis()).put("datos", o));
        return l.length();
    }

    private static boolean missing(JSONObject o, String... names) {
        for (String n : names) if (o.optString(n).isEmpty()) return true;
        return false;
    }

    private static boolean status(Call c, boolean ok) throws Exception {
        c.json(ok ? 200 : 400, new JSONObject().put("status", ok ? "ok" : "error"));
        return true;
    }

    @Override
    public synchronized boolean handle(Call c) throws Exception {
        // Only the exact paths /json on ip-api.com and /reverse on nominatim are answered here,
        // unlike those services, which also serve /json/{query} lookups of other addresses and
        // /search; any other path on those hosts returns false and falls through to the 404 in
        // BackendServer.serve.
        if (c.host.equals("ip-api.com")) return c.path.equals("/json") && country(c);
        if (c.host.equals("nominatim.openstreetmap.org")) return c.path.equals("/reverse") && street(c);
        if (WEB.contains(c.host)) return web(c);
        Matcher t = TILE.matcher(c.path);
        if (c.method.equals("GET")) {
            if (t.matches()) return tile(c, t);
            if (c.path.startsWith("/api/v3/publicidad/tipo/")) return banner(c, c.path.substring(24));
            if (!c.path.equals("/api/v3/mapa/")) return false;
            if (c.query.getOrDefault("imei", "").isEmpty()) return status(c, false);
            c.json(200, new JSONObject().put("k", encode(dayKey())));
            return true;
        }
        if (!c.method.equals("POST")) return false;
        switch (c.path) {
            case "/api/v3/splash/pass/": {
                if (!c.json().has("uuid")) return status(c, false);
                String r = UUID.randomUUID().toString().replace("-", ""), a = UUID.randomUUID().toString().replace("-", "");
                refresh.add(r);
                s.tokens.add(a);
                c.json(200, new JSONObject().put("ra", encode(r + "###" + a)));
                return true;
            }
            case "/api/v3/splash/pass/free/": {
                String r = c.json().optString("refresh");
                if (!refresh.contains(r)) {
                    BackendServer.deny(c);
                    return true;
                }
                String a = UUID.randomUUID().toString().replace("-", "");
                s.tokens.add(a);
                c.json(200, new JSONObject().put("refresh", r).put("access", a));
                return true;
            }
            case "/api/v3/splash/": {
                JSONObject in = c.json();
                String ts = decode(in.optString("Timestamp"));
                boolean ok = ts.length() >= fbKey.length() + fbAppId.length() + 2 && ts.startsWith("*" + fbKey) && ts.endsWith(fbAppId + "*");
                if (ok) record("splash", new JSONObject().put("device", in.optString("device"))
                        .put("uuid", ts.substring(fbKey.length() + 1, ts.length() - fbAppId.length() - 1)).put("ubicacion", in.optString("ubicacion")));
                return status(c, ok);
            }
            case "/api/v1/register_device/": {
                JSONObject in = c.json();
                if (missing(in, "uuid", "token")) return status(c, false);
                devices.put(in.getString("uuid"), in);
                return status(c, true);
            }
            case "/api/v1/participante/": {
                JSONObject in = c.json();
                if (missing(in, "imei", "nombre", "ci")) return status(c, false);
                participants.put(in.getString("imei"), in);
                return status(c, true);
            }
            case "/api/v3/analytics/menu/":
            case "/api/v3/analytics/presionaParada/":
            case "/api/v3/analytics/presionaPuntoInteres/":
            case "/api/v3/analytics/puntoInteresComoLlegar/":
                c.json(200, new JSONObject().put("estado", record(c.path.substring(18, c.path.length() - 1), c.json())));
                return true;
            case "/api/v3/publicidad/click/": {
                String id = String.valueOf(c.json().getLong("id"));
                JSONArray b = s.data.getJSONArray("banners");
                for (int i = 0; i < b.length(); i++) {
                    if (String.valueOf(b.getJSONObject(i).getLong("id")).equals(id)) {
                        clicks.put(id, clicks.getOrDefault(id, 0) + 1);
                        c.json(200, new JSONObject().put("estado", "ok").put("clicks", clicks.get(id)));
                        return true;
                    }
                }
                c.json(404, new JSONObject().put("detail", "publicidad desconocida"));
                return true;
            }
            case "/api/v3/resolve_qr_scan/": {
                JSONObject in = c.json();
                String code = in.optString("qr_code"), prize = s.data.getJSONObject("qr_codes").optString(code, null);
                JSONObject out = new JSONObject().put("qr_code", code);
                if (prize != null && won.add(in.optString("imei") + "\n" + code)) out.put("gano", prize);
                else out.put("estado", prize == null ? "codigo sin premio" : "premio ya entregado");
                c.json(200, out);
                return true;
            }
        }
        return false;
    }

    private boolean tile(Call c, Matcher t) throws Exception {
        int z = Integer.parseInt(t.group(1)), x = Integer.parseInt(t.group(2)), y = Integer.parseInt(t.group(3));
        String col = s.data.getJSONObject("tile_colors").optString(c.query.getOrDefault("pais", ""), null);
        if (!dayKey().equals(c.query.get("k"))) c.reply(403, "text/plain", "clave no valida".getBytes(StandardCharsets.UTF_8));
        else if (col == null || z < 1 || z > 18 || x >= 1 << z || y >= 1 << z) c.reply(404, "text/plain", "sin tile".getBytes(StandardCharsets.UTF_8));
        else c.reply(200, "image/png", BackendServer.png(color(col), 256));
        return true;
    }

    private boolean banner(Call c, String tipo) throws Exception {
        String pais = c.query.get("pais");
        JSONArray all = s.data.getJSONArray("banners"), l = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.getString("tipo").equals(tipo) && (pais == null || b.getString("pais").equals(pais))) l.put(b);
        }
        if (l.length() == 0) {
            c.json(404, new JSONObject().put("detail", "sin publicidad"));
            return true;
        }
        int n = turns.getOrDefault(tipo + pais, 0);
        turns.put(tipo + pais, n + 1);
        JSONObject b = l.getJSONObject(n % l.length());
        c.json(200, new JSONObject().put("id", b.getLong("id")).put("url", b.getString("url")).put("imagen", b.getString("imagen")));
        return true;
    }

    /**
     * Unlike ip-api.com, which locates the caller and returns many more fields (country name,
     * region, city, coordinates, time zone and others), this stub returns only status, countryCode
     * and query; the code is looked up by the caller's address in the ip_countries data and is
     * "PY" when that address has no entry.
     */
    private boolean country(Call c) throws Exception {
        String cc = s.data.getJSONObject("ip_countries").optString(c.remote, "PY");
        c.json(200, new JSONObject().put("status", "success").put("countryCode", cc).put("query", c.remote));
        return true;
    }

    /**
     * Unlike nominatim's reverse geocoding, which returns place and OSM ids and a full address
     * with city, country and other parts, this stub only finds the nearest segment among the
     * streets in the data and returns that road's name as both display_name and address.road; it
     * ignores every other query parameter, such as zoom or format. It answers {"error":"Unable to
     * geocode"}, as nominatim does on a failed lookup, only when the data has no street points;
     * missing or non-numeric lat or lon make Double.parseDouble throw, which serve turns into a
     * 400.
     */
    private boolean street(Call c) throws Exception {
        double lat = Double.parseDouble(c.query.getOrDefault("lat", "")), lon = Double.parseDouble(c.query.getOrDefault("lon", ""));
        double kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110540, best = Double.MAX_VALUE;
        String road = null;
        JSONArray st = s.data.getJSONArray("streets");
        for (int i = 0; i < st.length(); i++) {
            JSONArray p = st.getJSONObject(i).getJSONArray("points");
            for (int j = 0; j < p.length(); j++) {
                JSONArray a = p.getJSONArray(j), b = p.getJSONArray(Math.min(j + 1, p.length() - 1));
                double ax = (a.getDouble(1) - lon) * kx, ay = (a.getDouble(0) - lat) * ky;
                double dx = (b.getDouble(1) - lon) * kx - ax, dy = (b.getDouble(0) - lat) * ky - ay, len = dx * dx + dy * dy;
                double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
                double d = Math.hypot(ax + f * dx, ay + f * dy);
                if (d < best) {
                    best = d;
                    road = st.getJSONObject(i).getString("road");
                }
            }
        }
        if (road == null) c.json(200, new JSONObject().put("error", "Unable to geocode"));
        else c.json(200, new JSONObject().put("lat", lat).put("lon", lon).put("display_name", road).put("address", new JSONObject().put("road", road)));
        return true;
    }

    private JSONObject account(String field, String value) throws Exception {
        JSONArray a = s.data.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString(field).equalsIgnoreCase(value)) return a.getJSONObject(i);
        return null;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String form(String title, String action, String field, String msg, String... inputs) {
        StringBuilder sb = new StringBuilder("<div class=\"formulario-error\"><ul class=\"errorlist\"><li>" + field + "<ul class=\"errorlist\"><li>" + msg
                + "</li></ul></li></ul></div><form class=\"ingreso\" method=\"post\" action=\"" + action + "\">");
        for (String i : inputs) sb.append("<input name=\"").append(i).append("\">");
        return page(title, sb.append("<button type=\"submit\">Enviar</button></form>").toString());
    }

    private static boolean html(Call c, String html) throws Exception {
        c.reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String sent(String email) {
        return page("Verifique su direcci\u00f3n de correo", "<p>Le hemos enviado un e-mail a " + email + " para su verificaci\u00f3n. Siga el enlace que contiene para activar su cuenta.</p>");
    }

    private boolean web(Call c) throws Exception {
        JSONObject pg = s.data.getJSONObject("paginas").optJSONObject(c.path);
        if (c.method.equals("GET") && pg != null) return html(c, page(pg.getString("titulo"), pg.getString("html")));
        if (!c.method.equals("POST")) return false;
        Map<String, String> f = c.form();
        switch (c.path) {
            case "/accounts/login/": {
                String login = f.getOrDefault("login", "");
                JSONObject a = account("username", login);
                if (a == null) a = account("email", login);
                if (a == null || !a.getString("password").equals(f.get("password")))
                    return html(c, form("Ingresar", c.path, "__all__", "El usuario y/o la contrase\u00f1a que se especificaron no son correctos.", "login", "password"));
                if (!a.getBoolean("active")) return html(c, sent(a.getString("email")));
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, a.getString("username"));
                c.ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sid + "; Path=/; HttpOnly");
                return html(c, page("Bienvenido", "<p>Ha iniciado sesi\u00f3n como " + a.getString("username") + ".</p><a href=\"/mapa/\">Ir al mapa</a>"));
            }
            case "/accounts/signup/": {
                String u = f.getOrDefault("username", ""), e = f.getOrDefault("email", ""), p = f.getOrDefault("password1", ""), field = "password1";
                String msg = p.length() < 6 ? "La contrase\u00f1a debe tener al menos 6 caracteres."
                        : !p.equals(f.get("password2")) ? "Las dos contrase\u00f1as no coinciden." : null;
                if (msg == null) {
                    field = "username";
                    msg = !u.matches("[\\w.@+-]{1,30}") ? "Introduzca un nombre de usuario v\u00e1lido: solo letras, n\u00fameros y los signos @ . + - _"
                            : account("username", u) != null ? "Ya existe un usuario con ese nombre." : null;
                }
                if (msg == null) {
                    field = "email";
                    msg = !e.matches(EMAIL) ? "Introduzca una direcci\u00f3n de correo electr\u00f3nico v\u00e1lida."
                            : account("email", e) != null ? "Un usuario ya ha sido registrado con esta direcci\u00f3n de correo electr\u00f3nico." : null;
                }
                if (msg != null) return html(c, form("Registrarse", c.path, field, msg, "username", "first_name", "last_name", "email", "password1", "password2", "telefono"));
                s.data.getJSONArray("accounts").put(new JSONObject().put("username", u).put("email", e).put("password", p).put("active", false)
                        .put("first_name", f.get("first_name")).put("last_name", f.get("last_name")).put("telefono", f.get("telefono")));
                return html(c, sent(e));
            }
            case "/accounts/password/reset/": {
                String e = f.getOrDefault("email", "");
                String msg = !e.matches(EMAIL) ? "Introduzca una direcci\u00f3n de correo electr\u00f3nico v\u00e1lida."
                        : account("email", e) == null ? "La direcci\u00f3n de correo electr\u00f3nico no est\u00e1 asignada a ninguna cuenta de usuario." : null;
                if (msg != null) return html(c, form("Restablecer contrase\u00f1a", c.path, "email", msg, "email"));
                record("resets", new JSONObject().put("email", e));
                return html(c, page("Restablecer contrase\u00f1a", "<p>Le hemos enviado un e-mail con instrucciones para restablecer su contrase\u00f1a.</p>"));
            }
        }
        return false;
    }
}
