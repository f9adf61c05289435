// Stand-in for the host platform's export action: copies files into a folder, taken from the
// action's param when given, else from a folder chooser.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.util.FileUtils;

public class ExportAction extends ProgramAbstractAction {
    private final AbstractPepperProgram program;
    private File destination;

    public ExportAction(AbstractPepperProgram program, List fileTypes, int category) {
        this.program = program;
    }

    /** Exports the files of the page ids in the params (the last param is the folder). */
    public void actionPerformed(ActionEvent e) {
        String[] params = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParamArray() : new String[0];
        if (params.length < 2) {
            program.writeStatus("Export needs page ids and a folder");
            return;
        }
        destination = new File(params[params.length - 1]);
        String[] ids = new String[params.length - 1];
        System.arraycopy(params, 0, ids, 0, ids.length);
        try {
            List files = (List) program.getClass().getMethod("getExportFiles", String[].class).invoke(program, (Object) ids);
            doExport(files);
        } catch (Exception ex) {
            program.writeStatus("Export failed: " + ex);
        } finally {
            destination = null;
        }
    }

    public void doExport(List files) {
        File dir = destination != null ? destination : chooseFolder();
        if (dir == null) return;
        dir.mkdirs();
        int n = 0;
        for (Object o : files) {
            File f = (File) o;
            try {
                FileUtils.copyFile(f, FileUtils.generateUniqueFile(new File(dir, f.getName())), 65536);
                n++;
            } catch (Exception ex) {
                program.writeStatus("Cannot export " + f + ": " + ex.getMessage());
            }
        }
        program.writeStatus(n + " file(s) exported to " + dir);
    }
    private File chooseFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog(program.getMainFrame()) != JFileChooser.APPROVE_OPTION) return null;
        return chooser.getSelectedFile();
    }
}
