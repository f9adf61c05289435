/*
 * Runs the mail writer against an in-process GreenMail server that offers SMTP, POP3 and IMAP on
 * free ports, with users alice and bob. Tests either deliver sample .eml files over SMTP and fetch
 * them with CheckMail or MailRetriever, or make message pages straight from a parsed MimeMessage
 * through createNewPage. Replies, forwards and attachments then work on draft pages, and results
 * are read from the page XML, the files under the base directory, the shell status and the
 * messages the server received. Each test quits the host and stops the server afterwards.
 */
package com.pelnono.programs.mailwriter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.actions.ImportFilesAction;

public class MailWriterTest {
    private static final String[] SAMPLES = { "1-plain", "2-html", "3-enriched", "4-attachment", "5-embedded" };
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private GreenMail mail;
    private PepperHost host;
    private MailWriter writer;

    @Before public void start() throws Exception {
        // dynamicPort picks free ports, so configure reads the actual ports back from the server.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
        mail.setUser("alice@localhost", "alice", "secret");
        mail.setUser("bob@localhost", "bob", "secret");
        host = new PepperHost(new File("src/main/package/mail"), tmp.newFolder("mail"), new PrintStream(out, true));
        writer = (MailWriter) host.getProgram();
    }
    @After public void stop() {
        host.execute("quit");
        mail.stop();
    }

