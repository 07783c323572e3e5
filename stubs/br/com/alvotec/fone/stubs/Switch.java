/*
 * Stand-ins for the cloud health check (plain http, GET <fone.cloud>/api/health) and for the LAN
 * host that Net.lanReachable connects to (a bare TCP listener at fone.lan). Each can be taken up
 * or down; both listen only where the settings point, on this machine.
 */
package br.com.alvotec.fone.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public final class Switch {
    private final String name;
    private final InetSocketAddress address;
    private final String healthPath;
    private Closeable running;

    private Switch(String name, InetSocketAddress address, String healthPath) {
        this.name = name;
        this.address = address;
        this.healthPath = healthPath;
    }

    /** The cloud check at the fone.cloud setting. */
    public static Switch cloud() {
        URI base = URI.create(System.getProperty("fone.cloud", "http://127.0.0.1:18080/fone"));
        return new Switch("nuvem", new InetSocketAddress(base.getHost(), base.getPort()), base.getPath() + "/api/health");
    }

    /** The LAN host at the fone.lan setting. */
    public static Switch lan() {
        String lan = System.getProperty("fone.lan", "127.0.0.1:15222");
        int colon = lan.lastIndexOf(':');
        return new Switch("rede local", new InetSocketAddress(lan.substring(0, colon), Integer.parseInt(lan.substring(colon + 1))), null);
    }

    public String name() { return name; }

    public synchronized boolean isUp() { return running != null; }

    public synchronized void set(boolean up) throws IOException {
        if (up == isUp()) return;
        if (!up) {
            running.close();
            running = null;
        } else if (healthPath == null) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(address);
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) { /* the handshake is the answer */ } catch (IOException ignored) { }
                }
            }, "stub-lan");
            accept.setDaemon(true);
            accept.start();
            running = socket;
        } else {
            HttpServer http = HttpServer.create(address, 0);
            http.createContext(healthPath, exchange -> {
                byte[] body = "{\"ok\":true}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            running = () -> http.stop(0);
        }
    }
}
