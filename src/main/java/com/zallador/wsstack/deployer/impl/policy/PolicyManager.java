/*
 * Reads the WS-Policy files (.policy or .xml) of one folder on first use. Each policy is keyed by
 * its wsu:Id, or by the file name without its extension when it has none. Policies are attached to
 * the Axis2 bindings and messages behind DynamicBinding and DynamicBindingMessage. The two maps
 * are built together under the instance lock and dropped together by reload, so the next call
 * reads the folder again. Attaching also engages, on the owning service, the Axis2 modules
 * registered for each assertion's namespace.
 */
package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicBindingMessage;
import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.DynamicBinding;
import com.zallador.wsstack.deployer.impl.DynamicBindingMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicySubject;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

/** The WS-Policy files of a folder, by the wsu:Id of each policy (the file name without one). */
public class PolicyManager implements IWSPolicyManager
{
    private final File folder;
    /**
     * Maps policy id to parsed policy, in the order the files were listed. It is null until load
     * runs and again after reload.
     */
    private Map<String, Policy> policies;
    /**
     * Maps policy id to display name: the policy's name, else the full file name.
     */
    private Map<String, String> names;

    public PolicyManager(File folder)
    {
        this.folder = folder;
    }

    private synchronized void load() throws WSSPolicyException
    {
        // Once loaded, the files are not read again until reload.
        if (policies != null) return;
        Map<String, Policy> p = new LinkedHashMap<String, Policy>();
        Map<String, String> n = new LinkedHashMap<String, String>();
        // When listFiles gives null, as for a missing folder, the loop below treats it as no
        // policies.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".policy") || name.endsWith(".xml"));
        for (int i = 0; files != null && i < files.length; i++) {
            try (InputStream in = new FileInputStream(files[i])) {
                Policy policy = PolicyEngine.getPolicy(in);
                String file = files[i].getName();
                // Example: gold.policy without a wsu:Id gets the id "gold", and a.b.xml gets
                // "a.b". A later file with the same id replaces the earlier one in both maps.
                String id = policy.getId() != null ? policy.getId() : file.substring(0, file.lastIndexOf('.'));
                p.put(id, policy);
                n.put(id, policy.getName() != null ? policy.getName() : file);
            } catch (IOException | RuntimeException e) {
                // One unreadable or unparsable file fails the whole load and leaves the maps null,
                // so the next call reads every file again.
                throw new WSSPolicyException("Cannot read policy " + files[i] + ": " + e.getMessage(), e);
            }
        }
        // The maps are set only after every file has been read, so a failed load never leaves a
        // partial set.
        policies = p;
        names = n;
    }

    /** Forgets the policies read, so that the files are read again on next use. */
    public synchronized void reload()
    {
        // Policies already attached to bindings stay attached; only later lookups see the files as
        // they are now.
        policies = null;
        names = null;
    }

    private Policy policy(String id) throws WSSPolicyException
    {
        load();
        Policy p = policies.get(id);
        // An unknown id fails here, before anything is attached.
        if (p == null) throw new WSSPolicyException("No policy " + id);
        return p;
    }

    public Map<String, String> listPolicies() throws WSSPolicyException
    {
        load();
        // A copy is returned, so callers cannot change the cached names.
        return new LinkedHashMap<String, String>(names);
    }

    /** The assertion namespaces of the policy; none for a policy that is not there. */
    public Set<String> getPolicyTypes(String policyId)
    {
        Set<String> ns = new HashSet<String>();
        Policy p;
        try {
            load();
            p = policies.get(policyId);
        } catch (WSSPolicyException e) {
            // A failed load is rethrown as IllegalStateException with the same message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (p == null) return ns;
        // Namespaces from every alternative are merged into one set, so a namespace used in two
        // alternatives appears once.
        for (Iterator<List<Assertion>> alts = p.getAlternatives(); alts.hasNext(); ) {
            for (Assertion a : alts.next()) {
                if (a.getName() != null) ns.add(a.getName().getNamespaceURI());
            }
        }
        return ns;
    }

    /**
     * Attaches the policy to the description and engages on its service the modules that process
     * the policy's assertions (those of the namespaces they support, as Axis2's applyPolicy finds them).
     */
    private static void attach(AxisDescription description, Policy policy, boolean replace) throws WSSPolicyException
    {
        PolicySubject subject = description.getPolicySubject();
        // With replace, earlier policies on this description are cleared first. Otherwise the
        // policy is added beside them.
        if (replace) subject.clear();
        subject.attachPolicy(policy);
        // Walks up the parents from the binding or message to the AxisService that owns it.
        AxisDescription service = description;
        while (service != null && !(service instanceof AxisService)) service = service.getParent();
        AxisConfiguration config = service == null ? null : service.getAxisConfiguration();
        // With no service or configuration, no module is engaged, but the policy stays attached.
        for (Iterator<List<Assertion>> alts = policy.getAlternatives(); config != null && alts.hasNext(); ) {
            for (Assertion a : alts.next()) {
                // Modules are found by the assertion's namespace. Assertions without a name, and
                // namespaces with no module, engage nothing.
                List<AxisModule> modules = a.getName() == null ? null : config.getModulesForPolicyNamesapce(a.getName().getNamespaceURI());
                for (int i = 0; modules != null && i < modules.size(); i++) {
                    try {
                        // Modules already engaged are not engaged again. The first failure stops
                        // the rest, with the policy already attached.
                        if (!service.isEngaged(modules.get(i).getName())) service.engageModule(modules.get(i));
                    } catch (AxisFault e) {
                        throw new WSSPolicyException("Cannot engage module " + modules.get(i).getName() + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    public void attachPolicy(String policyId, IDynamicBinding binding, boolean replace) throws WSSPolicyException
    {
        // The policy is looked up before anything changes, so an unknown id leaves the binding as
        // it was. The cast accepts only DynamicBinding.
        attach(((DynamicBinding) binding).getAxisBinding(), policy(policyId), replace);
    }

    public void attachPolicy(String policyId, IDynamicBindingMessage message, boolean replace) throws WSSPolicyException
    {
        attach(((DynamicBindingMessage) message).getAxisBindingMessage(), policy(policyId), replace);
    }

    public void detachPolicy(IDynamicBinding binding)
    {
        // Clears every policy on the binding, not just one, and leaves engaged modules as they
        // are. A null binding is ignored.
        if (binding != null) ((DynamicBinding) binding).getAxisBinding().getPolicySubject().clear();
    }

    public void detachPolicy(IDynamicBindingMessage message)
    {
        // Clears every policy on the message, and a null message is ignored, the same as for
        // bindings.
        if (message != null) ((DynamicBindingMessage) message).getAxisBindingMessage().getPolicySubject().clear();
    }
}
