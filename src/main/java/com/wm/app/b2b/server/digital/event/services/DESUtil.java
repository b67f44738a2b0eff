/*
 * Converts namespace document types (NSRecord) into event types held in an event type repository,
 * and converts IData documents to and from events of those types. createType walks a record's
 * fields and recurses into nested and referenced records; it returns the nested types first and
 * the record's own type last. putType then writes only the types that are missing from the
 * repository or differ from it. encode finds the type, which is cached on the NSRecord, and fills
 * an EventBuilder through _encode; decode walks the record's fields to rebuild an IData. Values
 * the event type cannot hold are binary-coded into the _isData bytes field on encode and merged
 * back on decode, and the MAP_ANY system property, reread on each public call, decides whether Any
 * and unstructured content map to Any and Map types.
 */
package com.wm.app.b2b.server.digital.event.services;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryFileCorruptedException;
import com.zallador.events.type.repository.TypeRepository;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JavaWrapperType;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Table;
import com.wm.util.coder.DefaultReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.ReferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;

/**
 * @exclude
 * 
 * DE Util class
 */
public final class DESUtil {

    /**
     * Both levels are passed as the level argument to JournalLogger. debuglevel gates whole-call
     * messages such as begin, end and repository results, while tracelevel gates the per-field
     * messages logged inside the loops.
     */
    private static final int debuglevel = 1;
    private static final int tracelevel = 5;
    // Debug
    static boolean debug = isDebug();
    
    // Add a few fields
    public static String GUID_KEY = "_guid";
    /**
     * Name of the bytes field that createType adds to every generated type, nested ones included.
     * _encode stores there an IDataBinCoder encoding of every key it could not place in a typed
     * field, and decode reads it back to restore those keys.
     */
    public static String ISDATA_KEY  = "_isData";
    /**
     * Key inside an IData naming the namespace document type the content belongs to. _encode and
     * transformMapField use it to encode Any or Map content as a full event of that type, and
     * decode writes it back after decoding such an event.
     */
    public static String STAR_DOCTYPE = "*doctype";
    
    /* 
     * System property controlling whether Any and unstructured documents are
     * mapped to Any/Map types (default true).
     */
    private static String MAP_ANY_PARM  = "watt.server.DES.support.MAP_ANY";

    public static final String WARNING = "warnings";
    /**
     * addWarning stores the localized warning text under this key in each warning IData it
     * creates.
     */
    public static final String WARNING_MSG = "warningMessage";
    public static final String WARNING_CODE = "warningCode";
    
    /**
     * Set to true by the constructor. createType and putType refuse to run while it is false.
     */
    private boolean initialized;
    /**
     * The trackers are queried on every call rather than once, so a missing factory or repository
     * service is found at call time: createType and putType throw ServerException, and encode
     * throws RuntimeException.
     */
    private ServiceTracker typeFactoryTracker;
    private ServiceTracker repositoriesTracker;

    
    /**
     * Every IDataBinCoder built in this instance uses this reference manager and the priority
     * class loader, so bytes written by _encode and transformScalarDataType are read back by
     * decode and transformEventData with the same settings. Nothing in this class assigns
     * priorityClassLoader, so the coders receive null for it.
     */
    private ReferenceManager gRefMgr = new DefaultReferenceManager();
	private ClassLoader priorityClassLoader = null;
    
    /**
     * Copy of the MAP_ANY_PARM setting. createType, encode, decode and _encode reread it on entry,
     * so every call on the instance sees the current system property. The helpers that run during
     * those calls read this field instead of the property.
     */
    private boolean spikeAny = true;
    
    /**
     * Records the two service trackers and marks the instance ready. The services themselves are
     * fetched from the trackers only when a method needs them.
     */
    public DESUtil(ServiceTracker typeFactoryTracker, ServiceTracker repositoriesTracker) {
        this.typeFactoryTracker = typeFactoryTracker;
        this.repositoriesTracker = repositoriesTracker;
        this.initialized = true;
    }
    
    /**
     * Asks JournalLogger whether debug-plus logging is on at debuglevel. The public entry points
     * call it again on each run to refresh the static debug flag, so logging can be switched on or
     * off while the server is running.
     */
    private static boolean isDebug()
    {
       return JournalLogger.isLogEnabledDebugPlus(debuglevel, 1, 159);
    }
    
    /**
     * Builds event types for one record. The method first checks the record and the services, then
     * sets up the type info, the annotations and one field definition per usable field. Nested and
     * referenced records are turned into their own types through recursive calls, and the results
     * collect in eventList ahead of this record's type. Fields that cannot be mapped are skipped,
     * and each such field adds a warning to warnings, which the caller owns. Repository and event
     * failures become ServerException carrying nsName.
     */
    public EventType[] createType(String nsName, NSRecord nsr, boolean inLine, ArrayList<IData> warnings) throws ServerException {
       // Boolean.valueOf returns true only for the text "true", in any case, so any other value
       // for the property turns off the Any and Map mapping. When the property is absent the
       // default "true" applies.
       spikeAny = Boolean.valueOf(System.getProperty(MAP_ANY_PARM, "true"));
       debug = isDebug();
       ArrayList<EventType> eventList = new ArrayList<EventType>();

       // The encoded name becomes the qualified name of both the type info and the type. The
       // recursive calls below also derive the names of inline child types from it.
       String typeName = encodeEventName(nsName, inLine);

       String userGuid = null;
       String userTime = null;

       EventType eventType = null;
       
       // Indexed by the Java wrapper type code. Only the warning for code 13 uses it, to name the
       // value's class.
       Class[] JWTClasses = JavaWrapperType.getClasses();


       // Everything below dereferences nsr, so a missing record fails here first, with the
       // record's name as the message substitution.
       if (nsr == null) {
    	   throw new ServerException(DigitalEventMessageBundle.class,  
					       "9004",
					       "",
					       nsName);
       }
       // The code below recurses into nested and referenced records, so a record that contains
       // itself is rejected before any type is built.
       if (nsr.isRecursive()) {
    	   throw new ServerException(DigitalEventMessageBundle.class,  
					       "9003",
					       "",
					       nsName);
       }
       // Not initialized, a missing TypeFactory, missing Repositories and a repository lookup
       // failure all raise the same 9005 error for nsName. Only the repository failure is also
       // logged.
       if (!initialized) {
    	   throw new ServerException(DigitalEventMessageBundle.class,  
			       				"9005",
					       		"",
					       		nsName);
       }
	   TypeFactory typeFactory = (TypeFactory)typeFactoryTracker.getService();
		if (typeFactory == null) {
    	   throw new ServerException(DigitalEventMessageBundle.class,  
			       				"9005",
					       		"",
					       		nsName);
		}
		Repositories repositories = (Repositories)repositoriesTracker.getService();
       if (repositories == null) {
    	   throw new ServerException(DigitalEventMessageBundle.class,  
			       				"9005",
					       		"",
					       		nsName);
       }

		TypeRepository typeRepo;
        AnnotationTypeRepository annotationRepo;
        try {
            typeRepo = repositories.getTypeRepository();
            annotationRepo = repositories.getAnnotationTypeRepository();
        } catch (RepositoryException ex) {
      	   Server.logError(ex);
	       throw new ServerException(DigitalEventMessageBundle.class,  
						"9005",
				       		"",
				       		nsName);
        }
		
        // The static debug flag was refreshed at the top of this call, so this message reflects
        // the current log setting.
        if (debug) {
          JournalLogger.logDebugPlus(debuglevel, 9999, 159, "createType called for:" + typeName);
        }

        // Try to create the type
        try {
        	EventTypeInfoBuilder etib;

            // Create the EventTypeBuilder
            EventTypeBuilder eventTypebuilder = typeFactory.getEventTypeBuilder();
              
          if (debug) {
            JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got a builder");
          }
            // This check, and the similar ones below, only decide whether to log. The builders and
            // annotation types are used afterwards without a separate null test.
            if (eventTypebuilder != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got EventTypeBuilder");
            	}
            }
            
          if (debug) {
            JournalLogger.logDebugPlus(debuglevel, 9999, 159, "create unique annotation");
          }
          // Add types
            FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();
            if (fd != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got FieldDefinitionBuilder");
            	}
            }

            

