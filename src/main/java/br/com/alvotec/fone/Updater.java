/*
 * Asks the local server which app version it offers and installs it: the APK is downloaded over
 * Net's TLS, the service's work is stopped, and the file goes to a PackageInstaller session whose
 * status reaches UpdateReceiver. Progress is reported as stage, percent and message.
 */
package br.com.alvotec.fone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Verifica e instala a versão do app oferecida pelo servidor local. */
public final class Updater {
    static final String OFFER = "/api/client/update";
    static final String APK = "/api/client/update/apk";

    /** Recebe cada etapa da instalação: baixando, instalando ou erro. */
    public interface Progress {
        void report(String stage, int percent, String message);
    }

    private Updater() {}

    /** Pergunta ao servidor a versão oferecida e a compara com a deste app. */
    public static JSONObject check(Context app) throws Exception {
        Net.Reply r = Net.request(app, "GET", OFFER, new Store(app).get(Store.DEVICE_TOKEN), null, 6000);
        if (!r.ok()) {
            return new JSONObject().put("error", r.error != null ? r.error : "HTTP " + r.code);
        }
        String offered = new JSONObject(r.body).optString("version");
        return new JSONObject()
                .put("current", BuildConfigVersion.NAME)
                .put("version", offered)
                .put("available", newer(offered, BuildConfigVersion.NAME));
    }

    /** Compara versões "a.b.c" número a número; partes ausentes valem 0. */
    static boolean newer(String offered, String current) {
        String[] a = offered.split("[.]"), b = current.split("[.]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        try { return Integer.parseInt(part.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Baixa e instala em segundo plano; o resultado chega ao UpdateReceiver. */
    public static void install(Context app, JSONObject args, Progress progress) {
        new Thread(() -> {
            try {
                byte[] apk = download(app, progress);
                progress.report("instalando", 100, "Instalando a versão " + args.optString("version"));
                FoneService.prepareForUpdate(app);
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                int id = installer.createSession(new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (OutputStream out = session.openWrite("fone.apk", 0, apk.length)) {
                        out.write(apk);
                        session.fsync(out);
                    }
                    PendingIntent status = PendingIntent.getBroadcast(app, id,
                            new Intent(app, UpdateReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(status.getIntentSender());
                }
            } catch (Exception e) {
                FoneService.recover(app);
                progress.report("erro", 0, "A atualização falhou: " + Net.describe(e));
            }
        }, "fone-update").start();
    }

    private static byte[] download(Context app, Progress progress) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(Net.BASE + APK).openConnection();
        try {
            con.setSSLSocketFactory(Net.tls(app).getSocketFactory());
            con.setConnectTimeout(6000);
            con.setReadTimeout(15000);
            String token = new Store(app).get(Store.DEVICE_TOKEN);
            if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            int total = con.getContentLength();
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[16384];
                int n, shown = -1;
                while ((n = in.read(buf)) > 0) {
                    apk.write(buf, 0, n);
                    int percent = total > 0 ? (int) (apk.size() * 100L / total) : 0;
                    if (percent != shown) progress.report("baixando", shown = percent, "Baixando a atualização");
                }
            }
            if (total > 0 && apk.size() != total) throw new Exception("download incompleto");
            return apk.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
