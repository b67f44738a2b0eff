/*
 * Converts between JSON text and pipeline data shaped by namespace field definitions that carry
 * OpenAPI schema properties, in both directions. Inbound, mapStringContentToField URL-unescapes
 * and decodes JSON, and mapContentToField unwraps any "$rootValue" entry and calls mapDocument
 * with fieldToContent false. Outbound, mapFieldToStringContent calls mapFieldToContent, which maps
 * with fieldToContent true, rewraps the result under "$rootArray" or "$rootValue" when it is not a
 * single document, and JSON-encodes it. mapDocument is the recursive dispatcher: it applies
 * readOnly/writeOnly and not rules, then routes to array, composed (allOf/oneOf/anyOf), record or
 * primitive handling, and mapRecord, mapArraFields and mapAdditionalFields call back into it for
 * children and leftover keys. The source string set at construction is read by every mapping step,
 * both for the readOnly/writeOnly check and for default value lookups.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * JSON implementation of ContentMapper; its direction-specific behaviour is chosen by the
 * fieldToContent flag passed down every private helper (true means pipeline to JSON content, false
 * means JSON content to pipeline).
 */
public class JSONContentMapper extends ContentMapper
{


    /**
     * Null when the default constructor is used; only the value "consumer" changes behaviour here
     * (it turns off readOnly/writeOnly skipping in mapDocument), and it is also passed to every
     * getDefaultValueIfEmpty call.
     */
    private String source;
    
  
    /**
     * Default constructor
     */
    public JSONContentMapper()
    {
    }

    /**
     * Constructor  with source
     * 
     * @param source
     */
    public JSONContentMapper(String source)
    {
        this.source = source;
    }

