package com.pelnono.programs.mobireader;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mobipocket.common.library.reader.BookViewManager;
import com.mobipocket.common.library.reader.Security;
import com.pelnono.platform.host.PepperHost;

public class MobiReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private File baseDir;
    private PepperHost host;
    private MobiReader reader;

    @Before public void start() throws Exception {
        baseDir = tmp.newFolder("reader");
        startHost();
    }

    private void startHost() throws Exception {
        host = new PepperHost(new File("src/main/package/reader"), baseDir, new PrintStream(text, true));
        reader = (MobiReader) host.getProgram();
    }

    @After public void closeWindow() {
        if (host.getShell().getMainFrame() != null) host.getShell().getMainFrame().dispose();
    }

    private void restart() throws Exception {
        assertFalse(host.execute("quit"));
        closeWindow();
        startHost();
    }

    /** Imports a sample book as a download does, which opens it; returns its library page id. */
    private String importBook(String name) throws Exception {
        Thread.sleep(2);
        host.execute("show data/section1");
        host.execute("download " + TestBooks.file(name) + " local");
        for (int i = 0; i < 200 && !"data/Reader".equals(reader.getCurrentSectionId()); i++) Thread.sleep(50);
        Matcher m = Pattern.compile("page created: (\\S+)").matcher(text.toString());
        String id = null;
        while (m.find()) id = m.group(1);
        assertNotNull(text.toString(), id);
        return id;
    }

    /** Opens a book with ShowBook and waits until the reader section shows. */
    private BookViewComponent show(String id) throws Exception {
        host.execute("show data/section1");
        host.execute("ShowBook " + id);
        for (int i = 0; i < 200 && !"data/Reader".equals(reader.getCurrentSectionId()); i++) Thread.sleep(50);
        assertEquals("data/Reader", reader.getCurrentSectionId());
        return edt(() -> reader.bookView);
    }

    private static <T> T edt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return (T) result[0];
    }

    /** The page area drawn at a fixed size, on a graphics given the hints. */
    private static int[] draw(BookViewComponent view, RenderingHints... hints) throws Exception {
        return edt(() -> {
            BufferedImage image = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            for (RenderingHints h : hints) g.addRenderingHints(h);
            view.pageView.setSize(400, 500);
            view.pageView.paint(g);
            return image.getRGB(0, 0, 400, 500, null, 0, 400);
        });
    }

    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, label) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Answers the next dialog: types the text (if any) and presses the button. */
    private static void answerDialog(String input, String button) {
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        SwingUtilities.invokeLater(() -> {
                            if (input != null) find(w, JTextField.class, null).setText(input);
                            find(w, AbstractButton.class, button).doClick();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    /** A downloaded book becomes a library page with its title, dates, cover and a copy of the file; it opens. */
    @Test public void importsABookIntoTheLibrary() throws Exception {
        String id = importBook("plain.prc");
        assertEquals("data/Reader", reader.getCurrentSectionId());
        assertEquals(id, reader.currentBookPageID);
        Element page = reader.getPage(id, "data/section1").getPageData().getRootElement();
        assertEquals("A Plain Book", page.getAttributeValue("name"));
        assertEquals(TestBooks.CREATED + "000", page.getChildText("creationDate"));
        assertEquals(String.valueOf(TestBooks.TEXT.getBytes("UTF-8").length), page.getChildText("textLength"));
        assertEquals(id + "/cover.gif", page.getChildText("coverImage"));
        assertTrue(new File(baseDir, id + "/cover.gif").isFile());
        assertArrayEquals(Files.readAllBytes(TestBooks.file("plain.prc").toPath()),
                Files.readAllBytes(new File(baseDir, page.getChildText("bookFile")).toPath()));
        assertNotNull(reader.getSectionPage("data/section1").getEntry(id));
    }

    /** Import errors: no file or another object is refused; a file that is no book fails the download and adds no page. */
    @Test public void refusesWhatIsNoBook() throws Exception {
        for (Object data : new Object[] { null, "plain.prc" }) {
            try {
                reader.createPage(data, null, null);
                fail("accepted " + data);
            } catch (IllegalArgumentException expected) {
            }
        }
        File junk = tmp.newFile("junk.prc");
        Files.write(junk.toPath(), new byte[100]);
        host.execute("download " + junk + " local");
        assertTrue(text.toString().contains("download failed"));
        assertTrue(reader.getSectionPage("data/section1").getPageList().isEmpty());
    }

    /** ShowBook opens the reader on the first page; the compressed copy draws the same page. */
    @Test public void showsTheFirstPageOfABook() throws Exception {
        String plain = importBook("plain.prc");
        String compressed = importBook("compressed.prc");
        assertEquals("A Compressed Book", reader.getPage(compressed, "data/section1").getName());
        int[] plainPage = draw(show(plain));
        BookViewComponent view = show(compressed);
        assertEquals(0, view.viewManager.navigator.getPageNumber());
        int[] compressedPage = draw(view);
        assertTrue(Arrays.stream(compressedPage).anyMatch(rgb -> (rgb & 0xff) < 0x40));
        assertArrayEquals(plainPage, compressedPage);
    }

    /** A PalmDOC plain-text book keeps its lines and shows markup as written (as its HTML copy does). */
    @Test public void showsAPlainTextBookAsText() throws Exception {
        int[] html = draw(show(importBook("lines.prc")));
        BookViewComponent view = show(importBook("text.pdb"));
        assertNotNull(view.message, view.viewManager);
        assertArrayEquals(html, draw(view));
    }

    /** Words are drawn with the hints they were measured with (fractional metrics). */
    @Test public void drawsWordsAsMeasured() throws Exception {
        BookViewComponent view = show(importBook("plain.prc"));
        assertArrayEquals(draw(view, new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON)), draw(view));
    }

    /** Next, previous, table of contents, back and first page. */
    @Test public void navigatesTheBook() throws Exception {
        BookViewManager.Navigator navigator = show(importBook("plain.prc")).viewManager.navigator;
        host.execute("Next");
        assertEquals(1, (int) edt(navigator::getPageNumber));
        host.execute("Previous");
        assertEquals(0, (int) edt(navigator::getPageNumber));
        assertFalse(navigator.isBackPossible());
        host.execute("Contents");
        assertEquals(TestBooks.TOC_POSITION, navigator.getPosition());
        assertEquals(1, (int) edt(navigator::getPageNumber));
        host.execute("Back");
        assertEquals(0, (int) edt(navigator::getPageNumber));
        host.execute("Next");
        host.execute("Next");
        host.execute("First");
        assertEquals(0, (int) edt(navigator::getPageNumber));
        host.execute("Back");
        assertEquals(2, (int) edt(navigator::getPageNumber));
    }

    /** A bookmark and a note at the current position; a cancelled note adds nothing. */
    @Test public void addsBookmarksAndNotes() throws Exception {
        BookViewManager manager = show(importBook("plain.prc")).viewManager;
        host.execute("Next");
        int position = manager.navigator.getPosition();
        host.execute("Bookmark");
        answerDialog("A note", "OK");
        host.execute("Note");
        answerDialog(null, "Cancel");
        host.execute("Note");
        assertEquals(Arrays.asList(position), manager.annotations.bookmarks);
        assertEquals(1, manager.annotations.notes.size());
        assertEquals(position, (int) manager.annotations.notes.get(0).getKey());
        assertEquals("A note", manager.annotations.notes.get(0).getValue());
    }

    /** The font popup disables the current family; another family lays the page out again. */
    @Test public void choosesTheFontFamily() throws Exception {
        BookViewComponent view = show(importBook("plain.prc"));
        BookViewComponent.FontPopupAction font = (BookViewComponent.FontPopupAction) reader.getAction("Font");
        host.execute("Font Serif");
        int[] serif = draw(view);
        edt(() -> {
            font.popup.show(view, 0, 0);
            return null;
        });
        assertFalse(find(font.popup, JMenuItem.class, "Serif").isEnabled());
        assertTrue(find(font.popup, JMenuItem.class, "Monospaced").isEnabled());
        host.execute("Font Monospaced");
        assertEquals("Monospaced", view.settings.getDefaultFontName());
        assertFalse(Arrays.equals(serif, draw(view)));
    }

    /** The checksummed PID is made once and kept on the settings page; a protected book is refused. */
    @Test public void keepsThePIDAndRefusesProtectedBooks() throws Exception {
        String pid = reader.getReaderPID();
        assertEquals(Security.getChecksumedPID(pid), reader.getProperty("PID"));
        assertEquals(pid.length() + 2, reader.getProperty("PID").toString().length());
        String id = importBook("encrypted.prc");
        assertTrue(new File(baseDir, id + "/cover.jpg").isFile());
        restart();
        assertEquals(pid, reader.getSettingsPage().getPageData().getRootElement().getChildText("PID"));
        BookViewComponent view = show(id);
        assertNull(view.viewManager);
        assertTrue(view.message, view.message.contains("protected (DRM)"));
        assertTrue(view.message, view.message.contains(Security.getChecksumedPID(pid)));
    }

    /** Quitting saves the font and the book's position and bookmarks; they are back after a restart. */
    @Test public void keepsTheSettingsOverARestart() throws Exception {
        String id = importBook("plain.prc");
        show(id);
        host.execute("Font Monospaced");
        host.execute("Next");
        host.execute("Next");
        host.execute("Bookmark");
        int position = reader.bookView.viewManager.navigator.getPosition();
        restart();
        assertEquals("Monospaced", reader.settings.getDefaultFontName());
        BookViewManager manager = show(id).viewManager;
        assertEquals(position, manager.navigator.getPosition());
        assertEquals(Arrays.asList(position), manager.annotations.bookmarks);
    }
}
