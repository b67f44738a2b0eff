package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.data.IData;

/**
 * Services of the server's system package WmRoot (interface wm.server.csrfguard) that the server
 * calls by name: the CSRF guard settings, kept in config/security/csrf/csrfguard.cnf.
 */
public final class csrfguard {

    /** Sets the CSRF guard settings of the pipeline and saves them. */
    public static void saveCSRFGuardSettings(IData pipeline) throws ServiceException {
        try {
            CSRFGuardManager.getInstance().saveCSRFGuardSettings(pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Forgets the CSRF guard settings (the guard off) and saves that. */
    public static void resetCSRFConfig(IData pipeline) throws ServiceException {
        try {
            CSRFGuardManager.getInstance().resetCSRFConfig();
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
    }
}
