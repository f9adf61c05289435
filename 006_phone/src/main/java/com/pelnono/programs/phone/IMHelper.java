/*
 * Connects the phone program to the shared chat service. The constructor registers the program's
 * chat UI manager and buddy manager as listeners, and destroy detaches them, signs off any running
 * service and tears down the UI manager. initChatProvider reads auto sign-on settings from the IM
 * settings page and starts sign-on for the AOL and LOCAL service types through SignOnAction, while
 * initAOLService and initLocalService pack single-entry arrays for ChatService.init. initiateChat
 * checks the buddy's presence, clears any away message and queues the session request on the Swing
 * event thread; setAwayMessage keeps the ClearAwayAOL action and the tray icon in step with the
 * away state.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.chat.ServiceOfflineException;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetworkMonitor;
import com.pelnono.platform.util.StringUtils;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IMHelper
{

	static Log log = LogFactory.getLog("com.pelnono.programs.phone"); //$NON-NLS-1$
	public static final String DEFAULT_GROUP_KEY = "IM.DefaultGroup";
	private static final String BUDDY_NOT_ONLINE_MESSAGE_KEY = "IM.Message.BuddyNotOnline";
	private static final String CONNECTED_KEY = "IM.Status.ConnectedToBuddy";
	private static final String COULD_NOT_CONNECT_KEY = "IM.Status.CouldNotConnectToBuddy";
	private static final String INITIATING_KEY = "IM.Status.InitiatingRequestToBuddy";
	private static final String IOERROR_KEY = "IM.Text.IOError";
	private static final String OFFLINE_KEY = "IM.Text.Offline";
	private static final String BUDDY_NOT_ONLINE_TITLE_KEY = "IM.Title.BuddyNotOnline";

	static final int OFFLINE = 0;
	static final int ONLINE = 1;
	static final int BUSY = 2;
	static final int AWAY = 3;
	private Phone theProg = null;
	private ChatService chatService = null;
	private MessageCatalog catalog = null;
	private ChatUIMgr chatUIMgr = null;
	private BuddyMgr buddyMgr = null;
	public static final String ACTION_SET_AWAY_AOL = "SetAwayAOL";
	public static final String ACTION_IM_SUPPORT = "ImSupport";

	/**
	 * Fields are filled before the listeners are added, so the program's chat UI manager must
	 * already exist when this runs; the service comes from ChatManager rather than from
	 * ClientManager as in the static helpers below.
	 */
	public IMHelper(Phone theProg)
	{
		this.theProg = theProg;
		chatUIMgr = theProg.getChatUIMgr();
		buddyMgr = new BuddyMgr(theProg);
		catalog = theProg.getMessageCatalog();
		chatService = ChatManager.getService();
		chatService.addChatListener(chatUIMgr);
		chatService.addChatRoomListener(chatUIMgr);
		chatService.addBuddyListener(buddyMgr);
	}

	/**
	 * Listeners are detached first, then both services are signed off, and chatUIMgr is destroyed
	 * last, after sign-off has finished.
	 */
	void destroy()
	{
		chatService.removeChatListener(chatUIMgr);
		chatService.removeChatRoomListener(chatUIMgr);
		chatService.removeBuddyListener(buddyMgr);
		shutdownChatProvider();
		chatUIMgr.destroy();
	}

	public BuddyMgr getBuddyMgr()
	{
		return buddyMgr;
	}

	public BuddyListPanel getBuddyListPanel()
	{
		return chatUIMgr.getBuddyListPanel();
	}

	public void initChatProvider()
	{
		/* If NetworkMonitor tells us that we're not online we don't bother trying to startup the service. */

		NetworkMonitor netMonitor = NetworkMonitor.getInstance();
		// When offline nothing is started, so a later shutdownChatProvider finds neither service
		// running.
		if (!netMonitor.isOnline())
		{
			log.info("not online so not attempting chat login"); // $NON-NLS-1$
			return;
		}

		Page personalPage = theProg.getPage("data/Settings/IM", "data/Settings");

		// The settings page is loaded only if needed; a load failure is logged and cancels both
		// sign-ons, not just one.
		if (!personalPage.isLoaded())
		{
			try
			{
				personalPage.load();
			}
			catch (Exception e)
			{
				log.error("Couldn't init chat provider", e);
				return;
			}
		}

		// Both flags are read before either sign-on begins, so the AOL attempt cannot change what
		// the LOCAL check sees.
		boolean aolAutoSignOn = buddyMgr.getAutoSignOnEnabled(ChatServiceType.AOL, personalPage);
		boolean localAutoSignOn = buddyMgr.getAutoSignOnEnabled(ChatServiceType.LOCAL, personalPage);

		if (aolAutoSignOn)
		{
			String aolUsername = buddyMgr.getUsername(ChatServiceType.AOL, personalPage);
			String aolPwd = buddyMgr.getPassword(ChatServiceType.AOL, personalPage);
			String aolPort = buddyMgr.getPort(ChatServiceType.AOL, personalPage);

			// AOL needs a non-blank username and password, but the port may be blank; the
			// SignOnAOL action is disabled before the attempt starts.
			if (!StringUtils.isBlank(aolUsername) && !StringUtils.isBlank(aolPwd))
			{
				theProg.enableAction("SignOnAOL", false);
				SignOnAction action = new SignOnAction(theProg, ChatServiceType.AOL);
				action.signOnAOL(aolUsername, aolPwd, aolPort);
			}
		}

		if (localAutoSignOn)
		{
			String localUsername = buddyMgr.getUsername(ChatServiceType.LOCAL, personalPage);

			// LOCAL sign-on needs only a non-blank username.
			if (!StringUtils.isBlank(localUsername))
			{
				theProg.enableAction("SignOnLocal", false);
				SignOnAction action = new SignOnAction(theProg, ChatServiceType.LOCAL);
				action.signOnLocal(localUsername);
			}
		}
	}

	void initAOLService(ChatService chatService, String aolUsername, String aolPassword, String aolPort)
	        throws Exception
	{
		// ChatService.init takes parallel arrays, so index 0 of each pairs the AOL type with its
		// username, password and port.
		String[] usernames =
		{
			aolUsername
		};
		String[] passwords =
		{
			aolPassword
		};
		String[] ports =
		{
			aolPort
		};
		ChatServiceType[] services =
		{
			ChatServiceType.AOL
		};

		log.info("Starting AIM Service"); // $NON-NLS-1$
		theProg.writeStatus(catalog.getString("IM.SignOnAIM"));
		chatService.init(services, usernames, passwords, ports);
	}

	void initLocalService(ChatService chatService, String localUsername) throws Exception
	{
		// The local service reuses the username as the password and always uses the port string
		// "default".
		String[] usernames =
		{
			localUsername
		};
		String[] passwords =
		{
			localUsername
		};
		String[] ports =
		{
			"default"
		};
		ChatServiceType[] services =
		{
			ChatServiceType.LOCAL
		};

		log.info("Starting Local IM Service"); // $NON-NLS-1$
		theProg.writeStatus(catalog.getString("IM.SignOnLocal"));
		chatService.init(services, usernames, passwords, ports);
	}

	/**
	 * Get username of the given service
	 * 
	 * @param type
	 *            The ChatServiceType
	 * @return The username
	 */
	public static String getUsername(ChatServiceType type)
	{
		// Unlike the instance methods, this looks the service up through ClientManager on every
		// call instead of using the chatService field.
		return ClientManager.getInstance().getChatService().getUsername(type);
	}

	/**
	 * Get display name of the given Service
	 * 
	 * @param type
	 *            The ChatServiceType
	 * @return The displayname
	 */
	public static String getDisplayname(ChatServiceType type)
	{
		return ClientManager.getInstance().getChatService().getDisplayname(type);
	}

	public ChatSession initiateChat(BuddyInfo buddyInfo) throws Exception
	{
		return initiateChat(buddyInfo, null);
	}

	public ChatSession initiateChat(BuddyInfo buddyInfo, String message) throws Exception
	{
		// Uses the first entry of the buddy's online services; with an empty list, get(0) fails
		// before the presence check in the overload below runs.
		return initiateChat((ChatServiceType) buddyInfo.getOnlineServices().get(0), buddyInfo, message);
	}

	public ChatSession initiateChat(ChatServiceType type, BuddyInfo buddyInfo, String message) throws Exception
	{
		final String destBuddyName = buddyInfo.getUsername(type);
		final BuddyInfo buddyInfoToUse = buddyInfo;

		// SIP is exempt, so a buddy reported offline can still be called over SIP; for any other
		// type an error dialog is shown and null is returned.
		if (!buddyInfo.isOnline() && type != ChatServiceType.SIP) // can be on line but not
		// online for the given
		// service and still work
		{
			JOptionPane.showMessageDialog(theProg.getMainFrame(), catalog.getMessage(
			        IMHelper.BUDDY_NOT_ONLINE_MESSAGE_KEY, destBuddyName), catalog
			        .getString(IMHelper.BUDDY_NOT_ONLINE_TITLE_KEY), JOptionPane.ERROR_MESSAGE);

			return null;
		}

		// Starting a chat first clears any away message set for the same service type.
		if (chatService.getAway(type) != null)
		{
			resetAway(type);
		}

		final ChatServiceType finalType = type;
		// Runs later on the event thread: the status line shows "initiating", then "connected",
		// then is blanked; only IOException and ServiceOfflineException are turned into a status
		// message here.
		Runnable r = new Runnable()
		{
			public void run()
			{
				String errMsg = null;
				String reasonStr = null;

				theProg.writeStatus(catalog.getMessage(IMHelper.INITIATING_KEY, destBuddyName));

				try
				{
					chatService.getSession(finalType, buddyInfoToUse, message, false);
					theProg.writeStatus(catalog.getMessage(IMHelper.CONNECTED_KEY, destBuddyName));
					theProg.writeStatus(""); // $NON-NLS-1$
				}
				catch (IOException ex)
				{
					if (log.isDebugEnabled())
						log.debug("IOException thrown by getSession, type - " + finalType);

					reasonStr = catalog.getString(IMHelper.IOERROR_KEY);
				}
				catch (ServiceOfflineException e)
				{
					if (log.isDebugEnabled())
						log.debug("ServiceOfflineException thrown by getSession, type - " + finalType);

					reasonStr = catalog.getString(IMHelper.OFFLINE_KEY);
				}

				// reasonStr is set only by the two catch blocks, and the reason is appended to the
				// could-not-connect text with no separator between them.
				if (reasonStr != null)
				{
					errMsg = catalog.getMessage(IMHelper.COULD_NOT_CONNECT_KEY, destBuddyName);
					theProg.writeStatus(errMsg + reasonStr);
				}
			}
		};

		// The method returns null in every path; the session request itself happens after this
		// returns.
		SwingUtilities.invokeLater(r);

		return null;
	}

	void resetAway(ChatServiceType type)
	{
		setAwayMessage(type, null);
	}

	/**
	 * Does nothing unless the service for this type is running. Whatever the type, a non-null
	 * message enables ClearAwayAOL and shows the away icon with the message as tooltip, while null
	 * disables it, clears the buddy list's away state and restores the normal icon. Icon changes
	 * are queued with invokeLater, but the action and panel updates run on the caller's thread.
	 */
	public void setAwayMessage(ChatServiceType type, String message)
	{
		final String finalMsg = message;

		if (chatService.isRunning(type))
		{
			try
			{
				chatService.setAway(type, message);

				if (message != null)
				{
					theProg.getAction("ClearAwayAOL").setEnabled(true);

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							chatUIMgr.setAOLIcon(chatUIMgr.aimAwayIcon, finalMsg);
						}
					});
				}
				else
				{
					theProg.getAction("ClearAwayAOL").setEnabled(false);
					chatUIMgr.getBuddyListPanel().clearAway();

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// need to set the tooltip here to the aol status
							// from the
							// server
							// when we're able to do so
							chatUIMgr.setAOLIcon(chatUIMgr.aimIcon, chatUIMgr.aolTrayToolTip);
						}
					});
				}
			}
			catch (Exception e)
			{
				// If setAway throws, the action and icon updates are skipped, so the UI keeps its
				// previous away state.
				log.error("Couldn't set away message for " + type, e);
			}
		}
	}

	/**
	 * Each service is checked on its own, so both are signed off when both are running.
	 */
	public void shutdownChatProvider()
	{
		log.info("IMHelper.shutdownChatProvider() called.");

		if (chatService.isRunning(ChatServiceType.AOL))
		{
			log.info("IMHelper.shutdownChatProvider() - signing off AIM.");
			SignOffAction action = new SignOffAction(theProg, ChatServiceType.AOL);

			action.signOffAOL();
		}
		else
		{
			log.info("IMHelper.shutdownChatProvider() - AIM is not running.");
		}

		if (chatService.isRunning(ChatServiceType.LOCAL))
		{
			log.info("IMHelper.shutdownChatProvider() - signing off Local.");
			SignOffAction action = new SignOffAction(theProg, ChatServiceType.LOCAL);
			action.signOffLocal();
		}
		else
		{
			log.info("IMHelper.shutdownChatProvider() - Local IM is not running.");
		}
	}
}
