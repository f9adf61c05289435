package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.w3c.dom.Element;

/**
 * Called when a page is loaded to add buttons to the page. For each
 * device, the action adds the device's encoders to the program's list
 * of encoders and lays out the device's button groups.
 */
public class LoadButtonsAction extends ProgramAbstractAction {
  
    public static final String ACTION_NAME = "LoadButtons";
    
    private RemoteControl program;
    
    private static Log log = LogFactory.getLog("com.pelnono.programs.remoteControl");
    
    private int basicGroupTop;
    private int ampTunerGroupHeight;
    private Element ampTunerGroupDiv;
   
    // Standard Pepper Program Constructor
    public LoadButtonsAction(AbstractPepperProgram program){
        this.program = (RemoteControl)program;
    }

    /**
     * process the layout information for the page.
     */
    public void actionPerformed(ActionEvent event) {
        System.currentTimeMillis();
        StringBuffer usedGroups = new StringBuffer("");
        boolean requiredDeviceMissing = false;
        ActionEventWithParams aep = (ActionEventWithParams)event;    
        // params[0] is the id of the browser element that receives the buttons, and params[1] is
        // the name of a JavaScript callback. The cast above makes any event other than
        // ActionEventWithParams throw ClassCastException.
        String[] params = aep.getParamArray(); 
        
        //get div name or id
        if(params.length<2){
            log.error("LoadButtons buttons element ID and device missing callback params required");
            return;
        }
        String buttonsElementId = params[0];
        String callback = params[1];
        Page currentPage = this.program.getCurrentPage();
        String pageType = currentPage.getType();
         
        Document doc = currentPage.getPageData();
        org.jdom.Element rootEl = doc.getRootElement();
        
        // The encoder list is rebuilt on every load, so it holds only the devices of this page.
        // This happens before the devices check, so an activity page without a devices element
        // ends with an empty list and no buttons.
        program.clearEncoderList();
        // browser DOM
        org.w3c.dom.Document document = program.getBrowserContainer().getActiveView().getDOM();
        org.w3c.dom.Element buttonsDiv = document.getElementById(buttonsElementId);
        //Create a div in which new page elements will be added: if activity, one for the device 
        // if device, one for the current doc   
        org.w3c.dom.Element containerDiv = document.createElement("div");
        // Reset the layout state shared by the addButtons calls of one load. Basic groups then
        // stack down from 0, and the first amp or tuner group creates a fresh div.
        basicGroupTop = 0;
        ampTunerGroupDiv = null;
        ampTunerGroupHeight = 0;
        //get the basic layout needs and add the format buttons
        if(!pageType.equalsIgnoreCase("device")){ //activity page
            org.jdom.Element devicesEl = rootEl.getChild("devices");
            if(devicesEl == null){
                return;
              }
            Iterator deviceItr = devicesEl.getChildren("device").iterator();
            int position = 0;
            while(deviceItr.hasNext()){
                // Each device gets its own try, so a failing device is logged and the rest still
                // load. Encoders added before the failure stay in the list.
                try{
                    org.jdom.Element deviceEl = (org.jdom.Element)deviceItr.next();
                    //get the device page for this device
                    String pageId = deviceEl.getAttributeValue("id");
                    // An empty id marks a tag with no real device. An absent id throws here and is
                    // caught below, which skips the device.
                    if(pageId.length() == 0){
                        //this is a tag for a non-existent device
                        //note it if the device is required
                        String required = deviceEl.getAttributeValue("required");
                        // Only the exact string "true" marks a device as required.
                        if(required != null && required.equals("true")){
                            requiredDeviceMissing = true;
                          }
                        continue;
                      }
                    Page devicePage = program.loadPage(pageId);
                    Document devDoc = devicePage.getPageData();
                    org.jdom.Element devRootEl = devDoc.getRootElement();
                    addEncoders(devRootEl, pageId);
                    //get the layout for this device
                    addButtons(document, containerDiv, deviceEl.getAttributeValue("type"), devRootEl.getChild("layout"), pageId, usedGroups);
                  }
                catch(Exception e){
                   log.error("Exception iterating devices: " + e.getMessage());
                    }
                }
            program.setCurrent();
          }
        else if(currentPage.getType().equalsIgnoreCase("device")){
            addEncoders(rootEl, rootEl.getAttributeValue("id"));
            addButtons(document, containerDiv, rootEl.getChildText("devicetype"), rootEl.getChild("layout"), rootEl.getAttributeValue("id"), usedGroups);
        }
        //append the documents buttons to end of already loaded content
        if(buttonsDiv != null){
            buttonsDiv.appendChild(containerDiv);
            }
        //call the callback javascript function
        if(requiredDeviceMissing && callback != null){
            JSObject js = program.getBrowserContainer().getActiveView().getJSObject();
            js.call(callback, null);
        }
    }   
    