            // ANNOTATIONS
            // get registered annotation types
		    AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
            // The annotation types are looked up by name in the annotation repository. EventId and
            // EventTime are used only for root types of publishable records on an alias of DES
            // type, and is.Inline only for inline nested types.
            if (eventIdType != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got EventIdType");
            	}
            }
		    AnnotationType eventTimeType = annotationRepo.getAnnotationType("EventTime");
            if (eventTimeType != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got EventTimeType");
            	}
            }
            AnnotationType isInlineType = annotationRepo.getAnnotationType("is.Inline");
            if (isInlineType != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got isInlineType");
            	}
            }
            
            // TYPE DESCRIPTOR
            // get the type descriptor factory
            TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
            if (td != null) {
            	if (debug) {
		        JournalLogger.logDebugPlus(debuglevel, 9999, 159, "Got TypeDescriptorFactory");
            	}
            }

            // EVENT TYPE INFO
            etib = typeFactory.getEventTypeInfoBuilder();
            // The type info carries the encoded name, the publishable flag and the delivery QoS
            // decided below. It is built before any field is added.
            etib.setQualifiedName(typeName);

            // desAlias is true only when the record is publishable, its event description names a
            // connection alias that exists in the runtime configuration, and that alias is of DES
            // type. The type is then marked publishable only when both conditions hold; a
            // publishable record on any other alias, or with no description, produces a
            // non-publishable type.
            boolean desAlias = false;
            if(nsr.isPublishable()) {
       		  EventDescription ed = nsr.getEventDescription();
       		  ConnectionAlias alias = null;
       		  if (ed != null) {
       			  alias = DispatchFacade.getRuntimeConfiguration().getConnectionAliasOrNull(ed.getConnectionAliasName());
       		  }
       		  if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.DES)) {
       			  desAlias = true;
       		  }
       	  }
       	  if ((nsr.isPublishable()) && desAlias) {
       	     etib.setPublishable(true);
       	  } else {
       		 etib.setPublishable(false);
       	  }

           // Delivery QoS is left at the builder's default only for storage type 1 on an alias of
           // DES type. A non-persistent description, a non-DES alias or a missing description all
           // set BEST_EFFORT.
           EventDescription ed = nsr.getEventDescription();
           if (ed != null) {
        	   // storage type 1 = persistent
        	   if ((ed.getStorageType() == 1) &&
        		   desAlias) {
        		  // Use a default of "default"
        	   } else {
        	      etib.setDeliveryQoS(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT);
        	   }
           } else {
        	      etib.setDeliveryQoS(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT);
           }
           // The built type info is registered with the type repository here, before any field is
           // processed, and the same info is then attached to the type builder.
           EventTypeInfo eti = etib.build();
           // Set into the typeRepo and the eventType
           typeRepo.setEventTypeInfo(eti);
           eventTypebuilder.setEventTypeInfo(eti);
           

		   // Inline child types receive only the is.Inline marker. A root type of a publishable
		   // record on an alias of DES type receives an EventTime annotation when a time field is
		   // configured, and always receives an EventId annotation pointing at the configured id
		   // field or at _guid.
		   if (inLine) {
        	   eventTypebuilder.addAnnotation(isInlineType.createAnnotationBuilder().build());
           } else {
        	   // Add in event time and event id - Guid is at root only
         	   if ((nsr.isPublishable()) && desAlias) {
         		 if (ed != null) {
	        		  // The configured id and time field paths use the same mapping as event
	        		  // paths. For example, "hdr/my:id" becomes "hdr.my_id". A description without
	        		  // an id leaves userGuid null, which selects _guid below and adds the _guid
	        		  // field after the loop.
	        		  userGuid = this.encodeTimeFieldName(ed.getEventId());
	        		  userTime = this.encodeTimeFieldName(ed.getEventTime());
         		 }
	        	 if (userTime != null) {
           	     eventTypebuilder.addAnnotation(eventTimeType.createAnnotationBuilder().setValue("path", userTime).build());
		    	 } 
		    	 if(userGuid == null) {
         		    eventTypebuilder.addAnnotation(eventIdType.createAnnotationBuilder().setValue("path", GUID_KEY).build());
		    	 } else {
		    		 eventTypebuilder.addAnnotation(eventIdType.createAnnotationBuilder().setValue("path", userGuid).build());
		    	 }
            }
           }
         
	       // The type carries the same qualified name as the type info built above.
	       eventTypebuilder.setQualifiedName(typeName);
            
          
            // Walk through all the fields and build
            NSField fields[] = nsr.getFields();
            
            // fields.length counts every field in the record. Skipped fields (_env, invalid names,
            // duplicates, unmappable types) are still counted.
            if (debug) {
	            JournalLogger.logDebugPlus(debuglevel, 9999, 159, "DigitalEventManager:CreateType - Generate fields:" + fields.length);
            }
            // Create fields
            for (NSField field : fields) {
	           // The event field name is the encoded name. encode and decode apply the same
	           // encoding when they look fields up, so a name like "a:b" is looked up as "a_b" in
	           // all three places.
	           String fieldName = encodeFieldName(field.getName());
               if (debug) {
	               
		           JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DigitalEventManager:CreateType - GenerateField:" + fieldName);
               }

		       // _env is never given a field. decode rebuilds its uuid from the event id for
		       // publishable records, and on encode any other content of _env goes to _isData as
		       // an unknown field.
		       if ("_env".equals(fieldName)) {
		       	continue;
		       }
		       // Test for valid event type names
			   if (!isValidDeName(fieldName)) {
				   // A field whose encoded name fails isValidDeName gets warning 9 and no
				   // definition. Because the type has no such field, _encode later stores its
				   // values in _isData.
				   IData warning;
				   warning = addWarning(warnings, 9, new String[]{fieldName, nsName});
            	   if (debug) {
			         JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
            	   }
            	   continue;
			   }
		       // Both members of a colliding pair are skipped, not just the second one. For
		       // example, "a:b" and "a_b" both encode to "a_b"; isDuplicateField counts 2 for each
		       // of them, so each gets warning 8 and neither gets a definition.
		       if (isDuplicateField(nsr, fieldName)) {
				   IData warning;
				   warning = addWarning(warnings, 8, new String[]{fieldName, nsName});
            	   if (debug) {
			         JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
            	   }
            	   continue;
		       }
		       
			   // Only the dimensions tested in each case below produce a definition. Strings
			   // accept 0 to 2; most other kinds accept 0 or 1. Any other dimension adds nothing
			   // for that field and raises no warning.
			   int dim =	field.getDimensions();
  	              
		       // The field type code chooses the mapping, and any code not listed falls to the
		       // default warning 6.
		       switch (field.getType()) {
               case 1: // string
                 if (dim == 0) {
          	        // Add a string here
                	 eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.string()).build());
                 } else if (dim == 1) {
                	 eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 1)).build());
                 } else if (dim == 2) {
                	 eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 2)).build());
                 } 
 			     // A single FieldDefinitionBuilder is shared by every field in this call, so it is
 			     // reset after each use to keep the name and type from carrying over into the next
 			     // definition.
 			     fd.reset();
                 break;

               case 2: // record
       	       String pkg = null;
       	       String doctype = null;

            	   // A record with no declared fields that is also open is treated as unstructured
            	   // when MAP_ANY is on, and becomes a map from string to any (or an array of
            	   // them). A closed empty record, or MAP_ANY off, takes the nested-type branch
            	   // instead.
            	   if (((NSRecord)field).getFields().length <= 0 && !((NSRecord)field).isClosed() && spikeAny) {
  	        	     if (dim == 0) {
  	        		    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.map(td.string(), td.any())).build());
  	        	     } else if (dim == 1) {
  	        		    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.map(td.string(), td.any()), 1)).build());
  	        	     } 
                 } else {  
                    // Create definition for  nested complex type
         		 
	            	NSName nsn = NSName.create(typeName);
	            	// An interface-style name is split into its parent and its node name to form
	            	// the inline type name. When the name is not of that form, pkg remains null
	            	// and the name begins with "null".
	            	if (nsn.isInterface()) {
	            		NSName parent = nsn.getParent();
	            		pkg = parent != null ? parent.toString() : null;
	            	}
	            	doctype = nsn.getNodeName().toString();
	            	
	            	// get rid of possible leading "_" if inline
	            	if (inLine) {
	            	  // The leading-underscore check needs length above 1, so a node name of "_"
	            	  // alone is kept as it is.
	            	  if (('_' == doctype.charAt(0)) && (doctype.length() >1)) {	
	            		doctype = doctype.substring(1);
	            	  }
	            	}
		       	    // The nested record becomes an inline type named from the parent and the
		       	    // field. For example, parent "a.b", node "Order" and field "items" give
		       	    // "a.b:Order_items". The recursion passes inLine as true and shares warnings,
		       	    // so its warnings collect in the same list.
		       	    EventType inlineTypes[] = createType((pkg  + ":" + doctype) + "_" + fieldName, (NSRecord)field, true, warnings);
		       	    for (EventType inlined : inlineTypes) {
		       	    	eventList.add(inlined);
		       	    	// Each recursive result ends with the type built for the record passed in,
		       	    	// preceded by that record's own nested types. Only that last element
		       	    	// becomes this field's type; all of them go into eventList ahead of the
		       	    	// current type.
		       	    	if (inlined == inlineTypes[inlineTypes.length-1]) {
                            // add the last definition as the field
               	            if (dim == 0) {
                              eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.eventType(inlined)).build());
               	            } else if (dim == 1) {
                                 eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.eventType(inlined), 1)).build());
               	            }
		       	    	}  		       	    
		       	    }
                 }
		         fd.reset();
                 break;
                 
               case 4: // record reference
               	// The referenced record is resolved before the existence check, but it is used
               	// only when the target exists in the namespace.
               	NSRecord ref = ((NSRecordRef)field).getNSRecord();
       	       if(((NSRecordRef) field).targetReallyExistsInNamespace()) {
              	// Unlike inline records, a referenced record keeps its own full name and is built
              	// as a non-inline type. Every record that refers to the same target therefore
              	// shares one named type.
              	EventType nestedTypes[] = createType(
            		    ((NSRecordRef)field).getTargetName().getFullName(), 
                   		ref, false, warnings);        		
        		
	       	    for (EventType nested : nestedTypes) {
	       	    	eventList.add(nested);
	       	    	if (nested == nestedTypes[nestedTypes.length-1]) {
                        // add the last definition as the field
           	            if (dim == 0) {
                         eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.eventType(nested)).build());
           	            } else if (dim == 1) {
                         eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.eventType(nested), 1)).build());
           	            }      	    	
	       	    	}
                  }
		          fd.reset();            
               } else {
   				   IData warning;
   				   // A reference whose target is missing from the namespace produces warning 12,
   				   // naming the field, the target and the referring record, and the field gets no
   				   // definition.
   				   warning = addWarning(warnings, 12, new String[]{fieldName, ((NSRecordRef)field).getTargetName().getFullName(), nsName});
                  if (debug) {
                      JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
                  }
               } 
              break;
                
               case 3: // java wrapper object
                 // For code 3 fields, the Java wrapper type code chooses the primitive mapping.
                 // Unsupported codes give warning 7 rather than a definition.
                 switch (field.getJavaWrapperType()) {
                 // any - converted to a warning when not mapped
                 case 0:
                 	// Code 0 becomes an any field only when MAP_ANY is on. Otherwise it raises
                 	// warning 7 with "UNKNOWN" as the type name.
                 	if (spikeAny) {
                 	  if (dim == 0) {
                 	    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.any()).build());
                 	  } else if (dim == 1) {
                 	    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.any(), 1)).build());
                 	  } 
                 	} else {
   				       IData warning;
   				       warning = addWarning(warnings, 7, new String[]{fieldName, "UNKNOWN", nsName});
                       if (debug) {
                         JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
                       }
                 	}
                       fd.reset();
                      break;
                 case 1: // boolean
                 	if (dim == 0) {
                   	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.bool()).build());
                 	} else if (dim == 1) {
                   		eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.bool(), 1)).build());
                 	} 
                       fd.reset();
                      break;

                 // Byte, short and integer are all widened to int32. decode narrows them back
                 // through transformEventData, which throws when the stored value is outside the
                 // byte or short range.
                 case 2: // byte
                 case 8: // short
                 case 6: // integer
                 	if (dim == 0) {
                   	    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.int32()).build());
                 	} else if (dim == 1) {
                       	eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.int32(), 1)).build());
                 	} 
                       fd.reset();
                      break;

                 // A character is stored as a one-character string. On decode, stringToCharacter
                 // takes the first character of that string.
                 case 3: // character
                    if (dim == 0) {
	                    eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.string()).build());
	                } else if (dim == 1) {
	                	eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 1)).build());
	                } 
                     fd.reset();
                    break;
                 
                 case 4: // double
                 	if (dim == 0) {
                   	        eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.float64()).build());
                 	} else if (dim == 1) {
                     	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.float64(), 1)).build());
                 	} 
                       fd.reset();
                      break;

                 case 5: // float
                 	if (dim == 0) {
                 	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.float32()).build());
                 	} else if (dim == 1) {
                 	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.float32(), 1)).build());
                 	} 
                       fd.reset();
                      break;
                 case 7: // long
                 	if (dim == 0) {
                   	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.int64()).build());
                 	} else if (dim == 1) {
                       	       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.int64(), 1)).build());
                 	} 
                       fd.reset();
                      break;
                 // BigDecimal and BigInteger get no definition and raise no warning. Since
                 // getField returns null for them, _encode stores their values in _isData.
                 case 11: // big decimal
                 case 12: // big integer
                    fd.reset();
                    break;

                 case 9: // date
                 	if (dim == 0) {
                 	        eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.time()).build());
                 	} else if (dim == 1) {
                        	eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.time(), 1)).build());
                 	} 
                 	fd.reset();
                 	break;
                 	
                 case 10: // byte array
                   // Byte arrays become a bytes field whatever the field's dimension.
                   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.bytes()).build());
                  fd.reset();
                                       
                 break;

                  // NOTE: this is in the middle of the user data, treat these like a warning also
                 case 13: // object
   				   IData warning;
   				   // Object-typed fields raise warning 7 with the wrapper class name. They get no
   				   // definition, so their values also end up in _isData.
   				   warning = addWarning(warnings, 7, new String[]{fieldName, JWTClasses[field.getJavaWrapperType()].getName(), nsName});
                   if (debug) {
                     JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
                   }
                   fd.reset();
                  break;
                 
                 default:
   			      warning = addWarning(warnings, 7, new String[]{fieldName, "UNKNOWN", nsName});
                  if (debug) {
                    JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
                  }
                  fd.reset();
                  break;
                 }
                 break;

                 // this will cover any fields not caught above (UNKNOWN) - don't allow them
               default:
   				   // The numeric field type is placed in the warning text as a string.
   				   IData warning = addWarning(warnings, 6, new String[]{fieldName, ""+field.getType(), nsName});
                  if (debug) {
                    JournalLogger.logDebugPlus(tracelevel, 9999, 159, warning.toString());
                  }         
                 break;
               }
            }
  

            // Now, add the guid field if publishable and no user guid mapped field exists.
            if (nsr.isPublishable() & desAlias) {
             	// The _guid field is added only when no id field is configured, matching the
             	// EventId annotation that points at GUID_KEY. encode fills it from _env/uuid.
             	if (userGuid == null) {
	                 eventTypebuilder.addFieldDefinition(fd.setName(GUID_KEY).setType(td.string()).build());
                     fd.reset();
             	}
            }
           
            // Now, add the is data field to all document types
            eventTypebuilder.addFieldDefinition(fd.setName(ISDATA_KEY).setType(td.bytes()).build());
            fd.reset();
         
            // At this point every type has its bytes _isData field, so _encode can store unknown
            // data at any nesting level. This record's type is added last, which keeps the rule
            // that the final array element is the type for the record passed in.
            eventType = eventTypebuilder.build();
            eventList.add(eventType);
        } catch (RepositoryException rex) {
 
        	// Repository and event failures are rethrown as ServerException with nsName and the
        	// cause's localized message as substitutions.
        	throw new ServerException(DigitalEventMessageBundle.class,  
     			"9010",
     			"",
    		    rex,
    		    new Object[]{nsName, rex.getLocalizedMessage()});
        } catch (EventException eex) {
        	throw new ServerException(DigitalEventMessageBundle.class,  
     		       		"9011",
     		       		"",
     		       		eex,
    		       		new Object[]{nsName, eex.getLocalizedMessage()});
        }
 
        if (debug) {
          JournalLogger.logDebugPlus(debuglevel, 9999, 159, "createType completed for:" + typeName);
        }
        // The order is children before parents, so storing the array in order never stores a type
        // before the types its fields refer to.
        return eventList.toArray(new EventType[0]);
    }

    /**
     * Fetches the type repository in the same way as createType, but raises 159.2 errors. It then
     * keeps only the types that are missing from the repository or whose extended key differs, and
     * writes that subset in a single putEventType call. When nothing has changed, no write takes
     * place.
     */
    public void putType(EventType eventTypes[]) throws Exception {
    	debug = isDebug();      
       if (!initialized) {
  			throw new ServerException(DigitalEventMessageBundle.class,  
  					"159.2",
  					"");
       }
		Repositories repositories = (Repositories)repositoriesTracker.getService();
       if (repositories == null) {
			throw new ServerException(DigitalEventMessageBundle.class,  
					"159.2",
					"");
       }

    	TypeRepository typeRepo;
        try {
          typeRepo = repositories.getTypeRepository();
        } catch (RepositoryException ex) {
      	   Server.logError(ex);
  			throw new ServerException(DigitalEventMessageBundle.class,  
  					"159.2",
  					"");
        }

	      
    	// Capacity is set to the input length, since at most every type is updated.
    	ArrayList<EventType> updatedTypes = new ArrayList<EventType>(eventTypes.length);

        //
        // walk through the types and collect only those that differ from the repository copy
        //
        for(EventType eventType : eventTypes) {
         try {
           String typeName = eventType.getFullyQualifiedName();
           
           EventType repoType = null;
           try{
        	  // A corrupted repository file is treated as a missing copy, so the type is rewritten
        	  // instead of failing the whole batch.
        	  repoType = typeRepo.getUniqueEventType(typeName);
           } catch(RepositoryFileCorruptedException rex) {
        	   if (debug) {
        		   LogExceptionTrace("putType.read - Repo Corruption", rex);
        	   }
        	   // allow processing to continue
           }

        	
           // The extended key decides whether the stored type matches. Equal keys skip the write;
           // a missing copy or a different key schedules it.
           if ((repoType != null) && (repoType.getExtendedKey().equals(eventType.getExtendedKey()))) {
            if (debug) {
              JournalLogger.logDebugPlus(debuglevel, 9999, 159,
                      "putType - Matching Type already exists in Repo for:" + typeName);
            }
           } else {
              updatedTypes.add(eventType);
           }
          if (debug) {
            JournalLogger.logDebugPlus(debuglevel, 9999, 159, "putType completed for:" + typeName);
          }
         } catch (RepositoryException ex) {
       	   if (debug) {
     		   LogExceptionTrace("putType.put - Repo Corruption", ex);
     	   }
          // Any other repository failure during the comparison aborts the batch before anything is
          // written.
          throw new ServerException(ex);
         }
        }    
        // Now actually commit the changes to the repository.
        if (!updatedTypes.isEmpty()) {
         try {
          // All changed types go in a single putEventType call, keeping the order they had in the
          // input.
          typeRepo.putEventType(updatedTypes.toArray(new EventType[updatedTypes.size()]));
         } catch (RepositoryException ex) {
          if (debug) {
     		   LogExceptionTrace("putType.put - Repo Corruption2", ex);
     	  }
          throw new ServerException(ex);
         }
        }
    }
    
    /**
     * Logs the exception together with the stack trace of its cause, not of the exception itself.
     * When there is no cause, the trace part is empty. Nothing is logged unless debug is on.
     */
    private static void LogExceptionTrace(String where, Throwable ex) {
      if (debug) {
    	String trace = null;  
        
    	if (ex.getCause() == null) {
    		trace = "";
    	} else {
    		StringWriter sw = new StringWriter(1024);
    	    PrintWriter pw = new PrintWriter(sw);
    	    ex.getCause().printStackTrace(pw);
    	    pw.flush();
    	    trace = sw.toString();
    	}
    	
        JournalLogger.logDebugPlus(debuglevel, 9999, 159, where + ":" + ex.toString() + "\n" + trace);
      }
    }
    
    /**
     * Builds a localized message from the DigitalEventMessageBundle entry for warningCode, using
     * the substitutions and the default locale. The text is stored under WARNING_MSG in a new
     * IData, which is added to the list and also returned so callers can log it.
     */
    static IData addWarning(ArrayList<IData> warnings, int warningCode, Object[] substitutions) {

    	if (warnings == null) {
    		warnings = new ArrayList<IData>();
    	}
        LocalizedMessage msg = new LocalizedMessage(DigitalEventMessageBundle.class.getName(), "" + warningCode, substitutions, DigitalEventMessageBundle.class.getClassLoader());

        IData warning = IDataFactory.create();
        IDataCursor idc = warning.getCursor();
        IDataUtil.put(idc, WARNING_MSG, msg.getLocalizedMessage(Locale.getDefault()));
        idc.destroy();

        warnings.add(warning);
        return warning;
    }
    
    /** 
     * Encode names per Digital Event spec
     */
    public static String encodeEventName(String text, boolean inLine) {
      // Null and empty names are returned unchanged; every other name is passed to
      // EventTypeRegistry together with the inline flag.
      if (text == null) {
    	      return text;
      } else  if (text.length() <1) {
    	      return text;
      } else {
    	  return  EventTypeRegistry.encodeDESEventName(text, inLine);
      }
    }
    
    /** 
     * Utility function to perform special mapping
     * 
     * Slashes converted to dots and colons to _
     * An initial underscore is doubled
     * 
     * Others passed through unchanged 
     */
    public static String encodeTimeFieldName(String text) {
      // Trace for "_a/b:c": the leading "_" first appends an extra "_", then the loop copies "_"
      // and "a", turns "/" into "." and ":" into "_", giving "__a.b_c". Null and empty input are
      // returned as they are.
      if (text == null) {
    	      return text;
      } else  if (text.length() <1) {
    	      return text;
      } else {
    	  StringBuilder sb = new StringBuilder();
    	  char[] charArr = text.toCharArray();
        if ('_' == text.charAt(0)) {	
    	    sb.append("_");
        }
    	  for (int i=0; i<charArr.length; i++) {
    	   if (charArr[i] == '/') {	    	   
       	     sb.append(".");
    	   } else if (charArr[i] == ':') {
    	     sb.append("_");
    	   } else {
    		 sb.append(text.charAt(i));
    	   }
    	  }
    	  return sb.toString();
      }
    }    
    
    /** 
     * Utility function to map user data field names
     * 
     * colons to _, an initial underscore is doubled, "_env" is left unchanged
     */
    public static String encodeFieldName(String text) {
        // Unlike encodeTimeFieldName, a "/" is kept. For example, "_x:y/z" gives "__x_y/z": the
        // leading "_" is doubled and the colon becomes "_". _env is returned before the doubling
        // can apply, which keeps it matching the special case in createType.
        if (text == null) {
      	      return text;
        } else  if (text.length() <1) {
      	      return text;
        } else if ("_env".equals(text)) {
      	      return text;
        } else {
    	  StringBuilder sb = new StringBuilder();
    	  char[] charArr = text.toCharArray();
    	  if ('_' == text.charAt(0)) {
    		  sb.append("_");
    	  }
    	  for (int i=0; i<charArr.length; i++) {
    	   if (charArr[i] == ':') {
    	     sb.append("_");
    	   } else {
    		 sb.append(text.charAt(i));
    	   }
    	  }
    	  return sb.toString();
      }
    }
    
    /**
     * Create now allows _
     * 
     * Reject 
     * 	If first char is a digit
     * 	If any char other than _ is not a single-byte letter or digit
     */
    public static boolean isValidDeName(String text) {
      // null, empty and whitespace-only names are rejected. A name may start with "_", but not
      // with a digit. Each other character must be a letter or digit that UTF-8 encodes in one
      // byte, so "a1_b" passes while "1a", "a-b" and "é" fail.
      if (text == null) {
    	      return false;
      } else  if (text.trim().length() <1) {
    	      return false;
      } else {
       // Character.isDigit checks Unicode digits, so any digit character in the first position
       // rejects the name.
       if (Character.isDigit(text.charAt(0))) {
    	   return false;
       }
       char[] charArr = text.toCharArray();
  	  for (int i=0; i<charArr.length; i++) {
    	  if (!(charArr[i] == '_')) {
  	       if (!Character.isLetterOrDigit(charArr[i])) {
  	       	return false;
  	       }
         try {
             String c_string = Character.toString (charArr[i]);
             // A letter or digit that needs more than one UTF-8 byte is outside ASCII and rejects
             // the name. Java platforms are required to support UTF-8, so the empty catch below
             // does not run.
             byte[] c_byte_array = c_string.getBytes ("UTF-8");
             if (c_byte_array.length > 1) {
           	   return false;
             }
         } catch (UnsupportedEncodingException e) {
         }
    	  }
  	  }
      }  	  
      return true;
    }
    /**
     * Check whether a DocType has duplicate fields
     */
    public static boolean isDuplicateField(NSRecord doctype, String fieldName) {
      // Counts the fields whose encoded name equals fieldName, which is already encoded. It
      // returns true for two or more matches, so every member of a colliding group reports itself.
      // Null input returns false.
      if (doctype == null || fieldName == null) {
        return false;
      } else {
    	  NSField[] allFields = doctype.getFields();
    	  int dupes = 0;
    	  for (NSField theField: allFields) {
    		if (fieldName.equals(encodeFieldName(theField.getName()))) {
    			  dupes++;
    		}
    	  }
    	  if (dupes >1) {
    		  return true;
    	  } else {
    		  return false;
    	  }
      }
    	
    }
    
    /**
     * Turns one IData into an event of the record's type. The type comes from the record's cache,
     * or else from the repository by encoded name, and is cached there. _encode fills typed fields
     * and _isData. For a record with an event description but no configured id field, _env/uuid
     * becomes _guid. Failures are unchecked: a missing type, or a repository or event error,
     * throws RuntimeException.
     */
    public Event encode(NSRecord nsr, IData data) {
    	

    	debug= isDebug();
     
        spikeAny = Boolean.valueOf(System.getProperty(MAP_ANY_PARM, "true"));

        EventType eventType = null;
        Event desEvent = null;

        if (debug) {
          JournalLogger.logDebugPlus(debuglevel, 9999, 
          		159, "DESUtils:encode - BEGIN NSRecord:" + nsr.getNSName());
        }
 
        // A cached type avoids the repository lookup altogether, so the repository service is
        // fetched only when this is null.
        eventType = (EventType)nsr.getCachedDESEvent();

        TypeRepository typeRepo = null;
        if (eventType == null) {
			Repositories repositories = (Repositories)repositoriesTracker.getService();
           if (repositories == null) {
        	   throw new RuntimeException(new ServerException(DigitalEventMessageBundle.class,  
      			       				"9005",
      					       		"",
      					       		nsr.getNSName().toString()));
           }
    
           try {
              typeRepo = repositories.getTypeRepository();
           } catch (RepositoryException ex) {
        	   Server.logError(ex);
        	   throw new RuntimeException(ex);
           }
        }

        String name = nsr.getNSName().getFullName();
        String typeName = encodeEventName(name, false);

        try {
          if (eventType == null) {
        	  eventType = typeRepo.getUniqueEventType(typeName);    		
        	  // The result of the lookup is cached even when it is null. In that case the check
        	  // below throws, and the next call looks the type up again.
        	  nsr.setCachedDESEvent(eventType);
          }
          
          // Check that there exists a type whose name is the given type name.
          if(eventType == null){
        	  throw new RuntimeException("No digital event type found with name " + typeName + 
        			  ". The publishable document type may not be in sync with the repository.");
          }
    		EventBuilder eventBuilder = eventType.createEventBuilder();
    	    // All typed fields and _isData are set before the guid step below, which uses the same
    	    // builder.
    	    _encode(eventBuilder, eventType, data);

    	    EventDescription ed;
    	    ed = nsr.getEventDescription();

    	    // If the event id is null we need to take preference to the
    	    // uuid specified in _env
    	    String userGuid = null;
    	    if (ed != null) {
	    		
	    		if (data != null) {
	    		  // A configured event id field makes the id come from that user field through
	    		  // _encode. The _env/uuid value is used only when no id field is configured and
	    		  // data is present.
	    		  userGuid = encodeTimeFieldName(ed.getEventId());    				  
	    		  if (userGuid == null) {
	      		    // Set the guid from the _env uuid
			        IDataCursor idc = data.getCursor();
			        if (idc.first("_env")) {
				       IData env  = IDataUtil.getIData(idc);
				       IDataCursor idcEnv  = env.getCursor();
				       if (idcEnv.first("uuid")) {
				    	   String guid = IDataUtil.getString(idcEnv);
				    	   if (guid != null) {
    					     try {
							   // The guid goes into the _guid field that createType adds when no
							   // id field is configured. A rejected value or an event error is
							   // logged and then rethrown as RuntimeException.
							   eventBuilder.setValue(GUID_KEY, guid);
						    } catch (IllegalArgumentException ie) {
				         	   Server.logError(ie);
							   throw new RuntimeException("IllegalArgument in DESUtil:_encode");
				            } catch (EventException eex) {
				         	   Server.logError(eex);
				               throw new RuntimeException("EventException in DESUtil:_encode");
						    }
				    	   }
				       }
			        }
	    		  }
	    		}
    	    }
    	    
    		desEvent = eventBuilder.build();

    		return desEvent;
		} catch(RepositoryException | EventException rex){
			// Checked failures are logged and rethrown unchecked, keeping only the message text.
			Server.logError(rex);
			throw new RuntimeException(rex.getMessage());
		}
    }
    
    /**
     * Same as the three-argument form, with the _isData bytes honoured.
     */
    public IData decode(Event desEvent, NSRecord nsr) {
          return decode(desEvent, nsr, false);
    }
    
    /**
     * Rebuilds an IData from an event, in the record's field order. Each field is taken from the
     * event's typed value, or from the decoded _isData entry when the event has no value or no
     * such field. Leftover _isData entries are added next, and for publishable records _env/uuid
     * is set from the event id. With ignoreISData true, _isData is not read at this level or in
     * nested records.
     */
    public IData decode(Event desEvent, NSRecord nsr, boolean ignoreISData) {
    	

    	debug= isDebug();
        spikeAny = Boolean.valueOf(System.getProperty(MAP_ANY_PARM, "true"));

        IData ret = IDataFactory.create();
   		IDataCursor idc = ret.getCursor();

        if (debug) {
            JournalLogger.logDebugPlus(debuglevel, 9999, 
            		159, "DESUtil:decode - BEGIN NSRecord:" + nsr.getNSName());
        }
        
        // These remain null when the event carries no _isData bytes. The fallbacks below test the
        // cursor for null before using it.
        IData unknownFieldSetIData = null;
        IDataCursor ufsCursor = null;
        byte[] dataAsBytes = null;
		try{
	        EventType et = desEvent.getTypeDefinition();
          FieldDefinition fieldDef = et.getField(ISDATA_KEY);
          // _isData is read only when the type declares the field, the event holds a value for it,
          // and the caller did not ask to ignore it.
          if ((fieldDef != null) && desEvent.hasValue(ISDATA_KEY) && !ignoreISData) {
            dataAsBytes = (byte[])desEvent.getValue(ISDATA_KEY);
          }
	        
	       
		       if (dataAsBytes != null && dataAsBytes.length > 0) {
			       // Build from bytes
			       IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
			       // The bytes hold an IData of every unknown key written by _encode. Each entry
			       // is deleted once consumed, so only unmatched keys are left for the final
			       // append.
			       unknownFieldSetIData = binCoder.decodeFromBytes(dataAsBytes);
			       ufsCursor = unknownFieldSetIData.getCursor();
			    	if (debug) {
			           JournalLogger.logDebugPlus(debuglevel, 9999, 
			            		159, "DESUtil:_decode - Unknown Fields IDataBinCoder decoded - type:" + ISDATA_KEY);
			    	}		    
		       }
	       
		   if (nsr != null) {

			   //Walk through NS fields and extract info
			   NSField[] fields = nsr.getFields();
	       
			   //Loop though all the user fields
			   for(NSField nsf : fields) {
				   // The original field name is used for the output key and for the _isData
				   // lookup; the encoded name is used for the event field.
				   String fname = nsf.getName();
	           
	           int fieldType = (int) nsf.getType();
	           int jwt = (int) nsf.getJavaWrapperType();
	           
	           // jwtClass is the element class used when an event array is rebuilt, and it also
	           // drives the narrowing in transformEventData. Records and references use IData,
	           // since their events decode to IData.
	           Class jwtClass = IData.class;
		      	 
	              if (fieldType == 3) {
	            	  switch (jwt) {
		            case 1:
                        jwtClass = Boolean.class;
                       break;
		            case 2:
                        jwtClass = Byte.class;
                         break;
		            case 3:
	                         jwtClass = Character.class;
	                         break;
		            case 4:
	                         jwtClass = Double.class;
	                         break;
		            case 5:
                        jwtClass = Float.class;
                       break;
		            case 6:
                     jwtClass = Integer.class;
                    break;
	              case 8:
                    jwtClass = Short.class;
                     break;
	              case 7:
	                    jwtClass = Long.class;
	                    break;
	              case 9:
	                         jwtClass = Date.class;
	            	  		  break;
	              case 10:	            	 
                     jwtClass = byte[].class;
                            break;
			      case 11:
                     jwtClass = BigDecimal.class;
                     break;
			      case 12:
                     jwtClass = BigInteger.class;
                     break;
			      default:
			          jwtClass = Object.class;
			          break;
	            	  }
	              } else {
	                 if (fieldType == 1) {
		                jwtClass = String.class;
		           	 } else if (fieldType == 2) {
		                jwtClass = IData.class;
		           	 } else if (fieldType == 4) {
		                jwtClass = IData.class;
		           	 } else {
		                jwtClass = IData.class;
		           	 } 
	              }


		          // The same encoding as createType, so a field named "a:b" is read from the event
		          // field "a_b".
		          String eventFname  = encodeFieldName(fname);
		          EventType type = desEvent.getTypeDefinition();
		          FieldDefinition fdef = type.getField(eventFname);
		          if (fdef != null) {
		        	 if (debug) {
					    JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Found field:" + fname);
		           	 }
		        	 if (desEvent.hasValue(eventFname)) {
			           Object o = null;
			           o = desEvent.getValue(eventFname);	        	 

			           if (o != null) {
			        	   // Arrays are rebuilt element by element, except byte[], which is a
			        	   // scalar bytes value, and String[][], which is kept as it is. For
			        	   // example, an int32 array [1, 2] for a Short field becomes Short[]{1,
			        	   // 2}, and an event array for a record list becomes IData[].
			        	   if (o.getClass().isArray() && !(o instanceof byte[]) && !(o instanceof String[][])) {
			        		 int count = Array.getLength(o);
			        		 Object repeatedObject = Array.newInstance(jwtClass != null ? jwtClass : o.getClass(), count);
			        		 for (int i = 0; i < count; i++) {
			        		   
			        		   Object obj;
						       obj  = transformEventData(fdef, eventFname, jwtClass, Array.get(o, i));
						       // A nested event for a record field is decoded with the nested
						       // record's own definition, passing the ignoreISData setting down.
						       if (obj instanceof Event && nsf instanceof NSRecord) {
						    	 obj = decode((Event)obj, (NSRecord)nsf, ignoreISData);
					 	       } else if ((obj instanceof Event) && (fdef.getType().kind() == TypeDescriptor.Kind.ARRAY) && (((ArrayDescriptor)fdef.getType()).getElementType().kind() == TypeDescriptor.Kind.ANY) && spikeAny) {
					 	        	  NSName anyDocName = EventTypeRegistry.current().resolveDES(com.wm.util.Name.create(((Event)obj).getTypeDefinition().getFullyQualifiedName()));
			     	   	              NSNode anyDoc = Namespace.current().getNode(anyDocName);
				    	              obj = decode((Event)obj, (NSRecord) anyDoc, ignoreISData);	    	   	              
				    	              if (obj instanceof IData ret2) {
							        	  IDataCursor anyCursor = ret2.getCursor();
							        	  // An existing *doctype value is overwritten. When there
							        	  // is none, it is inserted right after the first key.
							        	  if (anyCursor.first(STAR_DOCTYPE)) {
							        		 anyCursor.setValue(anyDocName.toString());
							        	     anyCursor.destroy();
									      } else {
								        	 anyCursor.first();
								        	 anyCursor.insertAfter(STAR_DOCTYPE, anyDocName.toString());
								        	 anyCursor.destroy();
									      }	     
				    	              }
				   	          } else if ((obj instanceof HashMap) && (fdef.getType().kind() == TypeDescriptor.Kind.ARRAY && spikeAny &&	
				   	        	  ((((ArrayDescriptor)fdef.getType()).getElementType().kind() == TypeDescriptor.Kind.ANY) ||
				   	  			   (((ArrayDescriptor)fdef.getType()).getElementType().kind() == TypeDescriptor.Kind.MAP)))) {
	                           obj = decodeMap((HashMap)obj);	    	   	              
				   	  		}
						       Array.set(repeatedObject,i, obj);
	        	   		    }  
			        	 o = repeatedObject;
			           } else {
					       // Scalar path: the value is narrowed by transformEventData, then nested
					       // events and maps are decoded in the same way as array elements.
					       o  = transformEventData(fdef, eventFname, jwtClass, o);
					       if (o instanceof Event && nsf instanceof NSRecord) {
						   		o = decode((Event)o, (NSRecord)nsf, ignoreISData);
			 			   } else if ((o instanceof Event) && (fdef.getType().kind() == TypeDescriptor.Kind.ANY) && spikeAny) {
					   	        	  NSName anyDocName = EventTypeRegistry.current().resolveDES(com.wm.util.Name.create(((Event)o).getTypeDefinition().getFullyQualifiedName()));
			   				      NSNode anyDoc = Namespace.current().getNode(anyDocName);
			   				      o = decode((Event)o, (NSRecord) anyDoc, ignoreISData);
			   				      if (o instanceof IData ret2) {
						         	  IDataCursor anyCursor = ret2.getCursor();
						         	  if (anyCursor.first(STAR_DOCTYPE)) {
						         		 anyCursor.setValue(anyDocName.toString());
						         	     anyCursor.destroy();
						         	  } else {
						         		 anyCursor.first();
						         		 anyCursor.insertAfter(STAR_DOCTYPE, anyDocName.toString());
								         anyCursor.destroy();
						         	  }		    	              
			   				      }
			   			   } else if ((o instanceof HashMap) && (fdef.getType().kind() == TypeDescriptor.Kind.MAP || fdef.getType().kind() == TypeDescriptor.Kind.ANY) && spikeAny) {
		                           o = decodeMap((HashMap)o);	    	   	              
			   			   }
			           }
					   
		 		       if (debug) {
				          JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Insert in IData fname:'" + fname + "' and value:'" + o + "'");
		 		       }
		 		       // Each value is inserted after the previous one, so output keys follow the
		 		       // record's field order.
		 		       idc.insertAfter(fname, o);
			          }
		        	 } else if ((ufsCursor != null) && (ufsCursor.first(fname))){
		    			   idc.insertAfter(fname, ufsCursor.getValue());
		 				   if (debug) {
							  JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Insert in IData from unknownFieldSet fname:'" + fname + "' and value:'" + ufsCursor.getValue() + "'");
	 				      }		    
	   		   		      ufsCursor.delete();
		        	 }		    
		          } else {
			        if (debug) {
			          JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Event Field not found field:" + fname);
			        }		  
			        
			          // A field that has no event field at all, because it was skipped at
			          // createType time, is restored from _isData by its original name.
			          if ((ufsCursor != null) && (ufsCursor.first(fname))) {
      			        idc.insertAfter(fname, ufsCursor.getValue());
   				        if (debug) {
						  JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Insert in IData from _isData:'" + fname + "' and value:'" + ufsCursor.getValue() + "'");
 				        }		    
   		   		        ufsCursor.delete();
			          }
		          }

			  }
		     
		     // Append the remaining unknown fields before _env (or at the end)
		     if (ufsCursor != null) {
      		    // Leftover unknown keys go just before _env when it is present, else at the end.
      		    // For example, output a, b, _env with leftover x becomes a, b, x, _env.
      		    ufsCursor.home();
		        if (idc.first("_env")) {
		           idc.previous();	 
		       	} else {	        
	              idc.last();
	            }
		       
	      		while (ufsCursor.hasMoreData()) {
	      		  ufsCursor.next();
	      		  String key  = ufsCursor.getKey();
	      		  Object o = ufsCursor.getValue();
	 			  if (debug) {
			          JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Unknown Field:'" + key + "' and value:'" + o + "'");
			      }		    
			      idc.insertAfter(key, o);
			      		 
			    }
	      		ufsCursor.destroy();
		      }
		      	
	   		  // if we are publishable set the guid
	   	      if (nsr.isPublishable()) {	   	    	  
		   	    // Publishable records always get _env/uuid set to the event id. A missing _env is
		   	    // created at the end, and an existing uuid is overwritten.
		   	    IData envelope  = (IData) IDataUtil.get(idc, "_env");
		   		if (envelope == null) {
		   			envelope = IDataFactory.create();
		   			idc.last();
		   			idc.insertAfter("_env", envelope);
		        }
		   	    IDataCursor eCr = envelope.getCursor();
		   	    if (eCr.first("uuid")) {
		   	    	eCr.setValue(desEvent.getEventId());
		   	    } else {
		   	    	eCr.last();
		   	    	eCr.insertAfter("uuid", desEvent.getEventId());
		   	    }	    	  
	   	    	eCr.destroy();

	   	      }		    
		    } else {
		        if (debug) {
			      JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - No NSRecord to decode");
		        }
		    }
		} catch(EventException | IOException ex){
			Server.logError(ex);
			throw new RuntimeException(ex.getMessage());
		}
		// With a null record no fields are read, so the result holds no user fields.
		return ret;
    }
    
    
	/**
	 * Fills eventBuilder from one IData level. Each key is placed in its typed field when the type
	 * has one and the value fits; otherwise it joins an unknown-fields IData, which is
	 * binary-coded into _isData at the end. Nested records are built with their own builders
	 * through recursion, and Any or Map content becomes an event when *doctype names a record, or
	 * a HashMap otherwise.
	 */
	private void _encode(EventBuilder eventBuilder, EventType eventType, IData value) {
		if (debug && (value != null)) {
	        JournalLogger.logDebugPlus(debuglevel, 9999, 
	        		159, "DESUtil:_encode - for '" + value + "' class:" + value.getClass().getName());
		}
		spikeAny = Boolean.valueOf(System.getProperty(MAP_ANY_PARM, "true"));
		
    	// A null value leaves the builder untouched, so a nested event built from it has no values
    	// set.
    	if (value == null) {
    		if (debug) {
    			JournalLogger.logDebugPlus(debuglevel, 9999,
        				  159, "DESUtil:_encode - value:'" + value);
        	}
        	return;
    	}

    	if (value instanceof IData) {
    		IData unknownFldsData = null;
    		IDataCursor unknownFldsIdc = null;
    		
    		IData id = value;
    		IDataCursor idc = id.getCursor();
    		// Each key is handled once. encoded records whether a structured branch placed it, so
    		// the generic path below handles only what is left.
    		while (idc.hasMoreData()) {
    			idc.next();
    			String key = idc.getKey(); 
    			Object data = idc.getValue();
    			boolean encoded = false;
    	    	if (debug) {
    	    	   JournalLogger.logDebugPlus(tracelevel, 9999,
    	    			   159, "DESUtil:_encode - Key:" + key + " data:'" + data + "'");   	    					
    			}
    	    	// A Table is replaced by its rows so that it takes the document-list path below.
    	    	if (data instanceof Table) {
    	    		data = ((Table)data).getItems();
    	    	}
    			
    			// A document value becomes one of three things: an unknown field when the type
    			// lacks the field, a nested event for an event-type field, or an event or map for
    			// Any and Map fields when MAP_ANY is on. A document for any other field kind falls
    			// through to the generic path.
    			if ((data instanceof IData)) {
    			  FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));
    			  if (fieldDef == null) {
	        			  if (debug) {
	    	        		  JournalLogger.logDebugPlus(tracelevel, 9999, 
	    	        				  159, "DESUtil:_encode - Unspecified field:'" + key + "' and data: '" + data + "'");
	    	        	  }
	    	        	  if (unknownFldsData == null) {
	    	        		 unknownFldsData	= IDataFactory.create();		  
	    	        		 unknownFldsIdc		= unknownFldsData.getCursor();
	    	        	  }
	    	        	  unknownFldsIdc.insertAfter(key, data);   
	    	        	  encoded   = true;
    			  } else if (fieldDef.getType().kind() == TypeDescriptor.Kind.EVENTTYPE) {
    				  try {
    					EventTypeDescriptor etd = (EventTypeDescriptor) fieldDef.getType();
    					EventType nestedType = etd.getEventType();
    					EventBuilder nestedBuilder = nestedType.createEventBuilder();
      					_encode(nestedBuilder, nestedType, ((IData) data));
      					eventBuilder.setValue(fieldDef.getName(), nestedBuilder.build());
      					encoded   = true;
    				  } catch (EventException eex) {
	    				   Server.logError(eex);
	    	               throw new RuntimeException("EventException in DESUtil:_encode");
    				  } 
    			  } else if ((fieldDef.getType().kind() == TypeDescriptor.Kind.ANY || 
    					  fieldDef.getType().kind() == TypeDescriptor.Kind.MAP) && spikeAny) {
        			 IDataCursor anyIdc = ((IData) data).getCursor();
        			 if (anyIdc.first(STAR_DOCTYPE)) {
        			    // Sym or Any
	        		    String starDoctype = (String)anyIdc.getValue();
	        		    // The *doctype value is looked up in the namespace. When it names a
	        		    // record, the document is encoded as a full event of that record's type;
	        		    // if the name does not resolve, the document falls through to map
	        		    // encoding.
	        		    NSNode starNSR = Namespace.current().getNode(starDoctype);
	        			// Resolve the type up to the shared Namespace		    
	        		    if ((starNSR != null) && (starNSR instanceof NSRecord)) {	        			  
							Event anyEvent = encode((NSRecord)starNSR, (IData) data);
	        			    try {
							  eventBuilder.setValue(fieldDef.getName(), anyEvent);
	      					  encoded   = true;
	        			    } catch (EventException ex) {
			    				   Server.logError(ex);
			    	               throw new RuntimeException("EventException in DESUtil:_encode");
						    }
	        		    }
        			 } 
        			 if (!encoded) {
        			    // Possible Map - actual or cast Any
		        		HashMap<String, Object> MapEvent = new HashMap<String, Object>();
		        		// encodeMap leaves out the entries it cannot convert. When anything was
		        		// left out, the whole original document is also kept in _isData, while the
		        		// map holding the converted entries is still set on the field.
		        		boolean fullyMapped = encodeMap((IData)data, MapEvent);
		        		if (!fullyMapped) {
		        		  // keep the unmapped original as unknown data as well
		        		  if (unknownFldsData == null) {
		        			unknownFldsData	= IDataFactory.create();
		        			unknownFldsIdc	= unknownFldsData.getCursor();
		        		  }
		        		  unknownFldsIdc.insertAfter(key, data);
		        		}
		        		try {
						  eventBuilder.setValue(fieldDef.getName(), MapEvent);
	      				  encoded   = true;
		        		} catch (EventException ex) {
		    				   Server.logError(ex);
		    	               throw new RuntimeException("EventException in DESUtil:_encode");
		        		}
        			 }
    			  }
    				      					
    			} else if ((data instanceof IData[])) {
    			  // Both arrays match the input length, so each output slot has the same index as
    			  // its source element.
    			  Event[] nestedEventArray = new Event[((IData[])data).length];
	  		      Object[] nestedArray = new Object[((IData[])data).length];
	  		      FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));
	    		  if (fieldDef == null) {
    	        	  if (debug) {
    	        		  JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_encode - Unspecified field:'" + key + "' and data: '" + data + "'");
    	        	  }
    	        	  if (unknownFldsData == null) {
     	        		 unknownFldsData	= IDataFactory.create();		  
    	        		 unknownFldsIdc		= unknownFldsData.getCursor();
    	        	  }
    	        	  unknownFldsIdc.insertAfter(key, data);   
    	        	  encoded   = true;
    	    	  
	    		  } else {
	  		    
	  		      TypeDescriptor fdesc = fieldDef.getType();
	    		  if (fdesc.kind() == TypeDescriptor.Kind.ARRAY) {
	  			       try {
					TypeDescriptor td = ((ArrayDescriptor)fdesc).getElementType();
	  			       
						if (td.kind() == TypeDescriptor.Kind.EVENTTYPE) {
						  EventTypeDescriptor etd = (EventTypeDescriptor) td;
						  EventType nestedType = etd.getEventType();
						  // One nested builder is reused for every element and reset after each
						  // build, so values from one element never carry into the next.
						  EventBuilder nestedBuilder = nestedType.createEventBuilder();
						  
						  if ((data != null) && data.getClass().isArray()) {
						      int length = Array.getLength(data);
						      for (int i = 0; i < length; i++) {
						    	Object repeatData   = Array.get(data, i);
						    	if (repeatData != null) {
							      _encode(nestedBuilder, nestedType, ((IData) repeatData));
							      nestedEventArray[i] = nestedBuilder.build();
							      nestedBuilder.reset();
						    	} else {
						          // A null element stays null at the same index instead of being
						          // dropped.
						          nestedEventArray[i] = null;
						    	}
						    	
						      }
	      					  eventBuilder.setValue(fieldDef.getName(), nestedEventArray);
						
	      					  encoded   = true;
						  }
						} else if ((td.kind() == TypeDescriptor.Kind.ANY || td.kind() == TypeDescriptor.Kind.MAP) && spikeAny) {
							// Any and Map arrays hold, for each element, an event (when *doctype
							// resolves), a HashMap, or null. The original array is also kept in
							// _isData when the map conversion reports false.
							boolean fullyMapped = true;
							if ((data != null) && data.getClass().isArray()) {
		     				    int length = Array.getLength(data);
	    						for (int i = 0; i < length; i++) {
	    							Object repeatData = Array.get(data, i);
	    							if (repeatData == null) {
	    								nestedArray[i] = null;
					       		        encoded   = true;
	   								} else {
	    							  IDataCursor anyIdc = ((IData) repeatData).getCursor();
	    							  if (anyIdc.first(STAR_DOCTYPE)) {
									     // Sym or single Any
									     String starDoctype = (String)anyIdc.getValue();
									     NSNode starNSR = Namespace.current().getNode(starDoctype);
									     if ((starNSR != null) && (starNSR instanceof NSRecord)) {								        
								    	    	nestedArray[i]= encode((NSRecord)starNSR, (IData) repeatData);
					       		                encoded   = true;
									     }
						   				 } else {
						   				   // Possible Map Array
						   				   HashMap<String, Object> MapEvent = new HashMap<String, Object>();
						   				   fullyMapped = encodeMap((IData)repeatData, MapEvent);
						   				   nestedArray[i] = MapEvent;
						   				   encoded   = true;
						   				 }
	      							}
						   		  }  				    
	      						  eventBuilder.setValue(fieldDef.getName(), nestedArray);
	    						  if (!fullyMapped) {
				        		      // keep the unmapped original as unknown data as well
				        		      if (unknownFldsData == null) {
				        			      unknownFldsData	= IDataFactory.create();
				        			      unknownFldsIdc	= unknownFldsData.getCursor();
				        		      }
				        		      unknownFldsIdc.insertAfter(key, data);
				        		    }
						}
	  			      	      					
	      				  }
	      			} catch (EventException eex) {
	      				   Server.logError(eex);
	    	               throw new RuntimeException("EventException in DESUtil:_encode");
	      			}
	    		  }
      		  }
    				    				      					
    			}
    			
    			// The generic path handles simple values and any structured value the branches
    			// above did not place. A value transformDataType cannot convert comes back as null
    			// and goes to _isData under its original key.
    			if (!encoded) {
    				FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));
    	    		if ((fieldDef != null) && (data != null)) {
    	    			Object origData = data;
    	    			try {
							// transformDataType throws IOException only from binary coding. Here
							// that is rethrown unchecked with the message text.
							data = transformDataType(fieldDef, key, data);
						} catch (IOException ioex) {
							Server.logError(ioex);
		    				throw new RuntimeException("IOException in DESUtil:_encode");
						}
    	    	    	if (data == null) {
    	    	    		// Bad form - drop down and let it get passed as unknown
    	    	    		if (unknownFldsData == null) {
    	    	    			unknownFldsData	= IDataFactory.create();
    	    	        		unknownFldsIdc		= unknownFldsData.getCursor();
    	    	    		}
    	    	    		unknownFldsIdc.insertAfter(key, origData);
    		    			data = null;
    	    	    	}
    	    	    	if (data != null) {
	    			    	 try {   
		    	               eventBuilder.setValue(fieldDef.getName(), data);
						 } catch (IllegalArgumentException ie) {
	    			         Server.logError(ie);
	    			         throw new RuntimeException("IllegalArgument in DESUtil:_encode");
	    	        	 } catch (EventException eex) {
	    			         Server.logError(eex);
	    			         throw new RuntimeException("EventException in DESUtil:_encode");
	    			     }
    	    	    	}
    	    	    	// The value has been dealt with, either set on the event or stored in
    	    	    	// _isData, so the unknown-field handling below is skipped.
    	    	    	continue;
    	    		}
	        		  // Reached when the type has no such field, or when the value is null. Null
	        		  // values of defined fields are therefore also kept in _isData.
	        		  if (debug) {
	        			  JournalLogger.logDebugPlus(tracelevel, 9999,
	        					  159, "DESUtil:_encode - Unspecified field:'" + key + "' and data: '" + data + "'");
	        		  }
	        		  if (unknownFldsData == null) {
	        			  unknownFldsData	= IDataFactory.create();
	        			  unknownFldsIdc		= unknownFldsData.getCursor();
	        		  }
	        		  unknownFldsIdc.insertAfter(key, data);
    			}
    		}
        	// The unknown keys at this level are coded once into bytes. They are set only when
        	// this type declares _isData; otherwise the bytes are discarded.
        	if (unknownFldsData != null) {
  			   IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
  			   ByteArrayOutputStream bos = new ByteArrayOutputStream( );

  			   try {
  				   binCoder.encode( bos, unknownFldsData );
  			   } catch(IOException ioex) {
 				   Server.logError(ioex);
	               throw new RuntimeException("bincoder IOException:" + ioex.getMessage());
  			   }
  			   byte[] bytes  = bos.toByteArray();
      		   try {
				   FieldDefinition fieldDef = eventType.getField(ISDATA_KEY);
				   if (fieldDef != null) {
                     eventBuilder.setValue(ISDATA_KEY, bytes);
				   }
		       } catch (EventException eex) {
				   Server.logError(eex);
	               throw new RuntimeException("bincoder EventException:" + eex.getMessage());
		      }
			  if (debug) {
				 JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_encode - setting _isData");
		      }
		}
    	} else {
    	  // A non-IData value is only logged; nothing is set on the builder.
    	  if (debug) {
          JournalLogger.logDebugPlus(debuglevel, 9999, 
          		159, "DESUtil:_encode - Not IData class:" + value.getClass().getName());
    	  }
   	}
    }
    
    
	  /**
	   * Turns a decoded map back into an IData, keeping the iteration order of the HashMap. Event
	   * values and event arrays are decoded with the namespace document their type name resolves
	   * to, while maps and map arrays are converted recursively. Other values are copied
	   * unchanged, and entries with non-string keys are dropped.
	   */
	  @SuppressWarnings("unchecked")
	private IData decodeMap(HashMap map) {
      
	  IData idata = IDataFactory.create();
	  IDataCursor idc = idata.getCursor();
		
	  Iterator it = map.entrySet().iterator();
		
	  while (it.hasNext()) {

		Map.Entry pair = (Map.Entry)it.next();
		    
		Object key = pair.getKey();
		Object value = pair.getValue();
	    if ((key instanceof String) && (value instanceof Event) ) {
	    	NSName anyDocName = EventTypeRegistry.current().resolveDES(com.wm.util.Name.create(((Event)value).getTypeDefinition().getFullyQualifiedName()));
	    	NSNode anyDoc = Namespace.current().getNode(anyDocName);
	    	// The two-argument decode is used, so _isData inside map events is always honoured
	    	// here.
	    	value = decode((Event)value, (NSRecord) anyDoc);
	    	idc.insertAfter((String)key, value);
	    } else if ((key instanceof String) && (value instanceof Event[]) ) {
	      int count = ((Object[])value).length;
		  IData[] idataArray = (IData[]) Array.newInstance(IData.class, count);
		  for (int i=0; i < idataArray.length; i ++) {
		    NSName anyDocName = EventTypeRegistry.current().resolveDES(com.wm.util.Name.create(((Event[])value)[i].getTypeDefinition().getFullyQualifiedName()));
	    	NSNode anyDoc = Namespace.current().getNode(anyDocName);
	    	idataArray[i] = decode(((Event[])value)[i], (NSRecord) anyDoc);
		  }
  	      idc.insertAfter((String)key, idataArray);
	    } else if ((key instanceof String) && (value instanceof HashMap) ) {
	    	value = decodeMap((HashMap)value);
	    	idc.insertAfter((String)key, value);
	    } else if ((key instanceof String) && (value instanceof HashMap[]) ) {
	      int count = ((Object[])value).length;
		  IData[] idataArray = (IData[]) Array.newInstance(IData.class, count);
		  for (int i=0; i < idataArray.length; i ++) {
	    	idataArray[i] = decodeMap(((HashMap[])value)[i]);
		  }
	      idc.insertAfter((String)key, idataArray);
	    } else if ((key instanceof String)) {
	    	idc.insertAfter((String)key, value);
	    }
		}
		idc.destroy();	
		return idata;
		
    }

	/**
	 * Copies each key into mapEvent after transformMapField. Entries that transform to null are
	 * left out and make the result false; a document whose entries all convert returns true.
	 */
	private boolean encodeMap(IData data, HashMap<String,Object> mapEvent) {
		  
	  boolean fullyMapped = true;
			
	  IDataCursor idc = data.getCursor();
		
	  while (idc.hasMoreData()) {
	    idc.next();
		    
		String fieldName = idc.getKey();
		Object fdata = idc.getValue();
		
		fdata = transformMapField(fdata, fieldName);
		if (fdata != null) {
		  mapEvent.put(fieldName, fdata);
		} else {
		  fullyMapped = false;
		}
	  }
		
	  return fullyMapped;
    }
	    
    	
    /**
     * Returns a value the map can hold, or null when it cannot be mapped. Character becomes
     * String, Byte and Short become Integer, and accepted scalars and arrays pass through
     * unchanged. A document becomes an event when *doctype resolves, else a nested map; document
     * arrays and Object arrays are converted element by element.
     */
    private Object transformMapField(Object fdata, String fieldName) {
	  boolean fullyMapped = true;
	  
      if (fdata == null) {
        return null;
      }
      if ((fdata.getClass()==char.class) || (fdata instanceof Character)) {
      	fdata = this.characterToString((Character)fdata);	
      } else if ((fdata.getClass()==byte.class) || (fdata instanceof Character)
    		  || (fdata instanceof Byte)) {
      	fdata = ((Byte)fdata).intValue();	
      } else if ((fdata.getClass()==short.class) || (fdata instanceof Short)) {
    	fdata = ((Short)fdata).intValue();	
      }
		    
      // These types are accepted as they are and returned by the last statement of the method.
      if ((fdata instanceof String) || (fdata instanceof String[]) || (fdata instanceof String[][])
		    		 || (fdata.getClass()==boolean.class) || (fdata instanceof Boolean) ||  (fdata instanceof Boolean[]) || (fdata instanceof boolean[])
		    		 || (fdata.getClass()==int.class) ||  (fdata instanceof Integer) || (fdata instanceof Integer[]) || (fdata instanceof int[])
		    		 || (fdata.getClass()==byte[].class) || (fdata instanceof Byte[])
		    		 || (fdata.getClass()==float.class) || (fdata instanceof Float[]) || (fdata instanceof Float) || (fdata instanceof float[])
		    		 || (fdata.getClass()==long.class) || (fdata instanceof Long) ||  (fdata instanceof Long[]) || (fdata instanceof long[])
		    		 || (fdata.getClass()==double.class) || (fdata instanceof Double[]) || (fdata instanceof Double) || (fdata instanceof double[]) 
		    		 || (fdata instanceof Date) || (fdata instanceof Date[]) ) {
		   // everything checks out
    } else if (fdata instanceof IData) {
	      IDataCursor fidc = ((IData) fdata).getCursor();
		  // A document naming a resolvable record through *doctype is stored as that record's
		  // event. Otherwise it becomes a nested HashMap.
		  if (fidc.first(STAR_DOCTYPE)) {
	        // Sym or single Any
		    String starDoctype = (String)fidc.getValue();
		    NSNode starNSR = Namespace.current().getNode(starDoctype);
		    if ((starNSR != null) && (starNSR instanceof NSRecord)) {
		      Event mapDESEvent = encode((NSRecord)starNSR, (IData) fdata);
		        
		      return mapDESEvent;
		    }
		  } 
		    
		  // Nested Map actual  or unsupported data type
		  HashMap<String, Object> innerMap = new HashMap<String, Object>();
		  fullyMapped = encodeMap((IData)fdata, innerMap);
		  if (fullyMapped) {
            return innerMap;
		  } else {
		      return innerMap;
		  }
    } else if (fdata instanceof IData[]) {
      Object[] mapArray = new Object[((IData[])fdata).length];
		 
      // Map array of HashMap
	  fullyMapped = true;
      // Each element becomes either an event, when its *doctype resolves, or a HashMap built by
      // encodeMap.
      for (int i = 0; i < mapArray.length; i++) {
    	IDataCursor fidc = ((IData[]) fdata)[i].getCursor();
		if (fidc.first(STAR_DOCTYPE)) {
	      // Event array element
		  String starDoctype = (String)fidc.getValue();
		  NSNode starNSR = Namespace.current().getNode(starDoctype);
		  if ((starNSR != null) && (starNSR instanceof NSRecord)) {
		    mapArray[i] = encode((NSRecord)starNSR, ((IData[]) fdata)[i]);
		    continue;
		  } 
		} 
		mapArray[i] = new HashMap<String, Object>();
		fullyMapped = encodeMap(((IData[]) fdata)[i], ((HashMap)mapArray[i]));
      }
      if (fullyMapped) {
        return mapArray;
      } else {
		return mapArray;
      }
    } else if (fdata instanceof Object[]) {
      // Other object arrays are converted element by element. An element that cannot be mapped
      // stays null in the result and does not mark the parent as partly mapped.
      Object[] mapped = new Object[((Object[])fdata).length];
      for (int i = 0; i < mapped.length; i++) {
        mapped[i] = transformMapField(((Object[])fdata)[i], fieldName);
      }
      return mapped;
    } else {
      // Unsupported type: log and drop
      JournalLogger.logWarning(9999, 159, 
    		  "DESUtil:_encodeMap encountered unsupported type:" + fieldName + ":" + fdata.getClass().getName());
      // Unsupported types are logged as warnings and dropped, and returning null tells encodeMap
      // that the map is incomplete.
      return null;
    }
    
      
    return fdata;
    }

      
	/**
	 * Narrows a decoded event value back to the wrapper class of the namespace field. Array
	 * descriptors are reduced to their element kind, since this runs once per element. Characters
	 * come from strings, bytes and shorts from int32 with a range check, and bytes fields holding
	 * other wrapper types are binary-decoded. Anything else is returned unchanged.
	 */
	private Object transformEventData(FieldDefinition fieldDef, String key, Class jwtClass, Object o) throws IOException {

		if ((o != null) && (fieldDef != null)) {
		  TypeDescriptor fieldDesc = fieldDef.getType();
	      if (fieldDesc instanceof ArrayDescriptor) {
	    	fieldDesc = ((ArrayDescriptor)fieldDesc).getElementType();
	      }
	      if (((fieldDesc.kind() == TypeDescriptor.Kind.STRING) || 
	    		  ((fieldDesc.kind() == TypeDescriptor.Kind.ANY && spikeAny))) && 
	    		 (jwtClass == Character.class)) {
	        // Only the first character of the string is kept; an empty string gives null.
	        o = stringToCharacter((String)o);
	        if (debug) {
		       JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Character fname:'" + key + "' and value:'" + o + "'");
	        }
	      } else if (((fieldDesc.kind() == TypeDescriptor.Kind.INT32) ||
	    		  ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny))  && 
	    		 (jwtClass == Byte.class)) {
	        // Values outside -128..127 are refused. For example, 300 throws IOException, which
	        // decode rethrows as RuntimeException instead of silently wrapping the value.
	        if ((((Integer)o).intValue()<Byte.MIN_VALUE) || (((Integer)o).intValue()>Byte.MAX_VALUE)) {
	          throw new IOException("Byte value overflow:" + o);	
	        }
	        
	        o = ((Integer)o).byteValue();
	        if (debug) {
		      JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Byte fname:'" + key + "' and value:'" + o + "'");
	        }
	      } else if ((fieldDesc.kind() == TypeDescriptor.Kind.BYTES ||
	    		  ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny))  && 
	    		 (jwtClass == Byte.class)) {
	        
	        // A Byte field backed by a bytes or any kind is narrowed with byteValue and has no
	        // range check.
	        o = ((Integer)o).byteValue();
	        if (debug) {
		      JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Byte fname:'" + key + "' and value:'" + o + "'");
	        }
	      } else if (((fieldDesc.kind() == TypeDescriptor.Kind.INT32) ||
	    		  ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny)) && 
	    		 (jwtClass == Short.class)) {
		    
		    // Values outside -32768..32767 are refused in the same way, with an IOException.
		    if ((((Integer)o).intValue()<Short.MIN_VALUE) || (((Integer)o).intValue()>Short.MAX_VALUE)) {
			  throw new IOException("Short value overflow:" + o);	
			}
		        
			o = ((Integer)o).shortValue();
		    if (debug) {
		      JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:_decode - Short fname:'" + key + "' and value:'" + o + "'");
		    }
		  } else if ((fieldDesc.kind() == TypeDescriptor.Kind.BYTES) && 
	    		 (jwtClass != byte[].class)) {
	        // transformScalarDataType stored such a value as an IData coded under the field key,
	        // so the same key is read back from the decoded IData.
	        if ((o != null) && (o instanceof byte[])) {
		      byte[] dataAsBytes  = (byte[])o;
		      if (dataAsBytes != null && dataAsBytes.length > 0) {
			    IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
			    IData idat = binCoder.decodeFromBytes(dataAsBytes);
	        	IDataCursor idc2 = idat.getCursor();
	  		    idc2.first(key);
	  		    o = idc2.getValue();
	  		    idc2.destroy();
		        if (debug) {
	   	      	  JournalLogger.logDebugPlus(debuglevel, 9999, 159,
			        	   "DESUtil:_decode - Bytes Field IDataBinCoder decoded - fname:'" + key + "' and value:'" + o + "'");
 		        }
		      }
		    }
		  }
		}

	    return o;
	 }    	
    	
    /**
     * Checks whether data already matches the field kind, for both scalars and arrays, and returns
     * it unchanged if so. Otherwise it converts each element, or the single value, through
     * transformScalarDataType. A null result tells _encode that the value could not be mapped.
     */
    private Object transformDataType(FieldDefinition fieldDef, String key, Object data) throws IOException {

		if ((data != null) && (fieldDef != null)) {
		  boolean array = false;
		  TypeDescriptor fieldDesc = fieldDef.getType();
	      if (fieldDesc instanceof ArrayDescriptor) {
	    	fieldDesc = ((ArrayDescriptor)fieldDesc).getElementType();
	    	array = true;
	      }
	      TypeDescriptor.Kind kind = fieldDesc.kind();
	      
	      if (((kind == TypeDescriptor.Kind.STRING) && 
	    		  ((data instanceof String) || (data instanceof String[]) || (data instanceof String[][]))) ||
	    	  ((kind == TypeDescriptor.Kind.BOOLEAN) &&
	    		  ((data.getClass()==boolean.class) || (data instanceof Boolean) ||  (data instanceof Boolean[]) || (data instanceof boolean[]))) ||
	    	  ((kind == TypeDescriptor.Kind.INT32) &&
	    		  ((data.getClass()==int.class) ||  (data instanceof Integer) || (data instanceof Integer[]) || (data instanceof int[]))) ||
	    	  ((kind == TypeDescriptor.Kind.BYTES) &&
	    		  ((data.getClass()==byte[].class) || (data instanceof Byte[]))) ||
	    	  ((kind == TypeDescriptor.Kind.INT64) &&
	    		  ((data.getClass()==long.class) || (data instanceof Long) ||  (data instanceof Long[]) || (data instanceof long[]))) ||
	    	  ((kind == TypeDescriptor.Kind.FLOAT32) &&
	    		  ((data.getClass()==float.class) || (data instanceof Float[]) || (data instanceof Float) || (data instanceof float[]))) ||
	    	  ((kind == TypeDescriptor.Kind.FLOAT64) &&
	    		  ((data.getClass()==double.class) || (data instanceof Double[]) || (data instanceof Double) || (data instanceof double[]))) ||	  
	    	  ((kind == TypeDescriptor.Kind.TIME) &&
	    		  ((data instanceof Date) || (data instanceof Date[])))  ||
	    	  ((kind == TypeDescriptor.Kind.ANY) && (spikeAny) &&
    			   ((data instanceof String) || (data instanceof String[]) || (data instanceof String[][]) 
    				  || (data.getClass()==boolean.class) || (data instanceof Boolean) ||  (data instanceof Boolean[]) || (data instanceof boolean[])
		    		  || (data.getClass()==int.class) ||  (data instanceof Integer) || (data instanceof Integer[]) || (data instanceof int[])
		              || (data.getClass()==byte[].class) || (data instanceof Byte[])
		              || (data.getClass()==float.class) || (data instanceof Float[]) || (data instanceof Float) || (data instanceof float[])
		              || (data.getClass()==long.class) || (data instanceof Long) ||  (data instanceof Long[]) || (data instanceof long[])
		              || (data.getClass()==double.class) || (data instanceof Double[]) || (data instanceof Double) || (data instanceof double[])
		              || (data instanceof Date) || (data instanceof Date[]) ))) {
	        return data;
	      }
	  
	  
	      // Arrays are rebuilt with an element class taken from the kind. For example, a
	      // Short[]{1, 2} for an int32 array field becomes Integer[]{1, 2}. A kind not listed
	      // keeps byte[] as the element class, which matches the bytes kind.
	      if (array || (data != null && data.getClass().isArray())) {
	    	int length = Array.getLength(data);
	    	Object repeatedData = null;
	    	Class arrayClass = byte[].class;
	    	if (kind == TypeDescriptor.Kind.STRING) {
	    	  arrayClass = String.class;
	    	} else if (kind == TypeDescriptor.Kind.INT32) {
	      	  arrayClass = Integer.class;
	    	} else if (kind == TypeDescriptor.Kind.INT64) {
	      	  arrayClass = Long.class;
	    	} else if (kind == TypeDescriptor.Kind.FLOAT32) {
	      	  arrayClass = Float.class;
	    	} else if (kind == TypeDescriptor.Kind.FLOAT64) {
	    	  arrayClass = Double.class;
	    	} else if ((kind == TypeDescriptor.Kind.ANY) && spikeAny) {
		      arrayClass = Object.class;
	    	}
	    	repeatedData = Array.newInstance(arrayClass, length);
	    	for (int i = 0; i < length; i++) {
	    	  Array.set(repeatedData, i, transformScalarDataType(fieldDesc, key, Array.get(data, i)));
	    	}
	    	data = repeatedData;
	 	  } else {	 	
	        data =  transformScalarDataType(fieldDesc, key, data);   		  
	 	  }  		  
	    }

		return data;
	 }

      
	/**
	 * Converts one value to what the kind accepts. Character becomes String; Byte and Short become
	 * Integer for int32 or any. For a bytes kind, a value other than Byte[] is placed in an IData
	 * under key and binary-coded. Finally, a value an any field cannot hold is logged and replaced
	 * by null.
	 */
	private Object transformScalarDataType(TypeDescriptor fieldDesc, String key, Object data) throws IOException {
  		    	  
		if (((fieldDesc.kind() == TypeDescriptor.Kind.STRING) ||
    			 ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny)) && 
    	    (data instanceof Character))  {
	        data = characterToString((Character)data);
	        if (debug) {
	           JournalLogger.logDebugPlus(tracelevel, 9999, 159,
	        		   "DESUtil:transformDataType - Character field:'" + key + "' and data: '" + data + "'");
	        }
    	 } else if (((fieldDesc.kind() == TypeDescriptor.Kind.INT32) ||
   			 ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny)) && 
    	    (data instanceof Byte)) {
	        data = ((Byte)data).intValue();
	        if (debug) {
	           JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:transformDataType - Byte field:'" + key + "' and data: '" + data + "'");
	        }
    	 } else if (((fieldDesc.kind() == TypeDescriptor.Kind.INT32) ||
      			 ((fieldDesc.kind() == TypeDescriptor.Kind.ANY) && spikeAny)) && 
       	    (data instanceof Short))  {
	        data = ((Short)data).intValue();
	        if (debug) {
	           JournalLogger.logDebugPlus(tracelevel, 9999, 159, "DESUtil:transformDataType - Short field:'" + key + "' and data: '" + data + "'");
	        }
	     } else if (((fieldDesc.kind() == TypeDescriptor.Kind.BYTES)) && 
	    		  !(data instanceof Byte[]))  {
   	      	   if (debug) {
	              JournalLogger.logDebugPlus(tracelevel, 9999, 159, "IDESUtil:transformDataType - Byte[] field:'" + key + " as IDataBinCoded data");
	           }
	           IData idat = IDataFactory.create();
	           IDataCursor idc2 = idat.getCursor();
			   // Wrapping the value under its key lets transformEventData read it back by the same
			   // key after decoding.
			   idc2.insertAfter(key, data);
	  	       idc2.destroy();
		       IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
			   ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			   binCoder.encode( bos, idat );
			   data  = bos.toByteArray();
	     }
		
		 // The conversions above run first, so a Character, Byte or Short already passes this
		 // check. Only value types an any field cannot carry are nulled here.
		 if (fieldDesc.kind() == TypeDescriptor.Kind.ANY && data != null && 
		    		  !(data instanceof String) && !(data instanceof String[]) 
		    		  && !(data instanceof String[][]) && 
		    		 !(data.getClass()==boolean.class) && !(data instanceof Boolean) && !(data instanceof Boolean[]) && !(data instanceof boolean[]) 
		    		 && !(data.getClass()==int.class) && !(data instanceof Integer) && !(data instanceof Integer[]) && !(data instanceof int[]) 
		    		 && !(data.getClass()==byte[].class) && !(data instanceof Byte[])
		    		 && !(data.getClass()==float.class) && !(data instanceof Float[]) && !(data instanceof Float) && !(data instanceof float[]) 
		    		 && !(data.getClass()==long.class) && !(data instanceof Long) && !(data instanceof Long[]) && !(data instanceof long[]) 
		    		 && !(data.getClass()==double.class) && !(data instanceof Double[]) && !(data instanceof Double) && !(data instanceof double[]) 
		    		 && !(data instanceof Date) && !(data instanceof Date[]) ) {
		    JournalLogger.logWarning(13, 159, new String[]{key, data.getClass().getName()});
 	    	data = null;
	     }
		
		
		return data;
	 }
	    
    
    /**
     * A null or empty string gives null; otherwise only the first character is returned, so "xy"
     * becomes 'x'.
     */
    protected Character stringToCharacter(String value) {
		if (value == null) { 
			return null;
		} else if (value.length() < 1) {
		    return null;
		} else {
		    return Character.valueOf(value.charAt(0));
		}
    }

    /**
     * This is the inverse used on encode. A non-null character becomes a one-character string.
     */
    protected String characterToString(Character value) {
		if (value == null) { 
			return "";// a null Character becomes an empty string, not null
		} else {
		    return value.toString();
		}
    }

}
