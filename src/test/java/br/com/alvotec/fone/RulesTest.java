/*
 * Checks, without starting a phone, the rules that the app's jobs rest on, calling Store, Net,
 * Snapshot, TunnelManager and Updater directly on the Robolectric application. Only the Net test
 * starts a LocalServer, and it stops the server in finally so that later tests find the port
 * closed.
 */
package br.com.alvotec.fone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import br.com.alvotec.fone.stubs.LocalServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: Store, Net's replies and errors, Snapshot, tunnel config, versions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeEnrollmentNeedsTokenAndKeyAndForgettingKeepsTheMachine() {
        Store store = new Store(app);
        // An empty value reads back as null, the same as no value.
        store.set(Store.DEVICE_TOKEN, "");
        assertNull(store.get(Store.DEVICE_TOKEN));
        store.set(Store.DEVICE_TOKEN, "t");
        store.set(Store.PENDING_KEY, "k");
        // Enrollment needs both the device token and the private key; a pending key alone is not
        // enough.
        assertFalse(store.enrolled());
        store.set(Store.PRIVATE_KEY, "k");
        assertTrue(store.enrolled());
        String machine = store.machineId();
        // The machine id has 40 characters. forgetAll clears enrollment and pending keys but keeps
        // it, and a later set of MACHINE_ID does not replace it.
        assertEquals(40, machine.length());
        store.forgetAll();
        assertFalse(store.enrolled());
        assertNull(store.get(Store.PENDING_KEY));
        assertEquals(machine, store.machineId());
        store.set(Store.MACHINE_ID, machine + "extra");
        assertEquals(machine, store.machineId());
    }

    @Test
    public void netDescribesEachKindOfFailure() {
        // Each kind of failure maps to its own message, by class and message. An IOException of no
        // known kind falls back to "Falha de conexão: " and its simple class name.
        assertEquals("O certificado do servidor não é confiável neste aparelho.",
                Net.describe(new SSLHandshakeException("PKIX path building failed: CertPathBuilderException")));
        assertEquals("O servidor não respondeu (sem rota ou porta bloqueada).", Net.describe(new SocketTimeoutException("connect timed out")));
        assertEquals("A conexão foi recusada pelo servidor ou por um firewall.", Net.describe(new ConnectException("Connection refused")));
        assertEquals("Falha de conexão: IOException", Net.describe(new IOException()));
    }

    @Test
    public void netRepliesCarryCodeBodyOrError() throws Exception {
        // With no server listening, the probe fails before any HTTP exchange: code 0 and the
        // connection-refused text.
        Net.Reply down = Net.probe(app, 2000);
        assertEquals(0, down.code);
        assertEquals("A conexão foi recusada pelo servidor ou por um firewall.", down.error);
        assertFalse(Net.probeCloud(2000).ok());
        // The server is started just before try, so finally stops it even when an assertion fails.
        LocalServer server = new LocalServer(Paths.get("target/resources.ap_"));
        server.set(true);
        try {
            assertTrue(Net.probe(app, 2000).ok());
            // An unknown token gets HTTP 401. The reply keeps the code, is not ok and has no error
            // text, unlike the connection failure above.
            Net.Reply refused = Net.request(app, "GET", "/api/client/config", "desconhecido", null, 2000);
            assertEquals(401, refused.code);
            assertFalse(refused.ok());
            assertNull(refused.error);
        } finally {
            server.set(false);
        }
    }

    @Test
    public void snapshotPointsAtCloudOnlyInCloudState() throws Exception {
        // By default the url is Net.BASE as it stands; in "nuvem" it is the cloud's root with a
        // trailing slash.
        Snapshot snapshot = new Snapshot();
        assertEquals(Net.BASE, snapshot.toJson().getString("url"));
        snapshot.state = "nuvem";
        assertEquals(Net.CLOUD_BASE + "/", snapshot.toJson().getString("url"));
    }

    @Test
    public void tunnelConfigIsValidatedAndRendered() throws Exception {
        // A config with a /32 address, one allowed destination from TunnelManager.ALLOWED and a
        // 44-character key passes; each call below changes one field of a fresh copy.
        JSONObject config = new JSONObject()
                .put("address", "10.90.0.2/32")
                .put("allowed_ips", new JSONArray().put(TunnelManager.ALLOWED.get(0)))
                .put("server_public_key", "A".repeat(44));
        assertNull(TunnelManager.validate(config));
        assertEquals("endereço do túnel inválido", TunnelManager.validate(new JSONObject(config.toString()).put("address", "10.90.0.1/32")));
        // Both .1 and .255 in 10.90.0.x are refused as tunnel addresses.
        assertEquals("endereço do túnel inválido", TunnelManager.validate(new JSONObject(config.toString()).put("address", "10.90.0.255/32")));
        assertEquals("destino não permitido: 0.0.0.0/0",
                TunnelManager.validate(new JSONObject(config.toString()).put("allowed_ips", new JSONArray().put("0.0.0.0/0"))));
        assertEquals("destinos ausentes", TunnelManager.validate(new JSONObject(config.toString()).put("allowed_ips", new JSONArray())));
        assertEquals("chave do servidor inválida", TunnelManager.validate(new JSONObject(config.toString()).put("server_public_key", "curta")));
        // A 43-character key plus a newline is 44 characters long yet is still refused, so length
        // alone does not pass a key; the same holds for the preshared key.
        assertEquals("chave do servidor inválida", TunnelManager.validate(new JSONObject(config.toString()).put("server_public_key", "A".repeat(43) + "\n")));
        assertEquals("chave pré-compartilhada inválida", TunnelManager.validate(new JSONObject(config.toString()).put("preshared_key", "A".repeat(43) + "\n")));
        // An endpoint that ends in a newline resolves to null.
        assertNull(TunnelManager.resolveEndpoint("127.0.0.1:51823\n"));
        String plain = TunnelManager.render("chave", config, "1.2.3.4:51823");
        // MTU and PresharedKey lines appear in the render only when the config has mtu and
        // preshared_key.
        assertFalse(plain.contains("MTU") || plain.contains("PresharedKey"));
        String full = TunnelManager.render("chave", config.put("mtu", 1280).put("preshared_key", "psk"), "1.2.3.4:51823");
        assertTrue(full.contains("MTU = 1280") && full.contains("PresharedKey = psk"));
    }

    @Test
    public void updaterComparesVersionsByNumber() {
        // Versions compare part by part as numbers: 1.10 beats 1.9, 2 beats 1.9.9, a trailing .0
        // is not newer, and a part that is not a number gives false.
        assertTrue(Updater.newer("1.10", "1.9"));
        assertTrue(Updater.newer("2", "1.9.9"));
        assertFalse(Updater.newer("1.5.3.0", "1.5.3"));
        assertFalse(Updater.newer("1.5.x", "1.5.0"));
    }
}