	/**
     * Map the document content to the respective NS fields
     * @param document document to be mapped
     * @param schema OpenAPI schema
     * @param field parameter fields
     * @return IData mapped data
     */
    @Override
    public IData mapContentToField(Values document, Schema schema, NSField field)
    {
        // Receives at most the single entry mapDocument writes under the field's name; it stays
        // empty if the field is skipped, for example as readOnly on the inbound side.
        Values pipeline = new Values();

        // Check for composition type
        if (!(schema instanceof ComposedSchema && ((ComposedSchema)schema).getCompositionType() != ComposedSchema.CompositionType.NOT))
        {
            // Reached when the schema is either not composed or is a NOT composition; a NOT schema
            // places the whole document under the field name without any mapping or formatting.
            if (schema instanceof ComposedSchema && ((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT)
            {
                pipeline.put(field.getName(), document);
            }
            else if (document.containsKey("$rootValue"))
            {
                // A "$rootValue" key means the payload sits under that wrapper (the same key
                // mapFieldToContent writes for non-document output), so its value, not the
                // wrapping document, is mapped against the field.
                mapDocument(field , Optional.ofNullable(document.get("$rootValue")), pipeline, false);
            }
            else
            {
                mapDocument(field, Optional.ofNullable(document), pipeline, false);
            }
        }
        else
        {
            // allOf, oneOf and anyOf schemas map the document as it is, without unwrapping
            // "$rootValue", because the composite helpers look up discriminators and child names
            // in the document itself.
            mapDocument(field, Optional.ofNullable(document), pipeline, false);
        }
        
        return pipeline;
    }
    
    /**
     * Map the NS field to Document data
     * @param schema  OpenAPI schema
     * @param field parameter field
     * @param data IData
     * @return JSON content, or null if nothing was mapped
     * @throws ServiceException 
     */
    @Override
    public String mapFieldToStringContent(Schema schema, NSField field, Values data) throws ServiceException
    {
        try
        {
            // A fresh cursor's hasMoreData is false only when the mapped IData has no entries, so
            // a pipeline that maps to nothing yields null instead of an empty JSON object.
            IData mappedData = mapFieldToContent(schema, field, Optional.ofNullable(data));
            if(!mappedData.getCursor().hasMoreData()){
                return null;
            }
            // The same "UTF8" string is used both as the coder's JSON_ENCODING constant and as the
            // Java charset name when turning the bytes back into a String, so both sides use one
            // encoding.
            String encoding = "UTF8";
            IDataJSONCoder jsonCoder = new IDataJSONCoder();
            jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(encoding));
            ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
            jsonCoder.encode(encodedStream, mappedData);
            return new String(encodedStream.toByteArray(), encoding);
        }
        catch (Exception e)
        {
            // Every failure, including encoding errors and runtime exceptions from the mapping, is
            // surfaced as a ServiceException wrapping the cause.
            throw new ServiceException(e);
        }
    }

    /**
     * Map the Document content to Pipeline content
     * 
     * @param jsonString json string to be mapped in the Pipeline
     * @param schema OpenAPI schema
     * @param field parameter fields
     * @return mapped IData.
     * @throws ServiceException 
     */
    @Override
    public IData mapStringContentToField(String jsonString, Schema schema, NSField field) throws ServiceException
    {
        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        IData decodedValues = null;
        try
        {
            // jsonString must be non-null because getBytes is called on it directly; the unescaped
            // text is re-encoded as UTF-8 bytes because that is what the coder reads.
            jsonString = EncodeURL.unescape(jsonString.getBytes());
            decodedValues = jsonCoder.decode(new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8)));
        }
        catch (InvalidDatatypeException | IOException e)
        {
            // Decode and I/O failures become an InvalidDataFormatException whose text is message
            // 166.122 from the REST message bundle, with the underlying exception message as its
            // argument.
            throw new InvalidDataFormatException(
                    BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
                            new Object[] { e.getMessage() }));
        }
        // Map document to content
        return this.mapContentToField(Values.use(decodedValues), schema, field);
    }


    /**
     * Map the content to IData
     * 
     * @param contentAsBytes JSON content to be mapped in the Pipeline
     * @param schema OpenAPI schema
     * @param field parameter fields
     * @return mapped IData, or null for empty content.
     * @throws ServiceException 
     */
    @Override
    public IData mapStringContentToField(byte[] contentAsBytes, Schema schema, NSField field) throws ServiceException
    {
        // Unlike the String overload, this one tolerates empty content: when the unescaped text is
        // empty, nothing is decoded and null is returned.
        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        IData pipeline = null;
        try
        {
            String contentString = EncodeURL.unescape(contentAsBytes);
            if (!Strings.isEmpty(contentString))
            {
                IData decodedValues = jsonCoder
                        .decode(new ByteArrayInputStream(contentString.getBytes(StandardCharsets.UTF_8)));
                // Map document to content
                pipeline = this.mapContentToField(Values.use(decodedValues), schema, field);
            }
        }
        catch (InvalidDatatypeException | IOException e)
        {
            throw new InvalidDataFormatException(
                    BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
                            new Object[] { e.getMessage() }));
        }
        return pipeline;
    }


    /**
     * Map the Pipeline to Document
     * @param schema  OpenAPI schema
     * @param field parameter field
     * @param data IData data to be mapped in the Document
     * @return mapped IData
     */
    @Override
    public IData mapFieldToContent(Schema schema, NSField field, Optional<Values> data)
    {
        // An empty Values is treated the same as no data, so later default-value lookups see an
        // absent document rather than an empty one.
        Values pipeline = new Values();
        if (data.isPresent()) {
            data = data.get().isEmpty() ? Optional.empty() : data;
        }
        // Record or record reference
        if (field.getType() == 2 || field.getType() == 4)
        {
            field = ((NSRecord)field).getFieldByName(schema.getFieldName());
            mapDocument(field, data.map(dt -> dt.get(schema.getFieldName())), pipeline, true);
        }

        // The checks run from most to least specific: an IData array goes under "$rootArray"; a
        // single document becomes the returned pipeline itself; any other array also goes under
        // "$rootArray"; anything else goes under "$rootValue". For example, a child "pet" mapped
        // to {name:"x"} returns {name:"x"}, while one mapped to a String[] of "a","b" returns
        // {$rootArray:["a","b"]}.
        if(pipeline.getValuesArray(field.getName()) != null)
        {
            pipeline.put("$rootArray", pipeline.getValuesArray(field.getName()));
            pipeline.remove(field.getName());
        }
        else if (pipeline.getValues(field.getName()) != null)
        {
            pipeline = pipeline.getValues(field.getName());
        }
        else if(pipeline.get(field.getName()) != null && pipeline.get(field.getName()).getClass().isArray())
        {
            pipeline.put("$rootArray", pipeline.remove(field.getName()));
        }
        else
        {
            pipeline.put("$rootValue", pipeline.remove(field.getName()));
        }
        return pipeline;
    }

    /**
     * Convert Optional<String> to Optional<IData>
     * @return decoded IData, or the string as root value if it cannot be decoded
     */
    @Override
    public Optional<IData> mapStringToIData(Optional<String> jsonString, boolean isEncoded)
    {
        // An empty Optional input gives an empty Optional result, because neither map step runs.
        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        try
        {
            if(isEncoded) {
                // ThrowingFunction.uncheck lets the checked exceptions from unescaping and
                // decoding be thrown out of Optional.map, so they land in the catch below.
                jsonString = jsonString.map(ThrowingFunction.uncheck(json -> EncodeURL.unescape(json.getBytes())));
            }
            Optional<IData> decodedValues =  jsonString.map(
            ThrowingFunction.uncheck(
                json -> jsonCoder.decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))
                )
            );
            return decodedValues;
        }
        catch (Exception e)
        {
            //Default it as a root value
            IData rootVal = IDataFactory.create();
            // The fallback stores the string as it stands at the point of failure (already
            // unescaped if only decoding failed) under "$rootValue", so plain non-JSON text still
            // reaches the mapper. An absent input gives an empty IData.
            jsonString.ifPresent(json -> IDataUtil.put(rootVal.getCursor(), "$rootValue", json));
            return Optional.of(rootVal);
        }
    }

    /**
     * Map the primitive type field
     * 
     * @param field parameter field
     * @param obj field object
     * @param values pipeline
     * @param fieldToContent
     */
    private void mapPrimitivefield(NSField field, Object obj, Values values, boolean fieldToContent)
    {
        // Outbound values go through formatContent; inbound String values first pass through
        // decodeParameters and are then converted with formatData, while non-string values go to
        // formatData unchanged.
        if(fieldToContent)
        {
            values.put(field.getName(), formatContent(field, obj));
        }
        else
        {
            values.put(field.getName(), formatData(field, obj instanceof String ? decodeParameters(obj):obj));
        }
    }

    /**
     * Map document to the array field
     * 
     * @param record parameter record
     * @param document array of objects
     * @param pipeline pipeline
     * @param fieldToContent
     */
    private void mapDocumentArray(NSField record, Object[] document, Values pipeline, boolean fieldToContent)
    {
            // Record arrays (types 2 and 4) are mapped element by element; every other array is
            // treated as primitive values in the else branch.
            if (record.getType() == 2 || record.getType() == 4)
            {
                IData[] dataArray = null;

                if (document instanceof Values[])
                {
                    dataArray = new IData[document.length];
                    int index = 0;
                    for (Values item : (Values[]) document)
                    {
                        // Null elements are skipped and index advances only for mapped ones, so
                        // the nulls collect at the end of the array: [a, null, b] becomes [a', b',
                        // null].
                        if (item != null) {
                            Values values = mapArraFields(record, item, fieldToContent);
                            dataArray[index] = values;
                            index++;
                        }
                    }
                }
                else if (document != null && document.length == 0)
                {
                    // Empty array: use the default value if one exists
                    NSField actualRecord = getRefRecord(Optional.ofNullable(record));
                    // An empty input array is replaced by a one-element array holding the
                    // referenced record's default value when one exists, otherwise it stays empty.
                    // A null document fits neither branch, so null is stored under the record
                    // name.
                    Optional<Object> defaultData = getDefaultValueIfEmpty(Optional.empty(), actualRecord, source);
                    if (defaultData.isPresent())
                    {
                        dataArray = new IData[1];
                        dataArray[0] = (IData) defaultData.get();
                    }
                    else
                    {
                        dataArray = new IData[0];
                    }
                }

                pipeline.put(record.getName(), dataArray);
            }
            else
            {
            // A null or empty primitive array may be replaced by the field's default; if there is
            // still nothing, no entry is written for the field.
            Optional<Object[]> object = getDefaultValueIfEmpty(Optional.ofNullable(document), record, source)
                    .map(Object[].class::cast);
            if(fieldToContent)
            {
                object.ifPresent( obj -> pipeline.put(record.getName(), formatContentArr(record, obj)));
            }
            else
            {
                // Only String[] elements are passed through decodeParameters before formatDataArr;
                // arrays of other element types are formatted as they are.
                Optional<String[]> strArray = object.filter(String[].class::isInstance).map(String[].class::cast)
                    .map(obj -> Arrays.stream(obj).map(PipelineTemplate::decodeParameters).toArray(String[]::new));
                if(strArray.isPresent())
                {
                    pipeline.put(record.getName(), formatDataArr(record, strArray.get()));
                }
                else
                {
                    object.ifPresent( obj -> pipeline.put(record.getName(), formatDataArr(record, obj)));
                }
            }
        }
    }

    /**
     * To map the array 
     * @param record
     * @param item
     * @param fieldToContent 
     * @return
     */
    private Values mapArraFields(NSField record, Values item, boolean fieldToContent)
    {
        // Each declared child is looked up and then removed from item, so the caller's document is
        // altered and whatever remains afterwards is the set of undeclared keys passed to
        // mapAdditionalFields.
        Values values = new Values();
        NSField[] fields =((NSRecord) record).getFields();
        for (NSField chField : fields)
        {
            Object value = item.get(chField.getName());
            item.remove(chField.getName());

            boolean isDefaultValue = false;
            // For a type 4 child with no value that isRecursiveRecord reports as recursive,
            // isDefaultValue makes mapDocument bypass its array and record branches for that
            // child.
            if (chField.getType() == 4 && value == null)
            {
                boolean isRecursive = isRecursiveRecord((NSRecord) chField, new LinkedList<>());
                if (isRecursive)
                {
                    isDefaultValue = true;
                }
            }
            Optional<Object> object = getDefaultValueIfEmpty(Optional.ofNullable(value), chField, source);
            mapDocument(chField, object, values, fieldToContent, isDefaultValue);
        }
        if (item.size() > 0)
        {
            mapAdditionalFields(Optional.ofNullable(record), item, values, fieldToContent);
        }
        return values;
    }

    /**
     * Compose  fields 
     * @param anyOfRecord
     * @param document
     * @param pipeline
     */
    private void mapCompositeFieldsToContent(Optional<NSRecord> anyOfRecord, Optional<Object> document, Values pipeline)
    {
        // Resolves the discriminator from the composite record's OpenAPI properties and looks up
        // its value anywhere in the document, searching nested documents depth-first through
        // getDiscriminatorValue.
        Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties)
                .map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);
        Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);
        Optional<String> discriminatorValue = discrimiatorPropName.flatMap(name -> document.filter(Values.class::isInstance)
                .map(Values.class::cast).map(doc -> getDiscriminatorValue(doc, name)));
        Optional<Map<String, String>> mappings = discriminator.map(Discriminator::getMappings);
        // When the discriminator mappings contain the value, the target is parsed as a namespace
        // name and its node name replaces the value. For example, "dog" mapped to "pets.docs:Dog"
        // becomes "Dog". Otherwise the raw value ("dog") is used.
        Optional<String> mappingField = discriminatorValue.flatMap(discValue -> mappings.map(mapping -> mapping.get(discValue)));
        Optional<String> mappingFieldName = mappingField.map(mapping -> NSName.create(mapping)).map(NSName::getNodeName)
                .map(Name::toString);
        if (mappingFieldName.isPresent())
        {
            discriminatorValue = mappingFieldName;
        }
        // The resolved value serves twice: it names the child field of the composite record and
        // the key under which that child's data is expected in the document. For example,
        // {petType:"dog", dog:{...}} selects the child "dog" and maps doc.get("dog").
        Optional<NSField> discriminatorRecord = discriminatorValue
                .flatMap(value -> anyOfRecord.map(anyOfRec -> anyOfRec.getFieldByName(value)));
        Optional<Object> discriminatorObject = discriminatorValue.flatMap(value -> document.filter(Values.class::isInstance)
                .map(Values.class::cast).map(doc -> doc.get(value)));
        if (discriminatorObject.isPresent())
        {
            Values anyOfPipeline = new Values();

            // The selected child is mapped into a scratch pipeline, and its entry under the same
            // name is then stored under the composite record's name, so only the discriminated
            // branch is emitted.
            discriminatorRecord.ifPresent(dRecord -> mapDocument(dRecord, discriminatorObject, anyOfPipeline , true));

            discriminatorValue.ifPresent(value -> discriminatorObject
                    .ifPresent(obj -> anyOfRecord.ifPresent(rec -> pipeline.put(rec.getName(), anyOfPipeline.get(value)))));
        }
        else
        {
            // Without a usable discriminator object, every child is tried against its own key in
            // the document, and each child's mapped fields are merged into one document.
            Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
            // Get each field, and try to map the object
            if (fields.isPresent())
            {
                Values values = new Values();
                for (NSField field : fields.get())
                {
                    Values anyOfPipeline = new Values();
                    Optional<Object> fieldObject = document.filter(Values.class::isInstance)
                            .map(Values.class::cast).map(doc -> doc.get(field.getName()));

                    fieldObject.ifPresent(fldObject -> mapDocument(field, fieldObject, anyOfPipeline, true));

                    Values fieldData = anyOfPipeline.getValues(field.getName());
                    
                    // Just copy the values
                    if (fieldData != null && !fieldData.isEmpty())
                    {
                        // copyFrom merges children in declaration order, so when two children
                        // produce the same key, the later child's value wins.
                        values.copyFrom(fieldData);
                    }
                }
                // The merged document is stored even when it is empty.
                anyOfRecord.ifPresent(rec -> pipeline.put(rec.getName(), values));
            }
        }
    }

    /**
     * Get the discriminator value
     * @param document
     * @param discrinator
     * @return
     */
	private String getDiscriminatorValue(IData document, String discrinator) {
		// The top-level key is checked first. Only if it is missing are nested IData entries
		// searched recursively, and the first non-null hit is returned. Values inside arrays are
		// not searched, and null means it was found nowhere.
		String discriminatorValue = IDataUtil.getString(document.getCursor(), discrinator);
		if(discriminatorValue == null)
		{
			IDataCursor cur = document.getCursor();
			while(cur.next()) {
				Object obj = cur.getValue();
				if(obj instanceof IData) {
					discriminatorValue = getDiscriminatorValue((IData) obj, discrinator);
					if(discriminatorValue != null) {
						return discriminatorValue;
					}
				}
			}
		}
		
		return discriminatorValue;
		
	}

    /**
     * Map composite fields from document.
     * @param anyOfRecord
     * @param document
     * @param pipeline
     */
    private void mapCompositeContentToField(Optional<NSRecord> anyOfRecord, Optional<Object> document, Values pipeline)
    {
        // Inbound counterpart: the result is nested one level deeper than outbound, as {record:
        // {chosenChild: {...}}}, with each matched child kept under its own name.
        Values anyofPipeline = new Values();
        Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties)
                .map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);
        Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);
        // The discriminator is read only from the document's top level and cast to String, so a
        // non-string value there fails with a ClassCastException, which mapDocument's catch turns
        // into an InvalidDataFormatException.
        Optional<String> discrimatorValue = discrimiatorPropName.flatMap(name -> document.filter(Values.class::isInstance)
            .map(Values.class::cast).map(doc -> doc.get(discrimiatorPropName.get())).map(String.class::cast));
        Optional<Map<String, String>> mappings = discriminator.map(Discriminator::getMappings);
        Optional<String> mappingField = discrimatorValue.flatMap(discValue -> mappings.map(mapping -> mapping.get(discValue)));
        Optional<String> mappingFieldName = mappingField.map(mapping -> NSName.create(mapping)).map(NSName::getNodeName)
                .map(Name::toString);
        if (mappingFieldName.isPresent())
        {
            discrimatorValue = mappingFieldName;
        }
        if(discrimatorValue.isPresent())
        {
            Optional<NSField> discriminatorRecord = discrimatorValue
                    .flatMap(value -> anyOfRecord.map(anyOfRec -> anyOfRec.getFieldByName(value)));
 
            // Unlike the outbound side, the whole document, not an entry under the child's name,
            // is mapped against the selected child record.
            discriminatorRecord.ifPresent(dRecord -> mapDocument(dRecord, document, anyofPipeline, false ));
        }
        else
        {
            Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
            // Get each field, and try to map the object
            if (fields.isPresent())
            {
                for (NSField field : fields.get())
                {
                    Values values = new Values();
                    // Each child works on a deep clone because mapRecord removes keys from the
                    // document it maps; without the clone, the first child would consume the keys
                    // the later children need. Documents that are not IData give an empty
                    // Optional, so the child sees no data.
                    Optional<Object> clonedValue = document.filter(IData.class::isInstance).map(IData.class::cast)
                    .map(  ThrowingFunction.uncheck(IDataUtil::deepClone) ).map( Object.class::cast);

                    mapDocument(field, clonedValue, values, false);
                    Set<NSField> flatenedFields = new HashSet<>();
                    // Collects the leaf fields under the nearest non-allOf ancestor of the
                    // composite record, so fields defined by sibling schemas can be recognised.
                    anyOfRecord.ifPresent(rec -> getFlatListForFields(getLastAllOfParent(rec), flatenedFields));

                    // Strips from this child's result every collected leaf field that the child
                    // does not declare, then keeps the child only if something remains.
                    values = removeOtherFields(values.getValues(field.getName()), (NSRecord)field, flatenedFields);
                    if (values != null && !values.isEmpty()) {
                        anyofPipeline.put(field.getName(), values);
                    }
                }
            }
        }
        anyOfRecord.ifPresent(rec -> pipeline.put(rec.getName(), anyofPipeline));
    }

    /**
     * Collect the non-record fields of the given record recursively
     * @param field
     * @param fieldList
     */
    private void getFlatListForFields(NSField field, Set<NSField> fieldList)
    {
        // Non-record fields (types other than 2 and 4) and null add nothing. Nested records are
        // descended into unless isRecursiveRecord reports them as recursive, and only non-record
        // leaves are collected.
        if(field == null || (field.getType() != 2 && field.getType() != 4))
        {
            return;
        }

        NSField[] fields = ((NSRecord)field).getFields();
        for(NSField fld: fields)
        {
            if(fld.getType() == 2 || fld.getType() == 4)
            {
                if(!isRecursiveRecord((NSRecord)fld, new LinkedList<>()))
                    getFlatListForFields(fld, fieldList);
            }
            else
            {
                fieldList.add(fld);
            }
        }
    }

    /**
     * Remove other class fields 
     */
    private Values removeOtherFields(Values pipeline, NSRecord self, Set<NSField> allFields)
    {
        // Works on the given Values in place and returns the same instance. A field is removed
        // when its name is not found by getFieldByName on self, and a null pipeline returns null.
        if (pipeline == null)
        {
            return null;
        }
        for(NSField field: allFields)
        {
            if(self.getFieldByName(field.getName()) == null)
            {
                pipeline.remove(field.getName());
            }
        }
        return pipeline;
    }

    /**
     * Get the topmost parent of a chain of allOf records
     * @param field
     * @return
     */
     private NSField getLastAllOfParent(NSField field) 
    {
        // Walks up getParentField while the field is a record whose referenced definition has
        // allOf. It returns the first field on the way up that is not such a record, or the
        // topmost allOf record when the parent chain ends. For example, B(allOf) under A(allOf)
        // under the root R returns R, and if A had no parent it would return A.
        NSField actualField = getRefRecord(Optional.ofNullable(field));

        if(field == null || (field.getType() != 2 && field.getType() != 4))
        {
            return field;
        }

        if(actualField.getJsonSchemaProperties() == null || ((OpenAPIProperties)actualField.getJsonSchemaProperties()).getAllOf() == null)
        {
            return field;
        }

        NSField parent = field.getParentField();
        if (parent == null) {
            return field;
        }
        return getLastAllOfParent(parent);
    }

    /**
     * Map the composed documents
     * 
     * @param record parameter field
     * @param document Object
     * @param pipeline Values
     * @param fieldToContent
     */
    private void mapComposedDocuments(Optional<NSField> record, Optional<Object> document, Values pipeline, boolean fieldToContent)
    {
        // Reference records are resolved first so that the composition keywords are read from the
        // actual definition. A record that is not an NSRecord reaches the helpers as an empty
        // Optional, and they then write nothing.
        Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(record));
        Optional<OpenAPIProperties> properties = actuaField.map(NSField::getJsonSchemaProperties).map(
            OpenAPIProperties.class::cast);

        Optional<OpenAPIProperties> composeProperties = properties.filter(prop -> prop.getAllOf() != null || prop.getOneOf() != null || prop.getAnyOf() != null);
        composeProperties.ifPresent(prop -> {
            if (fieldToContent)
            {
                mapCompositeFieldsToContent(record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast), document, pipeline);
            }
            else
            {
                mapCompositeContentToField(record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast), document, pipeline);
            }    
        });

        // Handle not
        Optional<OpenAPIProperties> notProperties = properties.filter(prop -> prop.getNot() != null);
        // When a definition has both a composition and not, the not step runs last and overwrites
        // the result with the raw document. When called from mapDocument this step does not run,
        // because not is handled there before this method is reached.
        notProperties.ifPresent(prop -> record.ifPresent(rec -> document.ifPresent(doc -> pipeline.put(rec.getName(), doc))));
    }

    /**
     * Map the  composed Array documents
     * 
     * @param record parameter field
     * @param document array Object
     * @param pipeline Values
     * @param fieldToContent
     */
    private void mapComposedDocumentsArray(NSField record, Optional<Object> document, Values pipeline, boolean fieldToContent)
    {
        // Only a Values[] document is mapped; any other shape, including null, writes nothing for
        // the record.
        Optional<NSRecord> compositeRecord = Optional.ofNullable(record).filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
        if(fieldToContent)
        {
            Optional<Values[]> documentArray = document.filter(Values[].class::isInstance).map(Values[].class::cast);
            if(documentArray.isPresent())
            {
                IData[] dataArray = new IData[documentArray.get().length];
                int index = 0;
                for (Values value: documentArray.get())
                {
                    Values result = new Values();
                    mapCompositeFieldsToContent( compositeRecord, Optional.ofNullable(value), result);
                    // Each element is mapped into its own scratch pipeline, and only the entry
                    // under the record's name is kept, so array positions line up one-to-one with
                    // the input.
                    dataArray[index] = result.getValues(record.getName());
                    index++;
                }
                pipeline.put(record.getName(), dataArray);
            }
        }
        else
        {
            Optional<Values[]> documentArray = document.filter(Values[].class::isInstance).map(Values[].class::cast);
            if(documentArray.isPresent())
            {
                IData[] dataArray = new IData[documentArray.get().length];
                int index = 0;
                for (Values value: documentArray.get())
                {
                    Values result = new Values();
                    mapCompositeContentToField( compositeRecord, Optional.ofNullable(value), result);
                    dataArray[index] = result.getValues(record.getName());
                    index++;
                }
                pipeline.put(record.getName(), dataArray);
            }
        }
    }

    private void mapDocument(NSField record, Optional<Object> document, Values pipeline, boolean fieldToContent)
    {
        // Convenience overload for the common case where the record is mapped normally rather than
        // as a single default value.
        mapDocument(record, document, pipeline, fieldToContent, false);
    }

    /**
     * Map the Document objects
     * @param record namespace records
     * @param document Object
     * @param pipeline pipeline
     * @param fieldToContent
     * @param isDefaultValue map a record as a single value
     */
    private void mapDocument(NSField record, Optional<Object> document, Values pipeline, boolean fieldToContent, boolean isDefaultValue)
    {
        // The reference is resolved first, and OpenAPI properties are only taken from fields
        // marked as JSON schema extensions; other fields get no readOnly, writeOnly or composition
        // handling.
        Optional<Values> values = document.filter(Values.class::isInstance).map(Values.class::cast);
        Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(Optional.ofNullable(record)));
        Optional<NSField> jsonSchemaRecord = actuaField.filter(NSField::isJSONSchemaExtension);
        Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties).map(
            OpenAPIProperties.class::cast);

        boolean isReadOnly = properties.map(OpenAPIProperties::getReadOnly).filter(Boolean::booleanValue)
                .orElse(false);
        boolean isWriteOnly = properties.map(OpenAPIProperties::getWriteOnly).filter(Boolean::booleanValue)
                .orElse(false);

        // Unless source is "consumer", inbound mapping drops readOnly fields and outbound mapping
        // drops writeOnly fields, writing nothing for them.
        if(source == null || !source.equals("consumer"))
        {
            if (!fieldToContent && isReadOnly) 
            {
                return;
            }

            if (fieldToContent && isWriteOnly) {
                return;
            }
        }

        Optional<OpenAPIProperties> compProperties = properties.filter(prop -> prop.getAllOf() != null || prop.getOneOf() != null || prop.getAnyOf() != null || prop.getNot() != null);
        Optional<OpenAPIProperties> notProperties = properties.filter(p -> p.getNot() != null);

        // Handle not 
        if(notProperties.isPresent())
        {
            // A not schema copies the document unchanged under the field name, without formatting
            // or recursion.
            document.ifPresent( cont -> pipeline.put(record.getName(), cont));
            return;
        }

        try
        {
            // Handle array elements
            if (record.getDimensions() == 1  && !isDefaultValue)
            {
                if(compProperties.isPresent())
                {
                    mapComposedDocumentsArray(record, document, pipeline, fieldToContent);
                    return;
                }

                // A document that wraps its array under "$rootArray" is mapped from that entry.
                // The following block then returns without mapping again, because a Values
                // document is not an Object[].
                values.filter(val -> val.containsKey("$rootArray")).ifPresent(val -> mapDocumentArray(record, (Object[]) val.get("$rootArray"), pipeline, fieldToContent));
                if(document.isPresent())
                {
                    document.filter(Object[].class::isInstance).map(Object[].class::cast).ifPresent(
                            val -> mapDocumentArray(record, val, pipeline, fieldToContent));
                    return;
                }

                // No document present, map with null.
                mapDocumentArray(record, null, pipeline, fieldToContent);
                return;
            }

            if (record.getDimensions() == 0)
            {
                // Handle composite properties
                if (compProperties.isPresent())
                {
                    mapComposedDocuments(Optional.ofNullable(record), document, pipeline, fieldToContent);
                    return ;
                }

                if((record.getType() == 2 || record.getType() == 4) && !isDefaultValue)
                {
                    if(document.isPresent())
                    {
                        // The record is only recursed into when there is a document; otherwise a
                        // default value is stored, but only if that default is itself a Values
                        // document.
                        mapRecord((NSRecord) record, document, pipeline, fieldToContent);
                    }
                    else
                    {
                        // If values are not present, then use the default values.
                        Optional<Object> defaultValues = getDefaultValueIfEmpty(document, record, source);
                        defaultValues.filter(Values.class::isInstance).map(Values.class::cast).ifPresent(dv -> pipeline.put(record.getName(), dv));
                    }
                }
                else
                {
                    ParameterType pType = ParameterType.getParameterType(record);
                    // BINARY and BASE64 values are mapped exactly as given, whatever their shape.
                    if (pType == ParameterType.BINARY || pType == ParameterType.BASE64)
                    {
                        document.ifPresent(val -> 
                            mapPrimitivefield(record, val, pipeline, fieldToContent));
                    }

                    // A non-empty document arriving for a type 1 field is encoded to JSON text and
                    // mapped as that string.
                    if(values.isPresent() && values.get().size() > 0 && record.getType() == 1)
                    {
                        IDataJSONCoder coder = new IDataJSONCoder();
                        values.map( ThrowingFunction.uncheck(val -> new String(coder.encodeToBytes(val)))).ifPresent(val -> mapPrimitivefield(record, val, pipeline, fieldToContent));
                    }

                    // All remaining values that are not documents are mapped as primitives; a
                    // document that is empty is not written.
                    if(!values.isPresent())
                    {
                        document.ifPresent(val -> mapPrimitivefield(record, val, pipeline, fieldToContent));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged and rethrown as InvalidDataFormatException. Since nested
            // mapDocument calls run inside this try, a failure deep in the tree is logged again at
            // each enclosing level it passes through.
            Server.logError(e);
            throw new InvalidDataFormatException(e.getMessage());
        }
    }


    /**
     * Map the NS record object
     * @param record namespace records
     * @param bodyData body data
     * @param pipeline pipeline
     * @param fieldToContent
     */
    private void mapRecord(NSRecord record, Optional<Object> bodyData, Values pipeline, boolean fieldToContent)
    {
        // Child values are collected in their own Values so that the record is only written when
        // at least one child or additional field produced something.
        Values values = new Values();
        Optional<Values> bData = bodyData.filter(Values.class::isInstance).map(Values.class::cast);
        
        for (NSField childField : record.getFields()) 
        { 
            String key = childField.getName();

            ParameterType pType = ParameterType.getParameterType(childField);
            Optional<Object> object = bData.map(body -> body.get(key));
            // A BINARY or BYTE child that has no matching key takes the whole body, so raw content
            // can fill a binary field.
            if(!object.isPresent() && (pType == ParameterType.BINARY || pType == ParameterType.BYTE))
            {
                object = bodyData;
            }

            boolean isDefaultValue = false;
            if(childField.getType() == 4 && !object.isPresent())
            {
                boolean isRecursive = isRecursiveRecord((NSRecord) childField, new LinkedList<>());

                if (isRecursive) {
                    isDefaultValue = true;
                }
            }

            // The default is applied before the emptiness check, so a child with no value but with
            // a default is still mapped.
            object =  getDefaultValueIfEmpty(object, childField, source);

            // Removing each declared key from the caller's body leaves only the undeclared keys
            // for mapAdditionalFields, and alters the caller's document.
            bData.ifPresent(body -> body.remove(key));
            if (object.isPresent())
            {
                mapDocument(childField, object, values, fieldToContent, isDefaultValue);
            }
        }

        // Additional fields found
        bData.filter(body -> body.size() > 0).ifPresent(body -> mapAdditionalFields(Optional.ofNullable(record), body, values, fieldToContent));

        // Update pipeline only if there are some values in the record
        if(!values.isEmpty())
        {
            // A record whose children and additional fields all produced nothing is omitted
            // entirely rather than written as an empty document.
            pipeline.put(record.getName(), values);
        }
    }

    /**
     * Map additional fields
     * @param record namespace records
     * @param values additional field values
     * @param pipeline pipeline
     * @param fieldToContent
     */
    private void mapAdditionalFields(Optional<NSField> record, Values values, Values pipeline, boolean fieldToContent)
    {
        // The array field itself supplies the properties for dimension 1. For dimension 0 the
        // referenced record supplies them, and any other dimension leaves no field, so leftovers
        // are copied unchanged.
        Optional <NSField> field = record.filter(fld -> fld.getDimensions() == 1);
        if(!field.isPresent())
        {
            field = record.filter( fld -> fld.getDimensions() == 0).map(fld -> getRefRecord(Optional.of(fld)));
        }

        Optional<String> additionalProperty = field.filter(NSField::isJSONSchemaExtension)
                .map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast)
                .map(OpenAPIProperties::getAdditionalProperties);
        // "true" and "false" (in any case) are flags; any other value is treated as the namespace
        // name of a record schema and is fetched from the current namespace.
        Optional<String> schemaProperty = additionalProperty
                .filter(prop -> !prop.equalsIgnoreCase("true") && !prop.equalsIgnoreCase("false"));
        Optional<NSRecord> schema = schemaProperty.map(prop -> Namespace.current().getNode(prop)).map(NSRecord.class::cast);

        if(schema.isPresent())
        {
            // Map each additional field against the schema
            Enumeration<String> keys = values.keys();

            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();

                Optional<Object> value = Optional.ofNullable(values.get(key));
                Optional<Object> valuesObject = value.filter(Values.class::isInstance);
                if (valuesObject.isPresent())
                {
                    // A nested document is mapped against the whole schema record, and the result
                    // is then moved from the schema's name to the leftover key. For example,
                    // {tag:{...}} with schema "Extra" is mapped under "Extra" and ends up under
                    // "tag".
                    valuesObject.ifPresent(
                            val -> mapDocument(schema.get(), valuesObject, pipeline, fieldToContent));
                    pipeline.put(key, pipeline.get(schema.get().getName()));
                    pipeline.remove(schema.get().getName());
                }

                // Single value
                if (!valuesObject.isPresent())
                {
                    // A scalar is mapped against the schema's first field, so the schema must
                    // declare at least one field. The result is then moved from that field's name
                    // to the leftover key.
                    value.ifPresent( val -> schema.ifPresent( schm -> mapDocument(schema.get().getField(0), value, pipeline, fieldToContent)));
                    pipeline.put(key, pipeline.get(schema.get().getField(0).getName()));
                    pipeline.remove(schema.get().getField(0).getName());
                }
            }
        }
        else if(!additionalProperty.isPresent() || additionalProperty.filter(prop -> prop.equalsIgnoreCase("true")).isPresent())
        {
            // With no additionalProperties value, or with "true", leftovers are copied as they
            // are; with "false" they are dropped.
            pipeline.copyFrom(values);
        }
    }
}
