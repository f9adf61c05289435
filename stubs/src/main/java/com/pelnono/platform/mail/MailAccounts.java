// Stand-in for the host platform's mail accounts: read from the mail program's settings page
// (data/Settings.xml, written by its ChangeMailSettings action):
//   <name/> <address/> <smtpHost/> <smtpPort/>  the user and the outgoing server
//   <account><protocol>pop3|imap</protocol><host/><port/><username/><password/><leaveOnServer/></account> ...
// An account counts once it has a user name. The mail program's base dir is the running mail
// program's, else the host setting pepper.mail.dir, else ~/.pepper/mail.
package com.pelnono.platform.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.xml.JDOMUtils;

public class MailAccounts {
    private static List<MailAccount> accounts = new ArrayList<>();
    private static Element settings = new Element("page");

    public static synchronized void reload() {
        AbstractPepperProgram mail = ClientManager.getInstance().getProgram("mail");
        String dir = mail != null ? mail.getBaseDirPath()
                : System.getProperty("pepper.mail.dir", System.getProperty("user.home") + "/.pepper/mail");
        File file = new File(dir, "data/Settings.xml");
        List<MailAccount> list = new ArrayList<>();
        try {
            settings = file.exists() ? JDOMUtils.parse(file).getRootElement() : new Element("page");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mail settings " + file, e);
        }
        for (Object o : settings.getChildren("account")) {
            Element a = (Element) o;
            if (a.getChildTextTrim("username") == null || a.getChildTextTrim("username").isEmpty()) continue;
            list.add(new MailAccount(new MailServer(a.getChildTextTrim("protocol"), a.getChildTextTrim("host"),
                    port(a.getChildTextTrim("port")), a.getChildTextTrim("username"), a.getChildText("password")),
                    "true".equals(a.getChildTextTrim("leaveOnServer"))));
        }
        accounts = list;
    }
    private static int port(String s) {
        return s == null || s.isEmpty() ? -1 : Integer.parseInt(s);
    }

    public static synchronized int size() { return accounts.size(); }
    public static synchronized MailAccount getAccount(int i) { return accounts.get(i); }
    public static synchronized String getLocalName() { return settings.getChildTextTrim("name"); }
    public static synchronized String getDefaultLocalAddress() { return settings.getChildTextTrim("address"); }
    public static synchronized MailServer getSMTPServer() {
        return new MailServer("smtp", settings.getChildTextTrim("smtpHost"), port(settings.getChildTextTrim("smtpPort")),
                null, null);
    }
}
