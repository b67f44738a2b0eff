package com.zallador.is.enterprisegateway.alert;

import java.util.List;

/**
 * Sends the alerts that a rule of the enterprise gateway raised, in the way of one alert type.
 */
public interface EnterpriseGatewayAlertsNotifier {

	/**
	 * @param ruleName the rule that raised the alerts
	 * @param alerts the alerts, oldest first
	 * @param alertOption the rule's option of this notifier's type, with its settings
	 */
	void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alerts, EnterpriseGatewayAlertOption alertOption);
}
