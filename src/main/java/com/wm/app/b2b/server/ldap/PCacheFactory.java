package com.wm.app.b2b.server.ldap;

import java.util.LinkedHashMap;

/**
 * Makes the caches of LDAP users and groups: type 0 evicts the least recently used entry, type 1
 * the least frequently used one, when the cache is over its capacity.
 */
public class PCacheFactory {

    public static final int LRU = 0;
    public static final int LFU = 1;

    private PCacheFactory() {
    }

    /** An LRU cache of the size whose entries expire after ttl ms without use (0: never). */
    public static PCache create(int size, long ttl) {
        return create(LRU, size, ttl);
    }

    public static PCache create(int type, int size, long ttl) {
        return type == LFU ? new LFUCache(size, ttl) : new LRUCache(size, ttl);
    }

    private static final class Node extends PCache.PNode {
        int uses = 0;

        Node(String name, Object data) {
            super(name, data);
        }
    }

    /** The policies keep the nodes in a map ordered by last use; eviction picks from it. */
    private abstract static class Policy extends PCache {
        protected int capacity;
        protected final LinkedHashMap<String, Node> order = new LinkedHashMap<String, Node>(16, 0.75f, true);

        Policy(int size, long ttl) {
            super(size, ttl);
            capacity = size;
        }

        public void setCapacity(int max) {
            synchronized (gMap) {
                capacity = Math.max(max, 0);
                while (order.size() > capacity) {
                    evict();
                }
            }
        }

        public int getCapacity() {
            return capacity;
        }

        protected PNode newPNode(String key, Object o) {
            return new Node(key, o);
        }

        protected void policyPut(PNode p, boolean isnew) {
            order.put(p.name, (Node) p);
            while (order.size() > capacity && order.size() > 0) {
                evict();
            }
        }

        protected void policyAccess(PNode p) {
            ((Node) p).uses++;
            order.get(p.name);
        }

        protected void policyRemove(PNode p) {
            order.remove(p.name);
        }

        /** Removes the entry that the policy gives up first. */
        private void evict() {
            Node victim = pick();
            if (victim == null) {
                return;
            }
            order.remove(victim.name);
            gMap.remove(victim.name);
            gReplacements++;
        }

        protected abstract Node pick();
    }

    private static final class LRUCache extends Policy {
        LRUCache(int size, long ttl) {
            super(size, ttl);
        }

        protected Node pick() {
            return order.isEmpty() ? null : order.values().iterator().next();
        }
    }

    private static final class LFUCache extends Policy {
        LFUCache(int size, long ttl) {
            super(size, ttl);
        }

        protected Node pick() {
            Node min = null;
            for (Node n : order.values()) {
                if (min == null || n.uses < min.uses) {
                    min = n;
                }
            }
            return min;
        }
    }
}
