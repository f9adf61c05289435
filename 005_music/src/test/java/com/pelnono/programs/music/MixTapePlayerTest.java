/*
 * Drives the mixtape program through host commands. It clears the base folder, makes 17 MP3 files
 * and a music library page pointing at the last one. It then pastes two songs, adds the library
 * song, picks both styles and pastes fifteen more. After each step it checks the song elements on
 * the mixtape page and the copied files. Pasting and adding finish on their own, so each step
 * polls with waitFor before checking.
 */
package com.pelnono.programs.music;

import static com.pelnono.programs.music.HostRun.waitFor;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.util.FileUtils;

public class MixTapePlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Songs pasted and added from the music library, both style popups, 17 songs at most. */
    @Test public void pastesAndAddsSongsTakesStylesAndStopsAtSeventeen() throws Exception {
        File base = new File("target/mixtape-base"); // on the class path, as run.sh puts it
        // Each entry in the base folder goes through wipedir first, so the file checks below
        // concern this run.
        for (File f : base.listFiles()) FileUtils.wipedir(f, true);
        String[] songs = new String[17];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = TestAudio.mp3(tmp.newFile("song" + i + ".mp3"), 1, "Song " + i, "A", "B", "").getPath();
        }
        File library = tmp.newFolder("music");
        new File(library, "data").mkdir();
        Files.write(new File(library, "data/song1.xml").toPath(),
                ("<page id='data/song1' type='song'><songURL>EXTERNAL" + songs[16] + "</songURL><title>Library song</title></page>").getBytes());
        // The program reads this property, so it is set before HostRun starts it. It is cleared in
        // finally so other tests don't inherit it.
        System.setProperty("pepper.music.baseDir", library.getPath());
        HostRun mixtapes = new HostRun("mixtape", base);
        try {
            mixtapes.run("show data/package data/mixtape1");
            // Fetched once; the counts below reread this same page's data as songs arrive.
            Page tape = mixtapes.host.getProgram().getCurrentPage();
            mixtapes.run("copy " + songs[0] + " " + songs[1]);
            mixtapes.run("paste-from-clipboard");
            waitFor(() -> count(tape) == 2);
            // The pasted file is copied into the mixtape's folder under its own name: songs[1] was
            // created as song1.mp3.
            assertEquals("data/mixtape1/song1.mp3", song(tape, 1).getChildText("songURL"));
            assertTrue(new File(base, "data/mixtape1/song1.mp3").isFile());

            mixtapes.run("AddSongs data/song1");
            waitFor(() -> count(tape) == 3);
            assertEquals("Library song", song(tape, 2).getChildText("title"));
            // The library page points at songs[16], so its copy is song16.mp3.
            assertTrue(new File(base, "data/mixtape1/song16.mp3").isFile());

            mixtapes.run("ChooseMixtapeStylePopup Retro");
            mixtapes.run("ChooseMixtapeNoteStylePopup Plain");
            assertEquals("Retro", tape.getPageData().getRootElement().getChildText("style"));
            assertEquals("Plain", tape.getPageData().getRootElement().getChildText("notestyle"));

            // songs[2] to songs[16] are fifteen more on top of three: 18 in all. Only 14 fit, so
            // songs[16] is refused, and no second copy of it (song16-1.mp3) may appear.
            mixtapes.run("copy " + String.join(" ", java.util.Arrays.copyOfRange(songs, 2, 17)));
            mixtapes.run("paste-from-clipboard");
            waitFor(() -> count(tape) == 17);
            Thread.sleep(300); // the 15th song meets the limit (its dialog can't show headless)
            assertEquals(17, count(tape));
            assertFalse(new File(base, "data/mixtape1/song16-1.mp3").exists());
        } finally {
            mixtapes.quit();
            System.clearProperty("pepper.music.baseDir");
        }
    }

    private static int count(Page page) { return page.getPageData().getRootElement().getChildren("song").size(); }
    private static Element song(Page page, int i) { return (Element) page.getPageData().getRootElement().getChildren("song").get(i); }
}
