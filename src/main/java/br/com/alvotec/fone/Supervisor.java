/*
 * Runs a background loop that, each cycle, works out how the phone reaches the server: directly on
 * the company network, through its own tunnel, or through the cloud. It publishes each result as a
 * fresh Snapshot to the Listener. run() reads enrollment from Store, LAN reachability, tunnel
 * state and other VPNs, then probes. It picks exactly one branch, which may bring the tunnel up
 * through startTunnel or down through TunnelManager. While connected it sends heartbeats and
 * refreshes the stored tunnel config, and a 401/403 from any request wipes the device through
 * forget. Between cycles it waits on a lock that wakeNow and stop can cut short.
 */
package br.com.alvotec.fone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mantém o telefone conectado ao servidor da empresa:
 *
 *   1. Sonda o servidor primeiro. Alcançou pela rede da empresa com o túnel
 *      ligado? Derruba o túnel e segue direto.
 *   2. Fora da rede da empresa e matriculado? Liga o túnel e sonda de novo.
 *   3. Túnel ligado sem resposta do servidor, mas a nuvem responde?
 *      Derruba o túnel e cai para a nuvem.
 *
 * Falhas seguidas espaçam as tentativas (backoff); uma troca de rede retoma o ritmo.
 */
public final class Supervisor implements Runnable {

    private static final String TAG = "FoneSupervisor";

    /**
     * Called on the loop thread each time publish builds a new Snapshot.
     */
    public interface Listener { void onState(Snapshot s); }

    private final Context app;
    private final Store store;
    private final TunnelManager tunnel;
    private final Listener listener;

    /**
     * Lock for the wait between cycles. networkChanged is set and notified under it, so a wake-up
     * can't slip in between the loop's flag check and its wait().
     */
    private final Object wake = new Object();
    /**
     * Volatile because stop() writes it from another thread while the loop and waitForProbe read
     * it.
     */
    private volatile boolean running = true;
    private volatile boolean networkChanged = false;
    /**
     * Replaced as a whole by publish, so snapshot() readers see one object at a time. It starts
     * empty so the first publish has a prev to copy from.
     */
    private volatile Snapshot snapshot = new Snapshot();

    /**
     * The most recently constructed Supervisor. It is guarded by the class lock both here and in
     * current(), and a second construction replaces the first without stopping it.
     */
    private static Supervisor current;
    public static synchronized Supervisor current() { return current; }

    public Supervisor(Context context, Listener listener) {
        this.app = context.getApplicationContext();
        this.store = new Store(app);
        this.tunnel = TunnelManager.get(app);
        this.listener = listener;
        synchronized (Supervisor.class) {
            current = this;
        }
    }

    public Snapshot snapshot() { return snapshot; }

    /**
     * Sets the flag before notifying, so the loop both wakes and resets its failure count. A call
     * made mid-cycle is kept because the flag is checked before waiting.
     */
    public void wakeNow() { synchronized (wake) { networkChanged = true; wake.notifyAll(); } }

    /**
     * The loop exits at its next while check. A probe or request already in progress finishes
     * first.
     */
    public void stop() { running = false; wakeNow(); }

    // --- publicação de estado ---------------------------------------------

    private void publish(String state, String detail) {
        // Builds a new Snapshot instead of editing the current one. A null state or detail keeps
        // the previous value, so publish(null, null) only refreshes enrolled and checkedAt and
        // notifies the listener again.
        Snapshot s = new Snapshot();
        Snapshot prev = snapshot;
        s.state = state != null ? state : prev.state;
        s.detail = detail != null ? detail : prev.detail;
        s.enrolled = store.enrolled();
        s.vpnConsentNeeded = prev.vpnConsentNeeded;
        s.updateRequired = prev.updateRequired;
        s.minVersion = prev.minVersion;
        s.deviceName = prev.deviceName;
        s.checkedAt = System.currentTimeMillis();
        snapshot = s;
        listener.onState(s);
    }

    /**
     * Writes into the already published Snapshot in place; listeners see the change at the next
     * publish, which copies these fields. A null update leaves updateRequired and minVersion
     * untouched, and a null minVer becomes an empty string.
     */
    private void setFlags(boolean vpn, Boolean update, String minVer) {
        Snapshot s = snapshot;
        s.vpnConsentNeeded = vpn;
        if (update != null) { s.updateRequired = update; s.minVersion = minVer != null ? minVer : ""; }
    }

