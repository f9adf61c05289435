/*
 * Drives the video program end to end through a HostRun shell. It adds a local clip and a
 * downloaded file, then checks that each becomes a page of data/section1, with its file under the
 * storage folder and an addVideo script call. It then plays a video and feeds start, fullscreen
 * and end events, checking the media player's state and media. Finally it checks that quitting
 * sends stopVideo to the page script.
 */
package com.pelnono.programs.music;

import static com.pelnono.programs.music.HostRun.waitFor;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.PageList;

public class VideoLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A video added and one downloaded, played through the page's script, its events; closing stops it. */
    @Test public void addsDownloadsAndPlaysVideosThroughThePageScript() throws Exception {
        // The storage root is a system property, and the copied-file check resolves paths against
        // it. It is cleared in finally so that it does not leak into other tests.
        System.setProperty("pepper.storage", tmp.newFolder("storage").getPath());
        File clip = Files.write(tmp.newFile("clip.avi").toPath(), new byte[100]).toFile();
        File download = Files.write(tmp.newFile("trip.mp4").toPath(), new byte[200]).toFile();
        HostRun videos = new HostRun("video", tmp.newFolder("video"));
        try {
            PageList pages = videos.host.getProgram().getSection("data/section1").getPages();
            videos.run("AddVideo " + clip);
            // run returns before the page exists, so the test polls for it.
            waitFor(() -> pages.size() == 1);
            Page video = pages.get(0);
            assertEquals("Videos/clip.avi", video.getPageData().getRootElement().getChildText("songURL"));
            assertTrue(new File(System.getProperty("pepper.storage"), "Videos/clip.avi").isFile());
            waitFor(() -> videos.host.getProgram().getCurrentPage() == video);
            videos.run("download " + download + " http://127.0.0.1/trip.mp4");
            waitFor(() -> videos.text().contains("page created"));
            // The script line carries the id of pages.get(1), so this also proves that the
            // download became the second page.
            waitFor(() -> videos.text().contains("[script] addVideo[[" + pages.get(1).getId() + ", Videos/trip.mp4, trip.mp4]]"));
            waitFor(() -> videos.host.getProgram().getCurrentPage() == pages.get(1));
            videos.run("show data/section1 " + video.getId());
            videos.run("PlayVideo Videos/clip.avi");
            assertTrue(videos.text().contains("[script] playVideo()"));
            AbstractMediaPlayer player = (AbstractMediaPlayer) videos.host.getProgram().getPlayer();
            // A start event with the page id and a position makes that page the player's media.
            videos.run("VideoEvent start " + video.getId() + " 95.3");
            assertEquals(0, player.getState());
            assertEquals(video.getId(), player.getMedia().getID());
            videos.run("VideoEvent fullscreen");
            videos.run("FullScreenWaitAction");
            videos.run("VideoEvent end");
            assertEquals(2, player.getState());
            assertNull(player.getMedia());
            waitFor(() -> videos.text().contains("[script] fullScreen()"));
            // The video is started again after the end event, and stopVideo is checked as absent
            // first. The stopVideo seen after quit can then only come from closing the program.
            videos.run("VideoEvent start " + video.getId() + " 10");
            assertFalse(videos.text().contains("stopVideo"));
            videos.run("quit"); // closing the program stops the video it plays
            assertTrue(videos.text().contains("[script] stopVideo()"));
        } finally {
            videos.quit();
            System.clearProperty("pepper.storage");
        }
    }
}
