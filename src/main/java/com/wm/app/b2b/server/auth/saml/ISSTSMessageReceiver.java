package com.wm.app.b2b.server.auth.saml;

import org.apache.rahas.STSMessageReceiver;

/**
 * The receiver of the server's security token service (issue, renew and cancel of tokens
 * through WS-Trust), as the token dispatcher configured on the operation handles them.
 */
public class ISSTSMessageReceiver extends STSMessageReceiver {
}
