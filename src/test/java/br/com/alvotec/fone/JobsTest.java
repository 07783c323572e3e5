/*
 * Runs each job of the app end to end through Phone. A test sends text commands with phone.line,
 * whose return value is that command's reply, such as "{}" or an error text. It then waits with
 * phone.await for a printed line that contains the given text, such as an "estado:" line or a
 * webview load. PhoneTest's @Before has already started a phone and waited for the direct state
 * and the system page, so each test begins there. Commands such as "lan down", "cloud down" or
 * "later N" change the surroundings, and tests that need the outcome at once follow them with
 * "retry_now".
 */
package br.com.alvotec.fone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.alvotec.fone.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through the app as Android joins it (Phone) and the stand-ins from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends PhoneTest {
    @Test
    public void startOpensLoaderServiceAndSystemPage() throws Exception {
        // The @Before phone has already passed its start, so it is closed and a fresh one is
        // started to watch the start again from the loader page.
        phone.close();
        phone = new Phone().start();
        // The start shows the loader, foreground notification 1, the direct state and then the
        // system page at Net.BASE, and each is awaited in turn.
        phone.await(LOADER);
        phone.await("notificação 1: Alvotec Fone ativo");
        phone.await("estado: direto");
        phone.await(SYSTEM);
    }

    @Test
    public void routeFallsToCloudThenToNoAccess() throws Exception {
        // Off the LAN the route falls to the cloud, and get_state's url then points at the cloud's
        // root, with a trailing slash.
        phone.line("lan down");
        phone.await("estado: nuvem");
        assertEquals(Net.CLOUD_BASE + "/", state().getString("url"));
        // With the cloud down too, retry_now runs a new check whose detail joins both reasons: off
        // the company network, and no access through the cloud.
        phone.line("cloud down");
        phone.line("retry_now");
        phone.await("estado: sem-acesso — fora da rede da empresa Sem acesso pela nuvem");
    }

    @Test
    public void systemPageGivesWayToLoaderAfterLongNoAccessAndComesBack() throws Exception {
        // No-access is reached first, because the system page gives way to the loader only after
        // no-access has lasted, and "later 26" moves the clock on for that.
        phone.line("lan down");
        phone.line("cloud down");
        phone.line("retry_now");
        phone.await("estado: sem-acesso");
        phone.line("later 26");
        // A supervisor cycle may publish while the clock moves on; then the loader comes at once.
        if (!phone.printedSinceLastLine(LOADER)) {
            phone.line("retry_now");
            phone.await(LOADER);
        }
        // Back on the LAN, one more check leaves the loader for the system page.
        phone.line("lan up");
        phone.line("retry_now");
        phone.await(SYSTEM);
    }

    @Test
    public void tunnelComesUpOffTheLanAndGoesDownBackOnIt() throws Exception {
        // tunnel() enrolls, leaves the LAN, grants the VPN and waits until the tunnel is up.
        tunnel();
        // Back on the LAN the direct route is taken again and the tunnel is brought down.
        phone.line("lan up");
        phone.line("retry_now");
        phone.await("estado: direto — Conectado pela rede da empresa.");
        assertFalse(TunnelManager.get(phone.app).isUp());
    }

    @Test
    public void enrollmentStoresTheDevice() throws Exception {
        // A successful command replies "{}", and after it the local server holds exactly one
        // device.
        assertEquals("{}", phone.line("enroll"));
        assertTrue(state().getBoolean("enrolled"));
        assertEquals(1, phone.server.deviceCount());
    }

    @Test
    public void enrollmentRefusesBadInput() throws Exception {
        assertTrue(phone.line("store_enrollment {\"token\":\"curto\",\"config\":{}}").contains("matrícula inválida"));
        String token = "{\"token\":\"0123456789abcdefghijk\",\"config\":{\"address\":\"10.90.0.1/32\"}}";
        assertTrue(phone.line("store_enrollment " + token).contains("nenhuma matrícula em andamento"));
        phone.line("prepare_enrollment");
        assertTrue(phone.line("store_enrollment " + token).contains("configuração recusada: endereço do túnel inválido"));
        assertFalse(state().getBoolean("enrolled"));
    }

    @Test
    public void heartbeatCarriesMinimumVersionAndRevocationForgetsTheDevice() throws Exception {
        // The heartbeat brings back the minimum version of 2.0; until polls get_state until
        // update_required turns true.
        phone.line("require 2.0");
        phone.line("enroll");
        assertEquals("2.0", until("update_required", true).getString("min_version"));
        // The tunnel config received at enrollment is kept in the Store.
        assertTrue(new Store(phone.app).get(Store.TUNNEL_CONFIG).contains("allowed_ips"));
        // After the server forgets every device and the clock moves 61, the next check meets a
        // refused token: the app drops its enrollment, returns to "sondando" and clears the device
        // token.
        phone.line("revoke");
        phone.line("later 61");
        phone.line("retry_now");
        assertEquals("sondando", until("enrolled", false).getString("state"));
        assertEquals(null, new Store(phone.app).get(Store.DEVICE_TOKEN));
    }

    @Test
    public void forgetDeviceTellsTheServerAndWipesTheStore() throws Exception {
        phone.line("enroll");
        // forget_device tells the server, whose device count falls to zero, and enrolled turns
        // false.
        assertEquals("{}", phone.line("forget_device"));
        until("enrolled", false);
        assertEquals(0, phone.server.deviceCount());
    }

    @Test
    public void pageCommands() throws Exception {
        assertEquals("direto", state().getString("state"));
        assertEquals("{}", phone.line("retry_now"));
        assertEquals("{}", phone.line("front_log {\"message\":\"oi\"}"));
        phone.line("open_external {\"url\":\"https://example.com/x\"}");
        phone.await("atividade: android.intent.action.VIEW https://example.com/x");
        phone.line("open_system");
        phone.await(SYSTEM);
        assertTrue(phone.line("discar").contains("comando desconhecido: discar"));
        // Picked files reach the page as document URIs, and a pick with no files reaches it as
        // "nenhum".
        phone.line("file a.pdf b.png");
        phone.await("página: arquivos [content://com.android.providers.downloads.documents/document/a.pdf, "
                + "content://com.android.providers.downloads.documents/document/b.png]");
        phone.line("file");
        phone.await("página: arquivos nenhum");
    }

    @Test
    public void incomingCallIsAnsweredDeclinedAndEnded() throws Exception {
        // Each call uses notification 2, which is posted while ringing and cancelled when the call
        // is declined or ends.
        phone.line("incoming_call {\"name\":\"Ana\",\"number\":\"201\"}");
        phone.await("notificação 2: Ana");
        phone.await("campainha: tocando");
        // Answering opens MainActivity with the ANSWER action, stops the ringer and sends
        // foneCallAction('answer') to the page; declining sends 'reject'.
        phone.line("answer");
        phone.await("br.com.alvotec.fone.ANSWER → br.com.alvotec.fone.MainActivity");
        phone.await("campainha: parou");
        phone.await("foneCallAction('answer')");
        phone.line("incoming_call {\"name\":\"Bia\",\"number\":\"202\"}");
        phone.line("decline");
        phone.await("foneCallAction('reject')");
        phone.await("notificação 2 cancelada");
        phone.line("incoming_call {\"name\":\"Caio\",\"number\":\"203\"}");
        phone.await("notificação 2: Caio");
        phone.line("incoming_end");
        phone.await("notificação 2 cancelada");
    }

    @Test
    public void messageIsNotifiedRepliedAndOpened() throws Exception {
        // The app goes to the background first; the message then shows with a Responder action,
        // and a reply reaches the page as foneReply with the peer and the text.
        background();
        phone.line("notify {\"title\":\"Ana\",\"body\":\"Oi\",\"peer\":\"201\",\"name\":\"Ana\"}");
        phone.await("Ana — Oi [Responder]");
        phone.line("reply tudo bem");
        phone.await("foneReply(\"201\",\"tudo bem\")");
        phone.line("notify {\"title\":\"Ana\",\"body\":\"De novo\",\"peer\":\"201\",\"name\":\"Ana\"}");
        // "chat" opens the second message: the app comes to the foreground and the page opens the
        // chat with peer 201.
        phone.line("chat");
        phone.await("sistema: app em primeiro plano");
        phone.await("foneOpenChat(\"201\")");
    }

    @Test
    public void callAudioFollowsCallAndSpeaker() throws Exception {
        // An active call sets audio mode 3 (AudioManager.MODE_IN_COMMUNICATION) on the earpiece
        // and lets the activity show over the lock screen and turn the screen on; ending the call
        // returns mode 0 (MODE_NORMAL) and clears both flags.
        phone.line("call_active {\"active\":true}");
        phone.await("áudio: modo 3, saída fone do aparelho");
        assertTrue(shadowOf(phone.activity.get()).getShowWhenLocked() && shadowOf(phone.activity.get()).getTurnScreenOn());
        // With the proximity sensor near, the screen is covered in black; with it far, the screen
        // is uncovered.
        phone.line("ear near");
        phone.await("tela: coberta de preto");
        phone.line("ear far");
        phone.await("tela: descoberta");
        phone.line("speaker {\"on\":true}");
        phone.await("áudio: modo 3, saída alto-falante");
        // audio_diag reports the audio mode and whether the speaker was asked for.
        JSONObject diag = new JSONObject(phone.line("audio_diag"));
        assertEquals(3, diag.getInt("modo_audio"));
        assertTrue(diag.getBoolean("viva_voz_pedido"));
        phone.line("call_active {\"active\":false}");
        phone.await("áudio: modo 0, saída padrão");
        assertFalse(shadowOf(phone.activity.get()).getShowWhenLocked() || shadowOf(phone.activity.get()).getTurnScreenOn());
    }

    @Test
    public void telLinkDialsOnThePage() throws Exception {
        // A tel link is passed to the page as foneDial with its number.
        phone.line("tel 2001");
        phone.await("foneDial('2001')");
    }

    @Test
    public void restartAppReloadsTheLoader() throws Exception {
        // restart_app replies at once; the loader, the service's RESTART action and the system
        // page follow.
        assertEquals("{}", phone.line("restart_app"));
        phone.await(LOADER);
        phone.await("sistema: FoneService br.com.alvotec.fone.RESTART");
        phone.await(SYSTEM);
    }

    @Test
    public void updateCheckInstallAndReceiver() throws Exception {
        // 9.9.9 is newer than the app, so an update is available, yet installing before enrollment
        // ends in stage erro: the local server serves the APK only to a known token.
        phone.line("offer 9.9.9");
        assertTrue(new JSONObject(phone.line("update_check")).getBoolean("available"));
        phone.line("update_install {\"version\":\"9.9.9\"}");
        phone.await("\"stage\":\"erro\"");
        phone.line("enroll");
        // Once enrolled, the install opens an installer session and asks the user to confirm;
        // "install no" refuses, and the stage turns to erro.
        phone.line("update_install {\"version\":\"9.9.9\"}");
        phone.await("\"stage\":\"instalando\"");
        phone.await("instalador: sessão");
        phone.await("atividade: android.content.pm.action.CONFIRM_INSTALL");
        phone.line("install no");
        phone.await("stage:'erro'");
        // 1.5.3 is not newer than the app, so no update is available.
        phone.line("offer 1.5.3");
        assertFalse(new JSONObject(phone.line("update_check")).getBoolean("available"));
    }

    @Test
    public void exitStopsServiceAndProcess() throws Exception {
        // exit stops the service, cancels foreground notification 1 and ends the process.
        phone.line("exit");
        phone.await("sistema: FoneService parado");
        phone.await("notificação 1 cancelada");
        phone.await("sistema: processo encerrado");
    }

    @Test
    public void bootAndAlwaysOnStartTheService() throws Exception {
        phone.line("boot");
        phone.await("sistema: FoneService iniciado");
        phone.line("always-on");
        phone.await("sistema: FoneService iniciado");
    }

    @Test
    public void pageMicExternalLinkAndBack() throws Exception {
        // The page's microphone request is granted to the system page's origin. A link off that
        // origin opens a VIEW activity, a link on it loads in the WebView, and back returns to the
        // previous page.
        phone.line("mic");
        phone.await("página: microfone concedido a " + Net.BASE + "/");
        phone.line("link https://example.com/y");
        phone.await("atividade: android.intent.action.VIEW https://example.com/y");
        phone.line("link " + Net.BASE + "/outra");
        phone.await("webview: carrega " + Net.BASE + "/outra");
        phone.line("back");
        phone.await("webview: volta para");
    }
}
