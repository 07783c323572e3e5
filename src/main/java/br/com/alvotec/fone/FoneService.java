/*
 * Runs as a foreground service that keeps a background Supervisor thread alive and routes each
 * Snapshot it reports to WebHost and to the ongoing service notification. onStartCommand handles
 * three cases: EXIT shuts everything down, RESTART runs stopWork and rebuilds, and any other start
 * enters the foreground. Only when no supervisor exists does it start the thread, acquire a
 * partial wake lock, register a default-network callback and schedule a 45-second pulse into the
 * web page. The static instance and inCall let prepareForUpdate, recover and setInCall reach the
 * running service. setInCall re-enters the foreground so the microphone type is added or dropped.
 */
package br.com.alvotec.fone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Servico em primeiro plano que mantem a conexão/cadastro do SIP vivos. */
public final class FoneService extends Service {

    public static final String ACTION_EXIT = "br.com.alvotec.fone.EXIT";
    public static final String ACTION_RESTART = "br.com.alvotec.fone.RESTART";

    /**
     * Set on each start command and cleared in onDestroy only when it still points to this object.
     */
    private static FoneService instance;
    /**
     * Volatile because setInCall may write it from any thread, while startForegroundCompat reads
     * it on the main thread.
     */
    private static volatile boolean inCall = false;

    private Supervisor supervisor;
    private Thread thread;
    private PowerManager.WakeLock wakeLock;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Pulso periódico: retoma os timers do WebView e chama o keep-alive da
     * página a cada 45 segundos.
     */
    private final Handler pulse = new Handler(
            Looper.getMainLooper());

