/*
 * Signs the Phone program on to one chat service, AOL or LOCAL, fixed when the action is built.
 * actionPerformed first saves the settings or setup page if it is showing. It then reads the
 * sign-on details from the IM settings page through BuddyMgr and, when they are present, starts a
 * background thread. That thread stops any running session of the same service type, waits one
 * second and starts the service again through the program's IM helper. Missing details bring up a
 * warning and, unless the user is already on a settings or setup page, a jump to the IM settings
 * page; startup failures show an error dialog from the worker thread.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.StringUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Action that signs the Phone on to a chat service
 */

public class SignOnAction extends ProgramAbstractAction	{
	Phone theProg = null;
	/**
	 * Decides both the label and which sign-on path runs; a type other than AOL or LOCAL leaves
	 * the action without a name and makes actionPerformed do nothing beyond the page save.
	 */
	ChatServiceType type = null;	
	
	private static final String	AOL_NOT_CONFIGURED_KEY = "IM.Message.AOLNotConfigured";
	private static final String AOL_NOT_CONFIGURED_TITLE_KEY = "IM.Title.AOLNotConfigured";

	private static final String AOL_STARTUP_ERROR_KEY = "IM.Message.AOLStartupError";
	private static final String AOL_STARTUP_ERROR_TITLE_KEY = "IM.Title.AOLStartupError";	
	
	private static final String LOCAL_NOT_CONFIGURED_KEY = "IM.Message.LocalNotConfigured";
	private static final String LOCAL_NOT_CONFIGURED_TITLE_KEY = "IM.Title.LocalNotConfigured";

	private static final String LOCAL_STARTUP_ERROR_KEY = "IM.Message.LocalStartupError";
	private static final String LOCAL_STARTUP_ERROR_TITLE_KEY = "IM.Title.LocalStartupError";		
	
	/**
	 * Treated like the IM settings page: it is saved before signing on, and the user is not moved
	 * away from it when details are missing.
	 */
	private static final String SETUP_PAGE = "data/Setup/User";

	
	public static final String ACTION_SIGNON_AOL = "SignOnAOL";
	public static final String ACTION_SIGNON_LOCAL = "SignOnLocal";
	
	public SignOnAction(Phone theProg, ChatServiceType type)	{
		this.theProg = theProg;
		this.type = type;
		// Both labels come from the program's message catalog; the AOL key is written as a literal
		// that has the same text as ACTION_SIGNON_AOL.
		if( type == ChatServiceType.AOL )	{
			putValue( Action.NAME, theProg.getMessage("SignOnAOL") );  
		} else if( type == ChatServiceType.LOCAL )	{
			putValue( Action.NAME, theProg.getMessage( ACTION_SIGNON_LOCAL )  );
		}			
	}
	
	/**
	 * If the settings or setup page is showing, save it first so that
	 * the info entered there is used for the sign on
	 */	
	public void actionPerformed(ActionEvent ae)	{
		Page page = theProg.getCurrentPage();
		String pageName = page.getId();
		if( pageName.equals("data/Settings/IM") || pageName.equals(SETUP_PAGE) )	{
			log.debug("Saving the Settings page..");
			// A failed save ends the action here, so no sign-on is tried with details that did not
			// make it into the page.
			if( ! theProg.saveDataHandleErrors(false) )	{
				return;  //problem saving this page!
			}
		} // if
		
		// Starts true so an unknown service type never triggers the redirect below.
		boolean configured = true;
		if( type == ChatServiceType.AOL )	{
			configured = signOnAOL();
		} else if( type == ChatServiceType.LOCAL )	{
			configured = signOnLocal();
		}
		// Redirects only when details were missing, and not when the user is already on the IM
		// settings page or the setup page, so a user editing those pages stays where they are.
		if( !configured && !pageName.equals("data/Settings/IM")
						&& !pageName.equals( SETUP_PAGE ))  {
			theProg.showPage( "data/Settings/IM", "data/Settings" );
		}
	} // actionPerformed	
	
	
	boolean signOnAOL()	{		
		Page settingsPage = theProg.getPage("data/Settings/IM", "data/Settings");
		String username = BuddyMgr.getUsername(ChatServiceType.AOL, settingsPage);
		String pwd = BuddyMgr.getPassword(ChatServiceType.AOL, settingsPage);
		String port = BuddyMgr.getPort(ChatServiceType.AOL, settingsPage);
		// Username and password must both be non-blank, while the port is passed on even if blank.
		// True means only that the background sign-on was started, not that it succeeded.
		if( !StringUtils.isBlank(username) && !StringUtils.isBlank(pwd) )	{					
			signOnAOL( username, pwd, port );
			return true;
		} else {
			JOptionPane.showMessageDialog(theProg.getMainFrame(), 						      
		    	theProg.getMessage(AOL_NOT_CONFIGURED_KEY),
		    	theProg.getMessage(AOL_NOT_CONFIGURED_TITLE_KEY),
		    	JOptionPane.WARNING_MESSAGE );
			return false;
		}
	}
	
