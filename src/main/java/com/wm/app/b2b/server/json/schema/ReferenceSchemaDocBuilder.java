/*
 * Turns a JSON reference schema into document fields. The referred schema is followed through any
 * chain of references. An object target becomes a record reference to a separately described
 * document, and any other target is described inline. Before an object is used, its reference
 * paths are walked and a SchemaException is thrown if a reference value repeats along one path.
 * Generated document names are made unique against the namespace and the package store, and each
 * created document's resolved schema JSON is stored in referencedSchemas. referenceSchema is set
 * only by the info constructor.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.ReferenceSchema;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.SchemaException;
import com.zallador.is.jsonschema.internal.JsonPrinter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JournalLogger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ReferenceSchemaDocBuilder extends JsonDocBuilder {

	ReferenceSchema referenceSchema;
    public static final int CYCLIC_REF = 44;

    public ReferenceSchemaDocBuilder() {
    }

	protected ReferenceSchemaDocBuilder(final DocBuilderInfo info) {
	    super(info);
	    referenceSchema = (ReferenceSchema) info.getSchema();
    }

	public void describeReferenceProperties(final Namespace ns, final String name, final NSRecord nsRec, final int dim) {

		describeReferenceProperties(ns, name, nsRec, dim, referenceSchema.getReferredSchema());
	}
	
	private void describeReferenceProperties(final Namespace ns, final String name, final NSRecord nsRec, final int dim,
			Schema referredSchema) {
		
		// An object target gets a cycle check and then a named document. A chained reference is
		// resolved to its final target and dispatched again. Any other target is described
		// directly into nsRec.
		if( referredSchema instanceof ObjectSchema) {
			// The field name is passed as the location reported by a cycle exception.
			checkCyclicReference((ObjectSchema)referredSchema, name, new ArrayList<String>());
			processObjectSchema(ns, name, nsRec, dim, referredSchema);
		} else if (referredSchema instanceof ReferenceSchema) {
			referredSchema = resolveReferenceSchema(referredSchema, referenceSchema.getSchemaLocation());
			describeReferenceProperties(ns, name, nsRec, dim, referredSchema);
		} else {
			describePropertiesToDoc(ns, name, referredSchema, nsRec, dim);
		}
	}

	/** Process referenced ObjectSchema and create a NSField.*/
	private void processObjectSchema(final Namespace ns, final String name, final NSRecord nsRec, final int dim, Schema referredSchema) {
		String docName = referenceSchema.getRefValue();
			// A "#" ref points at the root document, so the else branch refers back to
			// rootRecordName instead of creating a new document.
			if (!"#".equals(docName)) {
				// Keeps only the last path segment, so "#/definitions/address" becomes
				// "docTypeRef_address". The pattern then turns punctuation into underscores.
				docName = "docTypeRef_" + docName.substring(docName.lastIndexOf('/') + 1);
				docName = Pattern.compile("[- #&@^!%*:$./\\~;,~+=)(|}{/\\]//\\[/><\"]").matcher(docName).replaceAll("_");
				int ii = 0;
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(packageName);
				// Append or increment a numeric suffix until the name is free in the namespace and package store
				while (ns.nodeExists(NSName.create(ifcName, docName)) ||  
						(pkg != null && pkg.getStore() != null && pkg.getStore().descriptionExists(NSName.create(ifcName, docName)))) {
					// Take "docTypeRef_address" as taken. Its tail "address" does not parse, so ii
					// becomes 1 and the name becomes "docTypeRef_address_1". If that is also
					// taken, the tail parses to 1, ii becomes 2, and the name becomes
					// "docTypeRef_address_2".
					try{
                       ii = Integer.parseInt(docName.substring(docName.lastIndexOf('_') + 1, docName.length()));
					}catch(NumberFormatException e) {
						ii++;
						docName = docName + "_"+ ii;			
						continue;
					}
					ii++;
					docName = docName.substring(0, docName.lastIndexOf('_')) + "_"+ ii;			
				}
				
				// A record already built under this name in this run is reused rather than
				// described again.
				NSRecord nsRecord = (NSRecord) nsRecords.get(NSName.create(ifcName, docName));
				if (nsRecord == null) {
					describeToDoc(referredSchema, ns, docName);
				}

				NSRecordRef nsRef = new NSRecordRef(ns, name, NSName.create(ifcName, docName), dim);
				nsRec.addField(nsRef);
				// Records the JSON of the schema this reference resolves to, keyed by the new
				// document name.
				addToReferredSchemas(docName);
				
				
			} else {
				NSRecordRef nsRef = new NSRecordRef(ns, name, NSName.create(ifcName, rootRecordName), dim);
				nsRec.addField(nsRef);
			}
	}
	
	/** Get the referenced schema instance from the given schema. */
	public Schema resolveReferenceSchema(Schema referredSchema, String schemaLocation) {
		return resolveReferenceSchema(referredSchema, schemaLocation, new ArrayList<String>());
	}
			
	/**
	 * The caller's list is extended in place with each reference value visited. A value seen twice
	 * throws before it loops. The argument must be a ReferenceSchema, or the cast fails.
	 */
	public Schema resolveReferenceSchema(Schema referredSchema, String schemaLocation, ArrayList<String> referenceQueue) {
		ReferenceSchema ref;
		do {
			ref = (ReferenceSchema) referredSchema;
			if (referenceQueue.contains(ref.getRefValue())) {
				throw new SchemaException(schemaLocation, JournalLogger.getString(_bundle, 62, CYCLIC_REF,
						new Object[] { String.join(",", referenceQueue) }));
			}
			referenceQueue.add(ref.getRefValue());
			referredSchema = ref.getReferredSchema();
		} while (referredSchema instanceof ReferenceSchema);
		return referredSchema;
	}

	/**
	 * Check the given schema for cyclic references. Each property schema that is a
	 * ReferenceSchema is resolved; if it resolves to an ObjectSchema, its properties
	 * are checked further along the same reference path.
	 */
	private void checkCyclicReference(Schema schema, String schemaLocation, ArrayList<String> refValueList) {

		if (!(schema instanceof ObjectSchema)) {
			return;
		}
		ObjectSchema objectSchema = (ObjectSchema) schema;
		List<Schema> schemaList = objectSchema.getPropertySchemas().values().stream()
				.filter(s -> s instanceof ReferenceSchema).collect(Collectors.toList());

		for (Schema s : schemaList) {
			// Each property works on its own copy of the path. Two sibling properties that refer
			// to one definition are therefore not taken as a cycle; only a repeat along a single
			// path is.
			ArrayList<String> curPathRefList = new ArrayList<>(refValueList);
			Schema resolvedSchema = resolveReferenceSchema(s, schemaLocation, curPathRefList);
			if (resolvedSchema instanceof ObjectSchema) {
				checkCyclicReference(resolvedSchema, schemaLocation, curPathRefList);
			}
		}
	}
	
	/** Collect the referred schemas while creating documents. */
	private void addToReferredSchemas(String docName) {
		// The schema is printed through JsonPrinter into an in-memory buffer, which yields the
		// JSON text stored below.
		StringWriter strWriter = new StringWriter();
		JsonPrinter jsonWriter = new JsonPrinter(strWriter);
		Schema referredSchema = referenceSchema.getReferredSchema();
		if (referredSchema instanceof ReferenceSchema) {
			referredSchema = resolveReferenceSchema(referredSchema, referenceSchema.getSchemaLocation());
		}
		referredSchema.describeTo(jsonWriter);
		String jsonString = strWriter.toString();
		referencedSchemas.put(NSName.create(ifcName, docName), jsonString);
	}

}
