/*
 * Defines the WMTXOUT audit record type, with the same three field types as WMTXIN, looked up by
 * class name through the auditing type manager at class load.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class TxOutRecordType extends WmAuditRecordType {
	
	public static final int STATUS_IDX = 0; 
	public static final int MESSAGE_IDX = 1;
	public static final int ERRMESSAGE_IDX = 2;
	
	private static IWmAuditTypeManager mgr=WmAuditingComponent.getTypeManager();
	/**
	 * Must follow mgr, as static initializers run in text order; the array order fixes the indexes
	 * above.
	 */
	private static IWmAuditFieldType[] flds = {	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxStatusFieldType"),
				mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxMessageFieldType"),
				mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxErrorMessageFieldType")};
	
	public TxOutRecordType() {
		super("WMTXOUT", flds);
	}
}
