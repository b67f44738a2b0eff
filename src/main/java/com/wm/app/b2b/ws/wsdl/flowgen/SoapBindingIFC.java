package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowSequence;

/** A SOAP binding builder as its helper SoapBindingUtil sees it. */
public interface SoapBindingIFC
{
    /** The sequence run when the response carries no fault. */
    FlowSequence bldNoFaultSeq() throws Exception;

    /** The flow model of the operation being built. */
    FlowModel getFlowModel();
}
