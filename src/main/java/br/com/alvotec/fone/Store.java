/*
 * Keeps enrollment data as strings in app-private SharedPreferences, treating an empty stored
 * value as absent. The device counts as enrolled only when both the device token and the private
 * key are present. forgetAll clears the enrollment entries but keeps the machine id, which
 * machineId creates once and reuses.
 */
package br.com.alvotec.fone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Armazena o device-token, as chaves WireGuard e a configuração do túnel
 * fora do WebView.
 */
public final class Store {

    private static final String PREFS = "fone_secure";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String PRIVATE_KEY = "wg_private_key";
    public static final String MACHINE_ID = "machine_id";
    public static final String PENDING_KEY = "wg_private_key_pending";
    public static final String TUNNEL_CONFIG = "tunnel_config";

    private final SharedPreferences prefs;

    public Store(Context context) {
        // SharedPreferences privadas do aplicativo.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        String v = prefs.getString(key, "");
        // Missing and empty values both come back as null, so storing an empty string reads the
        // same as deleting the key.
        return (v == null || v.isEmpty()) ? null : v;
    }

    public void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void delete(String key) {
        prefs.edit().remove(key).apply();
    }

    public boolean enrolled() {
        return get(DEVICE_TOKEN) != null && get(PRIVATE_KEY) != null;
    }

    /** Esquece a inscrição (token, chaves, configuração). */
    public void forgetAll() {
        // MACHINE_ID is left in place, so the device keeps its id after re-enrolling.
        prefs.edit()
                .remove(DEVICE_TOKEN)
                .remove(PRIVATE_KEY)
                .remove(PENDING_KEY)
                .remove(TUNNEL_CONFIG)
                .apply();
    }

    /** Identificador estável deste aparelho. */
    public String machineId() {
        String id = get(MACHINE_ID);
        if (id == null) {
            // This gives 32 hex characters from the first UUID plus 8 from the second, 40 in all.
            id = (UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
            set(MACHINE_ID, id);
        }
        // Only a stored id longer than 40 characters is cut; a freshly generated id is exactly 40.
        return id.length() > 40 ? id.substring(0, 40) : id;
    }
}
