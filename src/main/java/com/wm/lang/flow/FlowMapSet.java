package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sets the field at "field" to a value given in the flow ("data"; with "d_enc" XMLValues it is
 * an encoded document whose first value is the value). With "overwrite" false an existing value
 * stays; with "variables" true, %path% in string values is replaced by the pipeline's value.
 */
public class FlowMapSet extends FlowMapOperation {

    private Object input;
    private boolean decoded;

    public FlowMapSet(Values data) {
        super(data);
    }

    public MapWmPathInfo getParsedPath() {
        return MapWmPathInfo.create(data.getString("field"));
    }

    public void setField(String field) {
        data.put("field", field);
    }

    /** Sets the target field by name, field type and dimension ("/name;type;dim"). */
    public void setField(String name, int type, int dim) {
        setField(new String[] { name }, new int[] { type }, new int[] { dim });
    }

    /** Sets the target field by the name, field type and dimension of each level of its path. */
    public void setField(String[] names, int[] types, int[] dims) {
        setField(fieldPath(names, types, dims, null));
    }

    /** With true, %path% in string values is replaced by the pipeline's value. */
    public void setVariables(boolean variables) {
        data.put("variables", Boolean.toString(variables));
    }

    /** With false, a value already at the target is kept. */
    public void setOverwrite(boolean overwrite) {
        data.put("overwrite", Boolean.toString(overwrite));
    }

    /**
     * The value the step sets.
     */
    public Object getInput() {
        if (!decoded) {
            input = decode(data.getString("data"), data.getString("d_enc"));
            decoded = true;
        }
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
        this.decoded = true;
        if (input instanceof String) {
            data.put("data", input);
            data.remove("d_enc");
        } else if (input != null) {
            // any other value is kept as an encoded document whose first value it is
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                new IDataXMLCoder().encode(out, new Values(new Object[][] {{"xml", input}}));
                String xml = out.toString(StandardCharsets.UTF_8);
                data.put("data", xml.startsWith("<?xml") ? xml.substring(xml.indexOf("?>") + 2).trim() : xml);
                data.put("d_enc", "XMLValues");
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * The kind of the value as a field: string, document or object, scalar, list or table.
     */
    public NSField getInputType() {
        Object v = getInput();
        int dim = v instanceof Object[][] ? 2 : v instanceof Object[] ? 1 : 0;
        Object base = v;
        if (dim == 2 && ((Object[][]) v).length > 0) {
            base = ((Object[][]) v)[0];
        }
        Class<?> c = v == null ? String.class : v.getClass();
        while (c.isArray()) {
            c = c.getComponentType();
        }
        String name = getParsedPath() == null ? null
                : getParsedPath().getPathItems()[getParsedPath().getPathItems().length - 1].getName();
        if (IData.class.isAssignableFrom(c)) {
            NSRecord r = new NSRecord(null, name, dim);
            IData sample = v instanceof IData ? (IData) v : v instanceof IData[] && ((IData[]) v).length > 0
                    ? ((IData[]) v)[0] : null;
            if (sample != null) {
                IDataCursor cur = sample.getCursor();
                while (cur.next()) {
                    r.addField(new NSField(null, cur.getKey(), cur.getValue() instanceof String ? 1 : 3, 0));
                }
                cur.destroy();
            }
            return r;
        }
        return new NSField(null, name, c == String.class ? 1 : 3, dim);
    }

    static Object decode(String value, String enc) {
        if (value == null) {
            return null;
        }
        if (enc != null && enc.toUpperCase().startsWith("XMLVALUES")) {
            try {
                IData d = new IDataXMLCoder().decode(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));
                IDataCursor c = d.getCursor();
                Object v = c.first() ? c.getValue() : null;
                c.destroy();
                if (v instanceof IData[]) {
                    IData[] a = (IData[]) v;
                    Values[] r = new Values[a.length];
                    for (int i = 0; i < a.length; i++) {
                        r[i] = Values.use(a[i]);
                    }
                    return r;
                }
                return v instanceof IData ? Values.use((IData) v) : v;
            } catch (java.io.IOException | com.wm.util.coder.InvalidDatatypeException e) {
                return value;
            }
        }
        return value;
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        String field = data.getString("field");
        if (field == null) {
            return;
        }
        boolean overwrite = !"false".equalsIgnoreCase(data.getString("overwrite"));
        if (!overwrite && get(target, field) != null) {
            return;
        }
        Object v = getInput();
        boolean vars = "true".equalsIgnoreCase(data.getString("variables"));
        boolean globals = "true".equalsIgnoreCase(data.getString("globalVariables"));
        if (vars || globals) {
            v = substitute(v, vars ? state.getPipeline() : null, globals ? globalVariables() : null);
        }
        put(target, field, v);
    }

    /** The server's global variables, key to value. */
    static IData globalVariables() {
        IData g = com.wm.data.IDataFactory.create();
        IDataCursor c = g.getCursor();
        IDataCursor all = com.wm.app.b2b.server.globalvariables.GlobalVariablesManager.getInstance().getGlobalVariables().getCursor();
        IData[] vars = com.wm.data.IDataUtil.getIDataArray(all, "globalVariables");
        all.destroy();
        for (IData var : vars) {
            IDataCursor vc = var.getCursor();
            c.insertAfter(com.wm.data.IDataUtil.getString(vc, "key"), com.wm.data.IDataUtil.getString(vc, "value"));
            vc.destroy();
        }
        c.destroy();
        return g;
    }

    /** Replaces each %path% in the strings of v by its value in pipe, else in globals ("" when neither has it). */
    static Object substitute(Object v, IData pipe, IData globals) {
        if (v instanceof String) {
            String s = (String) v;
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                int a = s.indexOf('%', i);
                int b = a < 0 ? -1 : s.indexOf('%', a + 1);
                if (a < 0 || b < 0) {
                    sb.append(s.substring(i));
                    break;
                }
                sb.append(s, i, a);
                String name = s.substring(a + 1, b);
                Object r = pipe == null ? null : get(pipe, name);
                if (r == null && globals != null) {
                    r = get(globals, name);
                }
                sb.append(r == null ? "" : r.toString());
                i = b + 1;
            }
            return sb.toString();
        }
        if (v instanceof String[]) {
            String[] a = ((String[]) v).clone();
            for (int i = 0; i < a.length; i++) {
                a[i] = (String) substitute(a[i], pipe, globals);
            }
            return a;
        }
        return v;
    }
}
