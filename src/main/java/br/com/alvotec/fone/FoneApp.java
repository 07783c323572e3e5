package br.com.alvotec.fone;

import android.app.Application;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.wireguard.android.backend.GoBackend;

/**
 * Quando o backend do túnel chama o callback de always-on, religa o serviço
 * em primeiro plano e acorda o supervisor.
 */
public final class FoneApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Service start failures are swallowed, so an already running supervisor is still woken.
        GoBackend.setAlwaysOnCallback(() -> {
            try {
                ContextCompat.startForegroundService(this,
                        new Intent(this, FoneService.class));
            } catch (Exception ignored) { }
            Supervisor supervisor = Supervisor.current();
            if (supervisor != null) supervisor.wakeNow();
        });
    }
}
