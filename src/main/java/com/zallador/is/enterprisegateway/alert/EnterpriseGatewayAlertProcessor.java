package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the alerts raised by each rule until the rule's alert sender takes them. Alerts of a rule
 * that is disabled, deleted or whose alert options change are dropped.
 */
public class EnterpriseGatewayAlertProcessor {

    /** The most alerts kept for one rule; older ones are dropped beyond it. */
    public static final int MAX_PENDING_ALERTS = 1000;

    private static final EnterpriseGatewayAlertProcessor INSTANCE = new EnterpriseGatewayAlertProcessor();

    private final Map<String, List<EnterpriseGatewayAlert>> _pending = new HashMap<String, List<EnterpriseGatewayAlert>>();

    private EnterpriseGatewayAlertProcessor() {
    }

    public static EnterpriseGatewayAlertProcessor getInstance() {
        return INSTANCE;
    }

    /** Keeps a copy of the alert, so the caller may reuse its own. */
    public synchronized void addAlert(EnterpriseGatewayAlert alert) throws CloneNotSupportedException {
        alert = (EnterpriseGatewayAlert) alert.clone();
        List<EnterpriseGatewayAlert> list = _pending.get(alert.getRuleName());
        if (list == null) {
            list = new ArrayList<EnterpriseGatewayAlert>();
            _pending.put(alert.getRuleName(), list);
        }
        if (list.size() >= MAX_PENDING_ALERTS) {
            list.remove(0);
        }
        list.add(alert);
    }

    /** Takes the alerts of the rule; null when there are none. */
    public synchronized List<EnterpriseGatewayAlert> removeAndGetAlertsListForRule(String ruleName) {
        return _pending.remove(ruleName);
    }

    public synchronized void removeRuleAlertsProcessor(String ruleName) {
        _pending.remove(ruleName);
    }

    /** The alert options of these rules changed: alerts kept under the old options are dropped. */
    public synchronized void updateRulesAlertProcessor(Set<EnterpriseGatewayRule> rules) {
        for (EnterpriseGatewayRule rule : rules) {
            _pending.remove(rule.getName());
        }
    }
}
