package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

/**
 * Publication state of an asset. Each value names its classification concept in the registry.
 */
public enum PublishType {
	PUBLISHED("Published");

	private final String _conceptName;

	private PublishType(String conceptName) {
		_conceptName = conceptName;
	}

	/**
	 * @return the registry concept of this value
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_conceptName);
	}
}
