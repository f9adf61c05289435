package com.pelnono.programs.remoteControl;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * this handler populates the SELECT element named by the parameter
 * with the device types from the rules, selecting the
 * current page's device type
 *
 */
public class GetDeviceTypesAction 
                                     extends ProgramAbstractAction
{
	public static final String ACTION_NAME = "GetDeviceTypes";
	private RemoteControl program;
	private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl") ;
	
	/**
	 * Constructor.
	 * 
	 * @param aProgram          Program that executes this action; must be a RemoteControl.
	 */
	public GetDeviceTypesAction(AbstractPepperProgram aProgram)
	{
		// A program that is not a RemoteControl fails here, at construction.
		program = (RemoteControl)aProgram;
	}
	
	/**
	 * Method that adds an option for each device type to the SELECT element.
	 * 
	 * @param event  Event that fired this action.  Note, only ActionEventWithParams instances will succeed in
	 *               accessing its variables.
	 */
	public void actionPerformed(ActionEvent event)
	{
		String devType;
		
		// parse the parameter (SELECT ID)
		ActionEventWithParams aep = (ActionEventWithParams)event;
		String selectId = aep.getParam();
		if (selectId == null) {
			log.error("GetDeviceTypes requires a SELECT element ID parameter");
			return;
		}						
		org.jdom.Document doc = program.getCurrentPage().getPageData();
		// May be null; then no option is selected.
		devType = doc.getRootElement().getChildText("devicetype");
		Document document=program.getBrowserContainer().
																		getActiveView().getDOM();
		Element selectEl = document.getElementById(selectId);
		if (selectEl == null) {
			log.error("GetDeviceTypes element '" + selectId + "' not found on page");
			return;
		}
		Iterator itr;
    try {
      // One option per device type, in the rules' order. Options carry text only, no value
      // attribute.
      itr = program.getRules().getDeviceTypes().iterator();
		  while (itr.hasNext()) {
			  String devName = (String)itr.next();
				Element optionEl = document.createElement("option");
			  optionEl.appendChild(document.createTextNode(devName));
			  // The match is exact and case-sensitive.
			  if (devName.equals(devType)) {
              optionEl.setAttribute("selected", "true");
			  }
			  selectEl.appendChild(optionEl);
		  }    
    }
    catch (Exception e) {
      // Options appended before the failure stay in the SELECT.
      log.error("Exception getting device types: " + e.getMessage());
    }
	}
}
