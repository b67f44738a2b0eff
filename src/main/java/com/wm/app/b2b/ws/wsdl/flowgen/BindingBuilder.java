package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Binding;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Base of the builders that make the flow sequence calling one operation over one binding.
 * Type: 2 HTTP GET, 3 HTTP POST, 4 SOAP. The target signatures are the references to the input
 * and output records of the flow model (the output one only for request-response operations).
 */
public abstract class BindingBuilder
{
    protected FlowModel _fm;
    protected Binding _binding;
    protected NSRecordRef _tgtInputSig;
    protected NSRecordRef _tgtOutputSig;
    protected String _targetNS;
    protected NSWSDescriptor.Version _wsdVersion;
    protected boolean _enableCompatibility;
    /** Comments of the generated status branches: "0" the no-fault path, "1" the fault path. */
    protected ResourceBundle _wsdlResources = new StepComments();
    private int _type;

    protected BindingBuilder(int type, FlowModel fm, Binding binding, NSWSDescriptor.Version wsdVersion,
            boolean enableCompatibility) throws Exception
    {
        this(type, fm, binding, null, wsdVersion, enableCompatibility);
    }

    protected BindingBuilder(int type, FlowModel fm, Binding binding, String targetNS,
            NSWSDescriptor.Version wsdVersion, boolean enableCompatibility) throws Exception
    {
        _type = type;
        _fm = fm;
        _binding = binding;
        _targetNS = targetNS;
        _wsdVersion = wsdVersion == null ? NSWSDescriptor.CURRENT_VERSION : wsdVersion;
        _enableCompatibility = enableCompatibility;
        if (fm != null) {
            _tgtInputSig = fm.getInputRecRef();
            _tgtOutputSig = fm.getOutputRecRef();
        }
    }

    public FlowModel getFlowModel()
    {
        return _fm;
    }

    public Binding getBinding()
    {
        return _binding;
    }

    public int getType()
    {
        return _type;
    }

    /** Builds the labelled sequence that calls the operation over this binding. */
    public abstract FlowSequence createSeq() throws Exception;

    static class StepComments extends ListResourceBundle
    {
        @Override
        protected Object[][] getContents()
        {
            return new Object[][] {
                {"0", "Successful response: map the response to the output signature"},
                {"1", "Fault response: map the fault to the output signature"},
            };
        }
    }
}
