/*
 * Hosts the softphone WebView in a single activity and forwards notification actions and tel:
 * links into the page as JavaScript calls. onCreate registers the result launchers for
 * permissions, VPN consent and the file chooser, starts FoneService, takes the shared WebHost and
 * then requests runtime permissions, whose answer leads into a one-time battery-optimization
 * prompt. onStart attaches the WebView to the root layout and onStop detaches it, with the static
 * visible flag following that window. Call state arrives through the static callMode, which stores
 * two static flags and applies them on the UI thread of the current instance: keep-screen-on and
 * lock-screen flags, plus a proximity sensor that covers the screen with a black view that
 * swallows touches.
 */
package br.com.alvotec.fone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity única: hospeda o WebView do softphone e recebe as ações vindas
 * das notificações e de links tel:.
 */
public final class MainActivity extends AppCompatActivity {

    public static final String ACTION_INCOMING = "br.com.alvotec.fone.INCOMING";
    /**
     * handleIntent reacts to ACTION_ANSWER by cancelling the incoming notification through
     * CallNotifier and then asking the page to answer.
     */
    public static final String ACTION_ANSWER   = "br.com.alvotec.fone.ANSWER";
    /** Abre a conversa com o contato informado no extra "peer". */
    public static final String ACTION_OPEN     = "br.com.alvotec.fone.OPEN";

    /** Verdadeiro entre onStart e onStop. */
    public static volatile boolean visible = false;

    /**
     * Obtained from WebHost.get in onCreate and attached to the root layout only between onStart
     * and onStop.
     */
    private WebHost host;
    private ActivityResultLauncher<String[]> permissions;
    private ActivityResultLauncher<Intent> fileChooser;
    /**
     * The page's file-picker callback that is waiting for a result; at most one is held at a time.
     */
    private ValueCallback<Uri[]> pendingChooser;

    /** Pedido de permissão de VPN do sistema. */
    private ActivityResultLauncher<Intent> vpnConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so the static entry points callMode, earDiag and earShieldShown can
        // reach this activity; onDestroy clears it only if it still points here.
        instance = this;
        setContentView(R.layout.activity_main);

