/*
 * Provides a mail editor built on the base writer. Actions registered in init turn user commands
 * into page operations: checking mail starts a background thread that fetches each configured
 * account in turn, while reply and forward build a new draft page in the drafts section from the
 * displayed message's XML. Forwarding shares the attachments field between makeForwardInitData and
 * ForwardMailAction, so the init data must be built before the draft's data is extended. Attaching
 * and removing files keep the draft's messagePart/file elements in step with files copied into the
 * page's own directory under the base dir.
 */
package com.pelnono.programs.mailwriter;

import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.MimeMapper;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.actions.CommonActionHelper;
import com.pelnono.platform.program.actions.FileImporter;
import com.pelnono.platform.program.actions.ImportFilesAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.program.actions.UpdatePageAction;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.programs.writer.BaseWriter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Editor for mail messages.
 *
 */
public class MailWriter extends BaseWriter
{
   /**
    * Action names used as keys in registerAction; events with these names reach the matching
    * action objects.
    */
   public static final String ACTION_CHECK_MAIL = "CheckMail";
   public static final String ACTION_REPLY = "Reply";
   public static final String ACTION_REPLY_ALL = "ReplyAll";
   public static final String ACTION_FORWARD = "ForwardMail";
   public static final String ACTION_SEND_MAIL = "SendMail";
   public static final String ACTION_CHANGE_MAIL_SETTINGS = "ChangeMailSettings";
   public static final String ACTION_ATTACH = "Attach";
   public static final String ACTION_REMOVE_ATTACHMENT = "RemoveAttachment";
   public static final String ACTION_UPDATE_MSG_STATE = "UpdateMessageState";

   /**
    * Page and section ids are relative paths that begin with "data/"; the forward code depends on
    * that five-character prefix when it builds image URLs.
    */
   final static String INBOX_SECTION_ID = "data/Messages";
   final static String DELETED_SECTION_ID = "data/Deleted";
   final static String DRAFT_SECTION_ID = "data/Drafts";
   final static String SENT_SECTION_ID = "data/SentMessages";
   final static String SETTINGS_PAGE = "data/Settings";
   final static String MIME_MESSAGE_TEMPLATE = "design/mimemessage.xsl";
   final static String MIME_MESSAGE_TYPE = "mimemessage";

   /**
    * Keys looked up in the message catalog through getMessage, so header labels and subject
    * prefixes follow the catalog's text.
    */
   final static String NO_SETTINGS_MSG_KEY = "Message.NoSettings";
   final static String NO_SETTINGS_TITLE_KEY = "Title.NoSettings";
   final static String FROM_KEY = "Message.From";
   final static String TO_KEY = "Message.To";
   final static String CC_KEY = "Message.CC";
   final static String DATE_KEY = "Message.Date";
   final static String SUBJECT_KEY = "Message.Subject";
   final static String RE_KEY = "Message.Re";
   final static String FWD_KEY = "Message.Fwd";
   final static String BEGIN_FORWARDED_KEY = "Message.BeginForwarded";
   final static String BEGIN_REPLY_KEY = "Message.BeginReply";
   /**
    * Fixed lowercase prefixes checked next to the catalog prefixes, so a subject that already
    * starts with "re:" or "fwd:" is not prefixed a second time.
    */
   final static String RE_STR = "re:";
   final static String FWD_STR = "fwd:";
   
   static Log log = LogFactory.getLog("com.pelnono.programs.mailwriter");

   /**
    * Set to this object in the constructor; the static action classes reach program methods
    * through writer.theProg.
    */
   AbstractPepperProgram theProg = null;
   /**
    * Filled by makeForwardInitData with messagePart elements for non-image attachments, then read
    * by ForwardMailAction to add them to the new draft; each forward replaces the list.
    */
   private List attachments = null;
   
