package com.pelnono.programs.mailwriter;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.actions.DeletePageAction;
import com.pelnono.platform.program.actions.MailAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Extends MailAction to deal with saving messages into the SentMessages section,
 * and to support adding file attachments to the message.
 */
public class SendMailAction extends MailAction {
	
	protected MimeMessage sendMessage(String elementID) {
		MailWriter prog = (MailWriter) getProgram();
		// The page is captured before sending and saving, so the page deleted afterwards is the
		// one that was sent even if saving changes the current page.
		Page page = prog.getCurrentPage();
		
		MimeMessage msg = super.sendMessage(elementID);
		
		if(msg == null) {
			return null;
		}
		
		// now save it into the SentMessages section
		try {
			// The new page id comes from the clock in milliseconds, so two saves within the same
			// millisecond would get the same id.
			prog.createNewPage("data/SentMessages", "data/" + System.currentTimeMillis(), "", "mimemessage", msg, false);
		}
		catch(Exception exc) {
			log.error("Couldn't save sent message", exc);
			// A null here does not mean the message went unsent: sending already succeeded, and
			// only the copy failed to save. The draft page is then kept.
			return null;
		}
		
		// OK, message is sent and saved -- now delete the old page and go back to the Messages section
		DeletePageAction dpa = new DeletePageAction();
		// The draft is deleted only after the sent copy was saved.
		dpa.doDeleteSinglePage(page, prog, true);
		prog.showSection("data/Messages");
		
		return msg;
	}
	
	/**
	 * Wraps the content built by MailAction in a multipart/mixed message and
	 * adds a body part for each file attached to the current page.
	 */
	protected MimeMultipart getMessageContent(WebBrowserView browserPanel, String elementID)
		throws MessagingException, Exception {
		
		// Before we can create the multipart/alternative version, we have to get one
		// in place as the content for the bodyPart in the mixed message
		MimeMultipart altPart = super.getMessageContent(browserPanel, elementID);
		
		// The text/HTML alternative part is always the first part, and attachments follow in
		// document order.
		MimeMultipart mixedPart = new MimeMultipart("mixed");
		
		// now for the alternative section, put the altPart
		BodyPart plainBody = new MimeBodyPart();
		plainBody.setContent(altPart);
		mixedPart.addBodyPart(plainBody);
		
		AbstractPepperProgram prog = getProgram();
		Page page = prog.getCurrentPage();
		Document pageData = page.getPageData();
		// The page document is locked so its children are not changed while they are iterated.
		synchronized(pageData) {
			Element rootEl = pageData.getRootElement();
			if(rootEl != null) {
				// Elements indicate files to be attached
				List parts = rootEl.getChildren("messagePart");
				if(parts != null) {
					Iterator partIter = parts.iterator();
					while(partIter.hasNext()) {
						Element partEl = (Element) partIter.next();
		  			  	Element fileEl = partEl.getChild("file");
						// A messagePart without a file child adds no attachment.
						if(fileEl != null) {
							mixedPart.addBodyPart(createPartFromFileEl(fileEl));
						}
					}
				}
			}
		}
		return mixedPart;
	}
	
	/**
	 * Builds an attachment body part from a file element, using its name as the file name.
	 */
	protected MimeBodyPart createPartFromFileEl(Element fileEl) throws MessagingException, Exception {
		MimeBodyPart mbp = new MimeBodyPart();
		DataSource fds = new XMLDataSource(fileEl);
		mbp.setDataHandler(new DataHandler(fds));
		String fileName = fileEl.getChildText("name");
		// A missing or empty name leaves the part without a file name.
		if(fileName != null && !fileName.equals("")) {
			mbp.setFileName(fileName);
		}
		return mbp;
	}
	
	/**
	 * This class wraps an attachment's file element and turns it
	 * into a DataSource instance for use in a file's DataHandler.
	 */
	class XMLDataSource implements DataSource {
		private Element fileEl;
		
		public XMLDataSource(Element fileEl) {
			if(fileEl == null) {
				throw new IllegalArgumentException("fileEl must not be null");
			}
			this.fileEl = fileEl;
		}

	  /**
		* Returns the MIME type given in the file element's type child.
		*/
	  public String getContentType() {
	  	return fileEl.getChildText("type");
	  }
	  
	  /**
		* Opens a new stream on the attachment's file inside the program package.
		* Throws an IOException if the URL can't be created or opened.
		*/
	  public java.io.InputStream getInputStream() throws java.io.IOException {
		  String filePath = fileEl.getChildText("path");
		  String urlStr = "pepper://" + getProgram().getPackageId() + "/" + filePath;
		  URL fileURL = null;
		  try {
		  	fileURL = genFileURL(urlStr);
		  	return fileURL.openStream();
		  }
		  catch(Exception exc) {
		  	log.error("Couldn't create URL for attachment:" + urlStr, exc);
		  	IOException ioe = new IOException("Couldn't open attachment: " + urlStr);
		  	ioe.initCause(exc);
		  	throw ioe;
		  }
	  }
	  
	  /**
		* Returns the name given in the file element's name child.
		*/
	  public String getName() {
	  	return fileEl.getChildText("name");
	  }
	  	
	  /** 
		* Writing is not supported; always throws an IOException.
		*/
	  public java.io.OutputStream getOutputStream() throws java.io.IOException {
	  	throw new IOException("getOutputStream() not supported for XMLDataSource");
	  }
	}
	
	/**
	 * Returns the content between the <body> and </body> tags.
	 * If there is no <body> tag, just return the entire string.
	 */
	protected static String getBodyFromHTML(String html) {
		// Tags are found in a lowercased copy, so <BODY> matches too, and the text is cut from the
		// original. For example, "<BODY a=1>hi</body>" gives "hi".
		String lower = html.toLowerCase();
		int startIndex = lower.indexOf("<body");
		if(startIndex > -1) {
			int endIndex = lower.indexOf(">", startIndex);
			if(endIndex > -1) {
				// The closing tag is searched from the start of the string. Without one,
				// everything after the opening tag is returned.
				startIndex = lower.indexOf("</body");
				if(startIndex > -1) {
					return html.substring(endIndex + 1, startIndex);
				}
				return html.substring(endIndex + 1);
			}
			else {
				log.warn("<body> tag has no closing bracket");
			}
		}
		return html;
	}	
}
