package wm.server.security;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Services of the server's system package WmRoot (interface wm.server.security.certificate) that
 * the server calls by name: the client certificates mapped to users (CertificateMapper).
 */
public final class certificate {

    /**
     * Maps the certificate of "certificateBytes" (else the file "certificatePath") to the user
     * "certificateUser" for "certificateUsage" (a usage name of CertificateMapEntry); a mapping of
     * the certificate for that usage is changed to the user. "isValid" tells whether it is mapped;
     * a failure is answered with it false and "message" where "returnValidationResult" is true.
     */
    public static void importCertificate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        byte[] bytes = (byte[]) IDataUtil.get(c, "certificateBytes");
        String path = IDataUtil.getString(c, "certificatePath");
        User user = UserManager.getUser(IDataUtil.getString(c, "certificateUser"));
        int usage = CertificateMapEntry.getUsageInt(IDataUtil.getString(c, "certificateUsage"));
        boolean returnValidationResult = IDataUtil.getBoolean(c, "returnValidationResult", false);
        try (InputStream in = bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(path)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            CertificateMapper mapper = CertificateMapper.current();
            if (mapper.getMapEntry(cert.getIssuerX500Principal().toString(), cert.getSerialNumber().toString(), usage) != null) {
                mapper.updateMapping(new CertificateMapEntry(user, cert, usage), usage);
            } else if (!mapper.addMapping(user, cert, usage)) {
                throw new CertificateException("Certificate not mapped to user " + IDataUtil.getString(c, "certificateUser"));
            }
            IDataUtil.put(c, "isValid", "true");
        } catch (Exception e) {
            if (!returnValidationResult) {
                throw new ServiceException(e);
            }
            IDataUtil.put(c, "isValid", "false");
            IDataUtil.put(c, "message", e.getMessage());
        } finally {
            c.destroy();
        }
    }

    /** Removes the mapping of the certificate of "issuer" and "serialNum" for "usage" (a usage name). */
    public static void deleteMapping(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String issuer = IDataUtil.getString(c, "issuer");
        String serialNum = IDataUtil.getString(c, "serialNum");
        int usage = CertificateMapEntry.getUsageInt(IDataUtil.getString(c, "usage"));
        c.destroy();
        try {
            CertificateMapEntry entry = CertificateMapper.current().getMapEntry(issuer, serialNum, usage);
            if (entry != null) {
                CertificateMapper.current().removeMapping(entry.getCertificate(), usage);
            }
        } catch (CertificateException e) {
            throw new ServiceException(e);
        }
    }
}
