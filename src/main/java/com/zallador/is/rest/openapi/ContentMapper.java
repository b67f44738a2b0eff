package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.util.DateUtil;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HttpInputStream;
import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Content translator base class. Subclasses implement conversion from the
 * received (mimetype) format to IS service standard IData Document. The mapping
 * occurs on each field, which contains the (intermediate representation of) the
 * field's data and the service definitions. On the other end, there is the
 * mapping of the result of an IS service execution into the response content.
 *
 * As a general rule, the mapping should only create outer-most IData and
 * recursively delegate downwards to the lower level fields to map recursively.
 */
public abstract class ContentMapper {
    /**
     * Cache of mappers keyed by media type concatenated with source, so "application/json" +
     * "consumer" and "application/json" + "provider" get separate instances. A plain HashMap, so
     * concurrent first lookups can race and each build its own mapper.
     */
    private static Map<String, ContentMapper> mapper = new HashMap<String, ContentMapper>();

    // Supported media types
    private static final String MEDIA_TYPE_JSON = "application/json";
    private static final String MEDIA_TYPE_XML = "application/xml";
    private static final String MEDIA_TYPE_PLAIN = "text/plain";
    private static final String MEDIA_TYPE_TEXT_XML = "text/xml";

    public static final String MAPPING_SOURCE_CONSUMER = "consumer";
    public static final String MAPPING_SOURCE_PROVIDER = "provider";

    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"); //$NON-NLS-1$
    protected static final String ROOT_ARRAY_KEY = "$rootArray";
    public static final String CONTENT_STREAM_KEY = "contentStream";

    /**
     * With no source given, mapping is done as the provider, which means empty content may be
     * filled from schema default values.
     */
    public static ContentMapper getContentMapper(String mediaType) {
        return ContentMapper.getContentMapper(mediaType, MAPPING_SOURCE_PROVIDER);
    }

    /**
     * Only XML media types get an XML mapper; plain text and any unrecognised type, including
     * vendor JSON types, fall back to JSON. A null mediaType throws in the switch.
     */
    public static ContentMapper getContentMapper(String mediaType, String source) {
        ContentMapper cMapper = mapper.get(mediaType + source);
        if (cMapper == null) {
            switch (mediaType) {
                case MEDIA_TYPE_JSON:
                    cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
                    break;
                case MEDIA_TYPE_XML:
                    cMapper = addMapper(mediaType + source, new XMLContentMapper(source));
                    break;
                case MEDIA_TYPE_TEXT_XML:
                    cMapper = addMapper(mediaType + source, new XMLContentMapper(source));
                    break;
                case MEDIA_TYPE_PLAIN:
                    cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
                    break;
                default:
                    cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
                    break;
            }

        }

        return cMapper;
    }

    public abstract IData mapContentToField(Values values, Schema schema, NSField field) throws ServiceException;
    public abstract IData mapStringContentToField(String content, Schema schema, NSField field) throws ServiceException;
    public abstract IData mapStringContentToField(byte[] content, Schema schema, NSField field) throws ServiceException;
    public abstract IData mapFieldToContent(Schema schema, NSField field, Optional<Values> values);
    public abstract String mapFieldToStringContent(Schema schema, NSField field, Values values) throws ServiceException;
    public abstract Optional<IData> mapStringToIData(Optional<String> content, boolean source);


    /**
     * Replaces any mapper already cached under the same key; callers pass the combined media type
     * and source string, not the bare media type.
     */
    public static ContentMapper addMapper(String mediaType, ContentMapper contentMapper) {
        mapper.put(mediaType, contentMapper);
        return contentMapper;
    }

