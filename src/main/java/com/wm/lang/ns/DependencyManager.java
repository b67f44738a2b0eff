package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of which nodes refer to which: each registered node's references (NSReference:
 * the node referred to and the path of the reference) and, the other way round, the nodes that
 * refer to a node. The subclass says how nodes, references and names map to each other.
 *
 * Results are IData trees: getReferenced gives {name, status, reference[]}, status being
 * "reference" (it refers to further nodes), "resolved" or "unresolved" (the node referred to does
 * not exist); getDependent gives {name, referencedBy[]}.
 */
public abstract class DependencyManager {

    /** Chooses the nodes a result shows; a filter returns the node to keep it, null to drop it. */
    public interface Filter {
        Object filter(Object node);

        Object securityFilter(Object node);
    }

    public static final String KEY_NAME = "name";
    public static final String KEY_STATUS = "status";
    public static final String KEY_REFERENCE = "reference";
    public static final String KEY_REFERENCED_BY = "referencedBy";
    public static final String STATUS_REFERENCE = "reference";
    public static final String STATUS_RESOLVED = "resolved";
    public static final String STATUS_UNRESOLVED = "unresolved";

    protected static DependencyManager _instance;

    private volatile boolean enabled = true;

    /** reference of a node -> its references */
    private final Map<Object, NSReference[]> references = new ConcurrentHashMap<>();
    /** reference of a node -> references of the nodes that refer to it */
    private final Map<Object, Set<Object>> referencedBy = new ConcurrentHashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled != null && enabled.booleanValue();
    }

    /** The node a reference stands for, null when there is none. */
    protected abstract Object getNode(Object reference);

    /** The reference (key) of a node. */
    protected abstract Object getReference(Object node);

    /** The name a result shows for a reference. */
    protected abstract String getName(Object reference);

    protected abstract NSType getType(Object reference);

    /** The references the node makes. */
    protected abstract NSReference[] getReferenceInfo(Object node);

    /**
     * Records the node's references, replacing those it had.
     */
    public void register(Object node) {
        if (!enabled || node == null) {
            return;
        }
        Object ref = getReference(node);
        if (ref == null) {
            return;
        }
        removeReferences(ref);
        NSReference[] refs = getReferenceInfo(node);
        if (refs == null) {
            refs = NSReference.REFERENCE_NONE;
        }
        references.put(ref, refs);
        for (NSReference r : refs) {
            if (r != null && r.getReference() != null) {
                referencedBy.computeIfAbsent(r.getReference(), k -> ConcurrentHashMap.newKeySet()).add(ref);
            }
        }
    }

    /**
     * Forgets the node's references; what refers to it stays known.
     */
    public void unregister(Object node) {
        if (node == null) {
            return;
        }
        Object ref = getReference(node);
        if (ref != null) {
            removeReferences(ref);
        }
    }

    private void removeReferences(Object ref) {
        NSReference[] old = references.remove(ref);
        if (old != null) {
            for (NSReference r : old) {
                if (r != null && r.getReference() != null) {
                    Set<Object> s = referencedBy.get(r.getReference());
                    if (s != null) {
                        s.remove(ref);
                    }
                }
            }
        }
    }

    /**
     * Adds references to those the node is known to make.
     */
    public void appendReferences(Object node, NSReference[] refs) {
        if (!enabled || node == null || refs == null) {
            return;
        }
        Object ref = getReference(node);
        if (ref == null) {
            return;
        }
        NSReference[] old = references.get(ref);
        Set<NSReference> all = new LinkedHashSet<>();
        if (old != null) {
            all.addAll(java.util.Arrays.asList(old));
        }
        for (NSReference r : refs) {
            if (r != null && all.add(r) && r.getReference() != null) {
                referencedBy.computeIfAbsent(r.getReference(), k -> ConcurrentHashMap.newKeySet()).add(ref);
            }
        }
        references.put(ref, all.toArray(new NSReference[0]));
    }

    /**
     * The references the node makes as they were registered.
     */
    public NSReference[] getReferences(Object node) {
        Object ref = node == null ? null : getReference(node);
        NSReference[] r = ref == null ? null : references.get(ref);
        return r == null ? NSReference.REFERENCE_NONE : r;
    }

    /**
     * The names of the nodes that refer to the node (all the way up when recursive), after the
     * filters.
     */
    public String[] getDependentNodes(Object node, Filter filter, Filter securityFilter, boolean recursive) {
        if (!enabled || node == null) {
            return null;
        }
        Object ref = getReference(node);
        if (ref == null) {
            return null;
        }
        Set<Object> found = new LinkedHashSet<>();
        collectDependents(ref, recursive, found);
        List<String> names = new ArrayList<>();
        for (Object r : found) {
            Object n = getNode(r);
            if (n == null || !passes(n, filter, securityFilter)) {
                continue;
            }
            names.add(r.toString());
        }
        return names.toArray(new String[0]);
    }

    public String[] getDependentNodes(Object node, Filter filter, Filter securityFilter) {
        return getDependentNodes(node, filter, securityFilter, false);
    }

    private void collectDependents(Object ref, boolean recursive, Set<Object> found) {
        Set<Object> deps = referencedBy.get(ref);
        if (deps == null) {
            return;
        }
        for (Object d : deps) {
            if (found.add(d) && recursive) {
                collectDependents(d, true, found);
            }
        }
    }

    private boolean passes(Object node, Filter filter, Filter securityFilter) {
        if (filter != null && filter.filter(node) == null) {
            return false;
        }
        return securityFilter == null || securityFilter.securityFilter(node) != null;
    }

    /**
     * The tree of the nodes that refer to the node: {name, referencedBy[]}; null when disabled.
     */
    public IData getDependent(Object node, Filter filter) {
        if (!enabled || node == null) {
            return null;
        }
        Object ref = getReference(node);
        if (ref == null) {
            return null;
        }
        return dependentTree(ref, filter, new HashSet<>());
    }

    private IData dependentTree(Object ref, Filter filter, Set<Object> seen) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter(KEY_NAME, getName(ref));
        seen.add(ref);
        Set<Object> deps = referencedBy.get(ref);
        List<IData> kids = new ArrayList<>();
        if (deps != null) {
            for (Object dep : deps) {
                Object n = getNode(dep);
                if (n == null || seen.contains(dep)) {
                    continue;
                }
                if (filter != null && (filter.filter(n) == null || filter.securityFilter(n) == null)) {
                    continue;
                }
                kids.add(dependentTree(dep, filter, seen));
            }
        }
        if (!kids.isEmpty()) {
            c.insertAfter(KEY_REFERENCED_BY, kids.toArray(new IData[0]));
        }
        c.destroy();
        return d;
    }

    /**
     * The tree of the nodes the node refers to: {name, status, reference[]}; null when disabled.
     */
    public IData getReferenced(Object node, Filter filter) {
        if (!enabled || node == null) {
            return null;
        }
        Object ref = getReference(node);
        if (ref == null) {
            return null;
        }
        return referencedTree(ref, node, filter, new HashSet<>());
    }

    private IData referencedTree(Object ref, Object node, Filter filter, Set<Object> seen) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter(KEY_NAME, getName(ref));
        if (node == null) {
            c.insertAfter(KEY_STATUS, STATUS_UNRESOLVED);
            c.destroy();
            return d;
        }
        seen.add(ref);
        NSReference[] refs = references.get(ref);
        if (refs == null) {
            refs = getReferenceInfo(node);
        }
        Map<Object, IData> kids = new LinkedHashMap<>();
        if (refs != null) {
            for (NSReference r : refs) {
                Object target = r == null ? null : r.getReference();
                if (target == null || kids.containsKey(target) || seen.contains(target)) {
                    continue;
                }
                Object n = getNode(target);
                if (n != null && filter != null && (filter.filter(n) == null || filter.securityFilter(n) == null)) {
                    continue;
                }
                kids.put(target, referencedTree(target, n, filter, seen));
            }
        }
        if (kids.isEmpty()) {
            c.insertAfter(KEY_STATUS, STATUS_RESOLVED);
        } else {
            c.insertAfter(KEY_STATUS, STATUS_REFERENCE);
            c.insertAfter(KEY_REFERENCE, kids.values().toArray(new IData[0]));
        }
        c.destroy();
        return d;
    }
}
