package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.assets.ContainerAsset;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.lang.ObjectExt;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class which creates an Asset out of a namespace folder containing one or more RESTResources.  This Interface
 * contains one or more services named after one of the REST Methods (_get, _put, _post,
 * _delete, _patch, or _default).
 */
public class RESTResourceAsset extends ServiceInterface implements ContainerAsset {
    public static final String REST_URI_ROOT = "uri://is/ns/.rest/";

    /******************* Static methods for REST *********************************/

    /** 
     * Makes a name for a REST resource.  This consists of the target package's name
     * followed by the fully-qualified name of the interface
     * @param name named interface
     * @param pkg in which the REST name is used
     * @return  name suitable for ServiceInterface name or null if either input is null.
     **/
    public static String createName(final NSName name,  final Package pkg) {
        if ((null == name) || (null == pkg)) {
            return null;
        }
        // For example, package "Pkg" and interface "a.b:res" give "Pkg/a.b:res".
        return (pkg.getName() + '/' + name.getFullName());
    }

    /**
     * Service node names that mark a folder as a REST resource; matching is exact and
     * case-sensitive.
     */
    public static final Collection<String> REST_METHOD_NAMES = Arrays.asList("_get", "_put", "_post", "_delete", "_patch", "_default");

    /**
     * Determines whether a given interface should be a RESTResourceAsset
     * @param iface       Interface to be checked
     * @param pkg         Expected package for REST methods, if any
     * @return  true    If  the input interface contains a service with a REST method.  (Must also be
     *                  in the given package, as a REST resource may be composed of services that are in
     *                  different packages.) 
     *          false   otherwise.
     **/
    public static boolean hasRESTMethod(final Interface iface, final Package pkg) {
        for (NSNode child : iface.getNodes()) {
            if ( (child instanceof NSService) 
                    && ObjectExt.areEqual(pkg, child.getPackage())
                    && REST_METHOD_NAMES.contains(child.getNSName().getNodeName().toString()) ) {
                return true;
            }
        }
        return false;
    }

    /********************** Real Start of class ***************************/

    private final List<Asset> _members;

    public RESTResourceAsset(final Interface iface, final Package pkg) {
        super(iface, pkg);
        _members = new ArrayList<Asset>();
    }

    public void addMember(Asset member) {
        // No null or duplicate check here, unlike PackageAsset.addMember.
        _members.add(member);
    }

    @Override
    public List<Asset> getMembers() {
        // Returns the live list, so callers can change this asset's members.
        return _members;
    }

    @Override
    protected String onJAXRClassification() {
        return "ESBFolderAsset";
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.REST; 
    }

    @Override
    public String getOriginURI() {
        return null;
    }

    @Override
    public AssetType getType() {
        return AssetType.REST_SERVICE;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) 
    throws BeanExtractionException {
        IS_Service_Interface siBean = (IS_Service_Interface) bean;
        setBean(beanExtr, siBean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean)
    throws BeanExtractionException {
        super.setBean(beanExtr, siBean);
        //Set childrens' has_parent.
        NSInterface folder = (NSInterface)getNode();
        NSType[] filter = {NSService.TYPE};
        NSNode[] nodes = folder.getNodesByType(filter);
        try {
            for (NSNode node : nodes) {
                String svcNm = node.getNSName().getNodeName().toString();
                NSType type = node.getNodeTypeObj();
                // Only REST method services get this interface as their parent
                if (type.equals(NSService.TYPE) && REST_METHOD_NAMES.contains(svcNm))  {
                    setHasParentOnService(beanExtr, siBean, node);
                }
            }
        } catch (Exception e) {
            // Any failure, including from asset creation, reaches the caller as a
            // BeanExtractionException.
            throw new BeanExtractionException(e);
        }
    }

    /**
     * Adds this NSInterface as the hasParent of the given node.
     * @param beanExtr      Domain for translating node to Asset, and the relationships between them.
     * @param siBean        Interface bean to be added as parent
     * @param node          Service node to handle.
     * @throws APException      if the asset for the node cannot be created.
     **/
    private void setHasParentOnService(BeanExtraction beanExtr, IS_Service_Interface siBean,
            NSNode node)
    throws APException {
        // The service is resolved through its own package, which may differ from this resource's
        // package.
        String pkgNm = node.getPackage().getName();
        Package pkg = PackageAsset.getPackageForName(pkgNm);
        Asset svcAsset = new AssetFactory().create(node, pkg);
        RegistryBean bean = beanExtr.getExistingBean(svcAsset);
        // If the service has no existing IS_Service bean, no parent link is added.
        if (bean instanceof IS_Service) {
            IS_Service svcBean = (IS_Service)bean;
            Collection<RegistryBean> parents = svcBean.getHas_Parent();
            if (null == parents) {
                parents = new ArrayList<RegistryBean>();
            }
            // This interface is added each time this runs, without checking whether it is already
            // a parent.
            parents.add(siBean);
            svcBean.setHas_Parent(parents);
        }       
    }

}
