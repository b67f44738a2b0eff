/*
 * Builds read-only views of a named package for a UI: header details from its manifest, documented
 * services with their input and output fields, and the JSON specs of its REST descriptors. All
 * methods are static and keep no state; each one looks the package up again by name, through
 * Namespace or PackageManager. getServices walks the package's loaded service names in sorted
 * order and turns each signature field into a display row through getFieldType. getListOfApi turns
 * each REST descriptor node into a {name, spec} JSON object by running the generator for that
 * descriptor kind.
 */
package com.wm.app.b2b.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.zallador.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.zallador.is.rest.openapi.OpenAPIFormat;
import com.zallador.is.rest.swagger.SwaggerFormat;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.rsd.BaseRestDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Class to retrieve backend data for UI service
 *
 */
public final class PackageResourcesMetadata {

	private PackageResourcesMetadata() {

	}

	public static final String STRING = "String";
	public static final String STRING_LIST = "String List";
	public static final String STRING_TABLE = "String Table";
	public static final String DOCUMENT = "Document";
	public static final String DOCUMENT_LIST = "Document List";
	public static final String DOCUMENT_REF = "Document Reference";
	public static final String DOCUMENT_REF_LIST = "Document Reference List";
	public static final String OBJECT = "Object";
	public static final String OBJECT_LIST = "Object List";
	
	public static final String DISPLAY_NAME = "displayname";

	public static final String STATUS = "status";

	public static final String TAGS = "tags";
	
	private static final String UNKNOWN = "unknown";
	
