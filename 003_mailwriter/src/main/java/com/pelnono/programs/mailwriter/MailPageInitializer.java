/*
 * Turns a JavaMail MimeMessage into a JDOM page document and writes its attachments to files under
 * the page's base directory. initializeData collects header elements, then walks the MIME tree
 * through the recursive getMessagePart, which sends text parts to handleTextPart and file-like
 * parts to getAttachmentEl. The instance lists pageChildren, attachmentsChildren and cidElements
 * fill up across that recursion and are never cleared. After the walk, attachments are appended
 * after the body parts, and cid: links inside HTML bodies are rewritten to attachment paths before
 * the list becomes the page root's content. Text is decoded by charset, stripped of non-XML
 * characters and wrapped in CDATA.
 */
package com.pelnono.programs.mailwriter;

import com.pelnono.platform.mail.EnrichedToHTMLConverter;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInitializer;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;

public class MailPageInitializer implements PageInitializer {

	//page and entry tags
	static final String BCC_EL = "bcc";
	static final String CC_EL = "cc";         
	static final String CONTENT_EL = "contentText";
	static final String FILE_EL = "file";
	static final String FROM_EL = "from";
	static final String HTML_CONTENT_EL = "contentHTML";
	static final String MESSAGE_PART_EL = "messagePart";          
	static final String NAME_EL = "name";
	static final String PAGE_EL = "page";
	static final String PATH_EL = "path";
	static final String DATE_EL = "date";
	static final String SENT_DATE_EL = "sentDate";
	static final String SIZE_EL = "size";
	static final String SUBJECT_EL = "subject";
	static final String CID_EL = "cid";
	static final String ENTRY_DATA_EL = "messagePart/contentHTML";
	static final String STATE_EL = "state";
	static final String TO_EL = "to";
	static final String TYPE_EL = "type";
	static final String HEADERS_EL = "header";
	static final String PAGE_PREFIX = "/page/";
	static final String EMAIL_TYPE = "mail";
	static final String NEW_STATE = "new";
	static final String READ_STATE = "read";
       
	/**
	 * Base for generated attachment names; a counter is appended, giving attachment0, attachment1
	 * and so on.
	 */
	private static final String UNNAMED_ATTACHMENT_NAME = "attachment";
	/**
	 * Disposition assumed when a part has none, so the later equalsIgnoreCase checks never see
	 * null.
	 */
	private static final String BODY_DISPOSITION = "body";
       
	//attachment sizes
	private static final int MAX_BODY_PART_SIZE = 1048576; //1 Meg sez it all ...
       
	//MIME types
	private static final String MESSAGE_ALL = "message/*";
	private static final String MESSAGE_RFC822 = "message/rfc822";
	private static final String MESSAGE_DELIVERY_STAT = "message/delivery-status";
	private static final String MULTIPART_ALL = "multipart/*";
	private static final String MULTIPART_ALTERNATIVE = "multipart/alternative";
	private static final String MULTIPART_RELATED = "multipart/related";
	private static final String TEXT_ALL = "text/*";
	private static final String TEXT_HTML = "text/html";
	private static final String TEXT_PLAIN = "text/plain"; 
	private static final String TEXT_ENRICHED = "text/enriched";
	private static final String TEXT_RICHTEXT = "text/richtext";
	private static final String TEXT_RFC822_HEADERS = "text/rfc822-headers";      
       
	//MIME types parameters
	private static final String CHARSET_PARAM = "charset";
	/**
	 * Used when a part names no charset, or names one Java cannot decode.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	//local members
	protected List attachmentsChildren = new ArrayList();
	/**
	 * Top-level page children in the order added: type, state, size, the seven header elements,
	 * body message parts (including inline attachments), then the attachments collected in
	 * attachmentsChildren.
	 */
	protected List pageChildren = new ArrayList();
	/**
	 * Set by initializeData and used by getAttachmentEl as the name of the attachment subdirectory
	 * and the prefix of stored paths.
	 */
	private String pageID;
	/**
	 * Shared by every unnamed attachment of this instance, so generated names do not collide
	 * within one page.
	 */
	private int unnamedAttachmentCount=0;
	private File baseDir;
	/**
	 * HTML content elements whose cid: links are rewritten once all attachments are known.
	 */
	protected List cidElements = new ArrayList();         

