package wm.server;

import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Services of the server's system package WmRoot (interface wm.server.ns) that the builders of
 * REST descriptors, resources and web services call to store the nodes they make and delete them again: the node's
 * description is written to its package and the node is loaded from there as a package load
 * would load it.
 */
public final class ns {

    /** Keys of the pipeline that steer the store and are not part of the node's description. */
    private static final String[] CONTROL = {"node_pkg", "LOCK_REQUIRED", "UNLOCK_REQUIRED", "redeployWSD",
        "checkDependant", "openApiContent", "flow"};

    /** Stores a new node (node_nsName, node_pkg and the node's values); a name in use is refused. */
    public static void makeNode(IData pipeline) throws Exception {
        Values in = Values.use(pipeline);
        if (Namespace.current().nodeExists(name(in.get("node_nsName")))) {
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_EXISTS, "");
        }
        store(in);
    }

    /** Stores a node over the one of the same name, or as a new node. */
    public static void putNode(IData pipeline) throws Exception {
        store(Values.use(pipeline));
    }

    /** Deletes the node node_nsName with its files (a folder of node_pkg only when nothing else is in it). */
    public static void deleteNode(IData pipeline) throws Exception {
        Values in = Values.use(pipeline);
        String pkg = in.getString("node_pkg");
        Namespace.current().deleteNode(name(in.get("node_nsName")), true, pkg == null ? null : pkg(pkg));
    }

    /**
     * Copies the node source (a folder with all it holds) to target in targetpkg: its files are
     * copied and the copies loaded.
     */
    public static void copyNode(IData pipeline) throws Exception {
        Values in = Values.use(pipeline);
        NSName source = name(in.get("source"));
        NSName target = name(in.get("target"));
        NSNode node = Namespace.current().getNode(source);
        if (node == null) {
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_DOES_NOT_EXIST, "",
                    new Object[] {source.getFullName()});
        }
        Package from = node.getPackage() != null ? (Package) node.getPackage() : pkg(in.getString("node_pkg"));
        Package to = pkg(in.getString("targetpkg") != null ? in.getString("targetpkg") : in.getString("node_pkg"));
        Path src = from.getStore().getNodePath(source).toPath();
        Path dest = to.getStore().getNodePath(target).toPath();
        List<NSName> names = new ArrayList<>();
        if (target.isInterface()) {
            folder(target, to);
        }
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path d = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(d);
                    if (!p.equals(src) && target.isInterface() && Files.exists(p.resolve("node.idf"))) {
                        folder(NSName.create(target.getFullName() + "." + src.relativize(p).toString().replace(File.separatorChar, '.')), to);
                    }
                } else {
                    Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
                    if ("node.ndf".equals(p.getFileName().toString())) {
                        names.add(copyName(source, target, src.relativize(p.getParent())));
                    }
                }
            }
        }
        load(to, names.toArray(new NSName[0]));
    }

    /** The name of a node copied from below the source folder into the target. */
    private static NSName copyName(NSName source, NSName target, Path rel) {
        if (!source.isInterface()) {
            return target;
        }
        String r = rel.toString().replace(File.separatorChar, '.');
        int dot = r.lastIndexOf('.');
        return dot < 0 ? NSName.create(target.getFullName(), r)
                : NSName.create(target.getFullName() + "." + r.substring(0, dot), r.substring(dot + 1));
    }

    private static void store(Values in) throws Exception {
        NSName name = name(in.get("node_nsName"));
        NSNode old = Namespace.current().getNode(name);
        Package pkg = in.getString("node_pkg") != null || old == null ? pkg(in.getString("node_pkg")) : (Package) old.getPackage();
        if (name.isInterface()) {
            folder(name, pkg);
            return;
        }
        Values def = new Values();
        def.copyFrom(in);
        for (String k : CONTROL) {
            def.remove(k);
        }
        pkg.getStore().updateDescription(name, def);
        Object flow = in.get("flow");
        if (flow instanceof FlowRoot || flow instanceof IData) {
            FlowManager.saveFlow(pkg, flow instanceof FlowRoot ? (FlowRoot) flow : FlowRoot.createRoot(Values.use((IData) flow)), name, false);
        }
        String api = in.getString("openApiContent");
        if (api != null) {
            File dir = pkg.getStore().getNodePath(name);
            Files.writeString(new File(dir, api.trim().startsWith("{") ? "openapi.json" : "openapi.yaml").toPath(), api,
                    StandardCharsets.UTF_8);
        }
        load(pkg, new NSName[] {name});
    }

    private static void load(Package pkg, NSName[] names) throws Exception {
        if (names.length == 0 || PackageManager.loadPackagePartial(pkg.getName(), names)) {
            return;
        }
        // refused while the package itself loads: the document type a REST resource makes at its load is
        // registered as the package load registers a record
        NSNode node = names.length == 1 ? PackageManager.createNode(pkg, names[0], Values.use(pkg.getStore().getDescription(names[0]))) : null;
        if (!(node instanceof NSRecord)) {
            throw new IOException("Unable to load " + names[0].getFullName() + " in package " + pkg.getName());
        }
        PackageManager.registerRecord(pkg, (NSRecord) node);
    }

    /** The folder and the folders above it, each with its node.idf in the package. */
    private static void folder(NSName name, Package pkg) {
        Interface ifc = new Interface(name);
        ifc.setPackage(pkg);
        Namespace.current().putNode(ifc, true, pkg);
    }

    private static Package pkg(String name) throws NSException {
        Package pkg = name == null ? null : PackageManager.getPackage(name);
        if (pkg == null) {
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NO_PCKG_SPECIFIED, "");
        }
        return pkg;
    }

    private static NSName name(Object o) {
        return o instanceof NSName ? (NSName) o : NSName.create(String.valueOf(o));
    }
    /** Output node: the node name (an NSName or its text) of the namespace, or none. */
    public static void getNode(IData pipeline) {
        Values in = Values.use(pipeline);
        NSNode node = Namespace.current().getNode(name(in.get("name")));
        if (node != null) {
            in.put("node", node);
        }
    }

    /** Releases the lock of the node node_nsName (NSLockManager's rules apply); output unlocked. */
    public static void unLockNode(IData pipeline) throws Exception {
        Values in = Values.use(pipeline);
        in.put("unlocked", String.valueOf(com.wm.app.b2b.server.ns.NSLockManager.unLockNode(in.getString("node_nsName"))));
    }
}
