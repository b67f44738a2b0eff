/*
 * Groups a port type's operations under its qualified name. create stamps each operation with the
 * port type's namespace, so operations built earlier take their namespace from the folder. The
 * name lookup collects every match because several operations may share a name.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

/** A port type: a named group of operations. */
public class Folder
{
    private QName qname;
    private Operation[] operations;

    public static Folder create(QName qname, Operation[] operations)
    {
        Folder f = new Folder();
        f.qname = qname;
        f.operations = operations;
        if (operations != null) {
            for (Operation op : operations) {
                if (op != null) {
                    // A null qname sets a null namespace on each operation, overwriting any set
                    // before.
                    op.setNamespace(qname == null ? null : qname.getNamespace());
                }
            }
        }
        return f;
    }

    public QName getQName()
    {
        return qname;
    }

    public Operation[] getOperations()
    {
        return operations;
    }

    /** The operations of this name (overloaded operations share a name); empty if none. */
    public Operation[] getOperations(String name)
    {
        java.util.List<Operation> l = new java.util.ArrayList<>();
        if (operations != null && name != null) {
            for (Operation op : operations) {
                // Null entries in the array are skipped rather than failing.
                if (op != null && name.equals(op.getName())) {
                    l.add(op);
                }
            }
        }
        // Returns an empty array, never null, when the name is null or nothing matches.
        return l.toArray(new Operation[0]);
    }
}
