/*
 * Supplies English display labels for license fields and licensed feature names through the
 * standard ResourceBundle lookup. Each public constant is a lookup key, and the contents table
 * pairs each key with its label, so a caller passes a constant to getString and gets the label
 * back. ListResourceBundle calls getContents to build its key map. Adding a label therefore needs
 * both a constant and a matching row in contents; a key without a row raises
 * MissingResourceException on lookup.
 */
package com.wm.app.b2b.server.lic.resources;

import java.util.ListResourceBundle;

/**
 * Because the class extends ListResourceBundle, ResourceBundle.getBundle can load it by its fully
 * qualified name, and a locale variant would be found by appending a locale suffix to that name.
 */
public class LicBundle extends ListResourceBundle {

	/**
	 * Lookup matches the constant's string value exactly and case-sensitively against the first
	 * column of contents; the constant's name plays no part, so SERIALNUMNER is looked up by the
	 * string SerialNumber.
	 */
	public static final String SALESINFO = "SalesInfo";
	public static final String SERIALNUMNER = "SerialNumber";

	public static final String LICENSEKEY = "LicenseKey";

	public static final String CUSTOMERID = "CustomerID";
	public static final String CUSTOMERNAME = "CustomerName";
	public static final String PARTNERID = "PartnerID";
	public static final String PARTNERNAME = "PartnerName";

	public static final String CONTRACTDETAILS = "ContractDetails";
	public static final String CONTRACTPOSNUMBER = "ContractPosNumber";
	public static final String AUTOCALLHOME = "AutoCallHome";

	public static final String PRODUCTINFO = "ProductInfo";
	public static final String OS = "OS";
	public static final String PRODUCTID = "ProductID";
	public static final String PRODUCTNAME = "ProductName";
	public static final String USAGE = "Usage";

	public static final String LICENSETYPEDETAILS = "LicenseTypeDetails";
	public static final String RENEWALDATE = "RenewalDate";
	public static final String HIGHERLEVPOSNR = "HigherLevPosNr";
	public static final String HIGHERLEVELPRODCODE = "HigherLevProdCode";
	public static final String HIGHERLEVPRODNAME = "HigherLevProdName";

	/**
	 * This key and TRADINGNETWORKS are the only keys that contain a space, so code that builds
	 * keys from other identifiers must keep that space for the lookup to succeed.
	 */
	public static final String INTEGRATIONSERVER = "Integration Server";
	public static final String CLUSTERING = "Clustering";
	/**
	 * Labels can't be derived from keys: PubSub maps to Publish / Subscribe and ART to Adapter
	 * Runtime.
	 */
	public static final String PUBSUB = "PubSub";
	public static final String ART = "ART";
	public static final String REMOTEINVOKE = "RemoteInvoke";
	public static final String GUARANTEEDDELIVERY = "GuaranteedDelivery";
	public static final String SECURITYAUDITING = "SecurityAuditing";
	public static final String ENTERPRISEGATEWAY = "EnterpriseGateway";
	public static final String DISTRIBUTEDCACHE = "DistributedCache";
	public static final String MICROSERVICES = "Microservices";
	public static final String APIGATEWAY = "APIGateway";
	public static final String ADMINISTRATION_BASIC = "AdministrationBasic";
	public static final String ADMINISTRATION_EXTENDED_SETTINGS = "AdministrationExtendedSettings";
	public static final String SERVICE_MANAGEMENT = "ServiceManagement";
	public static final String POLICY_MANAGEMENT_THREAT_PROTECTION = "PolicyManagementThreatProtection";
	public static final String POLICY_MANAGEMENT_GATEWAY = "PolicyManagementGateway";
	public static final String APPLICATION_MANAGEMENT = "ApplicationManagement";
	public static final String ANALYTICS_BASIC = "AnalyticsBasic";
	public static final String ANALYTICS_ADVANCED = "AnalyticsAdvanced";

	public static final String GATEWAY_CLUSTERING = "GatewayClustering";
	/**
	 * Each key has one row in contents. If a key were repeated, the later row would replace the
	 * earlier label when ListResourceBundle fills its map.
	 */
	public static final String HA = "HA";
	
	public static final String STAGING = "Staging";
	public static final String MULTI_TENANCY = "Multitenancy";
	
