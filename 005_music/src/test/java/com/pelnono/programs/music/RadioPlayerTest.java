/*
 * Runs the radio program in a PepperHost and checks stations made from downloaded playlists, their
 * stream entries, playback and a WiFi disconnect. The first test serves streams from a
 * RadioStation HTTP server on a free local port, so play can be checked from the printed
 * "[station]" and "[media]" lines. The second checks that new entries get ids never reused and
 * that Play returns on a station with no playable entry. Each test quits the host in finally, and
 * the first also clears the property it sets and stops the server.
 */
package com.pelnono.programs.music;

import static com.pelnono.programs.music.HostRun.waitFor;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.host.RadioStation;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.page.Page;
import com.sun.net.httpserver.HttpServer;

public class RadioPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Stations from downloaded playlists, a new stream entry, a station streamed from this
     * machine, the next station, and a WiFi disconnect that stops play. */
    @Test public void playsStationsFromThisMachineAndStopsOnWiFiDisconnect() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        HttpServer stations = RadioStation.start(0);
        System.setProperty("pepper.padOS", "true");
        String url = "http://127.0.0.1:" + stations.getAddress().getPort();
        File one = tmp.newFile("one.pls");
        // One titled entry and one untitled; the station takes the title of the first titled
        // entry.
        Files.write(one.toPath(), ("[playlist]\nFile1=" + url + "/one\nTitle1=One\nFile2=" + url + "/one2\n").getBytes());
        File two = tmp.newFile("two.m3u");
        // The EXTINF line names the station Two.
        Files.write(two.toPath(), ("#EXTINF:-1,Two\n" + url + "/two\n").getBytes());
        HostRun radio = new HostRun("radio", tmp.newFolder("radio"));
        try {
            radio.run("download " + one + " " + url);
            radio.run("download " + two + " " + url);
            List<Page> pages = radio.host.getProgram().getSection("data/main").getPages();
            assertEquals("Two", pages.get(1).getName());
            Page station = pages.get(0);
            radio.run("show data/main " + station.getId());
            // Adds a new, empty entry, which gets the id link2 after the two downloaded ones.
            radio.run("NewStreamURL");
            List<?> songs = station.getPageData().getRootElement().getChildren("song");
            assertEquals(url + "/one", ((Element) songs.get(0)).getChildText("streamURL"));
            assertEquals("link2", ((Element) songs.get(2)).getAttributeValue("id"));

            radio.run("Play");
            waitFor(() -> radio.text().contains("[media] playbackStarted One"));
            assertTrue(radio.text().contains("[station] streaming /one"));
            List<Object> playlist = new ArrayList<>();
            radio.host.getProgram().getPlayer().getPlaylistIterator().forEachRemaining(playlist::add);
            // The player's list skips the empty link2 entry, keeping only the two URLs.
            assertEquals("the new, empty entry is left out: " + playlist, 2, playlist.size());
            AbstractMediaPlayer player = (AbstractMediaPlayer) radio.host.getProgram().getPlayer();
            // next moves on to the next station, Two, rather than to the second entry of One.
            radio.run("player next");
            waitFor(() -> radio.text().contains("[media] playbackStarted Two"));
            assertEquals(url + "/two", player.getMedia().getStreamPath());

            radio.run("wifi disconnect");
            assertEquals(2, player.getState());
        } finally {
            radio.quit();
            System.clearProperty("pepper.padOS");
            stations.stop(0);
        }
    }

    /** New stream entries keep unique ids after removals; Play on a station without a playable
     * entry returns. */
    @Test(timeout = 20000) public void editsStationEntriesAndPlaysNoEmptyStationForever() throws Exception {
        File one = tmp.newFile("one.m3u");
        Files.write(one.toPath(), "http://127.0.0.1:9/one\n".getBytes());
        HostRun radio = new HostRun("radio", tmp.newFolder("radio"));
        try {
            radio.run("download " + one + " http://127.0.0.1:9/");
            Page station = radio.host.getProgram().getSection("data/main").getPages().get(0);
            radio.run("show data/main " + station.getId());
            // The downloaded entry's id is "0-netsong-" plus the station's id.
            radio.run("select 0-netsong-" + station.getId());
            radio.run("RemoveFromPlaylist");
            // Two new entries become link0 and link1; after link0 is removed the next is link2, so
            // an id is never given out twice.
            radio.run("NewStreamURL");
            radio.run("NewStreamURL");
            radio.run("select link0");
            radio.run("RemoveFromPlaylist");
            radio.run("NewStreamURL");
            List<?> songs = station.getPageData().getRootElement().getChildren("song");
            assertEquals("link2", ((Element) songs.get(1)).getAttributeValue("id"));
            // No ids: the selection is cleared, so Play takes the whole station, whose only
            // entries are empty; the timeout fails the test if Play never returns.
            radio.run("select");
            radio.run("Play");
        } finally {
            radio.quit();
        }
    }
}
