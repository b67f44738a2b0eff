package wm.server;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * Services of the server's system package WmRoot (interface wm.server.jdbcpool) that the deployer
 * calls: the JDBC driver, pool and function aliases of this server, kept by the JDBC pool
 * administration in config/jdbc. A changed alias takes effect at the next start.
 */
public final class jdbcpool {

    /** Output drivers: one record a driver alias (driver.name, driver.classname, driver.description). */
    public static void getDriverDefinitions(IData pipeline) throws ServiceException {
        try {
            IJDBCDriverConfig[] all = admin().getAllDriverConfig();
            IData[] drivers = new IData[all.length];
            for (int i = 0; i < all.length; i++) {
                drivers[i] = IDataFactory.create(new Object[][] {{"driver.name", all[i].getName()},
                        {"driver.classname", all[i].getDriverClass()}, {"driver.description", all[i].getDescription()}});
            }
            IDataUtil.put(pipeline.getCursor(), "drivers", drivers);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Inputs driver, description, classname: a new driver alias. */
    public static void addDriverAlias(IData pipeline) throws ServiceException {
        saveDriver(pipeline, false);
    }

    /** Inputs driver, description, classname: an existing driver alias changed. */
    public static void updateDriverAlias(IData pipeline) throws ServiceException {
        saveDriver(pipeline, true);
    }

    private static void saveDriver(IData pipeline, boolean update) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            JDBCDriverConfig cfg = new JDBCDriverConfig();
            cfg.setName(IDataUtil.getString(c, "driver"));
            cfg.setDescription(IDataUtil.getString(c, "description"));
            cfg.setDriverClass(IDataUtil.getString(c, "classname"));
            if (update) {
                admin().updateDriverConfig(cfg);
            } else {
                admin().addDriverConfig(cfg);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Output pools: one record a pool alias (pool.name, pool.url, pool.uid, pool.driver). */
    public static void getPoolDefinitions(IData pipeline) throws ServiceException {
        try {
            IJDBCConnPoolConfig[] all = admin().getAllConnPoolConfig();
            IData[] pools = new IData[all.length];
            for (int i = 0; i < all.length; i++) {
                pools[i] = IDataFactory.create(new Object[][] {{"pool.name", all[i].getName()}, {"pool.url", all[i].getURL()},
                        {"pool.uid", all[i].getUserid()}, {"pool.driver", all[i].getDriverAlias()}});
            }
            IDataUtil.put(pipeline.getCursor(), "pools", pools);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Inputs pool, description, drivers (the driver alias), url, uid, pwd, mincon, maxcon, idle: a new pool alias. */
    public static void addPoolAlias(IData pipeline) throws ServiceException {
        savePool(pipeline, false);
    }

    /** The inputs of addPoolAlias: an existing pool alias changed. */
    public static void updatePoolAlias(IData pipeline) throws ServiceException {
        savePool(pipeline, true);
    }

    private static void savePool(IData pipeline, boolean update) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            IJDBCConnPoolAdmin admin = admin();
            IJDBCConnPoolConfig cfg = admin.createConnPoolConfig();
            cfg.setName(IDataUtil.getString(c, "pool"));
            ((JDBCConnPoolConfig) cfg).setDescription(IDataUtil.getString(c, "description"));
            cfg.setURL(IDataUtil.getString(c, "url"));
            cfg.setUserid(IDataUtil.getString(c, "uid"));
            cfg.setPassword(IDataUtil.getString(c, "pwd"));
            cfg.setMinConn(IDataUtil.getInt(c, "mincon", 0));
            cfg.setMaxConn(IDataUtil.getInt(c, "maxcon", 10));
            cfg.setIdleTimeout(IDataUtil.getInt(c, "idle", 60000));
            cfg.setDriverAlias(IDataUtil.getString(c, "drivers"));
            if (update) {
                admin.updateConnPoolConfig(cfg);
            } else {
                admin.addConnPoolConfig(cfg);
            }
            IJDBCDriverConfig driver = admin.getDriverConfig(cfg.getDriverAlias());
            if (driver != null) {
                admin.associateConnPool(cfg, driver);
            }
            admin.commit();
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Inputs function, function.description, function.pool, function.autocommit and function.cache
     * ("active" when set): the function alias, made or changed, on its pool.
     */
    public static void updateFunctionalAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            IJDBCConnPoolAdmin admin = admin();
            String name = IDataUtil.getString(c, "function");
            IJDBCFunctionConfig old = admin.getFunctionConfig(name);
            JDBCFunctionConfig cfg = new JDBCFunctionConfig();
            if (old != null) {
                cfg.copy(old);
            }
            cfg.setName(name);
            cfg.setDescription(IDataUtil.getString(c, "function.description"));
            cfg.setAutoCommit("active".equals(IDataUtil.getString(c, "function.autocommit")));
            cfg.setStmtCache("active".equals(IDataUtil.get(c, "function.cache")));
            if (old != null) {
                admin.updateFunctionConfig(cfg);
            } else {
                admin.addFunctionConfig(cfg);
            }
            String pool = IDataUtil.getString(c, "function.pool");
            IJDBCConnPoolConfig poolCfg = pool == null || pool.length() == 0 ? null : admin.getConnPoolConfig(pool);
            if (poolCfg != null) {
                admin.associateFunction(cfg, poolCfg);
            }
            admin.commit();
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    private static IJDBCConnPoolAdmin admin() throws ServiceException {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        if (admin == null) {
            throw new ServiceException("The JDBC pools are not started");
        }
        return admin;
    }

    /** Input driver: the driver alias deleted; outputs message. */
    public static void deleteDriverAlias(IData pipeline) throws ServiceException {
        delete(pipeline, "driver", "JDBC driver alias ", (admin, name) -> admin.deleteDriverConfig(admin.getDriverConfig(name)));
    }

    /** Input function.name: the function alias deleted; outputs message. */
    public static void deleteFunctionalAlias(IData pipeline) throws ServiceException {
        delete(pipeline, "function.name", "JDBC functional alias ", (admin, name) -> admin.deleteFunctionConfig(admin.getFunctionConfig(name)));
    }

    /** Input pool: the pool alias deleted, the connections of the functions on it closed; outputs message. */
    public static void deletePoolAlias(IData pipeline) throws ServiceException {
        delete(pipeline, "pool", "JDBC pool alias ", (admin, name) -> {
            IJDBCConnPoolConfig pool = admin.getConnPoolConfig(name);
            for (String function : admin.getAssocFunctionAliases(pool)) {
                JDBCConnectionManager.removeConnPool(function);
            }
            admin.deleteConnPoolConfig(pool);
        });
    }

    private interface Deletion {
        void delete(IJDBCConnPoolAdmin admin, String name) throws Exception;
    }

    /** The alias named by the pipeline's "key" deleted and the change committed; outputs message. */
    private static void delete(IData pipeline, String key, String what, Deletion deletion) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, key);
        try {
            IJDBCConnPoolAdmin admin = admin();
            deletion.delete(admin, name);
            admin.commit();
            IDataUtil.put(c, "message", what + name + " deleted");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
