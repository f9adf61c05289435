// Stand-in for the host platform's importer of files that the import action hands over.
package com.pelnono.platform.program.actions;

import java.io.File;
import java.util.List;

public interface FileImporter extends Runnable {
    void setFileArray(File[] files);
    void setFileList(List files);
}
