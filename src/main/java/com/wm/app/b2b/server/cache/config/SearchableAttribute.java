package com.wm.app.b2b.server.cache.config;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * One search attribute of a searchable cache as the administration pages show and send it: its
 * name, whether a class or an expression extracts it, that class name or expression, the
 * extractor's properties and its position in the list.
 */
public class SearchableAttribute {

	static final String NAME = "attributeName";
	static final String TYPE = "extractorType";
	static final String EXTRACTOR = "extractor";
	static final String PROPERTIES = "properties";
	static final String INDEX = "index";

	private final String name;
	private final String type;
	private final String extractor;
	private final String properties;
	private final int index;

	public SearchableAttribute(String name, String type, String extractor, String properties, int index) {
		this.name = name;
		this.type = type;
		this.extractor = extractor;
		this.properties = properties;
		this.index = index;
	}

	public IData getIData() {
		return IDataFactory.create(new Object[][] {
			{ NAME, name },
			{ TYPE, type },
			{ EXTRACTOR, extractor },
			{ PROPERTIES, properties },
			{ INDEX, Integer.toString(index) } });
	}
}
