package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.lang.flow.FlowSequence;

/** Builds the outer "try" sequence of a generated web service connector. */
public class TryCatchBuilder
{
    /** A sequence that exits on the first failing step, so a failure ends the connector. */
    public FlowSequence bldTrySeq() throws Exception
    {
        FlowSequence fs = FlowGenUtil.getFlowSequence(FlowGenUtil.FAILURE);
        fs.setComment("Try");
        return fs;
    }
}