	static Log log = LogFactory.getLog("com.pelnono.programs.mailwriter");                

	/**
	 * Builds the page in one pass: headers first, then the MIME walk, then attachments, then cid
	 * rewriting, and finally stores the document on newPage.
	 */
	public void initializeData(Page newPage, String type, Object initData) throws Exception {
		MimeMessage msg = null;

		// Any other init object is rejected before any instance state changes.
		if(!(initData instanceof MimeMessage))
		throw new Exception ("initData is not a MIME message!");
		else msg = (MimeMessage)initData;

		// Both values must be set before the walk, because getAttachmentEl builds file locations
		// from them.
		pageID = newPage.getId();        
		baseDir = newPage.getBaseDir();

		Element pageElement = new Element(PAGE_EL);
		Element  messageTypeEl = new Element(TYPE_EL);
		Element stateEl = new Element(STATE_EL);
		messageTypeEl.setText(EMAIL_TYPE);
		stateEl.setText(NEW_STATE);
		pageChildren.add(messageTypeEl);
		pageChildren.add(stateEl);

		//add header elements to page
		List headers = getHeaderElements(msg);
		// getHeaderElements has already appended the size element to pageChildren directly, so
		// size lands just before these header elements.
		int size = headers.size();                      
		for(int i=0; i<size; i++) {
			pageChildren.add(headers.get(i));
		}
                                               
		//add message part to page
		getMessagePart(msg);

		// add attachments to page
		if (attachmentsChildren.size()>0) {
			// Attachments are appended only after the whole walk, so they always follow the body
			// parts in the page.
			Iterator attachIter = attachmentsChildren.iterator();
			while (attachIter.hasNext()) {
				pageChildren.add(attachIter.next());
			}
		}
                
		// pageChildren is searched here because by now it holds both inline file parts and the
		// appended attachments.
		if(cidElements.size()>0) {
			convertCIDLinks(cidElements, pageChildren);
		}
                
		pageElement.setContent(pageChildren);

		if(msg.getSubject()!=null) {
			// The subject also becomes the page's name attribute.
			pageElement.setAttribute(NAME_EL, msg.getSubject());
		}

		newPage.setPageData(new Document(pageElement));
	}

