/*
 * Holds what is known about one WSDL operation while a flow wrapper is generated for it.
 * setOperation copies the operation's name, signatures and QName into fields, and it must come
 * before addBinding, which matches operation infos against that name and merges their header
 * signatures into the operation's own. Other callers then fill in records, namespace declarations,
 * the operation type and the binding style through setters and add methods. Getters turn the
 * internal vectors into arrays. Bindings, services, ports and fault records come back as null when
 * empty, while the header record getters return empty arrays.
 */
package com.wm.app.b2b.ws.wsdl;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.util.QName;

import java.util.Vector;

/**
 * The FlowModel class contains all of the data that the service flow wrapper generation process necessiates.
 */
public class FlowModel
{

    /**
     * These lists only grow through the add methods, and nothing in this class clears them.
     */
    Vector _ports = new Vector();
    Vector _bindings = new Vector();

    Vector _services = new Vector();

    QName _folderQName;
    Operation _op;
    QName _opQName;
    String _name;
    Signature _input;
    Signature _output;
    /**
     * _fault and _header start as the operation's own signatures, and addBinding may replace
     * _header with a merged array.
     */
    Signature[] _fault;
    Signature[] _header;
    /**
     * Holds one of the *_OP constants below; left unset it is 0, which equals ONE_WAY_OP.
     */
    int _type;
    /**
     * Becomes true only when setOpType is called with REQUEST_RESPONSE_OP; a later call with
     * another type does not set it back to false.
     */
    boolean _isReqResp = false;
    boolean _isRPC;

    NSRecord _inputMsgRec;
    IData _inputMsgNSDecls;

    NSRecord _outputMsgRec;
    IData _outputMsgNSDecls;

    Vector _faultRecs = new Vector();
    Vector _headerRecs = new Vector();
    Vector _inputHeaderRecs = new Vector();
    Vector _outputHeaderRecs = new Vector();
    /**
     * Unlike the input and output declarations, these two accumulate across repeated
     * setFaultNSDecls and setHeaderNSDecls calls.
     */
    IData _faultMsgNSDecls;
    IData _headerMsgNSDecls;

    boolean _hasInputFields = false;
    boolean _isEncoded;

    /**
     * PUBLIC Constants
     */

    public static final int ONE_WAY_OP = 0;
    public static final int REQUEST_RESPONSE_OP = 1;
    public static final int SOLICIT_RESPONSE_OP = 2;
    public static final int NOTIFICATION_OP = 3;

    public void setFolderQName(QName folderQName)
    {
        _folderQName = folderQName;
    }

    public QName getFolderQName()
    {
        return _folderQName;
    }

    /**
     * Returns a fixed folder name and does not use _folderQName.
     */
    public String getFolderName() throws Exception
    {
       return "connectors";
    }

    /**
     * Dereferences op right away, so a null operation throws here; the name it captures is what
     * addBinding later matches against.
     */
    public void setOperation(Operation op)
    {
        _op = op;
        _name = _op.getName();
        _input = _op.getInput();
        _output = _op.getOutput();
        _fault = _op.getFault();
        _header = _op.getHeader();
        _opQName = _op.getQName();
    }

    public Operation getOperation()
    {
        return _op;
    }

    public Signature getInput()
    {
        return _input;
    }

    public Signature getOutput()
    {
        return _output;
    }

    public Signature[] getFault()
    {
        return _fault;
    }

    public Signature[] getHeader()
    {
        return _header;
    }

    /**
     * Input and output headers are read straight from the operation, so they do not include the
     * headers merged in by addBinding.
     */
    public Signature[] getInputHeader()
    {
        return _op.getInputHeader();
    }

    public Signature[] getOutputHeader()
    {
        return _op.getOutputHeader();
    }

