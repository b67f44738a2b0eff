/*
 * Names a service's implementation kind as a type/subtype pair in which a null part becomes
 * "unknown", so equals, hashCode and toString can use both parts without null checks. Unlike the
 * NSType base, equality here also compares the subtype.
 */
package com.wm.lang.ns;

/**
 * The implementation kind of a service: "java", "flow", "spec", ... with a subtype ("unknown",
 * "default", ...).
 */
public class NSServiceType extends NSType {

    private static final long serialVersionUID = 1L;

    public static final String SVC_JAVA = "java";
    public static final String SVC_FLOW = "flow";
    public static final String SVC_SPEC = "spec";
    public static final String UNKNOWN = "unknown";

    public NSServiceType() {
        this(UNKNOWN, UNKNOWN);
    }

    public NSServiceType(String type, String subtype) {
        super(type == null ? UNKNOWN : type, subtype == null ? UNKNOWN : subtype);
    }

    public static NSServiceType create(String type, String subtype) {
        return new NSServiceType(type, subtype);
    }

    public String getSubtype() {
        return subType;
    }

    public void setSubtype(String subtype) {
        // Keeps the constructor's rule after construction: the subtype is never null.
        this.subType = subtype == null ? UNKNOWN : subtype;
    }

    public boolean isJavaService() {
        return SVC_JAVA.equals(type);
    }

    public boolean isFlowService() {
        return SVC_FLOW.equals(type);
    }

    public boolean isSpecService() {
        return SVC_SPEC.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        // Two java services differ when one subtype is "default" and the other "unknown".
        return o instanceof NSServiceType && type.equals(((NSServiceType) o).type)
                && getSubtype().equals(((NSServiceType) o).getSubtype());
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + getSubtype().hashCode();
    }

    @Override
    public String toString() {
        return type + "/" + subType;
    }
}
