/*
 * Bundles the issuer, subject, audience, signing-key, group, role and attribute inputs used to
 * issue a SAML assertion, plus a token lifetime in seconds. create fills one instance from an
 * IDataMap pipeline. It reads each value under a key equal to the field's name and passes it to
 * the matching setter. Roles and attributes arrive as arrays of IData records, and each record
 * becomes one map entry built from its key and value fields. The other members are plain getters
 * and setters with no validation.
 */
package com.zallador.is.auth.saml.issuer;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields are package-private, so classes in this package can read or write them directly without
 * going through the setters.
 */
public class SAMLAssertionParams {
	
	
	/**
     * This attribute holds the SAML issuerName
     *
     */
    String issuerName;
    
    
    /**
     * This attribute holds the SAML issuerNameQualifier
     *
     */
    String issuerNameQualifier;
    
    /**
     * This attribute holds the SAML subjectNameId
     *
     */
    String subjectNameId;
    
    /**
     * This attribute holds the SAML subjectNameQualifier
     *
     */
    String subjectNameQualifier;
    
    /**
     * This attribute holds the SAML authnSubjectLocality
     *
     */
    String authnSubjectLocality;
    
    
    /**
     * This attribute holds the SAML subjectConfirmationRecipient
     *
     */
    String subjectConfirmationRecipient;
    
    /**
     * This attribute holds the SAML audienceRestrictions
     *
     */
    String[] audienceRestrictions;
    
    /**
     * This attribute holds the SAML keystoreAlias
     *
     */
    String keystoreAlias;
    
    /**
     * This attribute holds the key alias of keystoreAlias
     *
     */
    String keyAlias;
    
    /**
     * This attribute holds the groups of samlAssertion
     *
     */
    String[] groups;
    
    /**
     * This attribute holds the roles of samlAssertion
     *
     */
    Map<String,String>roles;
    
    
    /**
     * This attribute holds the attributes of samlAssertion
     *
     */
    Map<String,String>attributes;
    
    /**
     * This attribute holds the token expiration value in seconds
     *
     */
    int tokenLifeInSeconds;

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getIssuerNameQualifier() {
		return issuerNameQualifier;
	}

	public void setIssuerNameQualifier(String issuerNameQualifier) {
		this.issuerNameQualifier = issuerNameQualifier;
	}

	public String getSubjectNameId() {
		return subjectNameId;
	}

	public void setSubjectNameId(String subjectNameId) {
		this.subjectNameId = subjectNameId;
	}

	public String getSubjectNameQualifier() {
		return subjectNameQualifier;
	}

	public void setSubjectNameQualifier(String subjectNameQualifier) {
		this.subjectNameQualifier = subjectNameQualifier;
	}

	public String getAuthnSubjectLocality() {
		return authnSubjectLocality;
	}

	public void setAuthnSubjectLocality(String authnSubjectLocality) {
		this.authnSubjectLocality = authnSubjectLocality;
	}

	public String getSubjectConfirmationRecipient() {
		return subjectConfirmationRecipient;
	}

	public void setSubjectConfirmationRecipient(String subjectConfirmationRecipient) {
		this.subjectConfirmationRecipient = subjectConfirmationRecipient;
	}

	public String[] getAudienceRestrictions() {
		return audienceRestrictions;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getAudienceRestrictions; setGroups behaves the same way.
	 */
	public void setAudienceRestrictions(String[] audienceRestrictions) {
		this.audienceRestrictions = audienceRestrictions;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String[] getGroups() {
		return groups;
	}

	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public Map<String, String> getRoles() {
		return roles;
	}

	/**
	 * Keeps the passed map reference; create always passes a freshly built HashMap, so params it
	 * builds never hold a null roles or attributes map.
	 */
	public void setRoles(Map<String, String> roles) {
		this.roles = roles;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns 0 when the value was never set, since the field is a primitive int.
	 */
	public int getTokenLifeInSeconds() {
		return tokenLifeInSeconds;
	}

	public void setTokenLifeInSeconds(int tokenLifeInSeconds) {
		this.tokenLifeInSeconds = tokenLifeInSeconds;
	}
	

    /**
     * Whatever the IDataMap getter returns for an absent key is passed to the setter unchecked;
     * this method does no validation of its own.
     */
    public static SAMLAssertionParams create(IDataMap pipe) {
        		
    	SAMLAssertionParams samlParams = new SAMLAssertionParams();
        samlParams.setIssuerName(pipe.getAsString("issuerName"));
        samlParams.setIssuerNameQualifier(pipe.getAsString("issuerNameQualifier"));
        
        samlParams.setTokenLifeInSeconds(pipe.getAsInteger("tokenLifeInSeconds"));
        
        samlParams.setSubjectNameId(pipe.getAsString("subjectNameId"));
        samlParams.setSubjectNameQualifier(pipe.getAsString("subjectNameQualifier"));
        samlParams.setAuthnSubjectLocality(pipe.getAsString("authnSubjectLocality"));
        
        samlParams.setSubjectConfirmationRecipient(pipe.getAsString("subjectConfirmationRecipient"));
        // Audiences and groups are string arrays taken straight from the pipeline; this method
        // does not copy them.
        samlParams.setAudienceRestrictions(pipe.getAsStringArray("audienceRestrictions"));
        samlParams.setKeystoreAlias(pipe.getAsString("keystoreAlias"));        
        samlParams.setKeyAlias(pipe.getAsString("keyAlias"));
        samlParams.setGroups(pipe.getAsStringArray("groups"));
        
        HashMap<String, String> attributes = new HashMap<String, String>();        
        IData attribs[] = pipe.getAsIDataArray("attributes");
        
        // A null or empty attributes array leaves the map empty rather than null.
        if(attribs != null && attribs.length > 0) {
        
	        for(IData data : attribs) {
	        	IDataMap attrib = new IDataMap(data);
	        	// Each record adds one entry from its key and value fields; a repeated key keeps
	        	// the later record's value, e.g. records (dept, A) then (dept, B) leave dept
	        	// mapped to B.
	        	attributes.put(attrib.getAsString("key"), attrib.getAsString("value"));
	        }
        }
         	        
        samlParams.setAttributes(attributes);       
                      
        // Roles follow the same key/value record rule as attributes: an empty map on missing or
        // empty input, and the last record wins on a duplicate key.
        HashMap<String, String> roles = new HashMap<String, String>();
        IData rolesData[] = pipe.getAsIDataArray("roles");
        
        if(rolesData != null && rolesData.length > 0) {
        
	        for(IData data : rolesData) {
	        	IDataMap role = new IDataMap(data);
	        	roles.put(role.getAsString("key"), role.getAsString("value"));
	        }
        }
        
        samlParams.setRoles(roles);
        
        
		return samlParams;
    	
	}

}
