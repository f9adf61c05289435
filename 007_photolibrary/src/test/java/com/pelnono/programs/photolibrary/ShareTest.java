/*
 * Drives the photo program end to end through its host while the tests answer its Swing dialogs.
 * Each test starts a fresh PepperHost on a temporary base folder, imports generated JPEGs, selects
 * them and runs share, upload or browse commands. A command that opens a modal dialog runs on its
 * own thread, so the test can poll for the dialog by a button's text, click it on the event
 * thread, and then join that thread. GreenMail, Flickr and media servers run on local ports and
 * are reached through system properties, which must be set before the program starts and cleared
 * afterwards.
 */
package com.pelnono.programs.photolibrary;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.program.actions.ImportFilesAction;

import servers.FlickrServer;
import servers.PhotoMediaServer;

/** Sharing, Flickr, drives and media servers, with their dialogs answered. */
public class ShareTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; generated JPEGs sit at
     * its root and the program's base folder is its "photos" subfolder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Collects everything the host prints, through an autoflushing PrintStream.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private File baseDir;
    private PepperHost host;
    private PhotoLibrary photos;

    @Before public void start() throws Exception {
        baseDir = tmp.newFolder("photos");
        startProgram();
    }
    @After public void stop() {
        // Clearing these properties keeps one test's debug or media server setting from reaching
        // the next test's start, and disposing every window stops later dialog searches from
        // finding leftovers.
        host.execute("quit");
        System.clearProperty("pepper.debug");
        System.clearProperty("pepper.mediaServer");
        for (Window w : Window.getWindows()) w.dispose();
    }
    /** Starts the program again, with the host settings now in force. */
    private void restartProgram() throws Exception {
        // The running program is quit first because the host settings are read only when a program
        // starts.
        host.execute("quit");
        startProgram();
    }
    private void startProgram() throws Exception {
        // The program package is resolved against the working directory, and base folder files
        // such as data/Settings.xml belong to this program instance.
        host = new PepperHost(new File("src/main/package/photos"), baseDir, new PrintStream(out, true));
        photos = (PhotoLibrary) host.getProgram();
    }

    /** A JPEG of the given size. */
    private File jpeg(String name, int width, int height) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // A fresh image is all black; only its size matters, because the scaling assertions
        // compare widths.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }
    private void importAndSelectAll(File... files) throws Exception {
        StringBuilder cmd = new StringBuilder("AddPhotosPopup");
        for (File f : files) cmd.append(' ').append(f.getPath());
        host.execute(cmd.toString());
        ((ImportFilesAction) photos.getAction("AddPhotosPopup")).getLastImport().join();
        waitFor(() -> photos.getPhotoBrowserPanel().getPhotoBrowserTable() != null);
        host.execute("select-all");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, which is about ten seconds, and then checks once more so
        // that a timeout fails with a message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("waited in vain", condition.getAsBoolean());
    }
    /** The showing dialog that holds a button with this text. */
    private static JDialog dialogWith(String buttonText) throws InterruptedException {
        // A one-element array lets the lambda hand back the dialog it found.
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs count; the first match in Window.getWindows order wins.
                if (w instanceof JDialog && w.isShowing() && find(w, AbstractButton.class, buttonText) != null) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
    private static void click(String buttonText) throws Exception {
        AbstractButton b = find(dialogWith(buttonText), AbstractButton.class, buttonText);
        // invokeAndWait runs the click on the event thread and returns only after its handler has
        // finished.
        SwingUtilities.invokeAndWait(b::doClick);
    }
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // With null text the first component of the type matches; otherwise only a button
            // whose text is exactly equal matches. The search goes depth-first, so a child's
            // descendants are checked before its next sibling.
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }
    /** Runs a command whose action waits in a modal dialog. */
    private Thread executeLater(String command) {
        // Running the command on the test thread would stall the test while the modal dialog waits
        // for an answer.
        Thread t = new Thread(() -> host.execute(command));
        t.start();
        return t;
    }

    /** Share > Email sends the selected photos, scaled, through the mail account's SMTP server. */
    @Test public void emailSendsTheSelectedPhotosScaled() throws Exception {
        // A dynamic port avoids clashes, and the chosen port is then written into the mail
        // settings.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            // Creates mail/data and keeps mail as the folder that pepper.mail.dir points at.
            File mailDir = tmp.newFolder("mail", "data").getParentFile();
            Files.write(new File(mailDir, "data/Settings.xml").toPath(), ("<page><name>Alice</name><address>alice@localhost</address>"
                    + "<smtpHost>127.0.0.1</smtpHost><smtpPort>" + mail.getSmtp().getPort() + "</smtpPort></page>").getBytes());
            System.setProperty("pepper.mail.dir", mailDir.getPath());
            importAndSelectAll(jpeg("beach.jpg", 1600, 1200));
            Thread t = executeLater("SharePhotosPopup " + photos.getMessage("Menu.SharePhotosViaEmail"));
            JDialog compose = dialogWith("Send");
            // The first text field found in the compose dialog receives the recipient.
            SwingUtilities.invokeAndWait(() -> find(compose, JTextField.class, null).setText("bob@localhost"));
            click("Send");
            // Joining ensures the send command has returned before the mailbox is checked.
            t.join();
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            // Strips a display name, so "Alice <alice@localhost>" becomes alice@localhost.
            assertEquals("alice@localhost", m.getFrom()[0].toString().replaceAll(".*<|>", ""));
            MimeBodyPart photo = (MimeBodyPart) ((Multipart) m.getContent()).getBodyPart(1);
            assertEquals("beach.jpg", photo.getFileName());
            // The 1600-pixel-wide source must arrive 800 pixels wide.
            assertEquals(800, ImageIO.read(photo.getInputStream()).getWidth());
            // The scaled copy made in the photos folder must disappear once the send is done.
            waitFor(() -> !new File(PhotoLibrary.getPhotosDir(), "beach-SCALED.jpg").exists());
        } finally {
            System.clearProperty("pepper.mail.dir");
            mail.stop();
        }
    }

    /** Share > Export copies the selected photos into the folder chosen. */
    @Test public void exportCopiesTheSelectedPhotos() throws Exception {
        importAndSelectAll(jpeg("a.jpg", 40, 30), jpeg("b.jpg", 40, 30));
        File target = tmp.newFolder("export");
        Thread t = executeLater("SharePhotosPopup " + photos.getMessage("Menu.SharePhotosViaExport"));
        waitFor(() -> {
            // The file chooser may be nested in any showing window, not only a JDialog.
            for (Window w : Window.getWindows()) if (w.isShowing() && find((Container) w, JFileChooser.class, null) != null) return true;
            return false;
        });
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                JFileChooser chooser = w.isShowing() ? find((Container) w, JFileChooser.class, null) : null;
                if (chooser == null) continue;
                // Selecting the target folder and approving ends the modal chooser, which lets the
                // export command return.
                chooser.setSelectedFile(target);
                chooser.approveSelection();
            }
        });
        t.join();
        // The exported copies keep their original file names.
        assertTrue(new File(target, "a.jpg").exists());
        assertTrue(new File(target, "b.jpg").exists());
    }

    /**
     * Login (authorise at Flickr, shown in the Flickr section), upload with privacy and size, the token kept in data/Settings
     * and checked on the next start; a token the service rejects starts the login again.
     */
    @Test public void flickrLoginUploadAndToken() throws Exception {
        FlickrServer flickr = new FlickrServer(0, tmp.newFolder("flickr"));
        // The proxy settings send the program's HTTP requests to the local Flickr server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(flickr.getPort()));
        try {
            importAndSelectAll(jpeg("party.jpg", 2000, 1000));
            host.execute("UploadPhotos");
            // The first upload without a token leads through the login dialogs.
            click("Continue");
            click("Go to Flickr");
            waitFor(() -> "data/Flickr".equals(photos.getCurrentSectionId()));
            // Showing the Flickr section again is what the following wait relies on before its
            // page says uploads are allowed.
            host.execute("show data/Library");
            host.execute("show data/Flickr");
            waitFor(() -> host.getShell().describePage().contains("may now upload"));
            host.execute("show data/Library");
            host.execute("UploadPhotos");
            // Once logged in, UploadPhotos opens the options dialog instead of the login.
            JDialog options = dialogWith(photos.getMessage("UploadPhotosDialog.Upload"));
            SwingUtilities.invokeAndWait(() -> {
                find(options, AbstractButton.class, photos.getMessage("UploadPhotosDialog.PrivacyPanel.Private")).doClick();
                find(options, AbstractButton.class, photos.getMessage("UploadPhotosDialog.PrivacyPanel.Family")).doClick();
                // Private followed by Family leaves is_public at 0 and is_family at 1, and the
                // 800pix choice sets the upload size.
                find(options, AbstractButton.class, photos.getMessage("UploadPhotosDialog.ResizePanel.800pix")).doClick();
            });
            click(photos.getMessage("UploadPhotosDialog.Upload"));
            click("Done");
            // The local server files the first upload under id 1001.
            assertEquals("party.jpg", flickr.uploaded("1001").getProperty("title"));
            assertEquals("0", flickr.uploaded("1001").getProperty("is_public"));
            assertEquals("1", flickr.uploaded("1001").getProperty("is_family"));
            // The 2000-pixel-wide photo is stored 800 pixels wide, as flickr/1001.jpg.
            assertEquals(800, ImageIO.read(new File(tmp.getRoot(), "flickr/1001.jpg")).getWidth());
            String token = new String(Files.readAllBytes(new File(baseDir, "data/Settings.xml").toPath()));
            // A non-empty token element shows that the login was saved.
            assertTrue(token, token.contains("<token>") && !token.contains("<token />"));

            restartProgram();
            importAndSelectAll(jpeg("next.jpg", 40, 30));
            host.execute("UploadPhotos");
            // After a restart, the saved token leads straight to the options dialog, which is then
            // cancelled.
            click(photos.getMessage("UploadPhotosDialog.Cancel"));

            host.execute("quit");
            flickr.stop();
            // A new server on a new folder does not accept the old token, so the next upload must
            // start the login again.
            flickr = new FlickrServer(0, tmp.newFolder("flickr2"));
            System.setProperty("http.proxyPort", String.valueOf(flickr.getPort()));
            startProgram();
            importAndSelectAll(jpeg("last.jpg", 40, 30));
            host.execute("UploadPhotos");
            click("Cancel");
            // Cancelling that login leaves the token element empty.
            assertTrue(new String(Files.readAllBytes(new File(baseDir, "data/Settings.xml").toPath())).contains("<token />"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            flickr.stop();
        }
    }

    /** Selects a source node of the tree, waits for its photos, selects them all and clicks a toolbar button. */
    private List<Photo> browse(MediaContainer source, int count) throws Exception {
        // Changing tree nodes happens on the event thread.
        SwingUtilities.invokeAndWait(() -> photos.getPhotoBrowserPanel().getMediaSourcePane().makeNodeVisible(source, true));
        // Both the photo count and the table must be ready before select-all.
        waitFor(() -> photos.getCurrentPhotoList().size() == count && photos.getPhotoBrowserPanel().getPhotoBrowserTable() != null);
        host.execute("select-all");
        return photos.getCurrentPhotoList();
    }
    private void clickToolBar(String key) throws Exception {
        AbstractButton b = find(photos.getPhotoBrowserPanel(), AbstractButton.class, photos.getMessage(key));
        SwingUtilities.invokeAndWait(b::doClick);
    }
    private static MediaContainer child(MediaContainer parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Nodes are matched by their toString text.
            if (name.equals(parent.getChildAt(i).toString())) return (MediaContainer) parent.getChildAt(i);
        }
        // fail throws, so the return after it exists only for the compiler.
        fail("no source " + name + " under " + parent);
        return null;
    }
    private MediaContainer treeRoot() {
        return (MediaContainer) photos.getPhotoBrowserPanel().getMediaSourcePane().getTree().getModel().getRoot();
    }
    /** Opens the last selected photo in the slide show, then ends the show with a key. */
    private void openAndClose() throws Exception {
        // Opens the last selected photo in the slide show.
        clickToolBar("PageBar.Open");
        waitFor(() -> slideShow() != null);
        Window show = slideShow();
        // A pressed Escape key sent to the show window ends the show.
        SwingUtilities.invokeAndWait(() -> show.dispatchEvent(new KeyEvent(show, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        waitFor(() -> !photos.getSlideShowRunning());
    }
    private static Window slideShow() {
        for (Window w : Window.getWindows()) if (w instanceof SlideShow && w.isShowing()) return w;
        return null;
    }

    /** In debug mode the root drive shows; a folder of photos browses, opens and imports to the library. */
    @Test public void rootDriveFolderBrowsesOpensAndImports() throws Exception {
        jpeg("card1.jpg", 640, 480);
        jpeg("card2.jpg", 640, 480);
        // The debug property must be set before the restart for the root drive to appear.
        System.setProperty("pepper.debug", "true");
        restartProgram();
        MediaContainer folder = child(treeRoot(), "Root drive");
        // Walks each name of the temporary folder's absolute path, one tree level per name, below
        // "Root drive".
        for (Path p : tmp.getRoot().toPath().toAbsolutePath()) folder = child(folder, p.toString());
        List<Photo> found = browse(folder, 2);
        // Browsing creates thumbnails for the photos it finds.
        assertTrue(found.get(0).getThumbnailFile().exists());
        openAndClose();
        clickToolBar("PageBar.ImportAllToLibrary");
        // Importing both card photos brings the library to exactly two photos.
        waitFor(() -> photos.getPhotoListManager().getLibraryPhotoList().size() == 2);
        assertTrue(new File(PhotoLibrary.getPhotosDir(), "card2.jpg").exists());
    }

    /** The media server of the host setting shows in the tree as a source whose photos browse and open. */
    @Test public void mediaServerPhotosBrowseAndOpen() throws Exception {
        File shared = tmp.newFolder("shared");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(shared, "sunset.jpg"));
        PhotoMediaServer server = new PhotoMediaServer(0, shared);
        try {
            // The media server URL is read when the program starts, hence the restart below.
            System.setProperty("pepper.mediaServer", "http://127.0.0.1:" + server.getPort() + "/");
            restartProgram();
            MediaContainer source = child(treeRoot(), "Media server 127.0.0.1:" + server.getPort());
            // A row index of 0 or more means the source node is visible in the tree.
            assertTrue(photos.getPhotoBrowserPanel().getMediaSourcePane().getTree().getRowForPath(new TreePath(source.getPath())) >= 0);
            List<Photo> found = browse(source, 1);
            // The 1600-pixel photo is shown with a thumbnail 100 pixels wide.
            assertEquals(100, found.get(0).getThumbnailIcon().getIconWidth());
            openAndClose();
            // Opening the photo yields a slide 800 pixels wide and puts a copy of the photo in the
            // photos folder.
            assertEquals(800, ImageIO.read(found.get(0).getSlideFile()).getWidth());
            assertTrue(new File(PhotoLibrary.getPhotosDir(), "sunset.jpg").exists());
        } finally {
            server.stop();
        }
    }
}
