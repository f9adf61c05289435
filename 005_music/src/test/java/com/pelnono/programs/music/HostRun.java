package com.pelnono.programs.music;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import com.pelnono.platform.host.PepperHost;

/** A program started in the host stand-in, with what it and the host print. */
class HostRun {
    final ByteArrayOutputStream text = new ByteArrayOutputStream();
    final PepperHost host;
    private final PrintStream stdout = System.out;

    HostRun(String program, File baseDir) throws Exception {
        PrintStream out = new PrintStream(text, true);
        System.setOut(out);
        host = new PepperHost(new File("src/main/package/" + program), baseDir, out);
    }
    void run(String command) { host.execute(command); }
    String text() { return text.toString(); }
    void quit() {
        host.execute("quit");
        System.setOut(stdout);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
    /** A file of silent MP3 frames (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono). */
    static File silentMp3(File file) throws Exception {
        byte[] data = new byte[417 * 40];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC0;
        }
        Files.write(file.toPath(), data);
        return file;
    }
}
