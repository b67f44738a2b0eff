package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.BuilderUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.Signature;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class builds a soap-based binding.
 *
 */

public class SoapBindingBuilder extends BindingBuilder implements SoapBindingIFC {

    /**
     * Class constructor.
     *
     * @param fm flowmodel.
     * @param binding binding.
     * @param targetNS target namespace.
     * @param wsdVersion WSD version.
     * @param enableCompatibility whether to enable compatibility or not.
     * @exception Exception thrown by implementation.
     */

    public SoapBindingBuilder(FlowModel fm, Binding binding, String targetNS, NSWSDescriptor.Version wsdVersion, boolean enableCompatibility) throws Exception {

        super(4, fm, binding, targetNS, wsdVersion, enableCompatibility);
    }

    @Override
    public FlowSequence createSeq() throws Exception {

        FlowSequence fs = bldOuterSeq();
        fs.setName(_binding.getQName().getNCName());
        return fs;
    }

    /**
     * Build the outer flow sequence. The outer flow sequence contains the input
     * map, the soapClient invoke and the response status branch.
     *
     * @return the outer flow sequence.
     * @exception Exception if there is an exception creating the flow statements.
     */

    public FlowSequence bldOuterSeq() throws Exception {

        FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");

        FlowMap fMap = bldInSoapClientMap();

        if ( fMap != null ) {
            fs.addNode(fMap);
        }


        boolean isOutBodyPresent = true;

        /*
         * Determine if output body is present.
         */

        if ( this._tgtOutputSig != null ) {

            NSField[] outFields = this._tgtOutputSig.getFields();
            if ( outFields != null && outFields.length == 0 ) {

                isOutBodyPresent = false;
            }
        }
        else {
            isOutBodyPresent = false;
        }

        /*
         * Determine if one or more output header fields are present.
         */

        boolean isOutHeadersPresent = true;

        if ( this._fm.getOutputHeaderRecs() == null || this._fm.getOutputHeaderRecs().length == 0 ) {

            isOutHeadersPresent = false;
        }


        /*
         * Determine if one or more faults are present.
         */

        boolean isFaultPresent = true;

        if ( this._fm.getFaultRecs() == null || this._fm.getFaultRecs().length == 0 ) {

            isFaultPresent = false;
        }


        //Add SoapClientInvoke

        FlowInvoke fi = bldSoapClientInvk();

        fs.addNode(fi);


        /*
         * Build response status branch.
         */

        FlowBranch fb = bldIsRespValidBranch();


        fs.addNode(fb);


        return fs;
    }

    /**
     * Build the no-fault flow sequence.
     *
     * @return the no-fault flow sequence.
     * @exception Exception if there is an exception creating the flow statements.
     */

    @Override
    public FlowSequence bldNoFaultSeq() throws Exception {

        FlowSequence fs = null;
        FlowElement fe = null;

        fs = FlowGenUtil.getFlowSequence("FAILURE");
        fs.setName("0");
        fs.setComment(this._wsdlResources.getString("0"));

        //Add the output map

        fe = bldOutSoapClientMap();

        if ( fe != null ) {
            fs.addNode(fe);
        }

        return fs;

    }

    public FlowBranch bldIsRespValidBranch() throws Exception{

        SoapBindingUtil sbu = new SoapBindingUtil(this, this._wsdlResources, this._wsdVersion);
        FlowBranch fb = sbu.bldStatusBranch();
        return fb;
    }

    /**
     * Build the FlowElement that performs the output map for
     * in-only message exchanges.
     *
     * @return a FlowElement that builds the output map.
     * @exception Exception thrown by implementation.
     */

    public FlowElement bldInOnlyMEPRespMap() throws Exception {

        FlowElement fe;

        fe = bldOutSoapClientMap();

        fe.setComment(this._wsdlResources.getString("0"));
        return fe;
    }

    /**
     *
     * @return FlowInvoke.
     * @throws Exception Exception.
     */
    public FlowInvoke bldSoapClientInvk() throws Exception{

        FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.client:soapClient");
        fi.setInputMap(getSoapClientInputFM());
        fi.setOutputMap(getSoapClientOutputFM());

        return fi;

    }

    /**
     * Build input map.
     *
     * @return the input map.
     * @exception Exception if there is an exception creating the FlowMap.
     */

    public FlowMap bldInSoapClientMap() throws Exception {

        String recordname="";
        Signature input = _fm.getInput();
        if (input != null) {

            com.wm.lang.wsdl.Message msg = input.getMessage();
            if (msg != null) {

                QName qn = msg.getQName();
                     if (qn != null) {

                         Name localname = qn.getLocalName();
                         if (localname != null) {

                             recordname = localname.toString();
                         }
                     }
            }
        }

        FlowMap fm = FlowGenUtil.getFlowMap();

        if ( this._tgtInputSig != null ) {
            NSField[] inSigFields =this._tgtInputSig.getFieldNodes();

            String[] parts = new String[0];   //Empty array is used if no parts found

            ExtendedElement soapbody = _fm.getInput().getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "body"));
            if (soapbody == null) {
                //retry with SOAP 1.2
                soapbody = _fm.getInput().getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap12/", "body"));
            }

