package wm.server.security;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderCommunicator;
import com.zallador.is.oidc.IdProviderHelper;
import com.zallador.is.oidc.OpenIDRedirectionException;
import com.zallador.is.oidc.OpenIDRequest;
import com.zallador.is.oidc.store.IdProviderStore;

/**
 * Services of the server's system package WmRoot (interface wm.server.security.openid): the
 * redirection endpoint of the OpenID Connect code flow, to which the provider sends the browser
 * back with the authorization code.
 */
public final class openid {

    /**
     * Exchanges the code at the token endpoint of the provider of the request that the state names,
     * signs the session in as the provider's user that the ID token's claims map to and redirects
     * to the resource first requested; an error is answered as the provider's code says.
     */
    public static void codeCallback(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String code = IDataUtil.getString(c, "code");
        String state = IDataUtil.getString(c, "state");
        c.destroy();
        try {
            if (code == null || state == null) {
                throw IdProviderCommunicator.createException("400", "Bad Request", "invalid_request",
                        IdProviderHelper.formatMessage(code == null ? "ISS.0019.7022" : "ISS.0019.7023"), null);
            }
            OpenIDRequest request = IdProviderCommunicator.getActiveRequest(state);
            if (request == null) {
                throw IdProviderCommunicator.createException("400", "Bad Request", "invalid_request",
                        IdProviderHelper.formatMessage("ISS.0019.7024"), null);
            }
            IdProvider provider = IdProviderStore.getProvider(request.getProviderName());
            if (provider == null) {
                throw IdProviderCommunicator.createException("400", "Bad Request", "invalid_request",
                        IdProviderHelper.formatMessage("ISS.0019.7044"), null);
            }
            IData tokens = provider.getCommunicator().requestAccessAndIdTokens(code);
            IData claims = IdProviderHelper.processIdToken(IDataUtil.getString(tokens.getCursor(), "id_token"), provider);
            User user = UserManager.getIdentityProviderUser(provider.getName(), claims, null);
            if (user == null) {
                throw IdProviderCommunicator.createException("401", "Unauthorized", "access_denied",
                        IdProviderHelper.formatMessage("ISS.0019.7021", provider.getName()), null);
            }
            InvokeState.getCurrentSession().setUser(user);
            InvokeState.setCurrentUser(user);
            HTTPServerUtil.setResponseStatus("302", "Found");
            HTTPServerUtil.setResponseHeaders(new String[][] {{"Location", request.getRequestURI()}}, false);
        } catch (OpenIDRedirectionException e) {
            HTTPServerUtil.setResponseStatus(e.getStatusCode(), e.getReasonPhrase());
            if (e.getHeaders() != null) {
                HTTPServerUtil.setResponseHeaders(e.getHeaders(), false);
            }
            HTTPServerUtil.setResponse2(IDataFactory.create(new Object[][] {{"responseString", e.getBody()},
                    {"contentType", e.getContentType()}}), false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
