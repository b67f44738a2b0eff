package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.Builder;
import com.wm.app.b2b.ws.wsdl.BuilderUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.app.b2b.ws.wsdl.resources.FlowBuilderMessageBundle;
import com.wm.data.IData;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.Signature;

/**
 * Builds the flow sequence for an HTTP GET (type 2) or HTTP POST (type 3) binding operation: build
 * the URL, send the request, then split a response into MIME parts and map each part to the output
 * signature.
 */
public class HTTPBindingBuilder extends BindingBuilder
{
    // Data Members
    Builder _build;
    /**
     * Set only by createSeq; the build methods read it, so createSeq must run before bldOuterSeq
     * or getHttpInputFM.
     */
    boolean _isXMLPost = false;

    public HTTPBindingBuilder(FlowModel fm, Binding binding, int type, Builder build, NSWSDescriptor.Version wsdVersion, boolean enableCompatibility)
			throws Exception
    {
	// set the flow model, binding, type, and target signatures
	super(type, fm, binding, wsdVersion, enableCompatibility);

	// save the invoking builder for errors and warnings
	_build = build;
    } // HTTP Binding Builder - Constructor

    /*
     *  METHOD
     *         createSeq
     *
     *  DESCRIPTION
     *         Create the HTTP sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         HTTP sequence
     */
    @Override
    public FlowSequence createSeq()
				throws Exception
    {
	// Returns null after registering an error when the input cannot be used; for a type other than
	// 2 or 3, no checks are made and the name is set to null.
	FlowSequence fs;
	String label = null;
	
	// validate the inputs and set the label (2 = HTTP GET, 3 = HTTP POST)
	if (getType() == 2)
	{
	    // validate the inputs
	    label = "HTTP_GET";
	    // 1 and 2 are the two input types this builder rejects; any other value is accepted for
	    // GET.
	    int type = BuilderUtil.getInputType(_binding, _fm);
	    if (type == 1)
	    {
		_build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_URL_REPLACE_INPT);
		// A null return tells the caller the sequence could not be built; the error is already on
		// the builder, so the caller must check for null rather than expect an exception.
		return null;
	    }
	    else if (type == 2)
	    {
		_build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_UNKWN_INPT);
		return null;
	    }
	}
	else if (getType() == 3)
	{
	    // validate the inputs
	    label = "HTTP_POST";
	    // A null, or a media type not matched below, stops the build with an error; matching is
	    // exact and case-sensitive, so a value with parameters such as a charset is rejected.
	    String type = null;

	    // get the input mime type
	    type = BuilderUtil.getInputMimeType(_binding, _fm, _build);
	    // verify that an input type could be derived
	    if (type == null)
	    {
		_build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_NO_INPUT_TYPE);
		return null;
	    }
	    // Only these three types set the XML payload path, which also forces a Content-Type header
	    // of "text/xml" in getHttpInputFM, even for text/plain.
	    if ( (type.equals("text/xml")) || (type.equals("application/xml")) || (type.equals("text/plain")) )
	    {
		// text/plain is posted the same way as XML
		_isXMLPost = true;
	    }
	    else if (type.equals("application/x-www-form-urlencoded"))
	    {
		// no addition needed here
		_isXMLPost = false;
	    }
	    else // Don't Recognize The Input Type
	    {
		_build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_UNKWN_INPT);
		return null;
	    }
	}

	// Get The Outer Sequence Using The Entire Sequence Minus The Label
	fs = bldOuterSeq();

	// return the HTTP flow sequence
	fs.setName(label);
	return (fs);
    } // HTTP Binding Builder - Create Sequence

    /*
     *  METHOD
     *         bldOuterSeq
     *
     *  DESCRIPTION
     *         Builds the out sequence for the Entire HTTP Operation Flow Sequence Minus The Label
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowSequence - the outer sequence
     */
    public FlowSequence bldOuterSeq()
				throws Exception
    {   
	// Create The Sequence
	FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the outer sequence
	fs.addNode (bldConcatInvk());

	// Test For Post With XML Data For The Payload And Convert The Document To A String
	if (_isXMLPost == true)
	{
	    // XML or text/plain POST: the inputs are gathered under "document", turned into an XML
	    // string, and that string is copied to data/string. Form POST and GET copy each input into
	    // data/args instead.
	    fs.addNode (bldRecToDocInvk());
	    fs.addNode (bldDataStringMap());
	}
	else
	    fs.addNode(bldDataArgsMap());

	// The HTTP call reads "address", which the concat step built, and "data", which the step above
	// filled, so it must come after both; its output map then removes "address", "data" and
	// "headers".
	fs.addNode (bldHttpInvk());

	// If A Response Is Expected
	if (_fm.isReqResp() == true)
	{
	    // When a response is expected, "body" and "header" are merged into "headerLines", and the
	    // merge's output map deletes them. Without a response, bldNoOutDropMap deletes the same
	    // two fields instead.
	    fs.addNode (bldMergeHdrBdy());
	    fs.addNode (bldCreateMimeDataInvk());
	    fs.addNode (bldGetNumPartsInvk());
	    // The part loop reads "mimeData" and "numParts" from the two steps above, so it must
	    // follow them; the drop map after it removes "loopCount", "mimeData", "numParts" and
	    // "content".
	    fs.addNode (bldOuterMapSeq());
	    fs.addNode (bldDropMap());
	}
	else // No Response Is Expected
	    fs.addNode (bldNoOutDropMap());

	// return the new sequence
	return (fs);
    } // HTTP Binding Builder - Build Outer Sequence

    /*
     *  METHOD
     *         bldOuterMapSeq
     *
     *  DESCRIPTION
     *         Builds the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowSequence - the outer map sequence
     */
    public FlowSequence bldOuterMapSeq()
				throws Exception
    {
	// create a map sequence
	FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the loop count map node and outer map repeat
	fs.addNode (bldLoopCountMap());
	// The retry node wraps the branch on "/numParts"; the exit sequence is labelled "0" and the
	// part sequence "$default", so a message with zero parts leaves the loop at once.
	fs.addNode (bldOuterMapRep());

	// return the new sequence
	return (fs);
    } // HTTP Binding Builder - Build Outer Map Sequence

    /*
     *  METHOD
     *         bldExitSeq
     *
     *  DESCRIPTION
     *         Builds the $loop exit sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowSequence - The new $loop sequence
     */
    public FlowSequence bldExitSeq()
				throws Exception
    {
	// create a map sequence
	FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the exit node
	fs.addNode (FlowGenUtil.getFlowExit("$loop", "SUCCESS"));

	// This label must match a "/numParts" value of zero in bldNumPartsBranch; renaming it would
	// make an empty response enter the part sequence.
	fs.setName ("0");

	// return the new sequence
	return (fs);
    } // HTTP Binding Builder - Build Exit Sequence

    /*
     *  METHOD
     *         bldInnerMapSeq
     *
     *  DESCRIPTION
     *         Builds the inner map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowSequence - The new inner map sequence
     */
    public FlowSequence bldInnerMapSeq()
				throws Exception
    {
	FlowSequence fs;
	FlowBranch fb;

	// create a map sequence
	fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the map body parts content
	fs.addNode (bldGetBodyPartContentInvk());
	// A null branch (no output parts, or no parts list) is skipped, leaving only the body-part
	// fetch and the counter steps in the sequence.
	if ( ( fb = bldMapBranch() ) != null )
	    fs.addNode (fb);
	fs.addNode (bldCounterInvk("pub.math:addInts", "loopCount"));
	fs.addNode (bldCounterInvk("pub.math:subtractInts", "numParts"));

	// "$default" catches every part count other than zero, so every non-empty response runs the
	// part branch.
	fs.setName ("$default");
	return (fs);
    } // HTTP Binding Builder - Build Inner Map Sequence

    /*
     *  METHOD
     *         bldTextPlainSeq
     *
     *  DESCRIPTION
     *         Builds the Text Plain Branch Sequence
     *
     *  PARAMETERS
     *         label - The branch label
     *         indexLabel - The mime part index
     *
     *  RETURNS
     *         FlowSequence - The new Text Plain Sequence
     */
    public FlowSequence bldTextPlainSeq(String label, int indexLabel)
				throws Exception
    {
	FlowSequence fs;

	// create the new sequence
	fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the text plain sequence
	fs.addNode (bldStreamToBytesInvk());
	// No input map is set; the converter reads the "bytes" field that the stream-to-bytes step
	// just wrote, and its output map deletes "bytes" afterwards.
	fs.addNode (bldBytesToStringInvk());
	fs.addNode (bldTextPlainMap(indexLabel));

	// The label is the part index as text, so the "/loopCount" branch selects this sequence when
	// the loop counter equals the index; e.g. the second part is labelled "1".
	fs.setName (String.valueOf(indexLabel));

	return (fs);
    } // HTTP Binding Builder - Build Text Plain Sequence

    /*
     *  METHOD
     *         bldTextXMLSeq
     *
     *  DESCRIPTION
     *         Builds the Text XML Branch Sequence
     *
     *  PARAMETERS
     *         label - The branch label
     *         indexLabel - The mime part index
     *
     *  RETURNS
     *         FlowSequence - The new Text XML Sequence
     */
    public FlowSequence bldTextXMLSeq(String label, int indexLabel)
				throws Exception
    {
	FlowSequence fs;

	// create the new sequence
	fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the text xml sequence
	fs.addNode (bldStrToDocInvk());
	// No explicit node mapping is made here; the converter reads the node left by the previous
	// step, and its output map deletes "node".
	fs.addNode (bldDocToRecInvk());
	fs.addNode (bldTextXMLMap());

	// Same label rule as the other part sequences: the part index matches the "/loopCount" value.
	fs.setName (String.valueOf(indexLabel));

	return (fs);
    } // HTTP Binding Builder - Build Text XML Sequence

    /*
     *  METHOD
     *         bldBinarySeq
     *
     *  DESCRIPTION
     *         Builds the Binary Branch Sequence
     *
     *  PARAMETERS
     *         label - The branch label
     *         indexLabel - The mime part index
     *
     *  RETURNS
     *         FlowSequence - The new Binary Sequence
     */
    public FlowSequence bldBinarySeq(String label, int indexLabel)
				throws Exception
    {
	FlowSequence fs;

	// create the new sequence
	fs = FlowGenUtil.getFlowSequence("FAILURE");

	// build the binary sequence
	fs.addNode (bldStreamToBytesInvk());
	fs.addNode (bldBinaryMap(indexLabel));

	// Same label rule as the other part sequences: the part index matches the "/loopCount" value.
	fs.setName(String.valueOf(indexLabel));

	return (fs);
    } // HTTP Binding Builder - Build Binary Sequence

    /*
     *  METHOD
     *         bldOuterMapRep
     *
     *  DESCRIPTION
     *         Builds the repeat in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowRetry - the outer map repeat
     */
    public FlowRetry bldOuterMapRep()
				throws Exception
    {
	// create a retry node
	FlowRetry fr = FlowGenUtil.getFlowRetry("-1", "SUCCESS");

	// build the number parts branch
	fr.addNode (bldNumPartsBranch());

	// return the new retry
	return (fr);
    } // HTTP Binding Builder - Build Outer Map Repeat

    // Builds an invoke that applies the given math service to a pipeline field and one.
    private FlowInvoke bldCounterInvk(String service, String field)
				throws Exception
    {
	FlowInvoke fi = FlowGenUtil.getFlowInvoke(service);
	FlowMap in = FlowGenUtil.getFlowMap();
	in.addNode (FlowGenUtil.getFlowMapCopy(field, 1, 0, "num1", 1, 0));
	in.addNode (FlowGenUtil.getFlowMapSet("num2", 1, 0, "1"));
	fi.setInputMap(in);
	FlowMap out = FlowGenUtil.getFlowMap();
	out.addNode (FlowGenUtil.getFlowMapCopy("value", 1, 0, field, 1, 0));
	out.addNode (FlowGenUtil.getFlowMapDelete("num1", 1, 0));
	out.addNode (FlowGenUtil.getFlowMapDelete("num2", 1, 0));
	out.addNode (FlowGenUtil.getFlowMapDelete("value", 1, 0));
	fi.setOutputMap(out);
	return (fi);
    }

    /*
     *  METHOD
     *         bldNumPartsBranch
     *
     *  DESCRIPTION
     *         Builds the number of parts branch in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowBranch - the number of parts branch
     */
    public FlowBranch bldNumPartsBranch()
				throws Exception
    {
	// create a branch that tests if the number of parts is zero

	FlowBranch fb = FlowGenUtil.getFlowBranch("/numParts");

	// build the number parts branch
	fb.addNode (bldExitSeq());
	// Order matters only for readability; the branch picks a child by label, not by position.
	fb.addNode (bldInnerMapSeq());

	// return the new branch
	return (fb);
    } // HTTP Binding Builder - Build Number Parts Branch

    /*
     *  METHOD
     *         bldMapBranch
     *
     *  DESCRIPTION
     *         Builds the map branch in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowBranch - the map branch
     */
    public FlowBranch bldMapBranch()
				throws Exception
    {
	FlowBranch fb;
	String[][] mimeParts = null;
	
	// The result is an array of rows where column 0 is the part's media type and column 1 its part
	// name.
	ExtendedElement multiPartEE = BuilderUtil.getMultipartElement(_binding, _fm);
	if (multiPartEE != null)
	    mimeParts = BuilderUtil.getMimeMultiparts(multiPartEE);
	else {
	    // single part output: use the output type and the first message part
	    mimeParts = new String[1][2];
	    // Single-part output builds one row by hand: the binding's output type and the first
	    // message part's name. No parts means no branch at all, and no error is registered.
	    mimeParts[0][0] = BuilderUtil.getOutputType(_binding, _fm);
	    Signature sig = _fm.getOutput();
	    Message msg = sig.getMessage();
	    Part parts[] = msg.getParts();
	    if ((parts == null) || (parts.length < 1))
	                return (null);
	    else
	        mimeParts[0][1] = parts[0].getName();
	}

	// create a branch that tests the loop counter
	fb = FlowGenUtil.getFlowBranch("/loopCount");

	// build the multi-parts branch
	if (mimeParts == null)
	{
	    // Unreachable when the single-part path ran; only a null from getMimeMultiparts gets here.
	    _build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_PART_MISSING_OUTPT);
		// No branch is returned, and bldInnerMapSeq then adds none.
		return null;
	}

	// process each mime part
	for (int i = 0; i < mimeParts.length; i++)
	{
	    // if the mime type is null
	    if (mimeParts[i][0] == null)
	    {
				// log an error
				_build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_PART_MISSING_TYPE_OUTPT);
	    }
	    // if the mime type is text/plain
	    else if ( (mimeParts[i][0].equals("text/plain")) || (mimeParts[i][0].equals("text/html")) )
	    {
		// build the text plain node
		fb.addNode (bldTextPlainSeq(String.valueOf(i),i));
	    }
	    // if the mime type is text/xml
	    else if ( (mimeParts[i][0].equals("text/xml")) || (mimeParts[i][0].equals("application/xml")) )
	    {
		// build the text xml node
		fb.addNode (bldTextXMLSeq(String.valueOf(i),i));
	    }
	    else // binary
	    {
		// build the binary node
		fb.addNode (bldBinarySeq(String.valueOf(i),i));
	    }

	}

	// return the new branch
	return (fb);
    } // HTTP Binding Builder - Build Map Branch

    /*
     *  METHOD
     *         bldConcatInvk
     *
     *  DESCRIPTION
     *         Builds the concat invoke in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the concat invoke
     */
    public FlowInvoke bldConcatInvk()
				throws Exception
    {
	// create the concat invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.string:concat");

	// build the input/output maps and add the nodes
	fi.setInputMap(getConcatInputFM());
	fi.setOutputMap(getConcatOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Concat Invoke

    /*
     *  METHOD
     *         bldRecToDocInvk
     *
     *  DESCRIPTION
     *         Builds the convert the input document to a string for the payload of an HTTP POST
     *         in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the document to XML string invoke
     */
    public FlowInvoke bldRecToDocInvk()
				throws Exception
    {
	// create the document to XML string invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.xml:documentToXMLString");

	// Without an input signature the invoke is returned with no maps, so nothing is copied into
	// "document".
	if (_tgtInputSig == null)
	    return (fi);

	// build the input/output maps and add the nodes
	fi.setInputMap(getRecToDocInputFM());
	fi.setOutputMap(getRecToDocOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Record To Document Invoke

    /*
     *  METHOD
     *         bldHttpInvk
     *
     *  DESCRIPTION
     *         Builds the http invoke in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the http invoke
     */
    public FlowInvoke bldHttpInvk()
				throws Exception
    {
	// create the http invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.client:http");

	// build the input/output maps and add the nodes
	fi.setInputMap(getHttpInputFM());
	fi.setOutputMap(getHttpOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build HTTP Invoke

    /*
     *  METHOD
     *         bldMergeHdrBdy
     *
     *  DESCRIPTION
     *         Builds the merge header body invoke in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the merge header body invoke
     */
    public FlowInvoke bldMergeHdrBdy()
				throws Exception
    {
	// create merge header body invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.mime:mergeHeaderAndBody");

	// build the input/output maps and add the nodes
	fi.setInputMap(getMergeHdrBdyInputFM());
	fi.setOutputMap(getMergeHdrBdyOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Merge Header Body Invoke

    /*
     *  METHOD
     *         bldCreateMimeDataInvk
     *
     *  DESCRIPTION
     *         Builds the create mime data invoke in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the create mime data invoke
     */
    public FlowInvoke bldCreateMimeDataInvk()
				throws Exception
    {
	// create the create mime data invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.mime:createMimeData");

	// build the input/output maps and add the nodes
	fi.setInputMap(getCreateMimeDataInputFM());
	fi.setOutputMap(getCreateMimeDataOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Create Mime Data Invoke

    /*
     *  METHOD
     *         bldGetNumPartsInvk
     *
     *  DESCRIPTION
     *         Builds the get number of parts in the mime data invoke in the outer sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the get number of parts invoke
     */
    public FlowInvoke bldGetNumPartsInvk()
				throws Exception
    {
	// create the get number of parts invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.mime:getNumParts");

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Get Number Of Parts In Mime Data Invoke

    /*
     *  METHOD
     *         bldGetBodyPartContentInvk
     *
     *  DESCRIPTION
     *         Builds the get body part content invoke in the outer map seqence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - The get body part content invoke
     */
    public FlowInvoke bldGetBodyPartContentInvk()
				throws Exception
    {
	// create the get body part content invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.mime:getBodyPartContent");

	// build the input/output maps and add the nodes
	fi.setInputMap(getBodyPartContentInputFM());
	fi.setOutputMap(getBodyPartContentOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Get Body Part Content Invoke

    /*
     *  METHOD
     *         bldStreamToBytesInvk
     *
     *  DESCRIPTION
     *         Builds the stream to bytes invoke in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the stream to bytes invoke
     */
    public FlowInvoke bldStreamToBytesInvk()
				throws Exception
    {
	// create a stream to bytes invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.io:streamToBytes");

	// build the input/output maps and add the nodes
	fi.setInputMap(getStreamToBytesInputFM());
	fi.setOutputMap(getStreamToBytesOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Stream To Bytes Invoke

    /*
     *  METHOD
     *         bldBytesToStringInvk
     *
     *  DESCRIPTION
     *         Builds the bytes to string invoke in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the bytes to string invoke
     */
    public FlowInvoke bldBytesToStringInvk()
				throws Exception
    {
	// create a bytes to string invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.string:bytesToString");

	fi.setOutputMap(getBytesToStringOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Bytes to String Invoke

    /*
     *  METHOD
     *         bldStrToDocInvk
     *
     *  DESCRIPTION
     *         Builds the string to document invoke in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the string to document invoke
     */
    public FlowInvoke bldStrToDocInvk()
				throws Exception
    {
	// create a string to document invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.xml:xmlStringToXMLNode");

	// build the input/output maps and add the nodes
	fi.setInputMap(getStrToDocInputFM());
	fi.setOutputMap(getStrToDocOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build String to Document Invoke

    /*
     *  METHOD
     *         bldDocToRecInvk
     *
     *  DESCRIPTION
     *         Builds the document to record invoke in the outer map sequence
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowInvoke - the document to record invoke
     */
    public FlowInvoke bldDocToRecInvk()
				throws Exception
    {
	// create a document to record invoke
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.xml:xmlNodeToDocument");

	// build the input/output maps and add the nodes
	fi.setInputMap(getDocToRecInputFM());
	fi.setOutputMap(getDocToRecOutputFM());

	// return the new invoke node
	return (fi);
    } // HTTP Binding Builder - Build Document To Record Invoke

    /*
     *  METHOD
     *         bldDataStringMap
     *
     *  DESCRIPTION
     *         Builds the map from the Data dependency to a string for the payload of an HTTP POST
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldDataStringMap()
				throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	String fromNames[] =
	{
	    "xmldata",
	};

	int fromTypes[] =
	{
	    1,
	};

	int fromDims[] =
	{
	    0
	};

	String toNames[] =
	{
	    "data",
	    "string"
	};

	int toTypes[] =
	{
	    2,
	    1
	};

	int toDims[] =
	{
	    0,
	    0
	};

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes, fromDims, toNames, toTypes, toDims);

	// build the delete node
	FlowMapDelete fmd = FlowGenUtil.getFlowMapDelete ("xmldata", 1, 0);

	// add the nodes to the flow map
	fm.addNode (fmc);
	fm.addNode (fmd);

	return (fm);
    } // HTTP Binding Builder - Build Data To String Map

    /*
     *  METHOD
     *         bldDataArgsMap
     *
     *  DESCRIPTION
     *         Builds the map from the Data dependency to the args record
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldDataArgsMap() throws Exception
    {
        // Assumes an input signature; a null one makes this throw, unlike the XML path, which
        // checks it first.
        NSField inSigFields[] = _tgtInputSig.getFieldNodes();

	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// process each field in the input signature
	for (int i = 0; i < inSigFields.length; i++)
	{
	    // copy the input parameter into the args record
	    FlowMapCopy fmc = getParamFMC(inSigFields[i]);

	    // add the nodes to the flow map
	    fm.addNode (fmc);
	}

	// return the flow map with the added field copy nodes
	return (fm);
    } // HTTP Binding Builder - Build Data To Args Record Map


    /*
     *  METHOD
     *         getParamFMC
     *
     *  DESCRIPTION
     *         Builds the flow map copy for the data dependency
     *
     *  PARAMETERS
     *         input - the input signature field
     *
     *  RETURNS
     *         FlowMapCopy
     */
    public FlowMapCopy getParamFMC(NSField input) throws Exception
    {
	String param = input.getName();
	int type = input.getType();
	int dim = input.getDimensions();

	// Copies one input field into data/args under the same name, keeping its type and dimensions;
	// the two outer levels are single containers.
	String fromNames[] =
	{
	    param,
	};

	int fromTypes[] =
	{
	    type,
	};

	int fromDims[] =
	{
	    dim,
	};

	String toNames[] =
	{
	    "data",
	    "args",
	    param,
	};

	int toTypes[] =
	{
	    2,
	    2,
	    type,
	};

	int toDims[] =
	{
	    0,
	    0,
	    dim,
	};

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes, fromDims, toNames, toTypes, toDims);

	return (fmc);
    } // HTTP Binding Builder - Get Parameter Field Copy Node


    /*
     *  METHOD
     *         bldLoopCountMap
     *
     *  DESCRIPTION
     *         Builds the map that has the loop count get initialized to zero for looping
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldLoopCountMap()
				throws Exception
    {
	FlowMap fm = null;

	    // create a non empty flow map
	    fm = FlowGenUtil.getFlowMap();

	    // build the field set node
	    FlowMapSet ms = FlowGenUtil.getFlowMapSet ("loopCount", 1, 0, "0");

	    // add the nodes to the flow map
	    fm.addNode (ms);

	return (fm);
    } // HTTP Binding Builder - Build Loop Count Map

    /*
     *  METHOD
     *         bldTextPlainMap
     *
     *  DESCRIPTION
     *         Builds the map that handles the text plain mime parts
     *
     *  PARAMETERS
     *         indexLabel - The mime part index
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldTextPlainMap(int indexLabel)
				throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// if there is a target signature
	if (_tgtOutputSig != null)
	{
	    FlowMapCopy fmc;
	    FlowMapDelete fmd;
	    // The output field is picked by position, so part i fills the i-th output field; a missing
	    // field at that index adds nothing, and the value is left in "string".
	    NSField param = _tgtOutputSig.getField(indexLabel);

	    if (param != null)
	    {
		fmc = FlowGenUtil.getFlowMapCopy ("string", 
						1, 
						0, 
						param.getName(), 
						1,
						0);

		fmd = FlowGenUtil.getFlowMapDelete ("string", 1, 0);

		// add the nodes to the flow map
		fm.addNode (fmc);
		fm.addNode (fmd);
	    }

	}
	return (fm);
    } // HTTP Binding Builder - Build Text Plain Map

    /*
     *  METHOD
     *         bldTextXMLMap
     *
     *  DESCRIPTION
     *         Builds the map that handles the text xml mime parts
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldTextXMLMap()
				throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();
	
	// if there is a target signature
	if (_tgtOutputSig != null)
	{
	    // An XML part is not indexed: every output field is copied out of "document", whichever
	    // part was parsed.
	    NSField outSigFields[] = _tgtOutputSig.getFieldNodes();

	    // process each field in the output signature
	    for (int i = 0; i < outSigFields.length; i++)
	    {
		// copy the output parameter out of the document
		FlowMapCopy fmc = getBoundNodeFMC(outSigFields[i]);
		// add the nodes to the flow map
		fm.addNode (fmc);
	    }

	}

	// delete the document field
	FlowMapDelete fmd = FlowGenUtil.getFlowMapDelete ("document", 
						       2, 
						       0);

	// add the nodes to the flow map
	fm.addNode (fmd);

	return (fm);
    } // HTTP Binding Builder - Build Text XML Map

    /*
     *  METHOD
     *         getBoundNodeFMC
     *
     *  DESCRIPTION
     *         Builds the flow map copy for the data dependency
     *
     *  PARAMETERS
     *         output - the output signature field
     *
     *  RETURNS
     *         FlowMapCopy
     */
    public FlowMapCopy getBoundNodeFMC(NSField output) throws Exception
    {
	String param = output.getName();
	int type = output.getType();
	int dim = output.getDimensions();

	// The source path is document/<field>, so output fields must appear at the top level of the
	// parsed document under the same names.
	String fromNames[] =
	{
	    "document",
	    param,
	};

	int fromTypes[] =
	{
	    2,
	    type,
	};

	int fromDims[] =
	{
	    0,
	    dim,
	};

	String toNames[] =
	{
	    param,
	};

	int toTypes[] =
	{
	    type,
	};

	int toDims[] =
	{
	    dim,
	};

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes, fromDims, toNames, toTypes, toDims);

	return (fmc);
    } // HTTP Binding Builder - Get Bound Field Copy Node

    /*
     *  METHOD
     *         bldBinaryMap
     *
     *  DESCRIPTION
     *         Builds the map that handles the binary mime parts
     *
     *  PARAMETERS
     *         indexLabel - The mime part index
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldBinaryMap(int indexLabel)
				throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// if there is a target signature
	if (_tgtOutputSig != null)
	{
	    FlowMapCopy fmc;
	    FlowMapDelete fmd;

	    // The output field is picked by position, as in bldTextPlainMap; if there is none, the
	    // bytes are left in "bytes".
	    NSField param = _tgtOutputSig.getField(indexLabel);

	    if (param != null)
	    {
		fmc = FlowGenUtil.getFlowMapCopy ("bytes", 
						3, 
						0, 
						param.getName(), 
						3,
						0);

		fmd = FlowGenUtil.getFlowMapDelete ("bytes", 3, 0);

		// add the nodes to the flow map
		fm.addNode (fmc);
		fm.addNode (fmd);
	    }

	}

	return (fm);
    } // HTTP Binding Builder - Build Binary Map


    /*
     *  METHOD
     *         bldDropMap
     *
     *  DESCRIPTION
     *         Builds the map that drops some of the field copy output variables. This
     *         map is always the last registered map in the flow model
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldDropMap()
				throws Exception
    {
	// create a flow map with the fields to be dropped
	FlowMap fm = getDropMapOutputFM();

	return (fm);
    } // HTTP Binding Builder - Build Drop Map

    /*
     *  METHOD
     *         bldNoOutDropMap
     *
     *  DESCRIPTION
     *         Builds the output drop map when there is no reponse document
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap bldNoOutDropMap()
				throws Exception
    {
	// create a flow map with the fields to be dropped
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("body", 2, 0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("header", 2, 0);

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);

	return (fm);
    } // HTTP Binding Builder - Build No Output Drop Map

    /*
     *  METHOD
     *         getConcatInputFM
     *
     *  DESCRIPTION
     *         Builds the field map set nodes that is set of a known values (concat.inString2)
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getConcatInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// The binding location is appended to the "address" input to form the request URL; e.g. an
	// address ending in "/svc" and a location "/op" give ".../svc/op".
	String location = BuilderUtil.getHTTPLocation(_binding, _fm);

	// build the address input node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("address", 
						1, 
						0, 
						"inString1", 
						1,
						0);

	// build the field set nodes
	FlowMapSet fms1 = FlowGenUtil.getFlowMapSet 
		("inString2", 1, 0, location);

	// build the binding delete node
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("binding", 
						    1, 
						    0);

	// add the nodes to the flow map
	fm.addNode (fmc);
	fm.addNode (fms1);
	fm.addNode (fmd1);

	return (fm);
    } // HTTP Binding Builder - Build Concat Input Map

    /*
     *  METHOD
     *         getConcatOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map copy nodes that get the return from the concat service and delete
     *         the fields
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getConcatOutputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("value", 
						    1, 
						    0, 
						    "address", 
						    1,
						    0);

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("inString1", 
							1, 
							0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("inString2", 
							1, 
							0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("value", 
							1, 
							0);

	// add the nodes to the flow map
	fm.addNode (fmc);
	fm.addNode (fmd0);
	// Only "address" survives the concat, holding the joined URL.
	fm.addNode (fmd1);
	fm.addNode (fmd2);

	return (fm);
    } // HTTP Binding Builder - Build Concat Output Map

    /*
     *  METHOD
     *         getRecToDocInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the documentToXMLString invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getRecToDocInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// get the namespace declarations
	IData nsDecls = _fm.getInputNSDecls();

	// Each input goes under "document" with its own name, type and dimensions, so the produced XML
	// matches the signature.
	NSField inSigFields[] = _tgtInputSig.getFieldNodes();
	
	// process each field in the input signature
	for (int i = 0; i < inSigFields.length; i++)
	{
	    // copy the input parameter into the document
	    FlowMapCopy fmc = getRecToDocInputFMC(inSigFields[i]);

	    // add the nodes to the flow map
	    fm.addNode (fmc);
	}


	// if there are namespace declarations
	if (nsDecls != null)
	{
	    // add them to the map
	    FlowMapSet ms = FlowGenUtil.getFlowMapSet ("nsDecls", 
						    2, 
						    0, 
						    nsDecls);

	    // add the flow map
	    fm.addNode (ms);
	}

	return (fm);
    } // HTTP Binding Builder - Record To Document Input Map

    /*
     *  METHOD
     *         getRecToDocOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the documentToXMLString invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getRecToDocOutputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("document", 
							2, 
							0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("nsDecls", 
							2, 
							0);
	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	return (fm);
    } // HTTP Binding Builder - Record To Document Output Map

    /*
     *  METHOD
     *         getHttpInputFM
     *
     *  DESCRIPTION
     *         Build the Input Field Map Nodes for the HTTP Invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getHttpInputFM() throws Exception
    {
	// create an HTTP Method String
	String httpMethod = null;

	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// if there HTTP GET operation
	if (getType() == 2)
	    httpMethod = "get";
	else if (getType() == 3) // it is HTTP POST
	    httpMethod = "post";

	// build field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("address", 
						    1, 
						    0, 
						    "url", 
						    1,
						    0);

	// build the field set nodes
	FlowMapSet fms1 = FlowGenUtil.getFlowMapSet ("loadAs", 1, 0, "bytes");
	// For any type other than 2 or 3 the method value is null.
	FlowMapSet fms2 = FlowGenUtil.getFlowMapSet ("method", 1, 0, httpMethod);

	// add the nodes to the flow map
	fm.addNode (fmc);
	fm.addNode (fms1);
	fm.addNode (fms2);

	if (_isXMLPost == true)
	{
	    // Sets headers/Content-Type as a nested path, one type and dimension per level.
	    String names[] = { 
	       "headers", 
	       "Content-Type"
	    };
	    int types[] = { 2, 1 };
	    int dims[] = { 0, 0 };

	    // The same variable is reused; fms2 already sits in the map, so reassigning it does not
	    // remove the method node.
	    fms2 = FlowGenUtil.getFlowMapSet(names, types, dims, "text/xml");
	    fm.addNode (fms2);
	}

	return (fm);
    } // HTTP Binding Builder - HTTP Input Map

    /*
     *  METHOD
     *         getHttpOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the HTTP invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getHttpOutputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("url", 
							   1, 
							   0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("method", 
							   1, 
							   0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("loadAs", 
							   1, 
							   0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete ("encodedURL", 
							   1, 
							   0);
	FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete ("address", 
							   1, 
							   0);
	FlowMapDelete fmd5 = FlowGenUtil.getFlowMapDelete ("data", 
							    2, 
							    0);
	FlowMapDelete fmd6 = FlowGenUtil.getFlowMapDelete("headers", 
							  2, 
							  0);

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	fm.addNode (fmd2);
	fm.addNode (fmd3);
	fm.addNode (fmd4);
	fm.addNode (fmd5);
	fm.addNode (fmd6);

	return (fm);
    } // HTTP Binding Builder - Build HTTP Output Map

    /*
     *  METHOD
     *         getMergeHdrBdyInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the merge header body invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getMergeHdrBdyInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field copy node
	String fromNames[] =
	{
	    "header",
	    "lines"
	};

	int fromTypes[] =
	{
	    2,
	    2,
	};

	int fromDims[] =
	{
	    0,
	    0
	};

	String toNames[] =
	{
	    "headerLines",
	};

	int toTypes[] =
	{
	    2,
	};

	int toDims[] =
	{
	    0
	};

	 // build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes, fromDims, toNames, toTypes, toDims);

	// add the nodes to the flow map
	fm.addNode (fmc);

	return (fm);
    } // HTTP Binding Builder - Build Merge Header Body Input Map

    /*
     *  METHOD
     *         getMergeHdrBdyOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the merge header body invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getMergeHdrBdyOutputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("body", 
						    2, 
						    0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("header", 
						    2, 
						    0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("bodyBytes", 
						    3, 
						    0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete ("headerLines", 
						    2, 
						    0);

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	fm.addNode (fmd2);
	fm.addNode (fmd3);

	return (fm);
    } // HTTP Binding Builder - Build Merge Header Body Output Map

    /*
     *  METHOD
     *         getCreateMimeDataInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the create mime data invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getCreateMimeDataInputFM() throws Exception
    {
	FlowMap fm;

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("stream", 
						    3, 
						    0, 
						    "input", 
						    3,
						    0);
	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the node to the flow map
	fm.addNode (fmc);

	return (fm);
    } // HTTP Binding Builder - Build Create Mime Data Input Map

    /*
     *  METHOD
     *         getCreateMimeDataOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the create mime data invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getCreateMimeDataOutputFM() throws Exception
    {
	FlowMap fm;

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("input", 
						   3, 
						   0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("stream", 
						   3, 
						   0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("encrypted", 
						   1, 
						   0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete ("signed", 
						   1, 
						   0);
	FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete ("certsOnly", 
						   1, 
						   0);

	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	fm.addNode (fmd2);
	fm.addNode (fmd3);
	fm.addNode (fmd4);

	return (fm);
    } // HTTP Binding Builder - Build Create Mime Data Output Map

    /*
     *  METHOD
     *         getBodyPartContentInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the body part content invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getBodyPartContentInputFM() throws Exception
    {
	FlowMap fm;

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("loopCount", 
						    1, 
						    0, 
						    "index", 
						    1,
						    0);

	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmc);

	return (fm);
    } // HTTP Binding Builder - Build Body Part Content Input Map

    /*
     *  METHOD
     *         getBodyPartContentOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the body part content invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getBodyPartContentOutputFM() throws Exception
    {
	FlowMap fm;

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("index", 
						   1, 
						   0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("encrypted", 
						   1, 
						   0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("signed", 
						   1, 
						   0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete ("certsOnly", 
						   1, 
						   0);

	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	fm.addNode (fmd2);
	fm.addNode (fmd3);

	return (fm);
    } // HTTP Binding Builder - Build Body Part Content Output Map

    /*
     *  METHOD
     *         getStreamToBytesInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the stream to bytes invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getStreamToBytesInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// Build The Field Copy Node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("content", 
						    3, 
						    0, 
						    "stream", 
						    3,
						    0);

	// add the nodes to the flow map
	fm.addNode (fmc);

	return (fm);
    } // HTTP Binding Builder - Build Stream To Bytes Input Map

    /*
     *  METHOD
     *         getStreamToBytesOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the stream to bytes invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getStreamToBytesOutputFM() throws Exception
    {
	FlowMap fm;

	// Build The Field Delete Nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("stream", 
						   3, 
						   0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("content", 
						   3, 
						   0);
	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);

	return (fm);
    } // HTTP Binding Builder - Build Stream To Bytes Output Map

    /*
     *  METHOD
     *         getBytesToStringOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the bytes to string invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getBytesToStringOutputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// Build The Field Delete Nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("bytes", 
						   3, 
						   0);

	// add the nodes to the flow map
	fm.addNode (fmd0);

	return (fm);
    } // HTTP Binding Builder - Build Bytes To String Output Map

    /*
     *  METHOD
     *         getStrToDocInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the string to document invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getStrToDocInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// Build The Field Copy Node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("content", 
						    3, 
						    0, 
						    "$filestream", 
						    3,
						    0);

	// add the nodes to the flow map
	fm.addNode (fmc);

	return (fm);
    } // HTTP Binding Builder - Build String To Document Input Map

    /*
     *  METHOD
     *         getStrToDocOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the string to document invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getStrToDocOutputFM() throws Exception
    {
	FlowMap fm;

	// Build The Field Delete Nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("$filestream", 
						   3, 
						   0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("content", 
						   3, 
						   0);
	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);

	return (fm);
    } // HTTP Binding Builder - Build String To Document Output Map



    /*
     *  METHOD
     *         getDocToRecInputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the input to the document to record invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getDocToRecInputFM() throws Exception
    {
	// create an empty flow map
	FlowMap fm = FlowGenUtil.getFlowMap();

	// get the namespace declarations
	IData nsDecls = _fm.getOutputNSDecls();

	// if there are namespace declarations
	if (nsDecls != null)
	{
	    // add them to the map
	    FlowMapSet ms = FlowGenUtil.getFlowMapSet ("nsDecls", 
						    2, 
						    0, 
						    nsDecls);

	    // add the flow map
	    fm.addNode (ms);
	}

	return (fm);
    } // HTTP Binding Builder - Document To Record Input Map

    /*
     *  METHOD
     *         getDocToRecOutputFM
     *
     *  DESCRIPTION
     *         Builds the field map nodes for the output from the document to record invoke
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getDocToRecOutputFM() throws Exception
    {
	FlowMap fm;

	// build the field delete nodes
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("node", 
							    3, 
							    0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("nsDecls", 
							    2, 
							    0);

	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);

	return (fm);
    } // HTTP Binding Builder - Document To Record Output Map

    /*
     *  METHOD
     *         getDropMapOutputFM
     *
     *  DESCRIPTION
     *         Builds the field delete map
     *
     *  PARAMETERS
     *         None
     *
     *  RETURNS
     *         FlowMap
     */
    public FlowMap getDropMapOutputFM() throws Exception
    {
	FlowMap fm;


	// Build The Field Delete Node
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete ("loopCount", 
							    1, 
							    0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete ("mimeData", 
							    3, 
							    0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete ("numParts", 
							1, 
							0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete ("content", 
							3, 
							0);

	// create a flow map
	fm = FlowGenUtil.getFlowMap();

	// add the nodes to the flow map
	fm.addNode (fmd0);
	fm.addNode (fmd1);
	fm.addNode (fmd2);
	fm.addNode (fmd3);

	return (fm);
    } // HTTP Binding Builder - Drop Output Map

    /*
     *  METHOD
     *         getRecToDocInputFMC
     *
     *  DESCRIPTION
     *         Builds the flow map copy for the data dependency
     *
     *  PARAMETERS
     *         input - the input signature field
     *
     *  RETURNS
     *         FlowMapCopy
     */
    public FlowMapCopy getRecToDocInputFMC(NSField input) throws Exception
    {
	String param = input.getName();
	int type = input.getType();
	int dim = input.getDimensions();

	String fromNames[] =
	{
	    param,
	};

	int fromTypes[] =
	{
	    type,
	};

	int fromDims[] =
	{
	    dim,
	};

	String toNames[] =
	{
	    "document",
	    param,
	};

	int toTypes[] =
	{
	    2,
	    type,
	};

	int toDims[] =
	{
	    0,
	    dim,
	};

	// build the field copy node
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames, fromTypes, fromDims, toNames, toTypes, toDims);

	return (fmc);
    } // HTTP Binding Builder - Get Record To Document Field Copy Node
}
