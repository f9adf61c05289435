package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionList;
import com.pelnono.platform.program.SectionMgr;
import com.pelnono.platform.program.SectionPageMgr;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Turns the PCA into an IR blaster
 */
public class RemoteControl extends AbstractPepperProgram {
	
	private static final String DEVICES_SECTION_ID = "data/devices";
	
	private static final String EMPTY_STR = "";
	
	private static final java.lang.String DEVICE_TYPE = "device";
	private static final java.lang.String ACTIVITY_TYPE = "activity";
	
	private static final String rulesFilename = "RemoteControlRules.xml";
	
	private ArrayList encoderList = new ArrayList();
	
	private List standardDeviceNames = null;
	
	private RemoteControlRules rules = null;
	
	private RemoteControlEncoder channelChangeEncoder = null;
	private int channelChangeEncoderPriority = 0;
	
	private String currentRoom = EMPTY_STR;
	private String currentActivity = EMPTY_STR;
	
	public static Log log =  LogFactory.getLog("com.pelnono.programs.remoteControl");
	
	public RemoteControl(java.lang.Integer pid) {
		super(pid);
	}
	
	public void init(PepperProgramConfig config) throws PepperProgramException {
		super.init(config);
		
		registerAction("RemoteControl", new RemoteControlAction(this));
		registerAction("LoadButtons", new LoadButtonsAction(this));
		registerAction("GetAvailableDevices", new GetAvailableDevicesAction(this));
		registerAction("ChangeActivityDevice", new ChangeActivityDeviceAction(this));
		registerAction("GetDeviceTypes", new GetDeviceTypesAction(this));
		registerAction("ChangeDeviceType", new ChangeDeviceTypeAction(this));
		registerAction("NewActivity", new NewActivityAction(this));
	}
	
	/**
	 * Override our parent.  If a 'devices' page is modified, update the modification times of the current
	 * pages of all loaded sections to match.
	 */
	public void pageModified(PageChangeEvent event) {
		super.pageModified(event);
		
		Page modPage = event.getPage();
		java.lang.String type = modPage.getType();
		if (type.equals("devices")) {
			SectionMgr sectionMgr = this.getSectionMgr();
			SectionList sectionList = sectionMgr.getSectionList();
			SectionPageMgr sectionPageMgr = null;
			Section section = null;
			Page currentPage = null;
			int i;
			int size = sectionList.size();
			for (i=0; i<size; i++) {
				section = sectionList.getSection(i);
				if (section.arePagesLoaded()) {
					sectionPageMgr = sectionMgr.getSectionPageMgr(section);
					currentPage = sectionPageMgr.getCurrentPage();
					// The modified page itself is skipped; only the current pages of other
					// sections whose pages are loaded get a new save time, so they are seen as
					// changed.
					if (currentPage != null && !currentPage.getId().equals(modPage.getId())) {
						log.debug("updating mod time on " + currentPage.getId());
						// todo: Is this a safe way to set modification time?
						currentPage.setLastSaveTime(System.currentTimeMillis());
					}
				}
			}
		}
	}

	void setCurrent () {
		// These values fill the "Guide.CurrentMessage" text built in getProperty.
		currentActivity = getCurrentPage().getName();
		currentRoom = getCurrentSectionName();
	}
	
	/**
	 * Returns rules.  Creates if necessary and (re)loads them.
	 */
	public RemoteControlRules getRules() {
		// The rules object is created once, but load() runs on every call.
		if (rules==null) {
			rules = new RemoteControlRules(getDataResource("data/"+RemoteControl.rulesFilename));
		}
		try {
			rules.load();
		} catch(Exception e) {
			log.error("Exception loading RemoteControl rules file: " + e.getMessage());
			writeStatus("Unable to load RemoteControl Rules");
		}
		return rules;
	}
	
