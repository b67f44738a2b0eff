package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * PropertyConfig is an entity class, which represents a property of a runtime
 * component
 */
public class PropertyConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String VALUE_NONE = "none";
	public static final String VALUE_TRUE = Boolean.TRUE.toString();
	public static final String VALUE_FALSE = Boolean.FALSE.toString();
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_BOOLEAN = "boolean";
	
	protected String displayName;
	protected String name;
	protected List<String> values;
	protected boolean isSecure;
	protected boolean isDynamic = true;
	protected String dataType;      
	protected String dynamicVariableKey;	
	

	/**
	 * Each value passes through DeployerUtils.resolveEnvValue before it is stored.
	 */
	public PropertyConfig(String name, String value) {
		this.name = name;
		values = new ArrayList<String>();
		values.add(DeployerUtils.resolveEnvValue(value));
	}

	public PropertyConfig(String name, String value, String displayName) {
		this(name, value);
		this.displayName = displayName;
	}

	public PropertyConfig(String name, List<String> values, String displayName) {
		this.name = name;
		// Builds a new list from the resolved entries, so later changes to the caller's list don't
		// reach this property.
		this.values = values.stream().map(DeployerUtils::resolveEnvValue).collect(Collectors.toList());
		this.displayName = displayName;
	}

	public PropertyConfig(String name, String value, String displayName, boolean isDynamic) {
		this(name, value, displayName);
		this.isDynamic = isDynamic;
	}

	public PropertyConfig(String name, List<String> values, String displayName, boolean isDynamic) {
		this(name, values, displayName);
		this.isDynamic = isDynamic;
	}

	/**
	 * Reads name, displayName, value, isSecure and data_type from the element; isDynamic keeps its
	 * field default of true.
	 */
	public PropertyConfig(Element elem) {
		fromXML(elem);
	}

	/**
	 * Get name for this property
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name for this property
	 * 
	 * @param name
	 *            - the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the first value of this property
	 */
	public String getValue() {
		// Throws IndexOutOfBoundsException when the list is empty, which the list constructor and
		// setValue(List) allow.
		return values.get(0);
	}

	/**
	 * Set value
	 * 
	 * Note: This will clear any existing values
	 */
	public void setValue(String value) {
		// In setter method, reset values & create new List
		values = new ArrayList<>();
		values.add(DeployerUtils.resolveEnvValue(value));
	}

	/**
	 * Set values
	 * 
	 * Note: This will clear any existing values
	 */
	public void setValue(List<String> values) {
		// In setter method, reset values & create new List
		this.values = values.stream().map(DeployerUtils::resolveEnvValue).collect(Collectors.toList());
	}

	/**
	 * @return displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the dynamicVariableKey or name if no dynamicVariableKey
	 * specified
	 */
	public String getDynamicVariableKey() {
		// Falls back to the property name, so the key is never null unless the name is.
		return dynamicVariableKey != null ? dynamicVariableKey : getName();
	}

	
	/**
	 * @param key
	 */
	public void setDynamicVariableKey(String key) {
		this.dynamicVariableKey = key;
	}

	/**
	 * Returns a boolean hint, indicating if this property holds sensitive data
	 * Sensitive data gets encrypted in the XML representation
	 */
	public boolean isSecure() {
		return isSecure;
	}

	/**
	 * Sets a boolean hint, indicating if this property holds sensitive data
	 * Sensitive data gets encrypted in the XML representation
	 */
	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	/**
	 * Encrypts the value of this property using CipherUtil
	 * 
	 * @return Encrypted data
	 */
	public String encryptData() {
		return encryptData(getValue());
	}

	/**
	 * Decrypts the value of this property using CipherUtil
	 * 
	 * @return Decrypted data
	 */
	public String decryptData() {
		return decryptData(getValue());
	}

	/**
	 * Encrypts data using CipherUtil
	 * 
	 * @return Encrypted data, or the plain data if encryption fails
	 */
	public String encryptData(String plainData) {
		try {
			// Encrypt data
			return CipherUtil.encrypt(plainData);
		} catch (Exception e) {
			// The failure is only printed; callers get the input back and can't tell it wasn't
			// encrypted.
			e.printStackTrace();
		}
		return plainData;
	}

	/**
	 * Decrypts data using CipherUtil
	 * 
	 * @return Decrypted data, or the given data if decryption fails
	 */
	public String decryptData(String secData) {
		try {
			// Decrypt data
			return CipherUtil.decrypt(secData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return secData;
	}

	/**
	 * Returns data type
	 * 
	 * @return Data type 
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Sets data type
	 * 
	 * @param dataType
	 *            - the data type to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns XML representation for this property
	 * 
	 * @param scaNS
	 *            - the scaNS to use
	 * @return XML element for this property
	 */
	public Element getXML(Namespace scaNS) {
		Element prop = new Element("property", scaNS);
		prop.setAttribute("name", getName());
		// Set displayName attribute only if it has a value in it
		if (displayName != null && displayName.trim().length() > 0) {
			prop.setAttribute("displayName", getDisplayName());
		}

		// Set isSecure attribute if property is secure
		if (isSecure) {
			prop.setAttribute("isSecure", "true");
		}

		// Only the text type is written out; boolean or any other data type is dropped from the
		// XML.
		if (TYPE_TEXT.equalsIgnoreCase(dataType)) {
			prop.setAttribute("data_type", TYPE_TEXT);
		}

		Element valueElem = new Element("value", scaNS);
		if (isSecure) {
			/*
			 * If property is marked as secure, then encrypted value should be
			 * returned
			 */
			try {
				// Unlike encryptData, which falls back to the plain text, a failure here is raised
				// so that a secure value is never written unencrypted.
				valueElem.addContent(CipherUtil.encrypt(getValue()));
			} catch (Exception e) {
				throw new IllegalStateException("Unable to encrypt the value of property " + getName(), e);
			}
		} else {
			valueElem.addContent(getValue());
		}
		prop.addContent(valueElem);

		return prop;
	}

	/**
	 * Initialize this property from the XML element
	 */
	public void fromXML(Element elem) {
		this.name = elem.getAttributeValue("name");
		this.displayName = elem.getAttributeValue("displayName");

		// The value child is looked up only in this fixed namespace, whatever namespace getXML was
		// given; a missing child throws NullPointerException here.
		Element valueElem = elem.getChild("value",
				Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		// setValue resolves environment references before any decryption, so a secure value is
		// resolved in its encrypted form.
		setValue(valueElem.getText());
		Attribute attribute = elem.getAttribute("isSecure");
		if (attribute != null) {
			try {
				isSecure = attribute.getBooleanValue();
			} catch (DataConversionException e) {
				// keep the current isSecure value
			}
			// Only decrypts when the isSecure attribute is present and reads as true; if
			// decryption fails, decryptData returns the stored text unchanged.
			if (isSecure) {
				// Decrypt the value if property is marked as secure
				setValue(decryptData(getValue()));
			}
		}

		Attribute dataTypeAttribute = elem.getAttribute("data_type");
		if (dataTypeAttribute != null) {
			dataType = dataTypeAttribute.getValue();
		}
	}

	@Override
	public int hashCode() {
		// Hashes only the first value, so two configs equal under equals, which compares the whole
		// list, still hash alike; an empty value list throws here.
		return (this.name + getValue()).hashCode();
	}

	/**
	 * do equality on name and values
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PropertyConfig) {
			PropertyConfig config = (PropertyConfig) obj;
			// Throws NullPointerException when this name is null, which happens after fromXML on
			// an element without a name attribute.
			return this.name.equals(config.name) && this.values.equals(config.values);
		}
		return false;
	}
}
