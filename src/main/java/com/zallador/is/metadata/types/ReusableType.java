package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

/**
 * Reuse state of an asset. Each value names its classification concept in the registry.
 */
public enum ReusableType {
	REUSABLE_ASSET("Reusable Asset");

	private final String _conceptName;

	private ReusableType(String conceptName) {
		_conceptName = conceptName;
	}

	/**
	 * @return the registry concept of this value
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_conceptName);
	}
}
