package com.zallador.wsstack.jaas.callback;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;

import java.util.Iterator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.rampart.PolicyBasedResultsValidator;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.handler.WSHandlerConstants;

/**
 * Validates the WS-Security results of a message against its policy. The user name token of a
 * message is logged in through the server's message login context (WSS_Message_IS) when the
 * security engine asks for its password: only the password of a server user passes, and the
 * subject of that login is the message's ("sin.jaas.msg.subject").
 */
public class MultiLoginPolicyValidatorCallback extends PolicyBasedResultsValidator
{
    public static final String MSG_SUBJECT = "sin.jaas.msg.subject";

    /** Logs the user in with the message's password; the message gets the user's subject. */
    static boolean login(MessageContext msgContext, String user, String password)
    {
        try {
            User u = AuthenticationManager.authenticate_JAAS(ISCredentials.create(user, password.toCharArray()), null, null,
                    AuthenticationManager.IS_MSG_LOGIN_CONTEXT);
            msgContext.setProperty(MSG_SUBJECT, AuthenticationManager.createJaasSubject(u));
            return true;
        } catch (AccessException e) {
            return false;
        }
    }

    /** The password of the message's user name token of the user, or null. */
    static String tokenPassword(MessageContext msgContext, String user)
    {
        SOAPHeader header = msgContext.getEnvelope() == null ? null : msgContext.getEnvelope().getHeader();
        OMElement security = header == null ? null : header.getFirstChildWithName(new QName(WSConstants.WSSE_NS, WSConstants.WSSE_LN));
        for (Iterator<?> it = security == null ? null : security.getChildrenWithName(new QName(WSConstants.WSSE_NS, WSConstants.USERNAME_TOKEN_LN));
                it != null && it.hasNext(); ) {
            OMElement token = (OMElement) it.next();
            OMElement name = token.getFirstChildWithName(new QName(WSConstants.WSSE_NS, WSConstants.USERNAME_LN));
            OMElement password = token.getFirstChildWithName(new QName(WSConstants.WSSE_NS, WSConstants.PASSWORD_LN));
            if (name != null && password != null && name.getText().trim().equals(user)) {
                return password.getText();
            }
        }
        return null;
    }

    /**
     * The step of the in-flow before the security phase that gives each message its password
     * callback: a user name token's password is the one its login accepts, else none.
     */
    public static class PasswordHandler extends AbstractHandler
    {
        public InvocationResponse invoke(final MessageContext msgContext)
        {
            msgContext.setProperty(WSHandlerConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> {
                for (Callback c : callbacks) {
                    if (!(c instanceof WSPasswordCallback) || ((WSPasswordCallback) c).getUsage() != WSPasswordCallback.USERNAME_TOKEN) {
                        throw new UnsupportedCallbackException(c);
                    }
                    WSPasswordCallback pc = (WSPasswordCallback) c;
                    String password = tokenPassword(msgContext, pc.getIdentifier());
                    if (password != null && login(msgContext, pc.getIdentifier(), password)) {
                        pc.setPassword(password);
                    }
                }
            });
            return InvocationResponse.CONTINUE;
        }
    }
}
