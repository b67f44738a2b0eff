/*
 * Collects the names of unresolved services that can be reached from a namespace node through its
 * chain of references. checkDependency looks up the node and asks the dependency manager for what
 * it references. It then walks the returned tree depth-first with an explicit stack, adding each
 * unresolved name to the caller's list. It throws when no manager is present or the manager is
 * disabled, and returns with the list unchanged when nothing is referenced.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Stack;

public class NSUtil {
    public NSUtil() {
    }

    /**
     * invalidRefs is only added to, never cleared, so it must be a non-null, mutable list.
     */
    public static void checkDependency(String sName, List<String> invalidRefs) throws Exception {
        Object node = Namespace.current().getNode(NSName.create(sName));
        DependencyManager dm = NSDependencyManager.current();
        if (dm != null && dm.isEnabled()) {
            IData in = IDataFactory.create();
            IDataCursor cur = in.getCursor();
            cur.insertAfter("package", (Object)null);
            cur.destroy();
            NSDependencyManager.NSFilter filter = NSDependencyManager.NSFilter.create(in);
            IData referenced = dm.getReferenced(node, filter);
            if (referenced == null) {
                return;
            }

            IData result = IDataFactory.create(1);
            IDataUtil.put(result.getCursor(), sName, referenced);
            cur.destroy();
            cur = result.getCursor();
            if (cur.first(sName)) {
                IData srv = (IData)cur.getValue();
                cur.destroy();
                Stack<IData> stack = new Stack<>();
                stack.push(srv);

                // Only entries whose status is "reference" have their reference array scanned;
                // other statuses end that branch.
                while(!stack.isEmpty()) {
                    srv = (IData)stack.pop();
                    cur = srv.getCursor();
                    if (cur.first("status")) {
                        String status = (String)cur.getValue();
                        if ("reference".equals(status)) {
                            cur.first("reference");
                            IData[] refs = (IData[])cur.getValue();
                            cur.destroy();

                            // An "unresolved" status adds the name with no duplicate check, and a
                            // "reference" status, matched ignoring case, is pushed for later
                            // expansion. E.g. A refers to B (reference) and C (unresolved), and B
                            // refers to D (unresolved): the list gets C, then D.
                            for(int i = 0; i < refs.length; ++i) {
                                IData ref = refs[i];
                                cur = ref.getCursor();
                                cur.next("name");
                                String svcName = (String)cur.getValue();
                                if (cur.first("status")) {
                                    status = (String)cur.getValue();
                                    if ("unresolved".equals(status)) {
                                        invalidRefs.add(svcName);
                                    } else if ("reference".equalsIgnoreCase(status)) {
                                        stack.add(ref);
                                    }
                                }

                                cur.destroy();
                            }
                        }
                    }
                }
            }

        } else {
            // A missing or disabled dependency manager is an error, with its message formatted
            // from SchedBundle.
            throw new Exception(ScheduleDB.formatMessage(SchedBundle.SCHED_DB_DISABLED_DEPENDENCY_MGR));
        }
    }
}
