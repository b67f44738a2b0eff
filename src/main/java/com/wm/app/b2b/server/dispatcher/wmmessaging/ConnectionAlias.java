/*
 * Base type for a named messaging connection alias. It holds the settings shared by all alias
 * kinds, such as name, description, user, client prefix, client-side queue size and drain order,
 * and transaction type, along with runtime bookkeeping: last error, failed-attempt count and
 * trigger dependency. createConnectionAlias picks the subclass from a TYPE value. setFromData
 * fills the fields from an IData record, and getAsData turns them back into one, optionally adding
 * runtime status. Passwords live in the outbound password store under a handle built from the
 * alias name, and observers are told of runtime states such as server shutdown.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.UUID;

import java.util.Observable;

public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias> {
    /** Flag used for indicating whether or not we should auto-create nirvana administered
     *  objects in cases when they cannot be found in the um server. **/
    protected final static boolean CREATE_NIRVANA_ADMIN_OBJS = Config.getBooleanProperty(false, "watt.beta.server.messaging.um.automaticallyCreateAdminObjects");

    /**
     * Mask shown in place of a stored password; a password input equal to it is treated as
     * unchanged.
     */
    public static final String displayPass = "*****";

    // Fields common to all CA objects.
    protected String _name;                 // Required
    protected String _description;

    // Username & Password for Broker and UM CA's
    protected String _user;
    protected String _pass;

    public static enum RUNTIME_STATE {
        STARTING,
        STARTED,
        RECONNECTING,
        STOPPING,
        STOPPED,
        DOCUMENT_REMOVED,
        DOCUMENT_ADDED,
        SERVER_SHUTDOWN
    }

    /**
     * True for UM, DES and DAPP, and false for BROKER, LOCAL and UNDEFINED.
     */
    public boolean isMessagingType() {
        return (getType().equals(TYPE.UM) || getType().equals(TYPE.DES) || getType().equals(TYPE.DAPP));
    }

    public static enum TX_TYPE {
        NONE,
        LOCAL,
        XA;

        /**
         * Both overloads ignore their arguments and return NONE, so parsing can never yield LOCAL
         * or XA.
         */
        public static TX_TYPE value(String value) throws MessagingSubsystemException {
            // Only TX_TYPE.NONE is supported.
            return NONE;
        }
        
        public static TX_TYPE value(String value, TX_TYPE defaultType) {
            return NONE;
        }
    }

    // Transaction type for the connection.  Can be NONE, LOCAL, or XA.
    protected TX_TYPE _transactionType = TX_TYPE.NONE;

    String getDescription() {
        return _description;
    }

    public TX_TYPE getTransactionType () {
        return _transactionType;
    }

    public boolean isTransacted () {
        // True only when the transaction type is LOCAL or XA.
        return !TX_TYPE.NONE.equals(_transactionType);
    }

    // CSQ size and draining order for the connection.
    protected int _csqSize;
    protected boolean _csqDrainInOrder;

    /**
     * Read from "systemGenerated" (default false) and written back unchanged by getAsData.
     */
    protected boolean _systemGenerated;

    /**
     * Starts true, but setFromData sets it to false unless the record says "true" or "on".
     */
    private boolean _useCSQ = true;

    /**
     * The constructor argument is the display label returned by toString, while stored records use
     * name().
     */
    public enum TYPE {
        BROKER("Broker"),
        UM("Universal Messaging"),
        DES("Digital Event Services"),
        DAPP("Decentralized Application"),
        UNDEFINED("Undefined"),
        LOCAL("Local");

        private String displayType;

        private TYPE(String display) {
            displayType = display;
        }

        /**
         * Gives "Broker" for BROKER, which getAsData stores as aliasTypeDisplay, whereas both
         * value methods expect the constant name.
         */
        public String toString() {
            return displayType;
        }

        public static TYPE value(String value) throws MessagingSubsystemException {
            try {
                // valueOf on null throws, and that is caught below too, so null and unknown names
                // both become the same parameter error.
                return valueOf(value);
            } catch (Exception x) {
                throw new MessagingSubsystemException(MessagingBundle.INVALID_PARAMETER,
                        new String[]{"connection alias type",value});
            }
        }
        
        /**
         * e.g. value("DES", UM) gives DES, while value(null, UM) and value("des", UM) give UM,
         * because matching is exact on constant names.
         */
        public static TYPE value(String value, TYPE defaultType) {
            try {
                return valueOf(value);
            } catch (Exception x) {
                return defaultType;
            }
        }
    }
    protected String _prefix;
    /**
     * Whether the associated client prefix is shared.
     */
	protected boolean _isClientPrefixShared = false;
	private String _defaultAlias = null;

    protected Throwable _lastError;
    protected boolean _triggerDependency;
    /**
     * Number of failures counted for the same error; getFailedAttempts resets it when the error
     * changes.
     */
    protected int _failedAttempts;
    private Object _startupLock = new Object();
    /**
     * Cleared by shutdown.
     */
    private boolean aliasStarted = false;

    //#######################
    // STATIC METHODS
    //#######################

    /**
     * Alias Factory.  Instantiates/Initializes an instance of a ConnAlias
     * subclass based on the input type.
     * 
     * @param   type        Type of Connection Alias.
     * @param   data        Configuration IData
     * @return  ConnectionAlias
     * @throws  Exception
     */
    static ConnectionAlias createConnectionAlias(TYPE type, IData data) throws Exception {
        // Any type other than these four, including UM and UNDEFINED, yields a UM alias.
        if (type.equals(TYPE.BROKER)) {
            return new BrokerConnectionAlias(data);
        } else if(type.equals(TYPE.LOCAL)) {
            return new LocalConnectionAlias(data);
        } else if (type.equals(TYPE.DES)) {
            return new DESConnectionAlias(data);
        } else if (type.equals(TYPE.DAPP)) {
            return new DAppConnectionAlias(data);
        }
        return new UMConnectionAlias(data);
     }


    //#######################
    // CONSTRUCTORS/INITIALIZERS
    //#######################

    ConnectionAlias() {
    }

    /**
     * Initializes this alias from the given configuration data.
     */
    void init(IData data) throws Exception {
        // Delegates to setFromData, so a record with no aliasName makes initialisation fail.
        setFromData(data);
    }

    //#######################
    // CONNECTION ALIAS METHODS
    //#######################
    /**
     * Set the name of this connection alias.  This value is required as it is used as the
     * unique identifier for the alias within the server.
     * 
     * @param   name    Name of the connection alias.
     */
    public void setName(String name) {
        _name = name;
    }
    
    public String getName() {
        return _name;
    }

    public abstract void setEnabled(boolean enable);
    public abstract boolean isEnabled();

    public boolean useCSQ() {
        return _useCSQ;
    }

    public void setUseCSQ(boolean useCSQ) {
        _useCSQ = useCSQ;
    }

    public int getCSQSize() {
        return _csqSize;
    }
    
    public boolean isClientPrefixShared() {
    	return _isClientPrefixShared;
    }
    
    public void setCSQSize(int csqSize) {
        _csqSize = csqSize;
    }

    public boolean isCSQDrainInOrder() {
        return _csqDrainInOrder;
    }

    public void setCSQDrainInOrder(boolean csqDrainInOrder) {
        _csqDrainInOrder = csqDrainInOrder;
    }

    public void setLastError(Throwable lastError) {
        _lastError = lastError;
    }

    public boolean hasTriggerDependency() {
        return _triggerDependency;
    }

    public void setTriggerDependency(boolean triggerDependency) {
        _triggerDependency = triggerDependency;
    }

    public int getFailedAttempts(Throwable t) {
        // Resets the count to zero when either error is missing or their toString forms differ, so
        // it only grows across repeats of the same error; e.g. a last error and t both reading
        // "timeout" keep a count of 3, while t reading "refused" resets it to 0. t is not stored;
        // setLastError does that.
        if (_lastError == null 
                || t == null 
                || !t.toString().equals(_lastError.toString())) {
            _failedAttempts = 0;
        }
        return _failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        _failedAttempts = failedAttempts;
    }

    public void setPrefix(String prefix) {
    	_prefix=prefix;
    }
    
    public String getPrefix() {
        return _prefix;
    }

    //#######################
    // ABSTRACT
    //#######################

    // isConnected() checks whether the connection is established.
    public abstract boolean isConnected();
    public abstract boolean canStart();

    protected abstract void startConnection() throws Exception;

    // startUnstartedTriggers()
    // used to start any disabled triggers that
    // listen on "this" connection.
    protected boolean startUnstartedTriggers() throws Exception {
        return true;
    }

    public abstract TYPE getType();
    public abstract void updateFromData(IData data) throws MessagingSubsystemException, ServerException;

    public IData getConnectionMetaDataAsData() {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();
        IDataUtil.put(ic, "aliasName", this.getName());
        IDataUtil.put(ic, "transactionType", String.valueOf(this.getTransactionType()));
        ic.destroy();
        return data;
    }

    public int compareTo(ConnectionAlias other) throws ClassCastException {
        // Orders first by TYPE declaration order (BROKER, UM, DES, DAPP, UNDEFINED, LOCAL) and
        // then by alias name.
        if(this.getType().equals(other.getType())) {
            return this.getName().compareTo(other.getName());
        } else {
            return this.getType().compareTo(other.getType());
        }
    }


    //#######################
    //  Connectivity                                  
    //#######################
    protected void setFromData(IData data) throws MessagingSubsystemException {
        IDataCursor cr = data.getCursor();
        String name = IDataUtil.getString(cr, "aliasName");
        // A missing csqSize gives -1, and any value below -1 is clamped to it, e.g. -5 becomes -1.
        int csqSize = IDataUtil.getInt(cr, "csqSize", -1);

         if (csqSize < -1) {
            csqSize = -1;
        }
        // No field is assigned before this check, so a record with a null or empty aliasName
        // leaves the alias unchanged and throws.
        if (name != null && name.length() >= 1) {
            _name = name;
            _user = IDataUtil.getString(cr, "user");
            _description = IDataUtil.getString(cr, "description");
            _csqSize = csqSize;
            _systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);

            // useCSQ matching ignores case, but the isClientPrefixShared and csqDrainInOrder
            // checks are case-sensitive, so "TRUE" enables only useCSQ.
            String useCSQ_Str = IDataUtil.getString(cr,"useCSQ");
            if (useCSQ_Str != null
                    && (useCSQ_Str.equalsIgnoreCase("true")
                            || useCSQ_Str.equalsIgnoreCase("on"))) {
                _useCSQ = true;
            } else {
                _useCSQ = false;
            }
            
            _prefix = IDataUtil.getString(cr, "CLIENTPREFIX");
            
            String cp = IDataUtil.getString(cr, "isClientPrefixShared");
            if( cp!=null && (cp.equals("true") || cp.equals("on"))) {
            	this._isClientPrefixShared = true;
            } else {
				this._isClientPrefixShared = false;
			}
            
            
            // Runs after _name is set because the password handle is built from it.
            String pw = IDataUtil.getString(cr, "password");
            if (pw != null && !pw.equals(displayPass)) {
                // On edit, the IC will give us a password.  If it is not the "*****"
                // string, then the value has been changed and the new password needs
                // to be stored.
                _pass = savePassword(pw);
            } else {
                // Retrieve the password from the IS store.
                _pass = retrievePassword();
            }

            String csqDrainInOrderStr = IDataUtil.getString(cr, "csqDrainInOrder");
            if (csqDrainInOrderStr != null
                    && (csqDrainInOrderStr.equals("on")
                        || csqDrainInOrderStr.equals("true"))) {
                _csqDrainInOrder = true;
            } else {
                _csqDrainInOrder = false;
            }
            cr.destroy();
        } else {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "connectionAliasName");
        }
    }

    public abstract long getCSQCount();

    /**
     * A missing prefix is filled from Configurator and kept on the alias, not only in the output.
     * Most values go in as strings, but isClientPrefixShared and hasTriggers go in as booleans and
     * messageCount as a long. The password appears only with runtime data, and then only as the
     * mask.
     */
    public IData getAsData (boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        
        if(_prefix==null) {
        	_prefix=Configurator.getClientPrefix();	
        }        
        
        IDataCursor cr = data.getCursor();
        IDataUtil.put(cr, "aliasName", _name);
        IDataUtil.put(cr, "description", _description);
        IDataUtil.put(cr, "CLIENTPREFIX", _prefix);
        IDataUtil.put(cr, "user", _user);
        IDataUtil.put(cr, "enabled", String.valueOf(this.isEnabled()));
        IDataUtil.put(cr, "csqSize", String.valueOf(_csqSize));
        IDataUtil.put(cr, "csqDrainInOrder", String.valueOf(_csqDrainInOrder));
        IDataUtil.put(cr, "type", this.getType().name());
        IDataUtil.put(cr, "aliasTypeDisplay", this.getType().toString());
        IDataUtil.put(cr, "transactionType", _transactionType.name());
        IDataUtil.put(cr, "systemGenerated", String.valueOf(_systemGenerated));
        IDataUtil.put(cr, "isClientPrefixShared", _isClientPrefixShared);
        IDataUtil.put(cr, "useCSQ", String.valueOf(_useCSQ));

        if (includeRuntimeData) {
            IDataUtil.put(cr, "connected", String.valueOf(this.isConnected()));
            if (_lastError != null) {
                IDataUtil.put(cr, "lastError", _lastError.toString());
            }
            IDataUtil.put(cr,  "messageCount", this.getCSQCount());
            IDataUtil.put(cr, "hasTriggers", _triggerDependency);
            if ((_pass!=null && _pass.length()>0)) {
                IDataUtil.put(cr, "password", displayPass);
            }
        }
        cr.destroy();
        return data;
    }


    protected synchronized void stopConnection() {
    }

    synchronized void stopConnectionWithDelay(int delay) {
    }

    void shutdown() {
        // Observable only notifies observers after setChanged, so this call is needed for them to
        // receive SERVER_SHUTDOWN.
        super.setChanged();
        super.notifyObservers(RUNTIME_STATE.SERVER_SHUTDOWN);
        aliasStarted = false;
    }

    /**
     * Refuses an enabled alias. Otherwise it destroys the client-side queue named after the alias,
     * and a failure there is logged rather than thrown.
     */
    void destroy() throws MessagingSubsystemException {
        if (this.isEnabled()) {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_DELETE_ENABLED_ALIASES);
        } else {
            try {
                ClientSideQueueFactory csqFactory = DispatchFacade.getClientSideQueueFactory();
                if (csqFactory != null) {
                    csqFactory.destroy(getName());
                }
            } catch (Exception ex) {
                // Log it and continue
                JournalLogger.logError(17, 153,
                        getName(), ex.toString());
            }
        }
    }

    //#######################                                 
    //  Password Manager
    //#######################
    public String constructPasswordHandle() {
        return constructPasswordHandle(_name);
    }

    public static String constructPasswordHandle(String name) {
        // e.g. the name "orders" gives the handle "wm.is.admin.messagingConnectionAlias.orders".
        return "wm.is.admin.messagingConnectionAlias." + name;
    }

    //#######################
    //  Utilities
    //#######################

    public static String generateUniqueID() {
        // Replaces each @, \, #, / and = in the generated ID with an underscore, e.g. "a/b=c"
        // becomes "a_b_c".
        String unique = UUID.generate();
        unique = unique.replace('@', '_');
        unique = unique.replace('\\', '_');
        unique = unique.replace('#', '_');
        unique = unique.replace('/', '_');
        unique = unique.replace('=', '_');
        return (unique);
    }

    /**
     * A null password is stored as an empty string, but the original argument is returned. On a
     * store failure the error is logged and null is returned, so _pass ends up null.
     */
    private String savePassword(String password) {
        String handle = constructPasswordHandle();
        String pw = (password == null) ? "" : password;
        WmSecureString secPw = new WmSecureString(pw);
        try {
            OutboundPasswordManager.storePassword(handle, secPw);
            return password;
        } catch (PasswordManagerException pme) {
            JournalLogger.logError(91, 153, handle, pme);
            return null;
        }
    }
    
    /**
     * Returns null when no password is stored under the handle or retrieval fails; a failure is
     * logged.
     */
    private String retrievePassword() {
        String handle = constructPasswordHandle();
        String returnPass = null;
        try {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
            if (secPw!=null) {
                returnPass = secPw.toString();
            }
        } catch (PasswordManagerException pme) {
            JournalLogger.logError(90, 153, handle, pme);
        }
        return returnPass;
    }

}
