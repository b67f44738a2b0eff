package com.wm.app.b2b.ws.wsdl;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.codegen.PackageUtil;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.app.b2b.ws.wsdl.flowgen.HTTPBindingBuilder;
import com.wm.app.b2b.ws.wsdl.flowgen.PortsSeqBuilder;
import com.wm.app.b2b.ws.wsdl.flowgen.SoapBindingBuilder;
import com.wm.app.b2b.ws.wsdl.flowgen.TryCatchBuilder;
import com.wm.app.b2b.ws.wsdl.flowgen.URLSeqBuilder;
import com.wm.app.b2b.ws.wsdl.resources.FlowBuilderMessageBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDException;
import com.wm.lang.wsdl.WSDSourcePackager;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.wsdl.compiler.WSDCompiler;
import com.wm.lang.xml.Document;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Provides a WebService Descriptor specified end point builder
 */
public class Builder
{
	static final boolean debug = false;
	static final boolean debug2 = false;

	static final boolean verbose = false;

	String _nsWsd;
	NSWSDescriptor.Version _wsdVersion;

	WSD	_wsd;
	String _baseNSPath;
	String _pkgStr;
	com.wm.app.b2b.server.Package _pkg;
	IData _wsdSource;
	IData[] _xsdArray;
	String _originURI;
	NSSchema[] _schemaArray;
	String _wsdURL;
	Vector _errorList;
	String _errorPath;
	Vector _newFolders;
	Vector _warnings;
	Vector _nodesPersisted;
	String[] _updatedServices;
	private String _schemaDomain = null;
	private String _docTypeDomain = null;
	private boolean _cm_compliant = false;
	private boolean _cm_lax = false;
	private boolean _cm_preserve = false;
	private IData _userDefinedURIReferencePrefixPairs = null;
	private boolean _gen_all_types = false;
	private boolean _reg_doc = false;
	private boolean _validateUsingXerces = true;
	private boolean _optimizeBase64Binary = false;
    private boolean _enableCompatibility = false;
	
	public static final String RECORD_FOLDER = "docTypes";
	public static final String SWITCH_PREFIX = "/";
	public static final String SWITCH_BINDING = SWITCH_PREFIX + "binding";
	public static final String NODE_PREFIX = "schema_";
	
	private boolean generateDocutypeOnly = false;	

	public Builder( WSD wsd, IData wsdSource, String baseNSPath, String pkgStr
					, String wsdURL, String nsWsd, NSWSDescriptor.Version wsdVersion, ISImportsResolver importsResolver
					, boolean optimizeBase64Binary, boolean enableCompatibility, String originURI)
	throws Exception
	{
		_wsd = wsd;
		_baseNSPath = baseNSPath;
		_pkgStr = pkgStr;
		_pkg = PackageUtil.getPackage(pkgStr);
		_wsdSource = wsdSource;
		_xsdArray = WSDSourcePackager.getXSDArray(_wsdSource, importsResolver);
		_originURI = originURI;
		_wsdURL = wsdURL;
		_errorList = new Vector();
		_warnings = new Vector();
		_newFolders = new Vector();
		_nodesPersisted = new Vector();
		_nsWsd = nsWsd;
		_wsdVersion = wsdVersion;
		_optimizeBase64Binary = optimizeBase64Binary;
		_enableCompatibility = enableCompatibility;

		// The base folder is created and saved at once if absent. It is tracked so a failed build
		// can delete it again.
		if(NSFacade.getNSNode(_baseNSPath) == null){
			Interface ifc = FlowGenUtil.getInterface(NSName.create(_baseNSPath), _pkg);
			NSFacade.saveNewNSNode(ifc);
			_nodesPersisted.add(ifc);
		}
	}
	
	/**
	 * Returns a Builder instance loaded from a pipeline
	 * @param pipeline the parameters required to create a builder
	 * @return a Builder instance
	 * @throws Exception
	 */
	public static Builder create(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData wsd = IDataUtil.getIData( pipelineCursor, "wsd" );
		String nsWsd = IDataUtil.getString( pipelineCursor, "nsWsd" );
		NSWSDescriptor.Version wsdVersion = (NSWSDescriptor.Version) IDataUtil.get( pipelineCursor, "wsdVersion" );
		String folder = IDataUtil.getString( pipelineCursor, "folder" );
		String pkg = IDataUtil.getString( pipelineCursor, "package" );
		String wsdURL = IDataUtil.getString( pipelineCursor, "url" );
		String source = IDataUtil.getString( pipelineCursor, "source" );
		String wsi = IDataUtil.getString( pipelineCursor, "wsi" );
		String originURI = IDataUtil.getString( pipelineCursor, "originURI" );
		ISImportsResolver importsResolver = (ISImportsResolver) IDataUtil.get( pipelineCursor, "wsdlSources" );
		boolean generateXOPForBase64Binary = IDataUtil.getBoolean( pipelineCursor, "generateXOPObjectForBase64Binary", false );
		boolean enableCompatibility = IDataUtil.getBoolean( pipelineCursor, "enableCompatibility" , true );
		IDataUtil.getString( pipelineCursor, "provider" );
		pipelineCursor.destroy();

		// At least one of wsd, url or source is needed. An existing wsd wins, then inline source,
		// with url as its base. The built descriptor is written back into the pipeline for the
		// caller.
		if (wsd == null && wsdURL == null && source == null) {
			throw new WSDException("createFlow required parameter \"source\" or \"url\" or \"wsd\" is null");
		}

		if (folder == null) {
			throw new WSDException("createFlow required parameter \"folder\" is null");
		}

		if (pkg == null) {
			throw new WSDException("createFlow required parameter \"package\" is null");

		}

		if (wsd == null) {
			if (source == null) {
				pipelineCursor = pipeline.getCursor();
				wsd = WSDSourcePackager.build(wsdURL, importsResolver, null);
				IDataUtil.put( pipelineCursor, "wsd", wsd );
				pipelineCursor.destroy();

			} else {
				pipelineCursor = pipeline.getCursor();
				Document wsdlDoc = new Document(source, wsdURL, null, false, true);
				wsd = WSDSourcePackager.build(wsdlDoc, wsdURL, importsResolver);
				IDataUtil.put( pipelineCursor, "wsd", wsd );
				pipelineCursor.destroy();
			}
		}

		// When wsi is missing, WS-I checking is off. Any value other than "true", ignoring case,
		// also means off.
		if (wsi == null) {
			wsi = "false";
		}

		IData result = com.wm.lang.wsdl.compiler.WSDCompiler.compile(Namespace.current(), wsd, Locale.getDefault(), Boolean.valueOf(wsi));
		
		IDataCursor idc = result.getCursor();
		WSD compiledWSD = (WSD)IDataUtil.get( idc, "wsdObj" );
		IData wsdSource = (IData)IDataUtil.get( idc, "source" );
		Builder builder = new Builder(compiledWSD, wsdSource, folder, pkg, wsdURL, nsWsd, wsdVersion, importsResolver
													, generateXOPForBase64Binary, enableCompatibility, originURI);
		// Check against Isolated Exceptions from WSDCompiler.compile()
		boolean successful = ((String)IDataUtil.get(idc, "isSuccessful")).equals("true");
		if(!successful) {
			Values [] errors = (Values[])IDataUtil.get(idc, "errors");
			for(int e = 0; e < errors.length; e++) {
				String errorcode	= errors[e].getString("errorCode");
				String errorsource 	= errors[e].getString("source");
				String errormessage = errors[e].getString("errorMessage");
				if(errormessage != null) {
					builder.registerErrorMessage(errorcode, errormessage);
				} else {
					builder.registerError(errorcode, errorsource);
				}
			}
		}

		Values [] warnings = (Values [])IDataUtil.get(idc, "warnings");
		if(warnings != null) {
			for(int i = 0; i < warnings.length; i++){
				String warningMsg = BuilderUtil.bldSchemaErr(warnings[i], i+1);
				builder.registerWarning(FlowBuilderMessageBundle.WARNING_SCHEMA_WARNING, warningMsg);
			}
		}
		idc.destroy();
		return builder;
	}
	
	/**
	 * Sets up compliance mode settings for this builder
	 * @param cm_compliant Indicates whether compliance mode is turned on
	 * @param cm_lax Indicates whether compliance mode is lax
	 * @param cm_preserve Indicates whether to preserve namespace-prefixed strings
	 */
	public void setComplianceMode (boolean cm_compliant, boolean cm_lax, boolean cm_preserve) {
		_cm_compliant = cm_compliant; // Whether compliance mode is turned on
		_cm_lax = cm_lax;             // Whether compliance mode is lax
		_cm_preserve = cm_preserve;   // Whether to preserve namespace-prefixed strings
	}
	
	/**
	 * Sets up user defined URI reference prefix pairs for the builder
	 * @param userDefinedURIReferencePrefixPairs the prefix/namespace mapping document
	 */
	public void setUserDefinedURIReferencePrefixPairs(IData userDefinedURIReferencePrefixPairs) {
		_userDefinedURIReferencePrefixPairs = userDefinedURIReferencePrefixPairs;
	}

	/**
	 * Indicates whether all types should be generated
	 * @return true if all types are to be generated
	 */
	public boolean isGenAllTypes() {
		return _gen_all_types;
	}

	/**
	 * Sets whether all types should be generated
	 * @param genAllTypes true to generate all types
	 */
	public void setGenAllTypes(boolean genAllTypes) {
		_gen_all_types = genAllTypes;
	}

	/**
	 * Indicates whether documents should be registered
	 * @return true if documents are to be registered
	 */
	public boolean isRegisterDoc() {
		return _reg_doc;
	}

	/**
	 * Sets whether the documents should be registered
	 * @param registerDoc true to register the documents
	 */
	public void setRegisterDoc(boolean registerDoc) {
		_reg_doc = registerDoc;
	}

	/**
	 * Indicates the settings for this builder's Schema service
	 * @return a string Schema service specification
	 */
	public String getSchemaDomain() {
		return _schemaDomain;
	}
	
