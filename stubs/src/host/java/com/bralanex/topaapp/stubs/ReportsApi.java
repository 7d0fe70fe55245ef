// Stand-in for the app's backend: citizen reports (denuncias) and their votes, kept in memory.
package com.bralanex.topaapp.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ReportsApi implements Api {
    private final BackendServer s;
    private final JSONObject tipos;
    private final Map<Integer, JSONObject> denuncias = new LinkedHashMap<>();
    private int nextId = 1;

    public ReportsApi(BackendServer s) {
        this.s = s;
        try {
            tipos = s.data.getJSONObject("tipos_denuncia");
            JSONArray seed = s.data.getJSONArray("denuncias");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject d = seed.getJSONObject(i);
                byte[] foto = d.has("foto") ? jpg(d.getInt("foto")) : null;
                guardar(d.getInt("id"), d.getInt("tipo_id"), d.getString("ubicacion"), d.optString("comentario"), foto)
                        .put("votos", new JSONObject(d.getJSONObject("votos").toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized boolean handle(Call call) throws Exception {
        switch (call.path) {
            case "/api/v3/denuncias/": {
                JSONArray out = new JSONArray();
                for (JSONObject d : denuncias.values()) {
                    out.put(new JSONObject().put("id", d.getInt("id")).put("geom", d.getString("geom"))
                            .put("tipo", new JSONObject().put("id", d.getInt("tipo_id")).put("nombre", tipos.getString("" + d.getInt("tipo_id"))))
                            .put("comentario", d.getString("comentario")).put("foto", d.has("foto") ? d.get("foto") : JSONObject.NULL));
                }
                call.json(200, out);
                return true;
            }
            case "/api/v3/denuncias/votaciones/": {
                JSONObject d = denuncias.get(parseId(call.query.get("denuncia")));
                if (d == null) {
                    call.json(404, new JSONObject().put("error", "denuncia desconocida"));
                    return true;
                }
                JSONObject votos = d.getJSONObject("votos");
                Map<String, Integer> totales = new LinkedHashMap<>();
                for (Iterator<String> it = votos.keys(); it.hasNext(); ) {
                    totales.merge(votos.getString(it.next()), 1, Integer::sum);
                }
                JSONArray lista = new JSONArray();
                for (Map.Entry<String, Integer> e : totales.entrySet()) {
                    lista.put(new JSONObject().put("tipo", e.getKey()).put("total", e.getValue()));
                }
                JSONObject out = new JSONObject().put("votos", lista);
                String imei = call.query.get("imei");
                if (imei != null && votos.has(imei)) out.put("voto", votos.getString(imei));
                call.json(200, out);
                return true;
            }
            case "/api/v3/denuncias/guardar/": {
                JSONObject b = call.json();
                String tipo = b.optString("tipo_id");
                if (!tipos.has(tipo) || b.optString("imei").isEmpty() || b.optString("ubicacion").split(" ").length != 2) {
                    call.json(400, new JSONObject().put("error", "datos incompletos"));
                    return true;
                }
                byte[] foto = b.has("foto") ? Base64.getMimeDecoder().decode(b.getString("foto")) : null;
                JSONObject d = guardar(nextId, Integer.parseInt(tipo), b.getString("ubicacion"), b.optString("comentario"), foto);
                d.put("imei", b.getString("imei"));
                call.json(200, new JSONObject().put("estado", d.getInt("id")));
                return true;
            }
            case "/api/v3/denuncias/votar/": {
                JSONObject b = call.json();
                JSONObject d = denuncias.get(parseId(b.optString("id")));
                String imei = b.optString("imei"), voto = b.optString("voto");
                if (d == null || imei.isEmpty() || !"CRS".contains(voto) || voto.length() != 1) {
                    call.json(400, new JSONObject().put("error", "datos incompletos"));
                } else if (d.getJSONObject("votos").has(imei)) {
                    call.json(200, new JSONObject().put("estado", "ya voto"));
                } else {
                    d.getJSONObject("votos").put(imei, voto);
                    call.json(200, new JSONObject().put("estado", "ok"));
                }
                return true;
            }
            default:
                return false;
        }
    }

    private JSONObject guardar(int id, int tipo, String ubicacion, String comentario, byte[] foto) throws Exception {
        String[] lonLat = ubicacion.trim().split(" ");
        JSONObject d = new JSONObject().put("id", id).put("tipo_id", tipo).put("geom", lonLat[1] + "," + lonLat[0])
                .put("comentario", comentario).put("votos", new JSONObject());
        if (foto != null) {
            String nombre = Normalizer.normalize(tipos.getString("" + tipo), Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            String path = "/media/denuncias/" + nombre + "/" + id + ".jpg";
            s.files.put(path, foto);
            d.put("foto", path.replace(" ", "%20"));
        }
        denuncias.put(id, d);
        nextId = Math.max(nextId, id + 1);
        return d;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] jpg(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