   /**
    * Created lazily on first use and then reused for each later reply or forward header.
    */
   private DateFormat dateFormat = null;   
   private DateFormat timeFormat = null;
   private DateFormat dateTimeFormat = null;
    
   public MailWriter(Integer pid)
   {
      super(pid);
      theProg = this;
   }

   /**
    * @see AbstractPepperProgram#init()
    */
   public void init(PepperProgramConfig config)
      throws PepperProgramException
   {
      // The base init runs first so that getPage and registerAction work on a configured program.
      super.init(config);

      setAllowSharing(false);

      registerAction(ACTION_CHECK_MAIL, new CheckMailAction(this));
      registerAction(ACTION_REPLY, new ReplyAction(this, false));
      registerAction(ACTION_REPLY_ALL, new ReplyAction(this, true));
      registerAction(ACTION_FORWARD, new ForwardMailAction(this));
      registerAction(ACTION_SEND_MAIL, new SendMailAction());
      // The settings page is loaded here, so SETTINGS_PAGE must exist in the data before init
      // runs.
      registerAction(ACTION_CHANGE_MAIL_SETTINGS, new UpdatePageAction(getPage(SETTINGS_PAGE, SETTINGS_PAGE)));
      // Chosen files are handed to a MailAdder, which copies them into the current draft's
      // directory and records them in the page data.
      registerAction(ACTION_ATTACH, new ImportFilesAction(this, null, null, new MailAdder(), null, 0));
      registerAction(ACTION_REMOVE_ATTACHMENT, new RemoveAttachmentAction(this));
      registerAction(ACTION_UPDATE_MSG_STATE, new UpdateMessageStateAction());
   }
    
   /**
    * Prepopulates a new draft with the sender, subject and quoted text of the original message.
    */
   private HashMap makeReplyInitData(Page page, boolean all)
   {
      // Keys are XPath-like field paths of the new draft page, and values are the text to preset
      // in each field.
      HashMap initData = new HashMap();
      Document theDoc = page.getPageData();

      // Locks the page document so other threads that also lock on it cannot change it while the
      // fields are read.
      synchronized (theDoc)
      {
         Element rootEl = theDoc.getRootElement();
         
         if (rootEl != null)
         {
            String from = rootEl.getChildText("from");
            
            // The original sender becomes the only direct recipient of the reply.
            initData.put("/page/to", from);
            
            // For reply-all the original to and cc lists are joined into the new cc; for example
            // to "a@x" and cc "b@x" give "a@x,b@x", while an empty cc with to "a@x" gives "a@x".
            if (all)
            {
               String to = rootEl.getChildText("to");
               String cc = rootEl.getChildText("cc");
               
               if (to.length() != 0 && cc.length() != 0)
               {
                  cc = to + "," + cc;
               }
               else if (to.length() != 0)
               {
                  cc = to;
               }
               
               initData.put("/page/cc", cc);
            }
            
            String subject = rootEl.getChildText("subject");
            
            String reMsg = getMessage(RE_KEY);

            // only prepend 're:' if it's not already there
            String temp = subject.toLowerCase().trim();
                        
            // Example: subject "Re: hello" lowercases to "re: hello", which starts with "re:", so
            // it is kept as is; "hello" becomes the catalog prefix plus "hello".
            if (!temp.startsWith(reMsg) && !temp.startsWith(RE_STR))
            {
               subject = reMsg + subject;
            }
            
            initData.put("/page/subject", subject);
            
            StringBuffer newBodyBuf = new StringBuffer("<html><head></head><body>");

            String sentDateStr = rootEl.getChildText("sentDate");
            
            if (dateFormat == null)
            {
               dateFormat = DateFormat.getDateInstance();
            }
            
            // sentDate holds milliseconds since the epoch as text; date and time are formatted
            // separately to fill separate slots of the reply banner.
            String sentDate = dateFormat.format(new Date(Long.parseLong(sentDateStr)));
            
            if (timeFormat == null)
            {
               timeFormat = DateFormat.getTimeInstance();
            }
               
            String sentTime = timeFormat.format(new Date(Long.parseLong(sentDateStr)));
            
            // escape the angle brackets around addresses, as appendHeader does
            String replyMsg = getMessageCatalog().getMessage(BEGIN_REPLY_KEY, sentDate, sentTime,
               StringUtils.replace(StringUtils.replace(from, "<", "&lt;"), ">", "&gt;"));
            
            String linePrefix = "<br>";
            
            // Three leading breaks leave blank lines above the quote for the user to type the
            // reply.
            newBodyBuf.append(linePrefix + linePrefix + linePrefix + replyMsg);
            
            newBodyBuf.append(linePrefix);
            newBodyBuf.append("<blockquote>");

            // No page id and no list are passed, so file parts are skipped and images are stripped
            // from quoted HTML.
            newBodyBuf.append(getBodyForForwardOrReply(rootEl, linePrefix, null, null));
             
            newBodyBuf.append("" + "</blockquote>" + "</body></html>");
            
            initData.put("/page/messagePart/contentHTML", newBodyBuf.toString());
         }
      } // end synchronized (theDoc)
      
      return initData;
   }
    