	/**
	 * Sets the Schema settings for this builder
	 * @param schemaDomain a string Schema service specification
	 */
	public void setSchemaDomain(String schemaDomain) {
		_schemaDomain = schemaDomain;
	}
	
	/**
	 * Indicates the Document Type settings for this builder
	 * @return a string Document Type service specification
	 */
	public String getDocTypeDomain() {
		return _docTypeDomain;
	}
	
	/**
	 * Sets the Document Type settings for this builder
	 * @param docTypeDomain a string Document Type service specification
	 */
	public void setDocTypeDomain(String docTypeDomain) {
		_docTypeDomain = docTypeDomain;
	}
	
	/**
	 * Indicates whether the builder is to optimize processing for Base64 optimized binaries
	 * @return true if this builder is to optimize processing of Base64 binaries
	 */
	public boolean isOptimizeForBase64Binary() {
		return _optimizeBase64Binary;
	}
	
	/**
	 * Indicates whether the builder is to validate documents using Xerces
	 * @return true if this builder is to validate against a Xerces document
	 */
	public boolean isValidateUsingXerces() {
		return _validateUsingXerces;
	}
	
	/**
	 * Sets whether the builder is to validate documents using Xerces
	 * @param validateUsingXerces True to validate the documents using Xerces
	 */
	public void setValidateUsingXerces(boolean validateUsingXerces) {
		_validateUsingXerces = validateUsingXerces;
	}
	
	boolean initSchemas(String ifc, String recordname) {
		try {
			// No imported schemas means an empty schema array and success, so record generation
			// continues with nothing to resolve.
			if(_xsdArray == null || _xsdArray.length == 0) {
				_schemaArray = new NSSchema[0];
				return true;
			}
			
			Values result = (Values)XSDCompiler.compile(Namespace.current(), _pkg, NSName.create(ifc, NODE_PREFIX + recordname),  _xsdArray
                                 , false, false, true, Locale.getDefault(), getSchemaDomain(), true, _originURI, _validateUsingXerces);
			
			boolean successful = result.getBoolean("isSuccessful");
			
			// Check Isolated exceptions
			if(!successful) {
				// Show exceptions
				Values [] errors = (Values [])result.getValuesArray("errors");
				for(int i = 0; i < errors.length; i++){
					String errorMsg = BuilderUtil.bldSchemaErr(errors[i], i+1);
					registerError(FlowBuilderMessageBundle.ERROR_SCHEMA_ERROR, errorMsg);
				}
				return false;
			}
			
			if(result.containsKey("warnings")) {
			
				Values [] warnings = (Values [])result.getValuesArray("warnings");
				// Check warnings
				if(warnings != null) {
					for(int i = 0; i < warnings.length; i++){
						String errorMsg = BuilderUtil.bldSchemaErr(warnings[i], i+1);
						registerWarning(FlowBuilderMessageBundle.ERROR_SCHEMA_ERROR, errorMsg);
					}
				}
			}
			
			_schemaArray = (NSSchema [])result.get("schemaArray");
			
			if(_schemaArray != null) {
				for(int ind = 0; ind < _schemaArray.length; ind++) {
					// Each schema goes to the front of the list, ahead of the records and services
					// built from it later. This keeps the deletion order dependents first.
					_nodesPersisted.insertElementAt(_schemaArray[ind], 0);
				}
			}
			
			return true;
		} catch(Exception e) {
			registerError(e);
			return false;
		}
	}

	/**
	 * Obtains the Current Service referenced in the builder.  (This does not retrieve the
	 * Current Service from the Service).
	 * @return the Current Service apparent to this builder
	 */
	public Service getCurrentService() {
		return (_wsd == null ? null : _wsd.getCurrentService());
	}

	/**
	 * Set the current service in the builder.  This is not also set in the
	 * Service.
	 * @param csvc the current service to be set
	 */
	public void setCurrentService(QName csvc) {
		if (_wsd != null) {
			if (csvc != null) {
				// The current service is cleared first, so a name that matches no service leaves
				// none selected.
				_wsd.setCurrentService(null);
				Service []srvs = _wsd.getServices();
				for (int i = 0; i < srvs.length; i++) {
					if (csvc.equals(srvs[i].getQName())) {
						_wsd.setCurrentService(srvs[i]);
						return; // as soon as possible
					}
				}
			} else {
				_wsd.setCurrentService(null);
			}
		}
	}
	
	/**
	 * Build the Document Type(s) from Schema references.
	 * <p>
	 * <b>Note:</b> Documents can be found under com.wm.app.b2b.ws.wsdl.Builder.RECORD_FOLDER within localPath.
	 * @param schemaArray The array of compiled Schemas
	 * @param documentTypesToGenerate List of Document Types to generate (Headers, Body ...)
	 * @param fillFlowModels An array to be filled with available FlowModels
	 * @throws Exception if there is a problem building the schema
	 */
	public boolean buildRecords(NSSchema[] schemaArray, String documentTypesToGenerate, ArrayList<FlowModel> fillFlowModels) throws Exception {
		return buildRecords(schemaArray, documentTypesToGenerate, fillFlowModels, null);
	}
	
	public boolean buildRecords(NSSchema[] schemaArray, String documentTypesToGenerate, ArrayList<FlowModel> fillFlowModels, Set<String> operations) throws Exception {		
		// Any non-blank list of types switches on document-types-only mode. That mode then applies
		// for the rest of this builder's life.
		if(documentTypesToGenerate != null && documentTypesToGenerate.trim().length() > 0) {
			generateDocutypeOnly = true;
		}
		_schemaArray = schemaArray;
		boolean success = true;
		_errorPath = "\n\tTop Level Document: " + _wsdURL;

		FlowModel[] fmArray = null;
		if (operations != null && !operations.isEmpty()) {
			fmArray = BuilderUtil.getFlowModels(_wsd,operations);
		} else {
			fmArray = BuilderUtil.getFlowModels(_wsd);
		}

		if((fmArray == null) || (fmArray.length == 0)) {
			registerError( FlowBuilderMessageBundle.ERROR_NO_OPERATIONS);
			return false;	// don't start if lack of operation information
		}
		
		if(!BuilderUtil.setBindings(fmArray, _wsd, this)) {
			return false;
		}
		
		BuilderUtil.setSvcAndPorts( fmArray, _wsd, this );
		
		for(int i=0; i<fmArray.length; i++) {
			_errorPath = "\n\tPortType: " + fmArray[i].getFolderQName().getNCName() + "\n\tOperation: " + fmArray[i].getName();
			// A failed operation removes every node this builder has persisted so far, including
			// the output of operations that succeeded before it. The loop still goes on.
			if(!buildRecords(fmArray[i], documentTypesToGenerate)) {
				success = false;	// set to false but keep going
				this.deletePersistedSupportingNodes();
			}
		}
		// Flow models are handed back only when every operation succeeded.
		if(null != fillFlowModels && success) {
			for(FlowModel flowModel : fmArray) {
				fillFlowModels.add(flowModel);
			}
		}
		return success;
	}
	
	public boolean buildFlows(NSSchema[] schemaArray) throws Exception {
		_schemaArray = schemaArray;
		return buildFlows();
	}
	
	/**
	 * Generate all WebService portType Services and supporting Schemas,
	 * Records and Bindings as required.
	 *
	 * @return success of the portType and supported artifacts generation.
	 * @throws Exception error during algorithm processing.
	 */
	public boolean buildFlows() throws Exception {
		boolean success = true;
		_errorPath = "\n\tTop Level Document: " + _wsdURL;
		FlowModel[] fmArray = BuilderUtil.getFlowModels(_wsd);

		if((fmArray == null) || (fmArray.length == 0)) {
			registerError( FlowBuilderMessageBundle.ERROR_NO_OPERATIONS);
			return false;	// don't start if lack of operation information
		}
		
		if(!BuilderUtil.setBindings(fmArray, _wsd, this)) {
			return false;
		}
		
		BuilderUtil.setSvcAndPorts( fmArray, _wsd, this );
		
		

		for(int i=0; i<fmArray.length; i++) {
			fmArray[i].getBindings();
			Port[] ports = fmArray[i].getPorts();
			if(ports != null){
				if(ports.length > 1) {
					int renamed = 0;
					// When several ports of one operation share the same Binding object, every
					// later duplicate gets its own copy. The copy is named after the original with
					// "_1", "_2", and so on. The counter runs per operation, so with three ports
					// on one binding, j=0 renames port 1 and port 2 to "B_1" and "B_2". After
					// that, ports no longer share a binding, and each port keeps a distinct
					// binding.
					for(int j=0; j<ports.length-1; j++){
						Binding theBinding = ports[j].getBinding();
						for(int k=j+1; k<ports.length; k++){
							if(theBinding == ports[k].getBinding()){
								renamed++;
								QName newName = QName.create(theBinding.getQName().getNamespace(), theBinding.getQName().getLocalName() + "_" + renamed); 
								Binding newBinding = Binding.create(newName, theBinding.getPortType(), theBinding.getOperationInfos(), theBinding.getExtendElements());
								fmArray[i].addBinding(newBinding);
								ports[k].setBinding(newBinding);
							} else {
								// A port whose binding differs from the one being compared is
								// added to the model's bindings. The same binding can be offered
								// more than once as the pair loop advances.
								fmArray[i].addBinding(ports[k].getBinding());
							}
						}
					}
				}
			}
		}
		
		for(int i=0; i<fmArray.length; i++) {
				_errorPath = "\n\tPortType: " + fmArray[i].getFolderQName().getNCName() + "\n\tOperation: " + fmArray[i].getName();
				if(!buildFlow(fmArray[i])) {
					
					success = false;	// set to false but keep going
					this.deletePersistedSupportingNodes();
				}
		}

		return success;
	}	
	
			
	/**
	 * Generate the Document Type within a FlowModel.
	 *
	 * @param fm the FlowModel for the desired web service operation.
	 * @param documentTypesToGenerate List of Document Types to generate (Headers, Body ...)
	 * @return success of the Document Type generation.
	 * @throws Exception error during algorithm processing.
	 */
	public boolean buildRecords(FlowModel fm, String documentTypesToGenerate) throws Exception {
    	String nsPath = _baseNSPath;
		
    	// 4. Get new path for Folder
        NSName nsPathName = NSName.create(nsPath);
        // 5. Validate Input/Output Operations and Message extraction abilities
        if(!isValidOpType(fm))
        	return false;
		
		// 6. If Folder does not exist, create and persist Folder
		if(NSFacade.getNSNode(nsPath) == null) {
			Interface ifc = FlowGenUtil.getInterface(nsPathName, _pkg);
			NSFacade.saveNewNSNode(ifc);
			_nodesPersisted.add(ifc);
		}
		
		// 7. Add to newFolders
		_newFolders.addElement(nsPath);
	        
        Binding[] bindings = fm.getBindings();
        if(bindings == null || bindings.length == 0)
        	return false;	// cannot determine which level to generate supporting records to
        
        // One RPC binding marks the whole model as RPC.
        for(int i=0; i<bindings.length; i++)
        	if(BuilderUtil.isRPC(bindings[i], fm, this))
        		fm.setRPC(true);

        // 8. Generate supporting Records
        if(!genRecords(fm, nsPath, documentTypesToGenerate))
        	return false;
        
        return true;
	}

