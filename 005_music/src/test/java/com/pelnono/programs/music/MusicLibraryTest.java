/*
 * Runs the music library program in a PepperHost, with its storage and base folders under a
 * temporary folder, and drives it with text commands. Each test imports generated MP3 files
 * through Add, then checks the resulting song, album, artist and playlist pages, the stored files
 * or the player. Player events reach the test through a MediaListener that records them as
 * strings, which waitForEvent polls for. run fails a test as soon as any output printed so far
 * mentions an exception.
 */
package com.pelnono.programs.music;

import static com.pelnono.programs.music.HostRun.waitFor;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.program.actions.ImportFilesAction;

/** The music library's jobs, run through the host stand-in as a user runs them. */
public class MusicLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Everything the host prints; run searches all of it after every command, so one exception
     * fails every later command too.
     */
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    /**
     * The listener is called from the player's threads while the test reads the list, so it is a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private File songs;
    private PepperHost host;
    private MusicLibrary music;

    @Before public void start() throws Exception {
        // Set before the host starts so the program stores imported files here; tests read the
        // same property to find them.
        System.setProperty("pepper.storage", tmp.newFolder("storage").getPath());
        songs = tmp.newFolder("songs");
        host = new PepperHost(new File("src/main/package/music"), tmp.newFolder("base"), new PrintStream(text, true));
        music = (MusicLibrary) host.getProgram();
        music.getPlayer().addMediaListener(new MediaListener() {
            // Events are kept as "type media", e.g. "playbackStarted One", and time updates as
            // "time n"; waitForEvent matches these strings exactly.
            public void mediaEvent(String type, MediaEvent e) { events.add(type + " " + e.getMedia()); }
            public void timeUpdate(MediaEvent e) { events.add("time " + e.getElapsedTime()); }
        });
    }
    @After public void quit() {
        // Stops the program after each test so the next gets a fresh host.
        host.execute("quit");
    }

    private File song(String name, String title, String album, String track) throws Exception {
        // The artist is derived from the album: "Solo Album" gets "Solo", any other album "The
        // Band".
        return TestAudio.mp3(new File(songs, name), 1.2, title, album.equals("Solo Album") ? "Solo" : "The Band", album, track);
    }
    /** Imports the files (Add) and waits for the import to end. */
    private void add(File... files) throws Exception {
        StringBuilder cmd = new StringBuilder("Add");
        for (File f : files) cmd.append(' ').append(f.getPath());
        // Add starts the import in the background; joining the last import makes the new pages
        // exist when add returns.
        run(cmd.toString());
        ((ImportFilesAction) music.getAction("Add")).getLastImport().join();
    }
    private void run(String command) throws InterruptedException {
        host.execute(command);
        assertFalse(text.toString(), text.toString().contains("Exception"));
        // A shown page is noted on a thread of the program's own; a user clicks later than that.
        if (command.startsWith("show") || command.startsWith("menu")) Thread.sleep(200);
    }
    private void waitForEvent(String event) throws Exception {
        waitFor(() -> events.contains(event));
    }
    private Element page(String id) {
        return music.getPage(id).getPageData().getRootElement();
    }
    private List<String> songIds(String pageId) {
        List<String> ids = new ArrayList<>();
        // Ids in the page's own order, which the tests compare against expected orders.
        for (Object o : page(pageId).getChildren("song")) ids.add(((Element) o).getAttributeValue("id"));
        return ids;
    }
    /** The id of the page of a section with the given name. */
    private String pageNamed(String sectionId, String name) {
        // Linear search of the section's page list by the name attribute; null when no page has
        // that name.
        for (Object o : music.getSectionPage(sectionId).getPageList()) {
            if (name.equals(((Element) o).getAttributeValue("name"))) return ((Element) o).getAttributeValue("id");
        }
        return null;
    }
    private String songPage(String title) {
        // Looks only in data/package, so deleted songs (moved to data/Deleted) are not found.
        for (Object o : music.getSectionPage("data/package").getPageList()) {
            if (title.equals(((Element) o).getChildText("title"))) return ((Element) o).getAttributeValue("id");
        }
        return null;
    }
    /** Imports One and Two (First Album, The Band) and Three (Solo Album, Solo). */
    private void addThreeSongs() throws Exception {
        // Imported out of track order (Two before One), so album lists sorted One, Two show the
        // sort is by track, not by import.
        add(song("two.mp3", "Two", "First Album", "2"), song("three.mp3", "Three", "Solo Album", "1"),
                song("one.mp3", "One", "First Album", "1"));
    }

    /** Song pages with their tags; album and artist pages made, songs in track order. */
    @Test public void importMakesSongAlbumAndArtistPages() throws Exception {
        addThreeSongs();
        Element one = page(songPage("One"));
        assertEquals("The Band", one.getChildText("artist"));
        assertEquals("Rock", one.getChildText("genre"));
        assertEquals("Music/one.mp3", one.getChildText("songURL"));
        // The import copies the file into storage under Music/, keeping its name.
        assertTrue(new File(System.getProperty("pepper.storage"), "Music/one.mp3").isFile());
        String album = pageNamed("data/Albums", "First Album");
        assertEquals(Arrays.asList(songPage("One"), songPage("Two")), songIds(album));
        assertEquals("The Band", page(album).getChildText("artist"));
        assertEquals(Arrays.asList(songPage("Three")), songIds(pageNamed("data/Artists", "Solo")));
        // Unloading drops the page from memory, so the next read comes from what was saved.
        music.getPage(album).unload();
        assertEquals("album pages are saved", 2, songIds(album).size());
    }

    /** Of two files with one name in one import, the second is skipped, not copied over the first. */
    @Test public void importSkipsSecondFileOfOneName() throws Exception {
        add(song("one.mp3", "One", "First Album", "1"), TestAudio.mp3(new File(tmp.newFolder("other"), "one.mp3"), 1, "Other", "", "", ""));
        assertNull(songPage("Other"));
        // Equal length with the first file shows the stored copy was not replaced by the second.
        assertEquals(new File(songs, "one.mp3").length(), new File(System.getProperty("pepper.storage"), "Music/one.mp3").length());
    }

    /** A downloaded song keeps its origin, and is skipped and reported when downloaded again; a
     * downloaded playlist becomes a playlist page. */
    @Test public void downloadedSongAndPlaylist() throws Exception {
        File one = song("one.mp3", "One", "First Album", "1");
        run("download " + one + " http://music.example/one.mp3");
        // Download runs on its own, so it waits for both the page and the "page created" message.
        waitFor(() -> songPage("One") != null && text.toString().contains("page created"));
        assertEquals("http://music.example/one.mp3", page(songPage("One")).getChildText("streamURL"));

        File pls = new File(songs, "list.pls");
        // Entry 2 is a relative path; the asserts show it is resolved against the playlist file's
        // folder and given the id "1-netsong-" plus the page id, 1 being its index.
        Files.write(pls.toPath(), Arrays.asList("[playlist]", "File1=http://radio.example/a", "File2=two.wav", "Title2=Second",
                "NumberOfEntries=2"));
        run("download " + pls + " http://radio.example/list.pls");
        String list = pageNamed("data/Playlists", "Second");
        assertNotNull("named after the first titled entry", list);
        List songEntries = page(list).getChildren("song");
        assertEquals("http://radio.example/a", ((Element) songEntries.get(0)).getChildText("streamURL"));
        assertEquals("1-netsong-" + list, ((Element) songEntries.get(1)).getAttributeValue("id"));
        assertTrue(((Element) songEntries.get(1)).getChildText("streamURL").endsWith("/songs/two.wav"));

        File m3u = new File(songs, "urls.m3u");
        Files.write(m3u.toPath(), Arrays.asList("http://radio.example/first", "http://radio.example/second"));
        run("download " + m3u + " http://radio.example/urls.m3u");
        // The m3u has no titles, so the page is named after its first URL.
        assertNotNull("untitled: named after the first URL", pageNamed("data/Playlists", "http://radio.example/first"));
        // host.execute instead of run: the failed download is expected to print, and run would
        // fail on exception output.
        host.execute("download " + one + " http://music.example/one.mp3");
        waitFor(() -> text.toString().contains("download failed"));
        // The repeated download added no page: still the cover and the one song.
        assertEquals("the cover and one song", 2, music.getSectionPage("data/package").getPageList().size());
    }

    /** Play an album; pause, resume, next song at the end, the list's end stops play. */
    @Test public void playPauseResumeAndNextSong() throws Exception {
        addThreeSongs();
        String album = pageNamed("data/Albums", "First Album");
        run("show data/Albums " + album);
        run("Play");
        waitForEvent("playbackStarted One");
        run("player pause");
        // The pause takes effect before the command returns, so the state is read without waiting.
        assertEquals(1, music.getPlayer().getState());
        run("player resume");
        // Waiting for one second of play after resume; the songs last 1.2, so the next song
        // follows soon after.
        waitForEvent("time 1");
        waitForEvent("playbackStarted Two");
        // The album holds only One and Two, so the list ends after Two.
        waitForEvent("playlistEnd Two");
        assertEquals(2, music.getPlayer().getState());
        // Cleared so the waits below match only events from the new play.
        events.clear();
        run("PlayPage " + songPage("Two"));
        waitForEvent("playbackStarted Two");
        run("player previous");
        waitForEvent("playbackStarted One");
        run("player stop");
        assertTrue(events.toString(), events.contains("playbackStopped One"));
    }

    /** Next and previous stop at the ends of a list; in continuous play next wraps to the start. */
    @Test public void listEndsAndContinuousPlay() throws Exception {
        addThreeSongs();
        run("show data/Albums " + pageNamed("data/Albums", "First Album"));
        run("Play");
        waitForEvent("playbackStarted One");
        // previous on the first song ends the list at once; the asserts follow with no wait.
        run("player previous");
        assertTrue(events.contains("playlistEnd One"));
        assertEquals(2, music.getPlayer().getState());
        events.clear();
        run("Play");
        waitForEvent("playbackStarted One");
        // With continuous play on, next from Two wraps to One instead of ending the list.
        run("player continuous on");
        run("player next");
        waitForEvent("playbackStarted Two");
        events.clear();
        run("player next");
        waitForEvent("playbackStarted One");
        assertEquals(0, music.getPlayer().getState());
    }

    /** Shuffle of the library plays each song once before any song comes again. */
    @Test public void shuffleHistory() throws Exception {
        addThreeSongs();
        run("show data/package data/package");
        run("ShufflePlay");
        waitFor(() -> events.size() > 0);
        run("player next");
        run("player next");
        waitFor(() -> events.size() >= 3);
        // All collected events must differ, so no song is started twice among the three.
        assertEquals(events.toString(), 3, events.stream().distinct().count());
    }

    /** Shuffle play of a list that holds a song twice picks every song, never hanging. */
    @Test(timeout = 20000) public void shuffleOfListWithRepeatedSong() throws Exception {
        addThreeSongs();
        run("show data/package data/package");
        run("select " + songPage("One") + " " + songPage("One") + " " + songPage("Two"));
        // "10,10" is passed with the command; the menu command after it picks the target.
        run("AddToPlaylist 10,10");
        run("menu \"New playlist...\"");
        // The new playlist becomes the current page and keeps One twice: three entries.
        assertEquals(3, songIds(music.getCurrentPage().getId()).size());
        run("ShufflePlay");
        waitFor(() -> events.size() > 0);
        // Five nexts, more than the list holds, push shuffle past its first round; the timeout
        // fails the test if picking hangs.
        for (int i = 0; i < 5; i++) run("player next");
        waitFor(() -> events.contains("playbackStarted One") && events.contains("playbackStarted Two"));
        assertFalse(events.contains("playlistEnd One") || events.contains("playlistEnd Two"));
    }

    /** Add songs to a new and to a named playlist, move them, remove them. */
    @Test public void editPlaylists() throws Exception {
        addThreeSongs();
        String one = songPage("One"), two = songPage("Two"), three = songPage("Three");
        run("show data/package data/package");
        run("select " + three);
        run("AddToPlaylist");
        run("menu \"New playlist...\"");
        String list = music.getCurrentPage().getId();
        run("rename Mine");
        run("show data/package data/package");
        run("select " + one + " " + two);
        run("AddToPlaylist 5,5");
        run("menu Mine");
        // Three was added first, then One and Two appended in track order.
        assertEquals("in track order", Arrays.asList(three, one, two), songIds(list));
        // [three, one, two]: One down gives [three, two, one], then Two up gives [two, three,
        // one].
        run("ReorderPlaylistDown " + one);
        run("ReorderPlaylistUp " + two);
        assertEquals(Arrays.asList(two, three, one), songIds(list));
        run("ModifyPlaylistPopup \"" + three + ",Move down\"");
        assertEquals(Arrays.asList(two, one, three), songIds(list));
        // Removing three leaves [two, one]; removing one next leaves [two], read from the saved
        // page after unload.
        run("ModifyPlaylistPopup \"" + three + ",Remove\"");
        run("select " + one);
        run("RemoveFromPlaylist");
        music.getPage(list).unload();
        assertEquals(Arrays.asList(two), songIds(list));
    }

    /** Deleted songs leave their album and artist pages; restored ones come back; edits move them. */
    @Test public void deleteRestoreAndEditKeepAlbumsInStep() throws Exception {
        addThreeSongs();
        String one = songPage("One"), three = songPage("Three");
        String album = pageNamed("data/Albums", "First Album");
        run("delete " + one);
        run("delete " + three);
        assertEquals(Arrays.asList(songPage("Two")), songIds(album));
        // Three was the only song of Solo Album and of Solo, so both pages go.
        assertNull("emptied album page removed", pageNamed("data/Albums", "Solo Album"));
        assertNull(pageNamed("data/Artists", "Solo"));
        assertEquals("data/Deleted", music.getPage(one).getSection().getId());

        run("RestoreMusic " + one + " " + three);
        // Restoring finishes later, so it waits for the album page to come back.
        waitFor(() -> pageNamed("data/Albums", "Solo Album") != null);
        assertEquals("data/package", music.getPage(one).getSection().getId());
        // One returns to its place in track order, before Two.
        assertEquals(Arrays.asList(one, songPage("Two")), songIds(album));

        run("show data/package " + three);
        // Changing the album moves Three out of Solo Album, which empties and goes, into a new
        // Live page.
        run("edit album=Live");
        assertNull(pageNamed("data/Albums", "Solo Album"));
        assertEquals(Arrays.asList(three), songIds(pageNamed("data/Albums", "Live")));
    }

    /** Other programs' queries, and the export of selected songs. */
    @Test public void queriesAndExport() throws Exception {
        addThreeSongs();
        assertEquals(Arrays.asList("albums", "artists", "playlists", "songs"), music.getTypes());
        // Songs by artist: One and Two are by The Band.
        List found = music.findPages("songs", "page[artist='The Band']");
        assertEquals(2, found.size());
        assertEquals(1, music.findPages("albums", "page[@name='Solo Album']").size());
        // A null query returns all artists: The Band and Solo.
        assertEquals(2, music.findPages("artists", null).size());
        // Files are read by their storage path; a missing one yields null.
        assertEquals(new File(songs, "one.mp3").length(), music.getInputStream("Music/one.mp3").readAllBytes().length);
        assertNull(music.getInputStream("Music/none.mp3"));

        File out = tmp.newFolder("export");
        // Nothing is shown yet, and export needs a section page shown, so the folder stays empty.
        run("Export " + songPage("One") + " " + out);
        assertEquals("only a section page exports", 0, out.list().length);
        run("show data/package data/package");
        run("Export " + songPage("One") + " " + songPage("Three") + " " + out);
        // Sorted, since File.list returns names in no fixed order.
        assertEquals(Arrays.asList("one.mp3", "three.mp3"), Arrays.asList(out.list()).stream().sorted().toList());
    }
}
