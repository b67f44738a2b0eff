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

	/** Sets one header (fieldName, fieldValue) on the response of the current HTTP request, as setResponseHeaders does. */
	public static final void setResponseHeader(IData pipeline) {
		HTTPServerUtil.setResponseHeaders(com.wm.data.IDataFactory.create(new Object[][] {{"headers", new IData[] {pipeline}}}), false);
	}
}
