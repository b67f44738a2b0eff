package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides utils for  managing SAML issuer entries.
 *
 */
public class SAMLIssuerUtil {
	
	/**
	 * Full path to configuration file of SAML Issuers
	 */
	private static String configFile = null;
	
	/**
	 * Registry of configured issuers
	 */
	private static IDataRegistry issuers = null;
	
	static {
		configFile = Server.getConfDir().getAbsolutePath() + File.separator + "security" +
				File.separator + "saml" + File.separator + "trusted_saml_issuers.cnf";
		init();
	}

	/**
	 * Initializes the SAML Issuer util.
	 */
	public static void init() {
		init( configFile );
	}
	
	/**
	 * Initializes the SAML Issuer util.
	 */
	public static void init( String configFileName ) {
		issuers = new IDataRegistry( configFileName, new IDataXMLCoder() );
	}

	/**
	 * Retrieves all configured SAML issuers stored on the system.
	 * 
	 * @return an IData of SAMLIssuer objects
	 */
	public static IData getSAMLIssuers() {
		IData out = IDataFactory.create();
		IDataUtil.merge( issuers, out );
		return out;
	}
	
	/**
	 * Adds a SAML issuer object to the current configuration. An issuer with the same name is
	 * replaced; if the issuer was renamed, the entry under the old name is removed.
	 * 
	 * @param issuer a SAML issuer object
	 */
	public static void addIssuer( IData issuer ) {
		IDataCursor cursor = issuer.getCursor();
		String oldIssuerName = IDataUtil.getString( cursor, "oldIssuerName" );
		String issuerName = IDataUtil.getString( cursor, "IssuerName" );

		if( oldIssuerName != null && !oldIssuerName.equals( issuerName )) {
			deleteIssuer( oldIssuerName );
		}
		cursor.destroy();
		issuers.putWithWrite( issuerName, getIssuerFields( issuer ) );
	}
	
	/**
	 * Constructs a new IData containing fields required for a SAML issuer
	 * 
	 * @param pipeline the pipeline containing SAML issuer fields
	 * 
	 * @return new IData containing only fields needed for a SAML issuer
	 */
	private static IData getIssuerFields( IData pipeline ) {
		IData issuer = IDataFactory.create();
		IDataCursor idc = pipeline.getCursor();
		IDataCursor idc2 = issuer.getCursor();
		
		idc2.insertAfter( "IssuerName", IDataUtil.getString( idc, "IssuerName" ) );
		idc2.insertAfter( "TruststoreAlias", IDataUtil.getString( idc, "TruststoreAlias" ) );
		idc2.insertAfter( "CertAlias", IDataUtil.getString( idc, "CertAlias" ) );
		idc2.insertAfter( "ClockSkew", IDataUtil.getInt( idc, "ClockSkew", 0 ) );
		
		idc.destroy();
		idc2.destroy();
		return issuer;
	}

	/**
	 * Removes a registered SAML issuer from the server
	 * 
	 * @param issuerName the name of the SAML issuer to be removed
	 */
	public static void deleteIssuer( String issuerName ) {
		issuers.removeWithWrite(issuerName);
	}

	/**
	 * Retrieves a single SAMLIssuer instance by looking it up by the name
	 *  
	 * @param issuerName the name of the SAML issuer to be retrieved
	 * @return a single SAMLIssuer instance
	 */ 
	public static SAMLIssuer getSAMLIssuer(String issuerName) {	
		IData data = (IData)issuers.get(issuerName);
		if( data != null ) {
			return new SAMLIssuer( data );
		} else return null;
	}
	
	/**
	 * Method used for testing purposes
	 */
	public static void createTestData() {

		SAMLIssuer issuer = new SAMLIssuer( "SAMPLE STS", "sts_truststore", "sts", 0 );
		addIssuer(issuer.getIData());

		issuer = new SAMLIssuer( "ESB STS", "sts_truststore", "sts", 0 );
		addIssuer(issuer.getIData());

		issuer = new SAMLIssuer( "PicketLink STS", "sts_truststore", "sts", 0 );
		addIssuer(issuer.getIData());
		
		issuer = new SAMLIssuer( "Metro STS", "sts_truststore", "sts", 0 );
		addIssuer(issuer.getIData());
	}
	
	/**
	 * Gets all of the Trust Stores currently loaded into the Integration Server, together with
	 * the certificate aliases for the certificates loaded into those stores.
	 * 
	 * @return		an array of IData objects which contain a String trustStoreName field and a String[] 
	 * representing the trusted certificate aliases for that particular trust store.
	 * 
	 * @throws		Exception when the trust stores cannot be loaded or read
	 */
	public static IData[] getISTrustStoresAndAliases() throws Exception {
		List<IData> trustStores = new LinkedList<IData>();
		ISKeyStoreManager storeMgr = ISKeyStoreManager.getInstance();
		
		// need trust store info; load stores if needed
		if (!storeMgr.isStoresLoaded)
			storeMgr.loadAllStores();
		
		ISKeyStoresHelper ksHelper = ISKeyStoresHelper.getInstance();
		String[] allTrustStores = ksHelper.listTrustStoreNames();
		
		// loop through the trust stores
		IData data = null;
		IData tsdata = null;
		for (String storeName : allTrustStores) {
			// get the trust store info
			data = storeMgr.getTrustStoreAsIData(storeName);
			
			// reformat certificate alias info into a simple JSVT
			tsdata = IDataFactory.create();
			ValuesEmulator.put(tsdata, "trustStoreName", storeName);
			
			// grab the trusted certificate aliases, sorted
			String[] certAliases = (String []) ValuesEmulator.get(data, "certficateAliases");
			Arrays.sort(certAliases, 0, certAliases.length);
			ValuesEmulator.put(tsdata, "certAliases", certAliases);
			
			// save the trust store data as a trust store entry
			trustStores.add(tsdata);
		}
		
		return trustStores.toArray(new IData[trustStores.size()]);
	}

	public static void main(String[] args) {
		createTestData();
	}

}
