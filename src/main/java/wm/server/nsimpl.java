package wm.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.nsimpl) that the REST v2
 * resource helper calls to make the folders of a resource and to take them back: each node of
 * "nodes" (node_nsName, node_pkg, node_type) goes through the node store of wm.server.ns.
 */
public final class nsimpl {

    /** Stores each node as wm.server.ns:putNode does: a folder that another package holds is made in node_pkg too. */
    public static void makeNodes(IData pipeline) throws Exception {
        for (IData node : nodes(pipeline)) {
            ns.putNode(node);
        }
    }

    /** Deletes each node as wm.server.ns:deleteNode does, the last made first (a folder made in another goes before it). */
    public static void deleteNodes(IData pipeline) throws Exception {
        IData[] nodes = nodes(pipeline);
        for (int i = nodes.length - 1; i >= 0; i--) {
            ns.deleteNode(nodes[i]);
        }
    }

    private static IData[] nodes(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IData[] nodes = IDataUtil.getIDataArray(c, "nodes");
        c.destroy();
        return nodes == null ? new IData[0] : nodes;
    }
}
