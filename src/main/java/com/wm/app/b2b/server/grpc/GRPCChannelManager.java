package com.wm.app.b2b.server.grpc;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.grpc.GRPCService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The gRPC channels of the server, by name. */
public final class GRPCChannelManager {

    private static final Map<String, GRPCChannel> channels = new LinkedHashMap<String, GRPCChannel>();

    private GRPCChannelManager() {
    }

    public static synchronized void addChannel(GRPCChannel channel) {
        channels.put(channel.name, channel);
    }

    /** Stops the channel and forgets it. */
    public static synchronized void removeChannel(GRPCChannel channel) {
        channel.stop();
        channels.remove(channel.name);
    }

    public static synchronized GRPCChannel getChannel(String name) {
        return (name == null) ? null : channels.get(name);
    }

    public static synchronized Collection<GRPCChannel> getChannels() {
        return new ArrayList<GRPCChannel>(channels.values());
    }

    /** Starts the enabled channels. */
    public static synchronized void startChannels() {
        for (GRPCChannel c : channels.values()) {
            if (c.enabled) {
                c.start();
            }
        }
    }

    /**
     * Registers the service on the channel; false when there is no such channel. A service of the
     * same name that another package registered there is not replaced: ServiceException.
     */
    public static synchronized boolean addService(String channelName, GRPCService service, String packageName)
            throws ServiceException {
        GRPCChannel c = getChannel(channelName);
        if (c == null) {
            return false;
        }
        String owner = c.getServicePackage(service.getServiceFullName());
        if (owner != null && !owner.equals(packageName)) {
            throw new ServiceException("gRPC service " + service.getServiceFullName() + " of package " + owner
                    + " is already registered on channel " + channelName);
        }
        c.addService(service, packageName);
        return true;
    }

    public static synchronized boolean deleteService(String channelName, String serviceFullName) {
        GRPCChannel c = getChannel(channelName);
        return c != null && c.deleteService(serviceFullName);
    }
}