    /**
     * O servidor recusou o token do dispositivo (401/403): derruba o túnel,
     * apaga os dados salvos e publica o novo estado.
     */
    private void forget(String reason) {
        Log.i(TAG, "dispositivo removido: " + reason);
        // The tunnel goes down before the stored keys are erased; the final publish then reports
        // enrolled as false and the route as being checked again.
        tunnel.down();
        store.forgetAll();
        publish("sondando", "Verificando a conexão…");
    }

    // --- túnel: ligar por token salvo + configuração real do servidor ------

    /**
     * Liga o túnel usando o token e a chave salvos no emparelhamento. Com tryNetwork, busca a
     * configuração atual do servidor e a memoriza; sem ela, usa a memorizada. O primeiro
     * endpoint que resolver é usado. Retorna null em caso de sucesso ou a mensagem de erro.
     */
    private String startTunnel(boolean tryNetwork) {
        String token = store.get(Store.DEVICE_TOKEN);
        String privKey = store.get(Store.PRIVATE_KEY);
        // Both values are saved at enrollment, so a missing one returns before any network call.
        if (token == null || privKey == null) return "computador não matriculado";

        // Configuração atualizada do servidor.
        JSONObject cfg = null;
        if (tryNetwork) {
            Net.Reply r = Net.request(app, "GET", "/api/client/config", token, null, 6000);
            // run() compares against this exact string to call forget; every other message is
            // shown to the user.
            if (r.code == 401 || r.code == 403) return "revogado"; // desvincular/remover
            if (r.ok()) {
                try {
                    cfg = new JSONObject(r.body).getJSONObject("config");
                    // Saved only after the "config" object parsed, so a malformed reply never
                    // overwrites the last good copy; a parse failure falls back to the stored one.
                    store.set(Store.TUNNEL_CONFIG, cfg.toString()); // memoriza como known-good
                } catch (Exception e) { /* segue com a memorizada */ }
            }
        }
        if (cfg == null) {
            String stored = store.get(Store.TUNNEL_CONFIG);
            if (stored == null) return "configuração do túnel indisponível (conecte-se uma vez à rede da empresa)";
            try { cfg = new JSONObject(stored); }
            catch (Exception e) { return "configuração do túnel corrompida"; }
        }
        String invalid = TunnelManager.validate(cfg);
        if (invalid != null) return "configuração recusada: " + invalid;

        // Endpoint: o primeiro candidato que resolver vence.
        String resolved = null;
        JSONArray endpoints = cfg.optJSONArray("endpoints");
        // Example: with endpoints [a, b], if a does not resolve then b is tried. A missing
        // "endpoints" array skips the loop and yields the resolution error.
        for (int i = 0; endpoints != null && i < endpoints.length() && resolved == null; i++) {
            resolved = TunnelManager.resolveEndpoint(endpoints.optString(i));
        }
        if (resolved == null) {
            return "não foi possível resolver o endereço do túnel (vpn.empresa.example); verifique a internet";
        }

        // Combines the saved private key, the validated config and the resolved endpoint into the
        // text handed to tunnel.up.
        String conf = TunnelManager.render(privKey, cfg, resolved);
        return tunnel.up(conf);
    }

