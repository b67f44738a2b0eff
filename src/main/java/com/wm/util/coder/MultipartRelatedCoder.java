package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.mime.MimeDataUtil;
import com.wm.util.Streams;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * multipart/related (SOAP with attachments, MTOM). decode gives "mimeMessage", the whole message,
 * and "parts", one document a part with its "contentID", "contentType", "headers" and "content"
 * (bytes). encode writes the MimeMessage under "mimeMessage" when there is one, else one part a
 * pair of the pipeline with the key as its Content-ID.
 */
public class MultipartRelatedCoder extends Coder {

  private final String boundary = "----=_Part_" + java.util.UUID.randomUUID().toString();

  public String getContentType() {
    return "multipart/related; boundary=\"" + boundary + "\"";
  }

  public Values decode(InputStream is, String contentType, int contentLength)
      throws IOException, InvalidDatatypeException {
    try {
      MimeMultipart mm = new MimeMultipart(new ByteArrayDataSource(is, contentType));
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
      msg.setContent(mm, contentType);
      msg.saveChanges();
      IData[] parts = new IData[mm.getCount()];
      for (int i = 0; i < parts.length; i++) {
        BodyPart p = mm.getBodyPart(i);
        parts[i] = IDataFactory.create();
        IDataCursor c = parts[i].getCursor();
        String[] id = p.getHeader("Content-ID");
        c.insertAfter("contentID", id == null || id.length == 0 ? null : id[0]);
        c.insertAfter("contentType", p.getContentType());
        c.insertAfter("headers", MultipartCoder.headers(p.getAllHeaders()));
        c.insertAfter("content", Streams.readFullyAndClose(p.getInputStream()));
        c.destroy();
      }
      Values v = new Values();
      v.put("mimeMessage", msg);
      v.put("parts", parts);
      return v;
    } catch (MessagingException e) {
      throw new InvalidDatatypeException(e.getMessage(), e);
    }
  }

  /** Reads a whole MIME message, its headers included. */
  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    try {
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), is);
      return decode(msg.getInputStream(), msg.getContentType(), msg.getSize());
    } catch (MessagingException e) {
      throw new InvalidDatatypeException(e.getMessage(), e);
    }
  }

  public void encode(OutputStream os, Values data) throws IOException {
    Object m = data == null ? null : data.get("mimeMessage");
    if (m instanceof MimeMessage) {
      try {
        MimeDataUtil.writeParts((MimeMultipart) ((MimeMessage) m).getContent(), boundary, os);
        os.flush();
      } catch (MessagingException e) {
        throw new IOException(e.getMessage(), e);
      }
      return;
    }
    Object[][] pairs = data == null ? new Object[0][] : data.getValueArray();
    for (Object[] kv : pairs) {
      Object v = kv[1];
      if (v == null) {
        continue;
      }
      if (v instanceof InputStream) {
        v = Streams.readFully((InputStream) v);
      }
      boolean binary = v instanceof byte[];
      String head = "--" + boundary + "\r\nContent-ID: <" + kv[0] + ">\r\nContent-Type: "
          + (binary ? "application/octet-stream" : "text/xml; charset=UTF-8") + "\r\n\r\n";
      os.write(head.getBytes(StandardCharsets.UTF_8));
      os.write(binary ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
      os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
    os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    os.flush();
  }
}
