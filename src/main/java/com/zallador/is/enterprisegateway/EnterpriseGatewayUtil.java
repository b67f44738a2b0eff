/*
 * Static helpers for enterprise gateway filters. They check the license, format dates, match
 * resource paths, and handle a failed filter: the failure is written to the journal and, when
 * enabled, to the security audit log, an alert is queued, and an exception is thrown when the
 * owning rule's action is DENY. They also compare dotted version strings by operator, screen input
 * for characters each database treats specially, validate namespace names, custom filter services
 * and run-as users, and resolve the client address, optionally from X-Forwarded-For. The only
 * shared state is the compiled version pattern and message bundle, set once when the class loads.
 */
package com.zallador.is.enterprisegateway;

import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayCustomFilterException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnterpriseGatewayUtil {
	private static String versionRegEx = "(\\d)+|((\\d)+\\.(\\d)+)|((\\d)+\\.(\\d)+\\.(\\d)+)|((\\d)+\\.(\\d)+\\.(\\d)+\\.(\\d)+)";
	private static Pattern versionPattern = Pattern.compile(versionRegEx,Pattern.CASE_INSENSITIVE);
	private static final String CUSTOM_SVC_SPEC = "pub.security.enterpriseGateway:customFilterSpec";
	/**
	 * Message texts for the validation errors below are looked up here by keys such as "149.34"
	 * and filled with MessageFormatter arguments.
	 */
	private static ResourceBundle bundle = BundleUtil
			.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

	public static boolean isEnterpriseGatewayLicensed() {
		ISComponentInfo isComponentInfo = KeyInfo.getISComponentInfo();
		return isComponentInfo.isEnterpriseGatewayLicensed();
	}

	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe. The
	 * output uses the current invocation's locale: a four-digit year, month and day, 24-hour time,
	 * then the zone.
	 */
	public static String formatDate(Date date) {
		Locale loc = InvokeState.getCurrentLocale();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", loc);
		return formatter.format(date);
	}

	/**
	 * A blank resourcePath means the filter has no path restriction, so every resource matches. A
	 * compiled pattern must match the whole resource. Otherwise the comparison is case-insensitive
	 * equality, so "/Orders" matches "/orders".
	 */
	public static boolean isPatternMatches(String resource, String resourcePath, Pattern resourcePathPattern) {
		if (Strings.isBlank(resourcePath))
			return true;

		if (resourcePathPattern != null) {
			Matcher matcher = resourcePathPattern.matcher(resource);
			return matcher.matches();
		} else
			return resourcePath.equalsIgnoreCase(resource);
	}

	/**
	 * The shared alertConfig is cloned before this filter's name and message are set, so the
	 * request-level alert is not changed for later filters. If cloning or queuing throws, the
	 * error is logged and no alert is queued, but the DENY check still runs.
	 */
	public static void processError(EnterpriseGatewayFilter filter, String failureMessage,
			EnterpriseGatewayAlert alertConfig) throws EnterpriseGatewayException {
		JournalLogger.logError(5, 149,
				new Object[] { filter.getParentRule().getName(), filter.getName(), failureMessage });
		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog("ENTERPRISE GATEWAY", "313", "FAILURE",
					new Object[] { filter.getParentRule().getName(), filter.getName(), failureMessage,
							alertConfig.getReqIP(), alertConfig.getReqURL(), alertConfig.getReqTime() });
		}
		EnterpriseGatewayAlert filterAlert = alertConfig; //just to handle cloning exception, if cloning fails then use same alertConfig
		try {
			filterAlert =  (EnterpriseGatewayAlert) alertConfig.clone();
			filterAlert.setFailedFilterName(filter.getName());
			filterAlert.setFailedFilterMessage(failureMessage);
			EnterpriseGatewayAlertProcessor.getInstance().addAlert(filterAlert);
		}catch(Exception e) {
			Server.logError(e);
		}
		// Only a DENY action stops the request; under any other action the method returns normally
		// and the failure is only logged and alerted. Custom filters get their own exception
		// subtype, carrying the rule's error message, so callers can tell them apart.
		if ("DENY".equals(filter.getParentRule().getAction())) {
			if (filter instanceof CustomFilter) {
				throw new EnterpriseGatewayCustomFilterException(filter.getParentRule().getErrorMessage());
			} else {
				throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
			}
		}
	}
	
	/**
	 * Writes under the "ENTERPRISE GATEWAY" category only when security logging is enabled on the
	 * server; otherwise the call does nothing.
	 */
	public static void doSecurityLogging(String msgCode, String result, Object[] args) {
		if(AuditLogManager.isSecurityLogEnabled())
		{
			if(args!=null)
				AuditLogManager.securityLog("ENTERPRISE GATEWAY", msgCode, result, args);
			else
				AuditLogManager.securityLog("ENTERPRISE GATEWAY", msgCode, result,null);
				
		}
	}

	/**
	 * A zero-length file counts as missing, so callers handle an empty configuration file the same
	 * way as an absent one.
	 */
	public static boolean checkFileExistence(File configFile) {
		 return (configFile.exists() && configFile.length()!=0L);
	}

	/*
	 * More than 4 sub-versions is not allowed.
	 * 9.9 is same as 9.9.0.0 Sub-versions should be separated with special
	 * character "." Sub-versions should be numeric e.g., 8.1.1.1
	 */
	public static boolean isValidVersion(String version) {
		return versionPattern.matcher(version).matches();
	}

	
	
	/*
	 * Compares given two version based on provided operator if the provided two
	 * versions and operator is satisfied then it returns the ordinal of the
	 * matching enum constant (ex:Condition)
	 * 
	 * @param configuredVersion is the customer configured version whereas
	 * incomingVersion is the version of the incoming request
	 * 
	 * @param operation operator to compare two versions ( ==, >, >=, <, <= , != )
	 * 
	 * @return ordinal of enum Condition if comparison matches.
	 * ex : Condition.EQUALS, Condition.GREATER_THAN, Condition.LESS_THAN,
	 * Condition.NOT_EQUALS;
	 * else returns -1
	 */
	public static int compareVersions(String configuredVersion, String incomingVersion, String operation) {
		int noOfDotsInConfiguredVersion = countDots(configuredVersion);
		int noOfDotsInIncomingVersion  = countDots(incomingVersion);
		if( noOfDotsInConfiguredVersion < noOfDotsInIncomingVersion ) {
			configuredVersion = normalizeStr(configuredVersion, noOfDotsInConfiguredVersion, noOfDotsInIncomingVersion);
		} else if( noOfDotsInConfiguredVersion > noOfDotsInIncomingVersion) {
			incomingVersion = normalizeStr(incomingVersion, noOfDotsInIncomingVersion, noOfDotsInConfiguredVersion);
		}
		// Both sides are rebuilt from parsed integers, so leading zeros are dropped and "09.1"
		// equals "9.1".
		if(Condition.EQUALS.getCondition().equals(operation)) {
			configuredVersion = normailzeForEquality(configuredVersion);
			incomingVersion = normailzeForEquality(incomingVersion);
			if(configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			}
		} else if(Condition.GREATER_THAN.getCondition().equals(operation)) {
			if(isGreaterThan(configuredVersion, incomingVersion)) {
				return Condition.GREATER_THAN.ordinal();
			}
		} else if(Condition.LESS_THAN.getCondition().equals(operation)) {
			if(isLessThan(configuredVersion, incomingVersion)) {
				return Condition.LESS_THAN.ordinal();
			}
		} else if(Condition.GREATER_OR_EQUALS.getCondition().equals(operation)) {
			// This branch and the <= branch compare the padded strings as text. Only textually
			// identical versions return EQUALS; any other pair is settled by the part-by-part
			// numeric check.
			if(configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			} else if(isGreaterThan(configuredVersion, incomingVersion)) {
				return Condition.GREATER_THAN.ordinal();
			}
		} else if(Condition.LESS_OR_EQUALS.getCondition().equals(operation)) {
			if(configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			} else if(isLessThan(configuredVersion, incomingVersion)) {
				return Condition.LESS_THAN.ordinal();
			}
		} else if(Condition.NOT_EQUALS.getCondition().equals(operation)) {
			configuredVersion = normailzeForEquality(configuredVersion);
			incomingVersion = normailzeForEquality(incomingVersion);
			if(!configuredVersion.equals(incomingVersion)) {
				return Condition.NOT_EQUALS.ordinal();
			}
		}
		// Returned when the comparison does not hold or the operation string matches no Condition.
		return -1;
	}
	
	/**
	 * Scans parts left to right and decides at the first part that differs. It returns true when
	 * the incoming part is lower than the configured one, and false for equal versions. It relies
	 * on both strings having the same part count, which the padding in compareVersions ensures.
	 */
	private static boolean isLessThan(String configuredVersion, String incomingVersion) {
		// split configured version and covert into into integer array
		String[] configuredVersionList = configuredVersion.split("\\.");
		int configuredVersionLen = configuredVersionList.length;
		int[] configuredIntVersions = convertToIntArray(configuredVersionList, configuredVersionLen);
		String[] incomingVersionList = incomingVersion.split("\\.");
		int incomingVersionLen = incomingVersionList.length;
		int[] incomingIntVersions = convertToIntArray(incomingVersionList, incomingVersionLen);

		for (int i = 0; i < incomingVersionLen; i++) {
			if (configuredIntVersions[i] != incomingIntVersions[i]) {
				if (incomingIntVersions[i] < configuredIntVersions[i]) {
					return true;
				} else if(incomingIntVersions[i] > configuredIntVersions[i]) {
					return false;
				}
			}
		}
		return false;
	}
	
	private static boolean isGreaterThan(String configuredVersion, String incomingVersion) {

		// split configured version and covert into into integer array
		String[] configuredVersionList = configuredVersion.split("\\.");
		int configuredVersionLen = configuredVersionList.length;
		int[] configuredIntVersions = convertToIntArray(configuredVersionList, configuredVersionLen);

		// split the incoming request version and covert into integer array
		String[] incomingVersionList = incomingVersion.split("\\.");
		int incomingVersionLen = incomingVersionList.length;
		int[] incomingIntVersions = convertToIntArray(incomingVersionList, incomingVersionLen);
		
		for (int i = 0; i < incomingVersionLen; i++) {
			if (configuredIntVersions[i] != incomingIntVersions[i]) {
				if (incomingIntVersions[i] > configuredIntVersions[i]) {
					return true;
				} else if(incomingIntVersions[i] < configuredIntVersions[i]) {
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Parses each part and joins the parts again with dots, so "01.002" becomes "1.2". The number
	 * of parts stays the same.
	 */
	private static String normailzeForEquality(String versions) {
		// split configured version and covert into into integer array
		String[] versionList = versions.split("\\.");
		int versionLen = versionList.length;
		int[] intVersions = convertToIntArray(versionList, versionLen);

		String normalizedString = "";
		for (int i = 0; i < versionLen; i++) {
			normalizedString += intVersions[i];
			if(i != (versionLen-1)) {
				normalizedString += "."; 
			}
		}
		return normalizedString;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a part with non-digits, an empty part (as
	 * from "9..1") or a value outside the int range. Callers do not catch it, so it reaches the
	 * caller of compareVersions.
	 */
	private static int[] convertToIntArray(String[] strList, int size) {
		int[] intList = new int[size];
		for (int i = 0; i < size; i++) {
			intList[i] = Integer.parseInt(strList[i]);
		}
		return intList;
	}
	
	/**
	 * A null string counts as zero dots. Each search starts one character after the last dot
	 * found, so "1.2.3" gives 2.
	 */
	private static int countDots(String str) {
		int count = 0;
		if (str == null) {
			return count;
		}
		int index = -1;
		while (-1 != (index = str.indexOf(".", index + 1))) {
			count++;
		}
		return count;
	}
	
	/**
	 * Appends one ".0" for each missing dot. For example, "9" with from 0 and to 2 becomes
	 * "9.0.0". A null string is returned unchanged.
	 */
	private static String normalizeStr(String str, int from, int to) {
		if(str == null) {
			return str;
		}
		int len = to - from;
		for(int i=0; i<len;i++) {
			str += ".0";
		}
		return str;
	}

	/**
	 * @param input
	 * @return boolean return boolean value
	 * DB2: to match check for single quote(' ') and ';'
	 */
	public static boolean validateSqlInjectionforDB2(String input) {
		// Empty input passes. Otherwise the scan returns false at the first single quote or
		// semicolon.
		if (Strings.isEmpty(input))
		{
			return true;
		}
		
		for(int i = 0; i < input.length(); i++) {
			//\\\\	($0027)	single quote 
			if(input.charAt(i)=='\'')
			{
				return false;
			}
			//\\\\	(0x003B)	;
			if(input.charAt(i)==';')
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param input
	 * @return boolean return boolean value
	 * Oracle: to match check for single quote(' ')
	 */
	public static boolean validateSqlInjectionforOracle(String input) {
		
		// Empty input passes. Only the single quote is rejected for Oracle.
		if (Strings.isEmpty(input))
		{
			return true;
		}
		
		for(int i = 0; i < input.length(); i++) {
			//\\\\	($0027)	single quote
			if(input.charAt(i)==0x0027)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param input
	 * @return boolean return boolean value
	 * MySQL: to match check for following special characters
	 */
	public static boolean validateSqlInjectionforMySql(String input) {
		
		// Empty input passes. Each character listed below rejects the whole input as soon as it is
		// seen. The list includes whitespace controls and the LIKE wildcards "%" and "_", but an
		// ordinary space is allowed.
		if (Strings.isEmpty(input))
		{
			return true;
		}
		
		for(int i = 0; i < input.length(); i++) {
		
			char ch = input.charAt(i);
			
			//\\0	(0x0000)	An ASCII NUL (0x00) character.
			if(ch==0x0000) {
				return false;
			}
			
			//\b	(0x0008)	A backspace character.
			if(ch==0x0008) {
				return false;
			}
			
			//\t	(0x0009)	A tab character.

			if(ch==0x0009) {
				return false;
			}
			//\n	(0x000A)	A newline (linefeed) character.
			if(ch==0x000A) {
				return false;
			}
			//\r	(0x000D)	A carriage return character.	
			if(ch==0x000D) {
				return false;
			}
			//(0x0016)	A control character.
			if(ch==0x0016) {
				return false;
			}
			//\"	(0x0022)	A double quote (“"”) character.
			if(ch==0x0022) {
				return false;
			}
			//\%	(0x0025)	A “%” character
			if(ch==0x0025) {
				return false;
			}
			//\'	(0x0027)	A “'” character.
			if(ch==0x0027) {
				return false;
			}
			//\\	(0x005C)	A “\” character.
			if(ch==0x005C) {
				return false;
			}
			//\_	(0x005F)	A “_” character
			if(ch==0x005F) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * @param input
	 * @return boolean return boolean value
	 * SQL Server: to match check for following special characters
	 */
	public static boolean validateSqlInjectionforSqlServer(String input) {
		
		if (Strings.isEmpty(input))
		{
			return true;
		}
		
		int inputLength = input.length();
		for(int i = 0; i < inputLength; i++) {
		
			char ch = input.charAt(i);
			
			//\\\\	(0x003B)	;
			if(ch==0x003B)
			{
				return false;
			}
			//\\\\	($0027)	single quote
			if(ch==0x0027) {
				return false;
			}
			//\\\\	(single-line comment)	-- data data1--data2
			if(ch==0x002D){
				// The bound check stops a trailing character from reading past the end. So "a-b"
				// and a final "-" pass, while "a--b" fails.
				if( (i+1) < inputLength && (input.charAt(i+1) == 0x002D)) {
					return false;
				}
				
			}

			//\\\\	(multi-line comment start)	/*
			if(ch==0x002F){
				if( (i+1) < inputLength && (input.charAt(i+1) == 0x002A)) {
					return false;
				}
				
			}

			//\\\\	(multi-line comment end)	** data **/data1
			if(ch==0x002A){
				if( (i+1) < inputLength && (input.charAt(i+1) == 0x002F)) {
					return false;
				}
				
			}
			
		}
		
		return true;
	}

	/**
	 * @param input
	 * @return boolean return boolean value
	 * XML: to match check for following special characters
	 */
	public static boolean validateStandardSqlInjectionforXML(String input) {
		
		if (Strings.isEmpty(input))
		{
			return true;
		}
		
		// The input fails if a single quote, a "#" or the pair "--" appears anywhere; a single
		// hyphen is allowed.
		int quoteIndex = input.indexOf("'");
		int hashIndex = input.indexOf("#");
		int hyphenIndex = input.indexOf("--");
		
		if((quoteIndex != -1) || (hashIndex != -1) || (hyphenIndex != -1)) {
			return false;
		} else {
			return true;
		}
	}

	public static NSName createAndValidateNSName(String name) throws ValidationException {
        // NSName.validateName returns null for a valid name and error text otherwise. An invalid
        // name is reported with message "149.34" and never reaches NSName.create.
        String err = NSName.validateName(name);
        if (err != null) {
			String failureMessage=MessageFormatter.format(BundleUtil.getString(bundle, "149.34"), new Object[] { name });
            throw new ValidationException(failureMessage);
        } else {
            return NSName.create(name);
        }
    }

	public static void validateCustomService(String svcName) throws ValidationException {
		// Checks run in this order: a malformed name fails first, a missing or non-service node
		// gives "149.35", and a service without the custom filter specification gives "149.36".
		NSName svcNsName = createAndValidateNSName(svcName);
		NSNode svcNode = Namespace.current().getNode(svcNsName);
		if (svcNode != null && svcNode.getNodeTypeObj().equals(NSService.TYPE)) {
			NSService customFilterSvc = (NSService) svcNode;
			NSName customFilterSpec = NSName.create(CUSTOM_SVC_SPEC);
			if (!checkServiceSpec(customFilterSvc, customFilterSpec)) {
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.36"), new Object[] { svcNode.getNSName(), CUSTOM_SVC_SPEC });
				throw new ValidationException(failureMessage);
			}
		} else {
			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.35"), new Object[] { svcName });
			throw new ValidationException(failureMessage);
		}
	}

	/**
	 * Compares full names of the specifications; a service with no specification gives false.
	 */
	public static boolean checkServiceSpec(NSService svc, NSName spec) {
		boolean status = false;
		NSName specName = svc.getSpecification();
		if (specName != null && specName.getFullName().equals(spec.getFullName())) {
			status = true;
		}
		return status;
	}

	/**
	 * Permission needs all of the following: a non-empty user name, a user known to UserManager,
	 * that user enabled, and ACL invoke rights on the named service. If any of these fails, a
	 * ValidationException is thrown with message "149.37".
	 */
	public static void validateRunAsUser(String runAsUser, String serviceName) throws ValidationException {
		boolean isPermitted = false;

		if (runAsUser != null && runAsUser.length() > 0) {
			User user = UserManager.getUser(runAsUser);

			NSNode node = Namespace.current().getNode(serviceName);  // service name should have prefix ( like folder:ServiceName)
			if ((user != null) && (user.isEnabled()) && ACLManager.permitInvoke(user, (NSService) node) ) {
				isPermitted = true;
			}
		}
		if (!isPermitted) {
			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.37"), new Object[] { runAsUser, serviceName });
			throw new ValidationException(failureMessage);
		}
	}
	
	public static String getHostAddr(HTTPState httpState) {
		// Defaults to true, so X-Forwarded-For is ignored and the socket address is used unless
		// the server property is set to false.
		boolean ignoreXForwardedForHeader = Config.getBooleanProperty(true, "watt.server.enterprisegateway.ignoreXForwardedForHeader"); 
		return getHostAddr(httpState, ignoreXForwardedForHeader);
	}

	public static String getHostAddr(HTTPState httpState, boolean ignoreXForwardedForHeader) {
		if (!ignoreXForwardedForHeader) {
			// With the header honored, a missing or empty X-Forwarded-For header falls back to the
			// socket peer address.
			String xForwardedFor = httpState.getRequestHeader().getFieldValue("X-Forwarded-For");
			if ( Strings.isEmpty(xForwardedFor)) {
				return httpState.getHostAddr();
			}
			// Proxies append their addresses, so the first comma-separated entry is the original
			// client; "client, proxy1" yields "client". A header made only of commas splits into
			// an empty array and falls back to the socket address.
			String[] ips = xForwardedFor.split(",");
			if (ips != null && ips.length >= 1) {
				return ips[0].trim(); // taking first client ip if multiple ip address in X-Forwarded-For header are coming
			} else {
				return httpState.getHostAddr();
			}
		} else {
			return httpState.getHostAddr();
		}
	}
	
}
