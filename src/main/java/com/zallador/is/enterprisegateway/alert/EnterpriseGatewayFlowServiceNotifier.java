/*
 * Turns each alert into a document in list order and wraps the documents with the rule name in one
 * input document. It then invokes the configured service synchronously, in a new session that is
 * deleted afterwards. Exceptions from the invocation are logged and not rethrown. Nothing runs
 * when no service is configured or no alert is given.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.List;

/**
 * Hands the alerts of a rule to the flow service of its option (flowServiceName), run as the
 * option's user (runAsUser). The service gets ruleName and alerts, a list of documents with
 * reqTime, reqIP, reqURL, requestType, alertAction, failedFilterName and failedFilterMessage.
 */
public class EnterpriseGatewayFlowServiceNotifier implements EnterpriseGatewayAlertsNotifier {

	public void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alerts, EnterpriseGatewayAlertOption alertOption) {
		IDataMap settings = new IDataMap(alertOption.getIData());
		String service = settings.getAsNonEmptyString(EnterpriseGatewayConstants.FLOW_SERVICE_NAME);
		if (service == null || alerts == null || alerts.isEmpty()) {
			return;
		}
		// An array rather than a list, so the service receives a document list; index i keeps the
		// alerts' order.
		IData[] docs = new IData[alerts.size()];
		for (int i = 0; i < docs.length; i++) {
			EnterpriseGatewayAlert alert = alerts.get(i);
			IDataMap doc = new IDataMap();
			doc.put("reqTime", alert.getReqTime());
			doc.put("reqIP", alert.getReqIP());
			doc.put("reqURL", alert.getReqURL());
			doc.put("requestType", alert.getRequestType());
			doc.put("alertAction", alert.getAlertAction());
			doc.put("failedFilterName", alert.getFailedFilterName());
			doc.put("failedFilterMessage", alert.getFailedFilterMessage());
			docs[i] = doc.getIData();
		}
		IDataMap input = new IDataMap();
		input.put("ruleName", ruleName);
		input.put("alerts", docs);

		// Without runAsUser the user stays null, and the session is created without a user.
		String userName = settings.getAsNonEmptyString(EnterpriseGatewayConstants.USER_NAME);
		User user = userName == null ? null : UserManager.getUser(userName);
		// A new session for each notification; the finally block deletes it so that sessions do
		// not pile up across alerts.
		Session session = StateManager.createContext(60000L, "EnterpriseGatewayAlert", user);
		// The invocation runs with the current thread's user and session set to these.
		InvokeState.setCurrentUser(user);
		InvokeState.setCurrentSession(session);
		try {
			// The service name is resolved as given in flowServiceName.
			Service.doInvoke(NSName.create(service), session, input.getIData());
		} catch (Exception e) {
			// The rule name and the exception message go to the journal log; the exception itself
			// goes to the server error log.
			JournalLogger.logError(501, 149, ruleName, e.getMessage());
			Server.logError(e);
		} finally {
			// Guards the delete in case no session was created.
			if (session != null) {
				StateManager.deleteContext(session.getSessionID());
			}
		}
	}
}
