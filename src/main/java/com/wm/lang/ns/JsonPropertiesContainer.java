package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One JSON schema keyword kept on a JSON document field (for example minLength = 3), stored in the
 * field's JSON properties as a list of {name, value, type} documents under "field_content_type".
 */
public class JsonPropertiesContainer {

    /** How the value is kept. */
    public enum Types {
        STRING, LIST, DOCUMENT, OBJECT
    }

    private final String name;
    private final Object value;
    private final Types type;

    /** The type follows from the value: strings, arrays, documents, anything else as an object. */
    public JsonPropertiesContainer(String name, Object value) {
        this(name, value, value instanceof String ? Types.STRING
                : value instanceof Object[] ? Types.LIST
                : value instanceof IData ? Types.DOCUMENT : Types.OBJECT);
    }

    public JsonPropertiesContainer(String name, Object value, Types type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Types getType() {
        return type;
    }

    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("name", name);
        c.insertAfter("value", value);
        c.insertAfter("type", type.name());
        c.destroy();
        return data;
    }

    public static IData[] getAsDataFromList(List<JsonPropertiesContainer> list) {
        IData[] out = new IData[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i).getAsData();
        }
        return out;
    }

    /** The containers kept in the given documents; null gives an empty list. */
    public static List<JsonPropertiesContainer> setFromDataList(IData[] data) {
        List<JsonPropertiesContainer> list = new ArrayList<>();
        if (data != null) {
            for (IData d : data) {
                if (d == null) {
                    continue;
                }
                IDataCursor c = d.getCursor();
                String name = IDataUtil.getString(c, "name");
                Object value = IDataUtil.get(c, "value");
                String type = IDataUtil.getString(c, "type");
                c.destroy();
                list.add(type == null ? new JsonPropertiesContainer(name, value)
                        : new JsonPropertiesContainer(name, value, Types.valueOf(type)));
            }
        }
        return list;
    }
}
