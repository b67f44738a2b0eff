package com.zallador.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * Finds the network interface and address name that stand for this machine: the first interface
 * (by index) that is up and not a loopback, falling back to the loopback interface.
 */
public class NetUtil {

    public static NetworkInterface getUniqueNetworkInterface() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) {
                return null;
            }
            List<NetworkInterface> ifaces = new ArrayList<NetworkInterface>(Collections.list(en));
            ifaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            NetworkInterface loopback = null;
            for (NetworkInterface ni : ifaces) {
                if (!ni.isUp() || !ni.getInetAddresses().hasMoreElements()) {
                    continue;
                }
                if (ni.isLoopback()) {
                    if (loopback == null) {
                        loopback = ni;
                    }
                } else {
                    return ni;
                }
            }
            return loopback;
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * @return the host name of the unique interface's address (an IPv4 one first, link-local ones
     *         left out; an IPv6 literal without its scope), else the local host name
     */
    public static String getUniqueIPAddressName() {
        NetworkInterface ni = getUniqueNetworkInterface();
        if (ni != null) {
            InetAddress found = null;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a.isLinkLocalAddress()) {
                    continue;
                }
                if (a instanceof Inet4Address) {
                    found = a;
                    break;
                }
                if (found == null) {
                    found = a;
                }
            }
            if (found != null) {
                String name = found.getHostName();
                int pct = name.indexOf('%');
                return pct > 0 ? name.substring(0, pct) : name;
            }
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
