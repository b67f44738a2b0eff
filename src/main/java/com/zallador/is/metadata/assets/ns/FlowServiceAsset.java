/*
 * Describes a flow service and the services it invokes. The constructor first reads the
 * "StepMappingService" hint to decide whether the flow is a process step wrapper. It then walks
 * the flow tree recursively and records each invoked service as an NSServiceAsset. doExtraction
 * uses the collected services to emit "Uses" references, and setBean uses them to fill the bean's
 * uses list. The wrapper flag selects both the JAXR classification and the asset type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A representation of an Integration Server flow service
 * or a process step wrapper service.
 * They are both considered FlowServices in the impl.
 */
public class FlowServiceAsset extends BaseServiceAsset {
    /**
     * Invoked services in pre-order of the flow tree. A service invoked at several places is added
     * once per invoke, so duplicates are kept.
     */
    private final Collection<NSServiceAsset> _services;
    private final boolean _isProcessWrapper;

    public FlowServiceAsset(FlowSvcImpl flow, com.wm.app.b2b.server.Package pkg) {
        super(flow, pkg);

        final IData hints = flow.getHints();
        if (hints != null) {
            final IDataMap hintsMap = new IDataMap(hints);
            final Object val = hintsMap.get("StepMappingService");
            // Only a hint whose string form is exactly "true" marks a wrapper, so "TRUE", "yes" or
            // a missing key all give false.
            _isProcessWrapper = val != null && "true".equals(val.toString());
        } else {
            _isProcessWrapper = false;
        }

        // The list must exist before extractFlowNodes runs, because that method adds to it.
        _services = new ArrayList<NSServiceAsset>();
        flow.initializeService();
        FlowRoot flowRoot = flow.getFlowRoot();
        extractFlowNodes(flowRoot);
    }

    /**
     * Records an invoke element before visiting its children. A null result from getNodes ends the
     * descent on that branch.
     */
    public final void extractFlowNodes(FlowElement elmt) {
        if (elmt instanceof FlowInvoke) {
            final FlowInvoke invoke = (FlowInvoke) elmt;
            final NSName svcName = invoke.getService();
            final NSNode svcNode = Namespace.current().getNode(svcName);
            // An invoke without a service name adds nothing. A name with no node in the current
            // namespace still adds an asset, but with a null package.
            if (svcName != null) {
                _services.add(new NSServiceAsset(svcName,
                        svcNode == null ? null : (com.wm.app.b2b.server.Package) svcNode.getPackage()));
            }
        }
        final FlowElement[] flowNodes = elmt.getNodes();
        if (flowNodes != null) {
            for (FlowElement fe : flowNodes) {
                extractFlowNodes(fe);
            }
        }
    }

    /**
     * Is this flow service a process step wrapper service?
     */
    public boolean isProcessWrapper() {
        return _isProcessWrapper;
    }

    public Collection<NSServiceAsset> getServices() {
        // Returns a copy, so callers can't change the collected list.
        return new ArrayList<NSServiceAsset>(_services);
    }

    @Override
    public void doExtraction(IExtraction extraction) throws APException {
        super.doExtraction(extraction);

        // Emits one reference per collected entry, so a service invoked twice gives two "Uses"
        // references.
        for (NSServiceAsset svc : getServices()) {
            extraction.addReference(this, "Uses", svc, false);
        }
    }

    @Override
    protected String onJAXRClassification() {
        return isProcessWrapper() ? "ESBProcessStepMapServiceAsset" : "ESBFlowServiceAsset";
    }

    @Override
    public AssetType getType() {
        return isProcessWrapper() ? AssetType.PROCESS_STEP_WRAPPER_SERVICE : AssetType.FLOW_SERVICE;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, IS_Service svcBean) throws BeanExtractionException {
        super.setBean(beanExtr, svcBean);

        Collection<RegistryBean> uses = new ArrayList<RegistryBean>();
        for (NSServiceAsset svc : getServices()) {
            // Services that the bean extraction has no existing bean for are skipped, so the uses
            // list can be shorter than getServices(). An empty list is still set.
            RegistryBean usesBean = beanExtr.getExistingBean(svc);
            if (usesBean != null) {
                uses.add(usesBean);
            }
        }
        svcBean.setUses(uses);
    }
}
