/*
 * Menu action that sets an AOL away message through the program's IM helper. The short constructor
 * reads both the label and the message from the catalog, while the long one takes them directly;
 * the tooltip always comes from the description key.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SetAwayAction
        extends ProgramAbstractAction
{
    public static final String DEFAULT_AWAY_LABEL_KEY = "IM.Label.DefaultAway";
    public static final String DEFAULT_AWAY_MSG_KEY = "IM.DefaultAwayMsg";

    public static final String DESCRIPTION_KEY = "SetAwayAOLDesc";

    private Phone binder = null;
    private ChatServiceType type = null;
    private String name = null;
    private String message = null;

    /**
     * Constructor.
     */
    public SetAwayAction(final Phone binder)
    {
        this(binder, binder.getMessage(DEFAULT_AWAY_LABEL_KEY), binder.getMessage(DEFAULT_AWAY_MSG_KEY));
    }

    /**
     * Constructor.
     */
    public SetAwayAction(final Phone binder, final String name, final String message)
    {
        // The constructor fixes the type to AOL, so actionPerformed takes the AOL branch.
        type = ChatServiceType.AOL;
        this.binder = binder;
        this.name = name;
        this.message = message;

        // name serves only as the menu label; the away text sent is the message field.
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, binder.getMessage(DESCRIPTION_KEY));
    }

    /**
     * Implement the AbstractAction interface.
     */
    public void actionPerformed(final ActionEvent event)
    {
        if (type == ChatServiceType.AOL)
        {
            // The message is passed as given, with no blank check.
            binder.getIMHelper().setAwayMessage(type, message);
        } else
        {
            log.info("Non AOL chat not supported.");
        }
    }
}
