package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;

/**
 * Buddy reached over SIP.
 */
public class SIPBuddy
        extends AbstractBuddy
{

    /**
     * Constructor. Create buddy based on the buddy info.
     *
     * @param buddyInfo - buddy information.
     * @param catalog   - resource messages.
     */
    public SIPBuddy(final BuddyInfo buddyInfo, final MessageCatalog catalog)
    {
        super(ChatServiceType.SIP, buddyInfo, catalog);
    }

    /**
     * Retrieve group name that this buddy belongs to.
     *
     * @return - buddy's group name.
     */
    public String getGroup()
    {
        // Always the catalog's fixed SIP group, whatever group the BuddyInfo holds.
        return catalog.getString("IM.SipBuddies");
    }

    /**
     * Every SIP buddy counts as available, matching NewBuddyDialogAction, which marks new SIP
     * buddies online and available.
     */
    public boolean isAvailable()
    {  //SIP buddies are always available.
        return true;
    }

}
