package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.PepperTimer;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;

/**
 * <p/>
 * The <CODE>RemoteControlAction</CODE> is the standard action for pressing a button on a simulated
 * remote control. It also registers the actions used to program the remote control (getting and
 * setting encodings, adding, deleting, renaming and learning buttons).
 * <p/>
 * The page panel does not contain the encoder commands.  These commands are only present in the encoder
 * section of the page data.  From the device ID and the button name, the encoder for the button is
 * obtained and pressed.
 * <p/>
 */
public class RemoteControlAction extends ProgramAbstractAction
    {
    public final static String ACTION_NAME = "RemoteControl";

    private final static int AUTO_REPEAT_TIME = 750; // 3/4 second before starting auto-repeat
    private final static int MAX_REPEAT = 500;       // limit auto-repeat for mouseDown

    private Document doc;
    private int selectedButton;             // number of selected button in layout
    /**
     * Static, so the nested action classes can reach it. Each constructed RemoteControlAction
     * replaces it for all of them.
     */
    private static RemoteControl rcp;
    private volatile boolean timerEnabled = false;
    private Thread latestThread = null;     // thread running latest command in this action

    private String deviceId;                // the ID for this remote device
    private String button;                  // the name of the button (e.g. Power)
    private String action;                  // the name of the action (e.g. mouseDown)

    private RemoteControlEncoder encoder;   // the encoder object being pressed
    private PepperTimer autoRepeatTimer;

    public int debug = 1;

    /**
     * Creates the remote control action.
     *
     * @param rcp the RemoteControl plugin
     */
    public RemoteControlAction(AbstractPepperProgram rcp)
        {
        log= LogFactory.getLog ("com.pelnono.programs.remoteControl");
        RemoteControlAction.rcp = (RemoteControl) rcp;

        // Register actions for programming the remote control
        rcp.registerAction(GetEncodingsAction.ACTION_NAME, new GetEncodingsAction(this));
        rcp.registerAction(SetEncodingAction.ACTION_NAME, new SetEncodingAction(this));
        rcp.registerAction(AddButtonAction.ACTION_NAME, new AddButtonAction(this));
        rcp.registerAction(DeleteButtonAction.ACTION_NAME, new DeleteButtonAction(this));
        rcp.registerAction(LearnButtonAction.ACTION_NAME, new LearnButtonAction(this));
        rcp.registerAction(RenameButtonAction.ACTION_NAME, new RenameButtonAction(this));

        autoRepeatTimer = new PepperTimer(AUTO_REPEAT_TIME, new AutoRepeatTimerTask(), false);
        }

    public void actionPerformed(ActionEvent event)
        {
        // Reset on every event so that a short parameter list does not reuse the action or device
        // ID of an earlier event.
        action = "";
        deviceId = "";

        if (!(event instanceof ActionEventWithParams)) return;
        ActionEventWithParams aep = (ActionEventWithParams) event;
        String[] params = aep.getParamArray();
        if (params.length < 1) return;

        button = params[0].trim();

        if (params.length >= 2)
            action = params[1].trim();
        if (params.length >= 3)
            deviceId = params[2].trim();

        // Button and action are required. An empty device ID is passed on and resolved from the
        // current page in doAction.
        if (button.equals("") || action.equals("")) return;

        if (debug >= 2 && action.equals("mouseDown"))
            log.debug("action="+action+" Button="+button+" deviceId="+deviceId);

        // Release events are handled before the busy check, so they stop repeating even while a
        // press is in progress. Clearing timerEnabled also ends a running auto-repeat loop at its
        // next check and keeps doAction from starting the timer.
        if (action.equals("mouseUp") || action.equals("mouseOut"))
            {
            autoRepeatTimer.stop();
            timerEnabled = false;
            return;
            }

        // Determine if event is extraneous click besides the mouseDown
        if (latestThread != null && latestThread.isAlive())
            {
            if (debug >= 2) log.debug("RemoteControlEvent IGNORED!");
            return;
            }

        // Set before the thread starts so doAction sees it. If a mouseUp lands before the first
        // press finishes, doAction leaves the auto-repeat timer stopped.
        timerEnabled = true;
        // Perform button down action in separate thread
        latestThread = new Thread(new Runnable()
        {
        public void run()
            {
            doAction(button, deviceId);
            }
        });
        latestThread.start();
        }

    /**
     * Called by action when button is pressed (down).  This method gets the encoder for
     * the button and presses it.  If the button is still held down, the auto-repeat timer
     * is started.
     *
     * @param buttonName the name of the button from the panel
     * @param deviceName the unique ID of the device; if empty, the ID of the current page is used
     */
    public void doAction(String buttonName, String deviceName)
        {
        Element rootEl = null;
        Element bodyEl = null;
        Element pageEl = null;
        Element encoderEl = null;
        Element buttonEl = null;

        // The device ID comes from the 'id' attribute of the root element of the current page
        // data.
        if (deviceName.length() == 0)
            { // no device ID supplied, get device name from the page
            doc = rcp.getCurrentPage().getPageData();
            deviceName = doc.getRootElement().getAttributeValue("id");
            }

        // Get the encoder element for this button
        encoder = rcp.getEncoder(deviceName, buttonName);
        if (encoder == null)
            {
            final String msg = "Button '" + buttonName + "' not programmed";
            if (debug >= 1) log.debug(msg);
            rcp.writeStatus(msg);
            return;
            }

        try
            {
            if (debug >= 1)
                log.debug("Press button '"+buttonName+"' on "+deviceName);
            encoder.pressButton(buttonName, false);
            }
        catch (Exception e)
            {
            rcp.writeStatus(e.getMessage());
            log.error(e.getMessage());
            return;
            }

        // Auto-repeat is armed only if no mouseUp or mouseOut has arrived since the press began.
        // An unprogrammed button or a failed press returns earlier and never arms it.
        if (timerEnabled) autoRepeatTimer.start();
        }

    /**
     * Runs when the auto-repeat timer fires. It starts a separate thread that presses the button
     * back to back until timerEnabled is cleared, MAX_REPEAT presses have been sent, or a press
     * throws. An exception ends the loop after its message is reported.
     */
    private class AutoRepeatTimerTask implements Runnable
        {
        AutoRepeatTimerTask()
            {
            }

        public void run()
            {
            final Thread t = new Thread(new Runnable()
            {
            public void run()
                {
                int i = 0;
                boolean autoRepeat = false;

                while (i++ < MAX_REPEAT && timerEnabled)
                    {
                    try
                        {
                        if (debug >= 1)
                            log.debug("Auto-repeat '" + button + "'");
                        encoder.pressButton(button, autoRepeat);
                        }
                    catch (Exception e)
                        {
                        rcp.writeStatus(e.getMessage());
                        log.error(e.getMessage());
                        return;
                        }
                    // Only the first press of the loop is sent with the repeat flag false; every
                    // later press passes true.
                    autoRepeat = true;
                    }
                }
            });
            t.start();
            }
        }

    /**
     * <p/>
     * The <CODE>GetEncodingsAction</CODE> class appends options to the 'select' element
     * with the supplied ID parameter: first an '-unassigned-' option and then one option for
     * each encoder button name found in the page data.
     * <p/>
     */
    public static class GetEncodingsAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "GetEncodings";

        private final RemoteControlAction remoteControl;

        public GetEncodingsAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            ActionEventWithParams aep = (ActionEventWithParams)event;
            String selectId = aep.getParam();           // get the select ID parameter
            if (selectId == null)
                {
                log.error("GetEncodings requires a select ID parameter");
                return;
                }
            org.w3c.dom.Document document = rcp.getBrowserContainer().getActiveView().getDOM();   // grab the current document
            org.w3c.dom.Element selectEl = document.getElementById(selectId);
            if (selectEl == null)
                {
                log.error("GetEncodings element '" + selectId + "' not found on page");
                return;
                }
            org.w3c.dom.Element optionEl;
            optionEl = document.createElement("option");
            optionEl.setAttribute("value", "");
            optionEl.appendChild(document.createTextNode("-unassigned-"));
            selectEl.appendChild(optionEl);

            // Refreshed here because RenameButtonAction later reads encoder names from this
            // document.
            remoteControl.doc = rcp.getCurrentPage().getPageData();
            List nameList = rcp.getEncoderButtonNames(remoteControl.doc);
            Iterator itr = nameList.iterator();
            while (itr.hasNext())
                {
                String encoderName = (String) itr.next();
                optionEl = document.createElement("option");
                optionEl.setAttribute("value", encoderName);
                optionEl.appendChild(document.createTextNode(encoderName));
                selectEl.appendChild(optionEl);
                }
            }
        }

    public static class SetEncodingAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "SetEncoding";
        private final RemoteControlAction remoteControl;

        public SetEncodingAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            String[] params = ((ActionEventWithParams)event).getParamArray();
            String encodingName;
            Element el;

            if (params.length < 2 || params[0] == null || params[1] == null)
                {
                log.error("SetEncoding requires a button number and an encoding name");
                return;
                }
            remoteControl.selectedButton = Integer.parseInt(params[0].trim());
            encodingName = params[1].trim();
            el = remoteControl.getLayoutButtonElement(remoteControl.selectedButton);
            if (el == null) return;

            // Delete the current 'encoding' attribute which marks this encoding
            el.removeAttribute("encoding");

            // Handle all the different combinations of button name and selected encoding
            String currentName = el.getAttributeValue("name");
            if (currentName.equalsIgnoreCase(encodingName))
                { // If the button and encoding names are the same then nothing to do besides save new data
                remoteControl.saveData();
                }
            else
                {
                remoteControl.setButtonAttribute(remoteControl.selectedButton, "encoding", encodingName);
                }
            }
        }

    public static class AddButtonAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "AddButton";
        private final RemoteControlAction remoteControl;

        public AddButtonAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            String[] params = ((ActionEventWithParams)event).getParamArray();

            if (params.length < 1 || params[0] == null || params[0].equals(""))
                {
                log.error("AddButton requires a button number");
                return;
                }

            Page thePage = rcp.getCurrentPage();
            Document doc = thePage.getPageData();

            // Page data is edited while holding the document's lock, the same lock
            // DeleteButtonAction takes.
            synchronized (doc)
                {
                try
                    {
                    // A button number that does not parse falls back to 0, the first layout
                    // button.
                    int buttonNum = 0;
                    try
                        {
                        buttonNum = Integer.parseInt(params[0].trim());
                        }
                    catch (Exception e)
                        {
                        }
                    Element buttonEl = remoteControl.getLayoutButtonElement(buttonNum);
                    if (buttonEl == null)
                        {
                        log.error("Selected button " + params[0] + " not found");
                        return;
                        }

                    // The new button goes into the same group as the selected one and is copied
                    // from the last button of that group. It keeps that button's other attributes
                    // and is positioned after it.
                    Element groupEl = buttonEl.getParentElement();
                    List children = groupEl.getChildren();
                    if (children.size() > 0)
                        {
                        buttonEl = (Element) ((Element) children.get(children.size() - 1)).clone();
                        }
                    else
                        {
                        buttonEl = new Element("button");
                        }

                    buttonEl.setAttribute("name", "button");
                    buttonEl.removeAttribute("image");
                    buttonEl.removeAttribute("color");
                    buttonEl.removeAttribute("encoding");
                    try
                        {
                        // Rows are three columns wide: col 2, row 4 gives col 3, row 4, while col 3,
                        // row 4 wraps to col 1, row 5. A missing or non-numeric col or row places the
                        // button at col 1, row 1.
                        int col = Integer.parseInt(buttonEl.getAttributeValue("col"));
                        if (col < 3)
                            buttonEl.setAttribute("col", Integer.toString(col + 1));
                        else
                            {
                            buttonEl.setAttribute("col", "1");
                            buttonEl.setAttribute("row", Integer.toString(Integer.parseInt(buttonEl.getAttributeValue("row")) + 1));
                            }
                        }
                    catch (Exception e)
                        {
                        buttonEl.setAttribute("col", "1");
                        buttonEl.setAttribute("row", "1");
                        }

                    groupEl.addContent(buttonEl);
                    remoteControl.saveData();
                    // Only adding a button refreshes the page, so the new button is shown at once.
                    rcp.refreshCurrentPage(false); // force refresh of current page
                    }
                catch (Exception e)
                    {
                    rcp.writeStatus(e.getMessage());
                    e.printStackTrace();
                    }
                }
            }
        }

    public static class DeleteButtonAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "DeleteButton";
        private final RemoteControlAction remoteControl;

        public DeleteButtonAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            String[] params = ((ActionEventWithParams)event).getParamArray();

            if (params.length < 1 || params[0] == null)
                {
                log.error("DeleteButton requires a button number");
                return;
                }

            Page thePage = rcp.getCurrentPage();
            Document doc = thePage.getPageData();

            synchronized (doc)
                {
                try
                    {
                    // A non-numeric button number is caught below and shown as status.
                    int buttonNum = Integer.parseInt(params[0].trim());
                    Element buttonEl = remoteControl.getLayoutButtonElement(buttonNum);
                    if (buttonEl == null)
                        return;
                    buttonEl.getParentElement().removeContent(buttonEl);
                    remoteControl.saveData();
                    }
                catch (Exception e)
                    {
                    rcp.writeStatus(e.getMessage());
                    e.printStackTrace();
                    }
                }
            }
        }

    /**
     * <p/>
     * The <CODE>RenameButtonAction</CODE> class is invoked when a button needs to be
     * renamed.  The new name is placed in the 'name' attribute of the button.
     * <p/>
     * The encoding of the button is taken from its 'encoding' attribute, or from its current
     * name if it has none.  If the new name differs from this encoding, and the encoding matches
     * an existing encoder button name, then it is kept in the 'encoding' attribute.  Otherwise
     * the button is left without an 'encoding' attribute.
     * <p/>
     */
    public static class RenameButtonAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "RenameButton";

        private final RemoteControlAction remoteControl;

        public RenameButtonAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            String[] params = ((ActionEventWithParams)event).getParamArray();
            String encodingName;
            String name;
            Element el;

            if (params.length < 2 || params[0] == null || params[1] == null)
                {
                log.error("RenameButton requires a button number and a name");
                return;
                }
            remoteControl.selectedButton = Integer.parseInt(params[0].trim());
            name = params[1].trim();               // this will appear on button after renaming
            el = remoteControl.getLayoutButtonElement(remoteControl.selectedButton);
            if (el == null) return;
            encodingName = el.getAttributeValue("encoding");
            // A button without an 'encoding' attribute is treated as encoded by its own name.
            if (encodingName == null)
                encodingName = el.getAttributeValue("name");

            // Delete the current 'encoding' attribute which marks this encoding
            el.removeAttribute("encoding");

            // setButtonAttribute saves, so the new name is stored even if no encoding is kept. It
            // also refreshes doc to the current page data used by the lookup below.
            remoteControl.setButtonAttribute(remoteControl.selectedButton, "name", name);
            // Check if the button has been renamed to something different from the encoding
            if (!name.equalsIgnoreCase(encodingName))
                { // if renamed then check if the encoding matches an existing encoder
                Iterator itr = rcp.getEncoderButtonNames(remoteControl.doc).iterator();
                while (itr.hasNext())
                    if (encodingName.equalsIgnoreCase((String) itr.next()))
                        {
                        remoteControl.setButtonAttribute(remoteControl.selectedButton, "encoding", encodingName);
                        break;
                        }
                }
            }
        }

    public static class LearnButtonAction extends ProgramAbstractAction
        {
        public final static String ACTION_NAME = "LearnButton";

        private final RemoteControlAction remoteControl;

        public LearnButtonAction(RemoteControlAction remoteControl)
            {
            this.remoteControl = remoteControl;
            }

        public void actionPerformed(ActionEvent event)
            {
            String[] params = ((ActionEventWithParams)event).getParamArray();
            String name;
            Element el, buttonEl, buttonsEl, encodingEl;
            String code;
            XPath path;

            if (params.length < 1 || params[0] == null)
                {
                log.error("LearnButton requires a button number");
                return;
                }
            remoteControl.selectedButton = Integer.parseInt(params[0].trim());

            remoteControl.doc = rcp.getCurrentPage().getPageData();
            buttonEl = remoteControl.getLayoutButtonElement(remoteControl.selectedButton);
            if (buttonEl == null) return;

            // Delete the current 'encoding' attribute which marks this encoding
            buttonEl.removeAttribute("encoding");

            name = buttonEl.getAttributeValue("name");
            // An empty name is replaced by "button" plus the button number, e.g. "button4". That
            // name is written back to the layout button at the end.
            if (name.length() == 0)
                name = "button" + params[0].trim();

            // Get the encoder for the device of the current page
            String deviceId = remoteControl.doc.getRootElement().getAttributeValue("id");
            remoteControl.encoder = rcp.getEncoder(deviceId, name);
            if (remoteControl.encoder == null)
                remoteControl.encoder = rcp.getEncoder(deviceId, null);
            if (remoteControl.encoder == null)
                {
                log.error("No encoder element in page data for device ID " + deviceId);
                return;
                }

            // Shown before learning starts, so the prompt is visible while learnButton runs.
            rcp.getGSP().writeStatus("Hold down button on your remote control for several seconds", false, false);
            try
                {
                code = remoteControl.encoder.learnButton(name);
                if (code == null)
                    {
                    rcp.writeStatus("Unable to learn button; please try again");
                    return;
                    }

                // If the button name is already used then delete its button element
                path = new JDOMXPath("/page/encoder/buttons/button");
                Iterator itr = path.selectNodes(remoteControl.doc).iterator();
                encodingEl = null;
                while (itr.hasNext())
                    {
                    el = (Element) itr.next();
                    if (name.equalsIgnoreCase(el.getAttributeValue("name")))
                        {
                        el.detach();            // remove button with duplicate name
                        break;
                        }
                    }

                // Create a new button element to the page for this button
                buttonsEl = remoteControl.doc.getRootElement().getChild("encoder").getChild("buttons");
                encodingEl = new Element("button");
                encodingEl.setAttribute("name", name);
                buttonsEl.addContent(encodingEl);
                // The 'hexcode' value "learned" marks the element text as a learned code.
                encodingEl.setAttribute("hexcode", "learned");
                encodingEl.setText(code);

                buttonEl.setAttribute("name", name);    // this will appear on button after renaming
                remoteControl.saveData();
                rcp.writeStatus("Button " + name + " learned");
                }
            catch (Exception e)
                {
                rcp.writeStatus(e.getMessage());
                log.error(e.getMessage());
                }
            }
        }

    /**
     * buttonNum is a zero-based index over every button of every layout group, in document order.
     * A negative or too large index is logged and gives null. This also replaces doc with the
     * current page's data, which other actions read afterwards.
     */
    private Element getLayoutButtonElement(int buttonNum)
        {
        Element el;
        Page thePage = rcp.getCurrentPage();
        doc = thePage.getPageData();
        try
            {
            XPath path = new JDOMXPath("/page/layout/group/button");
            List buttonList = path.selectNodes(doc);
            el = (Element) buttonList.get(buttonNum);
            }
        catch (Exception e)
            {
            log.error("XPath in button layout is incorrect or buttonNumber is too large");
            el = null;
            }
        return el;
        }

    /**
     * Nothing is set or saved when the button number is out of range.
     */
    private void setButtonAttribute(int buttonNum, String attribute, String value)
        {
        Element el = getLayoutButtonElement(buttonNum);
        if (el != null)
            {
            el.setAttribute(attribute, value);
            saveData();
            }
        }

    /**
     * Forces autosave of the current page before saving. A failed save is shown as status and
     * thrown to the caller as a RuntimeException.
     */
    private void saveData()
        {
        Page thePage = rcp.getCurrentPage();
        thePage.setForceAutoSave(true);
        try
            {
            rcp.saveData();
            }
        catch (Exception e)
            {
            e.printStackTrace();
            rcp.writeStatus("Unable to save page data: " + e.getMessage());
            throw new RuntimeException("Unable to save page data: " + e.getMessage(), e);
            }
        }
    }
