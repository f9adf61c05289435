/*
 * Action that signs off one chat service, AOL or local, chosen at construction. The type picks the
 * localized label and routes actionPerformed to a shutdown call on the shared chat service that
 * names only that type. For any other type no label is set and a click does nothing.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Signs off from the AOL or local chat service.
 */
public class SignOffAction extends ProgramAbstractAction
{
    /**
     * Action key.
     */
    public static final String ACTION_SIGNOFF_AOL = "SignOffAOL";
    /**
     * Catalog key for the label of the local sign-off action, alongside the AOL key above.
     */
    public static final String ACTION_SIGNOFF_LOCAL = "SignOffLocal";


    private Phone binder = null;
    private ChatServiceType type = null;

    public SignOffAction(final Phone binder, final ChatServiceType type)
    {
        this.binder = binder;
        this.type = type;

        // The label is set only for AOL and LOCAL, so an action built with any other type has no
        // name.
        if (type == ChatServiceType.AOL)
        {
            putValue(Action.NAME, binder.getMessage(ACTION_SIGNOFF_AOL));

        } else if (type == ChatServiceType.LOCAL)
        {
            putValue(Action.NAME, binder.getMessage(ACTION_SIGNOFF_LOCAL));
        }
    }

    public void actionPerformed(final ActionEvent event)
    {
        if (type == ChatServiceType.AOL)
        {
            signOffAOL();
        } else if (type == ChatServiceType.LOCAL)
        {
            signOffLocal();
        }
    }

    /**
     * Handle AOL signoff and update state accordingly.
     */
    void signOffAOL()
    {
        // The array names AOL alone, so only that service type is passed to shutdown.
        ClientManager.getInstance().getChatService().shutdown(new ChatServiceType[]{ChatServiceType.AOL});
    }

    /**
     * Handle Local signoff and update state accordingly.
     */
    void signOffLocal()
    {
        // Same as the AOL case but naming only LOCAL.
        ClientManager.getInstance().getChatService().shutdown(new ChatServiceType[]{ChatServiceType.LOCAL});
    }
}
