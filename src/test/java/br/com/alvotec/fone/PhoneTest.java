package br.com.alvotec.fone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.alvotec.fone.start.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** A phone started on the stand-ins for each test, with the steps that several tests take. */
public abstract class PhoneTest {
    static final String LOADER = "webview: carrega file:///android_asset/loader.html";
    static final String SYSTEM = "webview: carrega " + Net.BASE + "/";

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone().start();
        phone.await("estado: direto");
        phone.await(SYSTEM);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    JSONObject state() throws Exception {
        return new JSONObject(phone.line("get_state"));
    }

    /** Asks get_state until key holds value. */
    JSONObject until(String key, Object value) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject state = state();
            if (String.valueOf(value).equals(String.valueOf(state.opt(key)))) return state;
            phone.pumpFor(300);
        }
        throw new AssertionError(key + " não chegou a " + value + ": " + state());
    }

    void background() throws Exception {
        for (int i = 0; i < 5 && !phone.printedSinceLastLine("segundo plano"); i++) phone.line("back");
        assertTrue(phone.printedSinceLastLine("segundo plano"));
    }

    /** Enrolled and off the LAN, the cloud up: the app asks for the VPN and brings its tunnel up. */
    void tunnel() throws Exception {
        assertEquals("{}", phone.line("enroll"));
        phone.line("lan down");
        phone.line("retry_now");
        phone.await("Permita a VPN");
        background();
        phone.line("open");
        phone.await("sistema: VPN permitida");
        phone.await("estado: tunel");
        assertTrue(TunnelManager.get(phone.app).isUp());
    }
}
