package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

/**
 * this handler replaces the layout of the current page
 * with the layout for the specified device type
 * receives parameter which is the new device type name
 *
 */
public class ChangeDeviceTypeAction 
                                     extends ProgramAbstractAction
{
	public static final String ACTION_NAME = "ChangeDeviceType";
	private RemoteControl rcp;
	private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl") ;
	
	/**
	 * Constructor.
	 * 
	 * @param aRcp              Program that executes this action; must be a RemoteControl.
	 */
	public ChangeDeviceTypeAction(AbstractPepperProgram aRcp)
	{
		// A program that is not a RemoteControl fails here, at construction, not at action time.
		rcp = (RemoteControl)aRcp;
	}
	
	/**
	 * Method that replaces the current page layout with the one for the device type
	 * parameter, then saves the data and refreshes the current page.
	 * 
	 * @param event  Event that fired this action.  Note, only ActionEventWithParams instances will succeed in
	 *               accessing its variables.
	 */
	public void actionPerformed(ActionEvent event)
	{
		ActionEventWithParams aep = (ActionEventWithParams)event;
		String[] params = aep.getParamArray();
		if (params.length < 1 || params[0] == null) {
			log.error("ChangeDeviceType requires a device type parameter");
			return;
		}
		String devType = params[0];
		
		//We are replacing the in-memory page layout
		//in response to a new device type selected
		// need to synchronize all actions against the page
		Page thePage = rcp.getCurrentPage();
		Document doc = thePage.getPageData();
		// Locks the same page Document as the other actions, so the layout swap is not seen half
		// done.
		synchronized(doc) {
      try {
        rcp.replaceLayout(thePage, devType);
        // Order matters: the layout is replaced, the page is flagged for auto-save, then data is
        // saved and the page refreshed.
        thePage.setForceAutoSave(true);
        rcp.saveData();
        rcp.refreshCurrentPage(false);       
      }
      catch (Exception e) {
        // A failure is shown in the status and logged. Steps already done are not undone.
        rcp.writeStatus(e.getMessage());
        log.error(e.getMessage());
      }
    }
	}
}
