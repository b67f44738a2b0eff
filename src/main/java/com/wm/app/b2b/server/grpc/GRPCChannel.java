package com.wm.app.b2b.server.grpc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.grpc.GRPCService;
import com.wm.util.JournalLogger;

import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gRPC channel: a port on which the server listens for gRPC calls, the keystore, key and
 * truststore of its TLS, the package whose config holds it, and the gRPC services registered on
 * it with the packages that provide them. The settings are public fields that GRPCAdmin updates;
 * start() and stop() open and close the listener, and started tells whether it runs.
 */
public class GRPCChannel {

    public String name;
    public int port;
    public String description;
    public boolean isDefault;
    public boolean enabled;
    public String pkgName;
    public String keystore;
    public String keystoreEntry;
    public String truststore;
    public volatile boolean started;

    private final Map<String, ServiceEntry> services = new LinkedHashMap<String, ServiceEntry>();
    private Server server;

    private static final class ServiceEntry {
        final GRPCService service;
        final String packageName;

        ServiceEntry(GRPCService service, String packageName) {
            this.service = service;
            this.packageName = packageName;
        }
    }

    public static GRPCChannel create(String name, int port, String description, boolean isDefault, boolean enabled,
            String pkgName, String keystore, String keystoreEntry, String truststore) {
        GRPCChannel c = new GRPCChannel();
        c.name = name;
        c.port = port;
        c.description = description;
        c.isDefault = isDefault;
        c.enabled = enabled;
        c.pkgName = pkgName;
        c.keystore = (keystore == null) ? "" : keystore;
        c.keystoreEntry = (keystoreEntry == null) ? "" : keystoreEntry;
        c.truststore = (truststore == null) ? "" : truststore;
        return c;
    }

    /** Opens the listener on the port; on failure it is logged and started stays false. */
    public synchronized void start() {
        if (started) {
            return;
        }
        try {
            server = ServerBuilder.forPort(port).build().start();
            started = true;
            JournalLogger.logDebugPlus(1, 998, 177, new String[] {"gRPC channel " + name + " listening on port " + port});
        } catch (Throwable t) {
            server = null;
            started = false;
            JournalLogger.logError(998, 177, new String[] {"gRPC channel " + name + " could not start on port " + port + ": " + t});
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
        started = false;
    }

    synchronized void addService(GRPCService service, String packageName) {
        services.put(service.getServiceFullName(), new ServiceEntry(service, packageName));
    }

    /** The package that registered the service, or null. */
    synchronized String getServicePackage(String serviceFullName) {
        ServiceEntry e = services.get(serviceFullName);
        return (e == null) ? null : e.packageName;
    }

    synchronized boolean deleteService(String serviceFullName) {
        return services.remove(serviceFullName) != null;
    }

    /** The channel's settings, as they are saved in the package config. */
    public IData getAsData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "name", name);
        IDataUtil.put(c, "description", description);
        IDataUtil.put(c, "port", String.valueOf(port));
        IDataUtil.put(c, "enabled", String.valueOf(enabled));
        IDataUtil.put(c, "packageName", pkgName);
        IDataUtil.put(c, "keystoreAlias", keystore);
        IDataUtil.put(c, "keystoreEntry", keystoreEntry);
        IDataUtil.put(c, "truststoreAlias", truststore);
        c.destroy();
        return d;
    }

    /** The registered services: name, package and methods. */
    public synchronized IData[] getServiceRegistryAsData() {
        IData[] out = new IData[services.size()];
        int i = 0;
        for (Map.Entry<String, ServiceEntry> e : services.entrySet()) {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            IDataUtil.put(c, "serviceName", e.getKey());
            IDataUtil.put(c, "packageName", e.getValue().packageName);
            IDataUtil.put(c, "methods", e.getValue().service.getMethodNames());
            c.destroy();
            out[i++] = d;
        }
        return out;
    }
}
