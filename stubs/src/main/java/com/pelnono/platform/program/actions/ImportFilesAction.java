// Stand-in for the host platform's import action: takes the files from the action's params
// when given, else from a file chooser, and runs the importer under the progress bar.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import modelobjects.framework.threads.CancellableThread;

public class ImportFilesAction extends ProgramAbstractAction {
    private final AbstractPepperProgram program;
    private final List fileTypes;
    private final String filterDescription;
    private final FileImporter importer;
    private final Object accessory;
    private CancellableThread lastImport;

    public ImportFilesAction(AbstractPepperProgram program, List fileTypes, String filterDescription,
            FileImporter importer, Object accessory, int category) {
        this.program = program;
        this.fileTypes = fileTypes;
        this.filterDescription = filterDescription;
        this.importer = importer;
        this.accessory = accessory;
    }

    public void actionPerformed(ActionEvent e) {
        File[] files = null;
        if (e instanceof ActionEventWithParams && ((ActionEventWithParams) e).getParamArray().length > 0) {
            String[] params = ((ActionEventWithParams) e).getParamArray();
            files = new File[params.length];
            for (int i = 0; i < params.length; i++) files[i] = new File(params[i]);
        } else {
            files = chooseFiles();
        }
        if (files == null || files.length == 0) return;
        importer.setFileArray(files);
        lastImport = program.getGSP().showProgressBar(importer, null, true);
    }
    /** The thread of the last import, for callers that wait for it. */
    public CancellableThread getLastImport() { return lastImport; }

    private File[] chooseFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (fileTypes != null && !fileTypes.isEmpty()) {
            String[] ext = new String[fileTypes.size()];
            for (int i = 0; i < ext.length; i++) ext[i] = String.valueOf(fileTypes.get(i)).replaceFirst("^\\*?\\.", "");
            chooser.setFileFilter(new FileNameExtensionFilter(filterDescription == null ? "Files" : filterDescription, ext));
        }
        if (accessory instanceof JComponent) chooser.setAccessory((JComponent) accessory);
        if (chooser.showOpenDialog(program.getMainFrame()) != JFileChooser.APPROVE_OPTION) return null;
        return chooser.getSelectedFiles();
    }
}
