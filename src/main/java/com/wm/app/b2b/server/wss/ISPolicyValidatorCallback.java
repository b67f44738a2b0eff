/*
 * Extends the multi-login policy validation so the server can see the authenticated identity.
 * After the base validation passes, a JAAS Subject found on the message context becomes the
 * session user, and the name of the current user is stored on the message context under IS_USER.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.jaas.callback.MultiLoginPolicyValidatorCallback;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.List;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;

public class ISPolicyValidatorCallback extends MultiLoginPolicyValidatorCallback {

	/**
	 * Message context property to hold value of final authenticated user
	 */
	public static final String IS_USER = "is.currentUser";

	@Override
	public void validate(ValidatorData data, List<WSSecurityEngineResult> results) throws RampartException {
		// Base validation runs first; if it throws RampartException, no session user or IS_USER
		// property is set.
		super.validate(data, results);
		RampartMessageData msgData = data.getRampartMessageData();
		MessageContext msgContext = msgData.getMsgContext();
		Object messageSubject = msgContext.getProperty("sin.jaas.msg.subject");

        if(messageSubject != null && messageSubject instanceof Subject){
            InvokeState.setSessionUser((Subject)messageSubject);
        }

        User user = InvokeState.getCurrentUser();
		if (user != null) {
			msgContext.setProperty(IS_USER, user.getName());
		}
	}
}