	public boolean buildFlow(FlowModel fm)
    throws Exception
  {
    String folder = fm.getFolderName();

    // The portType folder name is converted to an IS name. An empty result is rejected before
    // anything is persisted.
    folder = NSWSDescriptor.wsdl2isname(folder);
    if ((folder == null) || (folder.length() < 1)) {
      registerError(FlowBuilderMessageBundle.ERROR_INVALID_FOLDER_NAME);
      return false;
    }

    String nsPath = this._baseNSPath + "." + folder;

    NSName nsPathName = NSName.create(nsPath);

    if (!isValidOpType(fm)) {
      return false;
    }
    if (NSFacade.getNSNode(nsPath) == null) {
      Interface ifc = FlowGenUtil.getInterface(nsPathName, this._pkg);
      NSFacade.saveNewNSNode(ifc);
      this._nodesPersisted.add(ifc);
    }

    this._newFolders.addElement(nsPath);

    Binding[] bindings = fm.getBindings();
    if ((bindings == null) || (bindings.length == 0)) {
      registerError(FlowBuilderMessageBundle.ERROR_OPERATION_NO_BINDING);
      return false;
    }
    for (int i = 0; i < bindings.length; i++) {
      if (BuilderUtil.isRPC(bindings[i], fm, this)) {
        fm.setRPC(true);
        if (BuilderUtil.isEncoded(bindings[i], fm, this)) {
          fm.setEncoded(true);
        }
      }
    }
    if (!genRecords(fm, nsPath, null))
    {
      return false;
    }

    // The service name is built as "<portTypeLocalName>_<operation>", converted to an IS name. A
    // name that fails word validation is treated as missing and reported as invalid.
    String name = fm.getName();
    name = fm.getFolderQName().getLocalName() + "_" + name;
    name = NSWSDescriptor.wsdl2isname(name);
    if (NSName.validateWord(name) != null) {
      name = null;
    }

    if ((name == null) || (name.length() < 1))
    {
      registerError(FlowBuilderMessageBundle.ERROR_INVALID_SVC_NAME);
      return false;
    }

    String NSNameStr = nsPath + ":" + name;

    FlowSvcImpl fsi = FlowGenUtil.getFlowSvcImpl(this._pkg, NSName.create(NSNameStr), null, "webservice");

    fsi.setParentWSD(this._nsWsd);
    

    TryCatchBuilder tcb = new TryCatchBuilder();
    FlowSequence tryFS = tcb.bldTrySeq();

    FlowMap wsdFm = FlowGenUtil.getFlowMap();
    wsdFm.setComment("WebService Descriptor and Operation");

    // The wsdName set step built here is never added to wsdFm. Only the operation-name set is
    // attached to the map.
    FlowGenUtil.getFlowMapSet("wsdName", 1, 0, this._nsWsd);

    Operation op = fm.getOperation();
    String operationName = null;

    if (op != null) {
      operationName = op.getName();
    }
    FlowMapSet setWsdOpFm = FlowGenUtil.getFlowMapSet("wsdOperationName", 1, 0, operationName);

    wsdFm.addNode(setWsdOpFm);

    tryFS.addNode(wsdFm);

    PortsSeqBuilder psb = new PortsSeqBuilder(fm, this);
    FlowBranch portBranch = psb.bldPortBranch();
    tryFS.addNode(portBranch);

    NSRecord inRec = fm.getInputRecRef();

    // Any "auth" and "_port" fields already in the stored input record are removed before the flow
    // is built. This keeps the port and URL branches from reading stale fields. "auth" is rebuilt
    // further down and "_port" is re-added as optional.
    if ((inRec != null) && (!noRecord("auth", inRec))) {
      NSField authField = inRec.getFieldByName("auth");
      inRec.removeField(authField);
    }
    if ((inRec != null) && (!noRecord("_port", inRec))) {
      NSField portField = inRec.getFieldByName("_port");
      inRec.removeField(portField);
    }
    URLSeqBuilder usb = new URLSeqBuilder(fm);
    FlowBranch urlBranch = usb.bldURLBranch();
    tryFS.addNode(urlBranch);

    FlowBranch bindingBranch = FlowGenUtil.getFlowBranch(SWITCH_BINDING);

   
    String bindingLabel = null;

    // Version priority: an explicit descriptor version comes first. Otherwise the version of the
    // named descriptor node is used if it exists and is a descriptor. Failing both, the current
    // version applies.
    NSWSDescriptor.Version version = null;
    if (this._wsdVersion == null) {
      if (this._nsWsd == null) {
        version = NSWSDescriptor.CURRENT_VERSION;
      } else {
        NSNode node = Namespace.current().getNode(this._nsWsd);
        if ((node != null) && (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE))) {
          version = ((NSWSDescriptor)node).getVersion();
        } else {
          version = NSWSDescriptor.CURRENT_VERSION;
        }
      }
    }
    else {
      version = this._wsdVersion;
    }
    for (int i = 0; i < bindings.length; i++)
    {
      bindingLabel = getBindingLabel(bindings[i]);

      FlowSequence bindFS = getBindingSequence(bindings[i], fm, bindingLabel, version, _enableCompatibility);

      if (bindFS != null) {
        bindingBranch.addNode(bindFS);
      }

    }

    tryFS.addNode(bindingBranch);

    // The input record is fetched again because the branch builders above may have replaced it. A
    // missing input becomes an empty record so the auth and control fields can still be attached.
    inRec = fm.getInputRecRef();

    NSRecord outRec = fm.getOutputRecRef();

    if (inRec == null) {
      inRec = new NSRecord(Namespace.current());
    }

    // The auth structure has two parts. Transport gives type, user, pass and serverCerts. Message
    // gives user, pass, serverCerts and partnerCert. The password fields carry the
    // "field_password" hint.
    if (noRecord("auth", inRec))
    {
      Namespace ns = Namespace.current();
      NSRecord authRec = new NSRecord(ns, "auth", 0);

      authRec.setOptional(true);

      authRec.setClosed(true);
      inRec.addField(authRec);

      NSRecord transportInfoRec = new NSRecord(ns, "transport", 0);

      transportInfoRec.setOptional(true);

      transportInfoRec.setClosed(true);

      NSField transportTypeField = new NSField(ns, "type", 1, 0);
      transportTypeField.setOptional(true);

      NSField transportUserField = new NSField(ns, "user", 1, 0);
      transportUserField.setOptional(true);

      NSField transportPassField = new NSField(ns, "pass", 1, 0);
      transportPassField.setOptional(true);

      Object[][] pairs = { { "field_password", "true" }
      };
      IData hints = IDataFactory.create(pairs);
      transportPassField.setHints(hints);

      NSRecord transportServerCertsRec = new NSRecord(ns, "serverCerts", 0);

      transportServerCertsRec.setOptional(true);

      transportServerCertsRec.setClosed(true);

      NSField transportPrivateKeyField = new NSField(ns, "keyStoreAlias", 1, 0);

      transportPrivateKeyField.setOptional(false);

      NSField transportCertChainField = new NSField(ns, "keyAlias", 1, 0);

      transportCertChainField.setOptional(false);

      transportServerCertsRec.addField(transportPrivateKeyField);
      transportServerCertsRec.addField(transportCertChainField);

      transportInfoRec.addField(transportTypeField);
      transportInfoRec.addField(transportUserField);
      transportInfoRec.addField(transportPassField);
      transportInfoRec.addField(transportServerCertsRec);

      addKerberosAuthInfo(transportInfoRec, version);

      authRec.addField(transportInfoRec);

      NSRecord messageInfoRec = new NSRecord(ns, "message", 0);

      messageInfoRec.setOptional(true);

      messageInfoRec.setClosed(true);

      NSField messageUserField = new NSField(ns, "user", 1, 0);
      messageUserField.setOptional(true);

      NSField messagePassField = new NSField(ns, "pass", 1, 0);
      messagePassField.setOptional(true);
      messagePassField.setHints(hints);

      NSRecord messageServerCertsRec = new NSRecord(ns, "serverCerts", 0);

      messageServerCertsRec.setOptional(true);

      messageServerCertsRec.setClosed(true);

      NSField messagePrivateKeyField = new NSField(ns, "keyStoreAlias", 1, 0);

      messagePrivateKeyField.setOptional(false);

      NSField messageCertChainField = new NSField(ns, "keyAlias", 1, 0);

      messageCertChainField.setOptional(false);

      messageServerCertsRec.addField(messagePrivateKeyField);
      messageServerCertsRec.addField(messageCertChainField);

      NSField messagePartnerCertField = new NSField(ns, "partnerCert", 3, 0);

      messagePartnerCertField.setOptional(true);

      messageInfoRec.addField(messageUserField);
      messageInfoRec.addField(messagePassField);
      messageInfoRec.addField(messageServerCertsRec);
      messageInfoRec.addField(messagePartnerCertField);

      addKerberosAuthInfo(messageInfoRec, version);

      authRec.addField(messageInfoRec);
    }

