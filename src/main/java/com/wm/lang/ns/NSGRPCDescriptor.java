/*
 * Builds a gRPC descriptor node from its definition Values. The constructor reads the enabled
 * flag, channel name and the Java and class file lists, and turns each entry of "services" into a
 * GRPCService. getValues writes the node back out: enabled and services come from the current
 * state, and every other key comes from the kept definition, so keys this class never parses are
 * still saved. getService and getServiceList look up the parsed services.
 */
package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.grpc.GRPCService;
import com.wm.data.IData;
import java.util.*;

/**
 * A gRPC descriptor: the gRPC services of a .proto, each method run by a service, on a channel.
 */
public class NSGRPCDescriptor extends NSNode {

    public static final NSType TYPE = NSType.create("grpcDescriptor");

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected NSGRPCDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        // A null definition becomes empty Values, so the reads below give null or empty results
        // instead of failing, and getValues can still merge from it.
        nodeValues = vals == null ? new Values() : vals;
        // Only the string "true", in any case, enables the node; a missing key, "yes" or "1"
        // leaves it disabled.
        enabled = "true".equalsIgnoreCase(nodeValues.getString("enabled"));
        channelName = nodeValues.getString("channelName");
        javaFiles = nodeValues.getStringArray("javaFiles");
        classFiles = nodeValues.getStringArray("classFiles");
        Values[] svcs = nodeValues.getValuesArray("services");
        // With no "services" entry the array is empty rather than null, so getValues and
        // getServiceList can loop over it.
        services = new GRPCService[svcs == null ? 0 : svcs.length];
        for (int i = 0; i < services.length; i++) {
            services[i] = GRPCService.create(svcs[i]);
        }
    }

    public NSGRPCDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSGRPCDescriptor create(Namespace ns, Values vals) {
        return new NSGRPCDescriptor(ns, vals);
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        // enabled and services are written from the current fields, so a setEnabled call is saved.
        // The loop below adds a definition key only where the base values lack it.
        v.put("enabled", Boolean.toString(enabled));
        Values[] svcs = new Values[services.length];
        for (int i = 0; i < svcs.length; i++) {
            svcs[i] = services[i].getValues();
        }
        v.put("services", svcs);
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        return v;
    }
    private boolean enabled;
    private String[] javaFiles;
    private String[] classFiles;
    private String channelName;
    private GRPCService[] services;

    /** The service of the descriptor with the name (plain or with its package), or null. */
    public GRPCService getService(String name) {
        if (services == null || name == null) {
            return null;
        }
        for (GRPCService s : services) {
            // The first service whose plain or package-qualified name equals the argument is
            // returned.
            if (name.equals(s.getServiceName()) || name.equals(s.getServiceFullName())) {
                return s;
            }
        }
        return null;
    }

    public String[] getJavaFiles() {
        return javaFiles;
    }

    public String[] getClassFiles() {
        return classFiles;
    }



    public boolean isEnabled() {
        return enabled;
    }

    public String getChannelName() {
        return channelName;
    }

    public GRPCService[] getServices() {
        return services;
    }

    public ListIterator<GRPCService> getServiceList() {
        // Wraps a copy of the array, so adding or removing through the iterator leaves services
        // unchanged.
        return new ArrayList<>(Arrays.asList(services)).listIterator();
    }






    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
