package com.wm.app.b2b.server.deployer.handlers;

import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.util.IDataMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registry of asset handlers: handlers for asset types that the built-in deployers don't know.
 * They are listed in assetHandlers.cnf beside this class (a "handlers" record whose entries hold
 * handlerClass, classLoader and packageName, as dynamicDeployers.cnf does for deployers); a
 * classLoader of "package" loads the class through the named server package.
 */
public class AssetHandlerManager {

    private static final String CONFIG = "/com/wm/app/b2b/server/deployer/handlers/assetHandlers.cnf";
    private static final AssetHandlerManager INSTANCE = new AssetHandlerManager();

    private List<AssetHandlerHolder> holders;

    private AssetHandlerManager() {
    }

    public static AssetHandlerManager instance() {
        return INSTANCE;
    }

    /**
     * The handlers in the order of the configuration file, loaded on first use.
     *
     * @throws DeployerException when a listed handler cannot be loaded
     */
    public synchronized List<AssetHandlerHolder> getAssetHandlerHolders() throws DeployerException {
        if (holders == null) {
            holders = Collections.unmodifiableList(load());
        }
        return holders;
    }

    private List<AssetHandlerHolder> load() throws DeployerException {
        List<AssetHandlerHolder> list = new ArrayList<AssetHandlerHolder>();
        IData data = null;
        try (InputStream in = AssetHandlerManager.class.getResourceAsStream(CONFIG)) {
            if (in == null) {
                return list;
            }
            IDataXMLCoder coder = new IDataXMLCoder();
            coder.setUseOIDs(false);
            data = coder.decode(in);
        } catch (IOException ex) {
            throw new DeployerException(ex);
        }
        IData handlers = data != null ? IDataUtil.getIData(data.getCursor(), "handlers") : null;
        if (handlers == null) {
            return list;
        }
        IDataCursor cursor = handlers.getCursor();
        while (cursor.next()) {
            Object value = cursor.getValue();
            if (!(value instanceof IData)) {
                continue;
            }
            IDataMap entry = new IDataMap((IData) value);
            String className = entry.getAsString("handlerClass");
            String packageName = entry.getAsString("packageName");
            ClassLoader loader = "package".equals(entry.getAsString("classLoader"))
                    ? ServerClassLoader.getPackageLoader(packageName)
                    : AssetHandlerManager.class.getClassLoader();
            try {
                Class<?> cls = loader.loadClass(className);
                AssetHandler handler = (AssetHandler) cls.getDeclaredConstructor().newInstance();
                list.add(new AssetHandlerHolder(handler));
            } catch (Exception | LinkageError ex) {
                throw new DeployerException("Unable to load asset handler " + className, ex);
            }
        }
        cursor.destroy();
        return list;
    }
}
