/*
 * Scans an XML stream event by event with a StAX reader and passes each event to a list of
 * protectors. The constructor builds that list once, with one protector per XMLThreatLimit
 * constant, each set up with its configured limit. Every protector sees every event in list order,
 * and the final event is included. Reader errors come out as ThreatProtectorProcessingException.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.xml;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants.XMLThreatLimit;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtectionProcessor;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatProtectorProcessingException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLThreatProtectionFilterProcessorInternal implements ThreatProtectionProcessor {
	private List<ThreatProtector<XMLStreamReader>> protectors;
	
	/**
	 * Each XMLThreatLimit constant supplies its own creator function, which receives that
	 * constant's configured limit. Because the loop walks values(), the list order follows the
	 * enum's declaration order.
	 */
	public XMLThreatProtectionFilterProcessorInternal(ThreatProtectionConfig<XMLThreatLimit> config) {
		protectors = new ArrayList<>();
		for(XMLThreatLimit limit : XMLThreatLimit.values()){
			protectors.add(limit.creator.apply(config.getLimit(limit)));
		}
	}
	
	@Override
	public void process(InputStream is) throws ThreatDetectedRuntimeException{
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// untrusted payload: never resolve external entities, and expand no entity reference
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
	
		try {
			XMLStreamReader tokenizer = factory.createXMLStreamReader(is);
			// Each pass shows the current event to every protector before advancing, starting with
			// START_DOCUMENT. The last event, END_DOCUMENT, is reached only through next(), and
			// after it hasNext() turns false. The inner check therefore delivers that event once,
			// or the loop would exit without any protector seeing it.
			while(tokenizer.hasNext()){
				protectors.forEach(p -> p.consume(tokenizer));
				tokenizer.next();
				if(!tokenizer.hasNext()){
					protectors.forEach(p -> p.consume(tokenizer));
				}
			}
		} catch (XMLStreamException e) {
			// Malformed input is rethrown wrapped, so callers receive a protector-processing
			// failure rather than the checked StAX exception.
			throw new ThreatProtectorProcessingException(e);
		}
	}
	
}