        // AndroidX requires launchers to be registered before the activity is started, hence here;
        // whatever the user answers, the permission result continues into the battery prompt.
        permissions = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> askBatteryOptimization());
        // Stores the consent outcome and then wakes the supervisor, if one exists, whether or not
        // consent was granted.
        vpnConsent = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    afterVpnConsent(result.getResultCode() == RESULT_OK);
                    Supervisor supervisor = Supervisor.current();
                    if (supervisor != null) supervisor.wakeNow();
                });
        fileChooser = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Nothing to answer when no page request is pending.
                    if (pendingChooser == null) return;
                    Uri[] uris = null;
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        // A multi-select result comes as ClipData with one Uri per item, a single
                        // pick comes in getData; a cancelled or empty result leaves uris null and
                        // the page receives null.
                        if (data.getClipData() != null) {
                            uris = new Uri[data.getClipData().getItemCount()];
                            for (int i = 0; i < uris.length; i++) {
                                uris[i] = data.getClipData().getItemAt(i).getUri();
                            }
                        } else if (data.getData() != null) {
                            uris = new Uri[] { data.getData() };
                        }
                    }
                    // The pending callback is answered once and then cleared, so the next request
                    // starts fresh.
                    pendingChooser.onReceiveValue(uris);
                    pendingChooser = null;
                });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Navega o histórico do WebView antes de sair para o launcher.
                if (host != null && host.canGoBackOnSystem()) {
                    host.view().goBack();
                } else {
                    // With no history left, back sends the whole task to the background instead of
                    // finishing the activity.
                    moveTaskToBack(true);
                }
            }
        });

        // Started on every creation; ContextCompat uses startForegroundService on API 26 and
        // later.
        startService();

        host = WebHost.get(this);
        // An earlier pending callback is answered with null before the new one is stored; if
        // launching the picker throws, the callback is dropped and false tells the host the picker
        // did not open.
        host.setChooserHost((callback, intent) -> {
            if (pendingChooser != null) pendingChooser.onReceiveValue(null);
            pendingChooser = callback;
            try {
                fileChooser.launch(intent);
                return true;
            } catch (Exception e) {
                pendingChooser = null;
                return false;
            }
        });
        // Permissions are asked after the host is ready, and handleIntent then forwards the
        // launching intent, which covers a cold start from a notification or a tel: link.
        requestRuntimePermissions();
        handleIntent(getIntent());
    }

    private void startService() {
        ContextCompat.startForegroundService(this, new Intent(this, FoneService.class));
    }

    private void requestRuntimePermissions() {
        ArrayList<String> wanted = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            wanted.add(Manifest.permission.RECORD_AUDIO);
        }
        // With nothing to ask, the battery prompt runs at once, so it follows the permission step
        // in both paths.
        if (wanted.isEmpty()) {
            askBatteryOptimization();
        } else {
            permissions.launch(wanted.toArray(new String[0]));
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Pede uma vez para o app ficar fora da otimização de bateria. */
    private boolean batteryAsked = false;

    /**
     * Two guards: batteryAsked stops repeats within this activity instance and the battery_asked
     * preference stops them across launches; it also returns early when PowerManager is missing or
     * the app is already exempt. The preference is saved before the dialog shows, so dismissing it
     * still counts as asked.
     */
    private void askBatteryOptimization() {
        if (batteryAsked) return;
        batteryAsked = true;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        SharedPreferences prefs = getSharedPreferences("fone_ui", MODE_PRIVATE);
        // Persistido: pedir uma vez por instalação, não a cada abertura do app.
        if (prefs.getBoolean("battery_asked", false)) return;
        prefs.edit().putBoolean("battery_asked", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Manter o ramal ativo")
                .setMessage("Para receber chamadas com a tela apagada, permita que o "
                        + "Exemplar Voz ignore a economia de bateria.")
                .setPositiveButton("Permitir", (d, w) -> {
                    try {
                        // Opens the system request for this package; if no screen can handle it,
                        // the exception is ignored.
                        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton("Agora não", null)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // The WebView is placed into the root layout only while the activity is started.
        host.attach(this, findViewById(R.id.root));
    }

    /** Reaplica o modo de chamada e pede a permissão de VPN, se preciso. */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause stops the proximity sensor; applyCallMode restarts
        // it when the call flags still require it.
        applyCallMode();
        maybeAskVpnConsent();
    }

    /** Pede a permissão de VPN só quando o supervisor a exige, e uma vez por
     *  execução da tela. */
    private boolean vpnAskedThisRun = false;

    /**
     * Returns early without a supervisor, when its snapshot does not require consent, or when this
     * instance already asked. When consentIntent returns null the supervisor is woken at once with
     * no prompt. A first-time request launches straight away; if vpn_granted_once is set,
     * permission was held before, so a dialog explains the loss first.
     */
    private void maybeAskVpnConsent() {
        Supervisor sup = Supervisor.current();
        if (sup == null || !sup.snapshot().vpnConsentNeeded || vpnAskedThisRun) return;
        Intent consent = TunnelManager.get(this).consentIntent();
        if (consent == null) { sup.wakeNow(); return; }
        // Set before any dialog, so declining still uses up this instance's single request.
        vpnAskedThisRun = true;
        SharedPreferences prefs = getSharedPreferences("fone_ui", MODE_PRIVATE);
        if (!prefs.getBoolean("vpn_granted_once", false)) {
            launchVpnConsent(consent);
            return;
        }
        // Já concedida antes e perdida: explicar e sugerir a VPN sempre ativa.
        new AlertDialog.Builder(this)
                .setTitle("Permissão de VPN perdida")
                .setMessage("Outro aplicativo de VPN assumiu a conexão e o Android "
                        + "retirou a permissão do Exemplar Voz.\n\n"
                        + "Para não ser perguntado de novo, depois de permitir ative "
                        + "\"VPN sempre ativa\" para o Exemplar Voz (deixe "
                        + "\"Bloquear conexões sem VPN\" desligado).")
                .setPositiveButton("Permitir", (d, w) -> launchVpnConsent(consent))
                .setNegativeButton("Agora não", null)
                .show();
    }

    private void launchVpnConsent(Intent consent) {
        // Launch failures are ignored; vpnAskedThisRun is already set, so no retry happens until a
        // new activity instance.
        try {
            vpnConsent.launch(consent);
        } catch (Exception ignored) {
        }
    }

    /** Com a permissão concedida, explica uma vez a VPN sempre ativa e abre
     *  as configurações de VPN. */
    private void afterVpnConsent(boolean granted) {
        // A denial stores nothing. A grant sets vpn_granted_once, which later makes
        // maybeAskVpnConsent show the explanatory dialog, and always_on_tip limits this tip to one
        // showing per install of the preferences.
        if (!granted) return;
        SharedPreferences prefs = getSharedPreferences("fone_ui", MODE_PRIVATE);
        prefs.edit().putBoolean("vpn_granted_once", true).apply();
        if (prefs.getBoolean("always_on_tip", false)) return;
        prefs.edit().putBoolean("always_on_tip", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Conectar sempre, sem perguntar")
                .setMessage("Ative \"VPN sempre ativa\" para o Exemplar Voz: o túnel "
                        + "liga sozinho ao abrir o app ou reiniciar o celular e a "
                        + "permissão não é pedida de novo. Só o tráfego do sistema da "
                        + "Exemplar passa por ele.\n\n"
                        + "Deixe \"Bloquear conexões sem VPN\" desligado.")
                .setPositiveButton("Abrir configuração", (d, w) -> {
                    try {
                        // If the VPN settings screen cannot be opened, the exception is ignored.
                        startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton("Agora não", null)
                .show();
    }

    @Override
    protected void onStop() {
        // Cleared before detaching, the reverse of onStart, which sets it before attaching.
        visible = false;
        host.detach();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Repassa ao WebView a abertura de conversa, o atendimento de chamada e
     *  a discagem de links tel:. */
    private void handleIntent(Intent intent) {
        // Every script is guarded with &&, so nothing runs if the page has not defined the
        // function. The peer is wrapped by JSONObject.quote into a double-quoted string literal
        // with quotes and backslashes escaped, and an empty peer is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_OPEN.equals(action)
                && intent.getStringExtra("peer") != null
                && !intent.getStringExtra("peer").isEmpty()) {
            host.eval("window.foneOpenChat&&window.foneOpenChat("
                    + JSONObject.quote(intent.getStringExtra("peer")) + ")");
        } else if (ACTION_ANSWER.equals(action)) {
            CallNotifier.cancelIncoming(this);
            host.eval("window.foneCallAction&&window.foneCallAction('answer')");
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null
                && "tel".equals(intent.getData().getScheme())) {
            // Só dígitos, '+', '*' e '#' chegam ao JavaScript.
            String number = intent.getData().getSchemeSpecificPart()
                    .replaceAll("[^0-9+*#]", "");
            // After the filter, for example tel:*12 (3)#4 yields *123#4, and only those characters
            // sit inside the single quotes.
            host.eval("window.foneDial&&window.foneDial('" + number + "')");
        }
    }

    // ---------- proximidade da orelha ----------

    private SensorEventListener proximityListener;
    private SensorManager sensors;
    private View earShield;
    /**
     * Static so callMode can record call state even while no activity exists; applyCallMode reads
     * them when an instance resumes.
     */
    private static volatile boolean callActive = false;
    private static volatile boolean callKeepScreenOn = false;

    // Diagnóstico do sensor de proximidade: última leitura e total de eventos.
    /** -1 means no reading has arrived yet. */
    private static volatile float lastProximity = -1f;
    /**
     * Written by the sensor callback and read by earDiag.
     */
    private static volatile int proximityEvents = 0;

    /**
     * Reads static fields and the current instance, so it can be called with no activity alive,
     * then reporting ouvindo=false and tela_preta=false.
     */
    public static String earDiag() {
        MainActivity ui = instance;
        return "eventos=" + proximityEvents
                + ", ultima_distancia=" + lastProximity
                + ", tela_preta=" + earShieldShown()
                + ", ouvindo=" + (ui != null && ui.proximityListener != null);
    }

    private static volatile MainActivity instance;

    /** Liga ou desliga o modo de chamada e o aplica na tela, se houver uma. */
    public static void callMode(boolean active, boolean keepScreenOn) {
        // The flags are stored first so a later onResume sees them; the window and sensor changes
        // are then posted to the UI thread of the live instance, if any.
        callActive = active;
        callKeepScreenOn = keepScreenOn;
        MainActivity ui = instance;
        if (ui == null) return;
        ui.runOnUiThread(ui::applyCallMode);
    }

    /**
     * Three cases: active with keepScreenOn keeps the screen on and uses no sensor; active without
     * it lets the screen sleep and starts the ear sensor; inactive clears keep-on and stops the
     * sensor. While active the window is also shown over the lock screen and turns the screen on;
     * inactive undoes both.
     */
    private void applyCallMode() {
        // Mantém a tela ligada só em chamada com keepScreenOn; em chamada a tela
        // aparece sobre o bloqueio e acende, e fora dela deixa de aparecer.
        if (callActive && callKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setShowWhenLocked(callActive);
        setTurnScreenOn(callActive);
        // Sem manter a tela ligada, o sensor de proximidade apaga a tela na orelha.
        if (callActive && !callKeepScreenOn) startEarSensor();
        else stopEarSensor();
    }

    private void startEarSensor() {
        // An existing listener means the sensor is already registered, so repeated calls do
        // nothing.
        if (proximityListener != null) return;
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor prox = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // With no proximity sensor nothing is registered and the shield never appears.
        if (prox == null) return;
        // Read once and captured by the listener below.
        float range = prox.getMaximumRange();
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float d = event.values[0];
                lastProximity = d;
                proximityEvents++;
                // Near means below both the sensor's maximum range and 5; e.g. with range 5 a
                // reading of 0 shows the shield and 5 hides it, and with range 1 a reading of 1
                // hides it.
                setEarShield(d < range && d < 5f);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        sensors.registerListener(proximityListener, prox, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Can be called repeatedly or with no sensor registered: it still clears the listener and
     * removes the shield.
     */
    private void stopEarSensor() {
        if (proximityListener != null && sensors != null) {
            sensors.unregisterListener(proximityListener);
        }
        proximityListener = null;
        setEarShield(false);
    }

    /** Cobre a tela de preto com brilho mínimo e engole os toques enquanto o
     *  aparelho está na orelha. */
    private void setEarShield(boolean on) {
        // The view is created once and reused, and added to root only when it has no parent, so
        // repeated near readings do not stack copies. Brightness is forced to 0.01 while shown and
        // returned to the system setting when hidden, and the attributes are written back to the
        // window in both cases.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (on) {
            if (earShield == null) {
                earShield = new View(this);
                earShield.setBackgroundColor(Color.BLACK);
                // Clickable so touches on it are consumed instead of reaching the WebView beneath.
                earShield.setClickable(true);
            }
            if (earShield.getParent() == null) {
                ((ViewGroup) findViewById(R.id.root)).addView(earShield,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            lp.screenBrightness = 0.01f;
        } else {
            if (earShield != null && earShield.getParent() instanceof ViewGroup) {
                ((ViewGroup) earShield.getParent()).removeView(earShield);
            }
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
    }

    /** Indica se a tela preta da orelha está visível. */
    public static boolean earShieldShown() {
        MainActivity ui = instance;
        // Shown means created and currently attached to a parent.
        return ui != null && ui.earShield != null && ui.earShield.getParent() != null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the shield is attached every touch is consumed here, before any view receives it.
        if (earShield != null && earShield.getParent() != null) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        // The sensor stops whenever the activity pauses; onResume restarts it through
        // applyCallMode.
        stopEarSensor();
        // Em chamada, avisa o serviço ao sair do primeiro plano.
        if (callActive) FoneService.setInCall(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it is still this activity, so a newer instance
        // created before this one is destroyed keeps its registration.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