    addHeadersToSignature(fm, inRec, fm.getInputHeaderRecs());

    NSRecord[] faultRecs = fm.getFaultRecs();

    // The message exchange pattern starts as in-out. With no output it becomes in-only, or robust
    // in-only when fault records exist. It returns to in-out whenever output headers are present,
    // since those still need a reply.
    MEPType mepType = MEPType.MEP_URI_IN_OUT;

    if (outRec == null) {
      mepType = MEPType.MEP_URI_IN_ONLY;
      outRec = new NSRecord(Namespace.current());
      if (faultRecs != null)
        mepType = MEPType.MEP_URI_ROBUST_IN_ONLY;
      if ((fm.getOutputHeaderRecs() != null) && (fm.getOutputHeaderRecs().length > 0)) {
        mepType = MEPType.MEP_URI_IN_OUT;
      }
    }
    // The fault field is named "SOAP-FAULT" in compatibility mode and "fault" otherwise. It is
    // added only when the output lacks that name. HTTP GET and POST bindings never get one.
    // bindingLabel holds the label of the last binding processed in the loop above.
    if (((_enableCompatibility) && (noRecord("SOAP-FAULT", outRec))) || 
      ((!_enableCompatibility) && (noRecord("fault", outRec)))) if ((!"HTTP_GET".equals(bindingLabel)) && (!"HTTP_POST".equals(bindingLabel)))
      {
        NSRecord faultRecord = obtainFaultNSRecord(version, fm, outRec);

        outRec.addField(faultRecord);
      }
    // Output headers go into the output signature only for in-out operations, unless compatibility
    // mode is on. In compatibility mode they are always added.
    if ((_enableCompatibility) || (MEPType.MEP_URI_IN_OUT.equals(mepType))) {
      addHeadersToSignature(fm, outRec, fm.getOutputHeaderRecs());
    }

    // Version gates: transportInfo is added from 8.2, and addressing and reliable-messaging fields
    // from 9.0. Kerberos settings inside auth are added from 9.8.
    if (version.compareTo(NSWSDescriptor.Version._8_2) >= 0) {
      NSRecord transportInfoRecord = obtainTransportInfoNSRecord();

      outRec.addField(transportInfoRecord);
    }

    if ((outRec.getFieldByName("messageAddressingInfo") == null) && 
      (version.compareTo(NSWSDescriptor.Version._9_0) >= 0))
    {
      // These library document references are flattened into inline copies by
      // convertNSRecordRefToNSRecord. The signature then holds its own structure rather than a
      // reference to the library node.
      NSRecordRef msgAddressingInfoRecord = new NSRecordRef(Namespace.current(), "messageAddressingInfo", (NSRecord)NSFacade.getNSNode("wm.server.soap:messageAddressingInfo"), 0);

      msgAddressingInfoRecord.setOptional(true);
      msgAddressingInfoRecord.setNillable(false);

      msgAddressingInfoRecord.setClosed(true);

      outRec.addField(convertNSRecordRefToNSRecord(msgAddressingInfoRecord));
    }

    if ((outRec.getFieldByName("reliableMessagingInfo") == null) && 
      (version.compareTo(NSWSDescriptor.Version._9_0) >= 0))
    {
      NSRecordRef reliableMessagingInfoRecord = new NSRecordRef(Namespace.current(), "reliableMessagingInfo", (NSRecord)NSFacade.getNSNode("wm.server.soap:reliableMessagingInfo"), 0);

      reliableMessagingInfoRecord.setOptional(true);
      reliableMessagingInfoRecord.setNillable(false);

      reliableMessagingInfoRecord.setClosed(true);

      outRec.addField(convertNSRecordRefToNSRecord(reliableMessagingInfoRecord));
    }

    // The control fields timeout, _port, _url, endpointAlias and transportHeaders are added only
    // if missing. This lets a rerun over an existing record avoid duplicating them.
    if (inRec.getFieldByName("timeout") == null) {
      NSField timeoutField = inRec.addField("timeout", 1, 0, null);
      timeoutField.setOptional(true);
    }

    if (inRec.getFieldByName("_port") == null) {
      NSField port = inRec.addField("_port", 1, 0, null);
      port.setOptional(true);
    }

    if (inRec.getFieldByName("_url") == null) {
      NSField url = inRec.addField("_url", 1, 0, null);
      url.setOptional(true);
    }

    if (inRec.getFieldByName("endpointAlias") == null) {
      NSField endpointAliasField = inRec.addField("endpointAlias", 1, 0, null);
      endpointAliasField.setOptional(true);
    }

    if (inRec.getFieldByName("transportHeaders") == null) {
      NSField transportHeadersField = inRec.addField("transportHeaders", 2, 0, null);

      transportHeadersField.setOptional(true);
    }
 
    if ((inRec.getFieldByName("messageAddressingProperties") == null) && 
      (version.compareTo(NSWSDescriptor.Version._9_0) >= 0))
    {
      NSRecordRef addressing = new NSRecordRef(Namespace.current(), "messageAddressingProperties", (NSRecord)NSFacade.getNSNode("wm.server.soap:messageAddressingProperties"), 0);

      addressing.setOptional(true);
      addressing.setNillable(false);

      addressing.setClosed(true);

      inRec.addField(convertNSRecordRefToNSRecord(addressing));
    }

    if ((inRec.getFieldByName("reliableMessagingProperties") == null) && 
      (version.compareTo(NSWSDescriptor.Version._9_0) >= 0))
    {
      NSRecordRef reliableMessaging = new NSRecordRef(Namespace.current(), "reliableMessagingProperties", (NSRecord)NSFacade.getNSNode("wm.server.soap:reliableMessagingProperties"), 0);

      reliableMessaging.setOptional(true);
      reliableMessaging.setNillable(false);

      reliableMessaging.setClosed(true);

      inRec.addField(convertNSRecordRefToNSRecord(reliableMessaging));
    }

    NSSignature nsSig = new NSSignature(inRec, outRec);
    fsi.setSignature(nsSig);

    // These steps clear from the pipeline the helper variables set during the flow, so they do not
    // leak into the caller's results.
    FlowMapDelete fmd = FlowGenUtil.getFlowMapDelete("wsdName", 1, 0);
    tryFS.addNode(fmd);

    fmd = FlowGenUtil.getFlowMapDelete("wsdOperationName", 1, 0);
    tryFS.addNode(fmd);

    fmd = FlowGenUtil.getFlowMapDelete("wsdBinderName", 1, 0);
    tryFS.addNode(fmd);

    FlowRoot flowRoot = fsi.getFlowRoot();
    flowRoot.addNode(tryFS);

    int iteration = 1;
    boolean success = false;
    String saveName = NSNameStr;
    
    // Saving is retried under a new name when the server rejects the node, up to 49 times. On
    // attempt n the name gets the suffix "_n", so "a.b:Port_op" becomes "a.b:Port_op_1", then
    // "_2", and so on. If all attempts fail, the loop ends without throwing and the last unsaved
    // service is still recorded.
    while ((success == false) && (iteration < 50)) {
      try {
        fsi.setOriginURI(_originURI);
        if( _originURI != null ) {
        	fsi.setModifiable( false );
        }
        NSFacade.saveNewNSNode(fsi);
        success = true;
      } catch (ServiceException e) {
        success = false;
        // Each retry appends the counter to the first name, never to the previous retry's name, so
        // the suffixes do not pile up.
        NSNameStr = saveName + "_" + iteration;
        fsi = FlowGenUtil.getFlowSvcImpl(this._pkg, NSName.create(NSNameStr), null, "webservice");
        fsi.setParentWSD(this._nsWsd);
        
        fsi.setSignature(nsSig);
        FlowRoot retryFlowRoot = fsi.getFlowRoot();
        // The same try sequence and signature are attached to the fresh service object, so every
        // retry carries identical flow content.
        retryFlowRoot.addNode(tryFS);
        iteration++;
      }
    }

    // Persisted nodes are kept newest first, so the deletion pass removes services and records
    // before the folders they live in.
    this._nodesPersisted.insertElementAt(fsi, 0);
    BuilderUtil.nsPersist(fm.getInputRec(), fm.getOutputRec());
    
    // A response service is generated only outside compatibility mode, for descriptors of version
    // 9.0 or later, and for operations that expect a reply. It uses the signature of the service
    // actually saved, including any retry suffix.
    if((!_enableCompatibility) && (version.compareTo(NSWSDescriptor.Version._9_0) >= 0) && (mepType != MEPType.MEP_URI_IN_ONLY)) {
        generateResponseServices(fsi.getNSName(),fsi.getSignature().getOutput());
    }
    
