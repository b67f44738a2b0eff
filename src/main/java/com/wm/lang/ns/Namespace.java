package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The namespace: the tree of folders and the nodes in them, reachable by name, and the packages
 * that hold them. The server supplies the implementation.
 */
public abstract class Namespace {

    public abstract NSInterface getRootNode();

    public abstract NSNode getNode(NSName name);

    public abstract NSNode getNode(String name);

    public abstract boolean nodeExists(NSName name);

    public abstract void putNode(NSNode node);

    public abstract IData makeNode(NSNode node) throws NSException;

    public abstract void deleteNode(NSName name) throws NSException;

    protected abstract void registerNode(NSNode node);

    public abstract NSPackage createPackage(String name);

    public abstract void addPackage(NSPackage pkg);

    public abstract void deletePackage(NSPackage pkg);

    public abstract NSPackage getPackage(String name);

    public abstract NSPackage[] getAllPackages();

    public abstract NSService createService(NSPackage pkg, NSName name, NSServiceType type);

    public abstract Values invoke(NSService svc, Values input) throws Exception;

    public abstract boolean registerRecord(NSRecord record) throws NSException;

    public abstract boolean registerSchema(NSSchema schema) throws NSException;

    public abstract boolean registerField(NSField field) throws NSException;

    /**
     * The record with the given name, or null when there is none or the node is no record.
     */
    public NSRecord getRecord(NSName name) {
        NSNode n = name == null ? null : getNode(name);
        return n instanceof NSRecord ? (NSRecord) n : null;
    }
}
