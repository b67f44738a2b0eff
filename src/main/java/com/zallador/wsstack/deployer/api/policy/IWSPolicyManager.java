package com.zallador.wsstack.deployer.api.policy;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicBindingMessage;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;

import java.util.Map;
import java.util.Set;

/** The WS-Policy documents of the server and their attachment to deployed services. */
public interface IWSPolicyManager
{
    /** Policy id to name. */
    Map<String, String> listPolicies() throws WSSPolicyException;

    /** The namespaces of the assertions of the policy; none when there is no such policy. */
    Set<String> getPolicyTypes(String policyId);

    void attachPolicy(String policyId, IDynamicBinding binding, boolean replace) throws WSSPolicyException;

    void attachPolicy(String policyId, IDynamicBindingMessage message, boolean replace) throws WSSPolicyException;

    void detachPolicy(IDynamicBinding binding);

    void detachPolicy(IDynamicBindingMessage message);
}
