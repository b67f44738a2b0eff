/*
 * Holds integer maximums keyed by limit type T, and the list of content types the protection
 * applies to.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ThreatProtectionConfig<T> {
    private final HashMap<T, Integer> limits = new HashMap<>();
    private final List<String> applicableContentTypes = new ArrayList<>();

    public void setLimit(T limit, int value) {
        limits.put(limit, value);
    }

    public int getLimit(T limit) {
        // Absent keys give -1, equal to BaseThreatProtector.ALLOW_INFINITE, which
        // BaseThreatProtector treats as unlimited.
        if (limits.get(limit) == null) return -1;
        return limits.get(limit);
    }

    public void setApplicableContentTypes(Collection<String> applicableContentTypes) {
        // Null keeps the current list; otherwise its contents are replaced with the given
        // elements.
        if (applicableContentTypes == null) return;
        this.applicableContentTypes.clear();
        this.applicableContentTypes.addAll(applicableContentTypes);
    }

    public Collection<String> getApplicableContentTypes() {
        return applicableContentTypes;
    }
}
