package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

/**
 * The product an asset belongs to. Each value names its classification concept in the registry.
 */
public enum ProductType {
	WEBMETHODS_INTEGRATION_SERVER("Integration Server"),
	WEBMETHODS_BPM("Business Process Management"),
	WEBMETHODS_TRADING_NETWORKS("Trading Networks");

	private final String _conceptName;

	private ProductType(String conceptName) {
		_conceptName = conceptName;
	}

	/**
	 * @return the registry concept of this value
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_conceptName);
	}
}
