package wm.server;

import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import java.io.File;
import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.replicator): the subscribers
 * of this server's packages (config/subscribers.cnf), its subscriptions to other servers' packages
 * (config/publishers.cnf) and the zip of a package. A registration takes its options from the
 * pipeline: repuser, reppass, subssl, link, email, autopull, pullemail, initbypub (and remotealias
 * for a subscription). A subscriber registers with this server (register, unregister: their nodes
 * name subscriberAdd and subscriberCancel) as the administrator adds it.
 */
public final class replicator {

    /** Registers the subscriber "hostport" of the package "package". */
    public static void subscriberAdd(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        PackageReplicator.registerSubscriber(IDataUtil.getString(c, "package"), IDataUtil.getString(c, "hostport"), Values.use(pipeline));
        c.destroy();
    }

    /** Removes the subscriber "hostport" of the package "package". */
    public static void subscriberCancel(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        PackageReplicator.unregisterSubscriber(IDataUtil.getString(c, "package"), IDataUtil.getString(c, "hostport"));
        c.destroy();
    }

    /** Registers this server's subscription to the package "package" of the publisher of the remote server alias "remotealias". */
    public static void subscriptionAdd(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        PackageReplicator.registerPublisher(IDataUtil.getString(c, "package"), IDataUtil.getString(c, "remotealias"), Values.use(pipeline));
        c.destroy();
    }

    /** Removes this server's subscription to the package "package" of the publisher "remotealias". */
    public static void subscriptionCancel(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        PackageReplicator.unregisterPublisher(IDataUtil.getString(c, "package"), IDataUtil.getString(c, "remotealias"));
        c.destroy();
    }

    /**
     * Makes the zip of the package "package" in the replicate/outbound folder ("zipFile"), with the
     * files that filteropt (include or exclude) and "filter" choose.
     */
    public static void packageSendZip(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "package");
        File zip = new File(Server.getResources().getReplicateOutDir(), pkg + ".zip");
        try {
            PackageReplicator.createPackageZip(pkg, zip, IDataUtil.getString(c, "filteropt"), IDataUtil.getStringArray(c, "filter"));
            IDataUtil.put(c, "zipFile", zip.getPath());
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
