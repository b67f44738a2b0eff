/*
 * Describes an interface as a folder-category container asset, identified by its package name and
 * full namespace name. Members are added through addMember, and doExtraction reports each one as a
 * "HasMember" reference. addToExtraction marks the individual as contained depending on the
 * extraction's root asset. The asset has no registry bean class.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ContainerAsset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A representation of an Integration Server interface.
 */
public class InterfaceAsset extends NSNodeAsset implements ContainerAsset {
    private final String _identifier;
    private final List<Asset> _members;

    /**
     * For package name P and interface full name N the identifier is "P/N". A null name or package
     * gives null.
     */
    public static String createName(NSName name, com.wm.app.b2b.server.Package pkg) {
        if (name == null || pkg == null) {
            return null;
        }
        return pkg.getName() + "/" + name.getFullName();
    }

    /**
     * Creates an InterfaceAsset.
     *
     * @param iface   A WebMethods interface.
     * @param pkg The package the interface belongs to.
     */
    public InterfaceAsset(Interface iface, com.wm.app.b2b.server.Package pkg) {
        super(iface, pkg);

        NSName ifcName = iface.getNSName();
        // The identifier is null if the interface has no NSName.
        _identifier = createName(ifcName, pkg);
        _members = new ArrayList<Asset>();
    }

    @Override
    public void addMember(Asset member) {
        _members.add(member);
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    /**
     * A null node is never contained. Interface nodes count as contained when the package store
     * has a description path for their name. Any other node counts only if its package is this
     * same package object.
     */
    protected boolean packageContains(com.wm.app.b2b.server.Package pkg, NSNode node) {
        if (node == null) {
            return false;
        }

        if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
            return pkg.getStore().descriptionPathExists(node.getNSName());
        }

        // Uses reference identity rather than equals, so an equal but distinct Package instance
        // does not match.
        return pkg == (com.wm.app.b2b.server.Package) node.getPackage();
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.FOLDER;
    }

    @Override
    public AssetType getType() {
        return AssetType.INTERFACE;
    }

    /**
     * Adds an individual for the URI. It is marked as contained when the
     * extraction root is a package or this interface itself.
     */
    @Override
    public void addToExtraction(IExtraction extraction, URI uri, String classification) {
        final Asset extrRoot = extraction.getRootAsset();
        // Containment holds only when extraction starts from a package or from this interface. Any
        // other root gives false.
        final boolean isContained = extrRoot instanceof PackageAsset || extrRoot == this;
        extraction.addIndividual(uri, classification, isContained, true);
    }

    @Override
    public List<Asset> getMembers() {
        // Returns a copy, so callers can't change the member list except through addMember.
        return new ArrayList<Asset>(_members);
    }

    @Override
    public void doExtraction(IExtraction extraction) throws APException {
        super.doExtraction(extraction);

        // Emits one reference per member in insertion order. A member added twice is referenced
        // twice.
        for (Asset mem : getMembers()) {
            extraction.addReference(this, "HasMember", mem, false);
        }
    }

    @Override
    protected String onJAXRClassification() {
        return "ESBFolderAsset";
    }

    /**
     * @return Always null as the InterfaceAsset does not have a centrasite
     *         bean representation.
     */
    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        // Returning null means the bean extraction gets no bean class for this asset.
        return null;
    }
}