	public static final String LICENSEINFO = "LicenseInfo";
	public static final String PRICEUNIT = "PriceUnit";
	public static final String PRICEQUANTITY = "PriceQuantity";
	public static final String TYPEOFINSTALLATION = "TypeOfInstallation";
	public static final String LICENSETYPE = "LicenseType";
	public static final String EXTENDEDRIGHTS = "ExtendedRights";
	public static final String LICENSEVERSION = "LicenseVersion";
	public static final String METERING = "Metering";
	public static final String TRADINGNETWORKS = "Trading Networks";
	public static final String MAXPARTNERS = "MaxPartners";

	public static final String PRODUCTCODE = "ProductCode";
	public static final String PRODUCTVERSION = "ProductVersion";
	public static final String EXPIRATIONDATE = "ExpirationDate";
	public static final String CONCURRENTSESSIONS = "ConcurrentSessions";

	// Overridden from ListResourceBundle.
	protected Object[][] getContents() {
		// Returns the single static table rather than a copy. ListResourceBundle reads it on the
		// first lookup and keeps its own map, so changes to the array after that first lookup
		// don't show in getString results.
		return contents;
	}

	// Array that has the resource strings.
	static final Object[][] contents = {

			{ SALESINFO, "Sales Information" }, { SERIALNUMNER, "Serial Number" },

			{ LICENSEKEY, "License Key" },

			{ CUSTOMERID, "Customer ID" }, { CUSTOMERNAME, "Customer Name" }, { PARTNERID, "Partner ID" },
			{ PARTNERNAME, "Partner Name" },

			{ CONTRACTDETAILS, "Contract Detail" }, { CONTRACTPOSNUMBER, "Contract Pos. Number" },
			{ AUTOCALLHOME, "Auto Call Home" },

			{ PRODUCTINFO, "Product Information" }, { OS, "Operating System" }, { PRODUCTID, "Product ID" },
			{ PRODUCTNAME, "Product Name" }, { USAGE, "Usage" },

			{ LICENSETYPEDETAILS, "License Type Details" }, { RENEWALDATE, "Renewal Date" },
			{ HIGHERLEVPOSNR, "Higher level Pos. Nr." }, { HIGHERLEVELPRODCODE, "Higher level product code" },
			{ HIGHERLEVPRODNAME, "Higher level product Name" },

			{ INTEGRATIONSERVER, "Integration Server" }, { CLUSTERING, "Clustering" },
			{ PUBSUB, "Publish / Subscribe" }, { ART, "Adapter Runtime" }, { REMOTEINVOKE, "Remote Invoke" },
			{ GUARANTEEDDELIVERY, "Guaranteed Delivery" }, { SECURITYAUDITING, "Security Auditing" },
			{ ENTERPRISEGATEWAY, "Enterprise Gateway" }, { DISTRIBUTEDCACHE, "Distributed Cache" },
			{ MICROSERVICES, "Microservices" }, { APIGATEWAY, "API Gateway" },
			{ ADMINISTRATION_BASIC, "Administration - Basic" },
			{ ADMINISTRATION_EXTENDED_SETTINGS, "Administration - Extended Settings" },
			{ SERVICE_MANAGEMENT, "Service Management" },
			{ POLICY_MANAGEMENT_THREAT_PROTECTION, "Policy Management - Threat Protection" },
			{ POLICY_MANAGEMENT_GATEWAY, "Policy Management - Gateway" },
			{ APPLICATION_MANAGEMENT, "Application Management" }, { ANALYTICS_BASIC, "Analytics - Basic" },
			{ ANALYTICS_ADVANCED, "Analytics - Advanced" },

			{ GATEWAY_CLUSTERING, "Gateway - Clustering" }, { HA, "High Availability" }, { STAGING, "Staging" },
			{ MULTI_TENANCY, "Multi Tenancy" }, 

			{ LICENSEINFO, "License Information" }, { PRICEUNIT, "Price Unit" },
			{ PRICEQUANTITY, "Price Quantity" }, { TYPEOFINSTALLATION, "Type Of Installation" },
			{ LICENSETYPE, "License Type" }, { EXTENDEDRIGHTS, "Extended Rights" },
			{ LICENSEVERSION, "License Version" }, { METERING, "Metering" },
			{ TRADINGNETWORKS, "Trading Networks" }, { MAXPARTNERS, "Max Partners" },

			{ PRODUCTCODE, "Product Code" }, { PRODUCTVERSION, "Product Version" },
			{ EXPIRATIONDATE, "Expiration Date" }, { CONCURRENTSESSIONS, "Concurrent Sessions" } };
}
