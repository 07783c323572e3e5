/*
 * Part of the start and the tests, not of the app: the phone that Android would be, played under
 * Robolectric. It starts the stand-ins from stubs/, builds FoneApp's activity and service as the
 * system does, grants what the app asks for (permissions, VPN consent, the battery exemption, the
 * dialogs' "Permitir"), runs the main looper in real time, starts the services and activities the
 * app asks for, acts as the package installer, and turns lines of text into page calls and system
 * actions. Everything the app does is printed (print).
 */
package br.com.alvotec.fone.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import br.com.alvotec.fone.FoneService;
import br.com.alvotec.fone.MainActivity;
import br.com.alvotec.fone.Net;
import br.com.alvotec.fone.Snapshot;
import br.com.alvotec.fone.Supervisor;
import br.com.alvotec.fone.TunnelManager;
import br.com.alvotec.fone.WebHost;
import br.com.alvotec.fone.stubs.LocalServer;
import br.com.alvotec.fone.stubs.ShadowGoBackend;
import br.com.alvotec.fone.stubs.Switch;

import com.wireguard.android.backend.GoBackend;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * One Phone drives one app run. The instance fields remember what pump last printed or answered,
 * so each pass reports only changes and answers each request once, while printed is static and
 * shared by print, await and sinceLastLine.
 */
public final class Phone {
    /**
     * Synchronized because print can be called from any thread. Iteration still has to hold the
     * list's lock, which sinceLastLine does. forgetPreviousRun empties it, so indexes such as mark
     * count from the start of the current run.
     */
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** What the system's VPN consent screen is started with. */
    private static final Intent VPN_CONSENT = new Intent()
            .setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    /**
     * Robolectric's application for the current test. Every system service, started intent and
     * granted permission below is read from or set on it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the resources file at target/resources.ap_. start brings it up, and line's local,
     * revoke, require and offer commands change it.
     */
    public final LocalServer server = new LocalServer(Paths.get("target/resources.ap_"));
    public final Switch cloud = Switch.cloud();
    public final Switch lan = Switch.lan();
    /**
     * Null until start builds it, which is why grantPermissions checks it first.
     */
    public ActivityController<MainActivity> activity;
    /**
     * Created by the first FoneService start and kept across later starts. It goes back to null
     * once the service stops itself, so the next start builds a fresh one.
     */
    private ServiceController<FoneService> service;
    /**
     * Pre-incremented for each start command, so the first start gets id 1 and each later one a
     * new id.
     */
    private int startId;
    /**
     * Real time, in nanoseconds, up to which the main looper has been advanced. pump moves the
     * looper by the difference from now and then stores now.
     */
    private long clock;
    /**
     * Index in printed where the current command's output begins. line sets it, await moves it
     * just past each line it returns, and sinceLastLine searches from it.
     */
    private int mark;
    /**
     * Notification id mapped to the summary last printed for it. notifications compares against it
     * to print only new, changed or removed notifications.
     */
    private final Map<Integer, String> shown = new HashMap<>();
    /**
     * Installer session ids that have already been asked for confirmation. HashSet.add returns
     * false for a repeated id, so each committed session is handled once.
     */
    private final Set<Integer> sessions = new HashSet<>();
    /**
     * The last dialog that was clicked, compared by identity so the same dialog is not pressed
     * twice.
     */
    private Object dialog;
    /**
     * The last permission request that was answered, compared by identity. A request is granted
     * once even though getLastRequestedPermission keeps returning it.
     */
    private Object permissions;
    /**
     * Starts empty, which never matches a built state, so the first pump always prints the audio
     * state.
     */
    private String audio = "";
    /**
     * Last printed vibration state. The next field is the same for the ear shield, and both are
     * printed only when they flip.
     */
    private boolean ringing;
    private boolean earShield;
    /** The files the user picks in the next file picker; null cancels it. */
    private String[] files;
    /** The installer's latest session and the status receiver that the user's answer goes to. */
    private int installSession;
    /**
     * Null whenever no confirmation is waiting. install sets it, and answerInstaller uses it once
     * and clears it.
     */
    private IntentSender installStatus;
    /**
     * Becomes true once the app's process is seen killed. After that pump stops reporting the kill
     * and pumpFor stops early.
     */
    public boolean ended;
    /**
     * Set when back sends the app away, cleared by toFront. It keeps toFront from restarting an
     * activity that was never stopped.
     */
    private boolean background;

