/*
 * Screens XML request bodies for threats when the request's Content-Type appears among the
 * filter's configured applicable content types. A single instance, built at class initialization,
 * handles all requests. Each call constructs a new internal XML processor from the filter's
 * threat-protection configuration and runs it over the cloned input stream. A threat or an I/O
 * error is turned into a filter error through processError with the exception's message.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.XMLThreatProtectionFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.zallador.is.enterprisegateway.processors.threatprotection.ContentTypeMatcher;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.zallador.is.enterprisegateway.processors.threatprotection.xml.XMLThreatProtectionFilterProcessorInternal;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import java.io.IOException;

/**
 * Filter processor which manages XMLThreatProtection filter
 */

public class XMLThreatProtectionFilterProcessor implements EnterpriseGatewayFilterProcessor {

	/**
	 * Eager static creation makes getInstance a plain read with no synchronization needed.
	 */
	private static XMLThreatProtectionFilterProcessor instance = new XMLThreatProtectionFilterProcessor();

	private XMLThreatProtectionFilterProcessor() {

	}

	public static XMLThreatProtectionFilterProcessor getInstance() {
		return instance;
	}
	
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4, 149, new Object[] { filter.getName() });
		}
		// Only XML threat-protection filters cast successfully; any other filter type fails here
		// with ClassCastException.
		XMLThreatProtectionFilter typedFilter = (XMLThreatProtectionFilter) filter;
		HttpHeader requestHeader = httpState.getReqHdr();
		String contentType = requestHeader.getFieldValue("Content-Type");
		// Non-matching Content-Type values skip inspection entirely, and the request is let
		// through by this filter.
		if (ContentTypeMatcher.matches(contentType, typedFilter.getThreatProtectionConfig().getApplicableContentTypes())) {
			try {
				// Each request gets its own internal processor, so no parsing state carries over
				// between calls.
				XMLThreatProtectionFilterProcessorInternal processorInternal = new XMLThreatProtectionFilterProcessorInternal(
						typedFilter.getThreatProtectionConfig());
				processorInternal.process(httpState.getInStream().getClonedStream(-1));
			} catch (ThreatDetectedRuntimeException | IOException e) {
				// The exception's message becomes the failure text. Exceptions other than these
				// two types are not caught here.
				EnterpriseGatewayUtil.processError(typedFilter, e.getMessage(), alertConfig);
			}
		}
	}

}
