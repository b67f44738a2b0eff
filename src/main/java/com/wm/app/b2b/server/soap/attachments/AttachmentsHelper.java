package com.wm.app.b2b.server.soap.attachments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

/** The attachment parts of a SOAP message; the parts themselves are those of the SAAJ implementation. */
public class AttachmentsHelper
{
    private final List<AttachmentPart> parts = new ArrayList<AttachmentPart>();
    private javax.xml.soap.SOAPMessage partFactory;

    /** A new part, which belongs to the message only once it is added. */
    public synchronized AttachmentPart createAttachmentPart()
    {
        try {
            if (partFactory == null) partFactory = javax.xml.soap.MessageFactory.newInstance().createMessage();
            return partFactory.createAttachmentPart();
        } catch (SOAPException e) {
            throw new IllegalStateException("No SAAJ implementation to make attachment parts: " + e.getMessage(), e);
        }
    }

    public synchronized void addAttachmentPart(AttachmentPart part)
    {
        if (part != null) parts.add(part);
    }

    public synchronized int countAttachments()
    {
        return parts.size();
    }

    public synchronized Iterator<AttachmentPart> getAttachments()
    {
        return new ArrayList<AttachmentPart>(parts).iterator();
    }

    public synchronized void removeAllAttachments()
    {
        parts.clear();
    }

    /** Removes the parts that have all the given headers with the given values. */
    public synchronized void removeAttachments(MimeHeaders headers)
    {
        for (Iterator<AttachmentPart> it = parts.iterator(); it.hasNext(); ) {
            AttachmentPart p = it.next();
            boolean match = true;
            for (Iterator<?> h = headers.getAllHeaders(); h.hasNext() && match; ) {
                javax.xml.soap.MimeHeader mh = (javax.xml.soap.MimeHeader) h.next();
                String[] values = p.getMimeHeader(mh.getName());
                boolean found = false;
                for (int i = 0; values != null && i < values.length && !found; i++) found = values[i].equalsIgnoreCase(mh.getValue());
                match = found;
            }
            if (match) it.remove();
        }
    }
}
