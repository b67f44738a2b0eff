/*
 * Declares a field type pairing executedBy with USERID, using fixed constructor settings.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class UserIdFieldMonitorType extends AuditFieldType
{

	public UserIdFieldMonitorType()
	{
		 super("executedBy", "USERID", 12, true, 64);
	}

}
