package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

/**
 * Whether a service interface consumes or provides a web service. Each value names its classification concept in the registry.
 */
public enum AspectType {
	CONSUMER("Consumer"),
	PROVIDER("Provider");

	private final String _conceptName;

	private AspectType(String conceptName) {
		_conceptName = conceptName;
	}

	/**
	 * @return the registry concept of this value
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_conceptName);
	}
}
