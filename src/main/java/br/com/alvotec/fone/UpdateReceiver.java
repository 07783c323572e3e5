/*
 * Handles the broadcast carrying a PackageInstaller session's status. It either opens the system
 * confirmation screen or, on failure, recovers the service and tells the web page that the update
 * did not finish.
 */
package br.com.alvotec.fone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Recebe o resultado da instalação feita pelo PackageInstaller.
 */
public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status defaults to failure, so the error branch runs.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("FoneUpdater", "resultado da instalação: " + status + " " + message);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required to start an activity from a receiver's context, which is
                // not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    Log.w("FoneUpdater", "não abriu a confirmação: " + e);
                    // If the confirmation can't open, the service is recovered as on failure, but
                    // the page is not notified.
                    FoneService.recover(context);
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // Any status other than success or pending user action, including the defaulted
            // failure, ends up here.
            FoneService.recover(context);
            WebHost.get(context).eval(
                "window.onFoneUpdate&&window.onFoneUpdate({stage:'erro',percent:0,"
              + "message:'A atualização não foi concluída.'})");
        }
    }
}
