/*
 * Streams JSON through Jackson's tokenizer and, after each token, runs every protector against the
 * parser in list order; the first breach stops the scan. The protectors are built once in the
 * constructor, one per JSONThreatLimit constant in declaration order, so their counters and stacks
 * persist across process calls.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtectionProcessor;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatProtectorProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JSONThreatProtectionFilterProcessorInternal implements ThreatProtectionProcessor {
    private final List<ThreatProtector<JsonParser>> protectors = new ArrayList<>();

    public JSONThreatProtectionFilterProcessorInternal(ThreatProtectionConfig<EnterpriseGatewayConstants.JSONThreatLimit> config) {
        for (EnterpriseGatewayConstants.JSONThreatLimit limit : EnterpriseGatewayConstants.JSONThreatLimit.values()) {
            // Each creator gets its configured maximum, or -1 when none was set.
            protectors.add(limit.creator.apply(config.getLimit(limit)));
        }
    }

    @Override
    public void process(InputStream inputStream) throws ThreatDetectedRuntimeException {
        final JsonFactory jsonFactory = new JsonFactory();
        JsonParser tokenizer;
        try {
            tokenizer = jsonFactory.createParser(inputStream);
            // Protectors read the parser's current token, which nextToken has just advanced; null
            // marks the end of input.
            while (tokenizer.nextToken() != null) {
                protectors.forEach(x -> x.consume(tokenizer));
            }
        } catch (IOException e) {
            throw new ThreatProtectorProcessingException(e);
        }
    }
}
