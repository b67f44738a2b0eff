package com.wm.app.b2b.server.dispatcher;

/**
 * Subclass of DispatcherMessage to handle Publish on Success logic. 
 * Its data holds the messages to be published on success.
 */
public class PublishOnSuccessDispatcherMessage  extends DispatcherMessage {

	public PublishOnSuccessDispatcherMessage() {
		super(null);
	}
	
	/*
	 * Data field will contain an array of DispatcherMessages representing published events
	 */
	public void addMessage(DispatcherMessage msg) {
		// Throws ClassCastException when the body has been set to anything but a DispatcherMessage
		// array.
		DispatcherMessage []msgs = (DispatcherMessage[]) getData();
		//check for size only as data is initially null
		if (null == msgs || msgs.length == 0) {
			msgs = new DispatcherMessage[1];
			msgs[0] = msg;
		}
		else {
			// Each add copies the whole array, so adding n messages costs O(n squared).
			DispatcherMessage[] newlist = new DispatcherMessage[msgs.length+1];
			System.arraycopy(msgs, 0, newlist, 0, msgs.length);
			newlist[newlist.length-1] = msg;
			msgs = newlist;
		}
		
		setData(msgs);
		
		//if we have string of publish with publish on success - use first message's properties
		if (msgs != null && msgs.length == 1 && msg instanceof DispatcherMessage) {
			DispatcherMessage dmsg = (DispatcherMessage)msg;
			_hdr = dmsg._hdr;
			_msgID = dmsg._msgID;
			_hdrCr = dmsg._hdrCr.getCursorClone();
		} 		
	}

	/*
	 * Return array of DispatcherMessages representing published events
	 */
	public DispatcherMessage[] getMessages() {
		DispatcherMessage []msgs = (DispatcherMessage[]) getData();
		//check for size only as data is initially null
		if (null == msgs) {
			msgs = new DispatcherMessage[0];
		}
		return msgs;
	}
	
	public int getMessageCount() {
		return getMessages().length;
	}
	
	public void clearMessages() {
		setData(null);
	}
}
