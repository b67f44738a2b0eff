package com.zallador.is.metadata.centrasite.beans;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSRecordRefAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.beans.HasInputOutput;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.util.IDataMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers that fill and tidy the registry beans of namespace assets.
 */
public class BeansUtil {

    /** Name endings of the anonymous signature records of a service (see NSServiceAsset). */
    private static final String[] SIGNATURE_SUFFIXES = {"/.insig", "/.outsig"};

    /**
     * @return the record a record reference points to, else the asset itself
     */
    public static NSNodeAsset unwrapRecordRef(NSNodeAsset asset) {
        if (asset instanceof NSRecordRefAsset) {
            NSRecordAsset rec = ((NSRecordRefAsset) asset).getRecordAsset();
            if (rec != null) {
                return rec;
            }
        }
        return asset;
    }

    public static void setOriginURI(ISNSBean bean, String originURI) {
        bean.setOriginURI(originURI);
    }

    /**
     * Sets the bean's input and output: those of the specification's bean when the service uses
     * one, else the beans of its own signature records.
     */
    public static void setInputOutput(BeanExtraction beanExtr, HasInputOutput bean, SpecServiceAsset spec,
            NSNodeAsset input, NSNodeAsset output) throws BeanExtractionException {
        if (spec != null) {
            RegistryBean specBean = beanExtr.getExistingBean(spec);
            if (specBean instanceof HasInputOutput) {
                bean.setHasInput(((HasInputOutput) specBean).getHasInput());
                bean.setHasOutput(((HasInputOutput) specBean).getHasOutput());
            }
        } else {
            bean.setHasInput(input == null ? null : beanExtr.getBean(unwrapRecordRef(input)));
            bean.setHasOutput(output == null ? null : beanExtr.getBean(unwrapRecordRef(output)));
        }
    }

    /**
     * Adds a service's anonymous signature document type to the beans to retract with it; shared
     * document types stay.
     */
    public static void retractAnonymousSignatureDocType(BeanExtraction beanExtr, Collection<RegistryBean> beansForRetract,
            RegistryBean sigBean) {
        if (!(sigBean instanceof ISBean) || beansForRetract.contains(sigBean)) {
            return;
        }
        String uri = ((ISBean) sigBean).getHasURI();
        for (String suffix : SIGNATURE_SUFFIXES) {
            if (uri != null && uri.endsWith(suffix)) {
                beansForRetract.add(sigBean);
                return;
            }
        }
    }

    /**
     * @return the existing beans of the nodes that refer to the asset's node ("PkgName/NodeName"
     *         names of the dependency manager)
     */
    public static Collection<RegistryBean> getReferencingBeans(BeanExtraction beanExtr, NSNodeAsset asset)
            throws APException {
        Collection<RegistryBean> beans = new ArrayList<RegistryBean>();
        NSNode node = asset.getNode();
        IData dependent = node == null ? null : NSDependencyManager.current().getDependent(node, null);
        if (dependent == null) {
            return beans;
        }
        IData[] refBys = new IDataMap(dependent).getAsIDataArray("referencedBy");
        if (refBys == null) {
            return beans;
        }
        AssetFactory af = new AssetFactory();
        for (IData refBy : refBys) {
            String name = new IDataMap(refBy).getAsString("name");
            int slashPos = name == null ? -1 : name.indexOf('/');
            if (slashPos <= 0) {
                continue;
            }
            Package pkg = PackageAsset.getPackageForName(name.substring(0, slashPos));
            NSNode refNode = Namespace.current().getNode(NSName.create(name.substring(slashPos + 1)));
            if (refNode == null) {
                continue;
            }
            Asset refAsset = af.create(refNode, pkg);
            RegistryBean bean = refAsset == null ? null : beanExtr.getExistingBean(refAsset);
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }
}