   /**
    * Forwarded attachments get copied to the draft page's directory and collected in
    * the attachments list so they can be added to the draft page's data.
    */
   private HashMap makeForwardInitData(Page page, String pageID)
   {
      HashMap initData = new HashMap();
      
      // A new list is made on every call, so attachments from an earlier forward are not carried
      // into this draft.
      attachments = new ArrayList();

      Document theDoc = page.getPageData();

      synchronized (theDoc)
      {
         Element rootEl = theDoc.getRootElement();
         
         if (rootEl != null)
         {
            String subject = rootEl.getChildText("subject");

            String fwdMsg = getMessage(FWD_KEY);

            // only prepend 'fwd:' if it's not already there
            String temp = subject.toLowerCase().trim();
 
            // Same prefix test as for replies, using the forward prefix and "fwd:".
            if (!temp.startsWith(fwdMsg) && !temp.startsWith(FWD_STR))
            {
               subject = fwdMsg + subject;
            }

            initData.put("/page/subject", subject);

            StringBuffer newBodyBuf = new StringBuffer("<html><head></head><body>");
            
            fwdMsg = getMessage(BEGIN_FORWARDED_KEY);
            
            String linePrefix = "<br>";
            
            newBodyBuf.append(linePrefix + linePrefix + linePrefix + fwdMsg + linePrefix);
            
            // Writes a from/date/to/cc/subject block like the one a mail client shows above
            // forwarded text.
            appendHeader(rootEl, newBodyBuf, linePrefix);
            
            newBodyBuf.append(linePrefix);

            // Passing the draft's page id and the list makes file parts be copied into the draft's
            // directory instead of being skipped.
            newBodyBuf.append(getBodyForForwardOrReply(rootEl, linePrefix, pageID, attachments));
            
            newBodyBuf.append("" + "" + "</body></html>");

            initData.put("/page/messagePart/contentHTML", newBodyBuf.toString());
         }
      } // end synchronized (theDoc)
      return initData;
   }
   