	boolean signOnLocal()	{		
		Page settingsPage = theProg.getPage("data/Settings/IM", "data/Settings");
		String username = BuddyMgr.getUsername(ChatServiceType.LOCAL, settingsPage);
		// The local service needs only a username; no password or port is read.
		if( !StringUtils.isBlank(username) )	{					
			signOnLocal( username );
			return true;
		} else {
			JOptionPane.showMessageDialog(theProg.getMainFrame(), 						      
		    	theProg.getMessage(LOCAL_NOT_CONFIGURED_KEY),
		    	theProg.getMessage(LOCAL_NOT_CONFIGURED_TITLE_KEY),
		    	JOptionPane.WARNING_MESSAGE );
			return false;
		}
	}	
	
	/**
	 * Perform the sign on to the AOL service
	 */
	void signOnAOL( final String aolUsername, final String aolPwd, 
		 final String aolPort )	{
		
		log.debug( "trying to start AOL Chat Provider with username:" + aolUsername 
			+ " port:" + aolPort );
		
		// The sign-on runs off the calling thread so the shutdown, the one-second pause and the
		// service start do not hold up the caller; errors from them are reported only from inside
		// this thread.
		Thread t = new Thread()	{  // do this in a different thread
			public void run()	{						
				try {   // if the service is already running, sign off first
					ChatService svc = ClientManager.getInstance().getChatService();
					// Only this action's service type is shut down, so other running chat services
					// are left as they are; the sleep puts one second between the shutdown and the
					// restart.
					if( svc.isRunning( type ))  {
						//now sign me off..
						log.debug( "logging off from AOL..." );
						svc.shutdown( new ChatServiceType[] {type} );
						
						//wait a second before starting again
						sleep( 1000 );
					}
					theProg.getIMHelper().initAOLService( 
						ClientManager.getInstance().getChatService(), aolUsername, 
						aolPwd, aolPort );
				} catch (Exception e)	{   //indicate that we couldn't connect
					log.error( "Error initting AOL provider", e);						
					// The error text is the catalog entry filled in with the exception message as
					// its argument.
					JOptionPane.showMessageDialog(theProg.getMainFrame(), 
					    theProg.getMessageCatalog().getMessage(AOL_STARTUP_ERROR_KEY,
					    	e.getMessage()),
					    theProg.getMessage(AOL_STARTUP_ERROR_TITLE_KEY ),
					    JOptionPane.ERROR_MESSAGE );
				}							
			} // run
		}; // thread
		t.start();	
	} // signOnAOL		
	
	void signOnLocal( final String localUsername ) {
		log.debug( "trying to start Local Chat Provider with username:" 
				+ localUsername  );
		
			Thread t = new Thread()	{  // do this in a different thread
				public void run()	{						
					try {   // if the service is already running, sign off first
						ChatService svc = ClientManager.getInstance().getChatService();
						// Same restart sequence as the AOL path: stop this type if it is running,
						// pause 1000 ms, then start with the new username.
						if( svc.isRunning( type ))  {
							//now sign me off..
							log.debug( "logging off from Local..." );
							svc.shutdown( new ChatServiceType[] {type} );
							
							//wait a second before starting again
							sleep( 1000 );
						}
						theProg.getIMHelper().initLocalService( 
							ClientManager.getInstance().getChatService(), 
								localUsername );
					} catch (Exception e)	{   //indicate that we couldn't connect
						log.error( "Error initting local provider", e);
						
						JOptionPane.showMessageDialog(theProg.getMainFrame(), 						      
									theProg.getMessageCatalog().getMessage(LOCAL_STARTUP_ERROR_KEY,
											e.getMessage()),						    
									theProg.getMessage(LOCAL_STARTUP_ERROR_TITLE_KEY ),
									JOptionPane.ERROR_MESSAGE );
					} // catch
				} // run
			}; // thread
			t.start();			
	} // signOnLocal
			
} // SignOnAction
