// Stand-in for the host platform's send-mail action: builds a message from the current (draft)
// page and sends it over the SMTP server of the mail settings. The fired param names the edited
// element; the browser is not rebuilt, so the page's data stands for the edited DOM: the body is
// the HTML text of the page element of that name (e.g. "contentHTML"), and to, cc, bcc and
// subject are the page's children of those names. The sender is the settings' name and address.
// Pictures the body shows from the page's folder (<img src="<relative path>">) are sent inline.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.MimeMapper;
import com.pelnono.platform.util.Env;

public class MailAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent e) {
        sendMessage(e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParam() : null);
    }

    /** Sends the current page; returns the message sent, or null (the error is shown). */
    protected MimeMessage sendMessage(String elementID) {
        AbstractPepperProgram prog = getProgram();
        try {
            prog.saveData();
            Element page = prog.getCurrentPage().getPageData().getRootElement();
            MailAccounts.reload();
            MailUtils.validateAddress(MailAccounts.getDefaultLocalAddress());
            Session session = MailUtils.createDefaultSMTPSession();
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(MailAccounts.getDefaultLocalAddress(), MailAccounts.getLocalName()));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Objects.toString(page.getChildText("to"), "")));
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(Objects.toString(page.getChildText("cc"), "")));
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(Objects.toString(page.getChildText("bcc"), "")));
            msg.setSubject(page.getChildText("subject"), "UTF-8");
            msg.setSentDate(new Date());
            msg.setContent(getMessageContent(prog.getActiveBrowserContainer().getActiveView(), elementID));
            MailUtils.sendMessage(session, msg);
            prog.writeStatus("Message sent to " + page.getChildText("to"));
            return msg;
        } catch (Exception ex) {
            log.error("Cannot send the message", ex);
            CommonActionHelper.showMessage(prog, "Cannot send the message: " + ex.getMessage(), "Mail", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /** The edited element's HTML as a multipart/alternative of plain text and HTML; the pictures
     *  the HTML shows from the page's folder go with it as inline (related) parts. */
    protected MimeMultipart getMessageContent(WebBrowserView browserPanel, String elementID)
            throws MessagingException, Exception {
        Page page = getProgram().getCurrentPage();
        Iterator it = page.getPageData().getDescendants(new ElementFilter(elementID));
        String html = it.hasNext() ? ((Element) it.next()).getText() : "";
        MimeBodyPart text = new MimeBodyPart();
        text.setText(html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</blockquote>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&").trim(), "UTF-8");
        MimeBodyPart htmlPart = new MimeBodyPart();
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(htmlPart);
        Matcher img = Pattern.compile("(?i)(<img\\s[^>]*src=\")([^\":]+)\"").matcher(html);
        StringBuffer cidHtml = new StringBuffer();
        while (img.find()) {
            File file = new File(page.getFile().getParentFile(), img.group(2));
            if (!file.isFile()) continue;
            MimeBodyPart picture = new MimeBodyPart();
            picture.attachFile(file, MimeMapper.lookupContentType(file), null);
            picture.setDisposition(Part.INLINE);
            String cid = "part" + related.getCount() + "." + System.currentTimeMillis() + "@pepper";
            picture.setContentID("<" + cid + ">");
            related.addBodyPart(picture);
            img.appendReplacement(cidHtml, Matcher.quoteReplacement(img.group(1) + "cid:" + cid + "\""));
        }
        img.appendTail(cidHtml);
        htmlPart.setContent(cidHtml.toString(), "text/html; charset=UTF-8");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        if (related.getCount() > 1) {
            htmlPart = new MimeBodyPart();
            htmlPart.setContent(related);
        }
        alternative.addBodyPart(htmlPart);
        return alternative;
    }

    /** pepper://<packageId>/<path> as a file URL into that program's base dir. */
    public URL genFileURL(String url) throws MalformedURLException {
        String rest = url.substring("pepper://".length());
        int slash = rest.indexOf('/');
        return Env.makeThePepperURL(rest.substring(slash + 1), null, rest.substring(0, slash), false);
    }
}
