package com.pelnono.programs.remoteControl;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Downloader class that takes a lirc configuration file and converts it to a remote control xml
 * file.
 *
 */
public class Downloader  {

	// Modes that define parsing rules for this state of the application.
  private static final int MODE_START = 0;
  /**
   * Parse states: START, then REMOTE on "begin remote", CODES on "begin codes", END on "end
   * codes", and back to START on "end remote".
   */
  private static final int MODE_REMOTE = 1;
  private static final int MODE_CODES = 2;
  private static final int MODE_END = 3;

  // Default tolerance
  private static final String DEFAULT_TOLERANCE = "30";
  
  // Debug flags
  private static final int DEBUG_TOKENS = 1;
  private static final int DEBUG_KEYWORDS = 2;
  /**
   * Debug flags are bits and can be OR-ed together. Name substitution printing is on by default.
   */
  private static final int DEBUG_NAME_SUBSTITUTIONS = 4;                                
  
  // References to classes used in creating the data
  private RemoteControl rcp;
  private RemoteControlRules rules;
  
  // JDOM document holding the data
  private Document doc = null;
  private String baseDirPath = null;
  private String brand = null;
  private String deviceType = null;
  
  // Root element under document
  private Element rootEl = null;
  
  // The page element and the layout element
  private Element pageEl = null;
  private Element layoutEl = null;
  private Element currentEncoder = null;
  private Element currentButtonsEl = null;
  
  //Working line, line number, tokens and parsing mode
  private String line;
  private int lineno = 0;
  private String[] tokens;
  private int mode = MODE_START;
  
  // Debug flags
  private static int debugFlags = DEBUG_NAME_SUBSTITUTIONS;
  
  /**
   * Constructor
   * @throws Exception if the document has no 'page' root element or no 'layout' element
   */
  Downloader(RemoteControl rcp, RemoteControlRules rules, Document doc)
  	throws Exception
  {
  	this.rcp = rcp;
  	this.rules = rules;
  	this.doc = doc;
  	
  	this.baseDirPath = rcp.getBaseDirPath();
  	pageEl = doc.getRootElement();
  	layoutEl = pageEl.getChild("layout");
  	// The root must be named "page" and have a "layout" child, or construction fails.
  	if (!(pageEl.getName().equals("page")) || layoutEl == null)
      throw new Exception("Document format invalid; 'page' must be top element and there must be a 'layout' element");
  }
  
  /**
   * Method to get the possible device type from any LIRC text that may exist
   * @return the matching device type, or null if none is found
   */
  public String getPossibleDeviceType()
  {
  	Element diEl = pageEl.getChild("DeviceInfo");
  	if (diEl == null)
  		return null;
  	// Case-insensitive substring match. The first type in the rules' iteration order that occurs
  	// in the text wins.
  	String text = diEl.getText().toLowerCase();
  	Iterator itr = rules.getDeviceTypes().iterator();
  	while (itr.hasNext()) {
  		String devName = (String)itr.next();
  		if (text.indexOf(devName.toLowerCase()) >= 0)
  			return devName;
  	}
  	return null;
  }
  
  /**
   * Method to save the page
   * @throws Exception
   */
  public void save() throws Exception
  {
  	// The page to save is looked up by the root element's id attribute.
  	String pageID = pageEl.getAttributeValue("id");
  	Page page = rcp.getPage(pageID);
  	rcp.savePage(page,true);
  }
	
  /**
   * Method to set brand name
   */
  public void setBrand(String brand)
  {
  	this.brand = brand;
  }
  
  /**
   * Method to import an existing file
   * @throws Exception
   */
  public void loadXMLFile(String pathname)
  	throws Exception
  {
  	//Create the file specification and parse it into the JDOM document
    File file = new File(baseDirPath + "/" + pathname);
    doc = JDOMUtils.parse(file);
    
    // Set fields assuming the document body is a page element per spec
    pageEl = doc.getRootElement();
    if (!pageEl.getName().equals("page"))
      throw new Exception("Document format invalid; 'page' must be top element");
  }
  
