package com.wm.app.b2b.server;

import java.util.Comparator;

/**
 * Orders listener factories by name (case ignored), then by key.
 */
public class ListenerFactoryComparator implements Comparator<ListenerFactory> {

    @Override
    public int compare(ListenerFactory a, ListenerFactory b) {
        int c = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        return c != 0 ? c : String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
    }
}
