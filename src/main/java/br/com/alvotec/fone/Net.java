/*
 * Talks to a fixed local HTTPS server, probes a cloud health endpoint and checks LAN reachability
 * with a bare TCP connect. tls loads one certificate from the app's raw resources into an empty
 * KeyStore, builds an SSLContext once and caches it, and request installs its socket factory so
 * only that CA validates the local server; probeCloud keeps the platform's default trust instead.
 * Both HTTP paths return a Reply rather than throwing, turning any exception into code 0 plus a
 * short message from describe.
 */
package br.com.alvotec.fone;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Acesso direto ao servidor local por IP, confiando só na CA embutida no app.
 */
public final class Net {
    /**
     * Base of every request path; the cloud pair is used by probeCloud and by Snapshot's url.
     * Read once from the settings fone.server (host[:port]), fone.cloud (base URL) and fone.lan
     * (host:port); without them the given addresses stand.
     */
    private static final String SERVER = System.getProperty("fone.server", "192.168.25.110");
    public static final String SERVER_IP = SERVER.replaceFirst(":[0-9]+$", "");
    public static final String BASE = "https://" + SERVER;
    public static final String CLOUD_BASE = System.getProperty("fone.cloud", "https://voz.exemplar.example/fone");
    public static final String CLOUD_HOST = URI.create(CLOUD_BASE).getHost();
    private static final String LAN = System.getProperty("fone.lan", "192.168.25.67:5222");

    /**
     * Built lazily by tls and shared by every local request; access is serialized by the
     * synchronized method.
     */
    private static SSLContext context;

    private Net() {
    }

    /**
     * The KeyStore is loaded with nulls so it starts empty, leaving the embedded certificate as
     * the only trust anchor. If reading or parsing throws, context stays null and the next call
     * tries again.
     */
    public static synchronized SSLContext tls(Context app) throws Exception {
        if (context == null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try (InputStream in = app.getResources().openRawResource(R.raw.alvotec_ca)) {
                ca = cf.generateCertificate(in);
            }
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("alvotec-ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
            context = sc;
        }
        return context;
    }

    /**
     * Result of one call: code 0 with error set means no HTTP response was obtained; otherwise
     * body carries the text of the success or error stream.
     */
    public static final class Reply {
        public final int code;
        public final String body;
        public final String error; // motivo da falha, ou null

        Reply(int code, String body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        /**
         * True only for 2xx, so a transport failure with code 0 is never ok.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    /**
     * Requisição ao servidor local. Em falha de conexão devolve code=0 e o
     * motivo em error.
     */
    public static Reply request(Context app, String method, String path, String bearer, JSONObject json, int timeoutMs) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(BASE + path);
            con = (HttpURLConnection) url.openConnection();
            ((HttpsURLConnection) con).setSSLSocketFactory(tls(app).getSocketFactory());
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "ExemplarVozAndroid/" + BuildConfigVersion.NAME);
            if (bearer != null) {
                con.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            // A body is sent only when json is given, encoded as UTF-8 with a JSON content type.
            if (json != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null, leaving body
            // empty.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String body = "";
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                // Bytes are collected first and decoded once as UTF-8, so a multibyte character
                // split across 2048-byte reads stays whole.
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                body = bos.toString("UTF-8");
            }
            return new Reply(code, body, null);
        } catch (Exception e) {
            // Any failure, including building the TLS context in tls, becomes code 0 with the
            // describe message.
            return new Reply(0, "", describe(e));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** Mensagem curta para a tela e o log — sem despejar o stack trace inteiro. */
    public static String describe(Exception e) {
        // Matches keywords in the lowercased toString, which holds the class name and message, in
        // this order: certificate problems, then timeouts and unreachable routes, then refused or
        // reset connections; e.g. a SocketTimeoutException matches timeout and gives the
        // no-response message. Anything else falls back to the message or, when that is null, the
        // simple class name.
        String raw = String.valueOf(e).toLowerCase();
        if (raw.contains("certpath") || raw.contains("certificate") || raw.contains("trust anchor")) {
            return "O certificado do servidor não é confiável neste aparelho.";
        }
        if (raw.contains("timeout") || raw.contains("timed out") || raw.contains("unreachable")) {
            return "O servidor não respondeu (sem rota ou porta bloqueada).";
        }
        if (raw.contains("refused") || raw.contains("reset")) {
            return "A conexão foi recusada pelo servidor ou por um firewall.";
        }
        return "Falha de conexão: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }

    /**
     * Sonda a saúde do servidor na nuvem, com a verificação de certificado
     * padrão do sistema. Qualquer resposta fora de 2xx vira erro "HTTP code".
     */
    public static Reply probeCloud(int timeoutMs) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(CLOUD_BASE + "/api/health");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "ExemplarVozAndroid/" + BuildConfigVersion.NAME);
            int code = con.getResponseCode();
            // Only the status line is used; body is returned empty and error is set for anything
            // outside 2xx.
            return new Reply(code, "", code >= 200 && code < 300 ? null : "HTTP " + code);
        } catch (Exception e) {
            return new Reply(0, "", describe(e));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static Reply probe(Context app, int timeoutMs) {
        // The same health path on the local server, so it goes through the embedded CA and reads
        // the response body.
        return request(app, "GET", "/api/health", null, null, timeoutMs);
    }

    /**
     * Alcançabilidade da LAN por uma conexão TCP simples, sem TLS nem HTTP.
     */
    public static boolean lanReachable() {
        // True only if a TCP handshake to the fixed host and port completes within 1500 ms; any
        // exception, a timeout included, gives false, and try-with-resources closes the socket.
        try (Socket s = new Socket()) {
            int colon = LAN.lastIndexOf(':');
            s.connect(new InetSocketAddress(LAN.substring(0, colon), Integer.parseInt(LAN.substring(colon + 1))), 1500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
