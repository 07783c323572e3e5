package br.com.alvotec.fone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Levanta o serviço em primeiro plano. Não abre a interface.
 */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * The intent's action is not checked, so every broadcast delivered here starts the foreground
     * service.
     */
    @Override public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context,
                new Intent(context, FoneService.class));
    }
}
