/*
 * Builds and posts this app's notifications: a low-importance service channel, an incoming-call
 * notification whose ringing and vibration the code drives itself, and per-conversation message
 * notifications. showIncoming and message call createChannels before posting. showIncoming posts
 * under ID_CALL and then starts the looping ringtone; cancelIncoming silences it and removes the
 * notification. message records each text in the static history through remember, then
 * conversation replays up to six entries into a MessagingStyle. replied appends the user's own
 * answer to that history and reposts under the same id. The ringtone is static state shared by
 * startRinging and stopRinging under the class lock.
 */
package br.com.alvotec.fone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CallNotifier {

    public static final String CHANNEL_SERVICE = "fone_service";
    public static final String CHANNEL_CALLS = "fone_calls";
    public static final String CHANNEL_MESSAGES = "fone_messages_v2";

    /**
     * ID_SERVICE is the foreground notification that FoneService posts and updates; ID_CALL is the
     * single incoming-call slot. Message ids are computed in the 1000..5999 range, so they never
     * collide with these two.
     */
    public static final int ID_SERVICE = 1;
    public static final int ID_CALL = 2;
    private static int messageId = 100;

    /** Histórico recente por conversa, para cada mensagem ficar entre as
     * anteriores em vez de substituir a notificação anterior. */
    private static final Map<String, List<String[]>> history = new HashMap<>();

    /** Toque contínuo de chamada. */
    private static Ringtone ringtone;

    private CallNotifier() {}

    /**
     * Safe to call before every post: recreating a channel with an existing id keeps the user's
     * current settings for that channel instead of resetting them.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no channel is created, and later posts in this class also
        // skip notify.
        if (manager == null) return;

        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE, context.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(service);

        // o som e a vibracao sao controlados pelo app, para o toque seguir ate a
        // chamada ser atendida; por isso o canal fica silencioso.
        NotificationChannel calls = new NotificationChannel(
                CHANNEL_CALLS, context.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null);
        calls.enableVibration(false);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(calls);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES, context.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);
    }

    /**
     * The request code plus the action identify the PendingIntent. With FLAG_UPDATE_CURRENT, a
     * later call with the same code and an equal intent updates the existing one instead of adding
     * another. Codes 1 and 2 are used for the incoming and answer actions.
     */
    private static PendingIntent activity(Context context, String action, int code) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showIncoming(Context context, String name, String number) {
        createChannels(context);

        // Uses the number when the name is null or blank. If the number is also null, display
        // stays null and the next fallback turns it into "Número desconhecido".
        String display = (name == null || name.trim().isEmpty()) ? number : name;

        // acao de recusar tratada pelo receiver, sem abrir o app
        Intent declineIntent = new Intent(context, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_DECLINE);
        // Request code 3 keeps the decline broadcast apart from the activity intents on codes 1
        // and 2.
        PendingIntent decline = PendingIntent.getBroadcast(context, 3, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String who = (display == null || display.isEmpty()) ? "Número desconhecido" : display;
        // The same Person feeds CallStyle and addPerson. Further down, the subtext shows the
        // number only when a real name is displayed, so the number is not shown twice. The
        // full-screen and content intents share action and code 1, so they resolve to one
        // PendingIntent. The 60 000 ms timeout removes only the notification; sound and vibration
        // stop only through silence or cancelIncoming.
        Person caller = new Person.Builder()
                .setName(who)
                .setIcon(avatar(who))
                .setImportant(true)
                .build();

        // estilo de chamada com atender/recusar e tela cheia
        Notification n = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.incoming_call))
                .setContentText(who)
                .setSubText((name == null || name.trim().isEmpty()) ? null : number)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                        caller, decline, activity(context, MainActivity.ACTION_ANSWER, 2)))
                .addPerson(caller)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(60_000)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(activity(context, MainActivity.ACTION_INCOMING, 1), true)
                .setContentIntent(activity(context, MainActivity.ACTION_INCOMING, 1))
                .build();

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                // A refused notification permission is swallowed here, and ringing still starts
                // below, so the phone can ring with no visible call notification.
                manager.notify(ID_CALL, n);
            } catch (SecurityException ignored) {
                // permissao de notificacao recusada
            }
        }
        // Ringing starts after the post so the channel, which has sound and vibration disabled, is
        // not the source of any alert.
        startRinging(context);
    }

    public static void cancelIncoming(Context context) {
        // The sound is stopped before the notification is removed, so cancelling always ends the
        // ringing even if the manager is unavailable.
        silence(context);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(ID_CALL);
    }

    /** Toca o toque padrao de chamada em loop e vibra. */
    private static synchronized void startRinging(Context context) {
        // Stops any earlier ringtone first; otherwise a second incoming call would overwrite the
        // static field and leave the previous Ringtone playing with no reference to stop it. The
        // lock is re-entrant, so calling the synchronized stopRinging from here is fine.
        stopRinging();
        try {
            Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, tone);
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Looping needs API 28 or later; on older devices the tone plays once, while the
                // vibration below still repeats.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }

            // vibracao acompanhando o toque
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waveform timings alternate off and on: 0 ms off, 800 ms on, 800 ms off. Repeat
                // index 0 restarts from the first entry, so the buzz pulses until silence cancels
                // the vibrator.
                long[] pattern = {0, 800, 800};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            }
        } catch (Exception ignored) {
            // sem som nao impede a chamada de entrar
        }
    }

    /**
     * Clears only the ringtone; the vibration is cancelled separately in silence.
     */
    private static synchronized void stopRinging() {
        try {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception ignored) {
        }
    }

    /** Para o som, mas mantem a notificacao. */
    public static void silence(Context context) {
        stopRinging();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    }

    /** Avatar simples com as iniciais do nome, em cor vinda do proprio nome. */
    static IconCompat avatar(String name) {
        // Draws a 128×128 ARGB bitmap: a filled circle in a colour chosen from the name, then up
        // to two white initials centred on it.
        int size = 128;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int[] palette = {0xFF0E7490, 0xFF7C3AED, 0xFFBE185D, 0xFFB45309,
                0xFF15803D, 0xFF1D4ED8, 0xFF9F1239, 0xFF0F766E};
        String n = name == null ? "" : name.trim();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hash picks a palette slot, so the same trimmed name always gets the same colour
        // across calls.
        paint.setColor(palette[Math.abs(n.hashCode()) % palette.length]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        // primeiras letras de ate duas palavras
        StringBuilder initials = new StringBuilder();
        // Every character that is not a letter, digit or space becomes a space before splitting on
        // runs of whitespace. The first character of the first two non-empty words is kept,
        // uppercased. For example, "Ana Maria Souza" gives "AM" and "+55 11" gives "51". A name
        // with no letters or digits leaves the builder empty, so "#" is drawn instead.
        for (String part : n.replaceAll("[^\\p{L}\\p{N} ]", " ").trim().split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.append(part.substring(0, 1).toUpperCase());
            }
        }
        if (initials.length() == 0) initials.append("#");

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.42f);
        paint.setFakeBoldText(true);
        // Ascent is negative and descent positive, so subtracting half their sum from the centre
        // shifts the baseline until the glyphs' vertical midpoint sits at size/2.
        float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials.toString(), size / 2f, baseline, paint);

        return IconCompat.createWithBitmap(bitmap);
    }

    /**
     * Remonta a conversa com as mensagens recentes guardadas, para que a mesma
     * notificacao seja substituida com o historico acumulado.
     */
    private static NotificationCompat.MessagingStyle conversation(String key, String name,
                                                                  Person sender) {
        // The style's own user is "Você". remember stores replies under that same literal, and the
        // loop below uses it to put those entries on the user's side.
        Person me = new Person.Builder().setName("Você").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        // Shares the history lock with remember, so the list is never read while an entry is being
        // added or trimmed.
        synchronized (history) {
            List<String[]> messages = history.get(key);
            if (messages != null) {
                for (String[] m : messages) {
                    // Each replayed entry gets the current time, not the time it arrived, so the
                    // ordering comes only from the list order.
                    style.addMessage(m[1], System.currentTimeMillis(),
                            "Você".equals(m[0]) ? me : sender);
                }
            }
        }
        return style;
    }

    /** Guarda a ultima mensagem da conversa para reconstruir o historico. */
    private static void remember(String key, String who, String text) {
        synchronized (history) {
            // Conversations get their own list on first use, keyed exactly as passed. Messages
            // without a key share the list under "".
            List<String[]> messages = history.computeIfAbsent(
                    key, k -> new ArrayList<>());
            messages.add(new String[]{who, text});
            while (messages.size() > 6) messages.remove(0);
        }
    }

    /**
     * Mostra uma mensagem recebida, se a tela do app não estiver à vista.
     */
    public static void message(Context context, String title, String body,
                               String key, String header) {
        // Returns before anything is stored, so messages that arrive while the app screen is
        // visible never enter the notification history.
        if (MainActivity.visible) return;
        createChannels(context);

        // usa o nome informado; senao o titulo; senao o nome do app
        String display = null;
        // The header is trimmed before use; the title is only checked for emptiness, so a
        // whitespace-only title is still shown.
        if (header != null && !header.trim().isEmpty()) display = header.trim();
        else if (title != null && !title.isEmpty()) display = title;
        if (display == null) display = "Alvotec Fone";

        String conversation = key == null ? "" : key;
        // Taking the remainder before abs keeps the value within -4999..4999, so abs cannot
        // overflow. The result lands in 1000..5999. Example: a hash of 12345 gives 2345 and id
        // 3345. The same conversation always reuses its id, so each new message replaces the
        // previous notification. Different keys may share an id.
        int id = Math.abs(conversation.hashCode() % 5000) + 1000;

        Person person = new Person.Builder()
                .setName(display)
                .setIcon(avatar(display))
                .setKey(conversation.isEmpty() ? display : conversation)
                .build();
        // Stored before building so the replayed style already contains this message as its last
        // entry.
        remember(conversation, display, body);

        Intent open = new Intent(context, MainActivity.class)
                .setAction(MainActivity.ACTION_OPEN)
                .putExtra("peer", conversation)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras do not count toward PendingIntent equality, so using the per-conversation id as
        // the request code keeps each conversation's "peer" extra from being overwritten by
        // another's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(display)
                .setContentText(body)
                .setStyle(conversation(conversation, display, person))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent);

        // com chave de conversa, oferece resposta direta na notificacao
        if (!conversation.isEmpty()) {
            // The typed text comes back in the RemoteInput results bundle under "reply_text", so
            // the receiving side must read that exact key.
            RemoteInput input = new RemoteInput.Builder(CallActionReceiver.KEY_REPLY)
                    .setLabel("Digite uma resposta")
                    .build();
            Intent reply = new Intent(context, CallActionReceiver.class)
                    .setAction(CallActionReceiver.ACTION_REPLY)
                    .putExtra("peer", conversation)
                    .putExtra("notif", id)
                    .putExtra("who", display);
            // From API 31 an explicit mutability flag is required. Remote input must write the
            // typed text into the intent, which an immutable PendingIntent would not allow.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The extras carry what replied needs to rebuild this notification: the conversation
            // key, its id and the display name.
            PendingIntent replyIntent = PendingIntent.getBroadcast(context, id, reply, flags);
            builder.addAction(new NotificationCompat.Action.Builder(
                            0, "Responder", replyIntent)
                    .addRemoteInput(input)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build());
        }

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                manager.notify(id, builder.build());
            } catch (SecurityException ignored) {
                // permissão de notificação recusada
            }
        }
    }

    /** Registra a resposta e substitui a própria notificação com a conversa. */
    public static void replied(Context context, String peer, String who, String text, int id) {
        // The user's answer is appended under "Você", so the rebuilt style shows it on the user's
        // side after the contact's messages.
        remember(peer, "Você", text);
        Person person = new Person.Builder()
                .setName(who).setIcon(avatar(who)).setKey(peer).build();
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                // Reposting under the same id replaces the notification so the reply shows.
                // setOnlyAlertOnce keeps this update from sounding again, and it is removed after
                // 6 000 ms. No content intent is set on this version.
                manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setStyle(conversation(peer, who, person))
                        .setOnlyAlertOnce(true)
                        .setTimeoutAfter(6_000)
                        .build());
            } catch (SecurityException ignored) {
                // permissão de notificação recusada
            }
        }
    }
}
