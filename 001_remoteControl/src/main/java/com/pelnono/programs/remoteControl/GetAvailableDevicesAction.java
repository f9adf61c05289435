package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * this handler checks for devices connected to activities
 * for each device type this queries the devices section
 * and outputs SELECT elements with options within the specified DIV element
 *
 */
public class GetAvailableDevicesAction 
                                     extends ProgramAbstractAction
{
	public static final String ACTION_NAME = "GetAvailableDevices";
	private AbstractPepperProgram program;
	private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl") ;
	
	/**
	 * Constructor.
	 * 
	 * @param aProgram          Program that executes this action.
	 */
	public GetAvailableDevicesAction(AbstractPepperProgram aProgram)
	{
		program = aProgram;
	}
	
	/**
	 * Method that builds a SELECT element for each device linked to the current page,
	 * fills it with the matching devices and appends it to the DIV element.
	 * 
	 * @param event  Event that fired this action.  Note, only ActionEventWithParams instances will succeed in
	 *               accessing its variables.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// At most three linked devices are handled; the arrays and the list are all sized 3.
		String[] devType = new String[3];
		String[] devId = new String[3];
		org.jdom.Element deviceEl;
		org.jdom.Element devicesEl;
		int devCount = 0;
		ArrayList devSelectEl = new ArrayList(3);
		// parse the parameter (DIV ID)
		ActionEventWithParams aep = (ActionEventWithParams)event;
		String divId = aep.getParam();
		if (divId == null) {
			log.error("GetAvailableDevices requires a DIV element ID parameter");
			return;
		}			
		Document document=program.getBrowserContainer().
																		getActiveView().getDOM();
		Element divEl = document.getElementById(divId);
		if (divEl == null) {
			log.error("GetAvailableDevices element '" + divId + "' not found on page");
			return;
		}
		// get list of devices linked to current page
		devicesEl = program.getCurrentPage().getPageData()
		                .getRootElement().getChild("devices");
		// With no "devices" element nothing is added to the DIV.
		if (devicesEl == null) return;
		Iterator deviceItr = devicesEl.getChildren("device").iterator();
		while (deviceItr.hasNext()) {
			deviceEl = (org.jdom.Element)deviceItr.next();
			devType[devCount] = deviceEl.getAttributeValue("type");
			devId[devCount] = deviceEl.getAttributeValue("id");
			Element selectEl = document.createElement("select");
			selectEl.setAttribute("name", devType[devCount]);
			selectEl.setAttribute("class", "Field");
			selectEl.setAttribute("style", "width:192px; margin-left:4px;");
			devSelectEl.add(selectEl);
			// A device with an empty id gets a prompt option first.
			if (devId[devCount].equals("")) {
				Element optionEl = document.createElement("option");
				optionEl.appendChild(document.createTextNode("Select your " + devType[devCount]));
				selectEl.appendChild(optionEl);
			}
			String required = deviceEl.getAttributeValue("required");
			// A "none" option with an empty value is added unless "required" is present and other
			// than "false".
			if (required == null || required.equals("false")) {
				Element optionEl = document.createElement("option");
				optionEl.setAttribute("value", "");
				optionEl.appendChild(document.createTextNode("none"));
				selectEl.appendChild(optionEl);
			}
			devCount++;
			// Any devices after the third are ignored.
			if (devCount >= devType.length) break;
		}	
		//Loop through items under the section
		Page thePage = program.getSection("data/devices").getSectionPage();
		org.jdom.Document doc = thePage.getPageData();
		org.jdom.Element rootEl = doc.getRootElement();
		synchronized(doc) {
      try {
        // Locate devices matching the SELECT elements    
        Iterator itr = rootEl.getChildren("page").iterator();
		    while (itr.hasNext()) {
			    org.jdom.Element pageEl = (org.jdom.Element)itr.next();
			    String type = pageEl.getChildText("devicetype");
			    for (int i = 0; i < devCount; i++) {
			    	// A device page goes only into the first SELECT of its type. If two linked
			    	// devices share a type, the second gets none.
			    	if (type.equals(devType[i])) {
			    		String name = pageEl.getAttributeValue("name");
			    		String id = pageEl.getAttributeValue("id");
			        Element optionEl = document.createElement("option");
			        optionEl.setAttribute("value", id);
			        optionEl.appendChild(document.createTextNode(name + " " + type));
              // The option whose id matches the stored id is preselected.
              if (id.equals(devId[i])) {
		            optionEl.setAttribute("selected", "true");
              }
			        Element selEl = (Element)devSelectEl.get(i);
			        selEl.appendChild(optionEl);
			        log.debug("Device " + name + " " + type + " " + id + " added");
			        break;	    			
			    	}
			    }
		    }   
		    // SELECTs are appended only after all options are built, in device order. An exception
		    // before this leaves the DIV untouched.
		    for (int i = 0; i < devCount; i++) {
		    	divEl.appendChild((Element)devSelectEl.get(i));
		    }
      }
      catch (Exception e) {
			  log.error("GetAvailableDevices failed to build device list for '" + divId + "'", e);
      }
    }
	}
}
