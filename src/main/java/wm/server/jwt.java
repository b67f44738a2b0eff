package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * Services of the server's system package WmRoot (interface wm.server.jwt) that the server calls
 * by name: the trusted JWT issuers, their certificate and skew mappings and the global settings,
 * each handed to JWTConfigManager, which saves config/security/jwt/jwt.cnf.
 */
public final class jwt {

    /** A JWTConfigManager method that takes the pipeline. */
    private interface Change {
        void apply(JWTConfigManager manager, IData pipeline) throws ServerException;
    }

    private static void change(Change change, IData pipeline) throws ServiceException {
        try {
            change.apply(JWTConfigManager.getInstance(), pipeline);
        } catch (ServerException e) {
            throw new ServiceException(e);
        }
    }

    public static void addIssuer(IData pipeline) throws ServiceException {
        change(JWTConfigManager::addIssuer, pipeline);
    }

    public static void updateIssuer(IData pipeline) throws ServiceException {
        change(JWTConfigManager::updateIssuer, pipeline);
    }

    public static void removeIssuer(IData pipeline) throws ServiceException {
        change(JWTConfigManager::removeIssuer, pipeline);
    }

    public static void updateGlobalSettings(IData pipeline) throws ServiceException {
        change(JWTConfigManager::updateGlobalSettings, pipeline);
    }

    public static void addIssuerCertMapping(IData pipeline) throws ServiceException {
        change(JWTConfigManager::addIssuerCertMapping, pipeline);
    }

    public static void removeCertMappingForKey(IData pipeline) throws ServiceException {
        change(JWTConfigManager::removeCertMappingForKey, pipeline);
    }

    public static void addIssuerSkewMapping(IData pipeline) throws ServiceException {
        change(JWTConfigManager::addIssuerSkewMapping, pipeline);
    }

    public static void removeIssuerSkewMapping(IData pipeline) throws ServiceException {
        change(JWTConfigManager::removeIssuerSkewMapping, pipeline);
    }
}
