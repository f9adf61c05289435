/*
 * Clears the AOL away message by passing null to the Phone's IM helper; for any other service type
 * it only logs, and its menu name and tooltip come from the Phone's messages.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Clears the away message for the given chat service
 */
public class ClearAwayAction extends ProgramAbstractAction {

    private Phone binder = null;
    private ChatServiceType type = null;

    public static final String ACTION_NAME = "ClearAwayAOL";

    public ClearAwayAction( Phone binder, ChatServiceType type) {
        super();
        this.binder = binder;
        this.type = type;

        putValue(NAME, binder.getMessage("ClearAwayAOL"));
        putValue(SHORT_DESCRIPTION, binder.getMessage("ClearAwayAOLDesc"));
    }

    public void actionPerformed(ActionEvent e) {

        // Only AOL is acted on; any other service type leaves the away message as it is.
        if (type == ChatServiceType.AOL)
            binder.getIMHelper().setAwayMessage(type, null);
        else
            log.info ("Non AOL chat not supported.");

    }

}
