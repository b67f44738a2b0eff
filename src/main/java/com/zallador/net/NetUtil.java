package com.zallador.net;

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
     * @return the host name of the first address of the unique interface, else the local host name
     */
    public static String getUniqueIPAddressName() {
        NetworkInterface ni = getUniqueNetworkInterface();
        if (ni != null) {
            Enumeration<InetAddress> addrs = ni.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress a = addrs.nextElement();
                if (!a.isLinkLocalAddress()) {
                    return a.getHostName();
                }
            }
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
