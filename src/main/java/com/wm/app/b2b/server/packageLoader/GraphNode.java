/*
 * Holds one package of the dependency graph: its name, its version, a counter, and two name lists
 * that link it to other packages. The lists start as null and are created on the first add. Each
 * add skips a name that is already present, so callers reading the lists must allow for null.
 */
package com.wm.app.b2b.server.packageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * A package in the dependency graph the loaders sort: its name and version, how many of its
 * requirements are still unmet (count), the packages that require it (predecessors) and the
 * packages it requires (successors).
 */
public class GraphNode {

    private final String name;
    private final String version;
    /**
     * decreaseCount never takes this below zero, but setCount and the constructor accept any
     * value.
     */
    private int count;
    /**
     * Null until the first addPreDecessor or setPredecessorList call.
     */
    private List<String> predecessors;
    private List<String> successors;

    public GraphNode(String name, String version) {
        this(name, version, 0);
    }

    public GraphNode(String name, String version, int count) {
        this.name = name;
        this.version = version;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void decreaseCount() {
        if (count > 0) {
            count--;
        }
    }

    /**
     * Returns the live list, not a copy, or null if nothing was ever added or set.
     */
    public List<String> getPredecessorList() {
        return predecessors;
    }

    /**
     * Later addPreDecessor calls add into the list given here, not into a new one.
     */
    public void setPredecessorList(List<String> list) {
        predecessors = list;
    }

    public void addPreDecessor(String pkg) {
        if (predecessors == null) {
            predecessors = new LinkedList<>();
        }
        if (!predecessors.contains(pkg)) {
            predecessors.add(pkg);
        }
    }

    public void removePredecessor(String pkg) {
        if (predecessors != null) {
            predecessors.remove(pkg);
        }
    }

    public List<String> getSuccessorList() {
        return successors;
    }

    public void addSuccessor(String pkg) {
        if (successors == null) {
            successors = new LinkedList<>();
        }
        if (!successors.contains(pkg)) {
            successors.add(pkg);
        }
    }

    public void removeSuccessor(String pkg) {
        if (successors != null) {
            successors.remove(pkg);
        }
    }

    @Override
    public String toString() {
        // Joins the name and version with one space, e.g. "pkgA 2.1".
        return name + " " + version;
    }
}