	/**
	 * Dispatches a part by content type: multiparts recurse, message parts add headers and
	 * recurse, large parts and non-text parts become files, and text parts become content
	 * elements, each appended to the shared lists.
	 */
	protected void getMessagePart(Part bodyPart) throws Exception {
		if(bodyPart==null) 
		return;
              
		Element messagePartEl = new Element(MESSAGE_PART_EL);
		try {
			// JavaMail returns -1 when the size is unknown, and such a part never passes the
			// large-part test below.
			int partSize = bodyPart.getSize();
			ContentType partType = null;
			String disposition = null;
			try {
				// An unparseable top-level type is treated as text/html, whereas inside
				// multipart/alternative the fallback is text/plain.
				partType = new ContentType(bodyPart.getContentType());
			} catch(ParseException pe) {
				//arguably cheesy, but works for now i guess?
				partType = new ContentType(TEXT_HTML);
			}
			if(log.isDebugEnabled()) {
				log.debug("----------------------------------------");
				log.debug("Content-Type: "+partType.toString());
				log.debug("Size: "+partSize);
				log.debug("Class: "+bodyPart.getClass().toString());
				log.debug("Disposition: "+bodyPart.getDisposition());                           
			}

			disposition = bodyPart.getDisposition();
			if(disposition==null)
			disposition = BODY_DISPOSITION;

			//Handle multipart
			if(partType.match(MULTIPART_ALL)) {
				Multipart mPart = (Multipart)bodyPart.getContent();

				//Handle multipart/alternative -- choose best representation
				if(partType.match(MULTIPART_ALTERNATIVE)) {
					//Choose the preferred part (from multiple options)
					int partCount = mPart.getCount();
					ContentType preferredType = null;
					Element preferredElement = null;

					// Ranking: html beats enriched, which beats any other text, and a later part
					// of equal or higher rank replaces the earlier choice. For example, with
					// [plain, enriched, html] the choice moves plain, then enriched, then html.
					for(int i=0;i<partCount;i++) {
						// The parameter is reused for each subpart; the outer part is not needed
						// again after this point.
						bodyPart = mPart.getBodyPart(i);
						//re-get the content-type for subpart
						try {
							partType = new ContentType(bodyPart.getContentType());
						} catch(ParseException pe) {
							//arguably cheesy, but works for now i guess?
							partType = new ContentType(TEXT_PLAIN);
						}
						if(log.isDebugEnabled()) {
							log.debug("++++++++++++++++++++++++++++++++++++++");
							log.debug("Content-Type: "+partType.toString());
							log.debug("Size: "+partSize);
							log.debug("Class: "+bodyPart.getClass().toString());
							log.debug("Disposition: "+bodyPart.getDisposition());
						}

						if(partType.match(TEXT_ALL)) { //text
							Element partEl = handleTextPart(bodyPart, partType);
							if(partEl!=null) {
								//html is always preferred
								if(partType.match(TEXT_HTML)) {
									preferredType = partType;
									preferredElement = partEl;
									//else, if its richtext also acceptable but prefer html over richtext
								} else if (partType.match(TEXT_ENRICHED)) {
									if((preferredType==null) || (!preferredType.match(TEXT_HTML))) {
										preferredType = partType;
										preferredElement = partEl;
									}
								} else {
									if((preferredType==null) || ((!preferredType.match(TEXT_HTML)) && (!preferredType.match(TEXT_ENRICHED)))) {
										preferredType = partType;
										preferredElement = partEl;
									}
								}
							} else {
								log.error("Got null Element from handleTextPart for xPartType: "+partType);
							}
						} else if(partType.match(MULTIPART_RELATED)) { //handle multipart related
							// A nested multipart/related is walked recursively and adds its own
							// elements; clearing preferredElement drops any earlier text choice,
							// though a later text part can still be chosen.
							getMessagePart(bodyPart);
							preferredElement = null;
							preferredType = partType;
						}
					}
                                        
					// Only the single chosen alternative is added, and only an HTML choice is
					// queued for cid rewriting.
					if(preferredElement!=null) {
						messagePartEl.addContent(preferredElement);
						pageChildren.add(messagePartEl);  
						if(preferredType.match(TEXT_HTML)) {
							cidElements.add(preferredElement);
						}
                                                    
					}
				} else { //handle other multiparts
					// Mixed and other multiparts keep every subpart, walked in order.
					int partCount = mPart.getCount();
					for(int i=0;i<partCount;i++) {
						getMessagePart(mPart.getBodyPart(i));
					}
				}

				// Handle all message types
			} else if(partType.match(MESSAGE_ALL)) { //message-part
				log.debug("Found a message...");
				try {
					if(log.isDebugEnabled())
					log.debug("bodyPart="+bodyPart.getContent());
					Object part = bodyPart.getContent();
					// An embedded message gets its headers inside a header element, then is walked
					// itself as a Part, so its body follows this message part.
					if(part instanceof Message) {
						Message msg= (Message)part;
						Element headerEl = new Element(HEADERS_EL);
						List headers = getHeaderElements(msg);
						int size = headers.size();                      
						for(int i=0; i<size; i++) {
							headerEl.addContent((Element)headers.get(i));
						}
						messagePartEl.addContent(headerEl);
						pageChildren.add(messagePartEl);
						getMessagePart((Message)part);
					} else if (part instanceof InputStream) {
						// Stream content, such as delivery-status, is decoded and stored as plain
						// contentText.
						String content = getTextFromInputStream((InputStream)part, partType);
						content = cleanXML(content);
						Element contentEl = new Element(CONTENT_EL);
						contentEl.addContent(new CDATA(content));
						messagePartEl.addContent(contentEl);
						pageChildren.add(messagePartEl);
					}
				} catch(SecurityException se) {
					// A SecurityException skips this part without aborting the rest of the walk.
					log.error("Security error reading message part", se);
				}
				//handle attachments > MAX_BODY_PART_SIZE
			} else if(partSize>MAX_BODY_PART_SIZE) {
				// Parts over one megabyte become files whatever their type; unless marked
				// attachment, they stay in body order rather than going to the end.
				if(!disposition.equalsIgnoreCase("attachment"))
				pageChildren.add(getAttachmentEl(bodyPart));
				else attachmentsChildren.add(getAttachmentEl(bodyPart));

				//handle single-part text
			} else if(partType.match(TEXT_ALL)) { //text
				// Text marked as attachment is saved as a file instead of being shown inline.
				if(!disposition.equalsIgnoreCase("attachment")) {
					Element partEl = handleTextPart(bodyPart, partType);
					if(partEl!=null) {
						messagePartEl.addContent(partEl);
						pageChildren.add(messagePartEl);                                                
						if(partType.match(TEXT_HTML)) {
							cidElements.add(partEl);
						}
					}
				} else attachmentsChildren.add(getAttachmentEl(bodyPart));
				//if reaches here it should be an attachment
			} else {
				// Everything else is a file; inline ones keep body order, all others are moved to
				// the end.
				log.debug("Found attachment");
				if(disposition.equalsIgnoreCase("inline"))
				pageChildren.add(getAttachmentEl(bodyPart));
				else attachmentsChildren.add(getAttachmentEl(bodyPart));
			}
		} catch(Exception e) {
			log.error("Error getting message part", e);
			// Rethrowing stops the whole walk, so initializeData fails for this message.
			throw e;
		}
	}

