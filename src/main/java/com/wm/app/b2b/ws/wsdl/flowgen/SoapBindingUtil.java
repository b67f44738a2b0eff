package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Signature;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 *  The SoapBindingUtil provides nodes of the service flow
 *  that are used for the service wrapper generation.
 *  The SoapBindingUtil is associated with a SoapBindingIFC,
 *  in order to access the flow model from it.
 */
public class SoapBindingUtil implements FlowGenKeys
{
    SoapBindingIFC _sb;
    FlowModel _fm;

    ResourceBundle _wsdlResources;
    NSWSDescriptor.Version _wsdVersion;



    public SoapBindingUtil( SoapBindingIFC sb,
    					    ResourceBundle wsdlResources,
                            NSWSDescriptor.Version wsdVersion ) throws Exception
    {
        _sb = sb;
        _fm = sb.getFlowModel();
        _wsdlResources = wsdlResources;
        _wsdVersion = wsdVersion;
    }
    
    /**
     * The branch switches on /soapStatus: the binding supplies the no-fault sequence, and the
     * fault sequence is the $default fallback.
     */
    public FlowBranch bldStatusBranch() throws Exception
    {
        FlowBranch fb = FlowGenUtil.getFlowBranch( "/soapStatus" );
        fb.addNode( _sb.bldNoFaultSeq() );
        fb.addNode( bldFaultSeq() );
        return fb;
    }
    
    public FlowElement bldFaultSeq() throws Exception
    {
        FlowSequence fs = FlowGenUtil.getFlowSequence( "FAILURE" );
        // setting the label to $default
        fs.setName( "$default" );
        fs.setComment( _wsdlResources.getString("1") );

        // Build the final mapping to the ouput signature
        FlowMap fm = bldOutSoapMsgFinalMap( null, null, null, false );
        fs.addNode( fm );

        // Descriptors older than 8.2 copy the whole SOAP-ENV:Fault under SOAP-FAULT, choosing
        // Fault_1_2 or Fault_1_1 by SOAP version; newer ones copy response/fault to a top-level
        // fault.
        if (_wsdVersion.ordinal() < NSWSDescriptor.Version._8_2.ordinal())
        {
	        // Do a direct copy of the entire fault element to the
	        // service signature.
	        String[] toNames = null;
	        String soapprotocol = getSOAPProtocol();
	        // Any protocol other than the SOAP 1.2 binding namespace, including null, is treated
	        // as SOAP 1.1.
	        if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)) {
	        	toNames = new String [] {"SOAP-FAULT", "Fault_1_2"};
	        } else {
	        	toNames = new String [] {"SOAP-FAULT", "Fault_1_1"};
	        }
	        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy
	            ( new String [] {"response",
	                             "SOAP-ENV:Fault"},
	              new int [] {2,
	                          2},
	              new int [] {0, 0},
	              toNames,
	              new int [] {2, 2},
	              new int [] {0, 0} );
	        fm.addNode( fmc );
	        
