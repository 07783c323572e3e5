/*
 * Covers two routes that JobsTest does not take: a tunnel whose server stops answering, and a VPN
 * other than the app's own, set up through Robolectric's ConnectivityManager shadows.
 */
package br.com.alvotec.fone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Supervisor's choice of route in the cases that the jobs' tests don't take. */
@RunWith(RobolectricTestRunner.class)
public class SupervisorTest extends PhoneTest {

    @Test
    public void tunnelWithSilentServerFallsToCloudOrStaysUp() throws Exception {
        // With the tunnel up and both the cloud and the local server silent, the state is
        // no-access but the tunnel stays up. Once the cloud answers, the route moves to the cloud
        // and the tunnel goes down.
        tunnel();
        phone.line("cloud down");
        phone.line("local down");
        phone.line("retry_now");
        phone.await("estado: sem-acesso — Túnel ativo, mas o servidor não respondeu.");
        assertTrue(TunnelManager.get(phone.app).isUp());
        phone.line("cloud up");
        phone.line("retry_now");
        phone.await("estado: nuvem");
        assertFalse(TunnelManager.get(phone.app).isUp());
    }

    @Test
    public void anotherVpnIsUsedInsteadOfTheTunnel() throws Exception {
        phone.line("enroll");
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network 77 is registered as a connected network with the VPN transport, so the app sees
        // another VPN already active.
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities);
        phone.line("lan down");
        phone.line("cloud down");
        phone.line("retry_now");
        // With only the LAN and the cloud down, the server still answers through that VPN, so the
        // state is direct.
        phone.await("estado: direto — Conectado.");
        phone.line("local down");
        phone.line("retry_now");
        // Once the local server is silent too, the state names the other VPN, and the app neither
        // asks for its own VPN nor brings its tunnel up.
        phone.await("Outra VPN está ativa neste aparelho");
        assertFalse(phone.printedSinceLastLine("Permita a VPN"));
        assertFalse(TunnelManager.get(phone.app).isUp());
    }
}
