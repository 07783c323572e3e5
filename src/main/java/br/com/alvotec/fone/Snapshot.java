/*
 * Holds the supervisor's latest status in public mutable fields and renders them as JSON for the
 * page.
 */
package br.com.alvotec.fone;

import org.json.JSONObject;

/**
 * Estado atual do supervisor, serializável em JSON para a interface.
 */
public final class Snapshot {
    public String state = "sondando";

    /** Frase curta para a interface. */
    public String detail = "Verificando a conexão…";

    public boolean enrolled;
    public boolean vpnConsentNeeded;
    public boolean updateRequired;
    public String minVersion = "";
    public String deviceName = "";
    public long checkedAt;

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("detail", detail);
            o.put("enrolled", enrolled);
            // tunnel_allowed is written as true in every snapshot.
            o.put("tunnel_allowed", true);
            o.put("vpn_consent_needed", vpnConsentNeeded);
            o.put("update_required", updateRequired);
            o.put("min_version", minVersion);
            o.put("version", BuildConfigVersion.NAME);
            o.put("device_name", deviceName);
            // The nuvem state points the page at the cloud base with a trailing slash; every other
            // state points at the local base.
            o.put("url", "nuvem".equals(state) ? Net.CLOUD_BASE + "/" : Net.BASE);
            o.put("checked_at_ms", checkedAt);
            return o;
        } catch (Exception e) {
            // If any put throws, an empty object is returned rather than the exception.
            return new JSONObject();
        }
    }
}
