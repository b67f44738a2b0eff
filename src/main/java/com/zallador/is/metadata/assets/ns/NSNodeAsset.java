/*
 * Wraps an Integration Server namespace node, or only its name, as a metadata asset. Every
 * constructor funnels into the five-argument one, which derives the name, display name, enclosing
 * interface asset and package asset once and registers this asset as a member of both. Extraction
 * runs the superclass extraction first and then adds the node name as a literal. Bean extraction
 * walks the dependency manager's "referencedBy" records so that each referring node has a bean.
 * When the asset was built from a name alone, description, digest and node return null and
 * reusability is false.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.beans.HasNSName;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.metadata.util.IDataMapUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.Map;
import java.util.TreeMap;

public class NSNodeAsset extends NSAsset {

	private final NSNode		_nsNode;
	private final NSName		_nsName;
	private final InterfaceAsset	_ifaceAsset;
	private final PackageAsset _pkgAsset;
	private final String		_name;
	private final String		_displayName;

	public NSNodeAsset(final NSNode node, final Package pkg) {
		this(node, pkg, null, null);
	}

	public NSNodeAsset(final NSNode node, final Package pkg, final String name) {
		this(node, pkg, name, null);
	}

	public NSNodeAsset(final NSNode node, final Package pkg, final String name,
	        final String displayName) {
		// The node must not be null here, because its name is read before delegating.
		this(node, node.getNSName(), pkg, name, displayName);
	}

	public NSNodeAsset(final NSName nodeName, final Package pkg) {
		// No node is kept, so getNode, getDescription and getDigest return null for an asset built
		// this way.
		this(null, nodeName, pkg, null, null);
	}

	public NSNodeAsset(final NSNode node, final NSName nsName, final Package pkg,
	        final String name, final String displayName) {
		super(pkg);
		_nsNode = node;
		_nsName = nsName;
		// Explicit values win; otherwise the name falls back to the full name and the display name
		// to the node-name part, and both stay null when there is no NSName.
		_name = (name == null) ? ((_nsName == null) ? (null) : (_nsName.getFullName())) : (name);
        _displayName = (displayName == null)	? ((_nsName == null) ? (null) : (_nsName.getNodeName().toString()))
								: (displayName);
		NSName ifaceName = (_nsName == null) ? (null) : (_nsName.getInterfaceNSName());
		// a node that is itself the interface belongs to the enclosing interface
		if ((ifaceName != null) && (ifaceName.toString().equals(_nsName.toString()))) {
			ifaceName = ifaceName.getParent();
		}
		// The interface node is looked up in the current namespace; if the lookup returns null,
		// _ifaceAsset stays null.
		final Interface iface = (ifaceName == null) ? (null) : ((Interface) Namespace.current()
		        .getNode(ifaceName));
		// Each node asset builds its own InterfaceAsset and PackageAsset instances and adds itself
		// as their member, so these containers are not shared between node assets.
		_ifaceAsset = (iface == null) ? (null) : (new InterfaceAsset(iface, pkg));
		if (_ifaceAsset != null) {
			_ifaceAsset.addMember(this);
		}
		_pkgAsset =	pkg == null ? null : 
			new PackageAsset(pkg);
		if(_pkgAsset != null) {
			_pkgAsset.addMember(this);
		}		
	}

	public NSNode getNode() {
		return _nsNode;
	}

	@Override
	public String getDescription() {
		return (_nsNode == null) ? (null) : (_nsNode.getComment());
	}

	/**
	 * Repeats the constructor's interface resolution on every call and returns the raw Interface
	 * rather than the cached _ifaceAsset.
	 */
	public com.wm.app.b2b.server.ns.Interface getParent() {
		NSName ifaceName = (_nsName == null) ? (null) : (_nsName.getInterfaceNSName());
		if ((ifaceName != null) && (ifaceName.toString().equals(_nsName.toString()))) {
			ifaceName = ifaceName.getParent();
		}
		final Interface iface = (ifaceName == null) ? (null) : ((Interface) Namespace.current()
		        .getNode(ifaceName));
		return iface;
	}

	protected boolean extractionContains(final IExtraction ex, final Asset asset) {
		// Membership is decided by the asset's physical URI being present in the extraction's
		// asset collection.
		return ex.getAssets().contains(asset.getPhysicalURI());
	}

	public void extractParentAsset(final IExtraction ex, final Asset iface) throws APException {
		// A null parent is skipped, and a parent whose URI is already in the extraction is not
		// extracted again.
		if ((iface != null) && (!extractionContains(ex, iface))) {
			iface.extract(ex);
		}
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public String getName() {
		return _name;
	}

	public InterfaceAsset getInterfaceAsset() {
		return _ifaceAsset;
	}

	public PackageAsset getPackageAsset() {
		return _pkgAsset;
	}
	
	public NSName getNSName() {
		return _nsName;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		if (getNSName() != null) {
			// Skipped for assets without an NSName, so no literal is written with a null value.
			extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}nsName", getNSName());
		}
	}

	@Override
	public boolean isReusable() {
		// Only a present node that reports itself public counts as reusable.
		return (_nsNode == null) ? (false) : (_nsNode.isPublic());
	}

	@Override
	public String getDigest() {
		if (_nsNode == null) {
			return null;
		}
		// The digest is computed from the node's IData form, so it follows the node's serialized
		// content.
		final IDataMap dm = new IDataMap(_nsNode.getAsData());
		return IDataMapUtil.toDigest(dm);
	}

	public void setNSName(final HasNSName assetBean) {
		final NSName nsName = getNSName();
		// The bean receives the full-name string, or null when there is no NSName.
		final String nsNameStr = (nsName == null) ? (null) : (nsName.getFullName());
		assetBean.setNSName(nsNameStr);
	}

	@Override
	public void setNSAssetBean(final BeanExtraction beanExtr, final ISNSBean assetBean) throws BeanExtractionException {
		super.setNSAssetBean(beanExtr, assetBean);
		final NSDependencyManager dmgr = (NSDependencyManager) NSDependencyManager.current();
		// Dependents are looked up for _nsNode; a null result means nothing refers to it and no
		// reference beans are made.
		final IData dependent = dmgr.getDependent(_nsNode, null);
		if (dependent != null) {
			final IDataMap depMap = new IDataMap(dependent);
			final AssetFactory af = new AssetFactory();
			final IData[] refBys = depMap.getAsIDataArray("referencedBy");
			if (refBys != null) {
				for (final IData refBy : refBys) {
					final IDataMap refMap = new IDataMap(refBy);
					final String name = refMap.getAsString("name");
					// Names are expected as "PkgName/NodeName". For example, "Pkg/a.b:c" gives
					// package "Pkg" and node "a.b:c". A missing slash (-1) or a leading slash (0)
					// is only traced and skipped.
					final int slashPos = name.indexOf('/');
					if (slashPos <= 0) {
						APLog.trace("reference name \"" + name
						        + "\"not in expected format \"PkgName/NodeName\"");
					} else {
						final String pkgName = name.substring(0, slashPos);
						final Package pkg = PackageAsset.getPackageForName(pkgName);
						final String nodeNameStr = name.substring(slashPos + 1, name.length());
						final NSName nsName = NSName.create(nodeNameStr);
						final NSNode nsNode = Namespace.current().getNode(nsName);
						// A reference matching both this asset's package name and name is this
						// asset itself, so no bean is made for it.
						if (!(pkgName.equals(getPackageName()) && nodeNameStr.equals(getName()))) {
							try {
								final Asset refAsset = af.create(nsNode, pkg);
								RegistryBean refBean = beanExtr.getExistingBean(refAsset);
								// A reference bean is created only when no bean for the referring
								// asset exists yet.
								if (refBean == null) {
									refBean = beanExtr.createReferenceBean(refAsset);
								}
							} catch (final APException ape) {
								// The first failure is rethrown as BeanExtractionException, which
								// stops processing of the remaining references.
								throw new BeanExtractionException(ape);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public Map<String, String> getTypeData() {
		final Map<String, String> data = new TreeMap<String, String>();
		// Returns a single sorted entry holding the node's type string under "nodeType".
		data.put("nodeType", _nsNode.getNodeTypeObj().getType());
		return data;
	}
	
	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}
	
	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}

}