	/**
	 * Replace the 'layout' element of a page with standard tags for the specified device type.
	 */
	public void replaceLayout(Page page, java.lang.String deviceType) throws Exception {
		Document doc = page.getPageData();
		
		Element rootEl = doc.getRootElement();
		Element layoutEl = rootEl.getChild("layout");
		
		// Make sure we've got a valid document to work with
		if (!rootEl.getName().equals("page") || layoutEl==null) {
			throw new Exception("Document format invalid; 'page' must be top element and there must be a 'layout' element");
		}
		
		// Identify and open the device XML file
		java.lang.String filename = getRules().getDeviceFilename(deviceType);
		if (filename==null) {
			throw new Exception("Unknown device type " + deviceType);
		}
		// The device file name is lowercased, so data files must use lowercase names.
		URL layoutFileUrl = this.getDataResource("data/"+filename.toLowerCase()+".xml");
		if (layoutFileUrl==null) {
			throw new Exception("Unable to open device file " + filename);
		}
		
		// Replace the 'layout' element in our device document with the one from the template
		Document templateDoc = JDOMUtils.parse(layoutFileUrl.openStream());
		// The template root must be detached before it can be attached under this page's root
		// element.
		Element templateLayoutEl = templateDoc.detachRootElement();
		if (!templateLayoutEl.getName().equals("layout")) {
			throw new Exception("Root element not named 'layout' in " + layoutFileUrl.toString());
		}
		int index = rootEl.indexOf(layoutEl);
		// Replacing at the old index keeps the layout in the same position among its siblings.
		rootEl.setContent(index, templateLayoutEl);
		layoutEl = templateLayoutEl;
		
		// Set the 'devicetype' element's text
		Element typeEl = rootEl.getChild("devicetype");
		if (typeEl==null) {
			typeEl = new Element("devicetype");
			// If the page has no devicetype element, a new one is appended as the root's last
			// child.
			rootEl.addContent(typeEl);
		}
		typeEl.setText(deviceType);
		
	}
	
	
	
	
	
	
	// Encoders and their buttons
	
	public void clearEncoderList() {
		encoderList.clear();
		// Resetting the priority to 0 lets the next addEncoder with any positive priority become
		// the channel change encoder.
		channelChangeEncoderPriority = 0;
		channelChangeEncoder = null;
		log.debug("cleared all encoders");
	}
	
	public void addEncoder(RemoteControlEncoder encoder, int channelChangePriority) {
		encoderList.add(encoder);
		log.info("Added encoder: " + encoder.getName());
                // The comparison is strict, so on equal priority the earlier encoder stays the
                // channel changer, and a priority of 0 or less never selects one.
                if (channelChangePriority>channelChangeEncoderPriority) {
                	channelChangeEncoderPriority = channelChangePriority;
                	channelChangeEncoder = encoder;
                	log.info("Set channel change encoder to " + encoder.getName());
                }
	}
	
	/**
	 * Several encoders may share a name; the first one with that name wins if buttonName is null,
	 * otherwise the first one with that name that implements the button.
	 */
	public RemoteControlEncoder getEncoder(java.lang.String deviceId, java.lang.String buttonName) {
		Iterator itr = encoderList.iterator();
		while (itr.hasNext()) {
			RemoteControlEncoder encoder = (RemoteControlEncoder)itr.next();
			if (encoder.getName().equals(deviceId)) {
				// If no button specified, then they want the first one
				if (buttonName==null) {
					return encoder;
				} else {					
					// But if they *do* specify a button, then we must
					// make sure the encoder implements it
					if (encoder.implementsButton(buttonName)) {
						return encoder;
					} else {
						// Same name but without this button, so later encoders with that name are
						// still checked.
						continue;
					}
				}
			}	
		}
		return null;
	}
	