	public static final String SCHEMES = "schemes";

	 

/**
 * Returns the package value map wrapped in POJO
 * 
 * @param packageName
 * @return
 * @throws ServiceException
 */
	public static PackageDetails getHomePageDetails(String packageName) throws ServiceException {
		// A package the Namespace does not know raises PKG_NOT_EXIST, with the requested name as
		// the message argument.
		Package pkg = (Package) Namespace.current().getPackage(packageName);
		if (pkg == null)
			throw new ServiceException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, null,
					new Object[] { packageName });
		String pkgName = pkg.getName();
		Manifest manifest = pkg.getManifest();
		String createdDate = manifest.getCreatedDate();
		String version = manifest.getVersion();
		String buildNum = manifest.getBuildNum();
		// ExtendedProperties represents the IData object of the package
		IDataMap properties = valuesToIDataMap(manifest.getExtendedProperties());
		String displayName = properties.getAsString(DISPLAY_NAME);
		String status = properties.getAsString(STATUS);
		String description = manifest.getDescription();
		String[] tags = null;
		// Tags are split on commas, and the whitespace around each comma is dropped, so "alpha ,
		// beta,gamma" gives {"alpha","beta","gamma"}. Whitespace at the two ends of the whole
		// string is kept, and a missing value leaves tags null.
		if (properties.getAsString(TAGS) != null)
			tags = properties.getAsString(TAGS).split("\\s*,\\s*"); // trim after and before comma
		return new PackageDetails(pkgName, displayName, status, tags, createdDate, version, buildNum, description);
	}

	/**
	 * Method to convert an IData array to IDataMap 
	 * 
	 * @param extendedProperty
	 * @return
	 */
	private static IDataMap valuesToIDataMap(IData[] extendedProperty) {
		IDataMap map = new IDataMap();
		// A null array yields an empty map. Entries without a "key" are skipped, and a later entry
		// whose key lowercases to the same text overwrites an earlier one.
		if (extendedProperty != null) {
			for (int index = 0; index < extendedProperty.length; index++) {
				IDataMap elemMap = new IDataMap(extendedProperty[index]);
				if (elemMap.getAsString("key") != null)
					map.put(elemMap.getAsString("key").toLowerCase().replace(" \\g", ""), elemMap.get("value"));
			}
		}
		return map;
	}
	
	/**
	 * Gets list of package loaded services
	 * 
	 * @param pkgName
	 * @return
	 */
	 
	public static ServiceDetails[] getServices(String pkgName) {
		Package pkg = PackageManager.getPackage(pkgName);
		Enumeration<String> services = pkg.getState().getLoaded();
		// Sorting by natural order makes the result alphabetical by full service name.
		ArrayList<String> list = Collections.list(services);
		list.sort(Comparator.naturalOrder());
		ArrayList<ServiceDetails>  svcDetailsList= new ArrayList<ServiceDetails>();
		for (String svcName : list) {
			NSNode nsnode = (NSNode) Namespace.current().getNode(svcName);
			// Names that do not resolve to a service node, including a null lookup, are left out.
			if (nsnode instanceof NSService) {
				NSService nsService = (NSService) nsnode;
				NSSignature sig = nsService.getSignature();
			    String svcComment = nsService.getComment()!=null?nsService.getComment().trim():null;
			    
			    // Only services with a non-blank comment and a signature are listed. The comment
			    // is stored trimmed.
			    if(svcComment != null && !svcComment.isEmpty() && sig != null) {
			    	ServiceInput[] inputArray = getInputSignature(sig.getInput());
			    	ServiceOutput[] outPutArray = getOutPutSignature(sig.getOutput());
			    	svcDetailsList.add(new ServiceDetails(svcName, null, svcComment, null, inputArray, outPutArray));
			    }
			}

		}
		
		// When no service qualifies, the result is an empty array rather than null.
		return svcDetailsList.stream().toArray(ServiceDetails[]::new);

	}

	/**
	 * Method to return Input Signature of a Service
	 * 
	 * @param input
	 * @return
	 */
	private static ServiceInput[] getInputSignature(NSRecord input) {
		
		ServiceInput[] serviceinputs = null;
		
		// A null signature record gives null, not an empty array.
		if(input != null) {
			NSField[] inFields = input.getFields();
			// Each field becomes one row. Document references get their target's full name
			// appended, so field "order" pointing at "a.docs:Order" shows as
			// "order(a.docs:Order)". A blank comment becomes "no comment", required is the
			// negation of optional, and a wrapper type of "unknown" in any case shows as "--".
			serviceinputs  = Arrays.stream(inFields)
					.map(field -> new ServiceInput( 
							(getFieldType(field).equals(DOCUMENT_REF) || getFieldType(field).equals(DOCUMENT_REF_LIST))?field.getName()+"("+((NSRecordRef)field).getTargetName().getFullName()+")":field.getName(),
							getFieldType(field),
							(field.getComment() != null && !field.getComment().trim().isEmpty())?field.getComment():"no comment",
							!field.isOptional(),
							field.getJavaWrapperTypeString().equalsIgnoreCase(UNKNOWN)?"--":field.getJavaWrapperTypeString())
					).toArray(ServiceInput[]::new);
		}
		
		return serviceinputs;
	}

	/**
	 * Method to return Output Signature of a Service
	 * 
	 * @param output
	 * @return
	 */private static ServiceOutput[] getOutPutSignature(NSRecord output) {
		
		ServiceOutput[] serviceOutputs = null;
	 
		
		if(output != null) {
			NSField[] outFields = output.getFields();
			// Field mapping mirrors getInputSignature, so a change to one should be made to both.
			serviceOutputs = Arrays.stream(outFields).map(field -> new ServiceOutput(
					(getFieldType(field).equals(DOCUMENT_REF) || getFieldType(field).equals(DOCUMENT_REF_LIST))?field.getName()+"("+((NSRecordRef)field).getTargetName().getFullName()+")":field.getName() ,
					getFieldType(field),
					(field.getComment() != null && !field.getComment().trim().isEmpty())?field.getComment():"no comment",
					!field.isOptional(),
					field.getJavaWrapperTypeString().equalsIgnoreCase(UNKNOWN)?"--":field.getJavaWrapperTypeString())
					)

					.toArray(ServiceOutput[]::new);
		}
 
		
		return serviceOutputs;

	}
	
	/**
	 * get Field from Signature
	 * @param nsField
	 * @return
	 */
	private static String getFieldType(NSField nsField) {

		// type
		String type = NSField.fieldEnum.getString(nsField.getType(), UNKNOWN);
		// The raw type name is mapped to a display label, and dimension 1 picks the List form. Any
		// other dimension keeps the single form for references, objects and documents, and
		// unmapped type names give null.
		switch (type) {
		case "string":
			type = getString(nsField);
			break;
		case "recref":
			type = DOCUMENT_REF;
			if (nsField.getDimensions() == 1) // 0,1,2
				type = DOCUMENT_REF_LIST;
			break;
		case "object":
			type = OBJECT;
			if (nsField.getDimensions() == 1) // 0,1,2
				type = OBJECT_LIST;
			break;
		case "record":
			type = DOCUMENT;
			if (nsField.getDimensions() == 1) // 0,1,2
				type = DOCUMENT_LIST;
			break;

		default:
			type = null;
			break;
		}

		return type;
	}

	/**
	 * get String from Signature
	 * @param nsField
	 * @return
	 */
	private static String getString(NSField nsField) {
		String type = STRING;
		// Dimension 0 gives String, 1 gives String List and 2 gives String Table; any other value
		// falls back to String.
		if (nsField.getDimensions() == 1) {// 0,1,2
			type = STRING_LIST;
		} else if (nsField.getDimensions() == 2)
			type = STRING_TABLE;
		return type;
	}
 
	
	public static JsonArray getListOfApi(String  pkgName) throws Exception {
		Package pkg = PackageManager.getPackage(pkgName);
		List<NSNode> pkgnodes = Namespace.current().getNodes(pkg);
		JsonArray rad = new JsonArray();
 
        // Iterating from the last index down means the output lists descriptors in the reverse of
        // getNodes order.
        for (int i = pkgnodes.size()-1; i >=0; --i) {
            NSNode node = (NSNode) ((Vector) pkgnodes).elementAt(i); 
            // Only REST descriptors are handled. REST V2 descriptors take the Swagger path,
            // provider descriptors take the OpenAPI path, and other nodes are skipped.
            if ((Object) node instanceof BaseRestDescriptor) { 
            	if(node instanceof NSRESTV2Descriptor) { 
 
         			NSRESTV2Descriptor swagger = (NSRESTV2Descriptor) node;  
 
        			//REST V2 OpenAPI Descriptor 
        			SwaggerRESTDescriptorGenerator swaggerGen = new SwaggerRESTDescriptorGenerator(swagger);
        			String swaggerSpec = swaggerGen.getRESTDescriptor(SwaggerFormat.JSON).replace("\\r\\n\\g", "");
        			// The wrapper text uses unquoted keys, which Gson's JsonParser accepts because
        			// it parses leniently. The spec string is embedded as raw JSON.
        			JsonObject swaggerObject = JsonParser.parseString("{"+"name: \""+node.getNSName().getFullName()+"\","+"spec:"+swaggerSpec+"}").getAsJsonObject();
        			JsonObject spec = swaggerObject.get("spec").getAsJsonObject();
 
        			// The schemes array is serialized, uppercased as text and parsed back, so
        			// ["http","https"] becomes ["HTTP","HTTPS"].
        			String schemes = spec.get(SCHEMES).toString();
        			spec.remove(SCHEMES);
        			spec.add(SCHEMES,JsonParser.parseString(schemes.toUpperCase()).getAsJsonArray());
 
        			swaggerObject.remove("spec");
        			swaggerObject.add("spec",spec);
        			rad.add(swaggerObject); 
             	}else if(node instanceof NSProviderDescriptor ) {
             		  
             		NSProviderDescriptor openAPI = (NSProviderDescriptor) node;
         	 
         			//REST V2 OpenAPI Descriptor 
         			OpenAPIDescriptorGenerator openapiGen = new OpenAPIDescriptorGenerator(openAPI);			 
         			// OpenAPI specs are wrapped the same way as the Swagger ones, but their
         			// schemes are not rewritten.
         			rad.add(JsonParser.parseString("{"+"name: \""+node.getNSName().getFullName()+"\","+"spec:"+openapiGen.getRESTDescriptor(OpenAPIFormat.JSON).replace("\\r\\n\\g", "")+"}").getAsJsonObject());

             	}
            }
        }
		return rad;
	}
}
