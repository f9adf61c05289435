/*
 * Action whose label and tooltip are both the localized text under the ToggleIM key; its
 * actionPerformed body is empty.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Display or hide the IM panel.
 */
public class ShowIMAction extends ProgramAbstractAction
{
    protected Phone binder = null;

    public static final String ACTION_NAME = "ToggleIM";

    public ShowIMAction(final Phone binder)
    {
        this.binder = binder;

        // A single lookup supplies both the label and the tooltip.
        String name = binder.getMessage(ACTION_NAME);
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, name);
    }

    public void actionPerformed(final ActionEvent event)
    {
    }
}
