/*
 * Runs integration server work on a thread that carries an InvokeState and a list of lifecycle
 * listeners, and reacts to cancel, kill and timeout events. processEvent sets the cancelled or
 * killed flag, logs, passes the event to listeners newest first, and records a flow exit through
 * setToExit; it may then interrupt the thread. clear or initLifecycle must run between jobs so
 * that flags, listeners, start time, client id and the context class loader do not carry over.
 * getStatus and getProtocol report on the current invocation.
 */
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.lifecycle.LifecycleTimeoutEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class ServerThread extends Thread implements LifecycleHandler {
	InvokeState state;		// the state of the current thread
	private List <LifecycleListener> listeners;
	private String dateTime;
	private ClassLoader savedClassLoader;	// save the class loader first time we see it
	/**
	 * Set by a kill event and reset only by clear.
	 */
	private boolean isKilled = false;
	private boolean isCancelled = false;
	private String clientId;
	
	public ServerThread(Runnable target) {
		super(target, "Integration Server Thread");
        state = new InvokeState();
		listeners = new ArrayList< LifecycleListener >();
		// Captured once here so that clear can put it back after a job has changed the context
		// class loader.
		savedClassLoader = getContextClassLoader();
	}
    public InvokeState getInvokeState() {
        return state;
    }

    public void setInvokeState(InvokeState state) {
        this.state = state;
    }


    public void cleanup() {
        // Swaps in a new InvokeState, then clear resets the flags, listeners, start time, client
        // id and class loader.
        state = new InvokeState();
		clear();
    }

	public void setStartTime() {  // marks when the thread comes alive
		// Stored as text in the default locale; clear sets it back to null, which getStartTime
		// turns into an empty string.
		dateTime = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss").format(new Date());
	}

	public String getStartTime() {
		if (dateTime != null) {
			return dateTime;
		} else {
			return "";
		}
	}

	@Override
	public String toString() {
		return "<ServerThread:" + state + ">";
	}
		
	public void initLifecycle() {
		// Clear must come first, because it nulls dateTime and would wipe the start time just set.
		clear();
		setStartTime();
	}

	public String getStatus() {
		// Adds up to three sections, each only when it has content: protocol, start time, then the
		// call stack after a blank line, each with a label from the message bundle. With no
		// protocol, no start time and an empty call stack the result is an empty string.
		StringBuffer buffer = new StringBuffer();
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");
		String protocol = getProtocol();
		if (protocol != null && protocol.trim().length() > 0) {
			buffer.append(System.getProperty("line.separator"));
			buffer.append(BundleUtil.getString(bundle,"0"));
			buffer.append(protocol);
		}
		if (dateTime != null) {
			buffer.append(System.getProperty("line.separator"));
			buffer.append(BundleUtil.getString(bundle,"1"));
			buffer.append(dateTime);
		}
		// append the call stack info
		if (state != null) {
			String callStack = state.getCallStackAsString();
			if (callStack != null && callStack.trim().length() != 0) {
				buffer.append(System.getProperty("line.separator"));
				buffer.append(System.getProperty("line.separator"));
				buffer.append(BundleUtil.getString(bundle,"2"));
				buffer.append(callStack);
			}
		}
		return buffer.toString();
	}
	
	private String getUserName() {
		String user = "";
		// Gives an empty string when there is no session or no user, so log and exception
		// arguments are never null.
		if (Service.getSession() != null && Service.getSession().getUser() != null) {
			user = Service.getSession().getUser().name;
		}
		return user;
	}
	
	/*
	 * update the invokestate with a flow exit, ultimately so service returns w/ exception
	 */
	@SuppressWarnings( "unchecked" )
	private void setToExit(LifecycleEvent e) {

		int eventType = e.getEventType();
		FlowState flowState = state.getFlowState();
		FlowExit exit = null;
		
		// When the invocation has no flow state, no exit is recorded for any event type.
		if (flowState != null) {
			switch (eventType) {
				case 1:	// cancel
				case 2:	// kill
					// Cancel and kill build the same exit from $flow and mark the flow done, with
					// the user's name as the message argument.
					exit =  new FlowExit(new Values(new Object[][] {
							{"from", "$flow"},
							{"signal", FlowExit.signalOptions[1]},
							}));		
					
					Object[] args = {getUserName()};
					
					exit.setLocalizedExceptionInfo(FlowExceptionBundle.REQUEST_TO_TERMINATE,"",args);
					
					flowState.setExit(exit);
					flowState.setDone(true);	
					break;
				case 3:	// timeout
                    boolean generateExit = ((LifecycleTimeoutEvent)e).isGenerateExit();
                    // A timeout event may ask for no exit, in which case the flow state is left
                    // unchanged.
                    if (generateExit) {
    					String nodeName = ((LifecycleTimeoutEvent)e).getNodeVerboseName();
    					
    					// Unlike cancel and kill, this exit is from $parent, passes the extra true
    					// flag, and does not mark the flow done.
    					exit =  new FlowExit(new Values(new Object[][] {
    							{"from", "$parent"},
    							{"signal", FlowExit.signalOptions[1]},
    							}),true);		
    					
    					
    					exit.setLocalizedExceptionInfo(FlowExceptionBundle.TIMEOUT,"", nodeName);
    					// Set the mode after we set the exception info. 
    					flowState.setExceptionPath();
    					flowState.setExit(exit);					
                    }
					break;   
				default:
					break;				
			}
		}
	}
		
	@Override
	@SuppressWarnings( "unchecked" )
	public void processEvent(LifecycleEvent e) {

		int listenerCnt = 0;
		boolean isTimeout = false;
		
		int eventType = e.getEventType();
		switch (eventType) {
			case 1:	// cancel
				isCancelled = true;
				JournalLogger.logWarning(3, 142, new Object[] {getUserName(), Long.valueOf(getId())});
				break;
			case 2:	// kill
				isKilled = true;
				JournalLogger.logWarning(4, 142, new Object[] {getUserName(), Long.valueOf(getId())});
				break;
			case 3:	// timeout
				isCancelled = true;
				isTimeout = true;
				// Listeners at indexes below this count get no timeout event; with five listeners
				// and a count of two, indexes 4, 3 and 2 are notified.
				listenerCnt = ((LifecycleTimeoutEvent)e).getListenerCount();
				JournalLogger.logWarning(16, 142, new Object[] {Long.valueOf(getId())});
				// For a timeout the exit is set before the listeners run; for cancel and kill it
				// is set after them, below.
				setToExit(e);
				break;   
			default:
				break;				
		}
		int size = listeners.size();
		// send the event to all listeners, do so in reverse order (last registered first)
		for (int i=size - 1; i >= listenerCnt; i--) {
			try {
				LifecycleListener listener = listeners.get(i);
				listener.update(e);
			} catch (Throwable ex) {
				JournalLogger.logWarning(9998, 142, ex);
			}
		}

		if (!isTimeout && (isCancelled || isKilled)) {
			// The timeout has already done this, go ahead and do it for the other cases
			setToExit(e);
		}

		// The one-second sleep runs on the thread that delivers the event, and the interrupt
		// targets this thread object; an interrupted sleep still leads to the interrupt.
		if (LifecycleManager.isInterruptThreadEnabled()) {
			// give the listeners a second to finish before interrupting
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
			interrupt();
		}
	}
		
	public void addListener(LifecycleListener listener) {
		// Listeners already present by equals are skipped, so each one is notified at most once
		// per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			JournalLogger.logDebugPlus(1, 142, listener.toString());
		}
	}
	
	public boolean removeListener(LifecycleListener listener) {
		// The result tells whether an equal entry was present and removed.
		boolean retVal = listeners.remove(listener);
		JournalLogger.logDebugPlus(2, 142, new Object[] { listener.toString(), Boolean.toString(retVal)});
		return retVal;
	}

	public List <LifecycleListener> getListeners() {
		// Returns the live list, so changes the caller makes affect later event delivery.
		return listeners;
	}
		
	public void clear() {
		listeners.clear();
		isKilled = false;
		isCancelled = false;
		dateTime = null;
		clientId = null;
		setContextClassLoader(savedClassLoader); //to be sure the client didn't change it
	}
		

	public boolean canKill() {
		// True only after a cancel or timeout, so a kill is allowed only for work that was already
		// cancelled.
		return isCancelled;
	}
	
	// If the service was cancelled, or timed out.
	public boolean isCancelled() {
		return isCancelled;
	}
		
	@Override
	public boolean canCancel() {
		// Allows a single cancel: after a cancel or timeout this stays false until clear.
		return !isCancelled;
	}
		
	@Override
	public boolean isKilled() {
		return isKilled;
	}
	
	@Override
	public String getServiceName() {
		// Null when there is no state, no service or no namespace name.
		if (state != null && state.getService() != null && state.getService().getNSName() != null) {
			return state.getService().getNSName().getFullName();
		} else {
			return null;
		}
	}
	
	// return protocol name (gleaned from InvokeState when we're able).
	public String getProtocol() {
		// Protocol IDs 1 to 5 map to names and anything else to empty; a trigger invocation
		// overrides that with "trigger", and a non-blank JMS trigger name is appended after a
		// colon, so ID 2 gives "https" while fromTrigger with JMS trigger T1 gives "trigger:T1".
		String returnStr = "";
		switch(state.getProtocolID()) {
			case 1:
				returnStr = "http";
				break;
			case 2:
				returnStr = "https";
				break;
			case 3:
				returnStr = "soap";
				break;
			case 4:
				returnStr = "ftp";
				break;
			case 5:
				returnStr = "email";
				break;
			default:
				returnStr = "";
				break;
		}
		if (state.fromTrigger) {
			returnStr = "trigger";
		}
		if (state.getJMSInvokeState() != null && state.getJMSInvokeState().getJMSTriggerName() != null && state.getJMSInvokeState().getJMSTriggerName().trim().length() > 0) {
			returnStr += ":" + state.getJMSInvokeState().getJMSTriggerName();
		}
		return returnStr; 
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Only stored and returned here; clear resets it to null.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