	/**
	 * Returns contentHTML for html and enriched text, contentText for any other text, or null when
	 * the part yields no stream.
	 */
	protected Element handleTextPart(Part bodyPart, ContentType partType) throws Exception {
		InputStream ins = getInputStreamFromPart(bodyPart);
		if(ins==null) return null;

		String content = getTextFromInputStream(ins, partType);
		content = cleanXML(content);
		Element ret = null;
		if(partType.match(TEXT_HTML)) {
			// HTML is passed through SendMailAction.getBodyFromHTML before being stored.
			content = SendMailAction.getBodyFromHTML(content);
			Element htmlContentEl = new Element(HTML_CONTENT_EL);
			htmlContentEl.addContent(new CDATA(content));
			ret = htmlContentEl;
		} else if(partType.match(TEXT_ENRICHED)){
			// Enriched text is converted to HTML, but the single-part path queues only text/html
			// for cid rewriting, so this result is not rewritten there.
			content = EnrichedToHTMLConverter.enrichedToHTML(content);
			Element contentEl = new Element(HTML_CONTENT_EL);
			contentEl.addContent(new CDATA(content));
			ret = contentEl;
		} else {
			Element contentEl = new Element(CONTENT_EL);
			contentEl.addContent(new CDATA(content));
			ret = contentEl;
		}
		return ret;
	}


