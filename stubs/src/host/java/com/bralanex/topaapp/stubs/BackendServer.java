// Stand-in for the app's backend: one HTTPS (443) and HTTP (80) server on 127.0.0.1 for every host the app calls.
package com.bralanex.topaapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    public final JSONObject data = new JSONObject();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Api[] modules;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpsServer https;
    private final HttpServer http;

    private BackendServer() throws Exception {
        File[] json = new File("stubs/backend").listFiles((d, n) -> n.endsWith(".json"));
        Arrays.sort(json);
        for (File f : json) {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                data.put(key, o.get(key));
            }
        }
        modules = new Api[]{new CoreApi(this), new TransitApi(this), new ReportsApi(this)};
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/backend.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
        }
    }

    public static BackendServer start() throws Exception {
        return new BackendServer();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) {
        try {
            Call c = new Call(ex, this);
            String auth = c.header("Authorization");
            if (c.path.startsWith("/api/v3/") && auth != null && auth.startsWith("Bearer ") && !tokens.contains(auth.substring(7))) {
                deny(c);
                return;
            }
            for (Api m : modules) if (m.handle(c)) return;
            byte[] f = files.get(c.path);
            if (f != null && "GET".equals(c.method)) c.reply(200, c.path.endsWith(".png") ? "image/png" : "image/jpeg", f);
            else c.reply(404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            fail(ex, 400);
        } catch (Exception e) {
            e.printStackTrace();
            fail(ex, 500);
        } finally {
            ex.close();
        }
    }

    private static void fail(HttpExchange ex, int status) {
        try {
            ex.sendResponseHeaders(status, -1);
        } catch (IOException ignored) {
        }
    }

    static void deny(Call c) throws Exception {
        c.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        c.json(401, new JSONObject().put("detail", "token no valido"));
    }

    public static byte[] png(int rgb) {
        return png(rgb, 24);
    }

    static byte[] png(int rgb, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[size * size];
        Arrays.fill(px, rgb);
        img.setRGB(0, 0, size, size, px, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
