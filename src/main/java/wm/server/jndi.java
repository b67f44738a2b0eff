package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.jndi.JNDISSLSettings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.StringReader;
import java.util.Properties;
import javax.naming.InitialContext;

/**
 * Services of the server's system package WmRoot (interface wm.server.jndi) that the deployer
 * and the JNDI alias health indicator call: the JNDI aliases of this server, kept in config/jndi.
 */
public final class jndi {

    /** Output aliasDataAry: one record per JNDI alias, as JNDIConfigurationManager gives them. */
    public static void getJNDIAliasData(IData pipeline) throws ServiceException {
        try {
            IDataUtil.merge(JNDIConfigurationManager.getInstance().getAllAsData(), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Inputs: jndiAliasName, description, initialContextFactory, providerURL,
     * providerURLFailoverList (a URL a line), securityPrincipal, securityCredentials, otherProps
     * (key=value lines), isNew, passwordChanged and, where isSSL is "Yes", the SSL settings: the
     * alias saved in config/jndi, as getJNDIAliasData gives it.
     */
    public static void setJNDIAliasData(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            Properties p = new Properties();
            String others = IDataUtil.getString(c, "otherProps");
            if (others != null) {
                p.load(new StringReader(others));
            }
            put(p, "java.naming.factory.initial", IDataUtil.getString(c, "initialContextFactory"));
            put(p, "java.naming.provider.url", IDataUtil.getString(c, "providerURL"));
            String failover = IDataUtil.getString(c, "providerURLFailoverList");
            put(p, "is.jndiAlias.java.naming.provider.url.failoverList", failover == null ? null
                    : String.join("&", failover.trim().split("\\s*[\\r\\n]+\\s*")));
            put(p, "java.naming.security.principal", IDataUtil.getString(c, "securityPrincipal"));
            put(p, "java.naming.security.credentials", IDataUtil.getString(c, "securityCredentials"));
            put(p, "isNew", IDataUtil.getString(c, "isNew"));
            put(p, "passwordChanged", IDataUtil.getString(c, "passwordChanged"));
            if ("Yes".equals(IDataUtil.getString(c, "isSSL"))) {
                p.putAll(JNDISSLSettings.validateAndGetSSLSettings(pipeline));
            }
            String description = IDataUtil.getString(c, "description");
            JNDIConfigurationManager.getInstance().setJNDIConfiguration(IDataUtil.getString(c, "jndiAliasName"), p,
                    description == null ? "" : description);
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Input jndiAliasName: the alias and its file removed; output message. */
    public static void deleteJNDIAliasData(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String name = IDataUtil.getString(c, "jndiAliasName");
            JNDIConfigurationManager.getInstance().deleteJNDIConfiguration(name);
            IDataUtil.put(c, "message", "JNDI alias " + name + " deleted");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Input jndiAliasName: a lookup through the initial context of the alias's settings. Outputs
     * test ("success" or "failure") and, where it failed, messages (what failed).
     */
    public static void testJNDILookup(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "jndiAliasName");
        Properties p = JNDIConfigurationManager.getInstance().getJNDIConfiguration(name);
        String failed = null;
        if (p == null) {
            failed = "No JNDI alias " + name;
        } else {
            try {
                InitialContext context = new InitialContext(p);
                try {
                    context.lookup("");
                } finally {
                    context.close();
                }
            } catch (Exception e) {
                failed = e.toString();
            }
        }
        IDataUtil.put(c, "test", failed == null ? "success" : "failure");
        if (failed != null) {
            IDataUtil.put(c, "messages", new String[] {failed});
        }
        c.destroy();
    }

    /** Sets key to value where the value is not empty. */
    private static void put(Properties p, String key, String value) {
        if (value != null && value.trim().length() > 0) {
            p.setProperty(key, value);
        }
    }
}
