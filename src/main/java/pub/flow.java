package pub;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * Java services of the system package WmPublic (interface pub.flow) that the server calls by name.
 */
public final class flow {

	/** Sets the headers (a list of fieldName and fieldValue) on the response of the current HTTP request. */
	public static final void setResponseHeaders(IData pipeline) {
		HTTPServerUtil.setResponseHeaders(pipeline, false);
	}

	/** Sets the status (responseCode, reasonPhrase) of the response of the current HTTP request. */
	public static final void setResponseCode(IData pipeline) throws ServiceException {
		HTTPServerUtil.setResponseCode(pipeline, false);
	}

	/** Sets the body (responseString or responseBytes, contentType, encoding) of the response of the current HTTP request. */
	public static final void setResponse(IData pipeline) {
		HTTPServerUtil.setResponse2(pipeline, false);
	}

	/** Removes every field of the pipeline except those named in preserve (a string list). */
	public static final void clearPipeline(IData pipeline) {
		com.wm.data.IDataCursor c = pipeline.getCursor();
		String[] preserve = com.wm.data.IDataUtil.getStringArray(c, "preserve");
		java.util.List<String> keep = java.util.Arrays.asList(preserve == null ? new String[0] : preserve);
		java.util.List<String> drop = new java.util.ArrayList<String>();
		for (boolean more = c.first(); more; more = c.next()) {
			if (!keep.contains(c.getKey())) {
				drop.add(c.getKey());
			}
		}
		for (String key : drop) {
			com.wm.data.IDataUtil.remove(c, key);
		}
		c.destroy();
	}

	/** Sets one header (fieldName, fieldValue) on the response of the current HTTP request, as setResponseHeaders does. */
	public static final void setResponseHeader(IData pipeline) {
		HTTPServerUtil.setResponseHeaders(com.wm.data.IDataFactory.create(new Object[][] {{"headers", new IData[] {pipeline}}}), false);
	}
}
