package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Reads and writes multipart MIME messages (MimeData).
 */
public class MimeDataUtil {

    /** The bytes of an encoded message. */
    public static class EnvelopeStream extends ByteArrayOutputStream {
        public byte[] getBytes() {
            return toByteArray();
        }
    }

    private MimeDataUtil() {
    }

    /**
     * Reads a message (headers and multipart body) from the stream, or, without a stream, starts
     * an empty one with the given outer header fields. The second argument, a default content
     * type for a stream without one, may be null.
     */
    public static Object createMimeMessage(InputStream in, String defaultContentType, IData headers) throws MimeDataException {
        try {
            if (in == null) {
                MimeData md = new MimeData(new MimeMultipart());
                MimeData.copyHeaders(headers, md.headers);
                return md;
            }
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), in);
            if (msg.getHeader("Content-Type", null) == null && defaultContentType != null) {
                msg.setHeader("Content-Type", defaultContentType);
            }
            Object content = msg.getContent();
            MimeData md = new MimeData(content instanceof MimeMultipart ? (MimeMultipart) content : new MimeMultipart());
            for (Enumeration<?> e = msg.getAllHeaders(); e.hasMoreElements();) {
                Header h = (Header) e.nextElement();
                md.headers.put(h.getName(), h.getValue());
            }
            MimeData.copyHeaders(headers, md.headers);
            return md;
        } catch (MessagingException | IOException e) {
            throw new MimeDataException("Cannot read the MIME message: " + e.getMessage(), e);
        }
    }

    public static int getNumParts(MimeData md) throws MimeDataException {
        try {
            return md.multipart.getCount();
        } catch (MessagingException e) {
            throw new MimeDataException(e.getMessage(), e);
        }
    }

    private static BodyPart part(MimeData md, int index, String name) throws MessagingException {
        if (name != null) {
            for (int i = 0; i < md.multipart.getCount(); i++) {
                BodyPart p = md.multipart.getBodyPart(i);
                String[] cid = p.getHeader("Content-ID");
                if (name.equals(p.getFileName()) || (cid != null && cid.length > 0 && cid[0].contains(name))) {
                    return p;
                }
            }
        }
        return md.multipart.getBodyPart(index);
    }

    /** The content of a part (by name, else by index) as a stream; decode false keeps the transfer encoding. */
    public static Object getBodyPartContent(MimeData md, int index, String name, boolean decode) throws MimeDataException {
        try {
            BodyPart p = part(md, index, name);
            if (!decode && p instanceof MimeBodyPart) {
                return ((MimeBodyPart) p).getRawInputStream();
            }
            return p.getInputStream();
        } catch (MessagingException | IOException e) {
            throw new MimeDataException(e.getMessage(), e);
        }
    }

    /** The header fields of a part (by name, else by index). */
    public static IData getBodyPartHeader(MimeData md, int index, String name) throws MimeDataException {
        try {
            IData out = IDataFactory.create();
            IDataCursor c = out.getCursor();
            for (Enumeration<?> e = part(md, index, name).getAllHeaders(); e.hasMoreElements();) {
                Header h = (Header) e.nextElement();
                IDataUtil.put(c, h.getName(), h.getValue());
            }
            c.destroy();
            return out;
        } catch (MessagingException e) {
            throw new MimeDataException(e.getMessage(), e);
        }
    }

    /**
     * Adds a part with the content (a stream, or a MimeData that becomes a nested multipart),
     * content type, transfer encoding and extra header fields. partName, when given, becomes the
     * part's file name; keepEncoded takes the stream's bytes as already transfer-encoded.
     */
    public static void addBodyPart(MimeData md, Object content, String contentType, String transferEncoding,
            String partName, boolean isStream, boolean multipart, IData headers, boolean keepEncoded) throws MimeDataException {
        try {
            InternetHeaders ih = new InternetHeaders();
            if (headers != null) {
                IDataCursor c = headers.getCursor();
                while (c.next()) {
                    if (c.getValue() != null) {
                        ih.addHeader(c.getKey(), c.getValue().toString());
                    }
                }
                c.destroy();
            }
            MimeBodyPart part;
            if (content instanceof MimeData) {
                MimeData nested = (MimeData) content;
                part = new MimeBodyPart(ih, new byte[0]);
                part.setContent(nested.multipart);
                for (Map.Entry<String, String> h : nested.headers.entrySet()) {
                    if (!h.getKey().equalsIgnoreCase("content-type")) {
                        part.setHeader(h.getKey(), h.getValue());
                    }
                }
                md.multipart.addBodyPart(part);
                return;
            }
            byte[] bytes = content == null ? new byte[0] : ((InputStream) content).readAllBytes();
            if (keepEncoded) {
                part = new MimeBodyPart(ih, bytes);
            } else {
                part = new MimeBodyPart(ih, new byte[0]);
                part.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(bytes,
                        contentType == null ? "application/octet-stream" : contentType)));
            }
            if (contentType != null) {
                part.setHeader("Content-Type", contentType);
            }
            if (transferEncoding != null) {
                part.setHeader("Content-Transfer-Encoding", transferEncoding);
            }
            if (partName != null) {
                part.setFileName(partName);
            }
            md.multipart.addBodyPart(part);
        } catch (MessagingException | IOException e) {
            throw new MimeDataException("Cannot add the part: " + e.getMessage(), e);
        }
    }

    /** The encoded message: the outer header fields (when includeHeaders) and the body. */
    public static EnvelopeStream getEnvelopeStream(MimeData md, String boundary, boolean includeHeaders) throws MimeDataException {
        try {
            EnvelopeStream out = new EnvelopeStream();
            String type = md.multipart.getContentType();
            if (boundary != null) {
                ContentType ct = new ContentType(type);
                ct.setParameter("boundary", boundary);
                type = ct.toString();
            }
            if (includeHeaders) {
                boolean hasType = false;
                for (Map.Entry<String, String> h : md.headers.entrySet()) {
                    if (h.getKey().equalsIgnoreCase("content-type")) {
                        hasType = true;
                        out.write((h.getKey() + ": " + type + "\r\n").getBytes("ISO-8859-1"));
                    } else {
                        out.write((h.getKey() + ": " + h.getValue() + "\r\n").getBytes("ISO-8859-1"));
                    }
                }
                if (!hasType) {
                    out.write(("Content-Type: " + type + "\r\n").getBytes("ISO-8859-1"));
                }
                out.write("\r\n".getBytes("ISO-8859-1"));
            }
            if (boundary == null) {
                md.multipart.writeTo(out);
            } else {
                writeParts(md.multipart, boundary, out);
            }
            return out;
        } catch (MessagingException | IOException e) {
            throw new MimeDataException("Cannot write the MIME message: " + e.getMessage(), e);
        }
    }

    /** Writes the parts of multipart, each after the given boundary, and then the closing boundary. */
    public static void writeParts(MimeMultipart multipart, String boundary, OutputStream out) throws MessagingException, IOException {
        for (int i = 0; i < multipart.getCount(); i++) {
            out.write(("--" + boundary + "\r\n").getBytes("ISO-8859-1"));
            multipart.getBodyPart(i).writeTo(out);
            out.write("\r\n".getBytes("ISO-8859-1"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
    }
}
