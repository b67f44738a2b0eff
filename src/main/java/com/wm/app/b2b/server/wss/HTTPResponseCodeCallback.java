package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

/**
 * Put into an outgoing message context (under HTTP_RESPONSE_CODE_CALLBACK), it decides the HTTP
 * status of the response.
 */
public interface HTTPResponseCodeCallback
{
    /** An HTTP status with its reason phrase. */
    class ResponseCode
    {
        private final int code;
        private final String reason;

        public ResponseCode(int code, String reason)
        {
            this.code = code;
            this.reason = reason;
        }

        public int getResponseCode()
        {
            return code;
        }

        public String getResponseMessage()
        {
            return reason;
        }
    }

    /** The status for the response of outMessageContext; null leaves the status as it is. */
    ResponseCode getResponseCode(MessageContext outMessageContext);
}
