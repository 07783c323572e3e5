/*
 * The start (README): runs the app under Robolectric on the stand-ins and reads lines from standard
 * input, each a page command with its JSON arguments or a system action, until the input ends or
 * the app ends its process. Run with: ./start
 */
package br.com.alvotec.fone.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0004";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        Phone phone = new Phone().start();
        try {
            while (!phone.ended) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (END.equals(line)) break;
                if (line != null) {
                    try {
                        phone.line(line);
                    } catch (Exception e) {
                        Phone.print("erro: " + e);
                    }
                }
                phone.pump();
            }
        } finally {
            phone.close();
        }
    }
}
