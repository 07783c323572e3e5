/*
 * Gives the page in the WebView one JavaScript entry point. It dispatches each named command, with
 * its JSON arguments, to native work and replies with a string: a result, an empty object, or an
 * object carrying an error. Enrollment takes two calls. The first generates a key pair and parks
 * one half as pending. The second promotes that half along with a token and a tunnel
 * configuration. Call audio shares state across methods: callActive, speakerOn, the focus request
 * and the proximity wake lock, guarded by the instance lock. During a call a repeating main-thread
 * task reapplies the audio route.
 */
package br.com.alvotec.fone;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONObject;

public final class Bridge {
    private static final String TAG = "FoneBridge";

    private final Context app;
    private final Store store;
    /**
     * Handler on the main looper, where the route guard is posted, so its repeats run on the UI
     * thread while JavaScript commands arrive on the WebView's bridge thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Proximity wake lock, created lazily by updateProximity and reused across calls.
     */
    private PowerManager.WakeLock proximity;
    /**
     * Focus request of the current call, kept so that the same object can be abandoned when the
     * call ends.
     */
    private AudioFocusRequest focusRequest;

    /**
     * Refuses any scheme other than http or https; a null or empty url parses to a Uri with no
     * scheme and is refused the same way.
     */
    private String openExternal(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return "{\"error\":\"só links http(s)\"}";
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Tenta o Chrome primeiro; sem ele instalado, vale o navegador padrão.
            app.startActivity(new Intent(view).setPackage("com.android.chrome"));
            return "{}";
        } catch (Exception noChrome) {
            try {
                app.startActivity(view);
                return "{}";
            } catch (Exception e) {
                return "{\"error\":\"nenhum navegador disponível\"}";
            }
        }
    }

    public Bridge(Context context) {
        // Keeping only the application context avoids holding on to whichever activity created the
        // bridge; every system service below is looked up from it.
        this.app = context.getApplicationContext();
        this.store = new Store(this.app);
    }

    // --- Ponte JS -> nativo ---

    @JavascriptInterface
    public String call(String command, String argsJson) {
        try {
            // A null or empty argument string becomes an empty object, so the optString and
            // optBoolean lookups below return their defaults ("" and false) instead of failing.
            JSONObject args = argsJson == null || argsJson.isEmpty() ? new JSONObject() : new JSONObject(argsJson);
            // Commands without a result answer "{}"; any exception, including the one from
            // switching on a null command, is caught below and returned as an error object.
            switch (command) {
                case "get_state":
                    return state().toString();
                case "prepare_enrollment":
                    return prepareEnrollment().toString();
                case "store_enrollment":
                    return storeEnrollment(args);
                case "forget_device":
                    forgetDevice();
                    return "{}";
                case "front_log":
                    Log.i(TAG, "[página] " + args.optString("message"));
                    return "{}";
                case "retry_now":
                    wake();
                    return "{}";
                case "open_external":
                    return openExternal(args.optString("url"));
                case "open_system":
                    WebHost.get(app).loadSystem();
                    return "{}";
                case "incoming_call":
                    CallNotifier.showIncoming(app, args.optString("name"), args.optString("number"));
                    return "{}";
                case "incoming_end":
                    CallNotifier.cancelIncoming(app);
                    return "{}";
                case "notify":
                    CallNotifier.message(app, args.optString("title"), args.optString("body"),
                            args.optString("peer"), args.optString("name"));
                    return "{}";
                case "call_active":
                    // A missing active flag reads as false and ends the call; speaker defaults to
                    // off.
                    setCallActive(args.optBoolean("active"), args.optBoolean("speaker", false));
                    return "{}";
                case "restart_app":
                    restartApp();
                    return "{}";
                case "update_check":
                    return Updater.check(app).toString();
                case "update_install":
                    // The reply to this command is only "{}"; progress reaches the page solely
                    // through window.onFoneUpdate, and only if the page defines it.
                    Updater.install(app, args, (stage, percent, message) -> {
                        // Repassa o progresso da atualização à página.
                        try {
                            WebHost.get(app).eval("window.onFoneUpdate&&window.onFoneUpdate("
                                    + new JSONObject().put("stage", stage).put("percent", percent)
                                    .put("message", message) + ")");
                        } catch (Exception ignored) {}
                    });
                    return "{}";
                case "audio_diag":
                    return audioDiag().toString();
                case "speaker":
                    setSpeaker(args.optBoolean("on"));
                    return "{}";
                default:
                    return error("comando desconhecido: " + command);
            }
        } catch (Exception e) {
            // Exceptions without a message are reported by their simple class name, so the error
            // still says what failed.
            return error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void restartApp() {
        WebHost.get(app).hardReload();
        FoneService.recover(app);
    }

    /**
     * Builds an error object with the message properly escaped; if building it throws, a fixed
     * generic error object is returned instead.
     */
    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (Exception e) {
            return "{\"error\":\"erro\"}";
        }
    }

    /**
     * Without a running supervisor an empty Snapshot is reported; the enrolled flag is always read
     * from the store, so it is correct either way.
     */
    private JSONObject state() throws Exception {
        Supervisor supervisor = Supervisor.current();
        Snapshot snap = supervisor != null ? supervisor.snapshot() : new Snapshot();
        snap.enrolled = store.enrolled();
        return snap.toJson();
    }

    /**
     * Does nothing when no supervisor is running.
     */
    private void wake() {
        Supervisor supervisor = Supervisor.current();
        if (supervisor != null) supervisor.wakeNow();
    }

    // --- Matrícula ---

    private JSONObject prepareEnrollment() throws Exception {
        // The first element is kept locally as the pending key and only the second leaves as
        // public_key; calling this again overwrites the pending key, so an earlier unfinished
        // enrollment can no longer complete.
        String[] keyPair = TunnelManager.generateKeyPair();
        store.set(Store.PENDING_KEY, keyPair[0]);
        // Manufacturer and model are joined and trimmed; if both are empty the name falls back to
        // "Android", giving "Android (Android)".
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return new JSONObject()
                .put("public_key", keyPair[1])
                .put("device_name", (model.isEmpty() ? "Android" : model) + " (Android)")
                .put("machine_hash", store.machineId())
                .put("version", BuildConfigVersion.NAME)
                .put("already_enrolled", store.enrolled());
    }

    /**
     * Everything is checked before anything is written: a token of at least 20 characters, a
     * config object, a pending key and acceptance by the tunnel validator. Only then are the key,
     * token and config stored.
     */
    private String storeEnrollment(JSONObject args) throws Exception {
        String token = args.optString("token");
        JSONObject config = args.optJSONObject("config");
        String privateKey = store.get(Store.PENDING_KEY);
        if (token.length() < 20 || config == null) return error("matrícula inválida");
        if (privateKey == null) return error("nenhuma matrícula em andamento");
        String problem = TunnelManager.validate(config);
        if (problem != null) return error("configuração recusada: " + problem);

        store.set(Store.PRIVATE_KEY, privateKey);
        store.set(Store.DEVICE_TOKEN, token);
        store.set(Store.TUNNEL_CONFIG, config.toString());
        // Once the pending key is deleted, a repeated store_enrollment fails with "nenhuma
        // matrícula em andamento" until prepare_enrollment runs again.
        store.delete(Store.PENDING_KEY);
        Log.i(TAG, "dispositivo matriculado");
        // Wakes the supervisor right away once the enrollment is stored.
        wake();
        return "{}";
    }

    private void forgetDevice() {
        // The token is read before the wipe. The work runs on a new thread because it includes a
        // network request, so the command returns "{}" before it finishes.
        String token = store.get(Store.DEVICE_TOKEN);
        new Thread(() -> {
            // The server is told first, while the token still exists; with no token that step is
            // skipped but the local wipe still happens.
            if (token != null) Net.request(app, "DELETE", "/api/client/device", token, null, 6000);
            TunnelManager.get(app).down();
            store.forgetAll();
            // Wake comes last, so the supervisor is woken with the store already cleared.
            wake();
        }).start();
    }

    // --- Áudio da chamada ---

    private volatile boolean callActive = false;
    /**
     * Volatile so that readers outside the lock, such as audioDiag, see the latest callActive and
     * speakerOn.
     */
    private volatile boolean speakerOn = false;

    /**
     * Synchronized on the bridge, the same lock routeGuard takes, so a guard pass cannot
     * interleave with starting or ending a call.
     */
    private synchronized void setCallActive(boolean active, boolean speaker) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        if (active) {
            callActive = true;
            speakerOn = speaker;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).build();
            audio.requestAudioFocus(focusRequest);
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            ensureCallVolume(audio);
            applyRoute(audio);
            routeGeneration++;
            // Removing pending callbacks before posting keeps a single guard chain even if
            // call_active arrives twice; the first pass runs after 400 ms and later ones every
            // 1200 ms.
            main.removeCallbacks(routeGuard);
            main.postDelayed(routeGuard, 400);
            updateProximity();
            MainActivity.callMode(true, speakerOn);
        } else {
            // The guard is stopped and callActive cleared before the route is undone, so a guard
            // run already queued returns without rerouting.
            routeGeneration++;
            main.removeCallbacks(routeGuard);
            callActive = false;
            speakerOn = false;
            releaseProximity();
            FoneService.setInCall(false);
            clearRoute(audio);
            audio.setMode(AudioManager.MODE_NORMAL);
            // Focus is abandoned only if a request was made; a second end-of-call finds it null
            // and skips this.
            if (focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
            MainActivity.callMode(false, false);
        }
    }

    /**
     * Lets applyRoute log the available device types only once per Bridge instance.
     */
    private boolean devicesLogged = false;

    // Reaplica a rota de áudio a cada 1,2s enquanto a chamada estiver ativa.
    private int routeGeneration = 0;
    /**
     * When callActive is false the run returns before reposting, which ends the chain; the next
     * delay is posted outside the lock.
     */
    private final Runnable routeGuard = new Runnable() {
        @Override public void run() {
            synchronized (Bridge.this) {
                if (!callActive) return;
                AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) applyRoute(audio);
            }
            main.postDelayed(this, 1200);
        }
    };

    /**
     * TYPE_BLE_HEADSET is only checked on API 31 and above, the level that defines it.
     */
    private static boolean isWiredOrBluetooth(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /** Roteia o áudio da ligação: alto-falante no viva-voz; senão fone com fio
     *  ou Bluetooth, caindo para o fone do próprio aparelho. */
    private void applyRoute(AudioManager audio) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ a concrete communication device is chosen from the available list
                // instead of using the older speakerphone and SCO switches.
                List<AudioDeviceInfo> outputs = audio.getAvailableCommunicationDevices();
                AudioDeviceInfo want = null;
                if (!speakerOn) {
                    // Without speaker, the first wired, USB or Bluetooth device in list order
                    // wins; only if none exists is the built-in earpiece used, and the last
                    // earpiece entry wins if there are several.
                    for (AudioDeviceInfo output : outputs) {
                        if (isWiredOrBluetooth(output.getType())) {
                            want = output;
                            break;
                        }
                    }
                    if (want == null)
                        for (AudioDeviceInfo output : outputs) {
                            if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                want = output;
                            }
                    }
                } else {
                    // With speaker on, the built-in speaker is chosen; if the list has none, want
                    // stays null and the current route is left as is.
                    for (AudioDeviceInfo output : outputs) {
                        if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            want = output;
                        }
                    }
                }
                if (!devicesLogged) {
                    devicesLogged = true;
                    StringBuilder types = new StringBuilder();
                    for (AudioDeviceInfo output : outputs) types.append(output.getType()).append(' ');
                    Log.i(TAG, "dispositivos de comunicação disponíveis (tipos): " + types);
                }
                AudioDeviceInfo current = audio.getCommunicationDevice();
                // Switches only when the wanted device differs by id from the current one, so the
                // guard's repeated passes neither reset an unchanged route nor flood the log.
                if (want != null && (current == null || current.getId() != want.getId())) {
                    audio.setCommunicationDevice(want);
                    Log.i(TAG, "rota de áudio da ligação: " + (speakerOn ? "viva-voz" : "fone/headset") + " (tipo " + want.getType() + ")");
                }
            } else {
                // Before API 31, routing is only the speakerphone flag plus SCO, which is started
                // when speaker is off and SCO is usable outside a call.
                audio.setSpeakerphoneOn(speakerOn);
                if (!speakerOn && audio.isBluetoothScoAvailableOffCall()) {
                    audio.startBluetoothSco();
                    audio.setBluetoothScoOn(true);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so they do not propagate to setCallActive,
            // setSpeaker or the guard.
            Log.w(TAG, "roteamento de áudio: " + e);
        }
    }

    /**
     * Undoes every routing path on any API level so nothing stays on speaker or SCO after the
     * call; failures are ignored.
     */
    private void clearRoute(AudioManager audio) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            }
            audio.setSpeakerphoneOn(false);
            audio.stopBluetoothSco();
            audio.setBluetoothScoOn(false);
        } catch (Exception ignored) {}
    }

    /** Sobe o volume da ligação quando está abaixo de 60% do máximo e tira o
     *  microfone do mudo. */
    private void ensureCallVolume(AudioManager audio) {
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int current = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Integer form of current < 60% of max. For example, with max 15 and current 8, 80 <
            // 90, so the volume becomes round(10.5) = 11. With max 5 and current 3, 30 < 30 is
            // false and nothing changes. A max of 0 skips the step.
            if (max > 0 && current * 10 < max * 6) {
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        Math.max(1, Math.round(max * 0.7f)), 0);
                Log.i(TAG, "volume da ligação subiu de " + current + " para "
                        + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + " (máx " + max + ")");
            }
            if (audio.isMicrophoneMute()) audio.setMicrophoneMute(false);
        } catch (Exception e) {
            Log.w(TAG, "volume da ligação: " + e);
        }
    }

    /**
     * The flag is stored even with no call active, though the next call_active overwrites it;
     * routing and the activity's call mode change only during a call, while updateProximity takes
     * or drops the wake lock for the new state.
     */
    private synchronized void setSpeaker(boolean on) {
        this.speakerOn = on;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && callActive) applyRoute(audio);
        updateProximity();
        if (callActive) MainActivity.callMode(true, on);
    }

    /** Apaga a tela pelo sensor de proximidade enquanto a chamada usa o fone
     *  do aparelho; no viva-voz ou fora de chamada, solta o wake lock. */
    private synchronized void updateProximity() {
        // With no call or with speaker on, any held lock is released so the screen stays on.
        if (!callActive || speakerOn) {
            releaseProximity();
            return;
        }
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // On devices without proximity wake-lock support, nothing is done and the screen stays on.
        if (power == null || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        if (proximity == null) {
            proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AlvotecFone:proximity");
        }
        // A held lock is not acquired again; the timeout of 4 × 60 × 60 × 1000 = 14,400,000 ms
        // releases it by itself if no end-of-call arrives.
        if (!proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
    }

    /** Diagnóstico de áudio e sensores: volume da ligação, saídas disponíveis,
     *  sensor de proximidade e estado do wake lock. */
    private JSONObject audioDiag() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proxSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        JSONObject out = new JSONObject();
        out.put("versao", BuildConfigVersion.NAME).put("android", Build.VERSION.SDK_INT)
                .put("aparelho", Build.MANUFACTURER + " " + Build.MODEL);
        out.put("sensor_proximidade", proxSensor == null ? "NÃO encontrado" : "sim, alcance " + proxSensor.getMaximumRange() + " cm");
        out.put("wake_lock_proximidade_suportado", power != null
                && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK));
        // Copied to a local so both the null check and isHeld use the same reference, since this
        // method does not take the lock.
        PowerManager.WakeLock held = proximity;
        out.put("wake_lock_proximidade_retido", held != null && held.isHeld());
        out.put("sensor_ouvido_reserva", MainActivity.earDiag());
        out.put("ligacao_ativa_no_app", callActive).put("viva_voz_pedido", speakerOn);
        if (audio != null) {
            out.put("volume_ligacao", audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/"
                    + audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    + (audio.isStreamMute(AudioManager.STREAM_VOICE_CALL) ? " MUDO" : ""));
            out.put("microfone_mudo", audio.isMicrophoneMute());
            out.put("modo_audio", audio.getMode()).put("viva_voz_do_sistema", audio.isSpeakerphoneOn());
            // Available and current communication devices can only be listed on API 31 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                StringBuilder outputs = new StringBuilder();
                for (AudioDeviceInfo output : audio.getAvailableCommunicationDevices()) {
                    outputs.append(output.getType()).append(" (").append(output.getProductName()).append("); ");
                }
                out.put("saidas_disponiveis_tipo", outputs.toString());
                AudioDeviceInfo current = audio.getCommunicationDevice();
                out.put("saida_atual_tipo", current == null ? "nenhuma (padrão do sistema)"
                        : current.getType() + " " + current.getProductName());
            }
        }
        out.put("legenda_tipos", "1=fone de ouvido do aparelho, 2=alto-falante, 3/4=fone com fio, 7=bluetooth, 22=USB");
        return out;
    }

    /**
     * Keeps the lock object for later reuse; a failure while releasing is ignored.
     */
    private synchronized void releaseProximity() {
        if (proximity != null && proximity.isHeld()) {
            try { proximity.release(); } catch (Exception ignored) {}
        }
    }
}
