package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

/**
 * Kind of server an asset is deployed on. Each value names its classification concept in the registry.
 */
public enum ServerType {
	IS_INSTANCE("IS Instance"),
	IS_CLUSTER("IS Cluster");

	private final String _conceptName;

	private ServerType(String conceptName) {
		_conceptName = conceptName;
	}

	/**
	 * @return the registry concept of this value
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_conceptName);
	}
}
