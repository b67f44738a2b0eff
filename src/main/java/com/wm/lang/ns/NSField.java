package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.schema.ContentType;
import com.wm.util.IntEnum;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A field of a document type or signature: a name, a kind (string, record, object, record
 * reference) and a dimension (scalar, list, table), with the constraints and XML/JSON details
 * that coders and validators read.
 */
public class NSField extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("field");

    public static final int FIELD_UNKNOWN = 0;
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;

    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;

    /** Roles of a field in its record. */
    public static final int ROLE_NORMAL = 0;
    public static final int ROLE_ANY = 1;
    public static final int ROLE_ANYATTRIBUTE = 2;

    /** Process contents of an any field. */
    public static final int PC_STRICT = 0;
    public static final int PC_LAX = 1;
    public static final int PC_SKIP = 2;

    public static final IntEnum fieldEnum = new IntEnum(FIELD_UNKNOWN);
    private static final String[] DIM_NAMES = {"0", "1", "2"};

    static {
        fieldEnum.addInt("unknown", FIELD_UNKNOWN);
        fieldEnum.addInt("string", FIELD_STRING);
        fieldEnum.addInt("record", FIELD_RECORD);
        fieldEnum.addInt("object", FIELD_OBJECT);
        fieldEnum.addInt("recref", FIELD_RECORDREF);
    }

    protected String name;
    protected int fieldType;
    protected int dimensions;
    protected boolean optional;
    protected boolean nillable = true;
    protected Name xmlNamespace;
    protected QName schemaTypeName;
    protected transient ContentType contentType;
    protected String[] stringOptions;
    protected int javaWrapperType;
    protected String displayName;
    protected String encodingStyle;
    protected int min = 1;
    protected int max = 1;
    protected int role = ROLE_NORMAL;
    protected int processContents = PC_STRICT;
    protected String anyNamespaces;
    protected boolean soapArrayEncodingUsed;
    protected boolean jsonSchemaExtension;
    protected Object jsonSchemaProperties;
    protected boolean jsonField;
    protected IData jsonProperties;
    protected String defaultValue;
    protected NSRecord parent;

    public NSField(Namespace ns, String name, int fieldType, int dimensions) {
        this(ns, TYPE, name, fieldType, dimensions);
    }

    protected NSField(Namespace ns, NSType nodeType, String name, int fieldType, int dimensions) {
        super(ns, null, nodeType);
        this.name = name;
        this.fieldType = fieldType;
        this.dimensions = dimensions;
    }

    /**
     * Makes the field, record or record reference that the values describe.
     */
    public static NSField create(Namespace ns, Values vals) {
        if (vals == null) {
            return null;
        }
        int t = fieldEnum.getInt(vals.getString("field_type"), FIELD_STRING);
        NSField f;
        if (t == FIELD_RECORD) {
            f = new NSRecord(ns);
        } else if (t == FIELD_RECORDREF) {
            f = new NSRecordRef(ns, null, (NSName) null, DIM_SCALAR);
        } else {
            f = new NSField(ns, null, t, DIM_SCALAR);
        }
        f.setValues(vals);
        return f;
    }

    public static boolean isRecordType(int type) {
        return type == FIELD_RECORD || type == FIELD_RECORDREF;
    }

    @Override
    public void setValues(Values vals) {
        if (vals == null) {
            return;
        }
        super.setValues(vals);
        name = vals.getString("field_name");
        fieldType = fieldEnum.getInt(vals.getString("field_type"), fieldType);
        dimensions = vals.getInt("field_dim", DIM_SCALAR);
        optional = "true".equals(vals.getString("field_opt"));
        nillable = !"false".equals(vals.getString("nillable"));
        String xns = vals.getString("xmlns");
        xmlNamespace = xns == null ? null : Name.create(xns);
        stringOptions = vals.getStringArray("field_options");
        javaWrapperType = vals.getInt("wrapper_type", com.wm.util.JavaWrapperType.JAVA_TYPE_UNKNOWN);
        displayName = vals.getString("field_display_name");
        encodingStyle = vals.getString("encoding_style");
        min = vals.getInt("min_occurs", 1);
        max = vals.getInt("max_occurs", 1);
        role = vals.getInt("field_role", ROLE_NORMAL);
        processContents = vals.getInt("process_contents", PC_STRICT);
        anyNamespaces = vals.getString("any_namespaces");
        defaultValue = vals.getString("field_default_value");
        jsonField = "true".equals(vals.getString("field_json"));
        Object jp = vals.get("json_properties");
        jsonProperties = jp instanceof IData ? (IData) jp : null;
        String stn = vals.getString("schema_type_name");
        if (stn != null) {
            schemaTypeName = QName.create(vals.getString("schema_type_ns"), stn);
        }
    }

    @Override
    public Values getValues() {
        Values v = nsName == null ? new Values() : super.getValues();
        v.put("node_type", TYPE.getType());
        v.put("field_name", name);
        v.put("field_type", fieldEnum.getString(fieldType, "unknown"));
        v.put("field_dim", DIM_NAMES[Math.max(0, Math.min(2, dimensions))]);
        v.put("field_opt", optional ? "true" : "false");
        v.put("nillable", nillable ? "true" : "false");
        if (xmlNamespace != null) {
            v.put("xmlns", xmlNamespace.toString());
        }
        if (stringOptions != null) {
            v.put("field_options", stringOptions);
        }
        if (javaWrapperType != com.wm.util.JavaWrapperType.JAVA_TYPE_UNKNOWN) {
            v.put("wrapper_type", Integer.toString(javaWrapperType));
        }
        if (displayName != null) {
            v.put("field_display_name", displayName);
        }
        if (encodingStyle != null) {
            v.put("encoding_style", encodingStyle);
        }
        if (min != 1) {
            v.put("min_occurs", Integer.toString(min));
        }
        if (max != 1) {
            v.put("max_occurs", Integer.toString(max));
        }
        if (role != ROLE_NORMAL) {
            v.put("field_role", Integer.toString(role));
            v.put("process_contents", Integer.toString(processContents));
            if (anyNamespaces != null) {
                v.put("any_namespaces", anyNamespaces);
            }
        }
        if (defaultValue != null) {
            v.put("field_default_value", defaultValue);
        }
        if (jsonField) {
            v.put("field_json", "true");
        }
        if (jsonProperties != null) {
            v.put("json_properties", jsonProperties);
        }
        if (schemaTypeName != null) {
            if (schemaTypeName.getNamespace() != null) {
                v.put("schema_type_ns", schemaTypeName.getNamespace().toString());
            }
            v.put("schema_type_name", schemaTypeName.getNCName().toString());
        }
        return v;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The local part of the name, without any "prefix:".
     */
    public String getNCName() {
        if (name == null) {
            return null;
        }
        int c = name.indexOf(':');
        return c < 0 ? name : name.substring(c + 1);
    }

    public int getType() {
        return fieldType;
    }

    public void setType(int fieldType) {
        this.fieldType = fieldType;
    }

    public int getDimensions() {
        return dimensions;
    }

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public Name getXmlNamespace() {
        return xmlNamespace;
    }

    public void setXmlNamespace(Name xmlNamespace) {
        this.xmlNamespace = xmlNamespace;
    }

    public QName getSchemaTypeName() {
        return schemaTypeName;
    }

    public void setSchemaTypeName(QName schemaTypeName) {
        this.schemaTypeName = schemaTypeName;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String[] getStringOptions() {
        return stringOptions;
    }

    public void setStringOptions(String[] options) {
        stringOptions = options;
    }

    public int getJavaWrapperType() {
        return javaWrapperType;
    }

    public void setJavaWrapperType(int javaWrapperType) {
        this.javaWrapperType = javaWrapperType;
    }

    /** The Java class of the wrapper type, e.g. java.lang.Integer, or "unknown" when none is set. */
    public String getJavaWrapperTypeString() {
        if (javaWrapperType <= com.wm.util.JavaWrapperType.JAVA_TYPE_UNKNOWN
                || javaWrapperType > com.wm.util.JavaWrapperType.JAVA_TYPE_DATA_HANDLER) {
            return "unknown";
        }
        if (javaWrapperType == com.wm.util.JavaWrapperType.JAVA_TYPE_DATA_HANDLER) {
            return "javax.activation.DataHandler";
        }
        return com.wm.util.JavaWrapperType.getClasses()[javaWrapperType].getCanonicalName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEncodingStyle() {
        return encodingStyle;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int role() {
        return role;
    }

    /**
     * How the contents of an any field are processed; 0 for a field that is no wildcard.
     */
    public int anyMode() {
        return role == ROLE_NORMAL ? 0 : processContents + 1;
    }

    /**
     * Whether this wildcard field accepts an element of the given XML namespace.
     */
    public boolean isAny(String namespaceURI) {
        if (role != ROLE_ANY) {
            return false;
        }
        if (anyNamespaces == null || anyNamespaces.length() == 0 || "##any".equals(anyNamespaces)) {
            return true;
        }
        String tns = xmlNamespace == null ? "" : xmlNamespace.toString();
        String uri = namespaceURI == null ? "" : namespaceURI;
        for (String ns : anyNamespaces.split("\\s+")) {
            if ("##local".equals(ns) ? uri.length() == 0
                    : "##targetNamespace".equals(ns) ? uri.equals(tns)
                    : "##other".equals(ns) ? uri.length() != 0 && !uri.equals(tns)
                    : ns.equals(namespaceURI)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSoapArrayEncodingUsed() {
        return soapArrayEncodingUsed;
    }

    public boolean isJSONSchemaExtension() {
        return jsonSchemaExtension;
    }

    public void setJSONSchemaExtension(boolean b) {
        jsonSchemaExtension = b;
    }

    public Object getJsonSchemaProperties() {
        return jsonSchemaProperties;
    }

    public void setJsonSchemaProperties(Object props) {
        jsonSchemaProperties = props;
    }

    /** The value the field takes when none is given. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Marks the field as built from a JSON schema. */
    public void setJson(boolean json) {
        jsonField = json;
    }

    /** The JSON schema keywords kept on this field ($id, title, field_content_type, ...), created on first use. */
    public IData getJsonProperties() {
        if (jsonProperties == null) {
            jsonProperties = IDataFactory.create();
        }
        return jsonProperties;
    }

    public NSRecord getParentRecord() {
        return parent;
    }

    public NSField getParentField() {
        return parent;
    }

    public void setParent(NSRecord parent) {
        this.parent = parent;
    }

    /**
     * The path of the field from the top record, parts separated by '/'.
     */
    public String getPath() {
        String own = name == null ? "" : name;
        if (parent == null || parent.getParentRecord() == null && parent.getName() == null) {
            return own;
        }
        String p = parent.getPath();
        return p == null || p.length() == 0 ? own : p + "/" + own;
    }

    /**
     * A copy of this field (as deepClone).
     */
    @Override
    public Object clone() {
        return deepClone();
    }

    /**
     * A copy of this field; records copy their fields too.
     */
    public Object deepClone() {
        NSField f = create(ns, getValues());
        if (f != null) {
            f.nsName = nsName;
            f.pkg = pkg;
            f.contentType = contentType;
            f.jsonSchemaProperties = jsonSchemaProperties;
        }
        return f;
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }
}
