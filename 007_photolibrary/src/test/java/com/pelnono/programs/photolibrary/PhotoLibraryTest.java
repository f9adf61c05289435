/*
 * JUnit tests that start the photo library inside a PepperHost on a temporary data folder, drive
 * it through host commands, button clicks and direct calls, and check the files, lists and windows
 * that result. Each host test calls start, which builds the host and waits for the browser panel;
 * importPhotos then feeds generated or resource JPEGs through the AddPhotosPopup command and waits
 * for the library list to grow. UI work runs on the event thread through invokeAndWait or
 * invokeLater, and waitFor polls conditions that settle later, such as files saved in the
 * background. tearDown quits any host a test started; three tests build Photo, PhotoLibrary or
 * PhotoListManager directly with no host.
 */
package com.pelnono.programs.photolibrary;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.program.actions.ImportFilesAction;

/** The photo library's jobs through the library started in the host stand-in, and their rules. */
public class PhotoLibraryTest {
    /**
     * JUnit gives each test a fresh temporary folder and removes it afterwards, so no test sees
     * another's photos or data files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Data root handed to the host; the tests expect the library's files under its data subfolder,
     * such as data/photolist.xml and data/photos.
     */
    private File base;
    /**
     * Stays null in tests that never call start, which is how tearDown knows whether there is
     * anything to quit.
     */
    private PepperHost host;
    private PhotoLibrary lib;
    /**
     * Both parses the dates the tests set and formats the dates they read back, in the default
     * time zone, so each pair matches only as local wall-clock times.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before public void setUp() throws Exception { base = tmp.newFolder("photos"); }

    @After public void tearDown() throws Exception {
        // Tests that never call start leave host null, and quitting would then fail.
        if (host != null) quit();
    }
    private void quit() throws Exception {
        host.execute("quit");
        // Runs on the event thread and blocks until the frame is disposed, so a following start
        // does not overlap the old window.
        SwingUtilities.invokeAndWait(() -> host.getShell().getMainFrame().dispose());
    }

    private void start() throws Exception {
        // The third argument prints into an in-memory buffer that is never read, which keeps the
        // host's output out of the test log.
        host = new PepperHost(new File("src/main/package/photos"), base, new PrintStream(new ByteArrayOutputStream(), true));
        lib = (PhotoLibrary) host.getProgram();
        // The program sets up its panels after the host is built, so the test waits until the
        // browser panel exists before using it.
        waitFor(() -> lib.getPhotoBrowserPanel() != null);
    }

    /** Polls until the condition holds, letting the event thread run in between. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 50 ms sleep, so about ten seconds plus event-thread time before the
        // test fails.
        for (int i = 0; i < 200; i++) {
            // An empty task run with invokeAndWait returns only after every event queued before it
            // has been handled, so each check sees the UI's latest state.
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Writes a JPEG of the given size with two 20 by 20 red squares near the top corners; the edit
     * tests read those squares back, e.g. at 200 wide they cover x 10 to 30 and 170 to 190, y 10
     * to 30.
     */
    private File jpeg(String name, int w, int h, Color background) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(210, 20, 20));
        g.fillRect(10, 10, 20, 20);
        g.fillRect(w - 30, 10, 20, 20);
        g.dispose();
        // Files go to the temporary root, not to base, so a second call with the same name
        // overwrites the first one there.
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    private List<Photo> importPhotos(File... files) throws Exception {
        // Counted before the command so the wait below can tell when exactly this batch has
        // landed.
        int before = library().size();
        StringBuilder cmd = new StringBuilder("AddPhotosPopup");
        // Each path is quoted, so paths with spaces stay one argument of the command.
        for (File f : files) cmd.append(" \"").append(f.getPath()).append('"');
        host.execute(cmd.toString());
        ((ImportFilesAction) lib.getAction("AddPhotosPopup")).getLastImport().join();
        // The table check also makes sure the browser has built its grid before a test selects in
        // it.
        waitFor(() -> library().size() == before + files.length && lib.getPhotoBrowserPanel().getPhotoBrowserTable() != null);
        // Returns the library list as the manager holds it, not a snapshot, so later size checks
        // on it see later changes.
        return library();
    }
    private List<Photo> library() { return lib.getPhotoListManager().getLibraryPhotoList(); }
    private String photoList() { return read(new File(base, "data/photolist.xml")); }

    /** Clicks the showing button with the text, as the user does. */
    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton b = find(host.getShell().getMainFrame(), text);
            assertNotNull("no button " + text, b);
            b.doClick(0);
        });
    }
    /**
     * Depth-first search in component order that returns the first match; the isShowing test skips
     * buttons with the same text on hidden cards or panels.
     */
    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) return (AbstractButton) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = find(child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Imported photos get their EXIF date (else their file's date), a thumbnail and a slide, and are saved; a download too. */
    @Test public void importsPhotosWithDatesThumbnailsAndSlides() throws Exception {
        start();
        File exif = new File(tmp.getRoot(), "exif.jpg");
        Files.copy(new File("src/test/resources/original-and-datetime.jpg").toPath(), exif.toPath());
        File noExif = jpeg("big.jpg", 1600, 1000, Color.GRAY);
        // With no EXIF data this file's modification time is the date the import is expected to
        // fall back to.
        noExif.setLastModified(format.parse("2010-03-05 12:00:00").getTime());
        List<Photo> photos = importPhotos(exif, noExif);
        // The resource file's EXIF date; the second photo gets the modification time set above.
        assertEquals("2005-07-14 15:30:00", format.format(photos.get(0).getDateCreated()));
        assertEquals("2010-03-05 12:00:00", format.format(photos.get(1).getDateCreated()));
        Photo big = photos.get(1);
        assertEquals(new File(base, "data/photos/big.jpg"), big.getPhotoFile());
        // Widths 100 and 800 for a 1600 by 1000 image fit the longer side being scaled to 100 for
        // the thumbnail and to 800 for the slide.
        assertEquals(100, ImageIO.read(big.getThumbnailFile()).getWidth());
        assertEquals(800, ImageIO.read(big.getSlideFile()).getWidth());
        // The photo list is written after the import returns, so the test waits for it rather than
        // checking it once.
        waitFor(() -> new File(base, "data/photolist.xml").exists());

        // A new 300 by 200 big.jpg overwrites the earlier source file; since data/photos already
        // holds big.jpg, the library is expected to store this one as big-1.jpg.
        host.execute("download \"" + jpeg("big.jpg", 300, 200, Color.GRAY) + "\" http://example.com/big.jpg");
        waitFor(() -> library().size() == 3);
        assertEquals("big-1.jpg", library().get(2).getPhotoFileName());
    }

    /** The grid lists the library; Edit views the selected photo; previous wraps around; Done. */
    @Test public void browsesAndViewsPhotos() throws Exception {
        start();
        List<Photo> photos = importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE),
                jpeg("c.jpg", 80, 60, Color.GREEN));
        // The grid cell at row 0, column 2 is expected to hold the third imported photo.
        assertSame(photos.get(2), lib.getPhotoBrowserPanel().getPhotoBrowserTable().getModel().getValueAt(0, 2));
        // Selection changes Swing state, so it runs on the event thread like a user's click.
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().selectPhoto(photos.get(0)));
        click("Edit");
        assertTrue(lib.isPhotoViewShowing());
        assertSame(photos.get(0), lib.getPhotoViewPanel().getDisplayedPhoto());
        // Going back from the first photo is expected to wrap to the last one, index 2.
        SwingUtilities.invokeAndWait(() -> lib.getPhotoViewPanel().showPrevPhoto());
        assertSame(photos.get(2), lib.getPhotoViewPanel().getDisplayedPhoto());
        click("Done");
        assertTrue(lib.isPhotoBrowserShowing());
        // After Done the browser's selection follows the photo last shown in the view, not the one
        // selected before Edit.
        assertEquals(Arrays.asList(photos.get(2)), lib.getSelectedPhotos());
    }

    /** Red-eye inside the selection, autofix, crop, rotate, then the original restored. */
    @Test public void editsAndRestoresAPhoto() throws Exception {
        start();
        // A flat grey of 110 lets the autofix check below see the level move.
        File source = jpeg("edit.jpg", 200, 100, new Color(110, 110, 110));
        Photo photo = importPhotos(source).get(0);
        PhotoEditor editor = lib.getPhotoEditor();
        // The 0 to 40 square covers the left red square (10 to 30) but not the right one (170 to
        // 190); with a last argument of 200, equal to the image width, the selection maps one to
        // one.
        editor.redEye(photo, 0, 0, 40, 40, 200);
        BufferedImage img = ImageIO.read(photo.getPhotoFile());
        assertTrue(red(img, 20, 20) < 100);
        assertTrue(red(img, 180, 20) > 180);
        // The first edit is expected to keep a copy of the unedited file for restoreOriginalPhoto.
        assertTrue(photo.getOriginalFile().exists());

        editor.autofix(photo);
        img = ImageIO.read(photo.getPhotoFile());
        // The background red starts near 110, so a value above 125 shows autofix brightened the
        // image.
        assertTrue(red(img, 100, 80) > 125);

        // With a last argument of 100 on a 200-wide photo the selection is doubled: 100 by 40
        // becomes 200 by 80, hence a height of 80.
        editor.crop(photo, 0, 0, 100, 40, 100);
        assertEquals(80, ImageIO.read(photo.getPhotoFile()).getHeight());

        // After the 200 by 80 crop a quarter turn gives 80 by 200; the red square at x 170 to 190,
        // y 10 to 30 lands at x 49 to 69, y 170 to 190, which the (60, 180) check expects and
        // which fits a clockwise turn.
        editor.rotatePhoto(photo, 1);
        img = ImageIO.read(photo.getPhotoFile());
        assertEquals(80, img.getWidth());
        assertTrue(red(img, 60, 180) > 180);
        // An 80 by 200 photo with its longer side scaled to 100 gives a thumbnail 40 wide.
        assertEquals(40, ImageIO.read(photo.getThumbnailFile()).getWidth());

        editor.restoreOriginalPhoto(photo);
        // Restoring is expected to bring back the imported file byte for byte, undoing all four
        // edits.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(photo.getPhotoFile().toPath()));
        assertFalse(photo.getOriginalFile().exists());
    }
    /** A crop right after a rotate scales the selection by the rotated photo's width (here with no view reloading the photo). */
    @Test public void cropsByTheWidthAfterARotate() throws Exception {
        start();
        Photo photo = importPhotos(jpeg("turn.jpg", 400, 200, Color.GRAY)).get(0);
        // A fresh editor, with no photo view reloading the photo between steps.
        PhotoEditor editor = new PhotoEditor(lib);
        // Scale 400 / 200 = 2 turns this selection into the whole 400 by 200 photo, so the image
        // is unchanged.
        editor.crop(photo, 0, 0, 200, 100, 200);
        editor.rotatePhoto(photo, 1);
        // After the turn the photo is 200 by 400; scaled by the new width, 200 / 100 = 2 gives a
        // 100 by 100 crop, while the old width of 400 would give 200.
        editor.crop(photo, 0, 0, 50, 50, 100);
        assertEquals(100, ImageIO.read(photo.getPhotoFile()).getHeight());
    }
    /**
     * Takes bits 16 to 23 of the packed RGB value, the red channel from 0 to 255.
     */
    private static int red(BufferedImage img, int x, int y) { return (img.getRGB(x, y) >> 16) & 0xff; }

    /** Slide Show opens the full-screen show; a mouse press ends it. */
    @Test public void showsASlideShow() throws Exception {
        start();
        importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE));
        click("Slide Show");
        // Both the library's flag and a showing SlideShow window are awaited, since the show opens
        // after the click returns.
        waitFor(() -> lib.getSlideShowRunning() && showingSlideShow() != null);
        Window show = showingSlideShow();
        // A synthetic single press at (10, 10) is dispatched on the event thread, as if the user
        // clicked the show.
        SwingUtilities.invokeAndWait(() -> show.dispatchEvent(new MouseEvent(show, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 10, 10, 1, false)));
        waitFor(() -> !lib.getSlideShowRunning() && showingSlideShow() == null);
    }
    private static Window showingSlideShow() {
        // Searches every window of the application, because the show is a window of its own, not a
        // child of the main frame.
        for (Window w : Window.getWindows()) {
            if (w instanceof SlideShow && w.isShowing()) return w;
        }
        return null;
    }

    /** Full Screen on a photo whose file has gone ends the show at once; no show window stays up. */
    @Test public void fullScreenOfAMissingPhotoFileLeavesNoShow() throws Exception {
        start();
        List<Photo> photos = importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE));
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().selectPhoto(photos.get(0)));
        click("Edit");
        // Deletes the displayed photo's file on disk while the view is open, so Full Screen meets
        // a missing file.
        assertTrue(photos.get(0).getPhotoFile().delete());
        click("Full Screen");
        waitFor(() -> !lib.getSlideShowRunning());
        // One more pass through the event queue so any window closing queued after the flag
        // dropped has run before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(showingSlideShow());
    }

    /** A new album in the tree, photos added, the album renamed in the tree, one photo removed from it, the album kept through a restart and deleted. */
    @Test public void keepsAlbums() throws Exception {
        start();
        List<Photo> photos = importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE));
        PhotoBrowserPanel browser = lib.getPhotoBrowserPanel();
        // The new album is expected to be the first child of the library container.
        SwingUtilities.invokeAndWait(() -> lib.getAlbumManager().createNewAlbum("Trip"));
        AlbumMediaContainer node = (AlbumMediaContainer) browser.getLibraryContainer().getChildAt(0);
        Album album = node.getAlbum();
        album.addPhotos(photos);
        SwingUtilities.invokeAndWait(() -> browser.getMediaSourcePane().makeNodeVisible(node, true));
        // Waits until the album's list is the current list and the album view's button shows, so
        // the later clicks act on the album.
        waitFor(() -> lib.getCurrentPhotoList() == album.getAlbumPhotoList() && find(host.getShell().getMainFrame(), "Remove from Album") != null);
        TreePath path = new TreePath(node.getPath());
        // Width of the album's tree row before renaming, compared after the rename to see the row
        // re-laid out for the longer title.
        int width = browser.getMediaSourcePane().getTree().getPathBounds(path).width;
        // Queued with invokeLater so the test thread goes on and can wait for the title field to
        // take focus.
        SwingUtilities.invokeLater(() -> find(host.getShell().getMainFrame(), "Rename Album").doClick(0));
        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextField);
        SwingUtilities.invokeAndWait(() -> {
            JTextField title = (JTextField) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            title.setText("Trip to the lake");
            // The OK button is looked up in the window that holds the title field, not in the main
            // frame.
            find(SwingUtilities.getWindowAncestor(title), "OK").doClick(0);
        });
        waitFor(() -> album.getTitle().equals("Trip to the lake"));
        assertTrue(browser.getMediaSourcePane().getTree().getPathBounds(path).width > width);
        SwingUtilities.invokeAndWait(() -> browser.selectPhoto(photos.get(0)));
        click("Remove from Album");
        assertEquals(Arrays.asList(photos.get(1)), album.getAlbumPhotoList());
        File albumFile = album.getAlbumFile();
        // One photo element splits the file into 2 pieces; read yields an empty string while the
        // file is unreadable, so the wait keeps polling.
        waitFor(() -> read(albumFile).split("<photo ").length == 2);

        // Ends this host so the next start reads the album list and album file from disk.
        quit();
        AlbumMediaContainer.albumIcon = null; // a new start of the host loads the album icon again
        start();
        AlbumMediaContainer again = (AlbumMediaContainer) lib.getPhotoBrowserPanel().getLibraryContainer().getChildAt(0);
        assertEquals("Trip to the lake", again.getAlbum().getTitle());
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().getMediaSourcePane().makeNodeVisible(again, true));
        waitFor(() -> find(host.getShell().getMainFrame(), "Delete Album") != null);
        click("Delete Album");
        // Deleting the album removes its tree node and its file.
        assertEquals(0, lib.getPhotoBrowserPanel().getLibraryContainer().getChildCount());
        assertFalse(albumFile.exists());
        // The album list is expected to keep a record of the erased album by its id.
        waitFor(() -> read(new File(base, "data/albumlist.xml")).contains("<erasedAlbum albumId=\"" + album.getAlbumId()));
        // Deleting an album leaves the photos in the library.
        assertEquals(2, library().size());
    }

    /** Photos added to an album whose album file has gone by the next start stay in it and are saved. */
    @Test public void keepsPhotosAddedToAnAlbumWhoseFileIsMissing() throws Exception {
        start();
        importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE));
        SwingUtilities.invokeAndWait(() -> lib.getAlbumManager().createNewAlbum("Trip"));
        File albumFile = ((AlbumMediaContainer) lib.getPhotoBrowserPanel().getLibraryContainer().getChildAt(0)).getAlbum().getAlbumFile();
        // Waits until both the album file and the album list are saved, so the next start knows
        // the album.
        waitFor(() -> albumFile.exists() && read(new File(base, "data/albumlist.xml")).contains("Trip"));
        quit();
        // Removed after quit so the next start finds the album listed but its file gone.
        assertTrue(albumFile.delete());
        AlbumMediaContainer.albumIcon = null; // a new start of the host loads the album icon again
        start();
        Album album = ((AlbumMediaContainer) lib.getPhotoBrowserPanel().getLibraryContainer().getChildAt(0)).getAlbum();
        album.addPhotos(library());
        assertEquals(library(), album.getAlbumPhotoList());
        // Three pieces means two photo elements, so the album file was written again with both
        // photos.
        waitFor(() -> read(albumFile).split("<photo ").length == 3);
    }
    /** After an album's photo view, the library photo view's Restore Original still follows the photo's original. */
    @Test public void updatesRestoreOriginalAfterAnAlbumView() throws Exception {
        start();
        List<Photo> photos = importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY));
        PhotoBrowserPanel browser = lib.getPhotoBrowserPanel();
        SwingUtilities.invokeAndWait(() -> lib.getAlbumManager().createNewAlbum("Trip"));
        AlbumMediaContainer node = (AlbumMediaContainer) browser.getLibraryContainer().getChildAt(0);
        node.getAlbum().addPhotos(photos);
        // First the album is shown and its view left with Done, then the library is shown and its
        // photo autofixed, which creates the original file.
        for (MediaContainer shown : new MediaContainer[] { node, browser.getLibraryContainer() }) {
            SwingUtilities.invokeAndWait(() -> browser.getMediaSourcePane().makeNodeVisible(shown, true));
            // Waits for each view's own button so the following clicks act on the intended view.
            waitFor(() -> lib.getCurrentPhotoList().size() == 1 && find(host.getShell().getMainFrame(), shown == node ? "Remove from Album" : "Add Photos") != null);
            SwingUtilities.invokeAndWait(() -> browser.selectPhoto(photos.get(0)));
            click("Edit");
            click(shown == node ? "Done" : "Autofix");
        }
        // Looked up once after the loop and reused, so both waits below watch the same button.
        AbstractButton restore = find(host.getShell().getMainFrame(), "Restore Original");
        waitFor(() -> photos.get(0).getOriginalFile().exists() && restore.isEnabled());
        click("Restore Original");
        waitFor(() -> !photos.get(0).getOriginalFile().exists() && !restore.isEnabled());
    }
    private static String read(File f) {
        try {
            // Decoded with the platform's default charset.
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            // Any read failure gives an empty string, so contains and split checks fail and
            // waitFor tries again.
            return "";
        }
    }

    /** Delete moves a photo to Deleted, Restore Deleted brings it back, Erase All removes its files; the last photo goes from its view. */
    @Test public void deletesRestoresAndErasesPhotos() throws Exception {
        start();
        List<Photo> photos = importPhotos(jpeg("a.jpg", 80, 60, Color.GRAY), jpeg("b.jpg", 80, 60, Color.BLUE));
        Photo b = photos.get(1);
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().selectPhoto(b));
        click("Delete");
        // Delete is expected to move the photo into the deleted list rather than erase it.
        assertEquals(Arrays.asList(b), lib.getDeletedPhotoList());
        waitFor(() -> photoList().contains("deleted=\"true\""));

        // A host command that switches to the Deleted section.
        host.execute("show data/Deleted");
        SwingUtilities.invokeAndWait(() -> lib.getDeletedPanel().selectPhoto(b));
        click("Restore Deleted");
        assertEquals(2, library().size());
        assertFalse(b.isDeleted());

        host.execute("show data/Library");
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().selectPhoto(b));
        click("Delete");
        waitFor(() -> photoList().contains("deleted=\"true\""));
        host.execute("show data/Deleted");
        // Erase All is expected to empty the deleted list and remove the photo's files from disk.
        click("Erase All");
        assertTrue(lib.getDeletedPhotoList().isEmpty());
        assertFalse(b.getPhotoFile().exists());
        assertFalse(b.getThumbnailFile().exists());
        // The photo list is expected to keep a record of the erased photo.
        waitFor(() -> photoList().contains("<erasedPhoto"));

        host.execute("show data/Library");
        SwingUtilities.invokeAndWait(() -> lib.getPhotoBrowserPanel().selectPhoto(photos.get(0)));
        click("Edit");
        // Deleting the only photo left from its photo view is expected to empty the library and
        // return to the browser.
        click("Delete");
        assertTrue(library().isEmpty());
        waitFor(() -> lib.isPhotoBrowserShowing());
    }

    /** An old page-based library (package.xml) becomes photolist.xml on start. */
    @Test public void upgradesOldData() throws Exception {
        File data = new File(base, "data");
        File old = new File(data, "1001");
        // An old layout in numbered folders with a photo, thumbnail, slide and one original; each
        // file is a copy of one 120 by 90 JPEG.
        for (String name : new String[] { "1001/lake.jpg", "1001/lake-thumb.jpg", "1001/lake-SLIDE.jpg", "1001/original-lake.jpg",
                "1002/dune.jpg", "1002/dune-thumb.jpg", "1002/dune-SLIDE.jpg" }) {
            new File(data, name).getParentFile().mkdirs();
            Files.copy(jpeg("x.jpg", 120, 90, Color.CYAN).toPath(), new File(data, name).toPath());
        }
        // The old index lists one page in the Photos section and one in the Deleted section, each
        // with a creation date and one photo.
        Files.write(new File(data, "package.xml").toPath(), ("<root><body><packageList>"
                + "<section type=\"default\" id=\"data/Photos\"><page><creationDate>2004-05-06 14:20:00</creationDate>"
                + "<photo><path>data/1001/lake.jpg</path><thumbnail>data/1001/lake-thumb.jpg</thumbnail></photo></page></section>"
                + "<section type=\"default\" id=\"data/Deleted\"><page><creationDate>2003-01-02 09:00:00</creationDate>"
                + "<photo><path>data/1002/dune.jpg</path><thumbnail>data/1002/dune-thumb.jpg</thumbnail></photo></page></section>"
                + "</packageList></body></root>").getBytes());
        // A leftover section file the upgrade is expected to delete.
        Files.write(new File(data, "Section_1.xml").toPath(), "<page/>".getBytes());
        start();
        assertEquals(1, library().size());
        Photo lake = library().get(0);
        // The page's creation date becomes the photo's date.
        assertEquals("2004-05-06 14:20:00", format.format(lake.getDateCreated()));
        assertTrue(lake.getPhotoFile().exists() && lake.getSlideFile().exists() && lake.getOriginalFile().exists());
        assertEquals("dune.jpg", ((Photo) lib.getDeletedPhotoList().get(0)).getPhotoFileName());
        // The old numbered folder is expected to be gone, with its files moved into the new
        // layout.
        assertFalse(old.exists());
        // The old index is kept under a new name instead of being deleted.
        assertTrue(new File(data, "package.xml.old").exists());
        assertFalse(new File(data, "Section_1.xml").exists());
        assertTrue(photoList().contains("<photoFileName>lake.jpg</photoFileName>"));
    }

    /** The creation date: EXIF DateTimeOriginal, else EXIF DateTime, else (also for a date out of range) the file date. */
    @Test public void choosesTheCreationDate() throws Exception {
        // Calls the date rule directly on a bare Photo, with no host.
        Photo photo = new Photo();
        File dir = new File("src/test/resources");
        File fileDated = jpeg("plain.jpg", 10, 10, Color.GRAY);
        Date fileDate = format.parse("2010-03-05 12:00:00");
        fileDated.setLastModified(fileDate.getTime());
        assertEquals("2005-07-14 15:30:00", format.format(photo.getPhotoCreationDate(
                JpegMetadataReader.readMetadata(new File(dir, "original-and-datetime.jpg")), fileDated)));
        assertEquals("2006-01-01 10:00:00", format.format(photo.getPhotoCreationDate(
                JpegMetadataReader.readMetadata(new File(dir, "datetime-only.jpg")), fileDated)));
        // This resource's EXIF date is out of range, so the file date is expected instead.
        assertEquals(fileDate, photo.getPhotoCreationDate(JpegMetadataReader.readMetadata(new File(dir, "original-1970.jpg")), fileDated));
        assertEquals(fileDate, photo.getPhotoCreationDate(null, fileDated));
        // A 1980 file date is also treated as out of range; the chosen date is then expected to
        // fall in the current year.
        fileDated.setLastModified(format.parse("1980-01-01 00:00:00").getTime());
        Calendar now = Calendar.getInstance();
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(photo.getPhotoCreationDate(null, fileDated));
        assertEquals(now.get(Calendar.YEAR), chosen.get(Calendar.YEAR));
    }

    /** The browser's and the Deleted section's start threads both read the photo list: each sees it whole after a restart. */
    @Test public void loadsThePhotoListOnceForConcurrentReaders() throws Exception {
        StringBuilder xml = new StringBuilder("<photolist>");
        // Fifty photo elements, so each reader should see exactly 50 photos.
        for (int i = 0; i < 50; i++) xml.append("<photo dateImported=\"2020-01-01 00:00:00\" deleted=\"false\"><title>a</title>"
                + "<dateCreated>2019-06-01 15:45:10</dateCreated><photoFileName>a" + i + ".jpg</photoFileName><tags/></photo>");
        File list = tmp.newFile("list.xml");
        Files.write(list.toPath(), (xml + "</photolist>").getBytes());
        // Two hundred rounds, each on a new library, so a race between the two readers has many
        // chances to show.
        for (int run = 0; run < 200; run++) {
            PhotoLibrary fresh = new PhotoLibrary(-1);
            // Points the new library at the test file directly instead of a host data folder.
            fresh.photoListFile = list;
            // Reads the deleted list on a second thread while the test thread reads the current
            // list, both from one unloaded library.
            Thread deleted = new Thread(() -> fresh.getDeletedPhotoList());
            deleted.start();
            assertEquals(50, fresh.getCurrentPhotoList().size());
            deleted.join();
        }
    }

    /** photolist.xml keeps afternoon times, deleted photos and erased-photo records through save and load. */
    @Test public void savesAndLoadsThePhotoList() throws Exception {
        File in = tmp.newFile("in.xml");
        // Template whose three placeholders are the deleted flag, the title and the file name.
        String photo = "<photo dateImported=\"2020-01-01 00:00:00\" deleted=\"%s\"><title>%s</title><description/>"
                + "<dateCreated>2019-06-01 15:45:10</dateCreated><photoFileName>%s</photoFileName><thumbnailFileName/>"
                + "<slideFileName/><originalFileName/><tags><tag>sea</tag></tags></photo>";
        // One library photo, one deleted photo and one erased-photo record, with afternoon times
        // that must survive 24-hour parsing and writing.
        Files.write(in.toPath(), ("<photolist>" + String.format(photo, "false", "a", "a.jpg") + String.format(photo, "true", "b", "b.jpg")
                + "<erasedPhoto dateCreated=\"2018-02-02 13:00:00\" dateImported=\"2018-02-03 14:00:00\""
                + " dateErased=\"2018-02-04 16:00:00\" photoFileName=\"c.jpg\"/></photolist>").getBytes());
        PhotoListManager manager = new PhotoListManager(null);
        manager.load(in);
        // A time of 15:45:10 read back unchanged shows the hour is parsed on the 24-hour clock.
        assertEquals("2019-06-01 15:45:10", format.format(((Photo) manager.getLibraryPhotoList().get(0)).getDateCreated()));
        assertEquals(1, manager.getDeletedPhotoList().size());
        assertEquals(1, manager.getErasedPhotoList().size());
        File out = tmp.newFile("out.xml");
        manager.save(out);
        PhotoListManager again = new PhotoListManager(null);
        again.load(out);
        // Compares the lists with List.equals, which uses each Photo's equals.
        assertEquals(manager.getLibraryPhotoList(), again.getLibraryPhotoList());
        assertEquals(Arrays.asList("sea"), ((Photo) again.getLibraryPhotoList().get(0)).getTags());
        assertTrue(((Photo) again.getDeletedPhotoList().get(0)).isDeleted());
        assertEquals(1, again.getErasedPhotoList().size());
        // The erased record's date is expected to be written out in the same format it was read
        // in.
        assertTrue(read(out).contains("dateErased=\"2018-02-04 16:00:00\""));
    }
}