   /**
    * Builds one line per header field, each led by linePrefix with its catalog label in bold; a
    * null root adds nothing.
    */
   protected void appendHeader(Element rootEl, StringBuffer newBodyBuf, String linePrefix)
   {
      if (rootEl == null)
      {
         return;
      }
      
      String from = rootEl.getChildText("from");
      
      // escape the angle brackets around addresses
      from = StringUtils.replace(from, "<", "&lt;");
      from = StringUtils.replace(from, ">", "&gt;");
      
      String fromMsg = getMessage(FROM_KEY);
      
      newBodyBuf.append(linePrefix + "<b>" + fromMsg + "</b>" + from);
      
      String sentDateStr = rootEl.getChildText("sentDate");
      
      String dateMsg = getMessage(DATE_KEY);
      
      if (dateTimeFormat == null)
      {
         dateTimeFormat = DateFormat.getDateTimeInstance();
      }
      
      // sentDate is parsed as epoch milliseconds and shown with date and time together, unlike the
      // reply banner.
      String sentDate = dateTimeFormat.format(new Date(Long.parseLong(sentDateStr)));
      
      newBodyBuf.append(linePrefix + "<b>" + dateMsg + "</b>" + sentDate);
      
      String to = rootEl.getChildText("to");
      
      to = StringUtils.replace(to, "<", "&lt;");
      to = StringUtils.replace(to, ">", "&gt;");
      
      String toMsg = getMessage(TO_KEY);
      
      newBodyBuf.append(linePrefix + "<b>" + toMsg + "</b>" + to);
      
      String cc = rootEl.getChildText("cc");
      
      // The cc line appears only when the message has a non-empty cc.
      if (cc != null && !cc.equals(""))
      {
         cc = StringUtils.replace(cc, "<", "&lt;");
         cc = StringUtils.replace(cc, ">", "&gt;");
         
         String ccMsg = getMessage(CC_KEY);
         
         newBodyBuf.append(linePrefix + "<b>" + ccMsg + "</b>" + cc);
      }
      
      String subject = rootEl.getChildText("subject");
      
      String subjectMsg = getMessage(SUBJECT_KEY);
      
      newBodyBuf.append(linePrefix + "<b>" + subjectMsg + "</b>" + subject);
   }
   
   /**
    * Walks each messagePart child of the message and converts its content to HTML for a new draft.
    * A null list means a reply: file parts are ignored and images removed. A list (which needs a
    * page id) means a forward: files are copied into the draft's directory, images become inline
    * img tags and other files are added to the list as new messagePart elements.
    */
   protected String getBodyForForwardOrReply(Element rootEl, String linePrefix, String pageID, List attachments)
   {
      if (attachments != null && pageID == null)
      {
         throw new IllegalArgumentException("pageID must not be null when including attachments");
      }
      
      StringBuffer retBuf = new StringBuffer();
        
      List messageBodyEls = rootEl.getChildren("messagePart");
        
      // if there are attachments, we need to copy them to the draft page the user's working on.     
      Iterator bodyIter = messageBodyEls.iterator();
         
      while (bodyIter.hasNext())
      {
         Element bodyEl = (Element)bodyIter.next();
            
         List contentEls = bodyEl.getChildren();
            
         Iterator contentIter = contentEls.iterator();
            
         while (contentIter.hasNext())
         {
            Element contentEl = (Element)contentIter.next();
                
            String contentName = contentEl.getName();
                
            if (contentName.equals("contentText"))
            {
               String plainText = contentEl.getTextTrim();
               
               // escape the text's markup characters, as the header lines do
               plainText = StringUtils.replace(plainText, "&", "&amp;");
               // The ampersand is replaced first so that the entities made for angle brackets are
               // not escaped again; "a<b & c" becomes "a&lt;b &amp; c".
               plainText = StringUtils.replace(plainText, "<", "&lt;");
               plainText = StringUtils.replace(plainText, ">", "&gt;");
                    
               retBuf.append(linePrefix);
               
               // turn literal new lines into line breaks.
               String formattedText = StringUtils.replace(plainText, "\n", linePrefix);
               
               retBuf.append(formattedText);
            }
            else if (contentName.equals("contentHTML"))
            {
               String htmlText = contentEl.getText();
                    
               if (attachments == null)
               {
                  // we won't be putting the attachments separately in the draft so strip out the images.
                  htmlText = stripImages(htmlText);
               }
               
               retBuf.append(htmlText);
            }
            else if (contentName.equals("file") && attachments != null)
            {
               String fileName = contentEl.getChildText("name");
               // Path stored in the draft's data, relative to the base dir, as the attach code
               // also writes it.
               String destFilePath = pageID + "/" + fileName;
               File destDir = new File(getBaseDir(), pageID);
               File destFile = new File(destDir, fileName);
               
               // A name such as "../x" resolves outside the draft's directory, so that part is
               // logged and skipped without copying anything.
               if (!isInsideDir(destDir, destFile))
               {
                  log.error("Attachment name points outside the page directory: " + fileName);
                  continue;
               }
               
               String srcFilePath = contentEl.getChildText("path");
               File srcFile = new File(getBaseDir(), srcFilePath);
               
               FileUtils.copyFile(srcFile, destFile, false);
 
               String type = contentEl.getChildText("type");
               
               // images are shown inline; the URL drops the leading "data/" of the page id.
               if (type.startsWith("image"))
               {
                 // substring(5) removes "data/"; for page id "data/123" and file "pic.png" the URL
                 // is "123/pic.png".
                 String imgUrl = pageID.substring(5);
                 imgUrl += "/" + fileName;
                 
                 retBuf.append("<div><img src=\"" + imgUrl + "\"></div>");
               }
               else
               {
                  // copy the <file> element to the document and change the path.
                  Element attachElt = (Element)contentEl.clone();
                  
                  Element pathElt = attachElt.getChild("path");
                  
                  pathElt.setText(destFilePath);
                  
                  Element attachPartElt = new Element("messagePart");
                  
                  attachPartElt.addContent(attachElt); 
               
                  attachments.add(attachPartElt);
               }
            }
         } // end while (content element iterator)
      } // end while (bodyIter.hasNext())
      
      return retBuf.toString();
   }
   
