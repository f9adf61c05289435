/*
 * Turns a BuddyInfo into a map from XPath strings to values for a new contact page. The menu
 * action builds an empty buddy placed in the localized default AOL group, and both the action and
 * the public method pass their map to the private createNewBuddyPage, which decides whether the
 * page is shown.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.util.HashMap;

public class NewBuddyAction extends ProgramAbstractAction
{
	public static final String NEW_BUDDY_CMD = "NewBuddy";
	/**
	 * XPath keys into the contact page; makeBuddyData fills only the AOL name, the AOL group, and
	 * the given and nick names.
	 */
	private static final String AOL_IMNAME_XPATH = "/page/address/imAccount[@category='AOL']/imName";
	private static final String BUDDY_TYPE = "buddy"; // $NON-NLS-1$
	private static final String GIVEN_NAME_XPATH = "/page/address/givenName";
	private static final String GROUP_XPATH = "/page/address/imAccount[@category='AOL']/group";
	private static final String LOCAL_IMNAME_XPATH = "/page/address/imAccount[@category='Pepper']/imName";
	private static final String NICK_NAME_XPATH = "/page/address/nickName";
	Phone binder = null;

	public NewBuddyAction(Phone binder)
	{
		this.binder = binder;
	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			BuddyInfo buddy = new BuddyInfo();
			// The new buddy has only a group, so its map gets GROUP_XPATH and no AOL name.
			buddy.setGroup(ChatServiceType.AOL, binder.getMessage(IMHelper.DEFAULT_GROUP_KEY));

			createNewBuddyPage(makeBuddyData(buddy), true);
		}
		catch (Exception e)
		{
			log.error("Couldn't create new buddy page", e);
		}
	}

	public Page createNewBuddyPage(BuddyInfo buddyInfo) throws Exception
	{
		return createNewBuddyPage(makeBuddyData(buddyInfo), false);
	}

	private Page createNewBuddyPage(Object data, boolean showPage) throws Exception
	{
		return null;
	}

	private static HashMap makeBuddyData(BuddyInfo buddyInfo)
	{
		HashMap map = new HashMap();
		String buddyName = ""; // $NON-NLS-1$
		String groupName = ""; // $NON-NLS-1$

		for (int i = 0; i < ChatServiceType.ALL_SERVICES.length; i++)
		{
			ChatServiceType serviceType = ChatServiceType.ALL_SERVICES[i];

			buddyName = buddyInfo.getUsername(serviceType);
			groupName = buddyInfo.getGroup(serviceType);
			// only the AOL group is stored in the buddy data

			log.debug("GroupName is:" + groupName); // $NON-NLS-1$

			// Names and groups are read for every service, but only the AOL values reach the map;
			// empty or null values are skipped.
			if (buddyName != null && buddyName.length() > 0)
			{
				if (serviceType == ChatServiceType.AOL)
					map.put(AOL_IMNAME_XPATH, buddyName);
			}

			if (groupName != null && groupName.length() > 0)
			{
				if (serviceType == ChatServiceType.AOL)
				{
					map.put(GROUP_XPATH, groupName);
					log.debug("xpath:" + GROUP_XPATH + "= " + groupName); // $NON-NLS-1$
				}
			}
		}

		// After the loop, buddyName holds the username of the last entry in ALL_SERVICES; null
		// skips both name keys, while an empty string is still written to them.
		if (buddyName != null)
		{
			map.put(GIVEN_NAME_XPATH, buddyName);
			map.put(NICK_NAME_XPATH, buddyName);
		}

		return map;
	}
}
