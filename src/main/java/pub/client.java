package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Java services of the system package WmPublic (interface pub.client) that the server calls by
 * name: a request to another HTTP server.
 */
public final class client {

	/**
	 * Sends the request (url, method get or post, headers, data/string or data/bytes, auth with type
	 * BASIC user and pass or BEARER token) and answers header (status, statusMessage, lines) and
	 * body/bytes.
	 */
	public static final void http(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String url = IDataUtil.getString(c, "url");
		String method = IDataUtil.getString(c, "method");
		IData headers = IDataUtil.getIData(c, "headers");
		IData data = IDataUtil.getIData(c, "data");
		Object auth = IDataUtil.get(c, "auth");
		HttpContext http = new HttpContext();
		if (headers != null) {
			IDataCursor h = headers.getCursor();
			for (boolean more = h.first(); more; more = h.next()) {
				http.setRequestHeader(h.getKey(), String.valueOf(h.getValue()));
			}
			h.destroy();
		}
		if (auth instanceof IData) {
			IDataCursor a = ((IData) auth).getCursor();
			String type = IDataUtil.getString(a, "type");
			if ("BEARER".equalsIgnoreCase(type)) {
				http.setRequestHeader("Authorization", "Bearer " + IDataUtil.getString(a, "token"));
			} else if (IDataUtil.getString(a, "user") != null) {
				http.setAuth(IDataUtil.getString(a, "user"), IDataUtil.getString(a, "pass"));
			}
			a.destroy();
		}
		try {
			InputStream in;
			if ("post".equalsIgnoreCase(method)) {
				byte[] body = new byte[0];
				if (data != null) {
					IDataCursor d = data.getCursor();
					String s = IDataUtil.getString(d, "string");
					byte[] bytes = (byte[]) IDataUtil.get(d, "bytes");
					d.destroy();
					body = s != null ? s.getBytes("UTF-8") : bytes != null ? bytes : body;
				}
				in = http.post(url, new ByteArrayInputStream(body), null);
			} else {
				in = http.get(url);
			}
			byte[] bytes = in.readAllBytes();
			in.close();
			HttpHeader response = http.getResponseHeader();
			IData lines = IDataFactory.create();
			IDataCursor l = lines.getCursor();
			for (Map.Entry<String, String> f : response.getFieldsMap().entrySet()) {
				l.insertAfter(f.getKey(), f.getValue());
			}
			l.destroy();
			IDataUtil.put(c, "header", IDataFactory.create(new Object[][] {{"status", Integer.toString(response.getResponseCode())},
					{"statusMessage", response.getResponseMessage()}, {"lines", lines}}));
			IDataUtil.put(c, "body", IDataFactory.create(new Object[][] {{"bytes", bytes}}));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			http.close();
			c.destroy();
		}
	}
}
