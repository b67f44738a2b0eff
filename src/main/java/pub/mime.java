package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Java services of the system package WmPublic (interface pub.mime) that the consumer services of
 * a WSDL's HTTP binding (HTTPBindingBuilder) invoke: the answer of an HTTP call as a MIME message.
 */
public final class mime {

	/** stream: a MIME message of the header fields headerLines and the content body (bytes or stream). */
	public static final void mergeHeaderAndBody(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData lines = IDataUtil.getIData(c, "headerLines");
		IData body = IDataUtil.getIData(c, "body");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IDataCursor l = lines == null ? null : lines.getCursor();
			for (boolean more = l != null && l.first(); more; more = l.next()) {
				out.write((l.getKey() + ": " + l.getValue() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			IDataCursor b = body == null ? null : body.getCursor();
			byte[] bytes = b == null ? null : (byte[]) IDataUtil.get(b, "bytes");
			InputStream stream = b == null ? null : (InputStream) IDataUtil.get(b, "stream");
			out.write(bytes != null ? bytes : stream != null ? stream.readAllBytes() : new byte[0]);
			IDataUtil.put(c, "stream", new ByteArrayInputStream(out.toByteArray()));
		} catch (java.io.IOException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** mimeData: the MIME message that input (a stream) holds. */
	public static final void createMimeData(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IDataUtil.put(c, "mimeData", new MimeMessage(Session.getInstance(new java.util.Properties()), (InputStream) IDataUtil.get(c, "input")));
		} catch (javax.mail.MessagingException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** numParts: the number of body parts of mimeData (1 when it is not multipart). */
	public static final void getNumParts(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			Object content = ((MimeMessage) IDataUtil.get(c, "mimeData")).getContent();
			IDataUtil.put(c, "numParts", Integer.toString(content instanceof Multipart ? ((Multipart) content).getCount() : 1));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** content: the decoded content of the body part of mimeData at index (from 0), as a stream. */
	public static final void getBodyPartContent(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			MimeMessage message = (MimeMessage) IDataUtil.get(c, "mimeData");
			Object content = message.getContent();
			int index = Integer.parseInt(IDataUtil.getString(c, "index"));
			IDataUtil.put(c, "content", content instanceof Multipart ? ((Multipart) content).getBodyPart(index).getInputStream()
					: message.getInputStream());
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
