/*
 * Wraps an Integration Server package as a registry asset and records which namespace assets
 * belong to it. Static helpers resolve a package by name through the current namespace or the
 * server's package lists, and the constructor reads the name, manifest version and description
 * once. getAllAssets walks the namespace through readInterface, which fills the member and
 * top-level child lists as it goes; doExtraction and setBean read those lists, so a walk must run
 * first or nothing is published as members or children.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.assets.ContainerAsset;
import com.zallador.is.metadata.beans.IS_Package;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.lang.ArrayExt;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of Asset retrieval for an Integration Server package.
 */
public class PackageAsset extends NSAsset {

	public final static AssetCategoryType CATEGORY_TYPE_PACKAGE = AssetCategoryType.PACKAGE;
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Package.class;

	public static URI createURI(String pkgName) {
		return createURI(CATEGORY_TYPE_PACKAGE, pkgName, URIFactory.UriType.Logical);
	}

	/**
	 * Returns an asset associated with the package having the given package name, or null if this doesn't exist.
	 * @param name Name of the package to wrap
	 */
	public static PackageAsset create(final String name) {
		Package pkg = getPackageForName(name);
		if (null == pkg) {
			return null;
		}
		else {
			return new PackageAsset(pkg);
		}
	}

	/**
	 * Looks for the package having the given name.
	 * @return the Package object matching the given name, or null if no such package exists 
	 * or it is not a server package.
	 */
	public static Package getPackageForName(final String name) {
		final NSPackage pkg = Namespace.current().getPackage(name);
		// Returns null both when the namespace has no package of that name and when the node found
		// is not a server Package.
		return ((null != pkg) && (pkg instanceof Package) ? (Package)pkg : null);
	}

	/**
	 * Returns true if a package with the given name exists, whether enabled or not.
	 * @param name Name of the package being checked
	 */
	public static boolean exists(final String name) {
		final String[] pkgs = ServerAPI.getPackages();
		// Uses the list of all installed packages, so a disabled package still counts; isEnabled
		// below checks the enabled list instead.
		return ArrayExt.contains(pkgs, name);
	}

	/**
	 * Returns true if a package with the given name exists, and is enabled.
	 * @param name Name of the package being checked
	 */
	public static boolean isEnabled(final String name) {
		final String[] pkgs = ServerAPI.getEnabledPackages();
		return ArrayExt.contains(pkgs, name);
	}

	private final Package _pkg;

	private final String _pkgName;
	private final String _version;
	private final String _description;

	private final List<Asset> _members;
	private final List<ContainerAsset> _children;

	public PackageAsset(final Package pkg) {
		super(pkg);
		_pkg = pkg;
		_pkgName = pkg.getName();
		Manifest man = pkg.getManifest();
		_version = man.getVersion();
		Values manProps = man.getProperties();
		IDataMap manData = new IDataMap(manProps);
		// The description comes from the manifest's properties under the key description and is
		// null when that property is absent, which doExtraction checks before writing it.
		_description = manData.getAsString("description");
		_members = new ArrayList<Asset>();
		_children = new ArrayList<ContainerAsset>();
	}

	public List<Asset> getAllAssets(final AssetFactory af) {
		List<Asset> assets = new ArrayList<Asset>();
		NSInterface root = Namespace.current().getRootNode();
		// Every top-level folder of the whole namespace is visited, not only this package's;
		// readInterface returns null for folders this package's store has no description path for,
		// and those are skipped.
		NSNode[] nodes = root.getNodes();
		for (NSNode node : nodes) {
			List<Asset> subAssets = readInterface(af, (Interface)node, null);
			if (subAssets != null) {
				assets.addAll(subAssets);
			}
		}
		return assets;
	}

	public List<Asset> getAllAssets() {
		return getAllAssets(new AssetFactory());
	}

