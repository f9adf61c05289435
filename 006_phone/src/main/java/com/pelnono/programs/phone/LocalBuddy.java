/*
 * A LOCAL-service buddy that always reports itself available and always falls in the catalog's
 * local-buddies group, whatever its BuddyInfo says.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;

public class LocalBuddy extends AbstractBuddy
{
	public LocalBuddy(BuddyInfo buddyInfo, MessageCatalog catalog)
	{
		super(ChatServiceType.LOCAL, buddyInfo, catalog);
	}

	public String getGroup()
	{
		return catalog.getString("IM.LocalBuddies");
	}

	public boolean isAvailable()
	{
		return true;
	}
}
