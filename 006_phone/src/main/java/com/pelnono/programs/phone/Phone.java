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

import java.util.HashMap;
import java.util.Map;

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

	private boolean voiceEnabled = true;
	private boolean videoEnabled = false;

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

		chatUIMgr = new ChatUIMgr(this);
		imHelper = new IMHelper(this);
		chatUIMgr.postStartupTasks();
		imHelper.initChatProvider();
	}

	/**
	 * Signs off and removes the listeners and tray icons.
	 */
	public void destroy() throws Exception
	{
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

	public boolean isVoiceEnabled()
	{
		return voiceEnabled;
	}

	public boolean isVideoEnabled()
	{
		return videoEnabled;
	}

	// ---- calls (issue 10): compile-only forms of the members the IM code and the call classes use

	private boolean connected = false;
	private int currentCallId = -1;
	private final Map calls = new HashMap();
	private final Map phoneNumbers = new HashMap();

	public boolean getConnected() { return connected; }
	public void setConnected(boolean connected) { this.connected = connected; }
	public int getCurrentCallId() { return currentCallId; }
	public void setCurrentCallId(int callId) { currentCallId = callId; }
	public void setConnectedPhoneNumber(String number) { }
	public void saveCall(int callId, CallDetails details) { synchronized (calls) { calls.put(new Integer(callId), details); } }
	public CallDetails getCall(int callId) { synchronized (calls) { return (CallDetails) calls.get(new Integer(callId)); } }
	public void removeCall(int callId) { synchronized (calls) { calls.remove(new Integer(callId)); } }
	public void addPhoneNumber(String number, BuddyInfo buddy) { phoneNumbers.put(number, buddy); }
	public void removePhoneNumber(String number) { phoneNumbers.remove(number); }
	public void placeCall(String numberNameOrUrl, boolean video) throws Exception { throw new UnsupportedOperationException("calls: issue 10"); }
	public void placeCall(SipURL url) throws Exception { throw new UnsupportedOperationException("calls: issue 10"); }
	public void hangUp() { }
	public void handleRegistrationEvent(CallEvent event, boolean ok) { }
	public void logCall(CallEvent event) { }
	public void updateSystemTray(boolean connected, String name) { }
	public SipURL makeSIPURL(String number) { return new SipURL(number); }
	public String lookupDisplayName(SipURL url) { return url.getUsername(); }
	public BuddyInfo makeBuddyInfoFromURL(SipURL url) { return new BuddyInfo(); }
	public void setCallLogPanel(CallLogPanel panel) { }
	public Page getCallLogPage() { return null; }
}