	public List<Asset> readInterface(final AssetFactory af, final Interface folder,
			final ContainerAsset parent) {
		List<Asset> assets = new ArrayList<Asset>();
		// A folder takes part only if this package's store holds a description path for it;
		// otherwise null tells the caller to skip the whole subtree.
		if (_pkg.getStore().descriptionPathExists(folder.getNSName())) {
			Asset folderAsset = null;
			try {
				folderAsset = af.create(folder, _pkg);
				// Only REST resource folders go into the returned list; plain folders are still
				// recorded below as members and children, just not returned.
				if (folderAsset instanceof RESTResourceAsset) {
					assets.add(folderAsset);
				}
			} catch (APException e) {
				// If the factory cannot build the folder, the subtree is abandoned and an empty
				// list is returned, since nothing was added yet.
				return assets;
			}
			// A folder reached without a parent is top-level and becomes a child of the package; a
			// nested folder becomes a member of its parent folder instead.
			if (parent == null) {
				addChild((ContainerAsset)folderAsset);				
			}
			else {
				parent.addMember(folderAsset);
			}
			addMember(folderAsset);
			NSNode[] children = folder.getNodes();
			for (NSNode child : children) {
				if (child instanceof Interface) {
					List<Asset> subAssets = readInterface(af, (Interface)child, (ContainerAsset)folderAsset);
					if (subAssets != null) {
						assets.addAll(subAssets);
					}
				}
				else {
					// Only child assets that belong to this package are included
					if (_pkg.equals(child.getPackage())) {
						// A node the factory fails on is logged to standard output and skipped, so
						// one bad node does not stop the walk of its siblings.
						try {
							Asset asset = af.create(child, _pkg);
							if (asset != null) {
								assets.add(asset);
								((ContainerAsset)folderAsset).addMember(asset);
								addMember(asset);								
							}
						} catch (APException e) {
							e.printStackTrace(System.out);
						}
					}
				}
			}
		} else {		
			return null;
		}
		return assets;
	}

	public void addMember(final Asset member) {
		if (null != member) {
			// Null members are ignored and duplicates are dropped by List.contains, so a node
			// reached twice is listed once.
			if (!_members.contains(member)) {
				_members.add(member);
			}
		}
	}

	public void addChild(final ContainerAsset iface) {
		_children.add(iface);
	}

	@Override
	public String getName() {
		return _pkgName;
	}

	@Override
	public void addToExtraction(final IExtraction extraction, final URI uri, final String classification) {
		boolean isContained = (extraction.getRootAsset() == this);
		extraction.addIndividual(uri, classification, isContained, true);
	}

	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY_TYPE_PACKAGE;
	}

	public Package getPackage() {
		return _pkg;
	}

	@Override
	public String getPackageName() {
		return _pkgName;
	}

	public String getVersion() {
		return _version;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	/**
	 * Returns all members of this Package
	 */
	public List<Asset> getMembers() {
		// Returns a copy, so callers cannot change the package's own member list.
		return new ArrayList<Asset>(_members);
	}

	/**
	 * Returns the top-level folders of this Package
	 */
	public List<ContainerAsset> getChildren() {
		return new ArrayList<ContainerAsset>(_children);
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBPackageAsset";
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		extraction.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}userVersion", getVersion()); //   userVersion
		createServerReference(extraction);
		if (getDescription() != null) {
			extraction.setLiteral(this, "description", getDescription());
		}
		// Each recorded member gets a HasMember reference and each top-level folder a HasChild
		// reference, both marked as not contained.
		for(Asset mem : getMembers()) {
			extraction.addReference(this, "HasMember", mem, false);
		}
		for(ContainerAsset iface : getChildren()) {
			extraction.addReference(this, "HasChild", iface, false);
		}
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS ;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean)
	throws BeanExtractionException {
		IS_Package pkgBean = (IS_Package) bean;
		setBean(beanExtr, pkgBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Package pkgBean)
	throws BeanExtractionException {
		// Common settings
		setNSAssetBean(beanExtr, pkgBean);

		// Set specific fields
		if (_version != null) {
			pkgBean.setUserVersion(_version);
		}

		// Assures that RegistryObject association is maintained
		Set<RegistryBean> regObjects =  pkgBean.getRegistryObjects();
		// Works on a copy of the registry objects already on the bean, so associations made
		// earlier are kept and the members are added to them.
		Set<RegistryBean> newRegObjects = new HashSet<RegistryBean>(regObjects);
		// Null entries are removed before the set is written back; a HashSet holds at most one
		// null, so this loop runs at most once.
		while(newRegObjects.contains(null)) {
			newRegObjects.remove(null);
		}
		for (Asset memAsset : _members) {
			// Only members that already have a bean in this extraction are linked; the rest are
			// left out rather than created here.
			RegistryBean memBean = beanExtr.getExistingBean(memAsset);
			if (memBean != null) {
				newRegObjects.add(memBean);
			}
		}
		pkgBean.setRegistryObjects(newRegObjects);
	}

	@Override
	public AssetType getType() {
		return AssetType.PACKAGE;
	}

}
