/*
 * Turns notification actions into calls into the page. Decline dismisses the incoming-call
 * notification and signals a rejection. Reply forwards the quick-reply text to the page and then
 * hands it to CallNotifier.replied.
 */
package br.com.alvotec.fone;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** Recebe as ações "Recusar" e "Responder" das notificações e as repassa à página. */
public final class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE = "br.com.alvotec.fone.DECLINE";
    public static final String ACTION_REPLY = "br.com.alvotec.fone.REPLY";
    public static final String KEY_REPLY = "reply_text";

    /**
     * Intents with any other action are ignored.
     */
    @Override public void onReceive(Context context, Intent intent) {
        // The notification is cancelled first, then the page is told; the script calls
        // foneCallAction only if the page defines it.
        if (ACTION_DECLINE.equals(intent.getAction())) {
            CallNotifier.cancelIncoming(context);
            WebHost.get(context).eval("window.foneCallAction&&window.foneCallAction('reject')");
        } else if (ACTION_REPLY.equals(intent.getAction())) {
            // Envia a resposta rápida pela página e atualiza a notificação.
            Bundle r = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = r == null ? null : r.getCharSequence(KEY_REPLY);
            String peer = intent.getStringExtra("peer");
            // Blank text, or a missing or empty peer, drops the reply without any feedback.
            if (text != null && !text.toString().trim().isEmpty() && peer != null && !peer.isEmpty()) {
                // JSONObject.quote turns peer and text into escaped JavaScript string literals, so
                // quotes or newlines in a reply cannot break the evaluated script.
                WebHost.get(context).eval("window.foneReply&&window.foneReply("
                        + JSONObject.quote(peer) + ","
                        + JSONObject.quote(text.toString()) + ")");
                // who falls back to peer when the extra is absent, and a missing notif extra gives
                // 0.
                String who = intent.getStringExtra("who");
                CallNotifier.replied(context, peer, who == null ? peer : who, text.toString(), intent.getIntExtra("notif", 0));
            }
        }
    }
}
