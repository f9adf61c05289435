package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * this handler sets an activity-linked device.
 * Device type name and id are param 1 and 2
 *
 */
public class ChangeActivityDeviceAction 
                                     extends ProgramAbstractAction
{
	public static final String ACTION_NAME = "ChangeActivityDevice";
	private AbstractPepperProgram program;
	private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl") ;
	
	/**
	 * Constructor.
	 * 
	 * @param aProgram          Program that executes this action.
	 */
	public ChangeActivityDeviceAction(AbstractPepperProgram aProgram)
	{
		program = aProgram;
	}
	
	/**
	 * Method that locates the device using XPATH and sets its id, then saves the page
	 * and refreshes the current page.
	 * 
	 * @param event  Event that fired this action.  Note, only ActionEventWithParams instances will succeed in
	 *               accessing its variables.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// Any other event type throws ClassCastException here.
		ActionEventWithParams aep = (ActionEventWithParams)event;
		String[] params = aep.getParamArray();
		if (params.length < 2) {
			log.error("ChangeActivityDevice device type and device ID params required");
			return;
		}
		// Parameters are device type and device ID
		String deviceType = params[0];
		String deviceId = params[1];
		
		// synchronize on the page data while accessing it
		Page thePage = program.getCurrentPage();
		Document doc = thePage.getPageData();
		Element rootEl = doc.getRootElement();
		// Other actions lock the same page Document, so this lookup and edit cannot interleave
		// with theirs.
		synchronized(doc) {
      try {
		 		// The type is bound as an XPath variable rather than pasted into the expression,
		 		// so quotes in it do no harm. Only the first matching device is changed.
		 		XPath xxp = XPath.newInstance("devices/device[@type=$deviceType]");
		 		xxp.setVariable("deviceType", deviceType);
		 		Element devEl = (Element) xxp.selectSingleNode(rootEl);
		 		// If found under the device type, change ID otherwise print error
		 		if (devEl != null) {
		 			devEl.setAttribute("id", deviceId);
		 			// The page is saved before the refresh, so the refreshed page shows the new
		 			// id.
		 			program.savePage(thePage, true);
		 			program.refreshCurrentPage(true);
		 		}
		 		else
		 			log.error("devices/device[@type='" + deviceType  + "'] not found");
      }
      catch (Exception e) {
			  log.error("ChangeActivityDevice failed to set device " + deviceType + " to id " + deviceId, e);
      }
    }
	}
}
