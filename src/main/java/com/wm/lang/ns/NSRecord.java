package com.wm.lang.ns;

import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A record: a field that holds other fields. As a node of its own it is a document type; inside
 * a record or signature it is a document field.
 */
public class NSRecord extends NSField {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("record");

    protected final List<NSField> fields = new ArrayList<>();
    protected boolean closed;
    protected boolean publishable;
    protected boolean xml;
    protected boolean json;
    protected boolean leadingText;
    protected boolean namedText;
    protected boolean preserveText;
    protected boolean clientValidation;
    protected boolean enhanced;
    protected boolean schemaRegistered;
    protected boolean syncToDES;
    protected boolean modifiable = true;
    protected boolean disableProtoBuf;
    protected int modelType;
    protected String parentWsd;
    protected QName universalName;
    protected EventDescription eventDescription;
    protected byte[] protoBufDescriptorBytes;
    protected transient Object cachedDESEvent;
    protected boolean isPublic;
    protected String originURI;
    protected String schemaDomain;

    public NSRecord(Namespace ns) {
        this(ns, null, DIM_SCALAR);
    }

    public NSRecord(Namespace ns, String name, int dimensions) {
        super(ns, TYPE, name, FIELD_RECORD, dimensions);
    }

    protected NSRecord(Namespace ns, NSType nodeType, String name, int fieldType, int dimensions) {
        super(ns, nodeType, name, fieldType, dimensions);
    }

    /**
     * Makes the record that the values describe.
     */
    public static NSRecord create(Namespace ns, Values vals) {
        if (vals == null) {
            return null;
        }
        if (vals.getString("field_type") == null) {
            NSRecord r = new NSRecord(ns);
            r.setValues(vals);
            return r;
        }
        NSField f = NSField.create(ns, vals);
        return f instanceof NSRecord ? (NSRecord) f : null;
    }

