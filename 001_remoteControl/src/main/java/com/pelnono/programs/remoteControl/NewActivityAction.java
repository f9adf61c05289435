/*
 * Builds a popup menu of fixed activity names once, at construction, and hands each invocation of
 * this action to a PopupMenuAction that wraps that menu. Choosing an item creates a new activity
 * page named after the item's text. One shared CreateActivityPage listener serves every item and
 * reads the chosen name from the event source. Failures are reported to the program status and
 * logged.
 */
package com.pelnono.programs.remoteControl;

import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action to provide a popup list of activities from which
 * a new activity page can be created.
 */
public class NewActivityAction extends ProgramAbstractAction{
    public static final String ACTION_NAME = "NewActivity";
    private RemoteControl program;
    
    private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl");
    
    //activities offered in the popup menu
    private static final String activities[] = {"Watch TV", "Watch Satellite TV", "Watch Cable TV", 
        "Watch DVD", "Watch VCR", "Watch Tivo", "Play CD", "Play Radio"}; 
    
    private PopupMenuAction popupMenuAction;
    
    // Standard Pepper Program Constructor for ProgramActions
    public NewActivityAction(AbstractPepperProgram program){
        this.program = (RemoteControl)program;
        JPopupMenu popup = new JPopupMenu();
        //create page creation action
        ProgramAbstractAction createAction = new CreateActivityPage(this);
        // One listener instance is shared by all items, so they are told apart only by their label
        // text, which doubles as the activity name.
        for(int i = 0; i < activities.length; i++)
        {
            JMenuItem item = new JMenuItem(activities[i]);
            item.addActionListener(createAction);
            popup.add(item);
        }
        this.popupMenuAction = new PopupMenuAction("NewActivity", popup);
    }
    
    public void actionPerformed(ActionEvent event) {
         //brings up popup menu with activities
        popupMenuAction.actionPerformed(event);
    } 
    
    /**
     * Being static, it reaches the program through the owner reference passed in, not through an
     * implicit outer instance.
     */
    private static class CreateActivityPage extends ProgramAbstractAction{
        private final NewActivityAction owner;
        
        private CreateActivityPage(NewActivityAction owner){
            this.owner = owner;
        }
        
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            // The cast assumes the event comes from one of the menu items registered in the
            // constructor; any other source throws ClassCastException.
            JMenuItem menuItem = (JMenuItem) source;
            String activityName = menuItem.getText();
            // The activity name is passed as both the third and fourth arguments, and
            // conjurePageID("activity") supplies the new page ID.
            try
            {
                //create an activity page with a new page ID
                owner.program.createNewPage(null, owner.program.conjurePageID("activity"), activityName, activityName, null, true);
            }
            catch (Exception e)
            {
                // Only the message goes to the status line; the full stack trace goes to the log.
                owner.program.writeStatus(e.getMessage());
                log.error("Error creating new activity page", e);
            }
        }
        
    }
    
}
