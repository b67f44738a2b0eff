/*
 * Holds how one operation is bound: its name, the binding-side input and output signatures, the
 * fault and header signature arrays, and the extensibility elements found on the operation. create
 * sets every field once, and the getters return the stored values and arrays themselves.
 */
package com.wm.lang.wsdl;

/** How one operation is bound to a protocol: the binding's input, output and faults. */
public class OperationBindingInfo
{
    private String name;
    private Signature input;
    private Signature output;
    private Signature[] faults;
    private Signature[] headers;
    private ExtendedElement[] extElements;

    public static OperationBindingInfo create(String name, Signature input, Signature output, Signature[] faults,
            Signature[] headers, ExtendedElement[] extElements)
    {
        OperationBindingInfo info = new OperationBindingInfo();
        info.name = name;
        info.input = input;
        info.output = output;
        info.faults = faults;
        info.headers = headers;
        info.extElements = extElements;
        return info;
    }

    public String getName()
    {
        return name;
    }

    public Signature getInput()
    {
        return input;
    }

    public Signature getOutput()
    {
        return output;
    }

    public Signature[] getFaults()
    {
        return faults;
    }

    public Signature[] getHeader()
    {
        return headers;
    }

    /** The extensibility element of this name (e.g. soap:operation), or null. */
    public ExtendedElement getExtendedElement(com.wm.util.QName qname)
    {
        // The search is left to ExtendedElement.find, run over the array that create received.
        return ExtendedElement.find(extElements, qname);
    }
}
