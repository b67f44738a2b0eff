package com.wm.lang.ns;

import com.wm.util.Values;

import java.io.Serializable;

/**
 * The input and output of a service, each a record. Stored as Values with sig_in and sig_out.
 */
public class NSSignature implements Serializable {

    private static final long serialVersionUID = 1L;

    protected NSRecord input;
    protected NSRecord output;

    public NSSignature(NSRecord input, NSRecord output) {
        this.input = input;
        this.output = output;
    }

    /**
     * The signature the values describe; an empty one for none.
     */
    public static NSSignature create(Namespace ns, Values vals) {
        if (vals == null) {
            return new NSSignature(new NSRecord(ns), new NSRecord(ns));
        }
        NSRecord in = NSRecord.create(ns, vals.getValues("sig_in"));
        NSRecord out = NSRecord.create(ns, vals.getValues("sig_out"));
        return new NSSignature(in == null ? new NSRecord(ns) : in, out == null ? new NSRecord(ns) : out);
    }

    /** The signature of the records at sig_in and sig_out (records, or their values). */
    public static NSSignature create(Namespace ns, com.wm.data.IData data) {
        Values v = Values.use(data);
        Object in = v.get("sig_in");
        Object out = v.get("sig_out");
        if (!(in instanceof NSRecord || out instanceof NSRecord)) {
            return create(ns, v);
        }
        return new NSSignature(in instanceof NSRecord ? (NSRecord) in : new NSRecord(ns), out instanceof NSRecord ? (NSRecord) out : new NSRecord(ns));
    }

    public Values getValues() {
        Values v = new Values();
        if (input != null) {
            v.put("sig_in", input.getValues());
        }
        if (output != null) {
            v.put("sig_out", output.getValues());
        }
        return v;
    }

    public NSRecord getInput() {
        return input;
    }

    public void setInput(NSRecord input) {
        this.input = input;
    }

    public NSRecord getOutput() {
        return output;
    }

    public void setOutput(NSRecord output) {
        this.output = output;
    }
}