	/**
	 * Saves a part to baseDir/pageID/name and returns a messagePart wrapping a file element with
	 * name, path, size, type and optional cid, or null on any failure.
	 */
	private Element getAttachmentEl(Part bodyPart) {
		String name=null;
		String path=null;
		int partSize=-1;
		String contentType=null;
		try {
			contentType = bodyPart.getContentType();
                        
			// Get the file name of the attachment if possible
			name = bodyPart.getFileName();
			// Name fallback order: file name, then description, then a generated name.
			if(name==null || name.length()<1) { 
				name = bodyPart.getDescription();
				if(name==null || name.length()<1) {
					name = UNNAMED_ATTACHMENT_NAME+(unnamedAttachmentCount++);
				}
			}
			// keep only the last path component so the file stays inside the attachment directory
			name = new File(name).getName();
			// After keeping the last path component, empty, "." and ".." names are replaced; for
			// example "../x/report.pdf" becomes "report.pdf", while ".." becomes a generated name.
			if(name.length()<1 || name.equals(".") || name.equals("..")) {
				name = UNNAMED_ATTACHMENT_NAME+(unnamedAttachmentCount++);
			}
                                               
			// Make sure directory exists
			String attachDirName = pageID+File.separator;
			File attachDir = new File(baseDir, attachDirName);                             
			if (!attachDir.exists()) {
				attachDir.mkdir();
				log.debug("Making new directory "+attachDir.getAbsolutePath());
			}

			// Now write data out to correctly named file
			path = pageID+File.separator+name;                             
			File attachmentFile = null;
			FileOutputStream fos = null;
			try {
				attachmentFile = new File(attachDir, name);
				fos = new FileOutputStream(attachmentFile);
			} catch(IOException e) {
				// attachmentFile is assigned before the FileOutputStream is opened, so it is
				// non-null in this handler.
				log.error("Error creating attachment file "+attachmentFile.getAbsolutePath()+" : "+e.getMessage(), e);
				return null;
			}
                                               
			InputStream ins = null;
			try {                                                                  
				ins = getInputStreamFromPart(bodyPart);
				if(ins==null) return null;
                                
				FileUtils.copyStream(ins,fos,65536);
				// Size is the byte count of the decoded file on disk, not the part's reported
				// size.
				partSize = (int)attachmentFile.length();
			} catch(IOException e) {
				log.error("Error copying attachment "+path+" : "+e.getMessage(), e);
				return null;
			} finally {
				// The finally block closes fos on every path, including the null-stream return
				// above.
				try {
					fos.close();
				} catch(IOException e) {
					log.error("Error closing attachment file "+path, e);
				}
				if(ins!=null) {
					try {
						ins.close();
					} catch(IOException e) {
						log.debug("Error closing part stream", e);
					}
				}
			}
		} catch (ParseException e) {                            
			log.error("Parse error", e);
			return null;
		} catch (MessagingException e) {
			log.error("Messaging error", e);
			return null;
		}                        

		//make the file element                        
		Element file = new Element(FILE_EL);
		Element nameElement = new Element(NAME_EL);
		nameElement.addContent(name);
		file.addContent(nameElement);
                
		Element pathElement = new Element(PATH_EL);
		// Stored paths use forward slashes on every platform, e.g. "p1\a.png" becomes "p1/a.png".
		pathElement.addContent(path.replace('\\','/'));
		file.addContent(pathElement);
                
		Element sizeElement = new Element(SIZE_EL);
		sizeElement.addContent(String.valueOf(partSize));
		file.addContent(sizeElement);
                
		Element typeElement = new Element(TYPE_EL);
		typeElement.addContent(contentType);
		file.addContent(typeElement);                        
                
		if(bodyPart instanceof MimePart) {
			String cid = null;
			try {
				cid = ((MimePart)bodyPart).getContentID();
				if(cid!=null) {
					// Angle brackets are removed so a Content-ID of <img1@x> matches the img1@x
					// after "cid:" in HTML.
					if(cid.startsWith("<")) cid = cid.substring(1);
					if(cid.endsWith(">")) cid = cid.substring(0,cid.length()-1);                                
					Element elCidCampeador = new Element(CID_EL);
					elCidCampeador.addContent(cid);
					file.addContent(elCidCampeador);
				}
			} catch(MessagingException me) {
				log.error("Messaging error", me);
				return null;
			}                               
		}                        
                
		// Wrapping in messagePart is what findAttachmentPath expects when it looks for a file
		// child.
		Element messagePartEl = new Element(MESSAGE_PART_EL);
		messagePartEl.addContent(file);
		log.debug("getAttachment(p): n-"+file);
		return messagePartEl;
	}

