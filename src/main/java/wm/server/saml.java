package wm.server;

import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.saml) that the server calls
 * by name: the trusted SAML issuers, kept in config/security/saml/trusted_saml_issuers.cnf.
 */
public final class saml {

    /** Adds the issuer "IssuerName" of the pipeline, or replaces the one of its name. */
    public static void addIssuer(IData pipeline) {
        SAMLIssuerUtil.addIssuer(pipeline);
    }

    /** Removes the issuer "IssuerName". */
    public static void deleteIssuer(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "IssuerName");
        c.destroy();
        SAMLIssuerUtil.deleteIssuer(name);
    }
}