            if (soapbody != null) {
                ExtendedAttribute partsattr = soapbody.getExtAttr( QName.create(null, "parts"));
                if (partsattr != null) {
                    String partsvalue = partsattr.getValue();
                    // The regex splits on a single space or comma, so "a, b" yields an empty token
                    // between them; an empty token matches no part and no field name, so it is
                    // harmless here.
                    parts = partsvalue.split("[ ,]");   //The list of parts can be separated by either a space or comma or both
                }
            }

            if (input!=null){
                com.wm.lang.wsdl.Message msg = input.getMessage();
                if (msg != null){
                    // Each listed part name is replaced in place by its element or type QName,
                    // prefixed when a declared namespace matches, so the comparison below is
                    // against signature field names such as "tns:in0" rather than raw part names.
                    for (int p=0; p<parts.length; p++) {
                        Part onepart = msg.getPart(parts[p]);
                        if (onepart!=null) {
                            if ((onepart.getElement()!=null) || (onepart.getType()!=null)) {
                                // The element wins over the type when a part declares both.
                                parts[p] = composePartName(_fm.getInputNSDecls(), (onepart.getElement()!=null)?onepart.getElement():onepart.getType());
                            }
                        }
                    }
                }
            }

            if ( inSigFields != null ) {

                for ( int i = 0; i < inSigFields.length; i++ ) {

                    // The flag starts true so that when the body names no parts (empty parts
                    // array) every signature field is mapped; once any part is listed, a field is
                    // mapped only if its name matches one of them.
                    boolean partfound = true;
                    for (int ii=0; ii<parts.length; ii++) {
                        partfound = false;
                        if (inSigFields[i].getName().equals(parts[ii])) {
                            partfound = true;
                            break;
                        }
                    }

					if (partfound) {
                        // construct input signature fields NSRecord fields
                        FlowMapCopy fmc = getReqParamFMC(inSigFields[i]);

                        if ( fmc != null ) {
                            fm.addNode(fmc);
                        }
					}
                }
            }
        }

        Signature []	headersigs = _fm.getHeader();
        NSRecord [] headers = _fm.getInputHeaderRecs();

        //Create a map of Header Message names to NSRecords
        //This will ensure we do not have duplicates...
        Map<String, NSRecord>	messageToRecordMap = new HashMap<>();

        //Keep the count of input header message names
        //This is used to know when this record qualifies to be an array
        Map<String, Integer>	messageCounts = new HashMap<>();

        //Keep track of the next index to insert at, when working through multiple headers
        Map<String, Integer> fieldCounts = new HashMap<String, Integer>();

        if ( headersigs != null ) {
            for (Signature signature : headersigs) {
                if (!signature.isInputSignature()) {
                    continue;
                }
                //Find the record that this signature applies to
                com.wm.lang.wsdl.Message headerMessage = signature.getMessage();
                if ( headerMessage == null ) {
                    continue; //Skip this!
                }

                ExtendedElement ee = signature.getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "header"));
                if (ee == null) {
                    //retry with SOAP 1.2
                    ee = signature.getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap12/", "header"));
                }

                if (ee == null) {
                    continue;  //Skip this
                }

                ExtendedAttribute ea = ee.getExtAttr( QName.create( null, "part"));
                String partName = null;
                if (ea != null) {
                    partName = ea.getValue();
                }

                // The record name depends on the header's part attribute; partName stays null when
                // the soap:header element has no part attribute.
                String headerMessageName = headerMessage.getRecordName(new String[] {partName});

                NSRecord recordToMap = null;
                // headers is iterated without a null check, so this loop throws when
                // getInputHeaderRecs() returns null while input header signatures exist.
                for (NSRecord headerRecord : headers) {
                    if (headerRecord != null) {
                        if (headerRecord.getNSName().getNodeName().toString().equals(headerMessageName)) {
                            recordToMap = headerRecord;
                            break;
                        }
                    }
                }

                //Sanity check
                if (recordToMap == null || recordToMap.getFieldCount() <= 0) {
                    continue;
                }

                messageToRecordMap.put( headerMessageName, recordToMap);

                // Counts how many input header signatures resolve to the same record name; a count
                // above 1 makes the source record be read as an array, one copy per index.
                if (messageCounts.containsKey(headerMessageName)) {
                    messageCounts.put(headerMessageName, messageCounts.get(headerMessageName) + 1);
                } else {
                    messageCounts.put(headerMessageName, 1);
                }
            }

            // HashMap key order is unspecified, so the order of the generated header copies can
            // differ between runs for different header records.
            for (String headerMessageName : messageCounts.keySet()) {
                NSRecord recordToMap = messageToRecordMap.get(headerMessageName);

                //fromNames
                // - copy record name as is
                // so if there are several header messages with this name, each is copied by index
                // else there's only 1 copy

                if (!fieldCounts.containsKey(headerMessageName)) {
                    fieldCounts.put(headerMessageName, 0); //Start with 0
                }

                // fieldCounts always starts at 0 here because each name appears once in
                // messageCounts' key set; toIndex becomes the destination index in soapHeaders,
                // for example three repeated headers write indexes 0, 1 and 2.
                int toIndex = fieldCounts.get(headerMessageName);
                int messageCount = messageCounts.get(headerMessageName);

                // With a single occurrence the source path has no index (-1) and dimension 0; the
                // destination is always a one-dimensional slot in soapHeaders.
                if (messageCount == 1) {

                    //Don't add an index on the source record, because there's only one
                    FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                            new String[] {headerMessageName, recordToMap.getField(0).getName()},
                            new int[] {-1, -1},
                            new int[] {4, recordToMap.getField(0).getType()},
                            new int[] {0, recordToMap.getField(0).getDimensions()},
                            new NSName[] {recordToMap.getNSName(),
                                          recordToMap.getField(0).getType() == 4 ? ((NSRecordRef) (recordToMap.getField(0))).getTargetName() : null},
                            // toField
                            new String[] {"soapHeaders", recordToMap.getField(0).getName()},
                            new int[] {-1, toIndex++},
                            new int[] {2, 2},
                            new int[] {0, 1},
                            new NSName[] {null, null}
                            );

                    fm.addNode(fmc);
                } else {

                    // Copies element i of the repeated header record into the next soapHeaders
                    // slot; only field 0 of the record is ever copied.
                    for (int i = 0; i < messageCount; i++) {
                        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                                new String[] {headerMessageName, recordToMap.getField(0).getName()},
                                new int[] {i, -1},
                                new int[] {4, recordToMap.getField(0).getType()},
                                new int[] {1, recordToMap.getField(0).getDimensions()},
                                new NSName[] {	recordToMap.getNSName(),
                                                        recordToMap.getField(0).getType() == 4 ? ((NSRecordRef) (recordToMap.getField(0))).getTargetName() : null},
                                // toField
                                new String[] {"soapHeaders", recordToMap.getField(0).getName()},
                                new int[] {-1, toIndex++},
                                new int[] {2, 2},
                                new int[] {0, 1},
                                new NSName[] {null, null}
                                );

                        fm.addNode(fmc);
                    }
                }

                //Save the current index
                fieldCounts.put(headerMessageName, toIndex);
            }
        }


        /*
         * Purge the binding record from the pipeline.
         */

        FlowMapDelete fmd = FlowGenUtil.getFlowMapDelete("binding", 1, 0);

        fm.addNode(fmd);

        //Add set wsd binding name

        String binderName = this._binding.getQName().getNCName();

        FlowMapSet setWsdBindFm = FlowGenUtil.getFlowMapSet("wsdBinderName", 1, 0, binderName);

        fm.addNode(setWsdBindFm);

        //Add set soap protocol version
        String soapProtocol = "SOAP 1.1 Protocol";// SOAP 1.1 by default
        // Any protocol value other than the SOAP 1.2 namespace, including null, falls back to SOAP
        // 1.1.
        if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(this._binding.getSOAPProtocolVersion())) {
            soapProtocol = "SOAP 1.2 Protocol";// SOAP 1.2
        }
        FlowMapSet setProtocolFm = FlowGenUtil.getFlowMapSet("soapProtocol", 1, 0, soapProtocol);

        fm.addNode(setProtocolFm);

        return fm;
    }

    /**
     * Recursively checks if the specified NSRecord has any non-record NSFields.
     *
     * @param record NSRecord to check.
     * @return true if specified NSRecord has one or more simple fields, otherwise false.
     */
    private boolean recordHasFields(NSRecord record) {

        // A reference is resolved to its target record before its fields are read; recursion then
        // handles nested records the same way.
        if ( record instanceof NSRecordRef ) {
            record = ((NSRecordRef)record).getNSRecord();
        }

        NSField fields[] = record.getFields();
        // A record with no fields, or a null field list, counts as having nothing to map.
        if ( fields == null || fields.length == 0 ) {
            return false;
        }

        //If any of the fields are not records, return true
        for (NSField onefield : fields) {
            if (!(onefield instanceof NSRecord)) {  //If the field is a simple type we definitely need to map it
                return true;
            }
                //But if the field is a record, we should check if that record has any fields

                if (recordHasFields((NSRecord) onefield) == true) { //If the inner record has any field, then this is true as well
                    return true;
                }
        }

        //If none of the fields are simple, and all fields have no inner fields, then this object cannot be mapped
        return false;
    }

    /**
     * For a given NSDecl list and QName, build a local part name that includes prefixes
     * @param nsdecls an IData containing the namespaces declared in context
     * @param partqname a QName refering to a part of a message
     * @return a qualified name
     */
    private String composePartName(IData nsdecls, QName partqname) {
        // Defaults to the bare local name when no declaration matches the part's namespace.
        String partname = partqname.getNCName();

        if (nsdecls!=null) {
            IDataCursor idc = nsdecls.getCursor();
            // The first declared prefix whose value equals the part namespace is used, so two
            // prefixes bound to the same namespace give whichever the cursor reaches first.
            if (idc.first()) {
                do {
                    String key = idc.getKey();
                    String value = (String)idc.getValue();

                    // A declaration with a null value throws here, because the cast value is
                    // dereferenced.
                    if (value.equals(partqname.getNamespace())) {
                        partname = key+":"+partqname.getNCName();
                        break;  //we found the name
                    }
                } while (idc.next());
            }
        }
        return partname;
    }

    private void buildReqHeaderFMC(NSField[] fields, FlowMap parentfm, String[] recordnames) throws Exception {
        String[] names = null;

        // The branch switch is "/" followed by the record names joined with no separator, for
        // example ["rec","sub"] gives "/recsub".
        StringBuffer recordname = new StringBuffer("/");
        // One extra slot holds the current field name; the same array is reused and overwritten
        // for each field, and the recursive call builds its own copy.
        names = new String [recordnames.length+1];
        for (int n=0; n<recordnames.length; n++) {
            names[n] = recordnames[n];
            recordname.append(recordnames[n]);
        }

        FlowBranch fb = FlowGenUtil.getFlowBranch(recordname.toString());
        FlowMap fm = FlowGenUtil.getFlowMap();
        // The $default child runs the copies when the switch value is present; the empty $null
        // child makes the branch do nothing when it is absent.
        fm.setName("$default");

        for (int i = 0; i < fields.length; i++) {

            FlowMapCopy fmc = null;
            names[recordnames.length] = fields[i].getName();
            fmc = getReqHeaderFMC( fields[i], names);

            if (fields[i] instanceof NSRecord) {
                // Nested records are handled first, so their branch is added to this map ahead of
                // this field's own copy.
                buildReqHeaderFMC( ((NSRecord)fields[i]).getFieldNodes(), fm, names);
            }

            fm.addNode(fmc);
        }

        fb.addNode(fm);

        FlowMap dummyfm = FlowGenUtil.getFlowMap();
        dummyfm.setName("$null");
        fb.addNode(dummyfm);

        parentfm.addNode(fb);
    }

    /**
     * Get the flow map copy for a request parameter.
     *
     * @param input the NSField representing the parameter that needs to be
     * copied
     *
     *      fromNames               toNames
     *      in0                 ->  request.in0
     *
     * @return new FlowMapCopy
     * @exception Exception not expected
     */

    public FlowMapCopy getReqParamFMC(NSField input) throws Exception {

        int type = input.getType();
        int dim = input.getDimensions();
        String param = input.getName();

        String fromNames[] = new String[] { param };
        int fromTypes[] = new int[] { type };
        int fromDims[] = new int[] { dim };
        // A type 4 field is a record reference and must be an NSRecordRef, since the cast throws
        // otherwise; its target name is passed so the source keeps its document type.
        NSName fromReferenceNames[] = new NSName[] {type == 4 ? ((NSRecordRef) input).getTargetName() : null};

        String toNames[] = new String[] { "request", param };
        // On the request side a record reference becomes a plain record (type 2) with no reference
        // name.
        int toTypes[] = new int[] { 2, type == 4 ? 2 : type };
        int toDims[] = new int[] { 0, dim };
        NSName toReferenceNames[] = new NSName[] { null, null };

        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                fromNames,
                fromTypes,
                fromDims,
                fromReferenceNames,
                toNames,
                toTypes,
                toDims,
                toReferenceNames);

        return fmc;

    }

    /**
     *
     * Get the flow map copy for a request header field.
     *
     * @param input the NSField representing the parameter that needs to be
     * copied
     * @param fromNames the path of the field in the pipeline
     *
     *      fromNames               toNames
     *      rec.in0             ->  soapHeaders.rec.in0
     *
     * @return new FlowMapCopy
     * @exception Exception not expected
     */

    public FlowMapCopy getReqHeaderFMC(NSField input,  String [] fromNames) throws Exception {
        int type = input.getType();
        int dim  = input.getDimensions();
        int size = fromNames.length;
        int fromTypes[] = new int[size];
        int fromDims [] = new int[size];
        String name     = input.getName();
        // The last matching position wins, so with ["a","x","a"] and name "a" the index is 2.
        int indexNameFnd = -1;
        for ( int i = 0 ; i< fromNames.length ; i++ ){
            if ( fromNames[i].equals(name)) {
                indexNameFnd = i;
            }
        }

        int sizeForTo = -1;
        if ( indexNameFnd != -1) {
            // The destination drops the path segments before the match and adds "soapHeaders" in
            // front; for fromNames ["rec","in0"] with name "in0" found at 1, sizeForTo is 3-1=2,
            // giving soapHeaders.in0.
            sizeForTo = (size + 1) - (indexNameFnd);
        }
        else
            sizeForTo = size + 1;

        int toTypes[] = new int[sizeForTo];
        int toDims [] = new int[sizeForTo];
        String [] toNames = new String [sizeForTo];
        toNames[0] = "soapHeaders";
        toTypes[0] = 2;
        toDims[0]  = 0;
        int counterForTo = 1;
        for (int i=0; i<size - 1 ; i++ ){
            fromTypes[i] = 2;
            fromDims[i] = 0;
            // With indexNameFnd at -1 every intermediate segment is kept; otherwise only those at
            // or after the match.
            if ( i >= indexNameFnd ) {
                toTypes[counterForTo] = 2;
                toDims[counterForTo] = 0;
                toNames[counterForTo] = fromNames[i];
                counterForTo++;
            }
        }
        // The last path segment carries the field's own type and dimensions; all earlier segments
        // are plain records.
        fromTypes[size - 1] = type;
        fromDims[size - 1] = dim;
        toTypes[counterForTo] = type;
        toDims[counterForTo] = dim;
        toNames[counterForTo] = fromNames[size - 1];

        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                fromNames,
                fromTypes,
                fromDims,
                toNames,
                toTypes,
                toDims);

        return fmc;
    }

    /**
     *
     * Method getting the FMC for the Response Header fields
     * @param output the NSField representing the output parameter
     * @param toNames fields names
     * @return FlowMapCopy
     * @throws Exception Exception
     */
    public FlowMapCopy getRespHeaderFMC(NSField output,  String [] toNames) throws Exception {
        int type = output.getType();
        int dim  = output.getDimensions();
        int size = toNames.length;
        int toTypes[] = new int[size];
        int toDims [] = new int[size];
        String name     = output.getName();
        int indexNameFnd = -1;
        for ( int i = 0 ; i< toNames.length ; i++ ){
            if ( toNames[i].equals(name)) {
                indexNameFnd = i;
            }
        }

        int sizeForFrom = -1;
        if ( indexNameFnd != -1) {
            // Two leading segments ("response", "soapHeaders") are added, so the source path is
            // two longer than the kept part of toNames.
            sizeForFrom = (size + 2) - (indexNameFnd);
        }
        else
            sizeForFrom = size + 2;

        int fromTypes[] = new int[sizeForFrom];
        int fromDims [] = new int[sizeForFrom];
        String [] fromNames = new String [sizeForFrom];
        fromNames[0] = "response";
        fromTypes[0] = 2;
        fromDims[0]  = 0;
        fromNames[1] = "soapHeaders";
        fromTypes[1] = 2;
        fromDims[1]  = 0;
        int counterForTo = 2;
        for (int i=0; i<size - 1 ; i++ ){
            // Intermediate segments of the destination path are plain records.
            toTypes[i] = 2;
            toDims[i] = 0;
            if ( i >= indexNameFnd ) {
                fromTypes[counterForTo] = 2;
                fromDims[counterForTo] = 0;
                fromNames[counterForTo] = toNames[i];
                counterForTo++;
            }
        }
        toTypes[size - 1] = type;
        toDims[size - 1] = dim;
        fromTypes[counterForTo] = type;
        fromDims[counterForTo] = dim;
        // A prefix such as "tns:" is stripped from the last segment on the response side, so
        // "tns:out" is read as response.soapHeaders.out but written back to the prefixed name.
        fromNames[counterForTo] = toNames[size - 1].indexOf(":")> -1?
                        toNames[size - 1].substring(toNames[size - 1].indexOf(":")+1): toNames[size - 1];

        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                fromNames,
                fromTypes,
                fromDims,
                toNames,
                toTypes,
                toDims);
        return fmc;
    }

    /**
     * Get the output map for the <code>SOAPClient</code>.
     *
     * @return the mapping flow element.
     * @exception Exception if there is an exception creating the flow element.
     */
    public FlowElement bldOutSoapClientMap() throws Exception {

        FlowMap fm = null;
        // The body output signature is mapped from response fields, not fault data, and the map
        // gets no name.
        fm = bldOutSoapClientFinalMap(_fm.getOutput(), _tgtOutputSig, null, false);

        return fm;
    }

    /**
     * Get the output map for the <code>SOAPClient</code>.
     *
     * @param sig the signature whose message names the record.
     * @param record the record whose fields are mapped.
     * @param label the name of the map.
     * @param fault whether the fields are mapped from a fault.
     * @return the mapping flow element.
     * @exception Exception if there is an exception creating the flow element.
     */
    public FlowMap bldOutSoapClientFinalMap(Signature sig, NSRecord record, String label, boolean fault) throws Exception {

        FlowMap fm = FlowGenUtil.getFlowMap();

        String recordname="";
        if (sig != null) {

            com.wm.lang.wsdl.Message msg = sig.getMessage();
            if (msg != null) {

                QName qn = msg.getQName();
                     if (qn != null) {

                         Name localname = qn.getLocalName();
                         if (localname != null) {

                             recordname = localname.toString();
                         }
                     }
            }
        }

        if ( record != null ) {
            NSField[] outSigFields = record.getFieldNodes();

            String[] parts = new String[0];   //Empty array is used if no parts found

            // This reads _fm.getOutput() even for a fault, and throws when the model has no output
            // signature while a record is given.
            ExtendedElement soapbody = _fm.getOutput().getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "body"));
            if (soapbody == null) {
                //retry with SOAP 1.2
                soapbody = _fm.getOutput().getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap12/", "body"));
            }

            if (soapbody != null) {
                ExtendedAttribute partsattr = soapbody.getExtAttr( QName.create(null, "parts"));
                if (partsattr != null) {
                    String partsvalue = partsattr.getValue();
                    parts = partsvalue.split("[ ,]");   //The list of parts can be separated by either a space or comma or both
                }
            }

            if (sig!=null){
                com.wm.lang.wsdl.Message msg = sig.getMessage();
                if (msg != null){
                    for (int p=0; p<parts.length; p++) {
                        Part onepart = msg.getPart(parts[p]);
                        if (onepart!=null) {
                            if ((onepart.getElement()!=null) || (onepart.getType()!=null)) {
                                parts[p] = composePartName(_fm.getOutputNSDecls(), (onepart.getElement()!=null)?onepart.getElement():onepart.getType());
                            }
                        }
                    }
                }
            }

            if ( outSigFields != null ) {

                FlowMapDelete fmDelete = null;
                for ( int i = 0; i < outSigFields.length; i++ ) {

                    // As on the input side, an empty parts list maps every field and a non-empty
                    // one maps only the matching fields.
                    boolean partfound = true;
                    for (int ii=0; ii<parts.length; ii++) {
                        partfound = false;
                        if (outSigFields[i].getName().equals(parts[ii])) {
                            partfound = true;
                            break;
                        }
                    }

                    if (partfound) {
                        FlowMapCopy fmc = null;
                        if(fault){
                            fmc = getFaultParamFMC(outSigFields[i], recordname);
                        }else{
                            fmc = getRespParamFMC(outSigFields[i] );
                            // A single "response" delete is added once after all mapped fields,
                            // so every copy runs before it.
                            fmDelete = FlowGenUtil.getFlowMapDelete("response", 2, 0);
                        }

                        if ( fmc != null ) {
                            fm.addNode(fmc);
                        }
                    }
                }

                if(fmDelete != null){
                    fm.addNode(fmDelete);
                }
            }
        }


        /*
         * Delete business data.
         */

        FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("soapBody", 2, 0);
        FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("address", 1, 0);
        FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete("header", 2, 0);
        FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete("soapStatus", 1, 0);
        FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete("soapData", 3, 0);
        FlowMapDelete fmd5 = FlowGenUtil.getFlowMapDelete("SOAP-FAULT", 2, 0);
        FlowMapDelete fmd6 = FlowGenUtil.getFlowMapDelete("soapAction", 1, 0);
        // When no message name was found recordname is empty, so this deletes a path whose first
        // segment is empty.
        FlowMapDelete fmd8 = FlowGenUtil.getFlowMapDelete(new String[] {recordname, "auth"}, new int[] {2, 2}, new int[] {0, 0});
        FlowMapDelete fmd9 = FlowGenUtil.getFlowMapDelete("soapResponseData", 3, 0);
        FlowMapDelete fmd10 = FlowGenUtil.getFlowMapDelete("wsdName", 1, 0);
        FlowMapDelete fmd11 = FlowGenUtil.getFlowMapDelete("wsdOperationName", 1, 0);
        FlowMapDelete fmd12 = FlowGenUtil.getFlowMapDelete("wsdBinderName", 1, 0);

        fm.addNode(fmd0);
        fm.addNode(fmd1);
        fm.addNode(fmd2);
        fm.addNode(fmd3);
        fm.addNode(fmd4);
        fm.addNode(fmd5);
        fm.addNode(fmd6);
        fm.addNode(fmd8);
        fm.addNode(fmd9);
        fm.addNode(fmd10);
        fm.addNode(fmd11);
        fm.addNode(fmd12);

        // Set last; a null label leaves the map unnamed.
        fm.setName(label);

        return fm;
    }

    /**
     *
     * @param output the NSField representing the output parameter
     * @return FlowMapCopy.
     * @throws Exception Exception.
     */
    public FlowMapCopy getRespParamFMC(NSField output) throws Exception {

        String param = output.getName();
        int type = output.getType();
        int dim = output.getDimensions();

        String fromNames[] = new String[] { "response", param };
        // A record reference is read from the response as a plain record and written back with its
        // reference name, the reverse of the request copy.
        int fromTypes[] = new int[] { 2, type == 4 ? 2 : type };
        int fromDims[] = new int[] { 0, dim };
        NSName fromReferenceNames[] = new NSName[] { null, null };

        String toNames[] = new String[] { param };
        int toTypes[] = new int[] { type };
        int toDims[] = new int[] { dim };
        NSName toReferenceNames[] = new NSName[] { type == 4 ? ((NSRecordRef) output).getTargetName() : null};

        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                fromNames,
                fromTypes,
                fromDims,
                fromReferenceNames,
                toNames,
                toTypes,
                toDims,
                toReferenceNames);

        return fmc;

    }

    /**
     *
     * @param output the NSField representing the output parameter
     * @param recordname name of the fault message record
     * @return FlowMapCopy.
     * @throws Exception Exception.
     */
    public FlowMapCopy getFaultParamFMC(NSField output, String recordname) throws Exception {

        String param = output.getName();
        int type = output.getType();
        int dim = output.getDimensions();

        // Fault values are read from soapBody under the fault message record name and copied to a
        // top-level record of the same name.
        String fromNames[] = new String[] { "soapBody", recordname, param };
        int fromTypes[] = new int[] { 2, 2, type };
        int fromDims[] = new int[] { 0, 0, dim };

        String toNames[] = new String[] { recordname, param };
        int toTypes[] = new int[] { 2, type };
        int toDims[] = new int[] { 0, dim };

        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(
                fromNames,
                fromTypes,
                fromDims,
                toNames,
                toTypes,
                toDims);

        return fmc;
    }

    /**
     * Setup the flow map for the SoapClient's service input.
     *
     * @return the SoapClient flow map.
     * @exception Exception if there is an exception creating the FlowMap.
     */

    public FlowMap getSoapClientInputFM() throws Exception {

        FlowMap fm = FlowGenUtil.getFlowMap();

        QName ns = QName.create( null, "namespace");
        // Throws when the binding has no operation info for this operation name, because obi is
        // used without a check.
        OperationBindingInfo obi = this._binding.getOperationInfo( this._fm.getName());

        com.wm.lang.wsdl.Signature input = obi.getInput();
        com.wm.lang.wsdl.ExtendedElement ee = null;
        com.wm.lang.wsdl.ExtendedAttribute ea = null;
        String namespace = null;
        String localName = _fm.getName();
        String soapAction = BuilderUtil.getSoapAction(_binding, _fm);

        if( input != null ) {

            ee = input.getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "body"));

            if (ee == null) {
                //retry with SOAP 1.2
                ee = input.getExtendedElement( QName.create( "http://schemas.xmlsoap.org/wsdl/soap12/", "body"));
            }
        }

        if ( ee != null ) {

            ea = ee.getExtAttr( ns );
        }

        if ( ea != null ) {

            namespace = ea.getValue();
        }


        /*
         * Setup flow map set 1
         */

        FlowMapSet ms1=null;
        // The method namespace is set only when soap:body has a namespace attribute; the local
        // name is always set.
        if (namespace != null)
            ms1 = getMethNSNameFMS(namespace);

        /*
         * Setup flow map set 2
         */

        FlowMapSet ms2 = getMethLocalNameFMS(localName);

            // The target signature values computed here are added to the map below when
            // present, so the soapClient input carries targetInputSignature and
            // targetOutputSignature.
            FlowMapSet ms3=null;
            if ( this._tgtInputSig != null ) {
                    String recordIn = this._tgtInputSig.getNSName().toString();
                ms3 = FlowGenUtil.getFlowMapSet("targetInputSignature", 1, 0, recordIn);
        }

            FlowMapSet ms4 = null;
            if ( this._tgtOutputSig != null ) {
                       String recordOut = this._tgtOutputSig.getNSName().toString();
                ms4 = FlowGenUtil.getFlowMapSet("targetOutputSignature", 1, 0, recordOut);
        }

            FlowMapSet ms5 = null;
            if ( soapAction != null ) {
                    ms5 = FlowGenUtil.getFlowMapSet("soapAction", 1, 0, soapAction);
        }

        /*
                 * Add the flow map sets to the map
                 */

        // Add the method namespace into the flow map
        if(ms1 != null)
            fm.addNode(ms1);

        // Add the localName into the flow map

        fm.addNode(ms2);

        if(ms3 != null)
            fm.addNode(ms3);

        if(ms4 != null)
            fm.addNode(ms4);

        if(ms5 != null)
            fm.addNode(ms5);

        return fm;
    }

    /**
     * Setup the flow map for the SoapClient's service output.
     *
     * @return the SoapClient flow map.
     * @exception Exception if there is an exception creating the FlowMap.
     */

    public FlowMap getSoapClientOutputFM() throws Exception {

        FlowMap fm = FlowGenUtil.getFlowMap();

        FlowMapCopy fmc0 = null;
        FlowMapCopy fmc1 = null;
        FlowMapCopy fmc2 = null;
        FlowMapCopy fmc3 = null;

        // Transport headers and status are copied into transportInfo only for descriptors at
        // version 8.2 or later; older descriptors get only the deletes.
        if (this._wsdVersion.compareTo(NSWSDescriptor.Version._8_2) >= 0) {
            String[] fromNames = null;
            String[] toNames = null;
            int[] types = null;
            int[] dims = null;

            fromNames = new String[] {"header", "requestLines"};
            toNames = new String[] {"transportInfo", "requestHeaders"};
            types = new int[] {2, 2};
            dims = new int[] {0, 0};
            // The same types and dims arrays are passed as both source and target and are changed
            // below, so each copy is built before the next change and must not keep a reference to
            // the arrays.
            fmc0 = FlowGenUtil.getFlowMapCopy(fromNames, types, dims, toNames, types, dims);
            fromNames[1] = "lines";
            toNames[1] = "responseHeaders";
            fmc1 = FlowGenUtil.getFlowMapCopy(fromNames, types, dims, toNames, types, dims);

            fromNames[1] = "status";
            toNames[1] = "status";
            // status and statusMessage are strings (type 1); the header line lists above are
            // records.
            types[1] = 1;
            fmc2 = FlowGenUtil.getFlowMapCopy(fromNames, types, dims, toNames, types, dims);
            fromNames[1] = "statusMessage";
            toNames[1] = "statusMessage";
            fmc3 = FlowGenUtil.getFlowMapCopy(fromNames, types, dims, toNames, types, dims);
        }

        /*
         * Delete business data.
         */


        FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("targetInputSignature", 1, 0);
        FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("targetOutputSignature", 1, 0);
        FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete("request", 2, 0);
        FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete("soapAction", 1, 0);
        FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete("method", 2, 0);
        FlowMapDelete fmd5 = FlowGenUtil.getFlowMapDelete("soapProtocol", 1, 0);
        FlowMapDelete fmd6 = FlowGenUtil.getFlowMapDelete("encoding", 1, 0);
        // header is deleted only after the copies out of it, which are added first in this map.
        FlowMapDelete fmd7 = FlowGenUtil.getFlowMapDelete("header", 2, 0);

        if (this._wsdVersion.compareTo(NSWSDescriptor.Version._8_2) >= 0) {
            fm.addNode(fmc0);
            fm.addNode(fmc1);
            fm.addNode(fmc2);
            fm.addNode(fmc3);
        }
        fm.addNode(fmd0);
        fm.addNode(fmd1);
        fm.addNode(fmd2);
        fm.addNode(fmd3);
        fm.addNode(fmd4);
        fm.addNode(fmd5);
        fm.addNode(fmd6);
        fm.addNode(fmd7);

        return fm;
    }

    /**
     * Setup FlowMapSet, targeting the Namespace that method resides in
     *
     * @param value Namespace that method resides in
     * @return the FlowMapSet which sets Namespace that method resides in
     * @exception Exception if there is an exception creating the FlowMap.
     */
    public FlowMapSet getMethNSNameFMS(String value) throws Exception {

        String[] names = new String[] { "method", "namespaceName" };
        int[] types = new int[] { 2, 1 };
        int[] dims = new int[] { 0, 0 };

        FlowMapSet fms = FlowGenUtil.getFlowMapSet(names, types, dims, value);

        return fms;
    }

    /**
    * Setup FlowMapSet, targeting the local name of the method
    *
    * @param value local name of the method
    * @return the FlowMapSet, which sets local name of the method
    * @exception Exception if there is an exception creating the FlowMap.
    */
    public FlowMapSet getMethLocalNameFMS(String value) throws Exception {

    String[] names = new String[] { "method", "localName" };
        int[] types = new int[] { 2, 1 };
        int[] dims = new int[] { 0, 0 };

        FlowMapSet fms = FlowGenUtil.getFlowMapSet(names, types, dims, value);

        return fms;
    }

    /**
     * Does nothing.
     */
    public void test(String newName, String sourceName) throws Exception {

    }

}