    //Adds encoders for a device to the encoder list
    private void addEncoders(org.jdom.Element rootEl, String pageId){
        boolean setChannelDevice = false;
        // Channel-change priority by device type: TV is 1, Cable Box or Satellite Box is 2, Tivo
        // is 3, and any other type is 0.
        int priority = 0;
        List encoders = rootEl.getChildren("encoder");
        if(encoders == null){
            return;
          }
        //priority of this device for channel changing
        org.jdom.Element typeEl = rootEl.getChild("devicetype");
        String deviceType = null;
        if(typeEl != null){
            deviceType = typeEl.getValue();
            if(deviceType.equalsIgnoreCase("TV")){
                priority = 1;
            } 
            else if(deviceType.equalsIgnoreCase("Cable Box")){
                priority = 2;
            } 
            else if(deviceType.equalsIgnoreCase("Satellite Box")){
                priority = 2;
            } 
            else if(deviceType.equalsIgnoreCase("Tivo")){
                priority = 3;
           }
        } else{
            log.error("No deviceType");
        }
        String name = rootEl.getAttributeValue("name");
        // For example, name "Den" with type "TV" gives "Den TV".
        String displayName = name + " " + deviceType;
        Iterator itr = encoders.iterator();
        while(itr.hasNext()){
            org.jdom.Element encoderEl = (org.jdom.Element)itr.next();
            RemoteControlEncoder rcEncoder = new RemoteControlEncoder(program, pageId, encoderEl, displayName);
            int thisPriority;
            // Only encoders that implement "ch+" carry the device priority. All others are added
            // with 0.
            if(rcEncoder.implementsButton("ch+")){
                thisPriority = priority;
            } else {
                thisPriority = 0;
            }
            program.addEncoder(rcEncoder, thisPriority);
          }
    }
    
