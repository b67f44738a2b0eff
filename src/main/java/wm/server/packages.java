package wm.server;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.HotDeploymentException;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;

/**
 * Services of the server's system package WmRoot (interface wm.server.packages) that the auto
 * deployer calls: the archives waiting in replicate/autodeploy, their install from
 * replicate/inbound and the activation of the installed package.
 */
public final class packages {

    /** Output autodeploy: the names of the package archives (*.zip) in replicate/autodeploy. */
    public static void packageListForAutoDeploy(IData pipeline) {
        String[] zips = Server.getResources().getReplicateAutoDeployDir().list((d, n) -> n.toLowerCase().endsWith(".zip"));
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "autodeploy", zips == null ? new String[0] : zips);
        c.destroy();
    }

    /**
     * Installs the archive file (in replicate/inbound) as PackageReplicator does; with
     * archiveOnInstall true the archive is moved to replicate/archive. Outputs pkgname, installcode
     * (PackageReplicator's code), message, archivedFileName and $result.
     */
    public static void packageInstall(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String file = IDataUtil.getString(c, "file");
            File src = new File(Server.getResources().getReplicateInDir(), file);
            String pkg = PackageReplicator.getTargetPackageName(file, src);
            int code = PackageReplicator.installPackage(pkg, src);
            IDataUtil.put(c, "pkgname", pkg);
            IDataUtil.put(c, "installcode", Integer.toString(code));
            IDataUtil.put(c, "message", "Package " + pkg + (code == PackageReplicator.INSTALL_SUCCESS ? " installed" : " not installed: code " + code));
            IDataUtil.put(c, "$result", code == PackageReplicator.INSTALL_SUCCESS ? "OK" : "FAILED");
            if (Boolean.parseBoolean(IDataUtil.getString(c, "archiveOnInstall"))) {
                IDataUtil.put(c, "archivedFileName", PackageReplicator.moveToArchive(src));
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Loads and enables the installed package; outputs code (1 when active) and message. With hot
     * deployment on, a loaded package's reload first waits for the calls of its services that run
     * (new calls wait for the reload) and is not done when they outlast the timeout.
     */
    public static void packageActivate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "package");
        HotDeploymentManager hdm = HotDeploymentManager.getInstance();
        boolean hot = false;
        try {
            hot = hdm.isEnableHotDeployment() && hdm.enqueuePackageForHotDeployment(pkg);
            if (hot) {
                hdm.waitForInFlightTasks();
            }
            boolean active = PackageManager.loadPackage(pkg) && PackageManager.isEnabled(pkg);
            IDataUtil.put(c, "code", active ? "1" : "0");
            IDataUtil.put(c, "message", "Package " + pkg + (active ? " activated" : " not activated"));
        } catch (HotDeploymentException e) {
            throw new ServiceException(e);
        } finally {
            if (hot) {
                hdm.dequeuePackageAfterHotDeployment(pkg);
            }
            c.destroy();
        }
    }
}
