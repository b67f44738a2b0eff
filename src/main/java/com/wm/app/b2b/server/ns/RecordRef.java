/*
 * Finds and renames the namespace references held inside a record's tree. getReferencedRecords
 * walks the record through collectRecordRef, which recurses into nested records and passes other
 * fields to collectJSONRefs, collectedDerivedRefs and collectSchemaRef. Each reference is gathered
 * as an NSReference pairing a target name with the field path where it was found.
 * changeRecordReferences takes such paths back, resolves each one against the record through
 * ServicePathInfo, rewrites names equal to the old name, adds one search Item per reported outcome
 * and nulls every path it changed. changeJSONRefs is public and is reused by ServiceRef for JSON
 * schema extension properties.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.search.DocBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.Collection;
import java.util.ResourceBundle;

public class RecordRef {

    /**
     * Message bundle used only for the text of NOT_REFACTORED items whose path resolves to no
     * record reference, field reference or field.
     */
    static final ResourceBundle bundle = ResourceBundle.getBundle("com.wm.lang.ns.resources.RefactorMessageBundle");

    /**
	 *   Get all referenced records in this node. A reference may come from:
	 *    1) NSRecordRef
	 *    2) NSField
	 *    3) NSField (child of a NSRecord)
	 *    4) NSRecord
	 *    5) NSField with JSON Schema Extension
	 *
	 * @param record the record to scan
	 * @return NSReference[], an array of references.  If array length is 0, no references found
	 */
	public static NSReference[] getReferencedRecords(NSRecord record) {
        // References accumulate in the order the walk meets them across the whole recursion;
        // nothing filters out repeated targets.
        List collector = new List();

		collectRecordRef(record,collector);

		// With no references the shared empty constant is returned instead of a new array, so
		// callers only need to test for length 0.
		if (collector.size() == 0) {
			return NSReference.REFERENCE_NONE;
		} else {
			NSReference[] refs = new NSReference[collector.size()];
			collector.copyInto(refs);
			return refs;
		}
	}

	/**
	 * core method to collect all referenced records; walks the given record and its fields and
	 * collects all references they can have.
	 *
	 * @param record - the record to walk
	 * @param collector - collects all references.
	 */
	private static void collectRecordRef(NSRecord record, List collector) {
		// The record's own JSON schema extension properties are gathered first, whether it turns
		// out to be a reference or a container.
		collectJSONRefs(record,collector);
		// A record reference is a leaf here: only its target and path are recorded, and its fields
		// are not walked.
		if (record instanceof NSRecordRef) {
			NSRecordRef recordref = (NSRecordRef)record;
			collector.addElement( new NSReference(recordref.getTargetName(),recordref.getPath()));
		} else {
			// The parent name is stored under the fixed path PARENT_WSD, which
			// changeRecordReferences matches literally rather than resolving it as a field path.
			if (record.getParentWsd() != null) {		// check if parent project
				NSName parentWSD = NSName.create(record.getParentWsd());
				collector.addElement(new NSReference(parentWSD,"PARENT_WSD"));
			}

			NSField[] fields = record.getFieldNodes();
			if (fields == null) {
				return;
			}
			for (int i = 0; i < fields.length; i++) {
				// Type 4 fields are cast to NSRecordRef and recorded by target name and path
				// without descending into them.
				if (fields[i].getType() == 4) {
					// workaround to handle special case where NSRecordRef's parent is NSRecord
					// we want to keep NSRecordRef's parent set to the original record, hence set it to null
					// so that path does not exclude field/record name
					if (fields[i].getParentRecord().getParentRecord() instanceof NSRecordRef) {			
						fields[i].getParentRecord().setParent(null);
					}
					String path = (String) fields[i].getPath();
					NSName targetName = ((NSRecordRef)fields[i]).getTargetName();
					collector.addElement(new NSReference(targetName,path));
				} else if (fields[i].getType() == 2) {
					// For a type 2 field, an additionalProperties value names a target unless it
					// is empty or the literal true or false.
					if (fields[i].isJSONSchemaExtension()) {
						String additionalProp = 
						    ((OpenAPIProperties) fields[i].getJsonSchemaProperties()).getAdditionalProperties();
						if ((!Strings.isEmpty(additionalProp)) && 
						        (!"true".equals(additionalProp)) && 
						        (!"false".equals(additionalProp))) {
							collector.addElement(new NSReference(NSName.create(additionalProp), 
							                                     fields[i].getPath()));
						}
					}
					// The recursive call walks the nested record's own fields, so references at
					// any depth come back with their full paths.
					collectRecordRef((NSRecord)fields[i], collector);
				} else if (fields[i].getType() == 5) {
					// Type 5 fields are handled as field references: the target is recorded, and
					// the field's schema type is then checked as well.
					NSFieldRef nsFieldRef = (NSFieldRef) (Object) fields[i];
					String path = nsFieldRef.getPath();
					NSName targetName = nsFieldRef.getTargetName();
					collector.addElement(new NSReference(targetName, path));
					collectSchemaRef(fields[i], collector);
				} else {
                    collectJSONRefs(fields[i], collector);
					// If the field is the *doctype option list of a schema-registered record, its
					// options replace the schema check; otherwise a proxy simple type may still
					// point at a schema.
					if (!collectedDerivedRefs(record, fields[i], collector)) {
                        collectSchemaRef(fields[i], collector);
					}
				}
			}
		}
	}

    /**
     * Adds up to two references for a field with the JSON schema extension, both at the field's
     * own path: additionalProperties unless it is empty, true or false, and not unless it is
     * empty. For example, additionalProperties set to a document name yields one reference, while
     * true yields none.
     */
    private static void collectJSONRefs(NSField field, List collector) {
        if (field.isJSONSchemaExtension()) {
            String additionalProp = 
                ((OpenAPIProperties) field.getJsonSchemaProperties()).getAdditionalProperties();
            if ((!Strings.isEmpty(additionalProp)) && 
                    (!"true".equals(additionalProp)) && 
                    (!"false".equals(additionalProp))) {
                collector.addElement(new NSReference(NSName.create(additionalProp), 
                                                     field.getPath()));
            }
            String not = 
                ((OpenAPIProperties) field.getJsonSchemaProperties()).getNot();
            if ((!Strings.isEmpty(not))) {
                collector.addElement(new NSReference(NSName.create(not), 
                                                     field.getPath()));
            }
        }
    }

	/* 
	 * if parent is a schema-registered record and the field is the "*doctype" string field,
	 * each of its string options is collected as a reference
	 */
	static boolean collectedDerivedRefs(NSRecord parent, NSField field, List collector) {
		if (!parent.isSchemaRegistered()) {
			return false;
		}
		if (!field.getName().equals("*doctype")) {
			return false;
		}
		// Only a scalar field of type 1 qualifies; an array or another type falls back to the
		// schema check in the caller.
		if (field.getType() != 1) {
			return false;
		}
		if (field.getDimensions() != 0) {
			return false;
		}
		String[] opts = field.getStringOptions();
		if (opts == null) {
			return false;
		}
		// Every option becomes a reference at the same field path. An empty option array still
		// returns true, so the caller skips the schema check for that field.
		for (int i = 0; i < opts.length; i++) {
			String nsname = opts[i];
			NSName nsn = NSName.create(nsname);
			collector.addElement(new NSReference(nsn, field.getPath()));
		}
		return true;
	}
	

	private static void collectSchemaRef(NSField field, List collector) {
		if (field == null) {
			return;
		}
		ContentType cType = field.getContentType();
		
		// Only a content type of type 1 that is a proxy SimpleType with a schema type name can
		// point at a schema; everything else adds nothing.
		if (cType == null || cType.getType() != 1) {
			return;
		}
		
		SimpleType sType = (SimpleType) cType;
		if (!sType.isProxy()) {
			return;
		}
		
        QName qname = field.getSchemaTypeName();
        if (qname == null) {
        	return;
        }
        
        Name name = qname.getNamespaceName();
        // Without a namespace, the proxy's owner name is itself the target.
        if (name == null) {
            NSName nsName = sType.getTargetOwnerName();
            String path = field.getPath();
            collector.addElement(new NSReference(nsName, path));
        } else {
        	String schemaDomain = null;
        	// The schema domain comes from whichever of the two DatatypeRef classes the content
        	// type is; for any other class it stays null.
        	if (cType instanceof com.wm.lang.schema.datatype.DatatypeRef) {
        		schemaDomain = ((com.wm.lang.schema.datatype.DatatypeRef) cType).getSchemaDomain();
        	} else if (cType instanceof com.wm.lang.schema.datatypev2.DatatypeRef) {
        		schemaDomain = ((com.wm.lang.schema.datatypev2.DatatypeRef) cType).getSchemaDomain();
        	}
           
        	// When the simple type's own QName is in the current built-in set, resolve is used so
        	// built-ins are searched too; otherwise resolveDomain is used.
        	boolean includeBuiltins = BuiltIns.current().contains(sType.getQName());
        	NSName[] nodes = null;
            if (includeBuiltins) {
            	//check builtins too
                nodes = SchemaRegistry.resolve(name.toString(), schemaDomain);
            } else {
            	nodes = SchemaRegistry.resolveDomain(name.toString(), schemaDomain);
            }
            // Nothing is added when resolution returns null.
            if (nodes == null) {
            	return;
            }
            
            String path = field.getPath();
            // Of the resolved schema nodes, only those present in the current namespace that
            // declare a simple type with this local name are recorded, so one field can yield
            // several references.
            for (int i = 0; i < nodes.length; i++) {
                Namespace ns = Namespace.current();
                if (ns.nodeExists(nodes[i])) {
                    NSSchema schema = (NSSchema) ns.getNode(nodes[i]);
                    if (schema.containsSimpleType(qname.getNCName())) {
                        collector.addElement(new NSReference(nodes[i], path));
                    }
                }
            }
        }
	}

	/*
	 * contract: any entry in path that has been modified, will be changed to null.
	 * * so that we avoid changing the actual referenced node more than once
	 */
	static boolean changeRecordReferences(NSRecord record, 
									   	  String[] paths, 
									   	  NSName oldName, 
									   	  NSName newName,
                                          Collection<Item> items) {
        // Becomes true on any rename, including JSON properties, *doctype options and proxy
        // owners, some of which do not null their path.
        boolean changed = false;
		
		for (int i = 0; i < paths.length; i++) {
            String path = paths[i];

            // A null entry was handled by an earlier pass over the same array and is skipped.
            if (path == null) {
                continue;
            }

            // A PARENT_WSD entry rewrites the parent name when it equals the old name. The entry
            // is neither nulled nor given an Item, and it still falls through to the path lookup
            // below.
            if (path.equals("PARENT_WSD")) {
                if (record.getParentWsd() == null) {
                    continue;
                }

                NSName parentWSD = NSName.create(record.getParentWsd());

                if (oldName.equals(parentWSD)) {
                    record.setParentWsd(newName.getFullName());
                    changed = true;
                }
            }

            Object node = ServicePathInfo.current().get(record, path);

			if (node instanceof NSRecordRef) {
                NSRecordRef recordref = (NSRecordRef) node;

                // A reference whose target equals the old name is retargeted; failing that, one
                // whose own name equals the old full name is renamed. Either match nulls the path
                // and reports REFACTORED_OK, while a reference matching neither gets no Item.
                if (oldName.equals(recordref.getTargetName())){
                    recordref.setTargetName(newName);
                    changed = true;

                    Item item = new Item(new DocBody(), paths[i]);
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);

                    paths[i] = null;
                } else if (oldName.getFullName().equals(recordref.getName())) {
                    recordref.setName(newName.getFullName());
                    changed = true;

                    Item item = new Item(new DocBody(),paths[i] );
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);
                    paths[i] = null;
                }
			} else if (node instanceof NSFieldRef) {
                NSFieldRef fieldref = (NSFieldRef)node;
                
                // Field references are compared by target name only, and a mismatch adds no Item.
                if (oldName.equals(fieldref.getTargetName())){
                    fieldref.setTargetName(newName);
                    changed = true;

                    Item item = new Item(new DocBody(), paths[i]);
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK ));
                    items.add(item);

                    paths[i] = null;
                }
			} else if (node instanceof NSField) {
                NSField field = (NSField) node;
                // A plain field whose name does not match is reported NOT_REFACTORED and logged,
                // yet the JSON and proxy checks below still run and can set changed.
                if (oldName.getFullName().equals(field.getName())) {
                    field.setName(newName.getFullName());
                    Item item = new Item(new DocBody(),paths[i] );
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);
                    paths[i] = null;
                    changed = true;
                } else {
                    Item item = new Item(new DocBody(),paths[i]);
                    item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                    items.add(item);
                    JournalLogger.logError(8,
                                           160,
                                           record.getNSName().getFullName(),
                                           paths[i]);
                }
                
                if (changeJSONRefs(oldName, newName, field)) {
                    changed = true;
                }
                    
                ContentType cType = field.getContentType();
                // With no content type, a scalar string *doctype field has its options searched,
                // and only the first option equal to the old full name is replaced in the returned
                // array.
                if (cType == null) {
                    if ("*doctype".equals(field.getName()) &&
                        field.getType() == 1 &&
                        field.getDimensions() == 0) {
                        String[] opts = field.getStringOptions();
                        if (opts != null) {
                            for (int ii = 0; ii < opts.length; ii++) {
                                if (oldName.getFullName().equals(opts[ii])) {
                                    opts[ii] = newName.getFullName();
                                    changed = true;
                                    break;
                                }
                            }
                        }
                    }
                    continue;
                } else if (cType.getType() != 1) {
                    continue;
                }
                SimpleType sType = (SimpleType) cType;
                if (!sType.isProxy()) {
                    continue;
                }
                QName qname = field.getSchemaTypeName();
                if (qname == null) {
                    continue;
                }
                Name name = qname.getNamespaceName();
                if (name == null && oldName.equals(sType.getTargetOwnerName())) {
                    // With no namespace, a proxy owner equal to the old name is set to the new
                    // name; the path is not nulled here.
                    sType.setTargetOwnerName(newName);
                    changed = true;
                }
            } else if (!"PARENT_WSD".equals(paths[i])) {
                Item item = new Item(new DocBody(),paths[i]);
                item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.9")));
                items.add(item);
                JournalLogger.logError(8,
                                       160,
                                       record.getNSName().getFullName(),
                                       paths[i]);
            }
        }
        return changed;
	}	

    /**
     * Rewrites a field's additionalProperties and not values where either equals the old full name
     * exactly, and returns true if at least one was set. Fields without the JSON schema extension
     * are left unchanged and give false.
     */
    public static boolean changeJSONRefs(NSName oldName, NSName newName, 
                                         NSField field) {
        boolean changed = false;
        if (field.isJSONSchemaExtension()) {  
            String additionalProp = 
                ((OpenAPIProperties) field.getJsonSchemaProperties()).getAdditionalProperties();
            String not = 
                ((OpenAPIProperties) field.getJsonSchemaProperties()).getNot();
            if ((!Strings.isEmpty(additionalProp)) &&
                oldName.getFullName().equals(additionalProp)) {
                ((OpenAPIProperties) field.getJsonSchemaProperties()).setAdditionalProperties(newName.getFullName());
                changed = true;
            }
            
            if ((!Strings.isEmpty(not)) &&
                oldName.getFullName().equals(not)) {
                ((OpenAPIProperties) field.getJsonSchemaProperties()).setNot(newName.getFullName());
                changed = true;
            }
        }        
        return changed;
    }

}
