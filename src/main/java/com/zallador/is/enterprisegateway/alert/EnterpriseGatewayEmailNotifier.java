/*
 * Builds one plain-text mail body from the whole alert list and passes it to the server's mail
 * sending, with a subject that names the rule. The recipient value is taken as stored in the
 * option's settings. Nothing is sent when the option has no recipient or there is no alert.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;

import java.util.List;

/**
 * Mails the alerts of a rule to the addresses of its e-mail option (emailTo), through the
 * server's SMTP settings: one mail listing every alert.
 */
public class EnterpriseGatewayEmailNotifier implements EnterpriseGatewayAlertsNotifier {

	public void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alerts, EnterpriseGatewayAlertOption alertOption) {
		String to = new IDataMap(alertOption.getIData()).getAsNonEmptyString(EnterpriseGatewayConstants.ALERT_EMAIL_TO);
		// An option without emailTo, or an empty batch, returns without sending anything.
		if (to == null || alerts == null || alerts.isEmpty()) {
			return;
		}
		StringBuilder body = new StringBuilder();
		body.append("Enterprise gateway rule ").append(ruleName).append(" flagged ").append(alerts.size())
				.append(alerts.size() == 1 ? " request:" : " requests:").append('\n');
		for (EnterpriseGatewayAlert alert : alerts) {
			body.append('\n').append("Time: ").append(alert.getReqTime())
					.append('\n').append("Client: ").append(alert.getReqIP())
					.append('\n').append("URL: ").append(alert.getReqURL())
					.append('\n').append("Request type: ").append(alert.getRequestType())
					.append('\n').append("Action: ").append(alert.getAlertAction());
			// The filter line is added only for alerts that name a failed filter.
			if (alert.getFailedFilterName() != null) {
				body.append('\n').append("Filter: ").append(alert.getFailedFilterName())
						.append(": ").append(alert.getFailedFilterMessage());
			}
			// Each alert block starts and ends with a line break, so blocks are separated by a
			// blank line.
			body.append('\n');
		}
		Server.sendMail(to, "Enterprise gateway alert: " + ruleName, body.toString());
	}
}
