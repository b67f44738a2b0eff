/*
 * Holds one gRPC service's package and name plus an ordered map from each method name to the
 * server service that implements it. create and getValues convert to and from a Values form.
 * Methods keep insertion order, so getMethodNames returns them in the order they were added or
 * read.
 */
package com.wm.lang.grpc;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/** A service of a gRPC descriptor: its methods and the server services that implement them. */
public class GRPCService
{
    private final String packageName;
    private final String serviceName;
    /**
     * Insertion-ordered; a method may map to null when no implementing service is set.
     */
    private final Map<String, NSName> methods = new LinkedHashMap<String, NSName>();

    public GRPCService(String packageName, String serviceName)
    {
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    /** A service as getValues wrote it: "package", "name" and "methods" (method name to service). */
    public static GRPCService create(Values v)
    {
        GRPCService s = new GRPCService(v.getString("package"), v.getString("name"));
        Values m = v.getValues("methods");
        if (m != null) {
            for (String k : m.getValueKeys()) {
                String svc = m.getString(k);
                // A null entry is kept as a method without a service rather than dropped, so the
                // method still appears in getMethodNames.
                s.methods.put(k, svc == null ? null : NSName.create(svc));
            }
        }
        return s;
    }

    public Values getValues()
    {
        Values v = new Values();
        // A null package is left out rather than written.
        if (packageName != null) v.put("package", packageName);
        v.put("name", serviceName);
        Values m = new Values();
        for (Map.Entry<String, NSName> e : methods.entrySet()) m.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        v.put("methods", m);
        return v;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /** The name that gRPC clients use: "package.Service". */
    public String getServiceFullName()
    {
        // Example: package "demo" and service "Greeter" give "demo.Greeter"; a null or empty
        // package gives "Greeter".
        return packageName == null || packageName.length() == 0 ? serviceName : packageName + "." + serviceName;
    }

    public String[] getMethodNames()
    {
        return methods.keySet().toArray(new String[methods.size()]);
    }

    public NSName getMethodNSService(String method)
    {
        return methods.get(method);
    }

    public void setMethodNSService(String method, NSName service)
    {
        // Replaces any earlier service for the method; a new method goes to the end of the order.
        methods.put(method, service);
    }
}
