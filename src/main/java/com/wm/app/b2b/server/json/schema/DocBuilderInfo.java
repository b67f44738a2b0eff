/*
 * Carries a schema and its build context from one doc builder to the next. The three constructors
 * chain from eight arguments to seven to four. Fields the chosen constructor does not take, such
 * as schemaVersion, rootNSRecord, packageName and referencedSchemas, stay null unless a setter
 * fills them. The nsRecords and referencedSchemas tables are stored as given, so builders created
 * from infos holding the same table add to one shared table.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.Schema;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.Hashtable;

public class DocBuilderInfo {

	private Schema jSchema;
	private String ifcName;
	private String rootRecordName;
	private NSRecord rootNSRecord;
	private Hashtable<String, NSRecord> nsRecords;
	private Hashtable<NSName, String> referencedSchemas;
	private String schemaVersion;
	private String packageName;

	public DocBuilderInfo(Schema jSchema, String ifcName, String nsRecordName, NSRecord rootNSRecord, Hashtable<String, NSRecord> nsRecords, Hashtable<NSName, String> referenceSchemas, String specVersion,String packageName) {
		// Sets the referenced-schema table only after the chained constructors have run, because
		// those constructors never assign it.
		this(jSchema, ifcName, nsRecordName, rootNSRecord, nsRecords, specVersion, packageName);
		this.referencedSchemas = referenceSchemas;
	}
	
	public DocBuilderInfo(Schema jSchema, String ifcName, String nsRecordName, NSRecord rootNSRecord, 
			Hashtable<String, NSRecord> nsRecords, String specVersion,String packageName) {
		this(jSchema, ifcName, nsRecordName, nsRecords);
		this.schemaVersion = specVersion;
		this.rootNSRecord = rootNSRecord;
		this.packageName = packageName;
	}

	public DocBuilderInfo(Schema jSchema, String ifcName, String nsRecordName, Hashtable<String, NSRecord> nsRecords) {
		this.jSchema = jSchema;
		this.ifcName = ifcName;
		// The record name passed in is kept as the root record name; CombinedSchemaDocBuilder
		// passes null here when it fills an existing root record.
		this.rootRecordName = nsRecordName;
		this.nsRecords = nsRecords;
	}
	
	public void setNSRecord(NSRecord rootNSRecord) {
		this.rootNSRecord = rootNSRecord;
	}

	public Schema getSchema() {
		return jSchema;
	}

	public String getIfcName() {
		return ifcName;
	}

	public String getRootRecordName() {
		return rootRecordName;
	}

	public NSRecord getRootNSRecord() {
		return rootNSRecord;
	}

	public Hashtable<String, NSRecord> getNsRecords() {
		return nsRecords;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public Hashtable<NSName, String> getReferencedSchemas() {
		return referencedSchemas;
	}

	public void setReferencedSchemas(Hashtable<NSName, String> referencedSchemas) {
		this.referencedSchemas = referencedSchemas;
	}
}
