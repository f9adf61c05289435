// Stand-in for internet radio stations (servers that can't be had here): an HTTP server on
// 127.0.0.1 whose every path ("/one", "/two", ...) is an endless MP3 stream of silent frames
// (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono), paced by the listener's reading.
//   java -cp stubs/target/classes com.pelnono.platform.host.RadioStation [port]
package com.pelnono.platform.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class RadioStation {
    /** One second of silent frames. */
    private static final byte[] SECOND = new byte[417 * 38];
    static {
        for (int i = 0; i < SECOND.length; i += 417) {
            SECOND[i] = (byte) 0xFF;
            SECOND[i + 1] = (byte) 0xFB;
            SECOND[i + 2] = (byte) 0x90;
            SECOND[i + 3] = (byte) 0xC0;
        }
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("[station] streaming " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) out.write(SECOND);
            } catch (IOException listenerGone) {
                System.out.println("[station] stopped " + exchange.getRequestURI());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Radio stations at http://127.0.0.1:" + server.getAddress().getPort() + "/<name>");
    }
}
