package wm.server;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.PackageState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.HotDeploymentException;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * Services of the server's system package WmRoot (interface wm.server.packages) that the auto
 * deployer calls: the archives waiting in replicate/autodeploy, their install from
 * replicate/inbound and the activation of the installed package; and those that the monitor and
 * the deployer call: the list of the packages, their information, enable, disable, reload and
 * delete. A package that does not exist is refused with "Package {0} does not exist.".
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
        if (pkg == null || !new File(PackageManager.getPackageDir(), pkg).isDirectory()) {
            c.destroy();
            throw notExist(pkg);
        }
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

    private static ServiceException notExist(String pkg) {
        return new ServiceException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, null, new Object[] {pkg});
    }

    /** The loaded package named by the input "package". */
    private static Package known(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "package");
        c.destroy();
        Package p = pkg == null ? null : PackageManager.getPackage(pkg);
        if (p == null) {
            throw notExist(pkg);
        }
        return p;
    }

    private static void done(boolean ok, Package p, String what) throws ServiceException {
        if (!ok) {
            throw new ServiceException("Package " + p.getName() + " not " + what);
        }
    }

    /** Output packages: the name and enabled state of each package. */
    public static void packageList(IData pipeline) {
        Package[] all = PackageManager.getAllPackages();
        Values[] list = new Values[all.length];
        for (int i = 0; i < all.length; i++) {
            list[i] = new Values(new Object[][] {{"name", all[i].getName()}, {"enabled", Boolean.toString(all[i].isEnabled())}});
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "packages", list);
        c.destroy();
    }

    /** Enables the package (its manifest saved enabled), loads it and runs its startup services. */
    public static void packageEnable(IData pipeline) throws ServiceException {
        Package p = known(pipeline);
        done(PackageManager.enablePackage(p.getName()), p, "enabled");
    }

    /** Runs the package's shutdown services, unloads it and saves its manifest disabled. */
    public static void packageDisable(IData pipeline) throws ServiceException {
        Package p = known(pipeline);
        done(PackageManager.disablePackage(p.getName()), p, "disabled");
    }

    /** Loads the package again from its folder. */
    public static void packageReload(IData pipeline) throws ServiceException {
        Package p = known(pipeline);
        done(PackageManager.loadPackage(p.getName(), true), p, "reloaded");
    }

    /** Shuts the package down, removes it from the server and deletes its folder; output message. */
    public static void packageDelete(IData pipeline) throws ServiceException {
        String pkg = known(pipeline).getName();
        PackageManager.quiescePackage(pkg);
        PackageManager.flushPackage(PackageManager.getPackage(pkg), true);
        PackageReplicator.deleteDirectory(new File(PackageManager.getPackageDir(), pkg));
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", "Package " + pkg + " deleted");
        c.destroy();
    }

    /**
     * Outputs the package's version, patch_nums, build, jvm_version, loadok and loaderr counts,
     * predecessors (the packages that depend on it), successors (those it requires), its startup,
     * shutdown and replication services, the loaded services and notLoaded (itemname, reason).
     */
    public static void packageInfo(IData pipeline) throws ServiceException {
        Package p = known(pipeline);
        Manifest m = p.getManifest();
        PackageState s = p.getState();
        Values[] notLoaded = s.getNotLoaded().entrySet().stream()
                .map(e -> new Values(new Object[][] {{"itemname", e.getKey()}, {"reason", e.getValue()}})).toArray(Values[]::new);
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "version", m.getVersion());
        IDataUtil.put(c, "patch_nums", m.getProperty("patch_nums"));
        IDataUtil.put(c, "build", m.getBuildNum());
        IDataUtil.put(c, "jvm_version", m.getProperty("jvm_version"));
        IDataUtil.put(c, "loadok", Integer.toString(s.getLoadOkCount()));
        IDataUtil.put(c, "loaderr", Integer.toString(s.getLoadErrorCount()));
        IDataUtil.put(c, "predecessors", PackageManager.getPredecessors(p.getName()));
        IDataUtil.put(c, "successors", m.getRequiredPackageNames());
        IDataUtil.put(c, "startupServices", names(m.getStartupServices()));
        IDataUtil.put(c, "shutdownServices", names(m.getShutdownServices()));
        IDataUtil.put(c, "replicationServices", names(m.getReplicationServices()));
        IDataUtil.put(c, "services", Collections.list(s.getLoaded()).toArray(new String[0]));
        IDataUtil.put(c, "notLoaded", notLoaded);
        c.destroy();
    }

    private static String[] names(Vector<?> v) {
        return v == null ? null : v.toArray(new String[0]);
    }
    /**
     * Creates the new empty package named by "package" as the namespace makes it, with its folders
     * in the packages folder and the manifest (version 1.0) that saving its configuration writes;
     * packageActivate then loads it. A name in use or not valid is refused.
     */
    public static void packageCreate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "package");
        c.destroy();
        if (!Package.validatePackageName(name) || PackageManager.getPackage(name) != null
                || new File(PackageManager.getPackageDir(), name).exists()) {
            throw new ServiceException("Package " + name + " cannot be created");
        }
        Package pkg = (Package) com.wm.app.b2b.server.ns.Namespace.current().createPackage(name);
        for (String dir : new String[] {"ns", "pub", "templates", "web", "code/classes", "code/source"}) {
            new File(pkg.getStore().getPackageDir(), dir).mkdirs();
        }
        PackageManager.savePackageConfiguration(pkg);
    }
}
