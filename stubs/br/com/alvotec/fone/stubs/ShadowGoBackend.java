/*
 * Stand-in for the WireGuard backend's native part (wg-go loads only on Android): a Robolectric
 * shadow of GoBackend that keeps each tunnel's state UP or DOWN as set. Config parsing, keys and
 * the always-on VpnService stay the real com.wireguard.android:tunnel classes.
 */
package br.com.alvotec.fone.stubs;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private static final Map<String, Tunnel.State> states = new ConcurrentHashMap<>();
    private Context context;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        }
        states.put(tunnel.getName(), state);
        tunnel.onStateChange(state);
        return state;
    }
}
