package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class handles execution of the customized services configured as custom filters.
 *
 */
public class CustomFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static CustomFilterProcessor instance = new CustomFilterProcessor();

	private static final String FORWARD_REQUEST = "forwardRequest";

	private static final String CUSTOM_HEADERS = "CustomHeaders";

	private static final String CUSTOM_HEADER_KEY = "name";

	private static final String CUSTOM_HEADER_VALUE = "value";

	private static final String REQUEST_HEADERS = "requestHeaders";

	private static final String CUSTOM_FILTER_SPEC = "pub.security.enterpriseGateway:customFilterSpec";

	private static final String PAYLOAD = "payload";

	/** 
	 * Returns an instance of CustomFilterProcessor
	 * @return returns an instance of CustomFilterProcessor
	 */
	public static CustomFilterProcessor getInstance() {
		return instance;
	}

	/**
	 * Invokes the custom service, created as filter and configured via Integration Server Administrator Settings.
	 * 
	 * @param httpState Current HTTPState
	 * @param filter Custom filter instance
	 * @param alertConfig Alert Configuration
	 * @param internalRequestHeader Request header associated with current request
	 * @throws EnterpriseGatewayException
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
		
		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4,149, new Object[] { filter.getName() });
		}
		//Set the response to 403 Forbidden.
		httpState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, filter.getParentRule().getErrorMessage());
		CustomFilter customFilter = (CustomFilter) filter;

		String svcName = customFilter.getCustomServiceName();
		String runAsUser = customFilter.getRunAsUser();
		boolean doClonePayload = customFilter.getPayloadClone();
		// This is a copy of the header's field names, captured before the service runs;
		// updateRequestHeader removes names the service returned and then clears every name left,
		// so headers the service omits are dropped from the request.
		Set<String> keyset = new HashSet<String>(internalRequestHeader.getFieldsMap().keySet());
		IData svcOutput = null;
		try {
			EnterpriseGatewayUtil.validateCustomService(svcName);
			IDataMap map = new IDataMap();
			map.put(REQUEST_HEADERS, getRequestHeaders(internalRequestHeader));
			if (doClonePayload) {
				// The payload is cloned only when the filter asks for it, so the original input
				// stream stays readable for the target service after the custom service consumes
				// the copy.
				map.put(PAYLOAD, httpState.getInStream().getClonedStream(-1L));
			}
			svcOutput = invokeService(svcName, map.getIData(), runAsUser, httpState);
		} catch (Exception e1) {
			JournalLogger.logError(41, 149,
					new Object[] { filter.getParentRule().getName(), svcName, runAsUser, e1.getMessage() });
			Server.logError(e1);
			throw new EnterpriseGatewayException(e1);
		}
		// svcOutput is non-null here because any failure in the try block is rethrown as an
		// EnterpriseGatewayException.
		updateRequestHeader(internalRequestHeader, svcOutput, keyset);
		IDataCursor cursor = svcOutput.getCursor();
		// A missing forwardRequest value is read as false, so the request is rejected unless the
		// service explicitly sets it.
		boolean forwardRequest = IDataUtil.getBoolean(cursor, FORWARD_REQUEST);
		if (!forwardRequest) {
			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.38"));
			EnterpriseGatewayUtil.processError(customFilter, failureMessage, alertConfig);
		}
	}

	/**
	 * Invokes the service with the supplied input and retrieves the output produced.
	 * 
	 * @param service Custom service to be invoked
	 * @param input Input to the custom service
	 * @param runAsUser User to be used for invoking the service
	 * @param httpState current HTTPState
	 * @return Output of the service invocation
	 * @throws Exception
	 */
	private IData invokeService(String service, IData input, String runAsUser, HTTPState httpState) throws Exception {

		EnterpriseGatewayUtil.validateRunAsUser(runAsUser, service);

		InvokeState originalState = InvokeState.getCurrentState();
		// A fresh InvokeState isolates the run-as user from the caller's state; only the protocol
		// info is carried over so the service can still see request details.
		InvokeState state = InvokeState.create();
		state.setProtocolInfoIf(InvokeState.getCurrentState().getProtocolInfoIf());
		InvokeState.setCurrentState(state);

		IData retValue;
		try {
			InvokeState.setCurrentUser(getUser(runAsUser));
			// If doInvoke throws, the original state is still restored here; the caller catches the
			// exception and fails the request.
			retValue = Service.doInvoke(NSName.create(service), input);
		} finally {
			InvokeState.setCurrentState(originalState);
		}
		return retValue;
	}

	/**
	 * Returns a User object for the supplied user name
	 * @param userName
	 * @return
	 */
	User getUser(String userName) {
		if (userName == null) {
			// With no run-as user configured, the service runs as Administrator.
			userName = "Administrator";
		}
		return UserManager.getUser(userName);
	}

	/**
	 * Extracts required headers from the header and additional headers 
	 * 
	 * @param internalRequestHeader
	 * @return
	 */
	private IData getRequestHeaders(HttpHeader internalRequestHeader) {
		// Fields copied into named spec fields are removed from this map, so they appear only once
		// and are not repeated in CustomHeaders.
		Map<String, String> headerMap = internalRequestHeader.getFieldsMap();

		IDataMap outputMap = new IDataMap();

		// get schema of customFilterProcessor
		NSNode node = Namespace.current().getNode(CUSTOM_FILTER_SPEC);
		// extract input document from the customFilterSpec node
		NSField inputField = ((NSService) node).getSignature().getInput().getField(0);
		// get individual fields of input document that repressent header
		// fields which are defined by the user
		NSField[] fields = ((NSRecord) inputField).getFields();

		// The first input field of the spec service is the requestHeaders document; each of its
		// fields except CustomHeaders names a header passed as a separate string.
		for (NSField field : fields) {
			String name = field.getDisplayName();
			if (name.equals(CUSTOM_HEADERS)) {
				continue;
			}
			if (headerMap.get(name) != null) {
				outputMap.put(name, headerMap.get(name));
				headerMap.remove(name);
			}
		}

		// get the list of remaining header field names
		Set<String> keyset = headerMap.keySet();

		// create an array of customHeaders{name,value} to hold the remaining
		// header fields
		IData[] cHeaders = new IData[keyset.size()];
		// Every header with no matching spec field goes into CustomHeaders as a {name, value}
		// pair; the array is sized from the remaining key set, so every slot is filled.
		Iterator<String> iterator = keyset.iterator();
		IDataMap map = null;
		int index = 0;
		while (iterator.hasNext()) {
			map = new IDataMap();
			String key = iterator.next();
			map.put(CUSTOM_HEADER_KEY, key);
			map.put(CUSTOM_HEADER_VALUE, headerMap.get(key));
			cHeaders[index++] = map.getIData();
		}

		// put this new array in the output map
		outputMap.put(CUSTOM_HEADERS, cHeaders);
		return outputMap.getIData();
	}

	/**
	 * updates the header fields with the values received as output from the
	 * service execution.
	 * 
	 * @param internalRequestHeader
	 * @param svcOutput
	 * @param keyset
	 */
	private void updateRequestHeader(HttpHeader internalRequestHeader, IData svcOutput, Set<String> keyset) {

		IDataCursor baseCursor = svcOutput.getCursor();
		IData requestHeaders = (IData) IDataUtil.get(baseCursor, REQUEST_HEADERS);
		if (requestHeaders != null) {
			IDataCursor cursor = requestHeaders.getCursor();
			// get schema of customFilterProcessor
			NSNode node = Namespace.current().getNode(CUSTOM_FILTER_SPEC);
			// extract input document from the customFilterSpec node
			NSField inputField = ((NSService) node).getSignature().getInput().getField(0);
			// get individual fields of input document that repressent header
			// fields which are defined by the user
			NSField[] fields = ((NSRecord) inputField).getFields();
			for (NSField field : fields) {
				String name = field.getDisplayName();
				// A field with no display name is treated like CustomHeaders and handled as the
				// array of extra headers.
				if (name == null || name.equals(CUSTOM_HEADERS)) {

					IData[] customHeaders = IDataUtil.getIDataArray(cursor, CUSTOM_HEADERS);
					String cName, cValue;
					// A name or value that is null skips that entry, so a header cannot be cleared
					// through CustomHeaders; the header is still dropped afterwards if its name
					// stays in keyset.
					for (IData customHeader : customHeaders == null ? new IData[0] : customHeaders) {
						cName = (String) IDataUtil.get(customHeader.getCursor(), CUSTOM_HEADER_KEY);
						cValue = (String) IDataUtil.get(customHeader.getCursor(), CUSTOM_HEADER_VALUE);
						if (cName == null || cValue == null)
							continue;
						// Clearing before adding replaces all earlier values of the header instead
						// of appending another one.
						internalRequestHeader.clearField(cName);
						keyset.remove(cName);
						internalRequestHeader.addField(cName, cValue);
					}
				} else {
					String value = (String) IDataUtil.get(cursor, name);
					if (value != null) {
						internalRequestHeader.clearField(name);
						keyset.remove(name);
						internalRequestHeader.addField(name, value);
					}
				}
			}
		}
		// Any original header the service did not return is removed, including every header when
		// requestHeaders is absent from the output.
		for (String key : keyset) {
			internalRequestHeader.clearField(key);
		}
	}
	
}