   /**
    * Compares canonical paths, which resolve ".." and links, and adds a trailing separator so that
    * "/base/page12" does not count as inside "/base/page1". Any I/O error makes it answer false.
    */
   private static boolean isInsideDir(File dir, File file)
   {
      try
      {
         String dirPath = dir.getCanonicalPath();
         
         if (!dirPath.endsWith(File.separator))
         {
            dirPath += File.separator;
         }
         
         return file.getCanonicalPath().startsWith(dirPath);
      }
      catch (IOException e)
      {
         return false;
      }
   }
   
   /**
    * Removes each "<img" tag up to its next ">", ignoring case, and keeps the rest. Example:
    * "a<IMG src=x>b" finds the tag at 1, appends "a", finds ">" at 11 and continues from 12,
    * giving "ab". If a tag has no closing bracket, the whole input is returned unchanged.
    */
   protected String stripImages(String html)
   {
      StringBuffer buf = new StringBuffer();
      
      String lookfor = "<img";
      
      // Searching a lowercased copy matches any case of the tag, while the substrings still come
      // from the original text, so its case is kept.
      String lower = html.toLowerCase();
      
      int index, start = 0;
      
      index = lower.indexOf(lookfor);
      
      while (index > -1)
      {
         // append the portion up to the image.
         buf.append(html.substring(start, index));
         
         // increment start so that we don't try to parse this string again.
         start = index + lookfor.length();
         
         index = lower.indexOf(">", start);
         
         if (index > -1)
         {
            start = index + 1;
         }
         else
         {
            log.error("couldn't find closing bracket in string " + html);
            return html;
         }
         
         index = lower.indexOf(lookfor, start);
      }
      
      buf.append(html.substring(start));
      
      return buf.toString();
   }
   
   public void saveData(boolean fromDirty)
      throws Exception
   {
      // for the user prefs, when they hit Done, send the fields back to Java since they're done editing the page.
      if (getCurrentPage().getId().equals(SETTINGS_PAGE))
      {
         try
         {
            // The settings page's script is asked to send its fields back before the base save
            // writes the page; a failure is logged and the save still goes on.
            JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();

            js.call("changeSettings");   
         }
         catch (Exception e)
         {
            log.error("Couldn't save data", e);
         } 
      }
      
      // Always runs, so pages other than settings are saved as usual.
      super.saveData(fromDirty);
   }
   
