/*
 * Enforces a maximum request body size. The limit is set in megabytes and turned into bytes, then
 * compared with the Content-Length header. When that header is absent or not a number, the body is
 * measured by reading a cloned copy of the input stream. A body over the limit is reported through
 * EnterpriseGatewayUtil.processError with the configured megabytes in the message. getInstance
 * hands out one shared instance, which keeps no per-request fields.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Rejects a request whose body is larger than the filter's limit: by its Content-Length, or,
 * without one, by reading a copy of the body up to the limit.
 */
public class MessageSizeFilterProcessor implements EnterpriseGatewayFilterProcessor {

    private static final MessageSizeFilterProcessor INSTANCE = new MessageSizeFilterProcessor();

    private MessageSizeFilterProcessor() {
    }

    public static MessageSizeFilterProcessor getInstance() {
        return INSTANCE;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
        MessageSizeFilter sizeFilter = (MessageSizeFilter) filter;
        // Megabytes become bytes here, and the long literals make the multiplication run in long
        // arithmetic: a limit of 5 gives 5 * 1024 * 1024 = 5242880 bytes.
        long limit = sizeFilter.getMaxMessageSize() * 1024L * 1024L;
        // -1 marks the size as unknown, which sends control to the stream measurement below.
        long size = -1;
        String length = httpState.getReqHdr().getFieldValue("Content-Length");
        if (length != null) {
            try {
                // A negative Content-Length also parses, and like an unparsable one it falls
                // through to measuring the body.
                size = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                size = -1;
            }
        }
        if (size < 0) {
            // Requesting limit + 1 bytes is enough to tell a body of exactly the limit from one
            // that is over it.
            try (InputStream in = httpState.getInStream().getClonedStream(limit + 1)) {
                byte[] buf = new byte[8192];
                size = 0;
                int n;
                // Counting stops as soon as size passes the limit, so at most one buffer beyond it
                // is read. With a 10-byte limit and 8-byte reads, the sizes are 8, then 16, and
                // the loop stops. A read of 0 or -1 also ends it.
                while (size <= limit && (n = in.read(buf)) > 0) {
                    size += n;
                }
            } catch (IOException e) {
                // A read failure aborts the filter rather than letting a partly counted size pass.
                throw new EnterpriseGatewayException(e);
            }
        }
        // Only a strictly larger body is rejected, so a body of exactly limit bytes passes.
        if (size > limit) {
            EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.1"),
                    new Object[] {Integer.valueOf(sizeFilter.getMaxMessageSize())}), alertConfig);
        }
    }
}
