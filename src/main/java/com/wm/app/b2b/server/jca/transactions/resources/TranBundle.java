/*
 * Defines a ListResourceBundle of transaction messages where every key is a numeric string and
 * every value is its English text. Each public constant is built as an offset from BASE_NUM and
 * paired with its text in the contents table. getContents hands that table to the
 * ListResourceBundle machinery for lookups by key. Callers name a message through its constant
 * rather than the raw number, so each constant and its row in contents must stay in step.
 */
package com.wm.app.b2b.server.jca.transactions.resources;

import java.util.ListResourceBundle;

public class TranBundle extends ListResourceBundle
{
    /**
     * Base added to every offset below, so the offsets 101 to 151 give the keys "9101" to "9151".
     * Changing it shifts every key at once, and any key numbers already stored or logged elsewhere
     * would then no longer match.
     */
    protected static final int BASE_NUM = 9000;
    
    /**
     * The key is the decimal string of 101 + 9000, that is "9101". Keys are strings because
     * ResourceBundle lookups take String keys, and each offset must stay unique or two rows in
     * contents would share one key.
     */
    public static final String INCOMPLETE_CHILDREN = String.valueOf(101 + BASE_NUM);
    public static final String TRAN_NOT_FOR_THREAD = String.valueOf(102 + BASE_NUM);
    public static final String TRAN_NOT_ACTIVE = String.valueOf(103 + BASE_NUM);
    public static final String NO_TRANS_FOR_THREAD = String.valueOf(104 + BASE_NUM);
    public static final String TRAN_NOT_WMTRAN = String.valueOf(105 + BASE_NUM);
    public static final String FORMATID = String.valueOf(106 + BASE_NUM);	
    public static final String GLOBALID = String.valueOf(107 + BASE_NUM);	
    public static final String BRANCHQUAL = String.valueOf(108 + BASE_NUM);
    /**
     * Offsets jump from 108 to 110 here, so no key in this class uses "9109"; the ten STATUS_
     * constants run from "9110" to "9119".
     */
    public static final String STATUS_ACTIVE= String.valueOf(110 + BASE_NUM);
    public static final String STATUS_COMMITTED= String.valueOf(111 + BASE_NUM);
    public static final String STATUS_COMMITTING= String.valueOf(112 + BASE_NUM);
    public static final String STATUS_MARKED_ROLLBACK= String.valueOf(113 + BASE_NUM);
    public static final String STATUS_NO_TRANSACTION= String.valueOf(114 + BASE_NUM);
    public static final String STATUS_PREPARED= String.valueOf(115 + BASE_NUM);
    public static final String STATUS_PREPARING= String.valueOf(116 + BASE_NUM);
    public static final String STATUS_ROLLEDBACK= String.valueOf(117 + BASE_NUM);
    public static final String STATUS_ROLLING_BACK= String.valueOf(118 + BASE_NUM);
    public static final String STATUS_UNKNOWN= String.valueOf(119 + BASE_NUM);
    public static final String ALREADY_MARKED_ROLLBACK = String.valueOf(120 + BASE_NUM);
    public static final String ROLLBACK_FAILED_BAD_STATE = String.valueOf(121 + BASE_NUM);
    public static final String LOG_CAN_NOT_BE_NULL = String.valueOf(122 + BASE_NUM);
    public static final String XID_CAN_NOT_BE_NULL = String.valueOf(123 + BASE_NUM);
    public static final String RESOURCE_CAN_NOT_BE_NULL = String.valueOf(124 + BASE_NUM);
    public static final String THREAD_ALREADY_WITH_THIS_TX = String.valueOf(125 + BASE_NUM);
    public static final String THREAD_WITH_ANOTHER_TX = String.valueOf(126 + BASE_NUM);
    public static final String DEFAULT_LOG_MSG = String.valueOf(127 + BASE_NUM);
    /**
     * The texts for this key and CAN_NOT_RESUME end in a colon and a space, which leaves room for
     * a state to be appended after them.
     */
    public static final String CAN_NOT_SUSPEND = String.valueOf(128 + BASE_NUM);
    public static final String CAN_NOT_RESUME = String.valueOf(129 + BASE_NUM);
    public static final String NESTED_TRANS_NOT_SUPPORTED = String.valueOf(130 + BASE_NUM);
    public static final String PROPERTIES_CAN_NOT_BE_NULL = String.valueOf(131 + BASE_NUM);
    
    /**
     * XA_OK, XA_RDONLY and the TM constants below map to text equal to their own names, so a
     * lookup yields the bare name.
     */
    public static final String XA_OK = String.valueOf(132 + BASE_NUM);
    public static final String XA_RDONLY = String.valueOf(133 + BASE_NUM);
    
    public static final String TMSUSPEND = String.valueOf(134 + BASE_NUM);
    public static final String TMSUCCESS = String.valueOf(135 + BASE_NUM);
    public static final String TMSTARTRSCAN = String.valueOf(136 + BASE_NUM);
    public static final String TMRESUME = String.valueOf(137 + BASE_NUM);
    public static final String TMONEPHASE = String.valueOf(138 + BASE_NUM);
    public static final String TMNOFLAGS = String.valueOf(139 + BASE_NUM);
    public static final String TMJOIN = String.valueOf(140 + BASE_NUM);
    public static final String TMFAIL = String.valueOf(141 + BASE_NUM);
    public static final String TMENDRSCAN = String.valueOf(142 + BASE_NUM);
    public static final String SERIALIZE_ACTIVE_TRANS_ERR = String.valueOf(143 + BASE_NUM);
    
