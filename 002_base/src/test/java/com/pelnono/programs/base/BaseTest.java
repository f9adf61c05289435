/*
 * Starts the Base program from its package in a temporary base directory and checks its settings,
 * its page output and a save and reload of a page.
 */
package com.pelnono.programs.base;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.page.Page;

public class BaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Base starts with sharing and tab controls off; its page shows, changes and saves. */
    @Test public void startsAndShowsChangesAndSavesItsPage() throws Exception {
        File baseDir = tmp.newFolder("base");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PepperHost host = new PepperHost(new File("src/main/package/base"), baseDir, new PrintStream(text, true));
        Base base = (Base) host.getProgram();
        assertFalse(base.isAllowSharing());
        assertFalse(base.enableTabControls());

        host.execute("show data/Pages data/welcome");
        host.execute("page");
        assertTrue(text.toString().contains("A page of the Base program."));

        Page page = base.getCurrentPage();
        // The edit goes straight into the page's XML; unloading after saveData makes loadPage read
        // the file back, so the assertion checks what was written.
        page.getPageData().getRootElement().getChild("text").setText("changed");
        base.saveData();
        page.unload();
        assertEquals("changed", base.loadPage("data/welcome").getPageData().getRootElement().getChildText("text"));
        // quit makes execute return false.
        assertFalse(host.execute("quit"));
    }
}
