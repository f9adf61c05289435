/*
 * Receives VoIP call events and turns them into Phone program updates: an incoming-call prompt
 * with Answer and Ignore, connected and disconnected state, chat-session control messages, video
 * display, registration results and call logging. callEvent dispatches on the event's major type
 * code, and most handlers do their work on new threads, sending Swing work back through
 * SwingUtilities.invokeLater. The connect and disconnect workers both lock on this listener and
 * share lastDisconnectedCallId, so a connect worker that runs after the disconnect for the same
 * call id does nothing. A single option pane and dialog are built once and reused for every
 * incoming call.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.voip.CallEvent;
import com.pelnono.platform.voip.SipURL;
import com.pelnono.platform.voip.VoipCallListener;
import com.pelnono.platform.voip.VoipManager;
import com.pelnono.platform.voip.VoipProvider;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoipListener implements VoipCallListener {
	Phone prog = null;
	
	/**
	 * Built once in the constructor; handleIncomingCall replaces the message before each show, and
	 * handleDisconnected hides the dialog.
	 */
	JOptionPane optionPane = null;
	JDialog optionDialog = null;
	
	/**
	 * The first entry is both the default button and the value compared against to decide whether
	 * to answer.
	 */
	Object[] options = {"Answer", "Ignore"};
	
	static Log log = LogFactory.getLog("com.pelnono.programs.phone");
	
	/**
	 * Id of the most recently disconnected call; guarded by this listener's lock.
	 */
	private int lastDisconnectedCallId = -1;
		
	
	public VoipListener(Phone prog) {
		this.prog = prog;
		
		//build up a JOption Pane to alert the user..
		optionPane = new JOptionPane("Incoming call from 16175551212...",
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
		        null,  //no icon for now
		        options,
		        options[0] );   //answer is default
			// JOptionPane.createDialog makes a modal dialog, so showing it blocks until a button
			// is pressed or the dialog is hidden.
			optionDialog = optionPane.createDialog( prog.getMainFrame(), "Incoming Call" );
	}
	
	public void callEvent(CallEvent event) {
		log.info("CallEvent received=" + event.toString() );
		// Codes are matched as plain integers, and the log text in each case names the event; a
		// code with no case is dropped without logging. Only alerting, connected, disconnected,
		// the two registration results, call-log update and video-connected reach a handler or the
		// program.
		switch( event.getMajorType() )  {
			case 7000:
				log.info( "got Alerting event");
				handleIncomingCall(event);
				break;
			case 4000:
				log.info("got Connected event");
				handleConnected(event);
				break;
			case 8000:
				log.info("got Destroyed event");
				break;
			case 2000:
				log.debug("Dialtone");
				break;
			case 5000:
				log.info("got Disconnected event");
				handleDisconnected(event);
				break;
			case 1000:
				log.info("got new call event");
				break;
			case 6000:
				log.debug("Offering");
				break;
			case 12000:
				log.info("got Registration Failure event");
				// Failure and success share one program method and are told apart by the boolean.
				prog.handleRegistrationEvent( event, false );
				break;
			case 11000:
				log.info("got Registration Success event");
				prog.handleRegistrationEvent( event, true );
				break;
			case 2500:
				log.debug("Remote Offering");
				break;
			case 3000:
				log.debug("Remote Alerting");
				break;
			case 9000:
				log.debug("Audio event" );
				break;
			case 13000:
				log.info("Got Call log update event");
				prog.logCall( event );
				break;
			case 10000:
				log.debug("Transfer");
				break;	
			case 14000:
				log.info( "got VideoConnected event" );
				handleVideoConnected( event );
				break;
			case 0:
				log.debug("Unkown");
				break;				
		} //switch

	} // callEvent
	
	/**
	 * Stores the call under its id before the prompt is shown, so the later connected and
	 * disconnected handling can find its URL and display name with prog.getCall.
	 */
	private void handleIncomingCall( final CallEvent event )	{
		Thread t = new Thread("HandleIncomingCall")	{
			public void run()	{
				//store the info about this call so I can retrieve
				//it later - especially the _username_
				final int callId = event.getCallId();
				SipURL origURL = new SipURL( event.getCallerInfo() );
				// For a land-line caller, the stored URL is the one makeSIPURL builds from the
				// caller's username rather than the URL carried in the event.
				if( origURL.fromLandLine() )  {
					//rebuild the url from the caller's number
					origURL = prog.makeSIPURL( origURL.getUsername() );
				}
				final SipURL sipURL = origURL;
				final String theDisplayName =  prog.lookupDisplayName( sipURL );
				CallDetails details = new CallDetails( callId, 
					"received", System.currentTimeMillis(),					
					sipURL, theDisplayName, "no subject"  );
				prog.saveCall( callId, details );
				final VoipProvider provider = VoipManager.getInstance().getProvider();
				// The prompt is shown on the event dispatch thread; the answer or shutdown call is
				// then handed to another thread so the provider call does not run there.
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {	
							optionPane.setMessage( "Incoming call from " 
									+ theDisplayName);
				     	 	optionDialog.pack();
				     	 	// Blocks here until the modal dialog closes; the chosen option is then
				     	 	// read from the pane.
				     	 	optionDialog.show();
				     	 	
				     	 	String result = (String) optionPane.getValue();
				     	    Thread t1 = new Thread( "HandleIncomingCallInner" )	{
				     	    	public void run()	{
				     	    		final int callId = event.getCallId();
				     	    		// Only the Answer option answers the call; any other result,
				     	    		// including null, shuts it down.
				     	    		if( result != null && result.equals( options[0] ) )   {
				     	    			provider.answerCall( callId  );
				     	    		} else {
				     	    			provider.shutdownCall( callId );
				     	    		}				     	    		 
				     	    	} // run 
				     	    }; // thread
				     	    t1.start();
						} // run
					} // Runnable
				);
			} // run
		}; //thread
		t.start();
		
	}
	
	private void handleVideoConnected( final CallEvent event ) {
		//tell the chat manager to "pop up" the video portion
		SwingUtilities.invokeLater( 
			new Runnable()	{
				public void run()	{
					log.info( "calling showVideo for callId=" + event.getCallId() );
					prog.getChatUIMgr().showVideo( true );
				}
			}
		);
	} // handleVideoConnected
	
	private void handleConnected( CallEvent event )	{
		// A repeat connect for the call already marked current and connected is dropped before any
		// state changes.
		if( prog.getConnected() && ( event.getCallId() == prog.getCurrentCallId() ))  {
			log.error( "Ignoring connect event for callId=" 
				+ event.getCallId() + " because we're already connected");
			return;
		}
		// Display name and URL come from the details saved when the call arrived; the session key
		// combines the URL text with the SIP service type.
		CallDetails details = prog.getCall( event.getCallId() ); 
		String displayName = details.getDisplayName();
		SipURL url = details.getSipURL();
		String userName = url.toString();
		final String sessionKey = ChatSession.makeKey( userName, ChatServiceType.SIP );
		
		//if it's a phone number store that too
		String thePhoneNumber = null;
		if( url.isPhoneNumber() )	{
			thePhoneNumber = url.getUsername();
		}
		final String phoneNumber = thePhoneNumber;
		
		Thread t = new Thread( "HandleConnected" )	{
			public void run()	{ synchronized( VoipListener.this ) {
				// If the disconnect worker for this call id has already run under the same lock,
				// this late connect is ignored, so the program is not left marked as connected to
				// a finished call.
				if( event.getCallId() == lastDisconnectedCallId )  {
					log.info( "Ignoring connect event for callId=" 
						+ event.getCallId() + " because it is already disconnected");
					return;
				}
				try {						
					CallDetails details = prog.getCall( event.getCallId() );
					prog.setCurrentCallId( event.getCallId() );
					prog.setConnected( true );
					// The display name, not the phone number, is stored as the connected number.
					prog.setConnectedPhoneNumber( displayName );
					
					final String msg = "Connected to " + displayName;
					prog.getGSP().writeStatus( msg, false, false );
					
					//examine the current chat session for this number
					//and show the control message
					ChatSession session = prog.getChatUIMgr().findSession( sessionKey, phoneNumber );
					
					prog.getChatUIMgr().getCallAction().setEnabled( false );
					prog.getChatUIMgr().getHangUpAction().setEnabled( true );
									

					// An existing chat session gets a control message tagged with the call id;
					// otherwise the chat service opens a SIP session for a buddy built from the
					// URL, passing the same id and message.
					if( session != null )   {

						log.info("handleConnected - found ChatSession so sending message");
						session.sendControlMessage( 
							Integer.toString( event.getCallId() ), msg, 
							false, true );
					
					} else {
						log.info("handleConnected - couldn't find ChatSession for "
								+ "sessionKey=" + sessionKey + " so creating one..");
						ChatManager.getService().getSession( ChatServiceType.SIP, 
							prog.makeBuddyInfoFromURL( url ), 
							Integer.toString( event.getCallId() ), 
							msg, false, true );
					} 
					// The start time is set only after the session step, and the disconnect
					// handler sets an end time only when this start time is positive.
					if( details != null )  {
						log.debug("updating startTime for details=" 
							+ details.hashCode() + " on callId="+ event.getCallId()
							+ " startTime=" +	System.currentTimeMillis()  );
						details.setCallStartTime( System.currentTimeMillis() );
					} else {
						log.error( "couldn't find CallDetails for callId=" + event.getCallId() );
					}
					
				} catch (Exception e)	{
					log.error( "Error handleConnected()", e);
				}
			} } // run()
		}; // thread
		t.start();
		
		//set the string on the top. let the user know what's going on
		prog.updateSystemTray( true, displayName );   
	}
	
	private void handleDisconnected( CallEvent event )	{
		
		//close the incoming call dialog if it is still showing
		SwingUtilities.invokeLater( 
			new Runnable() {
				public void run() {	
					// Removes the answer prompt when the caller hangs up before the user chooses;
					// hidden, not disposed, since disposing empties the reused dialog.
					if( optionDialog.isVisible() )  {
						optionDialog.setVisible( false );
					}
				}
			}
		);
		
		Thread t = new Thread( "HandleDisconnected" )	{
			public void run()	{ synchronized( VoipListener.this ) {
				// Recorded first under the lock, so a connect worker that gets the lock afterwards
				// for this call id returns early.
				lastDisconnectedCallId = event.getCallId();
				try { 	
					prog.setConnected( false );
					prog.setConnectedPhoneNumber( null );
	
					String msg = "Disconnected from call";
					prog.getGSP().writeStatus( msg, false, false );
					
					prog.getChatUIMgr().getCallAction().setEnabled( true );
					prog.getChatUIMgr().getHangUpAction().setEnabled( false );
					// The video call action is re-enabled only when video is on, while the call
					// and hang-up actions are swapped back in every case.
					if( prog.isVideoEnabled() )
						prog.getChatUIMgr().getVideoCallAction().setEnabled( true );
	
					//store the "endCall" in the session to which this belongs
					CallDetails details = prog.getCall( prog.getCurrentCallId() );
					if( details != null )   {
						SipURL url = details.getSipURL();					
						String thePhoneNumber = null;
						if( url.isPhoneNumber() )	{
							thePhoneNumber = url.getUsername();
						}
						String panelKey = ChatSession.makeKey( url.toString(), 
							ChatServiceType.SIP );						
						ChatSession session = prog.getChatUIMgr().findSession( panelKey, thePhoneNumber );						
				
						if( session != null ) {
							session.sendControlMessage( Integer.toString( prog.getCurrentCallId() ),
								msg, false, true );
						} else {
							log.error( "no ChatSession found for sessionKey=" + panelKey);
						}
						
						//update this CallDetails as ended
						if( details.getCallStartTime() > 0 )  {
							details.setCallEndTime( System.currentTimeMillis() );
						} else {
							log.info( "no start time specified for call so no setting end time");
						}
					} else {
						log.error( "Couldn't find details for callId=" + event.getCallId() );
					}
					
					// The stored call is removed and the current id reset to -1 even when no
					// details were found.
					prog.removeCall( prog.getCurrentCallId() );
					prog.setCurrentCallId( -1 );
					
					//hide the video and refocus on the event thread
					SwingUtilities.invokeLater( 
						new Runnable()	{
							public void run()	{
								prog.getChatUIMgr().showVideo( false );
								prog.getChatUIMgr().requestFocus();
							}
						}
					);	
										
				} catch( Exception e) {
					log.error("Error in handleDisconnect", e);
				}
			} } // run
		}; //thread
		t.start();
		// The tray is reset on the calling thread without waiting for the worker.
		prog.updateSystemTray( false, null );	
		
	} // handleDisconnected	
} // VoipListener
