package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The part of a message envelope that follows an invocation: the stack of activation ids and the
 * audit contexts ("businessContext") that link the audit records of sender and receiver.
 */
public class EnvelopeData
{
    /** Prefix of the activation ids that this server generates. */
    private static final String ACTIVATION_PREFIX = "IS";
    private static final String CONTEXT_SEP = ":";
    private static final String AUDITED_SEP = "|";

    private final List<String> activations = new ArrayList<String>();
    private String[] auditContexts;
    private String[] auditedContexts;

    public EnvelopeData()
    {
    }

    /** Takes the activation and business context of a received envelope. */
    public EnvelopeData(IData envelope)
    {
        if (envelope == null) return;
        IDataCursor c = envelope.getCursor();
        try {
            String activation = IDataUtil.getString(c, "activation");
            if (activation != null && activation.length() > 0) activations.add(activation);
            parseBusinessContext(IDataUtil.getString(c, "businessContext"));
        } finally {
            c.destroy();
        }
    }

    public EnvelopeData(EnvelopeData other)
    {
        if (other == null) return;
        activations.addAll(other.activations);
        auditContexts = other.auditContexts == null ? null : other.auditContexts.clone();
        auditedContexts = other.auditedContexts == null ? null : other.auditedContexts.clone();
    }

    /** A new activation id. */
    public static String generateActivation()
    {
        return ACTIVATION_PREFIX + UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** Whether id has the form of the activation ids that generateActivation makes. */
    public static boolean isISGenerated(String id)
    {
        return id != null && id.length() == ACTIVATION_PREFIX.length() + 32 && id.startsWith(ACTIVATION_PREFIX)
                && id.substring(ACTIVATION_PREFIX.length()).matches("[0-9A-F]+");
    }

    public synchronized String pushActivation()
    {
        return pushActivation(generateActivation());
    }

    public synchronized String pushActivation(String activation)
    {
        activations.add(activation);
        return activation;
    }

    /** Removes the top activation id and gives it; null when there is none. */
    public synchronized String popActivation()
    {
        return activations.isEmpty() ? null : activations.remove(activations.size() - 1);
    }

    /** The top activation id; a new one is pushed when there is none. */
    public synchronized String getCurrentActivationID()
    {
        if (activations.isEmpty()) return pushActivation();
        return activations.get(activations.size() - 1);
    }

    /** Makes activation the current activation id; a null or empty one changes nothing. */
    public synchronized void updateActivation(String activation)
    {
        if (activation == null || activation.length() == 0) return;
        if (activations.isEmpty()) activations.add(activation);
        else activations.set(activations.size() - 1, activation);
    }

    public String[] getAuditContextArray()
    {
        return auditContexts;
    }

    public String[] getAuditedContextArray()
    {
        return auditedContexts;
    }

    /**
     * The business context to send on: the audit contexts of the invocation (or those received),
     * then "|" and the contexts already audited, each list joined by ":".
     */
    public String createBusinessContext(InvokeState state)
    {
        String[] contexts = auditContexts;
        String[] audited = auditedContexts;
        IAuditRuntime rt = state == null ? null : state.getAuditRuntime();
        if (rt != null) {
            String[] c = rt.getContextStack();
            if (c != null && c.length > 0) contexts = c;
            if (rt instanceof com.wm.app.audit.impl.AuditRuntime) {
                String[] a = ((com.wm.app.audit.impl.AuditRuntime) rt).getAuditedContextStack();
                if (a != null && a.length > 0) audited = a;
            }
        }
        if ((contexts == null || contexts.length == 0) && (audited == null || audited.length == 0)) return null;
        return join(contexts) + AUDITED_SEP + join(audited);
    }

    private static String join(String[] a)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length; i++) {
            if (i > 0) sb.append(CONTEXT_SEP);
            sb.append(a[i]);
        }
        return sb.toString();
    }

    private void parseBusinessContext(String bc)
    {
        if (bc == null || bc.length() == 0) return;
        int bar = bc.indexOf(AUDITED_SEP);
        auditContexts = split(bar < 0 ? bc : bc.substring(0, bar));
        auditedContexts = bar < 0 ? null : split(bc.substring(bar + 1));
    }

    private static String[] split(String s)
    {
        if (s == null || s.length() == 0) return null;
        return s.split(CONTEXT_SEP);
    }
}