	        // remove this data from the pipeline
	        FlowMapDelete fmDelete = FlowGenUtil.getFlowMapDelete( 
	            new String [] {"response",
	                             "SOAP-ENV:Fault"},
	              new int [] {2,
	                          2},
	              new int [] {0, 0});
	        fm.addNode( fmDelete );
        }
        else
        {
	        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy
	            ( new String [] {"response",
		                         "fault"},
		          new int [] {2,
		                  2},
		          new int [] {0, 0},
		          new String [] {"fault"},
		          new int [] {2},
		          new int [] {0} );
		    fm.addNode( fmc );

		    FlowMapDelete fmDelete = FlowGenUtil.getFlowMapDelete( 
	            "response",
	            2,
	            0);
		    fm.addNode( fmDelete );
        }

        return fs;
    }
    
    /**
     * Returns null unless the binding interface is a BindingBuilder, which every caller then
     * handles as SOAP 1.1.
     */
    private String getSOAPProtocol() 
	{ 
    	String soapprotocol = null;
    	if(_sb instanceof BindingBuilder) {
        	soapprotocol = ((BindingBuilder)_sb).getBinding().getSOAPProtocolVersion();
        }
        
        return soapprotocol;
	}
    

    /**
     * bldGetBodyEntriesInvk- providing the invoke service node responsible
     * for getting all the body entries of the SOAP message to be parsed
     * and mapped to the NS record for the output signature of the operation
     *
     * @return FlowInvoke representing the pub.soap.utils:getBodyEntries
     */
    public FlowInvoke bldGetBodyEntriesInvk() throws Exception
    {
        FlowInvoke fi =
              FlowGenUtil.getFlowInvoke( "pub.soap.utils:getBodyEntries" );

        fi.setInputMap( getGetBodyEntriesInputFM() );
        fi.setOutputMap( getGetBodyEntriesOutputFM() );
        return fi;
    }

    /**
     * bldDocToRecInvk - providing the invoke service node responsible
     * for transforming a DOM element of the node parsed from the
     * SOAP message to the NS record representing the output signature
     * of the operation.
     *
     * @return FlowInvoke representing the pub.xml:xmlNodeToDocument
     */
    public FlowInvoke bldDocToRecInvk() throws Exception
    {
        FlowInvoke fi =
              FlowGenUtil.getFlowInvoke( "pub.xml:xmlNodeToDocument" );
        fi.setInputMap( getDocToRecInputFM() );
        fi.setOutputMap( getDocToRecOutputFM() );
        return fi;
    }

    /**
     * getGetBodyEntriesInputFM - providing a FlowMap for the input of the
     * service responsible for getting all the body entries of the
     * SOAP message to be parsed and mapped to the NS record to represent
     * the output signature of the SOAP operation.
     *
     * @return FlowMap representing the mapping of the input of the service
     * pub.soap.utils:getBodyEntries
     */
    public FlowMap getGetBodyEntriesInputFM() throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();
        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy
              ( "soapResponseData", 3,
                0,
                "soapData", 3,
                0 );
        fm.addNode( fmc );
        return fm;
    }

    /**
     * getGetBodyEntriesOutputFM - providing a FlowMap for the output of the
     * service responsible for getting all the body entries of the
     * SOAP message to be parsed and mapped to the NS record to represent
     * the output signature of the SOAP operation.
     *
     * @return FlowMap representing the mapping of the output of the service
     * pub.soap.utils:getBodyEntries
     */
    public FlowMap getGetBodyEntriesOutputFM() throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();
        FlowMapDelete fmd0 =
              FlowGenUtil.getFlowMapDelete( "address", 1,
                                  0);
        FlowMapDelete fmd1 =
              FlowGenUtil.getFlowMapDelete( "soapData", 3,
                                  0 );
        fm.addNode( fmd0 );
        fm.addNode( fmd1 );
        return fm;
    }

    /**
     * getDocToRecInputFM - provides a FlowMap for the input of the service
     * responsible for transforming a DOM element of the node parsed from the
     * SOAP message to the NS record representing the output signature
     * of the operation.
     *
     * @return FlowMap representing the mapping of the input of the service
     * pub.xml:xmlNodeToDocument
     */
    public FlowMap getDocToRecInputFM() throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();
        // The SOAP-ENV and default prefixes are written into the model's shared fault
        // declarations, creating them if absent, so they persist for every later reader of
        // getFaultNSDecls.
        IData nsDecls = _fm.getFaultNSDecls();
        if (nsDecls == null)
        {
            _fm.setFaultNSDecls(IDataFactory.create());
            nsDecls = _fm.getFaultNSDecls();
        }
        IDataCursor nsDeclsCursor = nsDecls.getCursor();
        String soapNS = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapProtocol = getSOAPProtocol();
        // The SOAP-ENV prefix must match the envelope namespace of the binding's SOAP version, or
        // node-to-document conversion will not resolve the fault elements.
        if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapProtocol)) {
        	soapNS = "http://www.w3.org/2003/05/soap-envelope";
        }
        IDataUtil.put(nsDeclsCursor, "SOAP-ENV", soapNS);
        IDataUtil.put(nsDeclsCursor, SoapConstants.WEBM_DEFAULT_PREFIX_STRING, SoapConstants.WEBM_SOAP_NS);
        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy
              ( "bodyEntries", 3,
                1,
                "node", 3,
                0 );
        // only the first body entry is mapped to the node
        fmc.setMapFrom("/bodyEntries[0];3;1");
        
        fm.addNode( fmc );
        nsDeclsCursor.destroy();
        // nsDecls is always non-null at this point, so the set step is always added.
        if ( nsDecls != null )
        {
            FlowMapSet ms =
                  FlowGenUtil.getFlowMapSet( "nsDecls", 2, 0, nsDecls );
            fm.addNode( ms );
        }
        return fm;
    }

    /**
     * getDocToRecOutputFM - provides a FlowMap for the output of the service
     * responsible for transforming a DOM element of the node parsed from the
     * SOAP message to the NS record representing the output signature
     * of the operation.
     *
     * @return FlowMap representing the mapping of the ouput of the service
     * pub.xml:xmlNodeToDocument
     */
    public FlowMap getDocToRecOutputFM() throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();
        
        String[] toNames = null;
        String soapprotocol = getSOAPProtocol();
        if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)) {
        	toNames = new String [] {"SOAP-FAULT", "Fault_1_2"};
        } else {
        	toNames = new String [] {"SOAP-FAULT", "Fault_1_1"};
        }
        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy
              ( new String [] {"document"},
                new int [] {2},
                new int [] {0},
                toNames,
                new int [] {2, 2},
                new int [] {0, 0} );

        FlowMapDelete fmd0 =
              FlowGenUtil.getFlowMapDelete( "node", 3, 0 );
        FlowMapDelete fmd1 =
              FlowGenUtil.getFlowMapDelete( "body", 3, 0 );
        FlowMapDelete fmd2 =
              FlowGenUtil.getFlowMapDelete( "document", 2, 0 );
        FlowMapDelete fmd3 =
              FlowGenUtil.getFlowMapDelete( "bodyEntries", 3, 1 );
        FlowMapDelete fmd4 =
              FlowGenUtil.getFlowMapDelete( "nsDecls", 2, 0 );
        // The copy must precede the deletes, since it reads document, which fmd2 removes.
        fm.addNode( fmc );
        fm.addNode( fmd0 );
        fm.addNode( fmd1 );
        fm.addNode( fmd2 );
        fm.addNode( fmd3 );
        fm.addNode( fmd4 );
        return fm;
    }

    public FlowMap bldOutSoapMsgFinalMap( Signature sig, NSRecord record,
                                          String label, boolean fault )
          throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();

	// Stays empty when the signature, message, QName or local name is missing; the auth delete
	// below then uses an empty first path segment.
	String recordname = "";
	if(sig!=null)
	{
	    Message msg = sig.getMessage();
	    if(msg!=null)
	    {
		QName qn = msg.getQName();
		if(qn!=null)
		{
		    Name localname = qn.getLocalName();
		    if(localname!=null)
			recordname = localname.toString();
		}
	    }
	}

        if ( record != null )
        {
            NSField[] outSigFields = record.getFieldNodes();

            for ( int i = 0; i < outSigFields.length; i++ )
            {
                FlowMapCopy fmc = null;
                if(fault)
                {
		    // For a fault whose record holds exactly one nested record, that record's children are
		    // mapped instead. The loop bound was taken from the outer array length (1), so only
		    // the first child is copied.
		    if((outSigFields.length==1) && (outSigFields[0] instanceof NSRecord))
		    {
			NSRecord temp = (NSRecord)outSigFields[0];
			outSigFields = temp.getFieldNodes();
		    }
		    if(outSigFields!=null && outSigFields.length>0)
		        fmc = getFaultParamFMC(outSigFields[i], recordname);
		}
		else
		    fmc = getRespParamFMC(outSigFields[i]);
                if(fmc!=null)
                    fm.addNode( fmc );
            }
        }

        // Set the soapProtocol element of the service signature.
        if (_wsdVersion.ordinal() < NSWSDescriptor.Version._8_2.ordinal())
		{
	        FlowMapSet soapProtocolSet = null;
	        if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(getSOAPProtocol())) {
	        	soapProtocolSet = FlowGenUtil.getFlowMapSet
			        (new String[] {"SOAP-FAULT", "soapProtocol"},
		             	 new int[] {2, 1},
		             	 new int[] {0,0},
		             	 "SOAP 1.2 Protocol");
	        } else {
	        	soapProtocolSet = FlowGenUtil.getFlowMapSet
		        (new String[] {"SOAP-FAULT", "soapProtocol"},
	             	 new int[] {2, 1},
	             	 new int[] {0,0},
	             	 "SOAP 1.1 Protocol");
	        }
	        fm.addNode( soapProtocolSet );
		}

        FlowMapDelete fmd0 =
              FlowGenUtil.getFlowMapDelete( "soapBody", 2, 0 );
        FlowMapDelete fmd1 =
              FlowGenUtil.getFlowMapDelete( "address", 1, 0 );
        
        FlowMapDelete fmd3 =
              FlowGenUtil.getFlowMapDelete( "soapStatus", 1, 0 );
        FlowMapDelete fmd4 =
              FlowGenUtil.getFlowMapDelete( "soapData",
                              3, 0 );
        FlowMapDelete fmd6 =
              FlowGenUtil.getFlowMapDelete( "soapAction", 1, 0);
        
		FlowMapDelete fmd8 =
		      FlowGenUtil.getFlowMapDelete
		      (new String[] {recordname, "auth"},
			   new int[] {2, 2}, new int[] {0, 0});
              
        FlowMapDelete fmd9 = 
        	 FlowGenUtil.getFlowMapDelete("soapResponseData", 3, 0);	

        // Remove these fields from the pipeline.
        FlowMapDelete fmd10 =
              FlowGenUtil.getFlowMapDelete( "wsdName", 1, 0 );
        FlowMapDelete fmd11 =
              FlowGenUtil.getFlowMapDelete( "wsdOperationName", 1, 0 );
        FlowMapDelete fmd12 =
              FlowGenUtil.getFlowMapDelete( "wsdBinderName", 1, 0 );  

        fm.addNode( fmd0 );
        fm.addNode( fmd1 );
        fm.addNode( fmd3 );
        fm.addNode( fmd4 );
        fm.addNode( fmd6 );
        fm.addNode( fmd8 );
        fm.addNode( fmd9 );
        fm.addNode( fmd10 );
        fm.addNode( fmd11 );
        fm.addNode( fmd12 );
        
        // A null label leaves the map unnamed, as in the fault sequence.
        fm.setName( label );

        return fm;
    }

    /**
     * Copies soapBody/param to a top-level param, keeping the field's type and dimensions on both
     * sides.
     */
    public FlowMapCopy getRespParamFMC( NSField output ) throws Exception
    {
        String param = output.getName();
        int type = output.getType();
        int dim = output.getDimensions();
        
        String[] fromNames = new String[] {"soapBody", param};
        int[] fromTypes = new int[] {2, type};
        int[] fromDims = new int[] {0, dim};
        String[] toNames = new String[] {param};
        int[] toTypes = new int[] {type};
        int[] toDims = new int[] {dim};
        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes,
                                                     fromDims,
                                                     toNames, toTypes, toDims);
        return fmc;
    }

    /**
     * SOAP 1.2 faults read from SOAP-ENV:Detail, SOAP 1.1 from detail; the value lands at
     * recordname/param in the pipeline.
     */
    public FlowMapCopy getFaultParamFMC( NSField output, String recordname )
          throws Exception
    {
        String param = output.getName();
        int type = output.getType();
        int dim = output.getDimensions();
        
    	FlowMapSet mapset = null;
    	String soapprotocol = getSOAPProtocol();
    	String[] fromNames = null;
    	if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)) {
    		fromNames = new String[] {"SOAP-FAULT", "Fault_1_2",
                    "SOAP-ENV:Detail", recordname, param};
    	} else {
    		fromNames = new String[] {"SOAP-FAULT", "Fault_1_1",
                    "detail", recordname, param};
    	}
    	int[] fromTypes = new int[] {2, 2,
                                2, 2, type};
        int[] fromDims = new int[] {0, 0, 0, 0, dim};
        String[] toNames = new String[] {recordname, param};
        int[] toTypes = new int[] {2, type};
        int[] toDims = new int[] {0, dim};
        FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes,
                                                     fromDims,
                                                     toNames, toTypes, toDims);
        fmc.addNode(mapset);
        return fmc;
    }

    /**
     * True if any field, at any depth through records and record references, is not itself a
     * record; records holding only empty records give false.
     */
    public static boolean fieldsExist( NSField[] fields )
    {
        return fieldsExist( fields, new ArrayList<NSField>() );
    }

    private static boolean fieldsExist( NSField[] fields, List<NSField> alreadyVisitedRecordNames )
    {
        for ( int i = 0; i < fields.length; i++ )
        {
            if ( !( fields[i] instanceof NSRecord ) &&
                 !( fields[i] instanceof NSRecordRef ) )
                return true;
           
            NSRecord record = null;
            if ( fields[i] instanceof NSRecordRef )
            {
                record = ( (NSRecordRef)fields[i] ).getNSRecord();
            }
            else
            {
                record = (NSRecord)fields[i];
            }   
            // Each record is descended into once, which keeps self-referencing record references
            // from recursing forever.
            if ( !alreadyVisitedRecordNames.contains( record ) )
            {
                alreadyVisitedRecordNames.add( record );
                if ( fieldsExist( record.getFieldNodes(), alreadyVisitedRecordNames ) )
                    return true;
            }        
        }       

        return false;
    }

}
