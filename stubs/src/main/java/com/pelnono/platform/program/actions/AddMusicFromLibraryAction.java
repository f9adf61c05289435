// Stand-in for the host platform's action that adds a song of the music library to a program's
// current page. The song is the action's param (a song page id of the library), else the one
// picked from a list of the library's songs. The host copies its file into the page's folder of
// the program's base dir and hands the program its Media. The music library is the one in the
// base dir named by the host setting pepper.music.baseDir (default ~/.pepper/music, where
// ./run.sh music keeps it).
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.jdom.Element;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ObjectAdder;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.xml.JDOMUtils;

public class AddMusicFromLibraryAction extends ProgramAbstractAction {
    private final ObjectAdder adder;

    public AddMusicFromLibraryAction(ObjectAdder adder) { this.adder = adder; }

    public void actionPerformed(ActionEvent e) {
        AbstractPepperProgram program = getProgram();
        File library = new File(System.getProperty("pepper.music.baseDir", System.getProperty("user.home") + "/.pepper/music"));
        String songId = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParam() : null;
        try {
            if (songId == null) songId = chooseSong(program, library);
            if (songId == null) return;
            Media media = new Media(JDOMUtils.parse(new File(library, songId + ".xml")).getRootElement());
            File file = new File(media.getAbsolutePath());
            File copy = FileUtils.generateUniqueFile(new File(program.getBaseDirPath(), program.getCurrentPage().getId() + "/" + file.getName()));
            FileUtils.copyFile(file, copy);
            media.setAbsolutePath(copy.getPath());
            adder.addToCurrentPage(media, Collections.singletonList(media));
        } catch (Exception ex) {
            program.writeStatus("Cannot add song " + songId + ": " + ex, true);
        }
    }

    /** The id of the song picked from the song entries of the library's section page. */
    private static String chooseSong(AbstractPepperProgram program, File library) throws Exception {
        List<String> ids = new ArrayList<>();
        JComboBox<String> titles = new JComboBox<>();
        for (Object o : JDOMUtils.parse(new File(library, "data/package.xml")).getRootElement().getChildren("page")) {
            Element entry = (Element) o;
            if (!"song".equals(entry.getAttributeValue("type"))) continue;
            ids.add(entry.getAttributeValue("id"));
            titles.addItem(entry.getChildText("title"));
        }
        int answer = JOptionPane.showConfirmDialog(program.getMainFrame(), titles, "Add songs",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return answer != JOptionPane.OK_OPTION || titles.getSelectedIndex() < 0 ? null : ids.get(titles.getSelectedIndex());
    }
}
