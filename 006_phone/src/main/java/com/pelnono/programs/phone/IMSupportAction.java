/*
 * Starts an IM chat with a fixed support buddy on the AOL service type. If that service isn't
 * running, the user gets an information dialog instead; otherwise the buddy is looked up by name
 * and the chat goes through the program's IMHelper, with any failure only logged.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class IMSupportAction extends ProgramAbstractAction
{
	private static final String NOT_SIGNED_IN_KEY = "IM.Message.SupportNotSignedIn";
	private static final String NOT_SIGNED_IN_TITLE_KEY = "IM.Title.SupportNotSignedIn";
	protected Phone binder;

	public IMSupportAction(Phone binder)
	{
		this.binder = binder;
	}

	public void actionPerformed(ActionEvent event)
	{
		ChatService chatService = ClientManager.getInstance().getChatService();

		if (!chatService.isRunning(ChatServiceType.AOL))
		{
			JOptionPane.showMessageDialog(binder.getMainFrame(), binder.getMessage(IMSupportAction.NOT_SIGNED_IN_KEY),
			        binder.getMessage(IMSupportAction.NOT_SIGNED_IN_TITLE_KEY), JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			// If the lookup returns null, initiateChat fails on its first use of the buddy, and
			// the exception is caught and logged below.
			BuddyInfo pepperSupportBuddy = chatService.getBuddyFromName(ChatServiceType.AOL, "Pepper Support"); // $NON-NLS-1$

			try
			{
				binder.getIMHelper().initiateChat(ChatServiceType.AOL, pepperSupportBuddy, null);
			}
			catch (Exception e)
			{
				log.error("Couldn't start chat session", e);
			}
		}
	}
}
