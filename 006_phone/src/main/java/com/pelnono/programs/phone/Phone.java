package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.voip.CallEvent;
import com.pelnono.platform.voip.SipURL;

import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.voip.CallLogInfo;
import com.pelnono.platform.voip.VoipManager;
import com.pelnono.platform.voip.VoipProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Phone program: instant messages over AIM and the local IM service, and a SIP soft phone.
 */
public class Phone extends AbstractPepperProgram
{
	static Log log = LogFactory.getLog("com.pelnono.programs.phone");

	private ChatUIMgr chatUIMgr = null;
	private IMHelper imHelper = null;

	private boolean voiceEnabled = false;
	private boolean videoEnabled = false;
	private String sipName = null;
	private String sipDomain = null;
	private VoipListener voipListener = null;
	private volatile boolean connected = false;
	private volatile int currentCallId = -1;
	private String connectedPhoneNumber = null;
	private final Map calls = Collections.synchronizedMap(new HashMap());
	private final Map phoneNumbers = new HashMap();
	private CallLogPanel callLogPanel = null;

	public Phone(Integer iProgramId)
	{
		super(iProgramId);
	}

	/**
	 * The IM actions are registered before the ChatUIMgr is built, because its buddy list tool bar
	 * and tray menus take the sign-off and clear-away actions by name. IMHelper needs the
	 * ChatUIMgr; the start-up tasks need both; auto sign-on comes last.
	 */
	public void init(PepperProgramConfig aConfig) throws PepperProgramException
	{
		super.init(aConfig);

		registerAction(SignOnAction.ACTION_SIGNON_AOL, new SignOnAction(this, ChatServiceType.AOL));
		registerAction(SignOnAction.ACTION_SIGNON_LOCAL, new SignOnAction(this, ChatServiceType.LOCAL));
		registerAction(SignOffAction.ACTION_SIGNOFF_AOL, new SignOffAction(this, ChatServiceType.AOL));
		registerAction(SignOffAction.ACTION_SIGNOFF_LOCAL, new SignOffAction(this, ChatServiceType.LOCAL));
		registerAction(ClearAwayAction.ACTION_NAME, new ClearAwayAction(this, ChatServiceType.AOL));
		registerAction(IMHelper.ACTION_SET_AWAY_AOL, new SetAwayAction(this));
		registerAction(IMHelper.ACTION_IM_SUPPORT, new IMSupportAction(this));
		registerAction(NewBuddyAction.NEW_BUDDY_CMD, new NewBuddyAction(this));
		registerAction(ShowIMAction.ACTION_NAME, new ShowIMAction(this));
		// nothing to sign off from or clear until a sign-on succeeds
		enableAction(SignOffAction.ACTION_SIGNOFF_AOL, false);
		enableAction(SignOffAction.ACTION_SIGNOFF_LOCAL, false);
		enableAction(ClearAwayAction.ACTION_NAME, false);

		initVoiceSettings(getPage("data/Settings/IM", "data/Settings"));
		chatUIMgr = new ChatUIMgr(this);
		imHelper = new IMHelper(this);
		chatUIMgr.postStartupTasks();
		addSavedSIPBuddies();
		imHelper.initChatProvider();
		initVoip();
	}

	/**
	 * Signs off and removes the listeners and tray icons.
	 */
	public void destroy() throws Exception
	{
		if (voipListener != null)
		{
			VoipManager.getInstance().getProvider().removeCallListener(voipListener);
			VoipManager.getInstance().getProvider().shutdown();
		}
		imHelper.destroy();
		super.destroy();
	}

	public void pageModified(PageChangeEvent event)
	{
		imHelper.getBuddyMgr().buddyPageModified(event.getPage());
	}

	public void pageRemoved(PageChangeEvent event)
	{
		imHelper.getBuddyMgr().buddyPageRemoved(event.getPage());
	}

	public ChatUIMgr getChatUIMgr()
	{
		return chatUIMgr;
	}

	public IMHelper getIMHelper()
	{
		return imHelper;
	}

	// ---- calls --------------------------------------------------------------------------

	static final String CALL_LOG_PAGE_ID = "data/calllog";

	/** Reads the voice settings of the IM settings page; the VoIP listener registers in init. */
	private void initVoiceSettings(Page settings)
	{
		Element user = settings.getPageData().getRootElement().getChild("user");
		voiceEnabled = "true".equalsIgnoreCase(user.getChildTextTrim("voiceEnabled"));
		videoEnabled = voiceEnabled && "true".equalsIgnoreCase(user.getChildTextTrim("videoEnabled"));
		sipName = user.getChildTextTrim("sipName");
		sipDomain = user.getChildTextTrim("sipDomain");
	}

	/** The SIP buddies of the buddy page go to the chat service (and their phone numbers here), as
	 *  NewBuddyDialogAction hands over those added while the phone runs. */
	private void addSavedSIPBuddies()
	{
		BuddyInfo[] saved = BuddyMgr.makeBuddyInfoArray(chatUIMgr.getBuddyPage(), this);
		for (int i = 0; i < saved.length; i++)
		{
			SipURL url = makeSIPURL(saved[i].getUsername(ChatServiceType.SIP));
			if (url.isPhoneNumber())
				addPhoneNumber(url.getUsername(), saved[i]);
			try
			{
				ChatManager.getService().addBuddy(saved[i]);
			}
			catch (Exception e)
			{
				log.error("addBuddy failed for " + saved[i].getId(), e);
			}
		}
	}