    return true;
  }
	
  /**
   * Generates the response service for an outbound service.
   * @param connectorName NSName of the connector
   * @param output response record
   * @throws Exception
   */
  private void generateResponseServices(NSName connectorName, NSRecord output) throws Exception {
	/* If the response service resides on a new folder, need to persist the new Interface.
	 * If this is the case, we also assume that we must create the generic fault response service
	 */
	NSName responseServiceName = WSOperation.resolveResponseServiceName(connectorName);
	// The folder is taken from the interface part of the response service name. A new folder also
	// means the generic fault response service does not exist yet, so it is created along with the
	// folder.
	NSName responseServiceFolderName = NSName.create(responseServiceName.getInterfaceName().toString());
	Namespace ns = Namespace.current();
	//Create the folder only if it is not already present
	if(!ns.nodeExists(responseServiceFolderName)) {
		//Create interface
		Interface ifc = FlowGenUtil.getInterface(responseServiceFolderName, _pkg);
		NSFacade.saveNewNSNode(ifc);
		_nodesPersisted.add(ifc);
		
		//Generate fault response service
		NSRecord faultResponseRecord = convertNSRecordRefToNSRecord((NSRecord) NSFacade.getNSNode("wm.server.soap:genericFaultResponse"));
		NSName genericFaultServiceName = WSOperation.resolveGenericFaultServiceName(connectorName);
		this.createOrUpdateResponseService(genericFaultServiceName, faultResponseRecord, true);
		
	}
	
	//Generate actual response service
	this.createOrUpdateResponseService(responseServiceName, output, false);
		
  }
  
  private void createOrUpdateResponseService(NSName responseServiceName, NSRecord inputRecord, boolean isFaultService) throws Exception {
	  
	NSRecord newRecord = inputRecord;
	  
	if(!isFaultService) {
		// Type 4 marks a record reference. The referenced record is cloned so that removing
		// reliableMessagingInfo leaves the connector's output untouched.
		if(inputRecord.getType() == 4) inputRecord = ((NSRecordRef)inputRecord).getNSRecord();
		newRecord = (NSRecord) inputRecord.clone();
		NSRecordWmPathProcessor.delete(newRecord, "reliableMessagingInfo");
	}
	  
	FlowSvcImpl responseService = FlowGenUtil.getFlowSvcImpl(_pkg, responseServiceName, new NSSignature(newRecord, null), null, true);
	Namespace theCurrentNS =  Namespace.current();
	
	// An existing response service is updated in place and is not added to the persisted list.
	// Only new ones are tracked for rollback.
	if(theCurrentNS.nodeExists(responseServiceName)) {
		NSFacade.updateNSNode(responseService, true);
	} else {
		responseService.setOriginURI(_originURI);
		if(_originURI != null) responseService.setModifiable(false);
		responseService.setParentWSD(_nsWsd);
	    this._nodesPersisted.insertElementAt(responseService, 0);
		NSFacade.saveNewNSNode(responseService);
	}
  }
  
  /**
   * A record counts as having fields only if it contains at least one non-record field somewhere
   * in its nesting. Nested empty records do not count. References are followed to their target
   * record.
   */
  private boolean recordHasFields(NSRecord record) {

    if(record instanceof NSRecordRef) {
      record = ((NSRecordRef)record).getNSRecord();
    }

    NSField[] fields = record.getFields();
    if(fields == null || fields.length == 0) return false;

    for(NSField onefield : fields) {
      if(!(onefield instanceof NSRecord)) return true;
      if(recordHasFields((NSRecord)onefield)) return true;
    }

    return false;
  }

  public void addHeadersToSignature(FlowModel fm, NSRecord rec, NSRecord[] headerrecords) {
    for(int h=0; h<headerrecords.length; h++) {
      if(headerrecords[h] != null) {
        String headerRecordFieldName = headerrecords[h].getNSName().getNodeName().toString(); 
        // skip the header when it is the record itself
        if(rec != headerrecords[h] && !(rec instanceof NSRecordRef && ((NSRecordRef)rec).getNSRecord() == headerrecords[h])) {
        //Check if the record already exists
          NSField existingField = rec.getFieldByName(headerRecordFieldName);
          if(existingField != null) {
            // If a field with the header's name already exists, it is turned into an array
            // (dimension 1) instead of adding a second field with the same name.
            existingField.setDimensions(1);
          } else {
          // add the header as an optional reference named after the header record
            NSRecordRef headerRecordRef = new NSRecordRef(Namespace.current(), headerRecordFieldName, headerrecords[h], 0);
            headerRecordRef.setOptional(true);
            headerRecordRef.setClosed(true);
            rec.addField(headerRecordRef);
          }
        }
      }
    }
  }
	
	/**
	 * Delete persisted supporting records and schema in the instance of an error
	 * in a service creation.
	 */
	public void deletePersistedSupportingNodes() throws NSException, Exception {
		Namespace ns = Namespace.current();
		for(Enumeration nodes = _nodesPersisted.elements(); nodes.hasMoreElements();) {
			NSNode node = (NSNode) nodes.nextElement();
			try{
				// Delete failures are swallowed on purpose so that one undeletable node does not
				// stop cleanup of the rest. The list itself is not cleared.
				ns.deleteNode(node);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Forget the nodes persisted by this builder without deleting them
	 */
	public void clearPersistedSupportingNodes() {
		if(_nodesPersisted != null)
			_nodesPersisted.clear();
	}
	
	/**
	 * Indicates if a NSRecord does not contain a particular field.
	 *
	 * @param name the name to be checked within the NSRecord.
	 * @param record the NSRecord to be looked within.
	 * @return true if not found, false is found.
	 */
	private static boolean noRecord(String name, NSRecord record) {
		// A null or blank name is reported as absent, so callers will add a field in that case.
		if(name == null || name.trim().equals(""))
			return true;

		NSField[] fields = record.getFieldNodes();
		for(int i=0; i<fields.length; i++)
			if(name.equals(fields[i].getName()))
				return false;
		return true;
	}
	
	/**
	 * Delete from the Namespace the documents referenced by a NSRecord, recursively.
	 *
	 * @param ns the current Namespace.
	 * @param node the NSRecord whose referenced documents are deleted.
	 * @param nsSet the Set used to verfiy reference and avoid endless loop.
	 */
	private void removeExistingDocs(Namespace ns, NSRecord node, Set<String> nsSet) {
	    NSNode refNode;
		NSName refName;
	    NSField [] fields = node.getFields();

	    for(NSField field : fields) {
			if(field.getType() == 4) {
			    refName = ((NSRecordRef) field).getTargetName();
			    refNode = ns.getNode(refName);

			    // The set of full names seen so far stops cycles between referencing documents.
			    // Referenced documents are emptied recursively before their own node is deleted.
			    if(!nsSet.contains(refName.getFullName())) {
					nsSet.add(refName.getFullName());
					removeExistingDocs(ns, (NSRecord)field, nsSet);
					try {
					    if(refNode != null)
					    	ns.deleteNode(refNode);
					} catch(NSException e) {
					    e.printStackTrace();
					}
			    }
			}
		}
	    return;
	}
	
	/**
	 * Generate the supporting Schemas and Records of the FlowModel.
	 *
	 * @param fm the flow model to be generated for.
	 * @param ifcStr string representation of the interface to have the Records persisted to.
	 * @param documentTypesToGenerate List of Document Types to generate (Headers, Body ...)
	 * @return success of the record generation.
	 * @throws Exception error during algorithm processing.
	 */
	public boolean genRecords(FlowModel fm, String ifcStr, String documentTypesToGenerate) throws Exception {
		boolean useRPC = fm.isRPC();
		boolean isEncoded = fm.isEncoded();
		Signature input = fm.getInput();
		Signature output = fm.getOutput();
		Signature[] faults = fm.getFault();
		Signature[] headers = fm.getHeader();
		

		// A null type list generates everything. Otherwise each section runs only when the list
		// names "Body", "Faults", "Headers" or "All". The check is a plain substring test.
		if((input != null) && (input.getMessage() != null) && (documentTypesToGenerate == null || (documentTypesToGenerate.contains("Body") || (documentTypesToGenerate.contains("All"))))) {
			
			Message inMsg = input.getMessage();
			// The input is treated as SOAP RPC only when it is RPC and also encoded. Output,
			// faults and headers follow the RPC flag alone.
			inMsg.setUseSoapRpc(useRPC&&isEncoded);
			NSRecord inRec = null;
			IData nsDecls = IDataFactory.create();
			// Resolve parts
			String [] parts = getPartsFromSignature(fm, true); 
		    String nodeName = fm.getFolderQName().getLocalName() + "_" + fm.getName() + "_Input";
			String ifcName = null;
			// When specific types are requested, records go directly under the base folder.
			// Otherwise they go under its "docTypes" subfolder.
			if(documentTypesToGenerate != null) {
				ifcName = _baseNSPath;
			} else {
				ifcName = _baseNSPath + "." + RECORD_FOLDER;
			}
			String recordname = ifcName + ":" + NSWSDescriptor.wsdl2isname(nodeName);
			NSNode recnode = NSFacade.getNSNode(recordname); 
		    // In document-types-only mode an existing record is deleted and then regenerated.
		    // Before the delete, the documents it references are also deleted when it is a plain
		    // record. In other modes the existing record is reused and its namespace declarations
		    // are read back.
		    if(recnode != null && recnode instanceof NSRecord) {
		    	if(generateDocutypeOnly) {
		    		if(recnode.getNodeTypeObj().getType().equals("record")) {
		    			Set<String> nsSet = new HashSet<String>();
		    			removeExistingDocs(Namespace.current(), (NSRecord) recnode, nsSet);
		    		}
		    		Namespace.current().deleteNode(recnode);
		    	} else {
		    		inRec = (NSRecord)recnode;
		    		nsDecls = this.getNSDeclsFromRecord(inRec);
		    	} 
		    }
			
			if(inRec == null) {
				inRec = genRecordsFromMsg(recordname, inMsg, parts, ifcName, nsDecls, false);
				nsDecls = this.getNSDeclsFromRecord(inRec);
			}
			// Check that the input record generation was successful
			if(inRec == null) {
				registerError( FlowBuilderMessageBundle.ERROR_NO_GEN_INPT_REC);
				return false;
			}
			
			// Save it into the signature
			fm.setInputRec(inRec);
			// Record Name must be saved in signature in order to support deploy of web service
			input.setRecordName(recordname);
			// Save the name space declarations
			fm.setInputNSDecls(nsDecls);
		}

		if((output != null) && (output.getMessage() != null) && (documentTypesToGenerate == null || (documentTypesToGenerate.contains("Body") || (documentTypesToGenerate.contains("All"))))) {
			Message outMsg = output.getMessage();
			outMsg.setUseSoapRpc(useRPC);
			NSRecord outRec = null;
			IData nsDecls = IDataFactory.create();
			// Resolve parts
			String [] parts = getPartsFromSignature(fm, false);
		    String nodeName = fm.getFolderQName().getLocalName() + "_" + fm.getName() + "_Output";
		    String ifcName = null;
			if(documentTypesToGenerate != null) {
				ifcName = _baseNSPath;
			} else {
				ifcName = _baseNSPath + "." + RECORD_FOLDER;
			}
		    String recordname = ifcName + ":" + NSWSDescriptor.wsdl2isname(nodeName);
		    NSNode recnode = NSFacade.getNSNode(recordname);
		    if(recnode != null && recnode instanceof NSRecord) {
		    	if(generateDocutypeOnly) {
		    		if(recnode.getNodeTypeObj().getType().equals("record")) {
		    			Set<String> nsSet = new HashSet<String>();
		    			removeExistingDocs(Namespace.current(), (NSRecord) recnode, nsSet);
		    		}
		    		Namespace.current().deleteNode(recnode);
		    	} else {
		    		outRec = (NSRecord)recnode;
		    		nsDecls = this.getNSDeclsFromRecord(outRec);
		    	} 
		    }

			if(outRec == null) {
				outRec = genRecordsFromMsg(recordname, outMsg, parts, ifcName, nsDecls, false);
				nsDecls = this.getNSDeclsFromRecord(outRec);
			}
			// Check that the output record generation was successful
			if(outRec == null) {
				registerError( FlowBuilderMessageBundle.ERROR_NO_GEN_OUTPT_REC);
				return false;
			}
			
			// Save it into the signature
			fm.setOutputRec(outRec);
			// Record Name must be saved in signature in order to support deploy of web service
			output.setRecordName(recordname);
			// Save the name space declarations
			fm.setOutputNSDecls(nsDecls);
		}
	    
		if((faults != null) && (documentTypesToGenerate == null || (documentTypesToGenerate.contains("Faults") || (documentTypesToGenerate.contains("All"))))) {
			for(int i=0; i<faults.length; i++) {
				if(faults[i].getMessage() != null) {
					Message faultMsg = faults[i].getMessage();
					faultMsg.setUseSoapRpc(useRPC);
					IData nsDecls = IDataFactory.create();
					NSRecord faultRec = null;
					
					String ifcName = null;
					if(documentTypesToGenerate != null) {
						ifcName = _baseNSPath;
					} else {
						ifcName = _baseNSPath + "." + RECORD_FOLDER;
					}
	
					String recordname = ifcName + ":" + NSWSDescriptor.wsdl2isname(faultMsg.getQName().getNCName());
					NSNode recnode = NSFacade.getNSNode(recordname);
				    if(recnode != null && recnode instanceof NSRecord) {
				    	if(generateDocutypeOnly) {
				    		if(recnode.getNodeTypeObj().getType().equals("record")) {
				    			Set<String> nsSet = new HashSet<String>();
				    			removeExistingDocs(Namespace.current(), (NSRecord) recnode, nsSet);
				    		}
				    		Namespace.current().deleteNode(recnode);
				    	} 
				    }

					// Fault records are always regenerated, and their namespace declarations
					// overwrite those of earlier faults. Only the last fault's declarations are
					// kept.
					faultRec = genRecordsFromMsg(recordname, faultMsg, null ,ifcName, nsDecls, false);
					
					// Save it into the signature
					fm.addFaultRec(faultRec);
					// Record Name must be saved in signature in order to support deploy of web service
					faults[i].setRecordName(recordname);
					// Save the name space declarations
					fm.setFaultNSDecls(nsDecls);
				}
			}
		}
		
		if(headers != null && (documentTypesToGenerate == null || (documentTypesToGenerate.contains("Headers") || (documentTypesToGenerate.contains("All"))))) {
			for(int i=0; i<headers.length; i++) {
				if((headers[i]).getMessage() != null) {
					QName[] partTypesFromExtendedElements = null;
		        	String namespace = null;
					//Put the namespace of the SOAP header part
					ExtendedElement[] extElements = headers[i].getExtendedElements();
			        if(extElements != null) {
			          for(ExtendedElement extElement : extElements) {
						// The namespace comes from the first extension element carrying a
						// "namespace" attribute. It is applied to the header's first field below.
						ExtendedAttribute extAttr = extElement.getExtAttr(QName.create(null, "namespace"));
			            if(extAttr != null) {
			              namespace = extAttr.getValue();
			              break;
			            }
			          }
			        }					
					Message headerMsg = headers[i].getMessage();
					String partName = getPartName(headers[i]);
					if(namespace != null)
						partTypesFromExtendedElements = new QName[] { QName.create(namespace, partName) };
					
					headerMsg.setUseSoapRpc(useRPC);
					IData nsDecls = IDataFactory.create();
					NSRecord headerRec = null;
					
					String nodeName = headerMsg.getRecordName( new String[] {partName});
					
					String ifcName = null;
					if(documentTypesToGenerate != null) {
						ifcName = _baseNSPath;
					} else {
						ifcName = _baseNSPath + "." + RECORD_FOLDER;
					}
					String recordname = ifcName + ":" + NSWSDescriptor.wsdl2isname(nodeName);
					NSNode recnode = NSFacade.getNSNode(recordname);
				    if(recnode != null && recnode instanceof NSRecord) {
				    	if(generateDocutypeOnly) {
				    		if(recnode.getNodeTypeObj().getType().equals("record")) {
				    			Set<String> nsSet = new HashSet<String>();
				    			removeExistingDocs(Namespace.current(), (NSRecord) recnode, nsSet);
				    		}
				    		Namespace.current().deleteNode(recnode);
				    	} 
				    }

					headerRec = genRecordsFromMsg(recordname,headerMsg, new String[] {partName} ,ifcName, nsDecls, true);

					if(headerRec != null) {
		
						NSField firstFieldOfHeaderRecord = headerRec.getField(0);
						if(partTypesFromExtendedElements != null)
							firstFieldOfHeaderRecord.setXmlNamespace(partTypesFromExtendedElements[0].getNamespaceName());
						// A single plain field is wrapped in a record and renamed to *body
						if(headerRec.getFieldCount() == 1 && firstFieldOfHeaderRecord.getType() == 1) {
							NSRecord wrapperRecord = new NSRecord(Namespace.current(), firstFieldOfHeaderRecord.getName(), 0);
							wrapperRecord.setXmlNamespace(firstFieldOfHeaderRecord.getXmlNamespace());
							wrapperRecord.setOptional(firstFieldOfHeaderRecord.isOptional());
							wrapperRecord.setNillable(firstFieldOfHeaderRecord.isNillable());
							wrapperRecord.setClosed(true);
							
					    	NSField starBody = firstFieldOfHeaderRecord;
					    	starBody.setName("*body");
					    	wrapperRecord.addField(starBody);
							
					    	headerRec.removeField(0);
					    	
							headerRec.addField(wrapperRecord);
							// Update header Record with modifications
							NSFacade.updateNSNode(headerRec, true);
						} 
						
						if(headers[i].isInputSignature()) {
							fm.addInputHeaderRec(headerRec);
							headers[i].setRecordName(recordname);
						} else {
							fm.addOutputHeaderRec(headerRec);
							headers[i].setRecordName(recordname);
						}
						
						fm.addHeaderRec(headerRec);
						
						
						// Save the name space declarations
						fm.setHeaderNSDecls(nsDecls);
					}
				}
			}
		}
	
		
		return true;
	}
	
	private String [] getPartsFromSignature(FlowModel fm, boolean input) {
		String [] parts = null;
		String flowname = fm.getName();
		Binding [] bindings = fm.getBindings();
		// The result comes from the first binding whose operation info matches this model's name.
		// Null means no match or no signature for that direction.
		for (Binding binding : bindings) {
			OperationBindingInfo[] bindinginfos = binding.getOperationInfos();
			for (OperationBindingInfo bindinginfo : bindinginfos) {
				if (flowname.equals(bindinginfo.getName())) {
					Signature sig = (input ? bindinginfo.getInput() : bindinginfo.getOutput());
					return (sig != null ? sig.getParts() : null);
				}
			}
		}
		return parts;
	}
	
	/**
	 * Generate supporting Records from a Message from a wsdl Signature.
	 *
	 * @param msg the Message from whom to have its Records generated.
	 * @param ifc string representation of the interface to have the Records persisted to.
	 * @return the NSRecord object.
	 * @throws Exception error during algorithm processing.
	 */		
	public NSRecord genRecordsFromMsg(String recordName, Message msg, String [] parts, String ifc, IData nsDecls, boolean setUniversal) throws Exception {

		// Create a middle Interface node for records
		if(NSFacade.getNSNode(ifc) == null) {
			Interface face = FlowGenUtil.getInterface(NSName.create(ifc), _pkg);
			NSFacade.saveNewNSNode(face);
			// A folder made here goes to the front of the list, unlike the base folders appended
			// in the constructor and in buildFlow. It is therefore deleted before records created
			// earlier in the same run.
			_nodesPersisted.insertElementAt(face, 0);
		}

		if((msg.getParts() == null) || (msg.getParts().length == 0)) {
			return genEmptyRecord(msg, ifc);
		} else {
			String nodeName = msg.getQName().getNCName();
			// Generate Schemas
			if (_schemaArray == null && !initSchemas(ifc, nodeName))
			{
				return null;	// Error messages handled in initSchemas
			}

			WSDUtil wsdUtil = new WSDUtil(_schemaArray, _nodesPersisted, _schemaDomain, _docTypeDomain, _gen_all_types, _reg_doc, _nsWsd);
			wsdUtil.setUserDefinedURIReferencePrefixPairs(_userDefinedURIReferencePrefixPairs);
			try {
				// Pass in folder path to help determine if other shadow records exist.
				String recName = null;
				String universalName = null;
				if (setUniversal) {
					universalName = msg.getTypeNameURI();
				}
				if( (recName = wsdUtil.genRecords( recordName, msg, parts, Namespace.current(),
							_pkg, ifc, null, false, Locale.getDefault(), universalName, _cm_compliant, _cm_lax, _cm_preserve, _optimizeBase64Binary, _originURI ))
																									!= null ) {
					
					NSRecord msgRecord = (NSRecord) NSFacade.getNSNode(recordName);
					
					// If warning exist, post them
					Vector warnings = wsdUtil.getWarnings();
					int wrnCount = 0;
					for(int i=0; i<warnings.size(); i++) {
						Values[] wrnVal = (Values[]) warnings.elementAt(i);
						if(wrnVal != null) {
							for(int j=0; j<wrnVal.length; j++) {
								wrnCount++;
								String warningMsg = BuilderUtil.bldSchemaErr(wrnVal[j], wrnCount);
								registerWarning(FlowBuilderMessageBundle.ERROR_SCHEMA_ERROR, warningMsg);
							}
						}
					}
					
					IDataUtil.merge(wsdUtil.getUsedURIPrefixPairs(), nsDecls);
					return msgRecord;
				}
				else { // msgRecord was null, possibly because a message part did not have a type/element 
					NSRecord msgRecord = (NSRecord) NSFacade.getNSNode(recordName);
					
					IDataUtil.merge(wsdUtil.getUsedURIPrefixPairs(), nsDecls);
				
					if( msgRecord != null) {// Message Type resolved
						registerWarning( FlowBuilderMessageBundle.WARNING_GEN_REC_EXISTS, recordName );
						return msgRecord;
					}
					else {// Message Type was null
						Vector errors = wsdUtil.getErrors();
						int errCount = 0;
						for( int i=0; i<errors.size(); i++ ) {
							Values[] errVal = (Values[]) errors.elementAt(i);
							for( int j=0; j<errVal.length; j++ ) {
								errCount++;
								String errorMsg = BuilderUtil.bldSchemaErr(errVal[j], errCount);
								registerError(FlowBuilderMessageBundle.ERROR_SCHEMA_ERROR, errorMsg);
							}
						}
					}
				}
			} catch(Exception e) {
				registerError(e);
			}
		}
		return null;
	}
	
	/**
	 * Generate an empty Record for a Message that has no parts, or return the
	 * existing Record of that name.
	 *
	 * @param msg the Message from which to generate a Record.
	 * @param ifc the string representation from whom to store the Record to.
	 * @return the NSRecord object.
	 * @throws Exception error during algorithm processing.
	 */	
	public NSRecord genEmptyRecord(Message msg, String ifc) throws Exception {
		// If there is no parts, then return empty record w/ messageName
		String recordName = ifc + ":" + msg.getQName().getNCName();

		// Generate Empty Record and persist into localIndex(middle Interface)
		NSRecord newRec = (NSRecord) NSFacade.getNSNode(recordName);
		
		// An existing record is returned unchanged with a warning. A new one is saved, unlocked
		// and then re-read, so the returned object is the namespace's own copy.
		if(newRec != null)
			registerWarning( FlowBuilderMessageBundle.WARNING_GEN_REC_EXISTS, recordName );
		else{
			NSRecord nsr = FlowGenUtil.getNSRecord(recordName, _pkg);

			nsr.setOriginURI(_originURI);
			if( _originURI != null ) {
				nsr.setModifiable( false );
			}

			NSFacade.saveNewNSNode(nsr);
			String nodeName = nsr.getNSName().getFullName( );
			NSFacade.unlockNSNode(nodeName);
			newRec = (NSRecord) NSFacade.getNSNode(recordName);
			
			_nodesPersisted.insertElementAt(newRec, 0);
		}
		
		return newRec;
	}
	
	public String getBindingLabel(Binding binding) throws Exception {
		return BuilderUtil.getProtocolLabel(binding, this);
	}
	
	public FlowSequence getBindingSequence(Binding binding, FlowModel fm, String bindLabel, NSWSDescriptor.Version wsdVersion, boolean enableCompatibility) throws Exception {
		

		if(bindLabel == null || bindLabel.equals("UNKNOWN"))
			return null;
		
		if (bindLabel.equals("SOAP_RPC") || bindLabel.equals("SOAP_MSG")) {
			String opStyle = BuilderUtil.getSOAPProtocolLabel(binding, fm, this);
			// SOAP labels with a null, RPC or message operation style produce a SOAP sequence. Any
			// other style gets no SOAP sequence and is then checked against the HTTP labels.
			if(opStyle == null || opStyle.equals("SOAP_RPC")|| opStyle.equals("SOAP_MSG")) {
				SoapBindingBuilder bindBuilder = new SoapBindingBuilder(fm, binding, _wsd.getTargetNamespace(), wsdVersion, enableCompatibility);
				return bindBuilder.createSeq();
			} else if (bindLabel.equals("UNKNOWN"))
				return null;
		}
		
		if (bindLabel.equals("HTTP_GET")) {
			// 2 and 3 are the binding modes passed for GET and POST, respectively.
			HTTPBindingBuilder bindBuilder = new HTTPBindingBuilder(fm, binding, 2, this, wsdVersion, enableCompatibility);

			return bindBuilder.createSeq();
		}
		if (bindLabel.equals("HTTP_POST")) {
			HTTPBindingBuilder bindBuilder = new HTTPBindingBuilder(fm, binding, 3, this, wsdVersion, enableCompatibility);
			
			return bindBuilder.createSeq();
		}
		
		return null;
	}
	
	private IData getNSDeclsFromRecord(NSRecord record) {
		Hashtable<NSRecord, NSRecord> records = new Hashtable<NSRecord, NSRecord>();
		return this.getNSDeclsFromRecord(record, records);
	}
	
	private IData getNSDeclsFromRecord(NSRecord record, Hashtable<NSRecord, NSRecord> records) {
		
		String uri, prefix;
		IData nsDecls = IDataFactory.create();
		
		if(record != null) {
			IDataCursor cur = nsDecls.getCursor();
			
			NSField [] fields = record.getFieldNodes();
			NSField onefield;
			
			for(int i=0; i<fields.length; i++) {
				onefield = fields[i];
				if (fields[i] instanceof NSRecordRef) {
					onefield = ((NSRecordRef)onefield).getNSRecord();
				}
				
				// If field is a record, check if it was traversed before
				if(onefield instanceof NSRecord && !records.containsKey(onefield)) {
					records.put((NSRecord)onefield, (NSRecord)onefield);
					IDataUtil.merge( getNSDeclsFromRecord((NSRecord)onefield, records), nsDecls );
				}
				
				// Collect the declaration of the field itself
				getNSDeclFromField(cur, fields[i]);
			}
			QName un = record.getUniversalName();
			// When the record has a universal name, the prefix is looked up in the compiled
			// schemas' URI-prefix pairs and the first non-blank prefix wins. A record name without
			// a prefix is then renamed "prefix:name".
			if(un != null) {
				uri = un.getNamespace();
				if(uri != null && !uri.trim().equals("")) {
					for(int s=0; s<_schemaArray.length; s++) {
						IData temp = _schemaArray[s].getURIReferencePrefixPairs();
						prefix = IDataUtil.getString(temp.getCursor(), uri);
						if(prefix != null && !prefix.trim().equals("")) {
							IDataUtil.put( cur, prefix, uri);
							
							// Update record name for Universal Name wrapper record
							if(record.getName() != null && record.getName().indexOf(":") == -1) {
								record.setName(prefix + ":" + record.getName());
							}
							break;
						}
					}
				}
			}
	        cur.destroy();
		}
		
		return nsDecls;
	}
	
	private void getNSDeclFromField(IDataCursor cur, NSField field) {
		String fieldname = field.getName();
		
		// An unnamed record wrapping a single record takes that record's name
		if (fieldname == null)
		{
			if (field instanceof NSRecord) {
				NSField[] fields = ((NSRecord) field).getFieldNodes();
				if (fields != null && fields.length == 1 && fields[0] instanceof NSRecord) {
					fieldname = fields[0].getName();
				}
			}
		}
		
		if (fieldname == null)
			return;
		
		int indx = fieldname.indexOf(":");
		
		// A prefixed name such as "tns:Order" maps "tns" to the field's XML namespace. An
		// unprefixed record name maps the whole name to its namespace, or to its universal name's
		// namespace when none is set.
		if (indx > -1) {
			if(field.getXmlNamespace() != null)
				IDataUtil.put(cur, fieldname.substring(0, indx), field.getXmlNamespace().toString());
		} else {
			String uri = null;
			if(field instanceof NSRecord) {
				Name uriname = ((NSRecord)field).getXmlNamespace();
				if(uriname == null) {
					QName qn = ((NSRecord)field).getUniversalName();
					if(qn != null)
						uri = qn.getNamespace();
				} else {
					uri = uriname.toString();
				}
				
			}
			if(uri != null)
				IDataUtil.put(cur, fieldname, uri);
		}
	}
	
	/**
	 * Verification of Input/Ouput operation types.  Note that Solicit/Response
	 * is invalid because you cannot do callbacks via WSDL.
	 *
	 * @param fm the FlowModel of the operation to be checked.
	 */
	public boolean isValidOpType(FlowModel fm) {
		Signature input = fm.getInput();
		Signature output = fm.getOutput();
		
		// Op types: only output is 3, only input is 0, solicit-response is 2, request-response is
		// 1. When both signatures exist, the last signature of type 0 or 1 in the list decides.
		// Solicit-response is rejected.
		if(input == null && output != null) {
			fm.setOpType(3);
			return true;
		}
		
		if(output == null && input != null) {
			fm.setOpType(0);
			return true;
		}
		
		boolean isReqResp = true;
		
		// check for solicit_response and request_response
		Signature[] sigs = fm.getOperation().getSigList();

		if(sigs != null) {
	        int type;
	        for(int i=0; i<sigs.length; i++) {
	            type = sigs[i].getSigType();
	            switch (type) {
	            case 0:
					isReqResp = false;
					break;
	            case 1:
					isReqResp = true;
					break;
				default:
					break;
	            }
			}
		}
		
		if(!isReqResp) {
			fm.setOpType(2);
			// Notify that Solicit/Response not accepted
			registerError( FlowBuilderMessageBundle.ERROR_OPERATION_SOLICIT_RESP);
			return false;
		}
		
		fm.setOpType(1);
		
		return true;
	}
	
	/**
	 * Return the warning list
	 */
	public IData[] getWarningList() {
		if(_warnings.size() != 0)
		{
			int len = _warnings.size();
			
			IData[] warningArray = new IData[len];
			_warnings.copyInto(warningArray);
			return warningArray;
		}
		return null;
	}
	
	/**
	 * Clear the warning list
	 */
	public void clearWarnings() {
		_warnings.clear();
	}
	
	/**
	 * Register warning with warning list.
	 *
	 * @param code warning code.
	 */
	public void registerWarning(String code) {
		registerWarning(code, null);
	}
	
	/**
	 * Register warning with warning list.
	 *
	 * @param code warning code.
	 * @param sub warning substitution.
	 */
	public void registerWarning(String code, String sub) {
		IData warningData = BuilderUtil.composeWarning( this, code, sub );
		_warnings.addElement(warningData);
	}

	/**
	 * Return the WSDL URL
	 */
	public String getURL() {
		return _wsdURL;
	}
	
	/**
	 * Return the error path
	 */
	public String getErrorPath() {
		return _errorPath;
	}
	
	/**
	 * Return the error list
	 */
	public IData[] getErrorList() {
		if(_errorList.size() != 0)
		{
			int len = _errorList.size();
			
			IData[] errorArray = new IData[len];
			 _errorList.copyInto(errorArray);
			return errorArray;
		}
		return null;
	}
	
	/**
	 * Register error by registering a error code into the error list
	 */
	public void registerError(String code) {
		registerError(code, null);
	}
	
	/**
	 * Register error by registering a error code and a substitution string
	 * into the error list
	 * @param code the String code for the error
	 * @param sub the String containing a description more detailed than
	 * the generic <code>code</code> parameter
	 */
	public void registerError(String code, String sub) {
		IData errorData = BuilderUtil.composeError( this, code, sub );
		_errorList.addElement(errorData);
	}

    /**
     * Register error by directly inserting an error message into the error list, instead of
     * the default message for the code used by registerError().
     * @param code the String code for the error
     * @param errorMessage the String containing the error message directly
     */
    public void registerErrorMessage(String code, String errorMessage) {
        IData errorData = BuilderUtil.composeErrorMessage( this, code, errorMessage );
        _errorList.addElement(errorData);
    }
	
	/**
	 * Register error by registering the error message from caught exception.
	 */
	public void registerError(Throwable e) {
		registerError( FlowBuilderMessageBundle.ERROR_SERVER_ERROR, e.toString() );
	}
	
	/**
	 * Record the service path
	 */
	public void setErrorPath(String path) {
		_errorPath = path;
	}
	
	/**
	 * Return the list of newly generated folders, if any.
	 *
	 * @return array of newly generated folders.
	 */
	public String[] getNewFolderList() {
		if(_newFolders.size() != 0)
	    {
	    	int len = _newFolders.size();
	        
	        String[] fldrArray = new String[len];
	        _newFolders.copyInto(fldrArray);
	    	return fldrArray;
	    }
	    return null;
	}
	
	/**
	 * Return the list of updated services, if any.
	 *
	 * @return array of updated services.
	 */
	public String[] getUpdateServices() {
		return _updatedServices;
	}
	
	/**
	 * Resolved Part by using Signature instead of message
	 * 
	 * @param sig Signature to resolve part
	 */
	private String getPartName(Signature sig) {
		if(sig == null) {
			return null; 
		}
		
		String partName = null;
		ExtendedElement[] ees = sig.getExtendedElements();
		if (ees != null) {
			for (ExtendedElement ee : ees) {
				ExtendedAttribute ea = ee.getExtAttr(QName.create(null, "part"));
				// When several extension elements carry "part", the last one wins.
				if (ea != null) {
					partName = ea.getValue();
				}
			}
		}
		
		return partName;
	}
	
	// Builds the fault record from the SOAP fault document matching the descriptor version
	private NSRecord obtainFaultNSRecord(NSWSDescriptor.Version wsdVersion, FlowModel fm, NSRecord out) {
		Namespace ns = Namespace.current();
		NSRecord soapFaultRecord = null;
		NSRecord faultRecordFromNS = null;
		// Before 8.2 the fault is "SOAP-FAULT", copied from the 1.1/1.2 fault document, and fault
		// details go into both detail records. From 8.2 it is "fault" with a single "detail". The
		// library record is deep-cloned so that additions never touch the shared node.
		if (wsdVersion.compareTo(NSWSDescriptor.Version._8_2) < 0)
		{
		    soapFaultRecord = new NSRecord(ns, "SOAP-FAULT", 0);
		    faultRecordFromNS = (NSRecord)ns.getNode("wm.server.soap:SOAPFault");
		}
		else
		{
		    soapFaultRecord = new NSRecord(ns, "fault", 0);
		    faultRecordFromNS = (NSRecord)ns.getNode("pub.soap.utils:SOAPFault");
		}
		soapFaultRecord.setOptional(true);
		soapFaultRecord.setClosed(false);

		faultRecordFromNS = (NSRecord)faultRecordFromNS.deepClone();
		NSField[] faultRecFields = faultRecordFromNS.getFields();
		for (NSField field : faultRecFields)
		  soapFaultRecord.addField(field);
		NSRecord[] faultRecs = fm.getFaultRecs();
		if (wsdVersion.compareTo(NSWSDescriptor.Version._8_2) < 0)
		{
		    NSRecord detailRecord_11 = (NSRecord)NSRecordWmPathProcessor.get(faultRecordFromNS, "Fault_1_1/detail");
		    NSRecord detailRecord_12 = (NSRecord)NSRecordWmPathProcessor.get(faultRecordFromNS, "Fault_1_2/SOAP-ENV:Detail");

		    addDetailEntryRecords(out, detailRecord_11, faultRecs);
		    addDetailEntryRecords(out, detailRecord_12, faultRecs);

		}
		else
		{
		    NSRecord faultDetail = (NSRecord)soapFaultRecord.getFieldByName("detail");
		    addDetailEntryRecords(out, faultDetail, faultRecs);
		}
		return soapFaultRecord;
	}
	
	/**
	 * Helper function to get a copy of the type of the input.
	 * 
	 * @param record Given Record to copy type from.
	 * @return NSRecord The copy of the new NSRecord.
	 */
	private static NSRecord convertNSRecordRefToNSRecord(NSRecord record) {
          // This builds an inline copy of type 2 with the source's properties and its fields
          // recursively copied. Nested records and references become plain records, and other
          // fields are deep-cloned.
          NSRecord newRecord = new NSRecord(Namespace.current());
          newRecord.setValues(record.getValues());
          newRecord.setType(2);
          newRecord.removeAllFields();
          NSField[] fields = record.getFields(); 
          for (NSField field : fields) { 
            if(field instanceof NSRecord)
            	newRecord.addField(convertNSRecordRefToNSRecord((NSRecord)( field )));
            else
            	newRecord.addField((NSField) field.deepClone());
          }
          return newRecord;
      }
	
	// Builds the hardcoded transportInfo record
	private NSRecord obtainTransportInfoNSRecord() {
		Namespace ns = Namespace.current();
		NSRecord tiRec = null;
		NSRecord reqHeaderRec = null;
		NSRecord respHeaderRec = null;
		NSField status = null;
		NSField statusMsg = null;
		
		tiRec = new NSRecord(ns, "transportInfo", 0);
		tiRec.setOptional(true);
		tiRec.setClosed(false);
		
		reqHeaderRec = new NSRecord(ns, "requestHeaders", 0);
		reqHeaderRec.setOptional(true);
		reqHeaderRec.setClosed(false);
		
		respHeaderRec = new NSRecord(ns, "responseHeaders", 0);
		respHeaderRec.setOptional(true);
		respHeaderRec.setClosed(false);
		
		status = new NSField(ns, "status", 1, 0);
		status.setOptional(true);
	
		statusMsg = new NSField(ns, "statusMessage", 1, 0);
		statusMsg.setOptional(true);
		
		tiRec.addField(reqHeaderRec);
		tiRec.addField(respHeaderRec);
		tiRec.addField(status);
		tiRec.addField(statusMsg);
		return tiRec;
	}	      
	
	private void addDetailEntryRecords(NSRecord out, NSRecord detailRecord_11, NSRecord[] faultRecs)
	{
		if (faultRecs != null)
		{
		  for (NSRecord faultRecord : faultRecs) {
			if (faultRecord != null) {
			  // Fault records that are the output record itself, directly or through a reference,
			  // are skipped. So are records whose name already appears as a field of the output.
			  if ((faultRecord != out) && (((!(faultRecord instanceof NSRecordRef))) || (((NSRecordRef)faultRecord).getNSRecord() != out)))
			  {
			    if (noRecord(faultRecord.getName(), out)) {
			      NSField[] fields = faultRecord.getFields();
			      for (NSField field : fields) {
			        detailRecord_11.addField(field);
			      }
			    }
			  }
			}
		  }
		}
	}
	
	private void addKerberosAuthInfo(NSRecord infoRec, NSWSDescriptor.Version version)
	{
	    if(version.compareTo(NSWSDescriptor.Version._9_8) < 0 )
	        return;

    	Object[][] pairs = { { "field_password", "true" }  };
    	IData hints = IDataFactory.create(pairs);
    	Namespace ns = Namespace.current();
    	NSRecord kerberosInfoRec = new NSRecord(ns, "kerberosSettings", 0);
    	kerberosInfoRec.setOptional(true);
        kerberosInfoRec.setClosed(true);
        
        NSField jaasContextField = new NSField(ns, "jaasContext", 1, 0);
        jaasContextField.setOptional(true);
        
        NSField clientPrincipalField = new NSField(ns, "clientPrincipal", 1, 0);
        clientPrincipalField.setOptional(true);

        NSField clientPasswordField = new NSField(ns, "clientPassword", 1, 0);
        clientPasswordField.setOptional(true);
        clientPasswordField.setHints(hints);

        NSField servicePrincipalField = new NSField(ns, "servicePrincipal", 1, 0);
        servicePrincipalField.setOptional(true);
        
        NSField servicePrincipalFormField = new NSField(ns, "servicePrincipalForm", 1, 0);
        servicePrincipalFormField.setOptional(true);
        
        kerberosInfoRec.addField(jaasContextField);
        kerberosInfoRec.addField(clientPrincipalField);
        kerberosInfoRec.addField(clientPasswordField);
        kerberosInfoRec.addField(servicePrincipalField);
        kerberosInfoRec.addField(servicePrincipalFormField);
        
        infoRec.addField(kerberosInfoRec);
	}
}
