package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.zallador.is.multipart.MultipartParsedContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * multipart/form-data. decode gives a Values whose "parts" is a MultipartParsedContent: each part
 * with its name (from Content-Disposition), content type, file name (file uploads), headers and
 * content. encode writes each pair of the pipeline as one part named by its key: byte arrays and
 * streams as application/octet-stream, everything else as text.
 */
public class MultipartCoder extends Coder {

  private static final byte[] CRLF = {'\r', '\n'};

  private final String boundary = "----=_Part_" + java.util.UUID.randomUUID().toString();

  public String getContentType() {
    return "multipart/form-data; boundary=\"" + boundary + "\"";
  }

  /** Reads the body of a request whose Content-Type was contentType (with its boundary). */
  public Values decode(InputStream is, String contentType, int contentLength)
      throws IOException, InvalidDatatypeException {
    try {
      MimeMultipart mm = new MimeMultipart(new ByteArrayDataSource(is, contentType));
      MultipartParsedContent content = new MultipartParsedContent();
      for (int i = 0; i < mm.getCount(); i++) {
        BodyPart p = mm.getBodyPart(i);
        String name = null;
        String fileName = null;
        String[] cd = p.getHeader("Content-Disposition");
        if (cd != null && cd.length > 0) {
          ContentDisposition d = new ContentDisposition(cd[0]);
          name = d.getParameter("name");
          fileName = d.getParameter("filename");
        }
        content.addPart(new MultipartParsedContent.PartContent(name, p.getContentType(),
            fileName, headers(p.getAllHeaders()), p.getInputStream()));
      }
      Values v = new Values();
      v.put("parts", content);
      return v;
    } catch (MessagingException e) {
      throw new InvalidDatatypeException(e.getMessage(), e);
    }
  }

  static IData headers(Enumeration<?> e) {
    IData h = IDataFactory.create();
    IDataCursor c = h.getCursor();
    while (e.hasMoreElements()) {
      Header hd = (Header) e.nextElement();
      c.insertAfter(hd.getName(), hd.getValue());
    }
    c.destroy();
    return h;
  }

  /** A body without its Content-Type can't be split; decode(is, contentType, length) can. */
  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    throw new InvalidDatatypeException("multipart content needs its Content-Type to be read");
  }

  public void encode(OutputStream os, Values data) throws IOException {
    Object[][] pairs = data == null ? new Object[0][] : data.getValueArray();
    for (Object[] kv : pairs) {
      Object v = kv[1];
      if (v == null) {
        continue;
      }
      if (v instanceof InputStream) {
        v = com.wm.util.Streams.readFully((InputStream) v);
      }
      boolean binary = v instanceof byte[];
      String head = "--" + boundary + "\r\n"
          + "Content-Disposition: form-data; name=\"" + String.valueOf(kv[0]).replace("\"", "%22")
          + "\"\r\n" + "Content-Type: "
          + (binary ? "application/octet-stream" : "text/plain; charset=UTF-8") + "\r\n\r\n";
      os.write(head.getBytes(StandardCharsets.UTF_8));
      os.write(binary ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
      os.write(CRLF);
    }
    os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    os.flush();
  }
}
