package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;

/**
 * NAME
 *   ISJournalLogEvent
 *
 * DESCRIPTION
 *  Wrapper class for a JournalLog Event. These events are 
 *  specific to ISM and are subscribed through the callback manager.
 *  The major and minor codes of the wrapped entry are used to
 *  determine what kind of server event occurred.
 * <p>
 */
public class ISJournalLogEvent extends ISEvent {

  /** Serial version Identification - do not edit */
  static final long serialVersionUID = 1l;
  
  /** reference to the JournalLogEntry */
  protected JournalLogEntry gJle;

  /** 
   * if the event is a service oriented event
   * then the gName holds the service name
   */
  protected String gName;
  
  /**
   * reference to major and minor values.
   * this reference allows the ISM to determine 
   * additional information prior to firing the event
   * to the plugins.
   */
  protected int gMajor;
  protected int gMinor;
  
  /**
   * Allow a single class to service a variety of journal type events
   * @param event com.wm.app.b2b.server.event.JournalEvent
   * @throws IOException
   */
  public ISJournalLogEvent(JournalEvent event) throws IOException {
    // get the journal log entry 
    gJle = event.getJournalLogEntry();
    gMajor = gJle.getMajor();
    gMinor = gJle.getMinor();
    gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVER_ERROR_EVENT),
      Util.getLocale(), ISMExceptionBundle.SERVER_ERROR_EVENT, null);
    gEventCode = ISMonEvtMgr.IS_SERVER_ERROR_EVENT;
  }
  
  /**
   * Returns a reference to the JournalLogEntry
   * @return JournalLogEntry (reference)
   */
  public JournalLogEntry getJournalLogEntry() {
    return gJle;
  }
  
  /**
   * Gets the name associated w/ this journal event.
   * @return String (reference)
   */
  public String getName() {
  	return gName;
  }

  /**
   * Used to determine if the event is a server starting event
   * @return boolean
   */
  public boolean isServerStarting() {
    if (gMajor == 25) {
      if (gMinor == 1) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Used to determine if the event is a server started event
   * @return boolean
   */
  public boolean hasServerStarted() {
    if (gMajor == 14) {
      if (gMinor == 2) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Used to determine if the event is a server stopping event. 
   * @return boolean
   */
  public boolean isServerStopping() {
    if (gMajor == 14) {
      if (gMinor == 5) {
        if(isServerRestarting()){
          return false;
        }
        else{
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Used to determine if the event is a server stopped event. 
   * @return boolean
   */
  public boolean hasServerStopped() {
    if (gMajor == 14) {
      if (gMinor == 6) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used to determine if the event is a server restarting event. 
   * @return boolean
   */
  public boolean isServerRestarting() {
    if(gMajor == 14 && gMinor == 5){
      Object[] parms = gJle.getParms();
      try{
        String reason = (String) parms[0];
        if(!"Restarting".equalsIgnoreCase(reason)){
          return false;
        }
      } catch(ClassCastException cce){
        return false;
      } catch(NullPointerException npe){
        return false;
      }
      return true;
    } 
    return false;
  }
  
  /**
   * Used to determine the Authentication Access Denied Event
   * This method will return the identity of the user whose login
   * was denied. 
   * @return String user id
   */
  public String isAuthenticationDenied() {
    if (gMajor == 53) {
      if (gMinor == 2) {
        // get the JournalLogEntry and gather up the information
        // since the caller is looking for the identity, we will 
        // return that as a String
        Object[] parms = gJle.getParms();
        try {
          String user = (String) parms[0];
          return user;
        } catch(ClassCastException cce) {
          return null;
        } catch(NullPointerException npe) {
          return null;
        }
      } else {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Used to determine the JAX-RPC service invoke.
   * Always returns null.
   * @return String (user ID)
   */
  public String isFirstSoapInvoke() {
	return null;
  }
  
  /**
   * Used to determine if a service was created
   * @return name of the service - otherwise null
   */
  public String isServiceCreated(){
	return isServiceAction(53);
  }
  
  /**
   * Used to determine if a service was removed
   * @return name of the service - otherwise null
   */
  public String isServiceRemoved(){
	return isServiceAction(54);
  }
  
  private String isServiceAction(int minor){
	String retval = null;
	if (gMajor == 28 && gMinor == minor) {
	  // get the JournalLogEntry and gather up the information
	  // since the caller is looking for the name, we will 
	  // return that as a String
	    Object[] parms = gJle.getParms();
	    if(parms != null && parms.length == 1){
	    	retval = (String)parms[0];
	    }
	  }
	return retval;
  }

  /**
   * Used to determine the Acl Access Denied Event
   * @return IData
   */
  public IData isAuthorizationDenied() {
    if (gMajor == 15) {
      if (gMinor == 4) {
        // get the JournalLogEntry and gather up the information
        // since the caller is looking for the metadata, we will 
        // return that in the IData
        Object[] parms = gJle.getParms();
        try {
          String[][] p1 = {
            { "service", (String) parms[0] },
            { "user", (String) parms[1] }
          };
          IData idata = IDataFactory.create(p1);
          return idata;
        } catch(ClassCastException cce) {
          return null;
        } catch(NullPointerException npe) {
          return null;
        }
      } else {
        return null;
      }
    }
    return null;
  }
}