	/**
	 * Returns from, to, cc, bcc, subject, date and sentDate elements; as a side effect it appends
	 * a size element to pageChildren, which also happens for each embedded message.
	 */
	public List getHeaderElements(Message msg) {
		List ret = new ArrayList();
               
		Element dateEl = new Element(DATE_EL);
		Element sentDateEl = new Element(SENT_DATE_EL);
		Element sizeEl = new Element(SIZE_EL);
		Element fromEl = new Element(FROM_EL);
		Element toEl = new Element(TO_EL);
		Element ccEl = new Element(CC_EL);
		Element bccEl = new Element(BCC_EL);
		Element subjectEl = new Element(SUBJECT_EL);

		try {
			//date
			Date d = null;
			// The date element prefers the received date and falls back to the sent date; both are
			// epoch milliseconds written as text.
			d = msg.getReceivedDate();

			if(d!=null)
			dateEl.setText(d.getTime()+"");
			else {
				d = msg.getSentDate();
				if(d!=null) dateEl.setText(d.getTime()+"");
			}
			d = msg.getSentDate();
			if(d!=null) sentDateEl.setText(d.getTime()+"");

			sizeEl.setText(new Integer(msg.getSize()).toString());

			//subject
			String subject = msg.getSubject();
			if(subject!=null)
			subjectEl.setText(subject);

			//to,from,cc
			setAddressesElement(msg.getFrom(), fromEl);
			setAddressesElement(msg.getRecipients(Message.RecipientType.TO), toEl);
			setAddressesElement(msg.getRecipients(Message.RecipientType.CC), ccEl);
			setAddressesElement(msg.getRecipients(Message.RecipientType.BCC), bccEl);
		} catch(Exception e) {
			// On failure, elements already filled keep their text and the rest stay empty, but all
			// of them are still returned.
			log.error("Error reading header data", e);
		}

		ret.add(fromEl);
		ret.add(toEl);
		ret.add(ccEl);
		ret.add(bccEl);
		ret.add(subjectEl);
		ret.add(dateEl);
		ret.add(sentDateEl);
		pageChildren.add(sizeEl);
		return ret;
	}


	/**
	 * Reads the whole stream into memory, maps the MIME charset to a Java name through
	 * MimeUtility, and decodes with UTF-8 when the charset is blank or unsupported.
	 */
	private String getTextFromInputStream(InputStream in, ContentType contentType)
		throws java.io.UnsupportedEncodingException, java.io.IOException {
              
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileUtils.copyStream(in, baos, 65536);
		String charset = contentType.getParameter(CHARSET_PARAM);
		String encoding = DEFAULT_ENCODING;
		if(!StringUtils.isBlank(charset)) {
			encoding = MimeUtility.javaCharset(charset);
		}
		String content;
		try {
			content = new String(baos.toByteArray(),encoding);
		} catch(UnsupportedEncodingException e) {
			content = new String(baos.toByteArray(),DEFAULT_ENCODING);
		}

		return content;
	}