   /** 
    * Marks a message as read when it is displayed.
    */
   public void pageDisplayed(PageChangeEvent event)
   {
      super.pageDisplayed(event);
      
      Page page = event.getPage();
      
      // Only pages of the mime message type carry the state element that updateState needs.
      if (page.getType().equals(MIME_MESSAGE_TYPE))
      {
         updateState(page, "read");
      }
   }
   
   /**
    * Sets the text of the page's state element and saves only when it changed, so showing an
    * already-read message writes nothing. The save and the index update happen outside the lock on
    * the page data.
    */
   public void updateState(Page page, String newState)
   {
      Document pageData = page.getPageData();

      boolean needSave = false;
      
      synchronized (pageData)
      {
         Element rootEl = pageData.getRootElement();
         
         Element stateEl = rootEl.getChild("state");
         
         String text = stateEl.getText();
         
         if (!text.equals(newState))
         {
            stateEl.setText(newState);
            
            needSave = true;
         }
      }
      
      if (needSave)
      {
         try
         {
            page.save();
            
            // update the index so the new state is picked up.
            getPageMgr().modify(page, false);
         }
         catch (Exception e)
         {
            log.error("Error updating message state", e);
         }
      }
   }

   /**
    * Reloads the account list each time, so changed settings take effect without a restart.
    */
   public static class CheckMailAction extends ProgramAbstractAction
   {
      final MailWriter writer;

      public CheckMailAction(MailWriter writer)
      {
         this.writer = writer;
      }

      public void actionPerformed(ActionEvent event)
      {
         MailAccounts.reload();

         // With no accounts the user is shown a notice and nothing is fetched.
         if (MailAccounts.size() == 0)
         {
            CommonActionHelper.showInfoMessage(writer.theProg, 
                                               writer.theProg.getMessage(NO_SETTINGS_MSG_KEY),
                                               writer.theProg.getMessage(NO_SETTINGS_TITLE_KEY));
         }
         else
         {
            // Fetching runs off the calling thread; inside it the accounts are fetched one after
            // another, each retriever run to completion before the next starts.
            Thread t = new Thread(new Runnable() 
               {
                  public void run() 
                  {
                     // The count is read again inside the thread, when the loop begins.
                     int n = MailAccounts.size();

                     for (int i = 0; i < n; i++)
                     {
                        MailRetriever retriever = new MailRetriever(writer.theProg, MailAccounts.getAccount(i));
                        retriever.run();
                     }
                  }
               });
            t.start();
         }
      }
   }

   /**
    * One class serves reply and reply-all; the flag chosen at registration decides whether the
    * original to and cc lists are copied into the new cc.
    */
   public static class ReplyAction extends ProgramAbstractAction
   {
      private boolean all = false;
      private final MailWriter writer;

      public ReplyAction(MailWriter writer, boolean all)
      {
         this.writer = writer;
         this.all = all;
      }
      
      public void actionPerformed(ActionEvent event)
      {
         // Unsaved edits are saved first; if saving fails no draft is created.
         if (writer.theProg.saveDataHandleErrors())
         {
            try
            {
               Page page = null;
               
               // An event that carries a page id replies to that page, found through its section;
               // otherwise the page on screen is used.
               if (event instanceof ActionEventWithParams)
               {
                  ActionEventWithParams evt = 
                     (ActionEventWithParams)event;
                  String pageID = evt.getParam();
                  
                  page = writer.theProg.getPage(pageID, 
                                 writer.theProg.getSectionForPage(pageID).getId());
               }
               else
               {
                  page = writer.theProg.getCurrentPage();
               }
               
               StringBuffer buffer = new StringBuffer();
               // The draft's id is "data/" plus the current time in milliseconds, which also names
               // its attachment directory.
               String pageID = buffer.append("data/").append(System.currentTimeMillis()).toString();
               
               writer.theProg.createNewPage(
                  DRAFT_SECTION_ID,
                  pageID,
                  "",
                  "default",
                  writer.makeReplyInitData(page, all),
                  true);
            }
            catch (Exception e) 
            {
               log.error("Exception creating new page", e);
            }
         }
      }
   }

