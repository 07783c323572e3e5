/*
 * Stand-in for the company's local server: HTTPS at the fone.server setting, with the certificate
 * in stubs/certs/server.p12 (IP SAN 127.0.0.1), signed by the project CA that res/raw/alvotec_ca
 * holds. It enrolls devices, serves each known token its tunnel config and heartbeat, forgets
 * deleted devices (401 from then on), offers an app version with its APK, and serves the system
 * page at "/".
 */
package br.com.alvotec.fone.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.KeyPair;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalServer {
    private static final char[] PASSWORD = "fone".toCharArray();

    /** Enrolled devices by token. */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final String serverPublicKey = new KeyPair().getPublicKey().toBase64();
    private final SecureRandom random = new SecureRandom();
    private final InetSocketAddress address;
    private final Path apk;
    private HttpsServer https;

    public volatile boolean updateRequired;
    public volatile String minVersion = "";
    public volatile String offeredVersion = "1.5.3";

    /** Listens where fone.server points; the offered APK is the file at apk. */
    public LocalServer(Path apk) {
        String server = System.getProperty("fone.server", "127.0.0.1:18443");
        int colon = server.lastIndexOf(':');
        this.address = new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        this.apk = apk;
    }

    public synchronized boolean isUp() { return https != null; }

    public synchronized void set(boolean up) throws Exception {
        if (up == isUp()) return;
        if (!up) {
            https.stop(0);
            https = null;
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/certs/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(address, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
    }

    /** The server side of "remove device": the token is refused from now on. */
    public void revokeAll() { devices.clear(); }

    public int deviceCount() { return devices.size(); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            JSONObject device = auth != null && auth.startsWith("Bearer ") ? devices.get(auth.substring(7)) : null;
            switch (route) {
                case "GET /":
                    send(x, 200, "text/html; charset=utf-8", SYSTEM_PAGE.getBytes(StandardCharsets.UTF_8));
                    return;
                case "GET /api/health":
                    json(x, 200, new JSONObject().put("ok", true));
                    return;
                case "POST /api/client/enroll":
                    enroll(x, new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    return;
                case "GET /api/client/update":
                    json(x, 200, new JSONObject().put("version", offeredVersion));
                    return;
                default:
            }
            if (device == null) {
                json(x, 401, new JSONObject().put("error", "dispositivo desconhecido"));
                return;
            }
            switch (route) {
                case "GET /api/client/config":
                    json(x, 200, new JSONObject().put("config", device.getJSONObject("config")));
                    return;
                case "POST /api/client/heartbeat":
                    device.put("last_heartbeat", new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    json(x, 200, new JSONObject().put("update_required", updateRequired).put("min_version", minVersion));
                    return;
                case "DELETE /api/client/device":
                    devices.values().remove(device);
                    json(x, 200, new JSONObject());
                    return;
                case "GET /api/client/update/apk":
                    if (!Files.isRegularFile(apk)) {
                        json(x, 404, new JSONObject().put("error", "sem APK"));
                        return;
                    }
                    send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    return;
                default:
                    json(x, 404, new JSONObject().put("error", "rota desconhecida"));
            }
        } catch (Exception e) {
            try { json(x, 400, new JSONObject().put("error", String.valueOf(e.getMessage()))); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** Takes what prepare_enrollment gave the page; answers what store_enrollment needs. */
    private void enroll(HttpExchange x, JSONObject body) throws Exception {
        if (body.optString("public_key").length() != 44 || body.optString("machine_hash").isEmpty()) {
            json(x, 400, new JSONObject().put("error", "pedido de matrícula inválido"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        JSONObject config = new JSONObject()
                .put("address", "10.90.0." + (2 + devices.size() % 253) + "/32")
                .put("allowed_ips", new JSONArray().put("192.168.25.110/32").put("10.90.0.1/32"))
                .put("server_public_key", serverPublicKey)
                .put("endpoints", new JSONArray().put("127.0.0.1:51823"))
                .put("keepalive", 25);
        devices.put(token, new JSONObject().put("name", body.optString("device_name"))
                .put("public_key", body.getString("public_key")).put("config", config));
        json(x, 200, new JSONObject().put("token", token).put("config", config));
    }

    private static void json(HttpExchange x, int code, JSONObject body) throws IOException {
        send(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private static final String SYSTEM_PAGE = "<!doctype html><html lang=\"pt-BR\"><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Sistema</title>"
            + "<body style=\"font-family:sans-serif;background:#0f172a;color:#f8fafc\"><h1>Sistema</h1>"
            + "<pre id=\"state\"></pre><button onclick=\"show(FoneAndroid.call('get_state','{}'))\">Estado</button>"
            + "<script>function show(s){document.getElementById('state').textContent=s}"
            + "window.onFoneState=function(s){show(JSON.stringify(s))};"
            + "show(FoneAndroid.call('get_state','{}'))</script></body></html>";
}
