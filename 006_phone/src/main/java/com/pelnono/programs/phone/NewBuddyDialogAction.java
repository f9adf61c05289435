/*
 * Opens a modal add-buddy dialog and, when the user confirms, turns its fields into a BuddyInfo
 * and registers it. actionPerformed builds parallel arrays of chat types and group lists, with AOL
 * always present and SIP only when voice is enabled, optionally preloads the dialog, then blocks
 * in show() until the dialog closes. SIP names are normalized through SipURL, written as a buddy
 * element into the buddy page, and may be registered as a phone number. The chat service is then
 * asked to add the buddy, and the list panel is updated; a failed add stops only non-SIP buddies.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.voip.SipURL;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Action to display the NewBuddyDialog
 */
public class NewBuddyDialogAction extends AbstractAction
{
    private BuddyListPanel blp = null;
    /**
     * Preloading happens only when both this and initBuddyInfo are non-null; the three-argument
     * constructor leaves both null, so the dialog opens empty.
     */
    private ChatServiceType initChatType = null;
    private BuddyInfo initBuddyInfo = null;
    private Phone program = null;

    static Log log = LogFactory.getLog("com.pelnono.programs.phone");

    public NewBuddyDialogAction(final String name, final Phone prog, final BuddyListPanel blp)
    {
        this(name, prog, blp, null, null);
    }

    public NewBuddyDialogAction(final String name, final Phone prog, final BuddyListPanel blp, final ChatServiceType initType, final BuddyInfo initialBuddyInfo)
    {
        super(name);
        program = prog;
        this.blp = blp;
        this.initChatType = initType;
        this.initBuddyInfo = initialBuddyInfo;
    }

    public void actionPerformed(final ActionEvent event)
    {
        // Each group list must sit at the same index as its type in types, because the dialog
        // shows groups[index] for the selected type; the SIP list holds a single localized group
        // name.
        Vector aolGroups = blp.getGroupNames(true);
        Vector sipGroups = new Vector();
        sipGroups.add(program.getMessage("IM.SipBuddies"));

        ChatServiceType types[] = null;
        Vector groups[] = null;
        if (program.isVoiceEnabled())
        {
            types = new ChatServiceType[]{ChatServiceType.AOL, ChatServiceType.SIP};
            groups = new Vector[]{aolGroups, sipGroups};
        } else
        {
            types = new ChatServiceType[]{ChatServiceType.AOL};
            groups = new Vector[]{aolGroups};
        }

        // Passing true makes the dialog modal, so show() below does not return until OK or Cancel
        // disposes it or the window is closed.
        NewBuddyDialog dialog = new NewBuddyDialog(types,
                groups,
                program.getMainFrame(),
                program.getMessage("IM.AddBuddy"),
                true,
                program.getMessageCatalog());

        if (initChatType != null && initBuddyInfo != null)
        {
            // setChatType also selects that type's group list and shows or hides the SIP-only
            // fields before the names are filled in.
            dialog.setChatType(initChatType);
            dialog.setBuddyName(initBuddyInfo.getUsername(initChatType));
            dialog.setDisplayName(initBuddyInfo.getDisplayname(initChatType));
        }

        dialog.pack();
        dialog.setLocationRelativeTo(program.getMainFrame());
        dialog.show();

        // cancelled starts true in the dialog, so Cancel, Escape and closing the window all end
        // here; only OK with valid input clears it.
        if (dialog.wasCancelled())
        {
            return;
        }

        final ChatServiceType type = dialog.getChatType();
        final String groupName = dialog.getGroupName();
        String buddyName = dialog.getBuddyName();
        String displayName = dialog.getDisplayName();

        String sipURLString=null;

        // A blank display name falls back to the buddy name, so entering only "alice" gives the
        // display name "alice".
        if(displayName == null || displayName.trim().equals(""))
        {
            displayName = buddyName;
        }

        if (groupName != null && buddyName != null)
        {
            String phoneNumber = null;

            //Ensure it is a sip url
            if (type == ChatServiceType.SIP)
            {
                SipURL sipURL = null;

                // Names with no "sip:" or "sips:" are built into a URL by the program and reduced
                // to its username; names that contain either are parsed as given and kept as the
                // full URL string.
                if ((buddyName.indexOf("sip:") < 0) && (buddyName.indexOf("sips:") < 0))
                {
                    sipURL = program.makeSIPURL(buddyName);
                    buddyName = sipURL.getUsername();
                } else
                {
                    sipURL = new SipURL(buddyName);
                    sipURLString = sipURL.toString();
                    buddyName = sipURLString;
                }

                // phoneNumber stays null unless the SIP URL's user part is a phone number; it is
                // used only for the addPhoneNumber call below.
                if (sipURL.isPhoneNumber())
                {
                    phoneNumber = sipURL.getUsername();
                }
            }

            BuddyInfo buddyInfo = new BuddyInfo();
            buddyInfo.setUsername(type, buddyName);
            buddyInfo.setDisplayname(type, displayName);
            buddyInfo.setGroup(type, groupName);

            // The id is built from the final buddyName, so a SIP buddy's id uses the normalized
            // name rather than the text typed.
            buddyInfo.setId(BuddyInfo.makeBuddyId(type, buddyName)); 

            //SIP buddies are always marked online and available
            if (type == ChatServiceType.SIP)
            {
                buddyInfo.setOnline(type, true);
                buddyInfo.setAvailable(type, true);
            }

            //special handling for sip buddies: they are added to the page here as well as to the chat service
            Page p = blp.getBuddyPage();
            // The buddy element gets type SIP, the normalized name as id and a displayName child;
            // a save failure is only logged and the add continues.
            if (type == ChatServiceType.SIP && p != null)
            {
                Element rootEl = p.getPageData().getRootElement();
                Element buddy = new Element("buddy");
                buddy.setAttribute("type", "SIP");
                buddy.setAttribute("id", buddyName);

                Element e = new Element("displayName");
                e.setText(displayName);
                buddy.addContent(e);

                rootEl.addContent(buddy);
                try
                {
                    p.save();
                } catch (Exception ex)
                {
                    log.error(ex);
                }
            }

            try
            {
                log.info("calling addBuddy for " + buddyName + " in group: " + groupName);
                // addPhoneNumber runs before the chat service call, so an exception from either
                // one lands in the same catch.
                if (type == ChatServiceType.SIP && phoneNumber != null)
                {
                    program.addPhoneNumber(phoneNumber, buddyInfo);
                }

                ClientManager.getInstance().getChatService().addBuddy(buddyInfo);

            } catch (Exception e)
            {
                program.writeStatus(program.getMessageCatalog().getMessage("IM.Status.BuddyNotAdded", buddyName));
                log.error("addBuddy failed for " + buddyName + " in group: " + groupName, e);

                //SIP buddies are still added to the list when the chat service fails
                if(type != ChatServiceType.SIP)
                {
                    return;
                }
            }

            program.writeStatus(program.getMessageCatalog().getMessage("IM.Status.AddedBuddy", buddyName));
            blp.addBuddy(type, buddyInfo, true);
        }
    }
}
