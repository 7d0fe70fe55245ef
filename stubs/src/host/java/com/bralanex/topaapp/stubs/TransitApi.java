// Stand-in for the app's backend: stops, bus lines and their itineraries, trip planning, points of interest and traffic.
package com.bralanex.topaapp.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransitApi implements Api {
    private static final double MAX_CAMINATA = 600;
    private static final int[] COLORES = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F, 0x4E342E, 0x37474F};
    private static final Pattern BUSES = Pattern.compile("/api/v3/paradas/([^/]+)/buses/?");

    private final BackendServer s;
    private final Map<String, JSONObject> paradas = new LinkedHashMap<>();
    private final List<Itinerario> itinerarios = new ArrayList<>();

    public TransitApi(BackendServer s) {
        this.s = s;
        try {
            JSONArray ps = s.data.getJSONArray("paradas");
            for (int i = 0; i < ps.length(); i++) {
                paradas.put(ps.getJSONObject(i).getString("codigo"), ps.getJSONObject(i));
            }
            JSONArray ls = s.data.getJSONArray("lineas");
            for (int i = 0; i < ls.length(); i++) {
                JSONArray its = ls.getJSONObject(i).getJSONArray("itinerarios");
                for (int j = 0; j < its.length(); j++) itinerarios.add(new Itinerario(ls.getJSONObject(i), its.getJSONObject(j)));
            }
            JSONArray pts = s.data.getJSONArray("puntos");
            for (int i = 0; i < pts.length(); i++) {
                JSONObject p = pts.getJSONObject(i);
                s.files.put(icono(p), BackendServer.png(p.optBoolean("personalizado") ? 0xAD1457
                        : COLORES[Math.floorMod(p.getString("codigo").hashCode(), COLORES.length)]));
                s.files.put("/media/puntos/" + p.getInt("id") + ".png", BackendServer.png(COLORES[p.getInt("id") % COLORES.length]));
            }
            s.files.put(s.data.getJSONObject("tipos_vialidad").getString("Calle Cerrada"), BackendServer.png(0x212121));
            s.files.put(s.data.getJSONObject("tipos_vialidad").getString("Desvio"), BackendServer.png(0x1565C0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean handle(Call call) throws Exception {
        Matcher m = BUSES.matcher(call.path);
        if (m.matches()) {
            buses(call, m.group(1));
            return true;
        }
        switch (call.path) {
            case "/api/v3/paradas/": {
                JSONArray out = new JSONArray();
                for (JSONObject p : paradas.values()) {
                    if (!p.getString("pais").equals(call.query.getOrDefault("pais", "PY"))) continue;
                    out.put(new JSONObject().put("ubicacion", p.getString("ubicacion")).put("codigo", p.getString("codigo"))
                            .put("direccion", p.getString("direccion")));
                }
                call.json(200, out);
                return true;
            }
            case "/api/v3/puntos/":
                puntos(call);
                return true;
            case "/api/v3/como_llegar_bus/":
                if ("routing".equals(call.query.get("type"))) {
                    call.json(200, new JSONObject()
                            .put("origen", caminata(call.query.get("origen1"), call.query.get("destino1")))
                            .put("destino", caminata(call.query.get("origen2"), call.query.get("destino2"))));
                } else {
                    comoLlegar(call);
                }
                return true;
            case "/api/v3/empresas/": {
                JSONArray out = new JSONArray();
                JSONArray ls = s.data.getJSONArray("lineas");
                for (int i = 0; i < ls.length(); i++) {
                    JSONObject l = ls.getJSONObject(i);
                    if (!l.getString("pais").equals(call.query.getOrDefault("pais", "PY"))) continue;
                    out.put(new JSONObject().put("linea", l.getString("linea")).put("id", l.getInt("id")));
                }
                call.json(200, out);
                return true;
            }
            case "/api/v3/nombreItinerarios/": {
                JSONArray out = new JSONArray();
                for (Itinerario it : itinerarios) {
                    if (!String.valueOf(it.linea.getInt("id")).equals(call.query.get("empresa"))) continue;
                    out.put(new JSONObject().put("nombre", it.titulo()).put("pk", it.pk));
                }
                call.json(200, out);
                return true;
            }
            case "/api/v3/itinerarios/":
                for (Itinerario it : itinerarios) {
                    if (String.valueOf(it.pk).equals(call.query.get("itinerario"))
                            && String.valueOf(it.linea.getInt("id")).equals(call.query.get("empresa"))) {
                        call.json(200, new JSONObject().put(String.valueOf(it.pk), new JSONObject()
                                .put("waypoints", it.tramo(0, it.largo())).put("nombre", it.titulo())
                                .put("distancia", String.format(Locale.US, "%.2f Km", it.largo() / 1000))));
                        return true;
                    }
                }
                call.json(404, new JSONObject().put("error", "itinerario desconocido"));
                return true;
            case "/api/v3/transito/":
                call.json(200, s.data.getJSONArray("transito"));
                return true;
            case "/api/v3/vialidad/":
                vialidad(call);
                return true;
            default:
                return false;
        }
    }

    private void buses(Call call, String codigo) throws Exception {
        JSONObject parada = paradas.get(codigo);
        if (parada == null) {
            call.json(404, new JSONObject().put("error", "parada desconocida"));
            return;
        }
        double[] pos = latLon(parada.getString("ubicacion"));
        List<JSONObject> filas = new ArrayList<>();
        for (Itinerario it : itinerarios) {
            if (!it.paradas.contains(codigo)) continue;
            double a = it.proyectar(pos[0], pos[1])[0];
            double bus = -1;
            for (int i = 0; i < it.buses.length(); i++) {
                if (it.buses.getDouble(i) <= a) bus = Math.max(bus, it.buses.getDouble(i));
            }
            if (bus < 0) continue;
            int distancia = (int) Math.round(a - bus);
            filas.add(new JSONObject().put("linea", it.linea.getString("linea")).put("aire", it.linea.getBoolean("aire"))
                    .put("rampa", it.linea.getBoolean("rampa")).put("distancia", distancia)
                    .put("minutos", (int) Math.ceil(distancia / (it.linea.getDouble("kmh") * 1000 / 60)))
                    .put("itinerario", it.titulo()));
        }
        filas.sort((x, y) -> Integer.compare(x.optInt("distancia"), y.optInt("distancia")));
        call.json(200, new JSONArray(filas));
    }

    private void comoLlegar(Call call) throws Exception {
        double[] o = lonLat(call.query.get("origen"), " "), d = lonLat(call.query.get("destino"), " ");
        if (o == null || d == null) {
            call.json(400, new JSONObject().put("error", "origen y destino requeridos"));
            return;
        }
        List<JSONObject> opciones = new ArrayList<>();
        for (Itinerario it : itinerarios) {
            JSONObject subir = cercana(it, o), bajar = cercana(it, d);
            if (subir == null || bajar == null) continue;
            double[] ps = latLon(subir.getString("ubicacion")), pb = latLon(bajar.getString("ubicacion"));
            double a = it.proyectar(ps[0], ps[1])[0], b = it.proyectar(pb[0], pb[1])[0];
            if (a >= b) continue;
            opciones.add(new JSONObject().put("linea", it.linea.getString("linea")).put("itinerario", it.titulo())
                    .put("viaje_bus", Math.round(b - a)).put("subir", ps[1] + "," + ps[0]).put("bajar", pb[1] + "," + pb[0])
                    .put("ruta", it.tramo(a, b)));
        }
        opciones.sort((x, y) -> Double.compare(x.optDouble("viaje_bus"), y.optDouble("viaje_bus")));
        call.json(200, new JSONArray(opciones));
    }

    // The stop of this itinerary nearest to the point (lat, lon), if within walking distance.
    private JSONObject cercana(Itinerario it, double[] punto) throws Exception {
        JSONObject mejor = null;
        double min = MAX_CAMINATA;
        for (String codigo : it.paradas) {
            double[] p = latLon(paradas.get(codigo).getString("ubicacion"));
            double dist = metros(p[0], p[1], punto[0], punto[1]);
            if (dist <= min) {
                min = dist;
                mejor = paradas.get(codigo);
            }
        }
        return mejor;
    }

    // A walk along the street grid from a to b ("lon,lat"): first east-west, then north-south.
    private static JSONObject caminata(String a, String b) throws Exception {
        double[] o = lonLat(a, ","), d = lonLat(b, ",");
        JSONArray coords = new JSONArray();
        if (o != null && d != null) {
            coords.put(new JSONArray().put(o[1]).put(o[0])).put(new JSONArray().put(d[1]).put(o[0]))
                    .put(new JSONArray().put(d[1]).put(d[0]));
        }
        return new JSONObject().put("routes", new JSONArray().put(new JSONObject()
                .put("geometry", new JSONObject().put("coordinates", coords))));
    }

    private void puntos(Call call) throws Exception {
        String ciudad = call.query.get("ciudad");
        JSONObject tipos = s.data.getJSONObject("tipos_punto");
        JSONArray pts = s.data.getJSONArray("puntos"), out = new JSONArray();
        for (int i = 0; i < pts.length(); i++) {
            JSONObject p = pts.getJSONObject(i);
            if (ciudad != null && !simple(ciudad).equals(simple(p.getString("ciudad")))) continue;
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "nombre", "ubicacion", "direccion", "barrio", "ciudad", "descripcion", "telefono", "email"}) {
                o.put(k, p.get(k));
            }
            String codigo = p.getString("codigo");
            o.put("tipo", new JSONObject().put("nombre", tipos.getString(codigo)).put("codigo", codigo));
            o.put("icono", new JSONObject().put("personalizado", p.optBoolean("personalizado")).put("icono", icono(p)));
            o.put("imagen", "/media/puntos/" + p.getInt("id") + ".png");
            out.put(o);
        }
        call.json(200, out);
    }

    private void vialidad(Call call) throws Exception {
        JSONArray vs = s.data.getJSONArray("vialidad"), out = new JSONArray();
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            String[] pts = v.getString("puntos").split(";");
            double largo = 0;
            for (int j = 1; j < pts.length; j++) {
                double[] a = latLon(pts[j - 1]), b = latLon(pts[j]);
                largo += metros(a[0], a[1], b[0], b[1]);
            }
            out.put(new JSONObject().put("origen", pts[0]).put("destino", pts[pts.length - 1]).put("puntos_de_ruta", v.getString("puntos"))
                    .put("tipo_transito", new JSONObject().put("nombre", v.getString("tipo"))
                            .put("icono", s.data.getJSONObject("tipos_vialidad").getString(v.getString("tipo"))))
                    .put("calle_inicio", v.getString("calle_inicio")).put("calle_fin", v.getString("calle_fin"))
                    .put("descripcion", v.getString("descripcion")).put("distancia", Math.round(largo) + " m"));
        }
        call.json(200, out);
    }

    private static String icono(JSONObject p) throws Exception {
        return p.optBoolean("personalizado") ? "/media/iconos/personalizados/" + p.getInt("id") + ".png"
                : "/media/iconos/" + p.getString("codigo") + ".png";
    }

    private static String simple(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ROOT);
    }

    private static double[] latLon(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    // "lon<sep>lat" to {lat, lon}; null when missing or malformed.
    private static double[] lonLat(String s, String sep) {
        try {
            String[] p = s.trim().split(sep.equals(" ") ? "\\s+" : sep);
            return new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[0])};
        } catch (Exception e) {
            return null;
        }
    }

    static double metros(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static final class Itinerario {
        final JSONObject linea;
        final int pk;
        final String nombre, dir;
        final double[][] puntos;
        final double[] acum;
        final List<String> paradas = new ArrayList<>();
        final JSONArray buses;

        Itinerario(JSONObject linea, JSONObject it) throws Exception {
            this.linea = linea;
            pk = it.getInt("pk");
            nombre = it.getString("nombre");
            dir = it.getString("dir");
            buses = it.getJSONArray("buses");
            String[] pts = it.getString("puntos").split(";");
            puntos = new double[pts.length][];
            acum = new double[pts.length];
            for (int i = 0; i < pts.length; i++) {
                puntos[i] = latLon(pts[i]);
                if (i > 0) acum[i] = acum[i - 1] + metros(puntos[i - 1][0], puntos[i - 1][1], puntos[i][0], puntos[i][1]);
            }
            JSONArray ps = it.getJSONArray("paradas");
            for (int i = 0; i < ps.length(); i++) paradas.add(ps.getString(i));
        }

        String titulo() {
            return nombre + " (" + dir + ")";
        }

        double largo() {
            return acum[acum.length - 1];
        }

        // {metres along the itinerary, metres away} of the itinerary point nearest to (lat, lon).
        double[] proyectar(double lat, double lon) {
            double[] mejor = {0, Double.MAX_VALUE};
            for (int i = 1; i < puntos.length; i++) {
                double[] a = puntos[i - 1], b = puntos[i];
                double k = Math.cos(Math.toRadians(a[0]));
                double dx = (b[1] - a[1]) * k, dy = b[0] - a[0], px = (lon - a[1]) * k, py = lat - a[0];
                double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
                double d = metros(a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), lat, lon);
                if (d < mejor[1]) mejor = new double[]{acum[i - 1] + t * (acum[i] - acum[i - 1]), d};
            }
            return mejor;
        }

        double[] punto(double along) {
            for (int i = 1; i < puntos.length; i++) {
                if (along <= acum[i] || i == puntos.length - 1) {
                    double t = acum[i] == acum[i - 1] ? 0 : Math.max(0, Math.min(1, (along - acum[i - 1]) / (acum[i] - acum[i - 1])));
                    return new double[]{puntos[i - 1][0] + t * (puntos[i][0] - puntos[i - 1][0]),
                            puntos[i - 1][1] + t * (puntos[i][1] - puntos[i - 1][1])};
                }
            }
            return puntos[0];
        }

        // The part of the itinerary between two distances along it, as "lat,lon;lat,lon;...".
        String tramo(double desde, double hasta) {
            StringBuilder sb = new StringBuilder();
            double[] p = punto(desde);
            sb.append(p[0]).append(',').append(p[1]);
            for (int i = 0; i < puntos.length; i++) {
                if (acum[i] > desde && acum[i] < hasta) sb.append(';').append(puntos[i][0]).append(',').append(puntos[i][1]);
            }
            p = punto(hasta);
            return sb.append(';').append(p[0]).append(',').append(p[1]).toString();
        }
    }
}