   /**
    * Creates a draft that quotes the original message and carries its attachments.
    */
   public static class ForwardMailAction extends ProgramAbstractAction
   {
      private final MailWriter writer;

      public ForwardMailAction(MailWriter writer)
      {
         this.writer = writer;
      }

      public void actionPerformed(ActionEvent event)
      {
         if (writer.theProg.saveDataHandleErrors())
         {
            try
            {
               Page page = null;
               
               if (event instanceof ActionEventWithParams)
               {
                  ActionEventWithParams evt = (ActionEventWithParams)event;
                  String pageID = evt.getParam();
                  
                  page = writer.theProg.getPage(pageID, 
                                 writer.theProg.getSectionForPage(pageID).getId());
               }
               else
               {
                  page = writer.theProg.getCurrentPage();
               }
               
               StringBuffer buffer = new StringBuffer();
               String pageID = buffer.append("data/").append(System.currentTimeMillis()).toString();
               
               // makeForwardInitData runs as an argument, before createNewPage, so the attachment
               // files are already copied into the draft's directory and the attachments field is
               // filled when the page is made.
               Page newPage = writer.theProg.createNewPage(
                  DRAFT_SECTION_ID,
                  pageID,
                  "",
                  "default",
                  writer.makeForwardInitData(page, pageID),
                  true);
               
               if (writer.attachments != null)
               {
                  Document pageData = newPage.getPageData();
                  
                  synchronized (pageData)
                  {
                     Element rootEl = pageData.getRootElement();
                     // Adds the collected messagePart elements to the new page's root, the same
                     // shape MailAdder produces.
                     rootEl.addContent(writer.attachments); 
                  }
               }
               
               // persist the new page together with its attachments.
               newPage.save();
            }
            catch (Exception e) 
            {
               log.error("Exception creating new page", e);
            }
         }
      }
   }

   /**
    * Expects an event whose first parameter is the file name; it drops the matching messagePart
    * from the current page, saves and refreshes, then deletes the file and, if left empty, the
    * page's directory.
    */
   public static class RemoveAttachmentAction extends ProgramAbstractAction
   {
      private final MailWriter writer;

      public RemoveAttachmentAction(MailWriter writer)
      {
         this.writer = writer;
      }

      public void actionPerformed(ActionEvent event)
      {
         AbstractPepperProgram prog = getProgram();

         Page currPage = prog.getCurrentPage();

         if (!(event instanceof ActionEventWithParams))
         {
            log.error("ActionEvent wasn't an ActionEventWithParams");
            return;
         }

         ActionEventWithParams aep = (ActionEventWithParams)event;

         String[] params = aep.getParamArray();

         if (params.length == 0)
         {
            log.error("Event must include name of attachment to remove");
            return;
         }

         String attachName = params[0];

         try
         {
            // Saves pending edits first so that the page data searched below holds the user's
            // latest changes.
            writer.saveData();
         }
         catch (Exception e)
         {
            log.error("Couldn't save page", e);
            return;
         }

         Document pageData = currPage.getPageData();

         synchronized (pageData)
         {
            // quote the name with a character it doesn't contain so it can't break the expression.
            String quote = attachName.indexOf('\'') < 0 ? "'" : "\"";
            // Example: for "it's.txt" the name contains an apostrophe, so double quotes are used:
            // page/messagePart[file/name="it's.txt"].
            String xpath = "page/messagePart[file/name=" + quote + attachName + quote + "]";
            Element attachment = (Element)JDOMUtils.getNode(pageData, xpath);
            
            // When no part matches, the data is left as it was but the page is still saved and
            // refreshed.
            if (attachment != null)
            {
               attachment.detach();
            }
         }

         try
         {
            currPage.save();
            writer.refreshCurrentPage();
         }
         catch (Exception e)
         {
            log.error("Error adding attachment to page", e);
         }

         // now remove the attachment from the page directory.
         String pageID = currPage.getId();
         String attachDirName = pageID + File.separator;
         File attachDir = new File(currPage.getBaseDir(), attachDirName);
         
         File attachFile = new File(attachDir, attachName);
         
         // The directory check comes before any delete, so a name that resolves elsewhere removes
         // no file.
         if (!isInsideDir(attachDir, attachFile))
         {
            log.error("Attachment name points outside the page directory: " + attachName);
            return;
         }
         
         if (!attachFile.delete())
         {
            // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
            attachFile.deleteOnExit();
         }
         // if the directory is now empty, delete it.
         String[] contents = attachDir.list();
         
         // list returns null when the path is not a readable directory; that case is treated like
         // an empty directory.
         if (contents == null || contents.length == 0)
         {
            attachDir.delete();
         }
      }
   }