    private void configure(String alicePassword) {
        // account[1] is alice's POP3 account and account[2] bob's IMAP one; these positions count
        // from one, while getAccount counts from zero, as the retriever test shows with
        // getAccount(0) for alice. MailAccounts is reloaded so its accounts follow the settings
        // just written.
        host.execute("ChangeMailSettings name=Alice address=alice@localhost smtpPort=" + mail.getSmtp().getPort()
                + " account[1]/port=" + mail.getPop3().getPort() + " account[1]/username=alice account[1]/password=" + alicePassword
                + " account[2]/port=" + mail.getImap().getPort() + " account[2]/username=bob account[2]/password=secret");
        MailAccounts.reload();
    }
    private void deliver(String sample, String to) throws Exception {
        // The sample is parsed and sent to every address in the comma-separated list, each
        // recipient getting its own copy on the server.
        Transport.send(new MimeMessage(mail.getSmtp().createSession(), getClass().getResourceAsStream("/mail/" + sample + ".eml")),
                InternetAddress.parse(to));
    }
    /** A message page made from a sample, as MailRetriever makes it. */
    private String message(String sample) throws Exception {
        return message(sample, new MimeMessage(null, getClass().getResourceAsStream("/mail/" + sample + ".eml")));
    }
    private String message(String name, MimeMessage m) throws Exception {
        // The page id is data/ plus the name, which is why tests strip the first five characters
        // to get image paths.
        writer.createNewPage("data/Messages", "data/" + name, "", "mimemessage", m, false, false);
        return "data/" + name;
    }
    private static MimeBodyPart part(String content, String type, String fileName) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
        if (fileName != null) p.setFileName(fileName);
        return p;
    }
    private Element current() {
        return writer.getCurrentPage().getPageData().getRootElement();
    }
    private String xml(String pageId) {
        return new XMLOutputter().outputString(writer.getPage(pageId).getPageData());
    }
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 300 polls of 50 ms, about 15 s, then fails the test if the condition still
        // does not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
    private String pageWithSubject(String subject) {
        // Message pages are named by their subject, so a page is found by comparing names.
        for (Page p : writer.getSection("data/Messages").getPages()) {
            if (subject.equals(p.getName())) return p.getId();
        }
        throw new AssertionError("no page " + subject);
    }

    /** New messages of a POP3 and an IMAP account become mimemessage pages of every kind. */
    @Test public void checkMailMakesAPagePerNewMessage() throws Exception {
        configure("secret");
        for (String s : SAMPLES) deliver(s, "alice@localhost, bob@localhost");
        host.execute("CheckMail");
        // Five samples to two accounts make ten pages; the empty status is awaited too, so
        // retrieval has finished reporting before the checks.
        await(() -> writer.getSection("data/Messages").getPages().size() == 10 && host.getShell().getLastStatus().isEmpty());
        // POP3 fetching removed alice's five copies from the server while IMAP left bob's, so five
        // of the ten remain.
        assertEquals("POP3 mail left the server, IMAP mail stayed", 5, mail.getReceivedMessages().length);

        assertTrue(xml(pageWithSubject("Plain hello")).contains("<contentText><![CDATA[Hello Alice,\na plain text message.]]>"));
        String html = pageWithSubject("HTML with a picture");
        // html.substring(5) drops the data/ prefix: the image reference points into the page's own
        // folder, and the picture itself is stored there under the base directory.
        assertTrue(xml(html).contains("<p>Hello in <b>HTML</b></p><img src=\"" + html.substring(5) + "/logo.png\">"));
        assertTrue(new File(writer.getBaseDirPath(), html + "/logo.png").exists());
        assertTrue(xml(pageWithSubject("Enriched text")).contains("This is <b>bold</b> and <i>italic</i>, one line.<br>A new"));
        String report = pageWithSubject("A report");
        assertTrue(xml(report).contains("<path>" + report + "/report.pdf</path>"));
        assertTrue(new File(writer.getBaseDirPath(), report + "/report.pdf").exists());
        // The embedded message keeps its own header block, with the address escaped in the XML.
        String embedded = xml(pageWithSubject("Fwd: The first mail"));
        assertTrue(embedded.contains("<header>") && embedded.contains("<from>Eve Early &lt;eve@localhost&gt;</from>"));
        assertTrue(embedded.contains("The embedded text."));
    }

    /** With no account set up, CheckMail shows the info message. */
    @Test public void checkMailWithoutAccountSaysSo() {
        host.execute("CheckMail");
        assertTrue(host.getShell().getLastStatus().endsWith(writer.getMessage("Message.NoSettings")));
    }

    /** Reply and Reply all make a draft with the sender, the Re: subject and the quoted body. */
    @Test public void replyMakesAQuotedDraft() throws Exception {
        String id = message("1-plain");
        host.execute("Reply " + id);
        assertEquals("data/Drafts", writer.getCurrentSectionId());
        // Reply addresses the sender and sets no cc; Reply all adds the other recipients to cc as
        // a comma-joined list without spaces.
        assertEquals("Carol Sender <carol@localhost>", current().getChildText("to"));
        assertNull(current().getChild("cc"));
        assertEquals("Re: Plain hello", current().getChildText("subject"));
        String body = current().getChild("messagePart").getChildText("contentHTML");
        // The quoted plain text becomes HTML: line breaks turn into br tags and the sender's
        // address is escaped.
        assertTrue(body.contains("Carol Sender &lt;carol@localhost&gt; wrote:<br><blockquote><br>Hello Alice,<br>a plain text message.</blockquote>"));

        host.execute("ReplyAll " + id);
        assertEquals("alice@localhost,dave@localhost", current().getChildText("cc"));
    }

    /** Forward makes a draft with the header block, the body and a copy of the attachments. */
    @Test public void forwardCopiesHeaderBodyAndAttachments() throws Exception {
        host.execute("ForwardMail " + message("4-attachment"));
        String draft = writer.getCurrentPage().getId();
        assertEquals("Fwd: A report", current().getChildText("subject"));
        String body = current().getChild("messagePart").getChildText("contentHTML");
        assertTrue(body.contains("Begin forwarded message:<br><br><b>From: </b>Carol Sender &lt;carol@localhost&gt;"));
        assertTrue(body.contains("<b>Subject: </b>A report<br><br>The report is attached."));
        // The attachment is the second messagePart, its file copied into the draft's own folder.
        assertEquals(draft + "/report.pdf", ((Element) current().getChildren("messagePart").get(1)).getChild("file").getChildText("path"));
        assertTrue(new File(writer.getBaseDirPath(), draft + "/report.pdf").exists());
    }

    /** Files attach to a draft and come off it again, folder and all. */
    @Test public void attachAndRemoveAttachment() throws Exception {
        host.execute("Reply " + message("1-plain"));
        String draft = writer.getCurrentPage().getId();
        File notes = tmp.newFile("notes.txt");
        // Attach imports in the background, so the test joins the last import before reading the
        // new messagePart.
        host.execute("Attach " + notes);
        ((ImportFilesAction) writer.getAction("Attach")).getLastImport().join();
        Element file = ((Element) current().getChildren("messagePart").get(1)).getChild("file");
        assertEquals(draft + "/notes.txt", file.getChildText("path"));
        assertEquals("text/plain", file.getChildText("type"));
        assertTrue(new File(writer.getBaseDirPath(), draft + "/notes.txt").exists());

        host.execute("RemoveAttachment notes.txt");
        assertEquals(1, current().getChildren("messagePart").size());
        // Removing the only attachment also removes the draft's folder.
        assertFalse(new File(writer.getBaseDirPath(), draft).exists());
    }

    /** A draft goes out over SMTP with its attachment, a copy lands in Sent, the draft is gone. */
    @Test public void sendMailSendsFilesAndDeletesTheDraft() throws Exception {
        configure("secret");
        host.execute("Reply " + message("1-plain"));
        Page draft = writer.getCurrentPage();
        host.execute("Attach " + tmp.newFile("notes.txt"));
        ((ImportFilesAction) writer.getAction("Attach")).getLastImport().join();
        // The cc makes the server receive two copies, one for the To address and one for bob.
        host.execute("edit cc=bob@localhost");
        host.execute("SendMail contentHTML");

        MimeMessage sent = mail.getReceivedMessagesForDomain("localhost")[0];
        assertEquals("Re: Plain hello", sent.getSubject());
        assertEquals("Alice <alice@localhost>", sent.getFrom()[0].toString());
        assertEquals(2, mail.getReceivedMessages().length);
        // The sent message is mixed: its first part holds the text parts, the first of which
        // carries the quoted reply, and its second part is the attachment.
        Multipart mixed = (Multipart) sent.getContent();
        assertTrue(((Multipart) mixed.getBodyPart(0).getContent()).getBodyPart(0).getContent().toString()
                .contains("Carol Sender <carol@localhost> wrote:"));
        assertEquals("notes.txt", ((MimeBodyPart) mixed.getBodyPart(1)).getFileName());

        // After sending, a copy is in SentMessages, the draft page and its file are gone and the
        // view is back in Messages.
        assertEquals(1, writer.getSection("data/SentMessages").getPages().size());
        assertTrue(writer.getSection("data/Drafts").getPages().isEmpty());
        assertFalse(draft.getFile().exists());
        assertEquals("data/Messages", writer.getCurrentSectionId());
    }

    /** A displayed message becomes read, in its page and in the index; any state can be set. */
    @Test public void displayedMessagesBecomeRead() throws Exception {
        String id = message("1-plain");
        // A newly made message page is new; showing it marks it read in both the page and the
        // section's index entry.
        assertEquals("new", writer.getPage(id).getPageData().getRootElement().getChildText("state"));
        host.execute("show data/Messages " + id);
        assertEquals("read", current().getChildText("state"));
        assertEquals("read", writer.getSectionPage("data/Messages").getEntry(id).getChildText("state"));
        host.execute("UpdateMessageState " + id + " flagged");
        // UpdateMessageState writes the state into the page file itself.
        assertTrue(Files.readString(writer.getPage(id).getFile().toPath()).contains("<state>flagged</state>"));
    }

    /** ChangeMailSettings writes the settings page that the accounts are read from. */
    @Test public void changeMailSettingsSetsTheAccounts() throws Exception {
        configure("secret");
        assertEquals(2, MailAccounts.size());
        assertTrue(Files.readString(writer.getPage("data/Settings").getFile().toPath()).contains("<username>bob</username>"));
        host.execute("show data/Settings data/Settings");
        host.execute("save");
        assertTrue(writer.getPage("data/Settings").getFile().length() > 0);
        // Showing and saving the settings page must not log an exception.
        assertFalse(out.toString().contains("Exception"));
    }

    /** Seen messages are not fetched twice; a refused login says so and fetches nothing. */
    @Test public void retrieverSkipsSeenMessagesAndReportsBadLogin() throws Exception {
        // Only alice's password is wrong, so getAccount(1), bob's IMAP account, still fetches.
        configure("wrong");
        deliver("1-plain", "alice@localhost, bob@localhost");
        new MailRetriever(writer, MailAccounts.getAccount(1)).run();
        // The second run finds the message already seen and makes no new page; a newly delivered
        // one is fetched.
        new MailRetriever(writer, MailAccounts.getAccount(1)).run();
        assertEquals(1, writer.getSection("data/Messages").getPages().size());
        deliver("3-enriched", "bob@localhost");
        new MailRetriever(writer, MailAccounts.getAccount(1)).run();
        assertEquals(2, writer.getSection("data/Messages").getPages().size());

        // getAccount(0) is alice's POP3 account; the refused login is reported in the status and
        // adds no page.
        new MailRetriever(writer, MailAccounts.getAccount(0)).run();
        assertTrue(host.getShell().getLastStatus().contains("refused the user name or password of alice"));
        assertEquals(2, writer.getSection("data/Messages").getPages().size());
    }

    /** Part rules: the best alternative is kept; files get safe or made-up names; big parts become files. */
    @Test public void messagePartsAreChosenAndStoredByRule() throws Exception {
        // A hand-built mixed message: an alternative of plain and enriched text, a binary named
        // with ../ segments, an unnamed binary, a named attachment and a 1,100,000-character text
        // part.
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(part("plain", "text/plain", null));
        alternative.addBodyPart(part("<bold>rich</bold>", "text/enriched", null));
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(alternative);
        mixed.addBodyPart(text);
        mixed.addBodyPart(part("x", "application/octet-stream", "../../evil.bin"));
        mixed.addBodyPart(part("y", "application/octet-stream", null));
        MimeBodyPart attached = part("z", "text/plain", "notes.txt");
        attached.setDisposition("attachment");
        mixed.addBodyPart(attached);
        mixed.addBodyPart(part("w".repeat(1100000), "text/plain", null));
        MimeMessage m = new MimeMessage((Session) null);
        m.setContent(mixed);
        m.saveChanges();
        // The message is written out and parsed back, so the page is made from bytes as a fetched
        // message is.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        m.writeTo(bytes);
        String id = message("parts", new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray())));

        Element page = writer.getPage(id).getPageData().getRootElement();
        // The enriched alternative is kept over the plain one and converted to HTML.
        assertEquals("<b>rich</b>", ((Element) page.getChildren("messagePart").get(0)).getChildText("contentHTML"));
        assertEquals(5, page.getChildren("messagePart").size());
        // Five parts: the text and four files. The assertions show the big text part stored first
        // as attachment1 with its size, the ../ path cut to evil.bin, the unnamed binary as
        // attachment0 and notes.txt under its own name, each in the page's folder.
        String[] names = { "attachment1", "evil.bin", "attachment0", "notes.txt" };
        for (int i = 0; i < names.length; i++) {
            Element file = ((Element) page.getChildren("messagePart").get(i + 1)).getChild("file");
            assertEquals(id + "/" + names[i], file.getChildText("path"));
            assertTrue(new File(writer.getBaseDirPath(), id + "/" + names[i]).exists());
        }
        assertEquals("1100000", ((Element) page.getChildren("messagePart").get(1)).getChild("file").getChildText("size"));
    }

    /** Reply/forward rules: a Re:/Fwd: is not added twice; forwarded images go inline, replies drop them. */
    @Test public void replyAndForwardRules() throws Exception {
        MimeMessage re = new MimeMessage((Session) null);
        re.setFrom(new InternetAddress("carol@localhost"));
        // A subject already starting with RE: gets no second Re:, and the plain body's <, > and &
        // are escaped in the quoted HTML.
        re.setSubject("RE: Hello");
        re.setSentDate(new java.util.Date());
        re.setText("Menu: <http://example.invalid/menu> & drinks");
        host.execute("Reply " + message("re", re));
        assertEquals("RE: Hello", current().getChildText("subject"));
        assertTrue(current().getChild("messagePart").getChildText("contentHTML")
                .contains("Menu: &lt;http://example.invalid/menu&gt; &amp; drinks"));
        // The embedded sample's subject already starts with Fwd:, so forwarding keeps it as it is.
        host.execute("ForwardMail " + message("5-embedded"));
        assertEquals("Fwd: The first mail", current().getChildText("subject"));

        String html = message("2-html");
        host.execute("Reply " + html);
        // A reply leaves out the HTML message's image; a forward keeps it inline in a div pointing
        // at a copy in the draft's folder, with no separate attachment part.
        assertFalse(current().getChild("messagePart").getChildText("contentHTML").contains("<img"));
        host.execute("ForwardMail " + html);
        String draft = writer.getCurrentPage().getId();
        assertTrue(current().getChild("messagePart").getChildText("contentHTML")
                .contains("<div><img src=\"" + draft.substring(5) + "/logo.png\"></div>"));
        assertEquals(1, current().getChildren("messagePart").size());
        assertTrue(new File(writer.getBaseDirPath(), draft + "/logo.png").exists());

        configure("secret");
        host.execute("edit to=bob@localhost");
        host.execute("SendMail contentHTML");
        // The forward as received, made into a page named got, has its image stored and referenced
        // under got/.
        String got = message("got", mail.getReceivedMessages()[0]);
        assertTrue(xml(got).contains("<img src=\"got/logo.png\">"));
        assertTrue(new File(writer.getBaseDirPath(), got + "/logo.png").exists());
    }
}
