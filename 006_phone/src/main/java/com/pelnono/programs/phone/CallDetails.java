package com.pelnono.programs.phone;

import com.pelnono.platform.voip.SipURL;

/**
 *  Stores the details for a particular call obtained using the call id.
 */
public class CallDetails {
    public final static String DIALED="dialed";
    public final static String RECEIVED="received";  
    /**
     * Times are longs with 0 meaning not set. Start and end stay 0 until their setters are called.
     */
    private long creationTime=0;
    private long callStartTime=0;
    private long callEndTime=0;
    /**
     * The only constructor always assigns callType and subject, so these defaults never survive. A
     * null subject passed in stays null.
     */
    private String callType=RECEIVED;
    private String subject="no subject";
    private SipURL sipURL=null;
    private String displayName=null;
    private int callId=0;
  

    /**
     *  Constructor for the CallDetails object
     *
     */
    public CallDetails (int callId, String callType, long creationTime, 
                        SipURL sipURL, String displayName, String subject	)
    {
        // callType is stored unchecked. Callers are expected to pass DIALED or RECEIVED.
        this.callId   = callId;
        this.callType = callType;
        this.creationTime=creationTime;
        this.sipURL = sipURL;
        this.displayName = displayName;
        this.subject = subject;
    }

  /**
   *  Gets the displayName attribute of the CallDetails object
   *
   *@return    The displayName value
   */
    public String getDisplayName ()
    {
        return this.displayName;
    }

    public int getCallId ()
    {
        return this.callId;
    }
  /**
   *  Sets the start time of the call
   *
   *@param  startTime  long  the call start time
   */
  public void setCallStartTime(long startTime) {
    callStartTime = startTime;
  }

  public long getCallStartTime() {
  	return callStartTime;
  }

  public void setCallEndTime(long endTime) {
  	callEndTime = endTime;
  }
  
  public long getCallEndTime() {
  	return callEndTime;
  }

  /**
   *  Gets the uniqueId attribute of the CallDetails object
   *
   *@return    The uniqueId value
   */
  public String getUniqueId() {
    // The id is just the creation time as text, for example 12345 gives "12345". Calls created
    // with the same creationTime share an id, and callId plays no part.
    return Long.toString(creationTime);
  }


  /**
   *  Gets the creationTime attribute of the CallDetails object
   *
   *@return    The creationTime value
   */
  public long getCreationTime() {
    return creationTime;
  }


  /**
   *  Sets the callType attribute of the CallDetails object
   *
   *@param  type  String  determines what type of call this is(CallDetails.DIALED or CallDetails.RECEIVED)
   */
  public void setCallType(String	type   ) {
      this.callType = type;
  }

  /**
   *  Gets the callType attribute of the CallDetails object
   *
   *@return    String   determines what type of call this is(CallDetails.DIALED or CallDetails.RECEIVED)
   */
  public String getCallType() {
    return callType;
  }


  /**
   *  Sets the subject of the CallDetails
   *
   *@param  subject  String determines the subject of the call
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   *  Gets the subject of the CallDetails object
   *
   *@return    String   the subject of the call
   */
  public String getSubject(){
    return subject;
  }

  /**
   *  Gets the sipURL of the CallDetails object
   *
   *@return    SipURL sip url address 
   */
  public SipURL getSipURL(){
    return sipURL;
  }
  
}
