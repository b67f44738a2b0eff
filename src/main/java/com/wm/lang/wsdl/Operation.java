/*
 * Holds one operation of a port type: its name and qualified name, its input and output
 * signatures, and its fault and header signature arrays. create fills every field and starts the
 * qualified name with a null namespace, which setNamespace later rebuilds from the same name. The
 * header getters split the headers array by isInputSignature, and getSigList gathers whichever of
 * input and output are set.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/** An operation of a port type: its input, output, faults and headers. */
public class Operation
{
    private String name;
    private QName qname;
    private Signature input;
    private Signature output;
    private Signature[] faults;
    private Signature[] headers;
    private ExtendedElement[] extElements;

    public static Operation create(String name, Signature input, Signature output, Signature[] faults,
            Signature[] headers, ExtendedElement[] extElements)
    {
        Operation op = new Operation();
        op.name = name;
        op.qname = QName.create((String) null, name);
        op.input = input;
        op.output = output;
        op.faults = faults;
        op.headers = headers;
        op.extElements = extElements;
        return op;
    }

    public String getName()
    {
        return name;
    }

    public QName getQName()
    {
        return qname;
    }

    /** Called by the port type that holds this operation, so the name gets its namespace. */
    void setNamespace(String namespace)
    {
        // Replaces the qualified name rather than editing it, so the local part is always the name
        // given to create.
        qname = QName.create(namespace, name);
    }

    public Signature getInput()
    {
        return input;
    }

    public Signature getOutput()
    {
        return output;
    }

    public Signature[] getFault()
    {
        return faults;
    }

    public Signature[] getHeader()
    {
        return headers;
    }

    public Signature[] getInputHeader()
    {
        return headers(true);
    }

    public Signature[] getOutputHeader()
    {
        return headers(false);
    }

    /**
     * Returns null when there are no headers at all, but an empty array when headers exist and
     * none match. Null entries are skipped, and only type 0 counts as input, so a fault-typed
     * header lands on the output side.
     */
    private Signature[] headers(boolean input)
    {
        if (headers == null) {
            return null;
        }
        List<Signature> l = new ArrayList<>();
        for (Signature s : headers) {
            if (s != null && s.isInputSignature() == input) {
                l.add(s);
            }
        }
        return l.toArray(new Signature[0]);
    }

    /** Input and output signatures, in the order that the operation names them (input first). */
    public Signature[] getSigList()
    {
        // Never null: the result is empty when neither signature is set.
        List<Signature> l = new ArrayList<>();
        if (input != null) {
            l.add(input);
        }
        if (output != null) {
            l.add(output);
        }
        return l.toArray(new Signature[0]);
    }
}