    public static final String IS_RUNTIME_EXCEPTION = String.valueOf(144 + BASE_NUM);
    
    public static final String UNABLE_TO_INIT_XASTORE = String.valueOf(145 + BASE_NUM);
    public static final String INIT_XASTORE_NULL = String.valueOf(146 + BASE_NUM);
    public static final String DUP_XID_START = String.valueOf(147 + BASE_NUM);
    public static final String XID_NOT_FOUND = String.valueOf(148 + BASE_NUM);
    
    public static final String DUP_XID_RESOURCE_UPDT = String.valueOf(149 + BASE_NUM);
    public static final String STATUS_TWO_LOCAL_TX = String.valueOf(150 + BASE_NUM);
    
    /**
     * Highest offset, 151, giving the key "9151"; a new message needs the next unused offset plus
     * a matching row in contents.
     */
    public static final String UNABLE_TO_ROLLBACK = String.valueOf(151 + BASE_NUM);

	/**
	 * ListResourceBundle calls this to build its key-to-text lookup; the static array itself is
	 * returned, so one table serves every instance.
	 */
	public Object[][] getContents() {
    	return contents;
    }

    /**
     * Must stay below all the key constants. They are computed by String.valueOf, so they are not
     * compile-time constants and static fields initialise in textual order; moving this table
     * above them would fill its key column with nulls. Each row is {key, text}. Texts holding {0},
     * {1} or {2} use the placeholder form of java.text.MessageFormat, and the UNABLE_TO_ROLLBACK
     * text uses {1} twice for the same resource.
     */
    static final Object[][] contents = {
        {INCOMPLETE_CHILDREN, "transaction has incomplete child transactions"},
        {TRAN_NOT_FOR_THREAD, "transaction is not with current thread"},
        {TRAN_NOT_ACTIVE, "transaction is not active" },
        {NO_TRANS_FOR_THREAD, "current thread not with any transaction" },
        {TRAN_NOT_WMTRAN , "transaction not a Tran instance" },
		{FORMATID, "FormatId" },
        {GLOBALID, "GlobalId" },
        {BRANCHQUAL, "BranchQual" },
        {STATUS_ACTIVE, "Transaction is active"},
        {STATUS_COMMITTED, "Transaction is committed"},
        {STATUS_COMMITTING, "Transaction is committing"},
        {STATUS_MARKED_ROLLBACK, "Transaction is marked for rollback"},
        {STATUS_NO_TRANSACTION, "No Transaction"},
        {STATUS_PREPARED, "Transaction is prepared"},
        {STATUS_PREPARING, "Transaction is preparing"},
        {STATUS_ROLLEDBACK, "Transaction is rolled back"},
        {STATUS_ROLLING_BACK, "Transaction is rolling back"},
        {STATUS_UNKNOWN, "Transaction status is unknown"},
        {ALREADY_MARKED_ROLLBACK, "tran was rolled back because tran was marked for rollback" },
        {ROLLBACK_FAILED_BAD_STATE, "Rollback failed due to status"},
        {LOG_CAN_NOT_BE_NULL, "log can not be null"},
        {XID_CAN_NOT_BE_NULL, "XID can not be null"},
        {RESOURCE_CAN_NOT_BE_NULL, "resource can not be null"},
        {THREAD_ALREADY_WITH_THIS_TX, "thread already associated with this transaction"},
        {THREAD_WITH_ANOTHER_TX, "thread already associated with another transaction"},
        {DEFAULT_LOG_MSG, "missing message resource"},
        {CAN_NOT_SUSPEND, "can not suspend due to state: "},
        {CAN_NOT_RESUME, "can not resume due to state: "},
        {NESTED_TRANS_NOT_SUPPORTED, "another tran active. nested tran disabled in settings"},
        {PROPERTIES_CAN_NOT_BE_NULL, "properties can not be null"},
        {XA_OK, "XA_OK"},
        {XA_RDONLY, "XA_RDONLY"},
        
        {TMSUSPEND, "TMSUSPEND"},
        {TMSUCCESS, "TMSUCCESS"},
        {TMSTARTRSCAN, "TMSTARTRSCAN"},
        {TMRESUME, "TMRESUME"},
        {TMONEPHASE, "TMONEPHASE"},
        {TMNOFLAGS, "TMNOFLAGS"},
        {TMJOIN, "TMJOIN"},
        {TMFAIL, "TMFAIL"},
        {TMENDRSCAN, "TMENDRSCAN"},
        {SERIALIZE_ACTIVE_TRANS_ERR, "can not serialize when transactions are active"},
        {IS_RUNTIME_EXCEPTION, "runtime exception occured.  see error log for details."},
        {UNABLE_TO_INIT_XASTORE, "Unrecoverable Error while initializing XA Store: {0}"},
        {INIT_XASTORE_NULL, "The XA store could not be initialized."},
        {DUP_XID_START, "Transaction start for xid={0} failed. Transaction for this xid has already been started."},
        {XID_NOT_FOUND, "Failed attempt to store global status={0} for xid={1}. XID not found."},
        {DUP_XID_RESOURCE_UPDT, "Failed attempt to store resource status={0} for xid={1}, resource={2}. XID not found."},
        {STATUS_TWO_LOCAL_TX, "commit failed. more than one local transaction enlisted."},
        {UNABLE_TO_ROLLBACK, "No transaction record found for Xid:{0} in resource:{1}. Transaction might have been commited or erased on resource:{1}.\nUnable to resolve as transaction might be in mixed state, requires manual intervention. "}        
    };
}