    /**
     * Also written to standard output, so the run can be followed while await only sees the list.
     */
    public static void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Turns the phone on: stand-ins up, VPN consent not yet given, the app opened from the launcher. */
    public Phone start() throws Exception {
        // Runs first so the previous run's Supervisor is stopped and the app's static singletons
        // are null before the new activity is built below.
        forgetPreviousRun();
        server.set(true);
        cloud.set(true);
        lan.set(true);
        // A non-null prepare result makes VpnService.prepare hand back this consent intent,
        // meaning consent is still missing. startActivity clears it when the app starts that
        // intent.
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
        // Two communication devices, earpiece and speaker. device gives each an id equal to its
        // type, and audio() names the chosen one by type.
        shadowOf(audioManager()).setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 is the "far" reading that ear sends for anything other than "near".
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensorManager()).addSensor(proximity);
        // Taken before the activity exists, so the first printed line shows the Snapshot's state
        // and detail before the app runs.
        Snapshot first = new Snapshot();
        print("estado: " + first.state + " — " + first.detail);
        // System wall time is set in milliseconds from the nanosecond clock. For example,
        // 5_250_000_000 ns becomes 5_250 ms.
        clock = realNanos();
        SystemClock.setCurrentTimeMillis(clock / 1_000_000L);
        // setup takes the activity through creation to a resumed, visible state, with the launcher
        // intent the system would use.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Answers whatever the activity asked for while it was created (services, permissions, the
        // VPN consent) before start returns.
        pump();
        return this;
    }

    /** A built-in audio device whose id is its type, as the app tells devices apart by id. */
    private static AudioDeviceInfo device(int type) {
        // The builder sets only the type. The id lives on the device's port handle and is set by
        // reflection below.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        // If the built device has no mPort, the id is left as the builder made it.
        if (port != null) ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", type);
        return device;
    }

    /** The app's singletons outlive a Robolectric test; a new phone starts them afresh. */
    private static void forgetPreviousRun() {
        // Stopped before the static field current is cleared below, while it can still be reached.
        Supervisor old = Supervisor.current();
        if (old != null) old.stop();
        ReflectionHelpers.setStaticField(WebHost.class, "instance", null);
        ReflectionHelpers.setStaticField(TunnelManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FoneService.class, "instance", null);
        ReflectionHelpers.setStaticField(FoneService.class, "inCall", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "callActive", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "callKeepScreenOn", false);
        ReflectionHelpers.setStaticField(Supervisor.class, "current", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowGoBackend.class, "states")).clear();
        // Forgets kills recorded by an earlier run. Otherwise pump would report the process as
        // ended right away.
        ShadowProcess.clearKilledProcesses();
        // Also drops the previous run's output, so await cannot match a line printed by another
        // run.
        printed.clear();
    }

    /**
     * Stops the supervisor and takes down the three servers. The activity and service are left as
     * they are.
     */
    public void close() throws Exception {
        Supervisor supervisor = Supervisor.current();
        if (supervisor != null) supervisor.stop();
        server.set(false);
        cloud.set(false);
        lan.set(false);
    }

    // --- the system's side -------------------------------------------------

    /** Runs what is due on the main looper, with its clock kept at real time, then answers the app. */
    public void pump() throws Exception {
        // The looper runs tasks due within the real time since the last pump. For example, if
        // clock was 1_000_000_000 and now is 1_020_000_000, the looper moves 20 ms.
        long now = realNanos();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        // Each started service, then each started activity, is taken from the queue and acted on.
        // The queues shrink as they are read, so every intent is handled once.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) startActivity(intent);
        // Each step below compares with what it last saw or answered, so calling pump often
        // answers or prints each change once.
        grantPermissions();
        pressPermitir();
        install();
        notifications();
        audio();
        ringingAndShield();
        // Checked through ended so the kill of this process is printed a single time.
        if (!ended && ShadowProcess.wasKilled(Process.myPid())) {
            ended = true;
            print("sistema: processo encerrado");
        }
    }

    private void startService(Intent intent) {
        // Only FoneService is actually run. A start for any other service is only printed.
        if (!FoneService.class.getName().equals(intent.getComponent().getClassName())) {
            print("sistema: serviço " + intent.getComponent().getClassName());
            return;
        }
        // A start intent with no action is shown as "iniciado", otherwise by its action.
        print("sistema: FoneService " + (intent.getAction() == null ? "iniciado" : intent.getAction()));
        if (service == null) service = Robolectric.buildService(FoneService.class, intent).create();
        // Each start is delivered with the intent that caused it, flags 0 and a new start id.
        service.withIntent(intent).startCommand(0, ++startId);
        // If the service stopped itself while handling the command, it is destroyed and forgotten,
        // so the next start creates it again.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            print("sistema: FoneService parado");
        }
    }

    private void startActivity(Intent intent) {
        // Named by its component if it has one, else by its package. Either can be null, and then
        // nothing follows the arrow.
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage();
        print("atividade: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (target != null ? " → " + target : ""));
        // An intent for MainActivity reaches the existing activity as a new intent, and the app
        // comes back to the front if it was away.
        if (MainActivity.class.getName().equals(target)) {
            activity.newIntent(intent);
            toFront();
        } else if (VPN_CONSENT.getComponent().equals(intent.getComponent())) {
            // With the prepare result cleared, later prepare calls report consent as already
            // given.
            ShadowVpnService.setPrepareResult(null);
            print("sistema: VPN permitida");
            // The consent intent's result goes back to the activity as RESULT_OK, as if the user
            // had accepted.
            shadowOf(activity.get()).receiveResult(intent, MainActivity.RESULT_OK, null);
        } else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
            // After this, PowerManager reports the app as exempt from battery optimizations.
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            print("sistema: economia de bateria ignorada para o app");
        } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            // Any other activity, such as a browser or dialer, is only printed.
            pickFiles(intent);
        }
    }

    private void grantPermissions() {
        if (activity == null) return;
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        if (asked == null || asked == permissions) return;
        permissions = asked;
        // The permissions are granted on the application first, so checks made inside the callback
        // already see them, and then the activity gets the callback with every result
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        print("sistema: permissões concedidas " + String.join(", ", asked.requestedPermissions));
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private void pressPermitir() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Skips a missing dialog, one already pressed, and one no longer showing.
        if (latest == null || latest == dialog || !latest.isShowing()) return;
        dialog = latest;
        print("diálogo: " + shadowOf(latest).getTitle() + " → " + latest.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The positive button is clicked whatever its label is. The printed line shows its text.
        latest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The package installer: a committed session asks the user to confirm, as Android does. */
    private void install() throws Exception {
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        // The shadow's session map is private, so it is read by reflection and walked on every
        // pump.
        Map<Integer, PackageInstaller.Session> open = ReflectionHelpers.getField(installer, "sessions");
        for (Map.Entry<Integer, PackageInstaller.Session> session : open.entrySet()) {
            IntentSender status = ReflectionHelpers.getField(Shadow.extract(session.getValue()), "statusReceiver");
            // The status receiver is null until the session is committed, so sessions still being
            // written are skipped here and met again on a later pump.
            if (status == null || !sessions.add(session.getKey())) continue;
            // Only the newest committed session is remembered. An earlier one still waiting for an
            // answer is replaced.
            installSession = session.getKey();
            installStatus = status;
            print("instalador: sessão " + session.getKey() + " recebida, pede confirmação");
            // As Android does, the first status is STATUS_PENDING_USER_ACTION with a confirm
            // intent in EXTRA_INTENT. The final answer waits for the install command.
            status.sendIntent(app, 0, installerStatus(session.getKey(), PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
        }
    }

    /** What the installer sends to a session's status receiver. */
    private static Intent installerStatus(int session, int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    /** Prints each notification whose title, text or actions changed, and each one cancelled. */
    private void notifications() {
        // Rebuilt from the active notifications on every pump as id mapped to "title — text
        // [action]…".
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder line = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) line.append(" [").append(n.actions[i].title).append(']');
            now.put(posted.getId(), line.toString());
        }
        // Prints each id whose summary is new or differs from the last one. For example, 1:"A — x"
        // changing to "A — y" prints notification 1 again.
        for (Map.Entry<Integer, String> n : now.entrySet()) {
            if (!n.getValue().equals(shown.get(n.getKey()))) print("notificação " + n.getKey() + ": " + n.getValue());
        }
        // An id that was shown before and is no longer active is reported as cancelled. After
        // that, shown is replaced by the current map.
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) print("notificação " + id + " cancelada");
        }
        shown.clear();
        shown.putAll(now);
    }

    private void audio() {
        AudioManager manager = audioManager();
        AudioDeviceInfo device = manager.getCommunicationDevice();
        // No communication device means the default output. The speaker type is "alto-falante" and
        // every other device is "fone do aparelho".
        String state = "modo " + manager.getMode() + ", saída " + (device == null ? "padrão" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "alto-falante" : "fone do aparelho");
        if (state.equals(audio)) return;
        audio = state;
        print("áudio: " + state);
    }

    private void ringingAndShield() {
        // Ringing is judged only by whether the vibrator is running.
        boolean vibrating = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        if (vibrating != ringing) print("campainha: " + (vibrating ? "tocando (vibra)" : "parou"));
        ringing = vibrating;
        // Read from MainActivity's static state. This local hides the field of the same name.
        boolean shown = MainActivity.earShieldShown();
        if (shown != earShield) print("tela: " + (shown ? "coberta de preto (orelha)" : "descoberta"));
        earShield = shown;
    }

    private AudioManager audioManager() { return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE); }

    private SensorManager sensorManager() { return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE); }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // --- lines -------------------------------------------------------------

    /** A page command ("get_state {}") or a system action (see README); returns the page's reply. */
    public String line(String line) throws Exception {
        // Set before the command runs, so await and printedSinceLastLine see only what this
        // command and its pump print.
        mark = printed.size();
        // Splits off the first word only, so the rest keeps its spaces. For example, "cmd {\"a\":
        // 1}" gives cmd and {"a": 1}.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            // A blank line does nothing and does not pump.
            case "": return null;
            // Reaches the running activity as a new VIEW intent with a tel: Uri, as a dialer link
            // would.
            case "tel": activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + rest))); break;
            // Uses the first active notification that carries the answer extra, and sends the
            // PendingIntent stored there. decline does the same with the decline extra.
            case "answer": send(find(Notification.EXTRA_ANSWER_INTENT).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT), null); break;
            case "decline": send(find(Notification.EXTRA_DECLINE_INTENT).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT), null); break;
            case "reply": reply(rest); break;
            // Opens the first notification carrying the messagingUser extra through its content
            // intent.
            case "chat": send(find("android.messagingUser").contentIntent, null); break;
            // Fires the "Sair" action of the first notification that has one.
            case "exit": send(action("Sair").actionIntent, null); break;
            // Limited to this app's package, so only the app's receivers get the boot broadcast.
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); break;
            case "always-on":
                // Android starts the VPN service itself, with no intent of the app's.
                Robolectric.buildService(GoBackend.VpnService.class).create().get().onStartCommand(null, 0, 1);
                break;
            case "back": back(); break;
            case "open": toFront(); break;
            case "mic": mic(); break;
            case "link": link(rest); break;
            // up and on bring a server up, and any other word takes it down. lan also tells the
            // network callbacks.
            case "local": server.set(up(rest)); print("stand-in: servidor local " + rest); break;
            case "cloud": cloud.set(up(rest)); print("stand-in: nuvem " + rest); break;
            case "lan": lan.set(up(rest)); print("stand-in: rede da empresa " + rest); network(up(rest)); break;
            case "file": chooseFiles(rest); break;
            case "ear": ear(rest); break;
            // Only "install yes" confirms. Any other word refuses the waiting session.
            case "install": answerInstaller("yes".equals(rest)); break;
            case "revoke": server.revokeAll(); print("stand-in: servidor esqueceu os aparelhos"); break;
            case "require":
                // An empty argument clears the requirement, and any text becomes the minimum
                // version.
                server.updateRequired = !rest.isEmpty();
                server.minVersion = rest;
                print("stand-in: versão mínima " + (rest.isEmpty() ? "nenhuma" : rest));
                break;
            case "offer": server.offeredVersion = rest; print("stand-in: oferece a versão " + rest); break;
            // Returns without the pump below, since page already pumps after each call.
            case "enroll": return enroll();
            // Waits the given seconds of real time while pumping. For example, "wait 2" pumps
            // about every 20 ms for 2000 ms.
            case "wait": pumpFor(Long.parseLong(rest) * 1000); break;
            case "later":
                // Moves only the looper's clock, not the field clock. The looper stays this many
                // seconds ahead, and later pumps add real elapsed time on top.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                print("sistema: relógio adiantado " + rest + " s");
                break;
            // Any other word is a page command, with "{}" when it has no arguments.
            default: return page(words[0], rest.isEmpty() ? "{}" : rest);
        }
        // Every system action is followed by a pump, so the app's reaction is answered before line
        // returns.
        pump();
        return null;
    }

    /** Calls the FoneAndroid interface as the page does, from the WebView's bridge thread. */
    public String page(String command, String args) throws Exception {
        // Unlike line, this does not start a new window of output. min only keeps mark within the
        // list.
        mark = Math.min(mark, printed.size());
        // The object the app registered on its WebView under the name FoneAndroid, reached through
        // the WebView's shadow.
        Object bridge = ((ShadowWebView) Shadow.extract(WebHost.get(app).view())).getJavascriptInterface("FoneAndroid");
        // A one-slot array lets the bridge thread hand its reply back to this thread.
        String[] reply = new String[1];
        Thread thread = new Thread(() -> reply[0] = ReflectionHelpers.callInstanceMethod(bridge, "call",
                ReflectionHelpers.ClassParameter.from(String.class, command),
                ReflectionHelpers.ClassParameter.from(String.class, args)), "JavaBridge");
        // Joined at once, so this thread waits until call returns and the main looper is not
        // pumped meanwhile.
        thread.start();
        thread.join();
        print("FoneAndroid.call(" + command + ") → " + reply[0]);
        pump();
        return reply[0];
    }

    /** What the system page does to enroll: prepare, ask the server, store its answer. */
    private String enroll() throws Exception {
        // The reply to prepare_enrollment must be JSON. It is posted as the body of the enroll
        // request with no device token and a 6000 ms timeout.
        String prepared = page("prepare_enrollment", "{}");
        // The server's reply body is given unchanged to store_enrollment, whose reply enroll
        // returns.
        return page("store_enrollment", Net.request(app, "POST", "/api/client/enroll", null, new JSONObject(prepared), 6000).body);
    }

    /** The default network changes as the phone joins or leaves the company network. */
    private void network(boolean available) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same active network object is reported as gained or lost, since only the callbacks
        // are told anything.
        Network network = connectivity.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (available) callback.onAvailable(network);
            else callback.onLost(network);
        }
    }

    /** The page asks to choose files; the picker that the app starts gets these names (none cancels). */
    private void chooseFiles(String names) {
        // No names becomes null, which pickFiles treats as a cancel. Names are split on
        // whitespace.
        files = names.isEmpty() ? null : names.split("\\s+");
        // The page's side of the picker only prints the Uris it receives, or nenhum when it gets
        // null.
        ValueCallback<Uri[]> page = uris -> print("página: arquivos " + (uris == null ? "nenhum" : Arrays.toString(uris)));
        WebView web = WebHost.get(app).view();
        ((ShadowWebView) Shadow.extract(web)).getWebChromeClient().onShowFileChooser(web, page, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        });
    }

    /** The system picker answers with one content Uri per chosen name, several as ClipData. */
    private void pickFiles(Intent picker) {
        // Cancelling returns RESULT_CANCELED with no data to the activity.
        if (files == null) {
            print("seletor: cancelado");
            shadowOf(activity.get()).receiveResult(picker, MainActivity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent();
        for (String name : files) {
            // Each name is Uri-encoded into one document Uri. For example, "a b.pdf" becomes
            // .../document/a%20b.pdf.
            Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + Uri.encode(name));
            // One file goes in the intent's data. With two or more, the first creates the ClipData
            // and the rest are added to it, and data is left unset.
            if (files.length == 1) data.setData(uri);
            else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri(name, uri));
            else data.getClipData().addItem(new ClipData.Item(uri));
        }
        print("seletor: escolhidos " + String.join(", ", files));
        // Cleared once used, so a later picker with no file command first is cancelled.
        files = null;
        shadowOf(activity.get()).receiveResult(picker, MainActivity.RESULT_OK, data);
    }

    /** The proximity sensor reads 0 (near the ear) or its maximum range 5 (far). */
    private void ear(String where) {
        Sensor proximity = sensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Only "near" reads 0. Any other word reads the sensor's maximum range, 5 as set by start.
        float distance = "near".equals(where) ? 0f : proximity.getMaximumRange();
        print("sensor: proximidade " + distance);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {distance}).build());
    }

    /** The user's answer on the installer's confirmation, sent to the session's status receiver. */
    private void answerInstaller(boolean yes) throws Exception {
        // Throws unless install has a committed session waiting for an answer.
        if (installStatus == null) throw new IllegalStateException("nenhuma instalação pede confirmação");
        print("instalador: usuário " + (yes ? "confirmou" : "recusou") + " a sessão " + installSession);
        // Confirming sends STATUS_SUCCESS and refusing sends STATUS_FAILURE_ABORTED to the
        // session's status receiver, then the waiting answer is cleared.
        installStatus.sendIntent(app, 0, installerStatus(installSession,
                yes ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED), null, null);
        installStatus = null;
    }

    private static boolean up(String word) { return "up".equals(word) || "on".equals(word); }

    private void back() {
        // Asked before the press, which may change the answer. When WebHost reports false, the
        // press is taken as leaving the app, so it is paused and stopped.
        boolean onSystem = WebHost.get(app).canGoBackOnSystem();
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        if (!onSystem) {
            print("sistema: app em segundo plano");
            activity.pause().stop();
            background = true;
        }
    }

    private void toFront() {
        if (!background) return;
        background = false;
        // The system's order for an activity coming back from stopped: restart, then resume.
        activity.restart().resume();
        print("sistema: app em primeiro plano");
    }

    /** The page in the WebView asks for the microphone. */
    private void mic() {
        WebView web = WebHost.get(app).view();
        Uri page = Uri.parse(((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl());
        Uri origin = Uri.parse(page.getScheme() + "://" + page.getAuthority() + "/");
        ((ShadowWebView) Shadow.extract(web)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { print("página: microfone concedido a " + origin); }
            @Override public void deny() { print("página: microfone negado a " + origin); }
        });
    }

    /** The page follows a link: the app's client decides, else the WebView loads it itself. */
    private void link(String url) {
        WebView web = WebHost.get(app).view();
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // A false answer from the app's client means the WebView loads the link itself.
        if (!((ShadowWebView) Shadow.extract(web)).getWebViewClient().shouldOverrideUrlLoading(web, request)) {
            web.loadUrl(url);
        }
    }

    private void reply(String text) throws Exception {
        // The first remote input of the "Responder" action gets the text under its result key.
        // addResultsToIntent puts it in the fill-in intent sent with the action.
        Notification.Action answer = action("Responder");
        Intent filled = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(answer.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(answer.getRemoteInputs(), filled, results);
        send(answer.actionIntent, filled);
    }

    /**
     * Returns the first active notification having the extra, and throws if none has it.
     */
    private Notification find(String extra) {
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (posted.getNotification().extras.containsKey(extra)) return posted.getNotification();
        }
        throw new IllegalStateException("nenhuma notificação com " + extra);
    }

    private Notification.Action action(String title) {
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                // contentEquals compares the String with the action's CharSequence title by
                // content.
                if (title.contentEquals(actions[i].title)) return actions[i];
            }
        }
        throw new IllegalStateException("nenhuma notificação com a ação " + title);
    }

    private void send(PendingIntent intent, Intent fillIn) throws Exception {
        // A null fillIn sends the PendingIntent as it was created.
        intent.send(app, 0, fillIn);
    }

    // --- waiting -----------------------------------------------------------

    /**
     * Real time: under Robolectric, System's clocks in the app's (instrumented) classes read the
     * looper's clock, which start sets to this one and pump moves forward with it.
     */
    private static long realNanos() {
        Instant now = Instant.now();
        // Epoch seconds times 10^9 plus the nano part, still well inside a long's range.
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }

    public void pumpFor(long ms) throws Exception {
        long until = realNanos() + ms * 1_000_000L;
        // Stops early once the process is seen ended. Each pass pumps and then sleeps 20 ms.
        while (!ended && realNanos() < until) {
            pump();
            Thread.sleep(20);
        }
    }

    /** Runs the phone until a line printed since the last command holds text; returns that line. */
    public String await(String text) throws Exception {
        // Gives up after 30 s of real time.
        long until = realNanos() + 30_000_000_000L;
        int found;
        while ((found = sinceLastLine(text)) < 0) {
            if (realNanos() > until) {
                // The failure shows every line printed since mark, to show what happened instead.
                throw new AssertionError("não apareceu: " + text + "\n" + String.join("\n", printed.subList(mark, printed.size())));
            }
            pump();
            Thread.sleep(20);
        }
        // Moving mark past the match lets repeated awaits find later lines in order. For example,
        // with ["a x", "b x"] the first returns "a x" and the next returns "b x".
        mark = found + 1;
        return printed.get(found);
    }

    /** Whether a line printed since the last command holds text, without waiting. */
    public boolean printedSinceLastLine(String text) {
        return sinceLastLine(text) >= 0;
    }

    /** The index of the first line printed since the last command that holds text, or -1. */
    private int sinceLastLine(String text) {
        // Held while reading, since print may add from other threads during the scan.
        synchronized (printed) {
            for (int i = mark; i < printed.size(); i++) if (printed.get(i).contains(text)) return i;
        }
        return -1;
    }
}