    /**
     * Runs on the main looper, as WebView calls require. resumeTimers undoes any pause of WebView
     * timers, which apply to every WebView in the process. The script calls foneKeepAlive only if
     * the page defines it. Each run schedules the next one 45 s later; the first run comes 20 s
     * after start.
     */
    private final Runnable pulseTask = new Runnable() {
        @Override
        public void run() {
            WebHost host = WebHost.get(FoneService.this);
            host.view().resumeTimers();
            host.eval("window.foneKeepAlive&&window.foneKeepAlive()");
            pulse.postDelayed(this, 45_000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "Sair" encerra tudo, inclusive a conexão SIP
        if (intent != null && ACTION_EXIT.equals(intent.getAction())) {
            shutdown();
            // START_NOT_STICKY asks the system not to recreate the service after shutdown ends the
            // process.
            return START_NOT_STICKY;
        }

        // Set before anything else so the static helpers can reach this service during the start
        // below.
        instance = this;

        // reativação: reinicia o supervisor dentro do mesmo processo
        if (intent != null && ACTION_RESTART.equals(intent.getAction())) {
            // stopWork sets supervisor to null, so the block below builds a fresh supervisor, wake
            // lock, network watcher and pulse.
            stopWork();
        }

        CallNotifier.createChannels(this);
        // Called on every start command because a service started with startForegroundService must
        // promptly enter the foreground. The placeholder text is replaced once updateNotification
        // receives a Snapshot.
        startForegroundCompat(buildNotification("Verificando a conexão…"));

        // Guards against repeated start commands spawning a second supervisor thread or
        // registering a second callback.
        if (supervisor == null) {
            WebHost host = WebHost.get(this);
            supervisor = new Supervisor(this, snapshot -> {
                host.onState(snapshot);
                updateNotification(snapshot);
            });
            thread = new Thread(supervisor, "fone-supervisor");
            thread.setDaemon(true);
            thread.start();

            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "AlvotecFone:sip");
                // Not reference counted, so a single release frees it. Acquired without a timeout,
                // it stays held until stopWork or onDestroy releases it.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }

            registerNetworkWatcher();
            // Clearing pending posts first keeps exactly one pulse chain scheduled.
            pulse.removeCallbacks(pulseTask);
            pulse.postDelayed(pulseTask, 20_000);
        }

        // START_STICKY lets the system recreate the service with a null intent, which the null
        // checks above treat as a plain start.
        return START_STICKY;
    }

    /** Para o supervisor, o túnel, o keep-alive e libera o wake lock. */
    private void stopWork() {
        // Stops the pulse first so no keep-alive runs against a supervisor being torn down. The
        // tunnel is brought down even when no supervisor exists.
        pulse.removeCallbacks(pulseTask);
        if (supervisor != null) {
            supervisor.stop();
            supervisor = null;
        }
        TunnelManager.get(this).down();
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                try { cm.unregisterNetworkCallback(networkCallback); }
                catch (Exception ignored) {}
            }
            networkCallback = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Antes de uma atualização, para o trabalho do serviço em execução; sem
     * serviço, só derruba o túnel.
     */
    public static void prepareForUpdate(Context context) {
        // Reads the static field once, so a concurrent onDestroy clearing it cannot cause a null
        // dereference between the check and the call.
        FoneService service = instance;
        if (service != null) service.stopWork();
        else TunnelManager.get(context).down();
    }

    /** Traz o serviço de volta em primeiro plano com a ação de reativação. */
    public static void recover(Context context) {
        // The restart action makes onStartCommand call stopWork and rebuild; the foreground call
        // there meets the startForegroundService requirement.
        ContextCompat.startForegroundService(context,
                new Intent(context, FoneService.class).setAction(ACTION_RESTART));
    }

    /**
     * Sobe o serviço em primeiro plano; durante ligação inclui o tipo microfone
     * e, se recusado, tenta de novo sem ele.
     */
    private void startForegroundCompat(Notification notification) {
        // Special-use type from API 34, no type below. During a call on API 30+, the microphone
        // type is added. Example: in a call on API 34, the type is SPECIAL_USE|MICROPHONE, and if
        // that is refused the retry uses SPECIAL_USE alone. Outside a call a failure is only
        // logged, with no retry.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        if (inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        try {
            ServiceCompat.startForeground(this, CallNotifier.ID_SERVICE, notification, type);
        } catch (Exception e) {
            Log.w("FoneService", "primeiro plano com microfone recusado: " + e);
            if (inCall) {
                ServiceCompat.startForeground(this, CallNotifier.ID_SERVICE, notification,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
            }
        }
    }

    /** Marca início/fim de ligação e atualiza o primeiro plano. */
    public static void setInCall(final boolean active) {
        // An unchanged state is ignored, so the foreground is not re-entered needlessly. With no
        // running service the flag is still stored and takes effect at the next start.
        if (inCall == active) return;
        inCall = active;
        FoneService service = instance;
        if (service == null) return;
        // startForeground roda na thread principal
        new Handler(Looper.getMainLooper()).post(() ->
                service.startForegroundCompat(service.buildNotification(active
                        ? "Em ligação" : "Ramal e chat conectados")));
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class)
                .setAction(MainActivity.ACTION_OPEN)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 5 and 6 keep these PendingIntents apart from those CallNotifier builds
        // with codes 1, 2, 3 and the message ids.
        PendingIntent openIntent = PendingIntent.getActivity(this, 5, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent exit = new Intent(this, FoneService.class).setAction(ACTION_EXIT);
        PendingIntent exitIntent = PendingIntent.getService(this, 6, exit,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CallNotifier.CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.notif_service_title))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openIntent)
                .addAction(0, "Sair", exitIntent)
                .build();
    }

    private void updateNotification(Snapshot s) {
        final String text;
        // Maps Supervisor state names to user text; any unlisted state shows the checking message.
        switch (s.state) {
            case "direto":
                text = "Ramal e chat conectados";
                break;
            case "tunel":
                text = "Conectado pelo túnel Alvotec Fone";
                break;
            case "nuvem":
                text = "Ramal e chat conectados pela nuvem";
                break;
            case "sem-acesso":
                text = "Sem acesso ao servidor";
                break;
            default:
                text = "Verificando a conexão…";
                break;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reposting under ID_SERVICE replaces the foreground notification's text without calling
        // startForeground again.
        if (nm != null) nm.notify(CallNotifier.ID_SERVICE, buildNotification(text));
    }

    /** Acorda o supervisor quando a rede padrão aparece ou se perde. */
    private void registerNetworkWatcher() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // Both callbacks only wake the supervisor, which does its own checking. The field is read
        // at callback time, so after stopWork a late callback does nothing.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (supervisor != null) supervisor.wakeNow();
            }
            @Override public void onLost(Network network) {
                if (supervisor != null) supervisor.wakeNow();
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
    }

    /** Encerra tudo (ao sair pela notificação) e termina o processo. */
    private void shutdown() {
        // Teardown order: stop the supervisor, drop the tunnel, end any ringing call notification,
        // leave the foreground and stop, ask the page to log out quietly, then end the process a
        // few seconds later, once the page's asynchronous logout has had time to run.
        if (supervisor != null) supervisor.stop();
        TunnelManager.get(this).down();
        CallNotifier.cancelIncoming(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        WebHost.get(this).eval("window.foneLogoutQuiet&&window.foneLogoutQuiet()");
        pulse.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 3000);
    }

    @Override
    public void onDestroy() {
        // The instance check keeps an older instance's destruction from clearing a newer running
        // service.
        if (instance == this) instance = null;
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                try { cm.unregisterNetworkCallback(networkCallback); }
                catch (Exception ignored) {}
            }
        }
        // Releases the wake lock here as well, for when the service is destroyed without stopWork
        // running.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
