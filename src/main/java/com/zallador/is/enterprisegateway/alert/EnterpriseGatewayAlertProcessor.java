package com.zallador.is.enterprisegateway.alert;

import com.wm.util.JournalLogger;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.util.IDataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the alerts raised by each rule until the rule's alert sender takes them. Alerts of a rule
 * that is disabled, deleted or whose alert options change are dropped. The first alert of a rule
 * starts its sender (an EnterpriseGatewayRuleAlertsProcessor with the e-mail and flow service
 * notifiers): at once when its options alert on every request, else after their alert interval
 * (minutes), so the alerts of that interval go out together.
 */
public class EnterpriseGatewayAlertProcessor {

    /** The most alerts kept for one rule; older ones are dropped beyond it. */
    public static final int MAX_PENDING_ALERTS = 1000;

    private static final EnterpriseGatewayAlertProcessor INSTANCE = new EnterpriseGatewayAlertProcessor();

    private final Map<String, List<EnterpriseGatewayAlert>> _pending = new HashMap<String, List<EnterpriseGatewayAlert>>();

    private final Map<String, java.util.concurrent.ScheduledFuture<?>> _senders = new HashMap<String, java.util.concurrent.ScheduledFuture<?>>();

    private java.util.concurrent.ScheduledExecutorService executor;

    private EnterpriseGatewayAlertProcessor() {
    }

    public static EnterpriseGatewayAlertProcessor getInstance() {
        return INSTANCE;
    }

    /** Keeps a copy of the alert, so the caller may reuse its own. */
    public void addAlert(EnterpriseGatewayAlert alert) throws CloneNotSupportedException {
        alert = (EnterpriseGatewayAlert) alert.clone();
        long delay = delay(alert);
        synchronized (this) {
            List<EnterpriseGatewayAlert> list = _pending.get(alert.getRuleName());
            if (list == null) {
                list = new ArrayList<EnterpriseGatewayAlert>();
                _pending.put(alert.getRuleName(), list);
            }
            if (list.size() >= MAX_PENDING_ALERTS) {
                list.remove(0);
            }
            list.add(alert);
            if (!_senders.containsKey(alert.getRuleName())) {
                startSender(alert.getRuleName(), delay);
            }
        }
    }

    /** Minutes until the alerts of the rule are sent: 0 when an option alerts on every request. */
    private static long delay(EnterpriseGatewayAlert alert) {
        EnterpriseGatewayRuleManager mgr = EnterpriseGatewayRuleManager.getInstance();
        long delay = 0;
        try {
            for (EnterpriseGatewayAlertOption o : mgr == null ? new ArrayList<EnterpriseGatewayAlertOption>()
                    : mgr.getAlertOption(alert.getRuleName(), alert.getAlertAction())) {
                IDataMap m = new IDataMap(o.getIData());
                if ("true".equalsIgnoreCase(m.getAsString(EnterpriseGatewayConstants.ALERT_ON_EVERY))) {
                    return 0;
                }
                String interval = m.getAsString(EnterpriseGatewayConstants.ALERT_INTERVAL);
                if (interval != null && interval.trim().matches("\\d+")) {
                    delay = Math.max(delay, Long.parseLong(interval.trim()));
                }
            }
        } catch (Exception e) {
            JournalLogger.logCritical(501, 149, alert.getRuleName(), e.getMessage());
        }
        return delay;
    }

    private void startSender(String ruleName, long delayMinutes) {
        if (executor == null) {
            executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "EnterpriseGatewayAlerts");
                t.setDaemon(true);
                return t;
            });
        }
        EnterpriseGatewayRuleAlertsProcessor sender = new EnterpriseGatewayRuleAlertsProcessor(ruleName);
        sender.setNotifier(java.util.Arrays.<EnterpriseGatewayAlertsNotifier>asList(new EnterpriseGatewayEmailNotifier(),
                new EnterpriseGatewayFlowServiceNotifier()));
        _senders.put(ruleName, executor.schedule(() -> {
            synchronized (this) {
                _senders.remove(ruleName);
            }
            sender.run();
        }, delayMinutes, java.util.concurrent.TimeUnit.MINUTES));
    }

    private void stopSender(String ruleName) {
        java.util.concurrent.ScheduledFuture<?> f = _senders.remove(ruleName);
        if (f != null) {
            f.cancel(false);
        }
    }

    /** Takes the alerts of the rule; null when there are none. */
    public synchronized List<EnterpriseGatewayAlert> removeAndGetAlertsListForRule(String ruleName) {
        return _pending.remove(ruleName);
    }

    public synchronized void removeRuleAlertsProcessor(String ruleName) {
        _pending.remove(ruleName);
        stopSender(ruleName);
    }

    /** The alert options of these rules changed: alerts kept under the old options are dropped. */
    public synchronized void updateRulesAlertProcessor(Set<EnterpriseGatewayRule> rules) {
        for (EnterpriseGatewayRule rule : rules) {
            _pending.remove(rule.getName());
            stopSender(rule.getName());
        }
    }
}
