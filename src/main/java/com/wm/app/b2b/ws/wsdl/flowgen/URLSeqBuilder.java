package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.Builder;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowMap;

/**
 * Builds the branch on the "_url" input: when the caller gives a URL it replaces the address
 * chosen from the port; without one the port's address stays.
 */
public class URLSeqBuilder
{
    FlowModel _fm;

    public URLSeqBuilder(FlowModel fm)
    {
        _fm = fm;
    }

    public FlowBranch bldURLBranch() throws Exception
    {
        FlowBranch fb = FlowGenUtil.getFlowBranch(Builder.SWITCH_PREFIX + "_url");
        FlowMap given = FlowGenUtil.getFlowMap();
        given.setName("$default");
        given.setComment("Use the URL given in _url as the address");
        given.addNode(FlowGenUtil.getFlowMapCopy("_url", 1, 0, "address", 1, 0));
        fb.addNode(given);
        return fb;
    }
}
