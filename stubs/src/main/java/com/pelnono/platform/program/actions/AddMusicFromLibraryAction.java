// Stand-in for the host platform's action that adds music files to a program's current page:
// each param is a song file.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.ObjectAdder;

public class AddMusicFromLibraryAction extends ProgramAbstractAction {
    private final ObjectAdder adder;

    public AddMusicFromLibraryAction(ObjectAdder adder) { this.adder = adder; }

    public void actionPerformed(ActionEvent e) {
        if (!(e instanceof ActionEventWithParams)) return;
        for (String path : ((ActionEventWithParams) e).getParamArray()) {
            String abs = new File(path).getAbsolutePath();
            Media media = new Media(abs, FileMapper.getInstance().platformToGeneric(abs));
            AudioPlayer.getInstance().getMetadata(media);
            adder.addToCurrentPage(media, null);
        }
    }
}
