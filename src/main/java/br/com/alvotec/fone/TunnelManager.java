package br.com.alvotec.fone;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Controla o túnel WireGuard do app. Lista de destinos FIXA: a config do servidor só é
// aceita se todos os AllowedIPs estiverem nela.
public final class TunnelManager {
    /**
     * One instance per process; get is synchronized so only one GoBackend is created.
     */
    private static TunnelManager instance;

    private final Context app;
    private final GoBackend backend;

    private TunnelManager(Context context) {
        this.app = context.getApplicationContext();
        // Uses the application context so that no Activity is held by the singleton.
        this.backend = new GoBackend(app);
    }

    public static synchronized TunnelManager get(Context context) {
        if (instance == null) instance = new TunnelManager(context);
        return instance;
    }

    /** A WireGuard key as validate accepts it: 44 characters of the Base64 alphabet. */
    private static final String KEY = "[A-Za-z0-9+/=]{44}";

    // Únicos destinos aceitos no AllowedIPs do túnel.
    public static final List<String> ALLOWED =
            Arrays.asList("192.168.25.110/32", "192.168.24.34/32", "10.90.0.1/32");

    // Intent de consentimento da VPN do Android. null = já consentido.
    public Intent consentIntent() { return VpnService.prepare(app); }

    /**
     * Any backend error is reported as not up.
     */
    public boolean isUp() {
        try { return backend.getState(tunnel) == Tunnel.State.UP; } catch (Exception e) { return false; }
    }

    /**
     * Failures are ignored, so calling this when the tunnel is already down is harmless.
     */
    public void down() {
        try { backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored) {}
    }

    /**
     * Returns {private, public}, both Base64.
     */
    public static String[] generateKeyPair() {
        KeyPair kp = new KeyPair();
        return new String[] { kp.getPrivateKey().toBase64(), kp.getPublicKey().toBase64() };
    }

    // Resolve o host de "host:porta" para o primeiro endereço IPv4, mantendo a porta.
    // null se não houver porta ou nenhum IPv4.
    public static String resolveEndpoint(String endpoint) {
        // Splits at the last colon; colon < 1 rejects input with no colon or an empty host, and a
        // port must be digits only. For example, "a.example:51820" resolves to "<ipv4>:51820".
        int colon = endpoint.lastIndexOf(':');
        if (colon < 1 || !endpoint.substring(colon + 1).matches("[0-9]+")) return null;
        try {
            for (InetAddress address : InetAddress.getAllByName(endpoint.substring(0, colon))) {
                // A 4-byte address is IPv4; IPv6 results are skipped.
                if (address.getAddress().length == 4)
                    return address.getHostAddress() + endpoint.substring(colon);
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Defesa em profundidade no CLIENTE: o túnel só sobe se a config passar esta checagem,
    // independentemente do servidor. Rejeita endereço fora de 10.90.0.2–254/32, qualquer
    // destino fora da allowlist e chave do peer malformada.
    static String validate(JSONObject conf) {
        String address = conf.optString("address");
        if (!address.matches("10[.]90[.]0[.](?:[2-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-4])/32"))
            return "endereço do túnel inválido";
        JSONArray allowed = conf.optJSONArray("allowed_ips");
        if (allowed == null || allowed.length() == 0) return "destinos ausentes";
        for (int i = 0; i < allowed.length(); i++)
            if (!ALLOWED.contains(allowed.optString(i))) return "destino não permitido: " + allowed.optString(i);
        // 44 characters is the Base64 length of a 32-byte WireGuard key; the length and the Base64
        // alphabet are checked, so no line break or other directive reaches render.
        if (!conf.optString("server_public_key").matches(KEY)) return "chave do servidor inválida";
        String psk = conf.optString("preshared_key");
        if (!psk.isEmpty() && !psk.matches(KEY)) return "chave pré-compartilhada inválida";
        return null;
    }

    // Monta a config no formato wg-quick a partir do JSON do servidor, com o endpoint já resolvido.
    public static String render(String privateKey, JSONObject conf, String resolvedEndpoint) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Interface]\nPrivateKey = ").append(privateKey).append('\n');
        sb.append("Address = ").append(conf.optString("address")).append('\n');
        // An absent or zero MTU is omitted, leaving the backend default.
        int mtu = conf.optInt("mtu", 0);
        if (mtu != 0) sb.append("MTU = ").append(mtu).append('\n');
        sb.append("\n[Peer]\nPublicKey = ").append(conf.optString("server_public_key")).append('\n');
        String psk = conf.optString("preshared_key");
        // optString gives "" when the key is missing, so the line is skipped.
        if (!psk.isEmpty()) sb.append("PresharedKey = ").append(psk).append('\n');
        JSONArray allowed = conf.optJSONArray("allowed_ips");
        StringBuilder ips = new StringBuilder();
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            if (i > 0) ips.append(", ");
            ips.append(allowed.optString(i));
        }
        sb.append("AllowedIPs = ").append(ips).append('\n');
        sb.append("Endpoint = ").append(resolvedEndpoint).append('\n');
        int keepalive = conf.optInt("keepalive", 0);
        if (keepalive != 0) sb.append("PersistentKeepalive = ").append(keepalive).append('\n');
        return sb.toString();
    }

    /**
     * Synchronized so concurrent calls apply one config at a time. Returns null on success,
     * otherwise the exception message or class name.
     */
    public synchronized String up(String conf) {
        try {
            Config config = Config.parse(new ByteArrayInputStream(conf.getBytes(StandardCharsets.UTF_8)));
            backend.setState(tunnel, Tunnel.State.UP, config);
            return null;
        } catch (Exception e) {
            String m = e.getMessage();
            return m != null ? m : e.getClass().getSimpleName();
        }
    }

    /**
     * The backend identifies the tunnel by this name; state changes are not tracked here because
     * isUp queries the backend directly.
     */
    private final Tunnel tunnel = new Tunnel() {
        @Override public String getName() { return "AlvotecFone"; }
        @Override public void onStateChange(State newState) { /* estado lido sob demanda */ }
    };
}