	/** Registers the VoIP listener and our SIP URL at the relay. */
	private void initVoip()
	{
		if (!voiceEnabled)
			return;
		voipListener = new VoipListener(this);
		VoipProvider provider = VoipManager.getInstance().getProvider();
		provider.addCallListener(voipListener);
		if (!StringUtils.isBlank(sipName))
			provider.register(makeSIPURL(sipName).toString());
	}

	public boolean isVoiceEnabled() { return voiceEnabled; }
	public boolean isVideoEnabled() { return videoEnabled; }
	public boolean getConnected() { return connected; }
	public void setConnected(boolean connected) { this.connected = connected; }
	public int getCurrentCallId() { return currentCallId; }
	public void setCurrentCallId(int callId) { currentCallId = callId; }
	public void setConnectedPhoneNumber(String number) { connectedPhoneNumber = number; }
	public void saveCall(int callId, CallDetails details) { calls.put(new Integer(callId), details); }
	public CallDetails getCall(int callId) { return (CallDetails)calls.get(new Integer(callId)); }
	public void removeCall(int callId) { calls.remove(new Integer(callId)); }
	public void addPhoneNumber(String number, BuddyInfo buddy) { phoneNumbers.put(number, buddy); }
	public void removePhoneNumber(String number) { phoneNumbers.remove(number); }

	/** Calls a number, a SIP user name or a SIP URL. */
	public void placeCall(String numberOrURL, boolean video) throws Exception
	{
		String text = numberOrURL.trim();
		placeCall(text.startsWith("sip:") || text.startsWith("sips:") ? new SipURL(text) : makeSIPURL(text), video);
	}

	public void placeCall(SipURL url) throws Exception
	{
		placeCall(url, false);
	}

	/** The dialled call is saved and becomes the current call. */
	private void placeCall(SipURL url, boolean video)
	{
		int callId = VoipManager.getInstance().getProvider().placeCall(url.toString(), video);
		saveCall(callId, new CallDetails(callId, CallDetails.DIALED, System.currentTimeMillis(),
			url, lookupDisplayName(url), "no subject"));
		setCurrentCallId(callId);
	}

	public void hangUp()
	{
		VoipManager.getInstance().getProvider().shutdownCall(getCurrentCallId());
	}

	/** A number or user name as a SIP URL on our SIP domain. */
	public SipURL makeSIPURL(String number)
	{
		return new SipURL(number.indexOf('@') < 0 ? number + "@" + sipDomain : number);
	}

	/** The SIP buddy's display name, else the user part of the URL. */
	public String lookupDisplayName(SipURL url)
	{
		BuddyInfo info = findSIPBuddy(url);
		return info != null ? info.getDisplayname(ChatServiceType.SIP) : url.getUsername();
	}

	public BuddyInfo makeBuddyInfoFromURL(SipURL url)
	{
		BuddyInfo info = findSIPBuddy(url);
		if (info == null)
		{
			info = new BuddyInfo();
			info.setUsername(ChatServiceType.SIP, url.toString());
			info.setDisplayname(ChatServiceType.SIP, url.getUsername());
			info.setId(BuddyInfo.makeBuddyId(ChatServiceType.SIP, url.toString()));
		}
		return info;
	}

	/** SIP buddies are kept by full URL, by user name or (phone numbers) in phoneNumbers. */
	private BuddyInfo findSIPBuddy(SipURL url)
	{
		BuddyInfo info = ChatManager.getInstance().getBuddy(BuddyInfo.makeBuddyId(ChatServiceType.SIP, url.toString()));
		if (info == null)
			info = ChatManager.getInstance().getBuddy(BuddyInfo.makeBuddyId(ChatServiceType.SIP, url.getUsername()));
		if (info == null && url.isPhoneNumber())
			info = (BuddyInfo)phoneNumbers.get(url.getUsername());
		return info;
	}

	public void handleRegistrationEvent(CallEvent event, boolean success)
	{
		writeStatus(getMessage(success ? "Phone.Registered" : "Phone.RegistrationFailed", event.getCallerInfo()));
	}

	/** Puts a finished call on top of the call-log page and of the call log panel. */
	public void logCall(CallEvent event)
	{
		final CallLogInfo info = event.getCallLogInfo();
		Page page = getCallLogPage();
		Document doc = page.getPageData();
		synchronized (doc)
		{
			doc.getRootElement().addContent(0, info.toElement());
		}
		try
		{
			page.save();
		}
		catch (Exception e)
		{
			log.error("error saving the call log", e);
		}
		if (callLogPanel != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					callLogPanel.addCall(info);
				}
			});
	}

	/** Shows who we are talking to on the hang-up button. */
	public void updateSystemTray(final boolean connected, final String name)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				chatUIMgr.getHangUpAction().updateName(connected, name);
			}
		});
	}

	public void setCallLogPanel(CallLogPanel panel) { callLogPanel = panel; }

	/** The page of the call log section; it starts empty. */
	public Page getCallLogPage()
	{
		return getPage(CALL_LOG_PAGE_ID, "data/CallLog");
	}
}
