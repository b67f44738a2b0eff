package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.transaction.xa.Xid;

public class WmXid  implements Xid, Serializable
{
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");
    
    private static final int WEBM_FORMAT_ID = 45744;
    
    // Ids start at the current time and are incremented by 1 for each new WmXid
    private static long nextId = System.currentTimeMillis();
    
    private static byte[] NO_BRANCH_QUALIFIER = new byte[0];
    
    private long id;
    
    private static String servername;
    private static String primePort;
    
    private int lastBranchId = 0;
    private byte[] globalTransactionId = new byte[0];
    private byte[] branchQualifier = NO_BRANCH_QUALIFIER;
    
    private String globalTransactionIdString;

    
    static {
        // determine local hostname
        try {
            servername = Config.getLocalHost().getHostName();
            // If we have a long server name, then truncate it. We have upper limit for GlobalTransactionId to which
            // length of servername is added in the format "servername_port, so the combined length should not 
            // cross 64 chars
            if (servername.length() > 44) {
            	// 44 characters leave room for "_", a port of up to five digits, "/" and the id
            	// digits. For example, 44 + 1 + 4 + 1 + 13 digits of a millisecond id = 63, under
            	// the 64 byte limit.
            	servername = servername.substring(0,44);
            }
        } catch (UnknownHostException uhe) {
            servername = "localhost";
        }
        
        primePort = getPortForWmXid();
    }

    /**
     * Method to get the port from ServerListener object. If the object returned by ServerListener is null, then
     * the primary listener property value is used to get the port. If that value is null or empty as well,
     * a default port is used to construct the Xid.
     * @return String
     */
    static String getPortForWmXid(){
        String primaryPortAsString;
    
        // Using ServerListener object to get the primary port
        ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
        if (listener == null) {
            // If the ServerListener object returns null, using the primary listener
            // property string to get the port
            String primaryListenerValue = ListenerAdmin.getPrimaryListenerPropertyValue();
            if ((primaryListenerValue == null) || (primaryListenerValue.length() <= 0)) {
                //Getting primary port from primary listener property failed as well.
                //Use the default port.
                primaryPortAsString = "5555";
                
                // Lets log this, so that user is aware of the default port being used to get
                // unique Xid.
                String message = "No primary port found. Using " + primaryPortAsString + " for the construction of Xid.";
                JournalLogger.logError(990, 121, new String[] {message});
            } else {
                // The port is taken as the text between the first and last "@" of the property
                // value. If the value holds fewer than two "@", substring throws, and because this
                // runs from the static initializer the class fails to load.
                String portAsString = primaryListenerValue.substring(primaryListenerValue.indexOf("@")+1, primaryListenerValue.lastIndexOf("@")); 
                primaryPortAsString = portAsString;
            }            
        } else {
            primaryPortAsString = Integer.toString(listener.getPort());
        }
        
        return primaryPortAsString;
    }
    
    public WmXid() {
        id = getNextId();
        
        // The id is unique only within this JVM. The host name and port are added so that ids from
        // different servers differ, for example "host_5555/1700000000000".
        globalTransactionIdString = servername + "_" + primePort + "/" + Long.toString(id);
        globalTransactionId = globalTransactionIdString.getBytes();
    }
    
    /*
     * Constructs the XID given the globalTransactionId string.
     */
    public WmXid(String xid){
    	// A null or empty string leaves the global id as an empty array and the string field null.
    	// getGlobalTransactionIdAsString then rebuilds the string from the bytes.
    	if(xid != null && xid.length() > 0) {
    		// Try to set the ID of WmXid, where the XID String is of the Form
    		// servername+"_"+primePort+"/"+id
    		int charPos = xid.indexOf("/");
    		if(charPos != -1) {
    			try{
    				// If the text after "/" is not a number, id stays 0, and hashCode then returns
    				// 0 for this xid.
    				id = Long.parseLong(xid.substring(charPos+1));
    				System.out.println("WmXid---> the id="+id);
    			}catch(Exception e){
    				// No need to set the id
    			}
    		}
    		
    		globalTransactionIdString = xid;
    		globalTransactionId = globalTransactionIdString.getBytes();
    	}
    	
    }
    
