/*
 * One shared instance serves all requests. For each request it reads the body from a cloned stream
 * and connects to the filter's host and port, with a 30-second connect and read timeout. It
 * streams the body as a chunked REQMOD request and reads only the status line of the answer. Every
 * handled outcome except a 204 ends in EnterpriseGatewayUtil.processError, with a bundle message
 * chosen by the status.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Has the request body scanned by an ICAP server (RFC 3507): sends it in a REQMOD request to the
 * filter's ICAP service. A 204 answer means the body is clean; a 200 answer means the server
 * changed it, i.e. found malicious content; any other answer, or no answer, rejects the request.
 */
public class AntiVirusScanFilterProcessor implements EnterpriseGatewayFilterProcessor {

    private static final AntiVirusScanFilterProcessor INSTANCE = new AntiVirusScanFilterProcessor();
    private static final int TIMEOUT = 30000;

    private AntiVirusScanFilterProcessor() {
    }

    public static AntiVirusScanFilterProcessor getInstance() {
        return INSTANCE;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
        AntiVirusScanFilter av = (AntiVirusScanFilter) filter;
        String engine = av.getIcapEngineName();
        String failure;
        // Both resources close when the block ends, including on the early return for 204.
        try (InputStream body = httpState.getInStream().getClonedStream(-1);
                Socket socket = new Socket()) {
            // A non-numeric port throws NumberFormatException, which is caught below like an I/O
            // failure.
            socket.connect(new InetSocketAddress(av.getIcapHost(), Integer.parseInt(av.getIcapPort())), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // "Encapsulated: req-body=0" tells the server that the body follows this header block
            // directly, with no HTTP headers encapsulated. "Allow: 204" lets it answer 204 when it
            // would leave the body unchanged.
            String head = "REQMOD icap://" + av.getIcapHost() + ":" + av.getIcapPort() + "/" + av.getIcapService() + " ICAP/1.0\r\n"
                    + "Host: " + av.getIcapHost() + "\r\n"
                    + "Allow: 204\r\n"
                    + "Encapsulated: req-body=0\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            byte[] buf = new byte[8192];
            int n;
            // Each read becomes one chunk: the size in hex, CRLF, the data and CRLF. For example,
            // a full 8192-byte buffer is announced as "2000". read returns -1 at the end, which
            // ends the loop.
            while ((n = body.read(buf)) > 0) {
                out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(buf, 0, n);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // A zero-length chunk ends the body.
            out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Only the first line is read; headers and any returned body are ignored.
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            // "ICAP/1.0 204 No Content" splits into ICAP/1.0, 204, No and Content. A null line, as
            // when the connection closed, gives no parts and counts as no valid answer.
            String[] parts = (status == null) ? new String[0] : status.trim().split("\\s+");
            if (parts.length < 2 || !parts[0].startsWith("ICAP/")) {
                failure = MessageFormatter.format(BundleUtil.getString(bundle, "149.58"), new Object[] {engine});
            } else if ("204".equals(parts[1])) {
                return;
            } else if ("200".equals(parts[1])) {
                failure = MessageFormatter.format(BundleUtil.getString(bundle, "149.52"), new Object[] {engine});
            } else if ("404".equals(parts[1])) {
                // A 404 status has its own message, with no arguments.
                failure = MessageFormatter.format(BundleUtil.getString(bundle, "149.55"));
            } else {
                // Other statuses report the engine, the status code and the method.
                failure = MessageFormatter.format(BundleUtil.getString(bundle, "149.56"), new Object[] {engine, parts[1], "REQMOD"});
            }
        } catch (IOException | NumberFormatException e) {
            // Connection, timeout and read or write failures all give one message without details.
            failure = MessageFormatter.format(BundleUtil.getString(bundle, "149.54"));
        }
        // Reached after every handled case except a 204; the alert settings go along to
        // processError.
        EnterpriseGatewayUtil.processError(filter, failure, alertConfig);
    }
}
