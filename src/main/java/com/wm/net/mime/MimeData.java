/*
 * Pairs an ordered map of outer header fields with the JavaMail multipart that holds the body
 * parts; MimeDataUtil reads and fills both directly through package access. setSubType copies
 * fields in and derives the multipart subtype from their content type.
 */
package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * A MIME message: its outer header fields and its body parts.
 */
public class MimeData {

    /**
     * Insertion order is kept, and getEnvelopeStream writes the fields in that order.
     */
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    MimeMultipart multipart;

    MimeData(MimeMultipart multipart) {
        this.multipart = multipart;
    }

    static void copyHeaders(IData from, Map<String, String> to) {
        if (from == null) {
            return;
        }
        IDataCursor c = from.getCursor();
        while (c.next()) {
            // Null values are skipped, others stored as toString, and an equal key later replaces
            // the earlier value.
            Object v = c.getValue();
            if (v != null) {
                to.put(c.getKey(), v.toString());
            }
        }
        c.destroy();
    }

    /** Takes the outer header fields; the subtype of the body follows their content type ("multipart/related" gives "related"). */
    public void setSubType(IData outerHeaders) throws MimeDataException {
        copyHeaders(outerHeaders, headers);
        // Keys are case-sensitive in the map, so several content type fields differing only in
        // case may exist; each is parsed and the last one sets the subtype.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase("content-type")) {
                try {
                    ContentType ct = new ContentType(e.getValue());
                    multipart.setSubType(ct.getSubType());
                } catch (javax.mail.MessagingException ex) {
                    throw new MimeDataException("Bad content type " + e.getValue(), ex);
                }
            }
        }
    }
}
