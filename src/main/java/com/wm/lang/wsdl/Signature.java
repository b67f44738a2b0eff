package com.wm.lang.wsdl;

/**
 * The input (type 0), output (type 1) or fault (type 2) of an operation or of an operation
 * binding: the message it carries and, in a binding, its extensibility elements.
 */
public class Signature
{
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int FAULT = 2;

    private static final com.wm.util.QName PARTS = com.wm.util.QName.create((String) null, "parts");

    private Message message;
    private ExtendedElement[] extElements;
    private int type;
    private String name;
    private String recordName;

    public static Signature create(Message message, ExtendedElement[] extElements, int type, String name)
    {
        Signature s = new Signature();
        s.message = message;
        s.extElements = extElements;
        s.type = type;
        s.name = name;
        return s;
    }

    public Message getMessage()
    {
        return message;
    }

    public ExtendedElement[] getExtendedElements()
    {
        return extElements;
    }

    /** The extensibility element of this name, or null. */
    public ExtendedElement getExtendedElement(com.wm.util.QName qname)
    {
        return ExtendedElement.find(extElements, qname);
    }

    /** 0 input, 1 output, 2 fault. */
    public int getSigType()
    {
        return type;
    }

    public boolean isInputSignature()
    {
        return type == INPUT;
    }

    /**
     * Names of the message parts that this binding signature carries in the body: the "parts"
     * attribute of its body element (e.g. soap:body parts="a b"), or null when it names none
     * (then all parts are carried).
     */
    public String[] getParts()
    {
        if (extElements != null) {
            for (ExtendedElement ee : extElements) {
                ExtendedAttribute ea = ee == null ? null : ee.getExtAttr(PARTS);
                if (ea != null && ea.getValue() != null) {
                    String v = ea.getValue().trim();
                    return v.length() == 0 ? new String[0] : v.split("\\s+");
                }
            }
        }
        return null;
    }

    /** Name of the document type generated for this signature (kept for deployment). */
    public String getRecordName()
    {
        return recordName;
    }

    public void setRecordName(String recordName)
    {
        this.recordName = recordName;
    }

    public String getName()
    {
        return name;
    }
}