    WmXid(WmXid xid) {
        id = xid.id;
        // This takes the next branch number from the source xid, so each copy gets a new branch.
        // It also changes the state of the source xid.
        branchQualifier = xid.getNextBranchQualifier();
        globalTransactionId = xid.getGlobalTransactionId();
        globalTransactionIdString = xid.getGlobalTransactionIdAsString();
    }
    
    WmXid(WmXid xid, byte[] newBranchQualifier) {
	id = xid.id;
        branchQualifier = newBranchQualifier;
        globalTransactionId = xid.getGlobalTransactionId();
        globalTransactionIdString = xid.getGlobalTransactionIdAsString();
    }
    
    // --------------------------------------------
    // Xid implementation
    // --------------------------------------------
    
    public int getFormatId() {
        return(WEBM_FORMAT_ID);
    }
    
    public byte[] getGlobalTransactionId() {
        return (byte[])globalTransactionId.clone();
    }
    
    public byte[] getBranchQualifier() {
        // The shared empty array can be returned as it is, because it holds no content that could
        // be changed. Non-empty qualifiers are cloned so that callers cannot change this xid.
        if (branchQualifier.length == 0)
            return branchQualifier;
        else
            return (byte[])branchQualifier.clone();
    }
    
    public String getGlobalTransactionIdAsString() {
        // Return the string representation of the globalTransactionId set while creating
        // the WmXid
        if(globalTransactionIdString == null || globalTransactionIdString.length() == 0) {
            // We could construct using byte[] globalTransactionId;
            globalTransactionIdString = new String(globalTransactionId);
        }
        
        return globalTransactionIdString;
    }
        
    public synchronized byte[] getNextBranchQualifier() {
	// Branch numbers start at 1 for each xid. The value is written as decimal ASCII at the start
	// of a zero-filled 64 byte array, so branch 3 becomes "3" followed by 63 zero bytes.
	byte[] b = Long.toString(++lastBranchId).getBytes();
	byte[] branchQualifier = new byte[64];
	System.arraycopy(b, 0, branchQualifier, 0, b.length);
	return branchQualifier;
    }
    
    // Get the next "id" for this Xid.
    private static synchronized long getNextId() {
        // Ids are unique only while the process runs. They start at the startup time in
        // milliseconds, so a restart begins at a later value.
        return nextId++;
    }
    

    /**
     * Returns a string representation of this WmXid
     * @return a string representation of this WmXid
     */
    public String toString() {
        String FORMATID_STR = bundle.getString(TranBundle.FORMATID);
        String GLOBALID_STR = bundle.getString(TranBundle.GLOBALID);
        String BRANCHQUAL_STR = bundle.getString(TranBundle.BRANCHQUAL);
        
        return "[" + FORMATID_STR + "=" + getFormatId() + ", " +
               GLOBALID_STR + "=" + new String(getGlobalTransactionId()) + ", " +
               BRANCHQUAL_STR + "=" + new String(getBranchQualifier()).trim() + "]";
    }
    
    /**
     * A WmXid is "equal" to another object *only* if the other object
     * is an WmXid, and if it contains the same content.  This is an
     * implementation of the abstract "equals" method in Object.
     *
     * @param xid The Xid to test against this one.
     * @return true if the input Xid represents the same WmXid as this one.
     */
    public boolean equals(Object xid) {
	if (!(xid instanceof WmXid)) {
	    return false;
	}
	WmXid wmxid = (WmXid)xid;
	// Only the global id and branch bytes are compared; format id and id are ignored. Arrays of
	// different lengths are never equal.
	if (globalTransactionId.length == wmxid.globalTransactionId.length &&
	    branchQualifier.length == wmxid.branchQualifier.length) {
	    for (int i = 0; i < globalTransactionId.length; i++) {
		if (globalTransactionId[i] != wmxid.globalTransactionId[i]) {
		    return false;
		}
	    }
	    for (int i = 0; i < branchQualifier.length; i++) {
		if (branchQualifier[i] != wmxid.branchQualifier[i]) {
		    return false;
		}
	    }
	    return true;
	}
	return false;
    }
    
    /**
     * Returns a hashcode for this WmXid.
     *
     * @return The hashcode. 
     */
    public int hashCode() {
	        
        // Only the low 32 bits of id are used. Objects that are equal share the same global id
        // string, but an xid built from a string whose id could not be parsed hashes to 0.
        Long l = new Long(this.id);
        return l.intValue();
    }
}