    /**
     * Outra VPN está ativa no aparelho? Então o Alvotec Fone não liga o
     * próprio túnel e usa o acesso que essa VPN já dá.
     */
    private boolean otherVpnActive() {
        try {
            // Any exception here, like a null manager, yields false, and the loop then acts as if
            // no other VPN exists.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                // One network with the VPN transport is enough. run() calls this only while its
                // own tunnel reports down.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (Exception e) { /* sem leitura de VPNs, assume que não há */ }
        return false;
    }

    /** Sonda o servidor a cada segundo até responder ou esgotar o prazo. */
    private Net.Reply waitForProbe(int maxSeconds) {
        // Example: maxSeconds 8 sets an 8 s deadline, and each round takes up to 2 s of probing
        // plus 1 s of sleep. The do-while always probes at least once, and stop() ends it early.
        long deadline = System.currentTimeMillis() + maxSeconds * 1000L;
        Net.Reply last;
        do {
            last = Net.probe(app, 2000);
            if (last.ok()) return last;
            sleep(1000);
        } while (System.currentTimeMillis() < deadline && running);
        return last;
    }

    /**
     * Swallowing InterruptedException also clears the interrupt, so these sleeps never end the
     * loop.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    // --- o loop ------------------------------------------------------------

    @Override
    public void run() {
        long lastHeartbeat = 0;
        long lastCfgFetch = 0;
        // Counts cycles in a row where the tunnel is up but neither the server nor the cloud
        // answers; reaching 3 rebuilds the tunnel.
        int strikes = 0; // falhas consecutivas de chegar ao servidor via túnel
        int failures = 0; // para o backoff

        while (running) {
            try {
                boolean enrolled = store.enrolled();
                boolean onLan = Net.lanReachable();
                boolean tunnelUp = tunnel.isUp();
                // Outra VPN já dá o acesso por si: não ligamos túnel nenhum.
                boolean foreignVpn = !tunnelUp && otherVpnActive();

                Net.Reply conn;
                // With no possible route it skips the probe and builds a code-0 reply, so the
                // failure branches run with a readable error.
                if (!onLan && !tunnelUp && !foreignVpn) {
                    // nem a rede da empresa, nem o túnel, nem outra VPN: nem sonda
                    conn = new Net.Reply(0, null, "fora da rede da empresa");
                } else {
                    conn = Net.probe(app, 3000);
                }

                // Checked before the plain conn.ok() branch; otherwise a working LAN with the
                // tunnel still up would be reported as "tunel".
                if (conn.ok() && tunnelUp && onLan) {
                    // Estava no túnel e voltou pra rede da empresa → derruba o túnel.
                    tunnel.down();
                    strikes = 0; failures = 0;
                    setFlags(false, null, null);
                    publish("direto", "Conectado pela rede da empresa.");
                } else if (conn.ok()) {
                    strikes = 0; failures = 0;
                    setFlags(false, null, null);
                    publish(tunnelUp ? "tunel" : "direto",
                            tunnelUp ? "Conectado pelo túnel Alvotec Fone." : "Conectado.");
                } else {
                    // Não alcançou o servidor.
                    if (tunnelUp && Net.probeCloud(4000).ok()) {
                        // A internet está viva (a nuvem responde) mas o servidor via túnel não:
                        // derruba o túnel para a nuvem assumir.
                        tunnel.down();
                        strikes = 0; failures = 0;
                        setFlags(false, null, null);
                        publish("nuvem", "Conectado pela nuvem (sem VPN).");
                    } else if (tunnelUp) {
                        // Nem a nuvem responde: mantém o túnel e, a cada 3 falhas seguidas, religa-o.
                        strikes++; failures++;
                        // Example: on the third such cycle strikes reaches 3, is reset, and the
                        // tunnel is restarted from the stored config without fetching a new one.
                        if (strikes >= 3) { strikes = 0; startTunnel(false); }
                        publish("sem-acesso", "Túnel ativo, mas o servidor não respondeu. " + conn.error);
                    } else if (enrolled && !onLan && !foreignVpn) {
                        // Passo 2 antes da nuvem: matriculado, liga o túnel.
                        // A non-null consent intent means VPN permission is still missing. The
                        // flag is set before publish so this snapshot carries vpnConsentNeeded.
                        if (tunnel.consentIntent() != null) {
                            // Ainda falta o consentimento do usuário para a VPN.
                            setFlags(true, null, null);
                            publish("sem-acesso", "Permita a VPN do Alvotec Fone para conectar de fora da empresa.");
                            failures++;
                        } else {
                            setFlags(false, null, null);
                            publish("sondando", "Sem acesso direto. Ligando o túnel Alvotec Fone…");
                            String err = startTunnel(true);
                            // Revocation wipes the device instead of counting as a failure for the
                            // backoff.
                            if ("revogado".equals(err)) { forget("revogado pelo servidor"); }
                            else if (err != null) {
                                failures++;
                                publish("sem-acesso", "Não foi possível ligar o túnel: " + err);
                            } else {
                                // Gives the fresh tunnel up to 8 seconds to carry traffic before
                                // declaring success or failure.
                                Net.Reply viaTunnel = waitForProbe(8);
                                if (viaTunnel.ok()) {
                                    failures = 0;
                                    publish("tunel", "Conectado pelo túnel Alvotec Fone.");
                                } else {
                                    failures++;
                                    publish("sem-acesso", "O túnel subiu, mas o servidor não respondeu. "
                                            + viaTunnel.error + " (UDP 51823 pode estar bloqueado nesta rede.)");
                                }
                            }
                        }
                    } else if (!onLan && Net.probeCloud(4000).ok()) {
                        // Fora da rede da empresa e sem túnel, porém a nuvem responde.
                        failures = 0; strikes = 0;
                        setFlags(false, null, null);
                        publish("nuvem", "Conectado pela nuvem (sem VPN).");
                    } else {
                        failures++;
                        // An active foreign VPN wins the hint. An enrolled device without one gets
                        // no hint, and trim drops the trailing space.
                        String hint = foreignVpn
                                ? "Outra VPN está ativa neste aparelho; o Alvotec Fone usa o acesso dela e não liga o próprio túnel."
                                : (enrolled ? "" : "Sem acesso pela nuvem. Verifique a internet do aparelho.");
                        publish("sem-acesso", (conn.error + " " + hint).trim());
                    }
                }

                // Heartbeat (melhor esforço) a cada minuto e, em "direto", refresh da config a cada hora.
                String state = snapshot.state;
                // Reads state after the branch above, so a cycle that just connected can heartbeat
                // at once. The first connected cycle always does, since lastHeartbeat starts at 0.
                String token = store.get(Store.DEVICE_TOKEN);
                if (store.enrolled() && token != null
                        && ("direto".equals(state) || "tunel".equals(state))) {
                    long now = System.currentTimeMillis();
                    if (now - lastHeartbeat > 60_000) {
                        lastHeartbeat = now;
                        try {
                            JSONObject body = new JSONObject()
                                    .put("version", BuildConfigVersion.NAME)
                                    .put("path", "tunel".equals(state) ? "tunel" : "direto")
                                    .put("endpoint", "");
                            Net.Reply hb = Net.request(app, "POST", "/api/client/heartbeat", token, body, 6000);
                            // Revocation wipes the device; a network error or bad body is ignored
                            // and retried a minute later.
                            if (hb.code == 401 || hb.code == 403) { forget("revogado pelo servidor"); }
                            else if (hb.ok()) {
                                // A versão mínima vem do servidor.
                                JSONObject r = new JSONObject(hb.body);
                                // optBoolean returns false when the field is absent, which clears
                                // updateRequired. publish follows because setFlags alone notifies
                                // no one.
                                setFlags(false, r.optBoolean("update_required"), r.optString("min_version"));
                                publish(null, null);
                            }
                        } catch (Exception ignored) {}
                    }
                    // Atualiza a configuração do túnel a cada hora.
                    if ("direto".equals(state) && (lastCfgFetch == 0 || now - lastCfgFetch > 3_600_000L)) {
                        lastCfgFetch = now;
                        Net.Reply cfg = Net.request(app, "GET", "/api/client/config", token, null, 6000);
                        if (cfg.code == 401 || cfg.code == 403) { forget("revogado pelo servidor"); }
                        else if (cfg.ok()) {
                            // Same "config" extraction as startTunnel, stored for later tunnel
                            // starts; a parse error keeps the old copy.
                            try { store.set(Store.TUNNEL_CONFIG, new JSONObject(cfg.body).getJSONObject("config").toString()); }
                            catch (Exception ignored) {}
                        }
                    }
                }

                // Espera até a próxima verificação ou até a rede mudar. Conectado: a cada 15s;
                // sem acesso: backoff exponencial até 60s.
                long delay = ("direto".equals(snapshot.state)
                        || "tunel".equals(snapshot.state)
                        || "nuvem".equals(snapshot.state))
                        ? 15_000 : Math.min(60_000, 5_000L << Math.min(failures, 4));
                // Backoff example: failures 0 gives 5 s, then 10 s, 20 s and 40 s. At 4 or more it
                // gives 5 s shifted by 4, which is 80 s, capped at 60 s. Clamping the shift also
                // stops larger counts from overflowing.
                synchronized (wake) {
                    long until = System.currentTimeMillis() + delay;
                    // Loops because wait can return early or spuriously. max(1, …) avoids wait(0),
                    // which would block with no timeout.
                    while (running && !networkChanged && System.currentTimeMillis() < until) {
                        wake.wait(Math.max(1, until - System.currentTimeMillis()));
                    }
                    if (networkChanged) failures = 0; // rede mudou: retoma rápido
                    // Cleared while holding the lock, so a wakeNow arriving after this is seen in
                    // the next cycle's wait.
                    networkChanged = false;
                }

            } catch (InterruptedException e) {
                // An interrupt during the wait ends run() immediately and leaves the tunnel as it
                // is.
                return;
            } catch (Exception e) {
                Log.w(TAG, "falha no ciclo", e);
                // Any other error is logged and waits 5 s before the next cycle, so a repeating
                // fault cannot spin the loop.
                sleep(5000);
            }
        }
    }
}
