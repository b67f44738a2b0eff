/*
 * On each policy change, scans every web service descriptor and redeploys to Axis2 only those
 * whose policy id list contains the changed id.
 */
package com.wm.app.b2b.server.wss.policy;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.zallador.wsstack.deployer.api.policy.IPolicyRepositoryListener;

/** Deploys again the descriptors that use a policy when the policy changes. */
public class ISWSSPolicyRepoListener implements IPolicyRepositoryListener
{
    public void policyChanged(String policyId)
    {
        for (NSWSDescriptor wsd : Namespace.getAllWebServiceDescriptors()) {
            String[] ids = wsd.getPolicyIds();
            boolean uses = false;
            // The loop stops at the first match; a null id list counts as not using the policy.
            for (int i = 0; ids != null && i < ids.length && !uses; i++) uses = ids[i].equals(policyId);
            if (!uses) continue;
            try {
                WSStackDeploymentUtils.deployWSDToAxis(wsd);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
    }
}