   /**
    * Non-static, so it uses the enclosing writer's current page, base dir, saveData and refresh.
    */
   public class MailAdder implements FileImporter
   {
      private File[] files;

      public void MailAdder()
      {
      }

      public void setFileArray(File[] files)
      {
         this.files = files;
      }

      /**
       * The list is turned into an array so that run only deals with one form of input.
       */
      public void setFileList(List files)
      {
         this.files = (File[])files.toArray(new File[files.size()]);
      }


      public void run()
      {
         // An empty selection does nothing, not even a save.
         if (files.length == 0)
         {
            return;
         }

         Page currPage = getCurrentPage();

         try
         {
            // Saves first so that the page data the new parts are added to includes the user's
            // edits.
            saveData();
         }
         catch (Exception e)
         {
            log.error("Couldn't save page", e);
            return;
         }

         String pageID = currPage.getId();
         String dataDirPath = getBaseDir() + File.separator + pageID;

         List eltList = new ArrayList();

         for (int i = 0; i < files.length; i++)
         {
            File srcFile = files[i];
            // Each file keeps its own name in the page's directory, which is the name
            // RemoveAttachmentAction later looks up.
            File destFile = new File(dataDirPath, srcFile.getName());

            FileUtils.copyFile(srcFile, destFile, false);

            // Builds file with name, path, size and type children, the shape that forwarding and
            // RemoveAttachmentAction's XPath expect.
            Element fileElt = new Element("file");
            Element nameElement = new Element("name");
            nameElement.addContent(destFile.getName());
            fileElt.addContent(nameElement);
            Element pathElement = new Element("path");
            pathElement.addContent(pageID + "/" + destFile.getName());
            fileElt.addContent(pathElement);
            Element sizeElement = new Element("size");
            // Size is read from the copied file, so it reflects what ended up in the page
            // directory.
            sizeElement.addContent(String.valueOf(destFile.length()));
            fileElt.addContent(sizeElement);

            String contentType = MimeMapper.lookupContentType(destFile);
            Element typeElement = new Element("type");
            typeElement.addContent(contentType);
            fileElt.addContent(typeElement);
            
            Element partElt = new Element("messagePart");
            partElt.addContent(fileElt);
            
            eltList.add(partElt);
         }

         Document pageData = currPage.getPageData();

         synchronized (pageData)
         {
            Element rootEl = pageData.getRootElement();
            // All parts are added at once under the lock, after the copies, so the page data never
            // lists only some of the files.
            rootEl.addContent(eltList); 
         }

         try
         {
            currPage.save();
            refreshCurrentPage();
         }
         catch (Exception e)
         {
            log.error("Error adding attachment to page", e);
         }
      }
   }
}
