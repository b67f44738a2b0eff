package com.wm.msg;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Locale;

/**
 * A routing rule of a JMS trigger: messages that pass the filter go to the service. Rules are
 * tried in order; a rule without a filter takes every message.
 */
public class JMSRoutingRule {

    private String _name;
    private NSName _serviceName;
    private Filter _filter;

    public JMSRoutingRule() {
    }

    public JMSRoutingRule(String name, NSName serviceName, Filter filter) {
        _name = name;
        _serviceName = serviceName;
        _filter = filter;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public NSName getServiceName() {
        return _serviceName;
    }

    public void setServiceName(NSName serviceName) {
        _serviceName = serviceName;
    }

    public Filter getFilter() {
        return _filter;
    }

    public void setFilter(Filter filter) {
        _filter = filter;
    }

    public boolean isSatisfied(IMessage msg, Locale locale) {
        if (_filter == null) {
            return true;
        }
        Object data = msg == null ? null : msg.getData();
        try {
            return _filter.isSatisfied(data instanceof IData ? (IData) data : null, locale);
        } catch (Exception e) {
            return false;
        }
    }
}