    /**
     * Adds one group div per layout group to containerDiv. Basic groups stack in column 0, nav and
     * transport go in column 1, and amp and tuner share one div in column 2. A non-basic type
     * already in usedGroups is skipped, so the first device to supply it wins.
     */
    private void addButtons(org.w3c.dom.Document document, org.w3c.dom.Element containerDiv, String devtype, org.jdom.Element layoutEl, 
        String pageId, StringBuffer usedGroups){
        //button layout
        int grouptop = 0;
        int groupleft = 0;
        int groupPadding = 2; //group padding between border and buttons
        int groupBorder = 1; //group border
        int buttonBorder = 1; //button border
        // Size of a button box including its border: 40 x 80 px.
        int buttonHeight = 38+2*buttonBorder; //button height
        int buttonWidth  = 78+2*buttonBorder; //button width
        // Ids restart at 0 for each device, so on an activity page the deviceid attribute tells
        // equal ids apart.
        int buttonNumber = 0;
        int groupLabelTextHeight = 10;
        // Buttons start below the padding and the group label: 2 + 10 + 1 = 13 px.
        int buttonTop = groupPadding+groupLabelTextHeight+1; //1 for button border
        int buttonLeft = 2; // 1 for button border
        int maxButtonsPerRow = 3;
        int groupMargin = 8; //spacer between each group
        //heights calculated from heights of components
        int bordersAndMargins = 2*groupBorder+2*groupPadding+groupLabelTextHeight+groupMargin;
        // 3 * 80 = 240 px, which fits inside the 253 px column.
        int groupWidth = maxButtonsPerRow*buttonWidth;
        int groupColumnWidth = 253;
        if(layoutEl == null){
            return;
          }
        Iterator groupItr = layoutEl.getChildren("group").iterator();
        if(groupItr == null){
            return;
          }
        while(groupItr.hasNext()){
            // The height starts at the label area and grows to cover the lowest button.
            int groupHeight = buttonTop;
            org.jdom.Element groupEl = (org.jdom.Element)groupItr.next();
            String type = groupEl.getAttributeValue("type");
            //for non-basic groups, only do if have not done previously
            if(!(type.equals("basic")) &&
                (usedGroups.toString().indexOf(type) != -1)){
                continue;
              }
            // Basic groups are appended too, but the check above never skips them.
            usedGroups.append(type);
            //for tuner and amp, groups go in same one
            org.w3c.dom.Element groupDiv = null;
            if(type.equals("nav")){
                   grouptop = 0;
                   groupleft = groupColumnWidth;
                  } else if(type.equals("transport")){
                   // Transport sits below room for four rows of nav buttons: 4*40 + 24 = 184 px.
                   grouptop = buttonHeight*4+bordersAndMargins;
                   groupleft = groupColumnWidth;
                  } else if(type.equals("amp")){
                      grouptop = 0;
                      groupleft = groupColumnWidth*2;
                      // A second amp or tuner group takes the first one's height and div, so both
                      // devices' buttons share one box.
                      if(ampTunerGroupHeight != 0){
                        groupHeight = ampTunerGroupHeight;
                    }
                      groupDiv = ampTunerGroupDiv;
                  } else if(type.equals("tuner")){
                      grouptop = 0;
                      groupleft = groupColumnWidth*2;
                      if(ampTunerGroupHeight != 0){
                        groupHeight = ampTunerGroupHeight;
                    }
                      groupDiv = ampTunerGroupDiv;
                  } else if(type.equals("basic")) {
                      grouptop = basicGroupTop;
                      groupleft = 0;
                  }
            if(groupDiv == null){ //only create div if no amp/tuner div already exists
                groupDiv = document.createElement("div");
                groupDiv.setAttribute("class", "group");
                containerDiv.appendChild(groupDiv);
              }
            //add span for label
            org.w3c.dom.Element span = document.createElement("span");
            span.appendChild(document.createTextNode(devtype));
            // The tuner label floats right and every other label floats left, so the two labels in
            // the shared amp/tuner box sit on opposite sides.
            span.setAttribute("style", type.equals("tuner") ? "float:right" : "float:left");
             groupDiv.appendChild(span);
           //get the buttons for this group init top, left
            Iterator buttonItr = groupEl.getChildren("button").iterator();
            while(buttonItr.hasNext()){
                org.jdom.Element button = (org.jdom.Element)buttonItr.next();
                //surrounding div
                org.w3c.dom.Element div = document.createElement("div");
                 div.setAttribute("class", "button");
                 div.setAttribute("name", button.getAttributeValue("name"));
                String encoding = button.getAttributeValue("encoding");
                if(encoding != null){
                     div.setAttribute("encoding", encoding);
                   }
                 //add the device id
                 div.setAttribute("deviceid", pageId);
                 //add the button number as id
                 div.setAttribute("id", Integer.toString(buttonNumber++));
                 // row and col are 1-based. Row 2, col 3 gives top 13 + 40 = 53 and left 2 + 160 =
                 // 162. A missing or non-numeric value throws NumberFormatException out of
                 // addButtons; on activity pages the per-device catch logs it.
                 int top = buttonTop + (Integer.parseInt(button.getAttributeValue("row"))-1)*buttonHeight;
                 int left = buttonLeft + (Integer.parseInt(button.getAttributeValue("col"))-1)*buttonWidth;
                String style = "top:" + top +"px; left:" + left +"px;";
                String color = button.getAttributeValue("color");
                if(color != null){
                    style += "color:" + color + ";";
                 }
                //add the image for this button
                String image = button.getAttributeValue("image");
                String name = button.getAttributeValue("name");
                // A single-digit name always uses "<digit>.png" and overrides any image attribute.
                if(name.length() == 1 && Character.isDigit(name.charAt(0))){
                    image = name + ".png";
                  }
                if(image != null){
                    style += "background-image:url("+image+");";
                  } else{ //no image: use the default button background and a text label
                    String buttonImg;
                    // Encoding "none" gets no background image, only the text label.
                    if(encoding == null || !encoding.equals("none")){
                        // White text gets the dark background, and any other color gets the light
                        // one.
                        if(color == null || !color.equals("white")){
                            buttonImg = "button.png";
                         } else{
                            buttonImg = "buttondark.png";
                         }
                      style += "background-image:url("+buttonImg+");";
                    }        
                      div.appendChild(document.createTextNode(name));
                 }
                //add the all the style attributes
                div.setAttribute("style", style);
                 //add div to group pad
                groupDiv.appendChild(div);
                 //remember the lowest button bottom so the group height covers it
                 if(top+buttonHeight > groupHeight){
                    groupHeight = top+buttonHeight;
                }
             }
            //set the group style
            String groupStyle = new StringBuffer().append("top:").append(grouptop).append("px;left:").append(groupleft).
                append("px; width:").append(groupWidth).append("px; height:").append(groupHeight).append("px;").toString();
            groupDiv.setAttribute("style", groupStyle);
            //if amp or tuner, save div and height, so another comp with amp or tuner fits same height
            //otherwise, for basic setup for next
            if(type.equals("basic")){
                // The next basic group starts below this one. For a height of 93: 1 + 2 + 93 + 2 +
                // 1 + 8 = 107 px further down.
                basicGroupTop += groupBorder+groupPadding+groupHeight+groupPadding+groupBorder + groupMargin;
            }
            // Kept for the next amp or tuner group, which may come from another device on the same
            // page.
            if(type.equals("amp") || type.equals("tuner")){
                ampTunerGroupHeight = groupHeight;
                ampTunerGroupDiv = groupDiv;
            }
        }
    }      
}
