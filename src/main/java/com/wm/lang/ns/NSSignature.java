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
