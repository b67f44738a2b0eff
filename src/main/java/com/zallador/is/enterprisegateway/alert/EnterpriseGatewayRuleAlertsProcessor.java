/*
 * Drains the pending alerts for one rule and sends them to notifiers as a Runnable task. run calls
 * processAlerts, which takes the rule's alert list out of the shared
 * EnterpriseGatewayAlertProcessor singleton and, when that list is non-empty, passes it to
 * sendNotification. That method reads the rule's alert options from EnterpriseGatewayRuleManager
 * and hands the whole list to each notifier whose class matches an option's type. setNotifier must
 * be called before run, because sendNotification iterates the notifier list.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;

import java.util.List;

public class EnterpriseGatewayRuleAlertsProcessor
	implements Runnable
{
	private String ruleName;
	private List<EnterpriseGatewayAlertsNotifier> alertNotifiers;

	public EnterpriseGatewayRuleAlertsProcessor(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public String getRuleName()
	{
		return ruleName;
	}

	public void sendNotification(List<EnterpriseGatewayAlert> alertsInfo) throws CloneNotSupportedException
	{
		JournalLogger.logDebugPlus(505, 149, getRuleName());
		// Only the first alert's action selects the options, so the list is treated as sharing one
		// action. Callers must pass a non-empty list, which processAlerts ensures.
		EnterpriseGatewayAlert mAlert = alertsInfo.get(0);
		EnterpriseGatewayRuleManager rulesManager = EnterpriseGatewayRuleManager.getInstance();
		try
		{
			List<EnterpriseGatewayAlertOption> alertOptions = rulesManager.getAlertOption(getRuleName(), mAlert.getAlertAction());
			for (EnterpriseGatewayAlertOption alertOption : alertOptions)
			{
				String alertType = alertOption.getAlertType();
				for (EnterpriseGatewayAlertsNotifier alertNotifier : alertNotifiers)
				{
					// Type names match case-insensitively, so "EMAIL" or "FlowService" also match.
					// Option types other than these two send nothing.
					if ((alertType.equalsIgnoreCase("Email")) && ((alertNotifier instanceof EnterpriseGatewayEmailNotifier)))
					{
						((EnterpriseGatewayEmailNotifier)alertNotifier).sendNotification(getRuleName(), alertsInfo, alertOption);
					}
					if ((alertType.equalsIgnoreCase("flowService")) && ((alertNotifier instanceof EnterpriseGatewayFlowServiceNotifier)))
					{
						((EnterpriseGatewayFlowServiceNotifier)alertNotifier).sendNotification(getRuleName(), alertsInfo, alertOption);
					}
				}
			}
		}
		catch (ValidationException ve)
		{
			JournalLogger.logCritical(501, 149, ruleName, ve.getMessage());
		}
	}

	public void setNotifier(List<EnterpriseGatewayAlertsNotifier> notifiers)
	{
		alertNotifiers = notifiers;
	}

	public void run()
	{
		try
		{
			processAlerts();
		}
		catch (CloneNotSupportedException e)
		{
			JournalLogger.logCritical(501, 149, ruleName, e.getMessage());
		}
	}

	void processAlerts() throws CloneNotSupportedException {
		EnterpriseGatewayAlertProcessor alertProcessor = EnterpriseGatewayAlertProcessor.getInstance();
		List<EnterpriseGatewayAlert> alerts = alertProcessor.removeAndGetAlertsListForRule(getRuleName());
		if ((alerts != null) && (alerts.size() > 0))
			sendNotification(alerts);
	}
}