    /**
     * Format an object based on the field type. This only applies to simple types,
     * complex types are mapped on recursively in the extending classes.
     */
    public static Object formatData(NSField field, Object object) {
        // Any parse failure, including a null object or an unparsable number or date, is rethrown
        // as InvalidDataFormatException naming the value and the field. Types not listed pass the
        // object through unchanged.
        try {
            ParameterType type = ParameterType.getParameterType(field);
            switch (type) {
                case DATE:
                    object = DateUtil.stringToDate(object.toString().trim());
                    break;
                case DATE_TIME:
                    object = DateUtil.stringToDatetime(object.toString().trim());
                    break;
                case DOUBLE:
                    // Double and float are not trimmed, so surrounding whitespace makes them fail,
                    // unlike integer, long, decimal and bigint.
                    object = Double.valueOf(object.toString());
                    break;
                case FLOAT:
                    object = Float.valueOf(object.toString());
                    break;
                case INTEGER:
                    object = Integer.valueOf(object.toString().trim());
                    break;
                case LONG:
                    object = Long.valueOf(object.toString().trim());
                    break;
                case BYTE:
                    object = object instanceof byte[] ? object : Base64.decode(object.toString().getBytes());
                    break;
                case DECIMAL:
                    object = new BigDecimal(object.toString().trim());
                    break;
                case BOOLEAN:
                    // Boolean.valueOf never fails; anything other than a case-insensitive "true"
                    // becomes false.
                    object = Boolean.valueOf(object.toString().trim());
                    break;
                case BIGINT:
                    object = new BigInteger(object.toString().trim());
                    break;
                case BASE64:
                    // A Values carrying an HTTP stream under CONTENT_STREAM_KEY is read from the
                    // stream, and the key is removed first so the stream is not left in the
                    // document after it is consumed.
                    Optional<Values> values = Optional.ofNullable(object).filter(Values.class::isInstance)
                            .map(Values.class::cast);
                    Optional<HttpInputStream> contentStream = values.map(val -> val.get(CONTENT_STREAM_KEY))
                            .map(HttpInputStream.class::cast);
                    values.ifPresent(val -> val.remove(CONTENT_STREAM_KEY));
                    if (contentStream.isPresent()) {
                        // Reads the stream as UTF-8 lines joined by "\n", which drops line
                        // terminators before Base64 decoding.
                        object = Base64.decode(streamToString(contentStream.get()).getBytes());
                    } else {
                        object = object instanceof byte[] ? object : Base64.decode(object.toString().getBytes());
                    }
                    break;
                case BINARY:
                    values = Optional.ofNullable(object).filter(Values.class::isInstance)
                            .map(Values.class::cast);
                    contentStream = values.map(val -> val.get(CONTENT_STREAM_KEY))
                            .map(HttpInputStream.class::cast);
                    values.ifPresent(val -> val.remove(CONTENT_STREAM_KEY));
                    if (contentStream.isPresent()) {
                        // Binary content is taken raw from the stream with no Base64 decoding,
                        // unlike the BASE64 branch.
                        object = streamToByteArray(contentStream.get());
                    } else {
                        object = object instanceof byte[] ? object : Base64.decode(object.toString().getBytes());
                    }
                    break;
                case STRING:
                    object = object.toString();
                    break;
            }
            return object;
        } catch (Exception e) {
            throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121",
                    new Object[]{object, field.getName()})); //$NON-NLS-1$
        }
    }

    /**
     * Null elements are dropped, so the result can be shorter than the input; an input of [null,
     * "1"] for INTEGER gives [1]. Other types, BASE64 included, return the array unchanged.
     */
    public static Object[] formatDataArr(NSField field, Object[] object) {
        ParameterType type = ParameterType.getParameterType(field);
        switch (type) {
            case DATE:
                // Dates in arrays are not trimmed and are parsed outside formatData, so a failure
                // here propagates as the parser's own exception, not InvalidDataFormatException.
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> DateUtil.stringToDate(s.toString())).toArray(Date[]::new);
                break;
            case DATE_TIME:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> DateUtil.stringToDatetime(s.toString())).toArray(Date[]::new);
                break;
            case DOUBLE:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(Double[]::new);
                break;
            case FLOAT:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(Float[]::new);
                break;
            case INTEGER:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(Integer[]::new);
                break;
            case LONG:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(Long[]::new);
                break;
            case BYTE:
                // BYTE and BINARY use toArray() without a generator, so the result is an Object[]
                // of byte arrays.
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray();
                break;
            case DECIMAL:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(BigDecimal[]::new);
                break;
            case BOOLEAN:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(Boolean[]::new);
                break;
            case BIGINT:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(BigInteger[]::new);
                break;
            case BINARY:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray();
                break;
            case STRING:
                object = Arrays.stream(object).filter(Objects::nonNull)
                        .map(s -> ContentMapper.formatData(field, s)).toArray(String[]::new);
                break;
            default:
                break;
        }
        return object;
    }

    /**
     * Formats an object to be sent out as a string format of the field's data.
     */
    protected static Object formatContent(NSField field, Object object) {
        // The casts to Date and byte[] assume the service produced that type; anything else lands
        // in the catch as InvalidDataFormatException.
        try {
            ParameterType type = ParameterType.getParameterType(field);
            switch (type) {
                case DATE:
                    object = DateUtil.dateToString((Date) object);
                    break;
                case DATE_TIME:
                    object = DateUtil.datetimeToString((Date) object);
                    break;
                case BYTE:
                    object = new String(Base64.encode((byte[]) object));
                    break;
                case BASE64:
                    object = new String(Base64.encode((byte[]) object));
                    break;
                default:
                    // Other types go through the inbound formatter, which turns strings into typed
                    // values and leaves typed values as typed objects.
                    object = ContentMapper.formatData(field, object);
                    break;
            }
            return object;
        } catch (Exception e) {
            throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121",
                    new Object[]{object, field.getName()})); //$NON-NLS-1$
        }
    }

    /**
     * Formats an array objects to be sent out as a string format of the field's
     * data.
     */
    protected static Object[] formatContentArr(NSField field, Object[] object) {
        // Date arrays are turned into strings here, while null elements are not filtered as they
        // are in formatDataArr.
        ParameterType type = ParameterType.getParameterType(field);
        switch (type) {
            case DATE:
                object = Arrays.stream(object).map(s -> DateUtil.dateToString((Date) s))
                        .toArray(String[]::new);
                break;
            case DATE_TIME:
                object = Arrays.stream(object).map(s -> DateUtil.datetimeToString((Date) s))
                        .toArray(String[]::new);
                break;
            case BYTE:
            case BASE64:
                object = Arrays.stream(object).map(s -> s == null ? null : new String(Base64.encode((byte[]) s)))
                        .toArray(String[]::new);
                break;
            default:
                object = ContentMapper.formatDataArr(field, object);
                break;
        }
        return object;
    }

    /**
     * Returns the default value stored as JSONIdentifier for the NSField if the
     * object is empty and if a default value is available
     *
     * @param object - existing provided content in Values/ Array
     * @param field  - field with details needed to fetch the default value
     * @return default value / existing object
     */
    public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> object, NSField field) {
        return getDefaultValueIfEmpty(object, field, null);
    }

    /**
     * Returns the default value stored as JSONIdentifier for the NSField if the
     * object is empty and if a default value is available
     *
     * @param object - existing provided content in Values/ Array
     * @param field  - field with details needed to fetch the default value
     * @param source - source for the mapping, consumer content is not filled from default values
     * @return default value / existing object
     */
    public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> object, NSField field, String source) {
        // Default values are only for the provider, not the consumer
        if (source != null && source.equals(MAPPING_SOURCE_CONSUMER))
            return object;

        // Matches only a present, zero-length array; a missing value is handled further down.
        Optional<Object[]> emptyArray = object.filter(Object[].class::isInstance)
                .map(Object[].class::cast)
                .filter(obj -> obj.length == 0);

        // For a record reference this is the referenced record, and its schema properties hold the
        // default. When field is null this is null, and the field.getDimensions() call further
        // down throws.
        NSField actualField = getRefRecord(Optional.ofNullable(field));
        // If empty array provided, return with top level default value if available
        if (emptyArray.isPresent() && actualField != null) {
            OpenAPIProperties properties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
            Object defaultValue = properties.getDefaultValue();

            if (defaultValue != null) {
                return getDefaultValuesForEmptyArray(actualField, defaultValue);
            }
        }

        if (!object.isPresent()) {
            // If single value, use the field's default value (parsed to IData for records)
            if (field.getDimensions() == 0 && actualField != null) {
                OpenAPIProperties properties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
                object = Optional.ofNullable(properties.getDefaultValue());
                // Types 2 and 4 are records and record references, whose default is stored as JSON
                // text and parsed into an IData.
                if (object.isPresent() && (actualField.getType() == 2 || actualField.getType() == 4)) {
                    IData defaultValues = parseJSONStringToIData(object.get().toString());
                    object = Optional.ofNullable(defaultValues);
                }
            }
            // If the field is an array
            if (field.getDimensions() == 1) {
                // Array defaults come from the field itself, not from a resolved reference, and
                // are always parsed as JSON, so a failed parse leaves the value empty.
                OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
                Object defaultValue = properties.getDefaultValueArray();
                if (defaultValue != null) {
                    object = Optional.ofNullable(parseJSONStringToIData(defaultValue.toString()));
                }
            }
        }
        return object;
    }

    /**
     * A record array gets one element wrapped under ROOT_ARRAY_KEY; a simple array becomes a
     * one-element array holding the raw default.
     */
    private static Optional<Object> getDefaultValuesForEmptyArray(NSField field, Object defaultValue) {
        // Object array
        if (field.getType() == 2 || field.getType() == 4) {
            Values rootArrayData = new Values();
            Values[] rootArray = new Values[1];
            rootArray[0] = Values.use(parseJSONStringToIData(defaultValue.toString()));
            rootArrayData.put(ROOT_ARRAY_KEY, rootArray);
            return Optional.ofNullable(rootArrayData);
        }
        // Simple type array
        else {
            Object[] defaultArray = new Object[1];
            defaultArray[0] = defaultValue;
            return Optional.ofNullable(defaultArray);
        }
    }

    /**
     * Utility method to parse string to produce IData object
     *
     * @param jsonString - a JSON string
     * @return - the IData object produced from the parsed jsonString
     */
    private static IData parseJSONStringToIData(String jsonString) {
        // Decodes with the platform charset; on an IO failure it logs and returns null, so callers
        // see an empty Optional rather than an exception.
        IDataJSONCoder coder = new IDataJSONCoder();
        try {
            return coder.decodeFromBytes(jsonString.getBytes());
        } catch (IOException e) {
            Server.logError(e);
        }
        return null;
    }

    /**
     * Reads until end of stream and always closes the input stream, so the caller cannot reuse it.
     * The stream is not closed if read throws.
     */
    public static byte[] streamToByteArray(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        int line = 0;
        // read bytes from stream, and store them in buffer
        while ((line = stream.read(buffer)) != -1) {
            // Writes bytes from byte array (buffer) into output stream.
            os.write(buffer, 0, line);
        }
        stream.close();
        os.flush();
        os.close();
        return os.toByteArray();
    }

    public static String streamToString(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Type 4 is a record reference, resolved through the current namespace by target name. Any
     * other field, or an empty one, is returned as given, or null if absent.
     */
    protected static NSField getRefRecord(Optional<NSField> field) {
        // Resolve record references to the referenced record
        Optional<NSField> actualRecord = field
                .filter(f -> f.getType() == 4)
                .map(f -> (NSField) Namespace.current().getNode(((NSRecordRef) f).getTargetName()));

        return actualRecord.orElse(field.orElse(null));
    }

    protected String decodeParameters(Object parameterValue) {
        // The decoded form is used only when decoding changed the length. A value such as "%41"
        // gives "A" and is decoded; a value with nothing to decode comes back unchanged.
        String decodedValue = EncodeURL.decode(parameterValue.toString());
        if ((decodedValue != null) && (decodedValue.length() != parameterValue.toString().length()))
            return decodedValue;

        return parameterValue.toString();
    }

    /**
     * Adds the resolved record's full name to the queue, then follows each child that is a record
     * or reference along its own copy of the queue. True when any child's target name is already
     * on its path.
     */
    public boolean isRecursiveRecord(NSRecord recordField, Queue<String> queue) {

        Optional<NSField> actualField = Optional.ofNullable(getRefRecord(Optional.ofNullable(recordField)));
        actualField.map(NSField::getNSName).ifPresent(name -> queue.add(name.getFullName()));

        // Every record child is followed
        for (NSField field : recordField.getFields()) {
            if (field.getType() == 2 || field.getType() == 4) {
                NSField fld = getRefRecord(Optional.ofNullable(field));
                if (fld != null && fld.getNSName() != null && queue.contains(fld.getNSName().toString())) {
                    return true;
                } else if (isRecursiveRecord((NSRecord) field, new LinkedList<String>(queue))) {
                    return true;
                }

            }
        }
        return false;
    }
}
