/*
 * Defines the common state of an invocable service node and how it moves to and from stored
 * Values. getValues and setValues carry the service type plus either a specification name or an
 * inline signature under svc_* keys, on top of what the NSNode base stores. getSignature then
 * resolves the effective signature through the namespace each time it is called. The remaining
 * members are settings read around an invoke; the audit settings and locale policy are created on
 * first read, so their getters never return null. Subclasses supply invoke(Values), and the IData
 * overload only adapts its argument.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.Values;
import com.zallador.g11n.util.iContext;

/**
 * A service: a node that can be invoked with a pipeline. It carries its implementation type, its
 * signature (or the specification it takes its signature from) and the settings the runtime reads
 * around an invoke: validation, auditing, circuit breaker, request limits, locale policy.
 */
public abstract class NSService extends NSNode implements AuditableNSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("service");

    /** Validator options: 1 no validation, 2 validate against the signature. */
    public static final int VALIDATE_NONE = 1;
    public static final int VALIDATE_DEFAULT = 2;

    protected NSServiceType serviceType;
    protected NSSignature sig;
    protected NSName spec;
    /**
     * -1 means no sigtype was set, or the string form could not be parsed as a number.
     */
    protected int sigtype = -1;
    /**
     * Both validators start at VALIDATE_NONE, so a service validates nothing until a caller sets
     * another option such as VALIDATE_DEFAULT.
     */
    protected int inputValidatorOptions = VALIDATE_NONE;
    protected int outputValidatorOptions = VALIDATE_NONE;
    protected QName universalName;
    /**
     * Transient, so it is not serialized and is null after deserialization; getIContextPolicy
     * builds a default context on the next read.
     */
    protected transient iContext giContext;
    protected String urlInvokeAlias;

    protected int auditOption;
    protected String[][] inputAuditFields;
    protected String[][] outputAuditFields;
    protected AuditSettings auditSettings;
    protected CircuitBreakerConfig circuitBreakerSettings;
    protected ConcurrentRequestLimitConfig concurrentRequestLimitSettings;

    protected int pipelineOption = 1;
    protected String pipelineFileName;
    protected String originURI;
    protected boolean modifiable = true;
    protected boolean isPublic;
    protected String displayName;
    protected String favorite;
    protected String tags;

    protected NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType serviceType) {
        super(ns, pkg, name, TYPE);
        // A null type becomes NSServiceType(), i.e. unknown/unknown, so getValues can read the
        // type and subtype without a null check.
        this.serviceType = serviceType == null ? new NSServiceType() : serviceType;
    }

    protected NSService(Namespace ns, Values vals) {
        super(ns, TYPE, vals);
        if (vals != null) {
            // A missing svc_type or svc_subtype is mapped to "unknown" by the NSServiceType
            // constructor, e.g. {svc_type: "flow"} gives flow/unknown.
            serviceType = NSServiceType.create(vals.getString("svc_type"), vals.getString("svc_subtype"));
        } else {
            serviceType = new NSServiceType();
        }
    }

    /**
     * The node values with the service's type, signature or specification.
     */
    @Override
    public Values getValues() {
        Values v = super.getValues();
        v.put("svc_type", serviceType.getType());
        v.put("svc_subtype", serviceType.getSubtype());
        // A specification takes precedence: when spec is set only svc_spec is written, and the own
        // signature is left out of the stored form, the same rule getSig follows.
        if (spec != null) {
            v.put("svc_spec", spec.getFullName());
        } else if (sig != null) {
            v.put("svc_sig", sig.getValues());
        }
        return v;
    }

    @Override
    public void setValues(Values vals) {
        if (vals == null) {
            return;
        }
        super.setValues(vals);
        // The type is replaced only when svc_type is present, so partial values keep the current
        // type, and an svc_subtype given alone is ignored.
        if (vals.getString("svc_type") != null) {
            serviceType = NSServiceType.create(vals.getString("svc_type"), vals.getString("svc_subtype"));
        }
        String s = vals.getString("svc_spec");
        // An empty svc_spec counts as none. When neither key is present, the current spec and sig
        // stay as they were; this method never clears either one.
        if (s != null && s.length() > 0) {
            spec = NSName.create(s);
        } else if (vals.getValues("svc_sig") != null) {
            // Built against this node's namespace; NSSignature.create fills a missing sig_in or
            // sig_out with an empty record.
            sig = NSSignature.create(ns, vals.getValues("svc_sig"));
        }
    }

    /**
     * Runs the service with the given pipeline.
     */
    public abstract Values invoke(Values input) throws Exception;

    public IData invoke(IData input) throws Exception {
        // Values.use adapts the IData, so subclasses implement only the Values overload, and the
        // Values result is returned as IData.
        return invoke(Values.use(input));
    }

    public NSServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(NSServiceType serviceType) {
        this.serviceType = serviceType == null ? new NSServiceType() : serviceType;
    }

    /**
     * The signature: the one of the specification when the service names one and it can be
     * found, otherwise its own.
     */
    public NSSignature getSignature() {
        // The specification is looked up in the namespace on every call, not cached, so a change
        // to it shows at once. It is used only if it names an NSService other than this one and
        // that service yields a non-null signature; that call resolves its own specification the
        // same way, so a chain of specifications is followed to its end. Otherwise, including when
        // ns is null, the own sig is returned, which may be null.
        if (spec != null && ns != null) {
            NSNode n = ns.getNode(spec);
            if (n instanceof NSService && n != this) {
                NSSignature s = ((NSService) n).getSignature();
                if (s != null) {
                    return s;
                }
            }
        }
        return sig;
    }

    public void setSignature(NSSignature sig) {
        this.sig = sig;
    }

    /**
     * The service's own signature as it is stored (none when a specification gives it).
     */
    public Values getSig() {
        // Returns null whenever a specification is set, even if an own signature is still held, so
        // this view matches what getValues stores.
        return sig == null || spec != null ? null : sig.getValues();
    }

    public NSName getSpecification() {
        return spec;
    }

    public void setSpecification(NSName spec) {
        this.spec = spec;
    }

    public int getServiceSigtype() {
        return sigtype;
    }

    public void setServiceSigtype(int sigtype) {
        this.sigtype = sigtype;
    }

    public void setServiceSigtype(String sigtype) {
        int t = -1;
        if (sigtype != null) {
            try {
                // Whitespace is trimmed first: " 3 " gives 3, while "abc" or null leave -1.
                t = Integer.parseInt(sigtype.trim());
            } catch (NumberFormatException e) {
                t = -1;
            }
        }
        this.sigtype = t;
    }

    public String getServiceSigtypeString() {
        // The unset value prints as "-1".
        return Integer.toString(sigtype);
    }

    public int getInputValidatorOptions() {
        return inputValidatorOptions;
    }

    public void setInputValidatorOptions(int opts) {
        inputValidatorOptions = opts;
    }

    public int getOutputValidatorOptions() {
        return outputValidatorOptions;
    }

    public void setOutputValidatorOptions(int opts) {
        outputValidatorOptions = opts;
    }

    public QName getUniversalName() {
        return universalName;
    }

    public void setUniversalName(QName universalName) {
        this.universalName = universalName;
    }

    /**
     * The locale policy the service runs under; the default context when none is set.
     */
    public iContext getIContextPolicy() {
        // Created on first read and then kept, so later calls return the same context object and
        // changes made to it persist.
        if (giContext == null) {
            giContext = new iContext();
        }
        return giContext;
    }

    public iContext getIContext() {
        return getIContextPolicy();
    }

    public void setIContext(iContext ic) {
        giContext = ic;
    }

    public String getUrlInvokeAlias() {
        return urlInvokeAlias;
    }

    public void setUrlInvokeAlias(String alias) {
        urlInvokeAlias = alias;
    }

    public int getAuditOption() {
        return auditOption;
    }

    public void setAuditOption(int auditOption) {
        this.auditOption = auditOption;
    }

    public String[][] getInputAuditFields() {
        return inputAuditFields;
    }

    public void setInputAuditFields(String[][] fields) {
        inputAuditFields = fields;
    }

    public String[][] getOutputAuditFields() {
        return outputAuditFields;
    }

    public void setOutputAuditFields(String[][] fields) {
        outputAuditFields = fields;
    }

    public AuditSettings getAuditSettings() {
        // Created on first read, so audit code can configure it without a null check; after
        // setAuditSettings(null) the next read creates a fresh default.
        if (auditSettings == null) {
            auditSettings = new AuditSettings();
        }
        return auditSettings;
    }

    public void setAuditSettings(AuditSettings auditSettings) {
        this.auditSettings = auditSettings;
    }

    public CircuitBreakerConfig getCircuitBreakerSettings() {
        return circuitBreakerSettings;
    }

    public void setCircuitBreakerSettings(CircuitBreakerConfig config) {
        circuitBreakerSettings = config;
    }

    public boolean isCircuitBreakerEnabled() {
        // A missing config counts as disabled.
        return circuitBreakerSettings != null && circuitBreakerSettings.isEnabled();
    }

    public boolean isConcurrentRequestLimitEnabled() {
        // Same rule as the circuit breaker: with no config the limit is off.
        return concurrentRequestLimitSettings != null && concurrentRequestLimitSettings.isConcurrentRequestLimitEnabled();
    }

    public ConcurrentRequestLimitConfig getConcurrentRequestLimitSettings() {
        return concurrentRequestLimitSettings;
    }

    public void setConcurrentRequestLimitSettings(ConcurrentRequestLimitConfig config) {
        concurrentRequestLimitSettings = config;
    }

    public int getPipelineOption() {
        return pipelineOption;
    }

    public void setPipelineOption(int pipelineOption) {
        this.pipelineOption = pipelineOption;
    }

    public String getPipelineFileName() {
        return pipelineFileName;
    }

    public void setPipelineFileName(String pipelineFileName) {
        this.pipelineFileName = pipelineFileName;
    }

    public boolean hasPipelineFileName() {
        // An empty name counts as none here, while getPipelineFileName returns it as is.
        return pipelineFileName != null && pipelineFileName.length() > 0;
    }

    public String getOriginURI() {
        return originURI;
    }

    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