	/**
	 * Joins addresses as "Name <addr>, addr2"; a null array leaves the element empty.
	 */
	private void setAddressesElement(Address[] addresses, Element element) {
		if(addresses!=null) {
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<addresses.length; i++) {
				Address addr = addresses[i];
				if(i>0) buf.append(", ");
				if(addr instanceof InternetAddress) {
					InternetAddress inetaddr = (InternetAddress)addr;
					String personal = inetaddr.getPersonal();
					if(personal!=null) {
						buf.append(personal);
						buf.append(" <");
						buf.append(inetaddr.getAddress());
						buf.append(">");
					} else {
						buf.append(inetaddr.getAddress());
					}
				} else {
					buf.append(addr.toString());
				}
			}
			element.setText(buf.toString());
		}
	}                

	/**
	 * Replaces each element's content with one CDATA holding the rewritten text.
	 */
	private void convertCIDLinks(List cidElements, List attachments) {
		Iterator cidIter = cidElements.iterator();
		while(cidIter.hasNext()) {
			Element elt = (Element)cidIter.next();
			String html = elt.getText();
			html = convertCIDs(html,attachments);
			elt.setContent(new CDATA(html));
		}
	}                
                
	/**
	 * For src="cid:img1@x" the scan finds "cid:", ends at the next double quote, looks up img1@x,
	 * and puts the attachment path in place of "cid:img1@x". Unmatched ids resume at the quote,
	 * and scanning stops at an unquoted id.
	 */
	protected String convertCIDs(String html, List attachments) {
		//iterate through html, find URLs with cid:
		int start = 0;
		String lookfor = "cid:";
		int index = 0;
		while(index>-1) {
			index = html.indexOf(lookfor,start);
			if(index>-1) {
				int cidStart = index+lookfor.length();
				// The closing-quote search starts one character after the id, so an id needs at
				// least one character.
				int closeQuote = html.indexOf("\"",cidStart+1);
				if(closeQuote<0) break;
				String cidURL = html.substring(index,closeQuote);
				String cidStr = cidURL.substring(lookfor.length());                                        
				String replacement = findAttachmentPath(cidStr, attachments);
                                
				if(replacement!=null) {                                        
					html = StringUtils.replace(html,cidURL,replacement);
					// Scanning continues past the inserted path so it is not scanned again.
					start = index + replacement.length()+1;
				} else {
					start = closeQuote;
				}
			}                                
		}
		return html;
	}                

	/**
	 * Returns the path of the first messagePart whose file child has a matching cid, with any
	 * "data/" prefix removed, or null if none matches.
	 */
	protected String findAttachmentPath(String cid, List attachments) {        
		Iterator elIter = attachments.iterator();
		while(elIter.hasNext()) {
			Element el = (Element)elIter.next();
			Element fileEl = el.getChild(FILE_EL);
			if(fileEl!=null) {
				String elCidStr = fileEl.getChildText(CID_EL);
				if(elCidStr!=null && elCidStr.equals(cid)) {
					String path = fileEl.getChildText(PATH_EL);
					//chop off leading "data" string
					path = StringUtils.stripPrefix(path,"data/"); 
					return path;
				}                                        
			}
		}
		return null;
	}                

	/**
	 * Strips out characters that aren't valid XML characters
	 * @param text - text to scrub
	 * @return text with invalid characters removed
	 */
	protected String cleanXML(String text) {
		// Null passes through unchanged.
		if(text==null) return text;
		StringBuffer buf = new StringBuffer();
		int len = text.length();
		for(int i=0;i<len; i++) {
			char c = text.charAt(i);
			if(Verifier.isXMLCharacter(c)) {
				buf.append(c);
			}                                
		}                
		text = buf.toString();
		return text;
	}
                
	//handles MimeBodyParts that are raw streams from base64 and everything else correctly,
	//depending upon what part it's given.
	protected InputStream getInputStreamFromPart(Part part) throws MessagingException {
		// Prefers the decoded stream from the DataHandler; on IOException a MimeBodyPart falls
		// back to its raw stream, and any other part yields null.
		InputStream ins = null;
		try {
			DataHandler dh = part.getDataHandler();
			ins = dh.getInputStream();
		} catch(IOException e) {		
			if(part instanceof MimeBodyPart) {
				ins = ((MimeBodyPart)part).getRawInputStream();
			} else {
				log.warn("Expected MimeBodyPart, got"+part.getClass().getName(), e);
			}
		}	
		return ins;                
	}                
}