    public NSRecord[] getHeaderRecs()
    {
        // The typed zero-length array makes toArray return NSRecord[], and an empty vector yields
        // an empty array, never null.
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[])_headerRecs.toArray(recs);
        return recs;
    }

    public NSRecord[] getInputHeaderRecs()
    {
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[])_inputHeaderRecs.toArray(recs);
        return recs;
    }

    public NSRecord[] getOutputHeaderRecs()
    {
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[])_outputHeaderRecs.toArray(recs);
        return recs;
    }

    protected void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Every binding is recorded, but only the first operation info whose name equals this
     * operation's name contributes headers.
     */
    public void addBinding(Binding binding)
    {
        _bindings.addElement(binding);
        OperationBindingInfo[] obiarray = binding.getOperationInfos();
        for(int o=0; o<obiarray.length; o++)
        {
            // _name comes from setOperation; calling this before it throws on the null name.
            if(!_name.equals(obiarray[o].getName()))
                continue;
            Signature[] sigs = obiarray[o].getHeader();
            if(sigs!=null)
            {
                // The operation's existing headers come first, then each binding header not
                // already present by equals. Example: _header {A,B} and binding headers {B,C} give
                // {A,B,C}.
                Vector headervector = new Vector();
                if(_header!=null)
                {
                    for(int h=0; h<_header.length; h++)
                        headervector.add(_header[h]);

                }
                for(int s=0; s<sigs.length; s++)
                {
                    if(!headervector.contains(sigs[s]))
                        headervector.add(sigs[s]);
                }
                // The merged result replaces _header, so what getHeader returns depends on which
                // bindings were added and in what order.
                _header = new Signature[headervector.size()];
                headervector.copyInto(_header);
            }
            // Stops after the first matching operation info, so later infos with the same name are
            // ignored.
            break;
        }
    }

    public Binding[] getBindings()
    {
        // An empty list gives null rather than an empty array; callers must check for null.
        if (_bindings == null || _bindings.size() == 0)
            return null;
        
        Binding[] bindArray = new Binding[_bindings.size()];
        _bindings.copyInto(bindArray);
        return bindArray;
    }

    public void addService(Service service)
    {
        _services.addElement(service);
    }

    public Service[] getServices()
    {
        if (_services == null || _services.size() == 0)
            return null;

        Service[] svcArray = new Service[_services.size()];
        _services.copyInto(svcArray);
        return svcArray;
    }

    public void addPort(Port port)
    {
        _ports.addElement(port);
    }

    public Port[] getPorts()
    {
        if (_ports == null || _ports.size() == 0)
            return null;

        Port[] portArray = new Port[_ports.size()];
        _ports.copyInto(portArray);
        return portArray;
    }

    public void setInputRec(NSRecord inputMsgRec)
    {
        _inputMsgRec = inputMsgRec;
    }

    public NSRecord getInputRec()
    {
        return _inputMsgRec;
    }

    public NSRecordRef getInputRecRef() throws Exception
    {
        // With no input record set, there is no reference to build, so null comes back instead of
        // calling FlowGenUtil.
        if (_inputMsgRec == null)
            return null;

        return FlowGenUtil.getNSRecordRef(_inputMsgRec);
    }

    public void setInputNSDecls(IData inputMsgNSDecls)
    {
        _inputMsgNSDecls = inputMsgNSDecls;
    }

    public IData getInputNSDecls()
    {
        return _inputMsgNSDecls;
    }

    public void setOutputRec(NSRecord outputMsgRec)
    {
        _outputMsgRec = outputMsgRec;
    }

    public NSRecord getOutputRec()
    {
        return _outputMsgRec;
    }

    public NSRecordRef getOutputRecRef() throws Exception
    {
        // Operations not marked request-response never expose an output reference, even if an
        // output record was set.
        if (!_isReqResp)
            return null;
        if (_outputMsgRec == null)
            return null;

        return FlowGenUtil.getNSRecordRef(_outputMsgRec);
    }

    public void setOutputNSDecls(IData outputMsgNSDecls)
    {
        _outputMsgNSDecls = outputMsgNSDecls;
    }

    public IData getOutputNSDecls()
    {
        return _outputMsgNSDecls;
    }

    public void addFaultRec(NSRecord faultRec)
    {
        _faultRecs.addElement(faultRec);
    }

    public void addHeaderRec(NSRecord headerRec)
    {
        _headerRecs.addElement(headerRec);
    }

    public void addInputHeaderRec(NSRecord headerRec)
    {
        _inputHeaderRecs.addElement(headerRec);
    }

    public void addOutputHeaderRec(NSRecord headerRec)
    {
        _outputHeaderRecs.addElement(headerRec);
    }

    public NSRecord[] getFaultRecs()
    {
        if (_faultRecs == null || _faultRecs.size() == 0)
            return null;

        NSRecord[] faultRecArray = new NSRecord[_faultRecs.size()];
        _faultRecs.copyInto(faultRecArray);
        return faultRecArray;
    }

    /**
     * A null argument is ignored. The first non-null IData is kept as the same object, and later
     * ones have their entries appended to it.
     */
    public void setFaultNSDecls(IData faultMsgNSDecls)
    {
        if (faultMsgNSDecls == null)
            return;

        if (_faultMsgNSDecls == null)
        {
            _faultMsgNSDecls = faultMsgNSDecls;
        }
        else
        {
            IDataCursor idc1 = _faultMsgNSDecls.getCursor();
            IDataCursor idc2 = faultMsgNSDecls.getCursor();

            // Positioning the first cursor on its last entry makes the inserted pairs go after all
            // existing declarations, not in front of them.
            idc1.last();
            // Each incoming key-value pair is inserted as a new entry, without checking whether
            // the key already exists.
            while (idc2.next())
                idc1.insertAfter(idc2.getKey(), idc2.getValue());
        }
        
    }

    public IData getFaultNSDecls()
    {
        return _faultMsgNSDecls;
    }

    /**
     * Same merge rules as setFaultNSDecls: nulls are skipped, the first value is adopted, and
     * later entries are appended.
     */
    public void setHeaderNSDecls(IData headerMsgNSDecls)
    {
        if (headerMsgNSDecls == null)
            return;

        if (_headerMsgNSDecls == null)
        {
            _headerMsgNSDecls = headerMsgNSDecls;
        }
        else
        {
            IDataCursor idc1 = _headerMsgNSDecls.getCursor();
            IDataCursor idc2 = headerMsgNSDecls.getCursor();

            idc1.last();
            while (idc2.next())
                idc1.insertAfter(idc2.getKey(), idc2.getValue());
        }
        
    }

    public IData getHeaderNSDecls()
    {
        return _headerMsgNSDecls;
    }

    public int getOpType()
    {
        return _type;
    }

    public void setOpType(int type)
    {
        // Only REQUEST_RESPONSE_OP changes _isReqResp, which in turn gates getOutputRecRef.
        _type = type;
        if (type == FlowModel.REQUEST_RESPONSE_OP)
            _isReqResp = true;
    }

    public boolean isReqResp()
    {
        return _isReqResp;
    }

    /**
     * Answer whether the input message for the operation has any
     * input fields.
     */
    public boolean hasInputFields()
    {
        return _hasInputFields;
    }

    /**
     * Specifies whether the input message for the operation
     * has any input fields
     */
    public void hasInputFields(boolean hasInputFields)
    {
        // Overloads the getter name, so a boolean argument sets the flag and no argument reads it.
        _hasInputFields = hasInputFields;
    }

    /**
     * Specifies the binding style of the operation
     *
     * @param rpc If true, the style is "rpc" else it is "document".
     */
    public void setRPC(boolean rpc)
    {
        _isRPC = rpc;
    }

    /**
     * Returns whether or not the binding style of the operation is "rpc" or "document"
     *
     * @return Whether or not the operation is "rpc".
     */
    public boolean isRPC()
    {
        return _isRPC;
    }

    /**
     *  Specifies whether the use attribute for the located body binding is "encoded"
     *  @param encoded If true, the use attribute is "encoded" else it is "literal"..
     *
     */
    public void setEncoded(boolean encoded)
    {
        _isEncoded = encoded;
    }

    /**
     * Returns whether or not the use attribute of the located binding is "encoded" or "literal"
     * @return Whether or not the use attribute of the located binding is "encoded".
     */
    public boolean isEncoded()
    {
        return _isEncoded;
    }

}
