/*
 * Defines the WMTXIN audit record type from status, message and error message field types, which
 * the auditing type manager looks up by class name at class load.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class TxInRecordType extends WmAuditRecordType {
	/**
	 * Each index is that field's position in flds; keep both orders in step.
	 */
	public static final int STATUS_IDX = 0; 
	public static final int MESSAGE_IDX = 1;
	public static final int ERRMESSAGE_IDX = 2;
	
	private static IWmAuditTypeManager mgr=WmAuditingComponent.getTypeManager();
	private static IWmAuditFieldType[] flds = { mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxStatusFieldType"),
				mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxMessageFieldType"),
				mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxErrorMessageFieldType")};
	
	public TxInRecordType() {
		super("WMTXIN", flds);
	}
	

}
