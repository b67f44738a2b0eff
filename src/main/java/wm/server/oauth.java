package wm.server;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oauth.config.Token;

import javax.security.auth.login.LoginException;

/**
 * Services of the server's system package WmRoot (interface wm.server.oauth): what a resource
 * server that names this server as its authorization server invokes through pub.remote:invoke.
 */
public final class oauth {

    /**
     * Inputs token, request_uri: validated by the resource server; outputs resource_owner,
     * client_id and scopes, or oauth_error (the refusal's code, error, msgKey and msgArgs).
     */
    public static void validateAccessToken(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        try {
            Token token = ResourceServer.getInstance().validateToken(IDataUtil.getString(c, "token"),
                    IDataUtil.getString(c, "request_uri"));
            IDataUtil.put(c, "resource_owner", token.getOwnerId());
            IDataUtil.put(c, "client_id", token.getClientId());
            IDataUtil.put(c, "scopes", token.getScopesAsString());
        } catch (LoginException e) {
            IDataUtil.put(c, "oauth_error", InvokeState.getCurrentState().getOAuthError());
        } finally {
            c.destroy();
        }
    }
}