	public List getEncoderButtonNames(Document doc) {
		Element pageEl = doc.getRootElement();
		
		ArrayList encoderButtonList = new ArrayList();
		
		Element buttonsEl,buttonEl;
		java.lang.String name = null;
		Iterator encoderIterator = pageEl.getChildren("encoder").iterator();
		while(encoderIterator.hasNext()) {
			buttonsEl = ((Element)encoderIterator.next()).getChild("buttons");
			// Each encoder element must have a buttons child, or this line throws
			// NullPointerException.
			Iterator buttonIterator = buttonsEl.getChildren("button").iterator();
			while (buttonIterator.hasNext()) {
				buttonEl = (Element)buttonIterator.next();
				name = buttonEl.getAttributeValue("name");
				// Buttons without a name are skipped. Duplicate names across encoders are kept.
				if (name!=null) {
					encoderButtonList.add(name);
				}
			}
		}
		return encoderButtonList;
	}
	
	 
	/**
	 * Creating a new page from downloaded LIRC file.
	 */
	public void createPage(java.lang.Object data, java.util.List metadata, PageChangeListener pageListener)  throws Exception {
		File downloadFile;
		java.lang.String brand = null;
		java.lang.String possibleDeviceType;
		Document devicePageDoc;
		java.lang.String url = null;
		
		java.lang.String baseDirPath = getBaseDirPath();
		boolean debug = true;
		
		// Make sure they're passing a File.
		if (data==null) {
			throw new IllegalArgumentException("data must not be null");
		} else if (data instanceof File) {
			downloadFile = (File)data;
		} else {
			throw new IllegalArgumentException("data must be a java.io.File");
		}
		
		// The second argument (origin) should have a String value set to the URL
		if (metadata.size()>=2) {
			NameValue origin1 = (NameValue)metadata.get(1);
			java.lang.String name = origin1.getName();
			if (name!=null && name.equals("origin")) {
				java.lang.Object value = origin1.getValue();
				if (value != null && (value instanceof java.lang.String)) {
					url = (java.lang.String)value;
				}
			}
		}
		if (url==null) {
			throw new IllegalArgumentException("url is null");
		}
		
		// If the origin URL is from TitanTV, handle as a special case
		if (url.indexOf("titantv") >= 0) {
			processTitanTVFile(downloadFile, pageListener);
			return;
		}
		
		// Otherwise, the downloaded file was LIRC format
		
		PageChangeEvent pce = null;
		
		// Extract brand name from URL
		brand = extractBrandFromURL (url);
		
		// Create the new device page
		Page devicePage;
		try {
			java.lang.String pageID = this.conjurePageID(DEVICE_TYPE);
			// The event is built before the page exists. Listeners get it only after the
			// conversion and the save both succeed.
			pce = new PageChangeEvent(this, pageID, DEVICES_SECTION_ID);
			devicePage = createNewPage(DEVICES_SECTION_ID, pageID, brand, DEVICE_TYPE, null, false);
			devicePageDoc = devicePage.getPageData();
		} catch(Exception e) {
			// The dialog is queued on the Swing event thread, and the exception is still rethrown
			// to the caller.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					java.lang.String msg = "Error creating device page: " + e.getMessage();
					JOptionPane.showMessageDialog(RemoteControl.this.getMainFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			throw e;
		}
		
		// Convert the downloaded LIRC file into the device page
		Downloader downloader;
		try {
			downloader = new Downloader(this, getRules(), devicePageDoc);
			
			downloader.setBrand(brand);
			
			downloader.loadLircFile(downloadFile);
		} catch(Exception e) {
			final java.lang.String msg = "Error converting downloaded LIRC file.  File may not be a proper LIRC file: " + e.getMessage();
			Runnable displayError = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(RemoteControl.this.getMainFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
				}
			};
			SwingUtilities.invokeLater(displayError);
			log.error("Exception converting downloaded LIRC file: " + e.getMessage() + ".  File path is " + downloadFile.getAbsolutePath());
			throw e;
		}
		
		// Try to set the device page to default layout, then save it.
		try {
			possibleDeviceType = downloader.getPossibleDeviceType();
			// The layout is only replaced when the downloader suggests a device type; the page is
			// saved either way.
			if (possibleDeviceType != null) {
				this.replaceLayout(devicePage, possibleDeviceType);
			}

			this.savePage(devicePage, true);
		} catch(Exception e) {
			final java.lang.String msg = "Error creating or saving new device page: " + e.getMessage();
			Runnable displayError = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(RemoteControl.this.getMainFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
				}
			};
			SwingUtilities.invokeLater(displayError);
			throw e;
		}
		