  /**
   * Method to load and convert the contents of a LIRC file into an XML file
   * @throws Exception
   */
	public void loadLircFile(File file)
		throws Exception
	{
	  // Lines are counted from 1 for error messages.
	  lineno = 0;
	  mode = MODE_START;
	  BufferedReader r = new BufferedReader(new FileReader(file));
	  
	  // Remove any existing encoder
	  Element el = pageEl.getChild("encoder");
	  // Only the first encoder child is removed.
	  if (el != null) pageEl.removeContent(el);
	  
	  try {
		  while((line = r.readLine()) != null) {
		  	++lineno;
		  	if (line.startsWith("#")) {
		  		// Comments are kept only before the first "begin remote". '-' becomes a space and
		  		// '#' is dropped. For "# supported devices TV VCR" the DeviceInfo text is "TV
		  		// VCR".
		  		if (mode == MODE_START) {
		  			line = line.replace('-', ' ');
		  			pageEl.addContent(new Comment(line.substring(1)));
		  			int i;
		  			if ((i = line.indexOf("devices")) > 0)
		  				addMetadata("DeviceInfo",line.substring(i+7).trim());
		  		}
		  	}
		  	else 
		  	{
		  	  tokens = parse(line);
		  	  // If this line returns an empty token set, then ignore it
		  	  if (tokens == null ||
		  	  	 (tokens.length == 0 ||
		  		 (tokens.length == 1 && tokens[0].length() == 0))) continue;
		  	  debugPrintTokens();
		  	  // Every non-blank, non-comment line needs at least two tokens.
		  	  if (tokens.length < 2)
		  	  	throw new Exception("Insufficient arguments on line " + lineno);
		  	  switch (mode) {
		  	    case MODE_START:
		  	    	if (nextState("begin","remote",MODE_REMOTE)) {
		  	    		addEncoder();
		  	    		break;
		  	    	}
		  	    	// In START, anything but "begin remote" is an error.
		  	    	throw (new Exception("Incorrect file format on line " + lineno));
		  	    	
		  	    case MODE_REMOTE:
		  	    	// In case this is the raw version, generate an error
		  	    	if (tokens[0].equalsIgnoreCase("begin") && tokens[1].equalsIgnoreCase("raw_codes"))
		  	    		throw new Exception("This type of LIRC file (raw) is not supported");
		  	    	if (nextState("begin", "codes", MODE_CODES)) {
		  	    		addButtons();
		  	    		break;
		  	    	}
		  	    	// "end remote" with no codes block returns straight to START.
		  	    	if (nextState("end", "remote", MODE_START)) {
		  	    		break;
		  	    	}
		  	    	// token set will always have a length of at least 2
		  	    	if (tokens.length == 2)
		  	    		addKeyword(tokens[0], tokens[1]);
		  	    	if (tokens.length == 3)
		  	    		addKeyword(tokens[0], tokens[1], tokens[2]);
		  	    	break;
		  	    	
		  	    case MODE_CODES:
		  	    	if (nextState("end", "codes", MODE_END)) break;
		  	    	// if in this mode then assume this is a key binding.  Any other situation
		  	    	// is formatted invalid
		  	    	nextState("begin", "", MODE_START);
		  	    	addButton(tokens[0],tokens[1]);
		  	    	debugPrint(DEBUG_KEYWORDS,"Button Binding: " + tokens[0] + " = " + tokens[1]);
		  	    	break;
		  	    	
		  	    case MODE_END:
		  	    	// should be end remote, if not then this is an error
		  	    	if (nextState("end", "remote", MODE_START)) break;
		  	    	throw (new FileFormatException(this,lineno));
		  	  }
		  	}
		  }
	  }
	  catch (NumberFormatException e) {
	  	// doc and pageEl are cleared, so this instance cannot be used again until loadXMLFile sets
	  	// them.
	  	doc = null;
	  	pageEl = null;
	  	throw (new FileFormatException(this,lineno,"number has incorrect format"));
	  }
	  finally {
		  r.close();
	  }
  }
	
