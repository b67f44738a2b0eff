package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.grpc.GRPCService;
import com.wm.lang.ns.NSName;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;

import io.grpc.Grpc;
import io.grpc.HandlerRegistry;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerCredentials;
import io.grpc.ServerMethodDefinition;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A gRPC channel: a port on which the server listens for gRPC calls, the keystore, key and
 * truststore of its TLS, the package whose config holds it, and the gRPC services registered on
 * it with the packages that provide them. The settings are public fields that GRPCAdmin updates;
 * start() and stop() open and close the listener, and started tells whether it runs.
 * A registered service is bound through the service descriptor of the classes generated from its
 * .proto into the package (class package.ServiceGrpc); each call of a method that the descriptor
 * maps to a server service runs a GRPCExecutor behind the GRPCAuthInterceptor.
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
    private final Registry registry = new Registry();

    /** The bound methods by full method name; the listener looks calls up here, so services come and go while it runs. */
    static final class Registry extends HandlerRegistry {
        private final Map<String, ServerMethodDefinition<?, ?>> methods = new ConcurrentHashMap<String, ServerMethodDefinition<?, ?>>();

        @Override
        public ServerMethodDefinition<?, ?> lookupMethod(String methodName, String authority) {
            return methods.get(methodName);
        }
    }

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

    /**
     * Opens the listener on the port, over TLS when a keystore and key entry are set; on failure it is
     * logged and started stays false.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        try {
            ServerBuilder<?> builder = (keystore.length() == 0 || keystoreEntry.length() == 0) ? ServerBuilder.forPort(port)
                    : Grpc.newServerBuilderForPort(port, tlsCredentials());
            server = builder.fallbackHandlerRegistry(registry).intercept(new GRPCAuthInterceptor())
                    .build().start();
            started = true;
            JournalLogger.logDebugPlus(1, 998, 177, new String[] {"gRPC channel " + name + " listening on port " + port});
        } catch (Throwable t) {
            server = null;
            started = false;
            JournalLogger.logError(998, 177, new String[] {"gRPC channel " + name + " could not start on port " + port + ": " + t});
        }
    }

    /**
     * The key entry of the keystore, and the certificates of the truststore (when set) against which a
     * client's certificate is checked when the client sends one.
     */
    private ServerCredentials tlsCredentials() throws Exception {
        TlsServerCredentials.Builder tls = TlsServerCredentials.newBuilder()
                .keyManager(ISKeyStoreAccessorUtil.getKeyManagers(keystore, keystoreEntry));
        if (truststore.length() > 0) {
            tls.trustManager(ISKeyStoreAccessorUtil.getTrustManagers(truststore))
                    .clientAuth(TlsServerCredentials.ClientAuth.OPTIONAL);
        }
        return tls.build();
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
        started = false;
    }

    synchronized void addService(GRPCService service, String packageName) throws ServiceException {
        ServerServiceDefinition def = bind(service, packageName);
        deleteService(service.getServiceFullName());
        for (ServerMethodDefinition<?, ?> m : def.getMethods()) {
            registry.methods.put(m.getMethodDescriptor().getFullMethodName(), m);
        }
        services.put(service.getServiceFullName(), new ServiceEntry(service, packageName));
    }

    Registry registry() {
        return registry;
    }

    /** The methods of the service that name a server service, from the generated classes of the package. */
    private static ServerServiceDefinition bind(final GRPCService service, String packageName) throws ServiceException {
        ServiceDescriptor sd;
        String className = service.getServiceFullName() + "Grpc";
        try {
            Class<?> c = Class.forName(className, true, ServerClassLoader.getPackageLoader(packageName));
            sd = (ServiceDescriptor) c.getMethod("getServiceDescriptor").invoke(null);
        } catch (Exception e) {
            throw new ServiceException("gRPC service " + service.getServiceFullName() + ": no generated class " + className
                    + " in package " + packageName + ": " + e);
        }
        ServerServiceDefinition.Builder b = ServerServiceDefinition.builder(sd);
        for (MethodDescriptor<?, ?> md : sd.getMethods()) {
            final NSName target = service.getMethodNSService(md.getBareMethodName());
            MethodDescriptor.Marshaller<?> rm = md.getResponseMarshaller();
            if (target == null || !(rm instanceof MethodDescriptor.PrototypeMarshaller)) {
                continue;
            }
            final GeneratedMessageV3 response = (GeneratedMessageV3) ((MethodDescriptor.PrototypeMarshaller<?>) rm).getMessagePrototype();
            @SuppressWarnings("unchecked")
            MethodDescriptor<Object, Object> m = (MethodDescriptor<Object, Object>) md;
            if (md.getType() == MethodDescriptor.MethodType.UNARY) {
                b.addMethod(m, ServerCalls.asyncUnaryCall((req, obs) -> execute(service, target, req, response, obs)));
            } else if (md.getType() == MethodDescriptor.MethodType.SERVER_STREAMING) {
                b.addMethod(m, ServerCalls.asyncServerStreamingCall((req, obs) -> execute(service, target, req, response, obs)));
            }
        }
        return b.build();
    }

    /**
     * Runs the call's executor: on the caller's thread when it already runs in the server (it has an
     * invoke state), else on a server thread.
     */
    private static void execute(GRPCService service, NSName target, Object request, GeneratedMessageV3 response,
            StreamObserver<Object> observer) {
        GRPCExecutorParms p = new GRPCExecutorParms(service.getServiceFullName());
        p.setRequest((GeneratedMessageV3) request);
        p.setResponse(response);
        p.setResponseObserver(observer);
        p.setMethodNSName(target);
        GRPCExecutor x = new GRPCExecutor(p);
        if (InvokeState.getCurrentState() != null) {
            x.run();
            return;
        }
        try {
            ThreadManager.runTarget(x);
        } catch (RuntimeException e) {
            observer.onError(Status.UNAVAILABLE.withDescription(e.getMessage()).asException());
        }
    }

    /** The package that registered the service, or null. */
    synchronized String getServicePackage(String serviceFullName) {
        ServiceEntry e = services.get(serviceFullName);
        return (e == null) ? null : e.packageName;
    }

    synchronized boolean deleteService(String serviceFullName) {
        registry.methods.keySet().removeIf(m -> serviceFullName.equals(MethodDescriptor.extractFullServiceName(m)));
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