		if (pageListener != null && pce != null) {
			pageListener.pageCreated(pce);
		}
		
	}
	
	public java.lang.String conjurePageID(java.lang.String pageType) {
		// todo: make sure there isn't a page with this name?
		return "data/"+pageType + System.currentTimeMillis();
	}
	
	
	/**
	 * @see com.pelnono.platform.program.AbstractPepperProgram#getProperty
	 */
	public java.lang.Object getProperty(java.lang.String propertyName) {
		java.lang.String message = null;
		// Any property other than "current" returns null.
		if (propertyName!=null && propertyName.equals("current")) {
			if (channelChangeEncoder!=null) {
				java.lang.String currentDevice = channelChangeEncoder.getDisplayName();
				message = getMessageCatalog().getMessage("Guide.CurrentMessage", currentDevice, currentActivity, currentRoom);
			} else {
				message = getMessage("Guide.CurrentNone");
			}
		}
		return message;
	}
	
	
	
	
	private java.lang.String extractBrandFromURL (java.lang.String url) {
		int x = url.indexOf("/remotes/") + 9;
		// indexOf gives -1 when "/remotes/" is absent, making x equal 8, so x>=9 means the marker
		// was found. For ".../remotes/sony/rm1/" x points at "sony", y is 4 and the result is
		// "Sony".
		if (x>=9) {
			int y = url.substring(x).indexOf("/");
			if (y>=0) {
				java.lang.String brand = url.substring(x, x+y);
				brand = brand.substring(0,1).toUpperCase() + brand.substring(1);
				return brand;
			}
		}
		return null;
	}
	
	
	private void processTitanTVFile(File downloadedFile, PageChangeListener pageListener) {
		int channel = -1;
		java.lang.String programTitle = EMPTY_STR;
		
		FileInputStream is = null;
		
		// The file we downloaded is encrypted.  We must decrypt it in order to
		// read the channel and program information.
		TitanTV titan = new TitanTV();
		try {
			// The same path is opened and parsed below, so its decrypted content is read from that
			// file.
			titan.decryptFile(downloadedFile.getPath());
		} catch(Exception e) {
			log.error("Exception tring to decrypt TitanTV file: " + e);
			writeStatus("Unable to decrypt downloaded file from TitanTV");
			if (pageListener!=null) {
				pageListener.errorOccurred(e);
			}
			return;
		}
		
		// Now the tvpi file has been decrypted.  Let's read the information we need from it.
		Document tvpiDoc;
		try {
			is = new FileInputStream(downloadedFile);
			tvpiDoc = JDOMUtils.parse(is);
			
			XPath path = new JDOMXPath("/tv-viewer-info/program/rf-channel");
			java.util.List nodes = path.selectNodes(tvpiDoc);
			
			if (nodes.size()==0) {
				java.lang.String msg = "No channel info in file downloaded from TitanTV";
				writeStatus(msg);
				log.error(msg);
				if (pageListener != null) {
					pageListener.errorOccurred(new Exception(msg));
				}
				return;
			} else {
				Element el = (Element)nodes.get(0);
				// Only the first rf-channel node is used. A value that is not a number is caught
				// below, and channel stays -1.
				channel = Integer.parseInt(el.getValue());
			}
			
			path = new JDOMXPath("/tv-viewer-info/program/program-title");
			nodes = path.selectNodes(tvpiDoc);
			if (nodes.size()>0) {
				Element el = (Element)nodes.get(0);
				programTitle = el.getValue();
			}
			
		} catch(Exception e) {
			// Parse errors are logged and reported to the listener; no buttons are pressed.
			log.error("Exception parsing tvpi file: " + e);
			if (pageListener != null) {
				pageListener.errorOccurred(e);
			}
			return;
		} finally {
			if (is!=null) {
				try {
					is.close();
				} catch(Exception e) {};
			}
		}
		
		// Channel has been extracted from the decrypted file.  Now we need to switch 
		// channels via the channel change encoder, one digit at a time.
		
		if (channel>0 && channelChangeEncoder!=null) {
			java.lang.String msg = "Watch " + programTitle + " on channel " + channel;
			writeStatus(msg);
			msg = msg + " on " + channelChangeEncoder.getShortName();
			log.debug(msg);
			java.lang.String chanStr = EMPTY_STR + channel;
			// Each decimal digit is pressed separately, so channel 123 sends "1", "2", "3".
			for (int i=0; i<chanStr.length(); i++) {
				java.lang.String digit = chanStr.substring(i, i+1);
				try {
					channelChangeEncoder.pressButton(digit, false);
				} catch(Exception e) {
					// A failed digit does not stop the remaining digits from being pressed.
					log.error("Encoder has no button named " + digit);
				}
			}
		}
		
		if (pageListener!=null) {
			// The event carries no page ID or section, because no page is created on this path.
			pageListener.pageCreated(new PageChangeEvent(this, null, null, 0, false));
		}
	}
	
}