	//Routines to make sure we are in the correct mode to consume this particular line of text
	private boolean nextState(String token0, String token1, int nxtState) throws FileFormatException
	{
		// A first-token mismatch returns false with no change. A first-token match with the wrong
		// second token throws.
		if (tokens[0].equalsIgnoreCase(token0)) {
			if (tokens[1].equalsIgnoreCase(token1)) {
				mode = nxtState;
				return true;
			}
			else throw (new FileFormatException(this,lineno));
		}
		return false;
	}
	
	private void addEncoder()
	{
  	currentEncoder = new Element("encoder");
  	pageEl.addContent(currentEncoder);
	}

	private void addMetadata(String name, String text)
	{
  	Element el = new Element(name);
  	el.setText(text);
  	pageEl.addContent(el);
	}
	
	private void addKeyword(String name, String text)
	{
		// "name" becomes an attribute of the encoder, not a child element.
		if (name.equalsIgnoreCase("name")) {
			currentEncoder.setAttribute("name", text);
			return;
		}
  	Element el = new Element(name);
  	// Values pass through the rules together with brand, keyword and the default tolerance "30".
  	el.setText(rules.getReferenceValue(brand, name, text, DEFAULT_TOLERANCE));
  	currentEncoder.addContent(el);		
	}
	
	private void addKeyword(String name, String pval, String sval)
	{
  	Element el = new Element(name);
  	// Keys are the keyword plus "pulse" or "space", e.g. "header" gives "headerpulse" and
  	// "headerspace".
  	el.setAttribute("pulse",rules.getReferenceValue(brand, (name + "pulse"), pval, DEFAULT_TOLERANCE));
  	el.setAttribute("space",rules.getReferenceValue(brand, (name + "space"), sval, DEFAULT_TOLERANCE));
  	currentEncoder.addContent(el);		
	}
	
	private void addButtons()
	{
		currentButtonsEl = new Element("buttons");
		currentEncoder.addContent(currentButtonsEl);
	}
	
	private void addButton(String name, String code)
	{
  	Element el = new Element("button");
  	String newName = rules.normalizeButtonName(name);
  	if ((debugFlags & DEBUG_NAME_SUBSTITUTIONS) != 0) {
  		System.out.println("Changed button name " + name + " to " + newName);
  	}
  	el.setAttribute("name", newName);
  	el.setAttribute("code", code);
  	currentButtonsEl.addContent(el);		
	}
	
	// returns an array of string tokens
	private String[] parse(String line)
	{
		int i = 0;
		String[] tokens = null;
		// Splits on whitespace. Returns null when the line holds no tokens, so blank lines are
		// skipped.
		StringTokenizer st = new StringTokenizer(line);
		int count;
		if ((count = st.countTokens()) == 0)
			return null;
		tokens = new String[count];
		while (st.hasMoreTokens()) {
			tokens[i++] = st.nextToken();
		}
		return tokens;
	}
	
	private static class FileFormatException extends Exception
	{
		public int lineNum;
		public FileFormatException(Downloader outer, int lineNum)
		{
			super("Configuration file has incorrect format on line: " + lineNum);
			this.outer = outer;
			this.lineNum = lineNum;
		}
		public FileFormatException(Downloader outer, int lineNum, String reason)
		{
			super("Configuration file has incorrect format on line " + lineNum + " (" + reason + ")");
			this.outer = outer;
			this.lineNum = lineNum;
	  }
		private final Downloader outer;	
	}
	
	
	// Debug printing routines
	private static void debugPrint(int flag, String s)
	{
	 	// Flag 0 always prints.
	 	if (flag == 0 || (flag & debugFlags) != 0)
		    System.out.println(s);		
	 }
	  
	private void debugPrintTokens()
	  {
	    if ((debugFlags & DEBUG_TOKENS) != 0) {
	  	  String msg = "Tokens line " + lineno + ":";
	  	  for (int i = 0; i < tokens.length; i++)
	  		  msg += " '" + tokens[i] + "'";
	  	  System.out.println(msg + "\n");
	    }
	  }
}
