/*
 * Starts a packaged program in a PepperHost and captures its output. System.out is redirected to
 * text, and the same stream is handed to the host, so text() shows what both print. quit must be
 * called, both to stop the program and to put the saved System.out back.
 */
package com.pelnono.programs.music;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
        // Polls every 50 ms, 200 times, giving a condition about ten seconds before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