    @Override
    public void setValues(Values vals) {
        if (vals == null) {
            return;
        }
        super.setValues(vals);
        closed = "true".equals(vals.getString("rec_closed"));
        publishable = "true".equals(vals.getString("is_publishable"));
        xml = "true".equals(vals.getString("rec_xml"));
        json = "true".equals(vals.getString("rec_json"));
        isPublic = "true".equals(vals.getString("is_public"));
        originURI = vals.getString("originURI");
        schemaDomain = vals.getString("schemaDomain");
        leadingText = "true".equals(vals.getString("leading_text"));
        namedText = "true".equals(vals.getString("named_text"));
        preserveText = "true".equals(vals.getString("preserve_text"));
        modelType = vals.getInt("model_type", 0);
        disableProtoBuf = "true".equals(vals.getString("disable_protobuf"));
        parentWsd = vals.getString("parent_wsd");
        Values ed = vals.getValues("event_description");
        if (ed != null) {
            eventDescription = EventDescription.create(ed);
        }
        fields.clear();
        Values[] kids = vals.getValuesArray("rec_fields");
        if (kids != null) {
            for (Values k : kids) {
                NSField f = NSField.create(ns, k);
                if (f != null) {
                    addField(f);
                }
            }
        }
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (nsName != null) {
            v.put("node_type", getNodeTypeObj().getType());
        }
        v.put("rec_closed", closed ? "true" : "false");
        if (publishable) {
            v.put("is_publishable", "true");
        }
        if (xml) {
            v.put("rec_xml", "true");
        }
        if (json) {
            v.put("rec_json", "true");
        }
        if (isPublic) {
            v.put("is_public", "true");
        }
        if (originURI != null) {
            v.put("originURI", originURI);
        }
        if (schemaDomain != null) {
            v.put("schemaDomain", schemaDomain);
        }
        if (leadingText) {
            v.put("leading_text", "true");
        }
        if (namedText) {
            v.put("named_text", "true");
        }
        if (preserveText) {
            v.put("preserve_text", "true");
        }
        if (modelType != 0) {
            v.put("model_type", Integer.toString(modelType));
        }
        if (disableProtoBuf) {
            v.put("disable_protobuf", "true");
        }
        if (parentWsd != null) {
            v.put("parent_wsd", parentWsd);
        }
        if (eventDescription != null) {
            v.put("event_description", eventDescription.getValues());
        }
        Values[] kids = new Values[fields.size()];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = fields.get(i).getValues();
        }
        v.put("rec_fields", kids);
        return v;
    }

    /**
     * A publishable document type becomes known under its event type name.
     */
    @Override
    public boolean register() {
        if (nsName != null && (publishable || eventDescription != null)) {
            EventTypeRegistry.current().register(this);
        }
        return true;
    }

    @Override
    public boolean unregister() {
        if (nsName != null) {
            EventTypeRegistry.current().unregister(this);
        }
        return true;
    }

    public void addField(NSField field) {
        if (field != null) {
            field.setParent(this);
            fields.add(field);
        }
    }

    /**
     * Puts the field at the position, moving the fields from there on by one.
     */
    public void insertFieldAt(NSField field, int index) {
        if (field != null) {
            field.setParent(this);
            fields.add(Math.max(0, Math.min(index, fields.size())), field);
        }
    }

    public boolean removeField(NSField field) {
        return fields.remove(field);
    }

    /**
     * Adds a new field of this type and dimensions and returns it: a record for FIELD_RECORD, a
     * reference to the record named refName for FIELD_RECORDREF, a plain field otherwise.
     */
    public NSField addField(String name, int fieldType, int dimensions, String refName) {
        NSField f;
        if (fieldType == FIELD_RECORD) {
            f = new NSRecord(ns, name, dimensions);
        } else if (fieldType == FIELD_RECORDREF) {
            f = new NSRecordRef(ns, name, refName == null ? null : NSName.create(refName), dimensions);
        } else {
            f = new NSField(ns, name, fieldType, dimensions);
        }
        addField(f);
        return f;
    }

    /** Adds a new field of this type and dimensions (a record reference without its target). */
    public NSField addField(String name, int fieldType, int dimensions) {
        return addField(name, fieldType, dimensions, null);
    }

    /** Removes the field at this position; false when there is none. */
    public boolean removeField(int index) {
        if (index < 0 || index >= fields.size()) {
            return false;
        }
        fields.remove(index);
        return true;
    }

    public void removeAllFields() {
        fields.clear();
    }

    /** Moves a field of this record to the position; a field not in the record is left alone. */
    public void reorderField(NSField field, int index) {
        if (fields.remove(field)) {
            fields.add(Math.max(0, Math.min(index, fields.size())), field);
        }
    }

    /** The schema domain of a record generated from an XML schema, or null. */
    public String getSchemaDomain() {
        return schemaDomain;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getOriginURI() {
        return originURI;
    }

    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    public NSField getField(int i) {
        return i < 0 || i >= fields.size() ? null : fields.get(i);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** The number of fields the record itself holds. */
    public int getActualFieldCount() {
        return fields.size();
    }

    public NSField[] getFields() {
        return fields.toArray(new NSField[0]);
    }

    /** The fields the record itself holds, in a new array. */
    public NSField[] getActualFields() {
        return getFields();
    }

    /** The field with this name, type and dimensions, or null. */
    public NSField getField(String name, int fieldType, int dimensions) {
        for (NSField f : fields) {
            if (name != null && name.equals(f.getName()) && f.getType() == fieldType && f.getDimensions() == dimensions) {
                return f;
            }
        }
        return null;
    }

    public NSField[] getFieldNodes() {
        return getFields();
    }

    public NSField getFieldByName(String name) {
        for (NSField f : fields) {
            if (name == null ? f.getName() == null : name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /**
     * All fields with the given name, or null when there is none.
     */
    public NSField[] getFieldsByName(String name) {
        List<NSField> l = new ArrayList<>();
        for (NSField f : fields) {
            if (name != null && name.equals(f.getName())) {
                l.add(f);
            }
        }
        return l.isEmpty() ? null : l.toArray(new NSField[0]);
    }

    /**
     * The first field with this name (and this field type, unless null), looking in nested
     * records when deep, inside the targets of record references when followRefs, and comparing
     * names case-sensitively when exactCase; null when there is none.
     */
    public NSField find(String name, Integer fieldType, boolean deep, boolean followRefs, boolean exactCase) {
        return find(this, name, fieldType, deep, followRefs, exactCase, new java.util.IdentityHashMap<>());
    }

    private static NSField find(NSRecord rec, String name, Integer fieldType, boolean deep, boolean followRefs,
            boolean exactCase, java.util.Map<NSRecord, Boolean> seen) {
        if (name == null || seen.put(rec, Boolean.TRUE) != null) {
            return null;
        }
        NSField[] fs = rec instanceof NSRecordRef ? rec.getFields() : rec.fields.toArray(new NSField[0]);
        for (NSField f : fs) {
            boolean same = exactCase ? name.equals(f.getName()) : name.equalsIgnoreCase(f.getName());
            if (same && (fieldType == null || fieldType.intValue() == f.getType())) {
                return f;
            }
        }
        if (deep) {
            for (NSField f : fs) {
                if (f instanceof NSRecord && (followRefs || !(f instanceof NSRecordRef))) {
                    NSField found = find((NSRecord) f, name, fieldType, true, followRefs, exactCase, seen);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The paths of the fields at any depth whose name is the given one.
     */
    public Collection<String> searchField(String fieldName) {
        Collection<String> found = new LinkedList<>();
        collect(this, "", fieldName, found);
        return found;
    }

    private static void collect(NSRecord rec, String prefix, String fieldName, Collection<String> found) {
        for (NSField f : rec.fields) {
            String path = prefix.length() == 0 ? f.getName() : prefix + "/" + f.getName();
            if (fieldName != null && fieldName.equals(f.getName())) {
                found.add(path);
            }
            if (f instanceof NSRecord && !(f instanceof NSRecordRef)) {
                collect((NSRecord) f, path, fieldName, found);
            }
        }
    }

    /**
     * The given path when a field sits at it, below this record or below rootRef, a prefix
     * the path may start with.
     */
    public Collection<String> searchPath(String path, String parentPath, String rootRef) {
        Collection<String> found = new LinkedList<>();
        if (path == null) {
            return found;
        }
        String p = path;
        if (parentPath != null && parentPath.length() > 0) {
            p = parentPath + "/" + p;
        }
        if (rootRef != null && p.startsWith(rootRef + "/")) {
            p = p.substring(rootRef.length() + 1);
        }
        NSRecord cur = this;
        String[] parts = p.split("/");
        for (int i = 0; i < parts.length; i++) {
            NSField f = cur == null ? null : cur.getFieldByName(parts[i]);
            if (f == null) {
                return found;
            }
            if (i < parts.length - 1) {
                cur = f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord() : f instanceof NSRecord ? (NSRecord) f : null;
            }
        }
        found.add(p);
        return found;
    }

    @Override
    public Object deepClone() {
        NSRecord r = (NSRecord) super.deepClone();
        if (r != null) {
            r.universalName = universalName;
            r.eventDescription = eventDescription;
            r.cachedDESEvent = null;
        }
        return r;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isPublishable() {
        return publishable;
    }

    public void setPublishable(boolean publishable) {
        this.publishable = publishable;
    }

    public boolean isXml() {
        return xml;
    }

    public boolean isJson() {
        return json;
    }

    @Override
    public void setJson(boolean json) {
        super.setJson(json);
        this.json = json;
    }

    /** The JSON schema keywords kept on this record under "field_content_type". */
    public List<JsonPropertiesContainer> getJsonContentType() {
        Object list = com.wm.data.IDataUtil.get(getJsonProperties().getCursor(), "field_content_type");
        return JsonPropertiesContainer.setFromDataList(list instanceof com.wm.data.IData[] ? (com.wm.data.IData[]) list : null);
    }

    public boolean isLeadingText() {
        return leadingText;
    }

    public boolean isNamedText() {
        return namedText;
    }

    public boolean isPreserveText() {
        return preserveText;
    }

    public boolean isClientValidation() {
        return clientValidation;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    /**
     * Whether the record contains itself, through record references, at some depth.
     */
    public boolean isRecursive() {
        return refersTo(this, new java.util.HashSet<NSRecord>());
    }

    private boolean refersTo(NSRecord target, java.util.Set<NSRecord> seen) {
        for (NSField f : fields) {
            NSRecord r = f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord()
                    : f instanceof NSRecord ? (NSRecord) f : null;
            if (r == null) {
                continue;
            }
            if (r == target || (target.nsName != null && target.nsName.equals(r.nsName))) {
                return true;
            }
            if (seen.add(r) && r.refersTo(target, seen)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSchemaRegistered() {
        return schemaRegistered;
    }

    public void setSchemaRegistered(boolean b) {
        schemaRegistered = b;
    }

    public boolean isSyncToDES() {
        return syncToDES;
    }

    public void setSyncToDES(boolean b) {
        syncToDES = b;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public int modelType() {
        return modelType;
    }

    public String getParentWsd() {
        return parentWsd;
    }

    public void setParentWsd(String parentWsd) {
        this.parentWsd = parentWsd;
    }

    public QName getUniversalName() {
        return universalName;
    }

    public void setUniversalName(QName universalName) {
        this.universalName = universalName;
    }

    public EventDescription getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(EventDescription ed) {
        eventDescription = ed;
    }

    /** Whether no protocol buffer description is made for the document type. */
    public boolean isDisableProtoBuf() {
        return disableProtoBuf;
    }

    /** Whether the document type is published in protocol buffer form. */
    public boolean isProtobuf() {
        return !disableProtoBuf && eventDescription != null && eventDescription.isUseProtoBuf();
    }

    /** The same as isProtobuf: whether the publishable document type uses protocol buffers. */
    public boolean isUseProtoBuf() {
        return isProtobuf();
    }

    public byte[] getProtoBufDescriptorBytes() {
        return protoBufDescriptorBytes;
    }

    public void setProtoBufDescriptorBytes(byte[] b) {
        protoBufDescriptorBytes = b;
    }

    public Object getCachedDESEvent() {
        return cachedDESEvent;
    }

    public void setCachedDESEvent(Object event) {
        cachedDESEvent = event;
    }
}
