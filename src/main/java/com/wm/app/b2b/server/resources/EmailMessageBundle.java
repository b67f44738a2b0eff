/*
 * Holds the English text of the server's notification emails. Each subject or body is stored under
 * a numeric string key from "9101" to "9134", and contents pairs each key with its pattern.
 * Patterns use numbered placeholders such as {0} and {1}, which the caller fills with values such
 * as a user name, a port or a day count. Some emails are split into separate header, per-item and
 * footer entries, so the caller builds one body from several lookups. The class also reports
 * product component "S" and facility 25 alongside the table.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 *
 * Resource bundle containing the text for email messages.
 *
 * Messages numbered from 9101 and up
 */
public class EmailMessageBundle extends B2BListResourceBundle {
	/**
	 * Each key is the decimal string of its number, so LOGIN_FAILURE_SUBJECT is "9101". The
	 * numbers run without gaps from 9101 to 9134. A new message needs an unused number, or two
	 * rows in contents would share one key.
	 */
	public static final String LOGIN_FAILURE_SUBJECT = String.valueOf(9101);
	public static final String LOGIN_FAILURE_BODY = String.valueOf(9102);
	/**
	 * The license-expiry subject takes the package name as {0} and the days left as {1}. For
	 * example, a package "Foo" with 7 days left gives "The license key for the package Foo will
	 * expire in 7 days".
	 */
	public static final String EXPIRE_PKGKEY_SUBJECT = String.valueOf(9103);
	public static final String EXPIRE_PKGKEY_BODY = String.valueOf(9104);
	/**
	 * In the server-key body, {0} appears three times and {1} once, so one value of {0} fills
	 * every one of those slots.
	 */
	public static final String EXPIRE_SVRKEY_SUBJECT = String.valueOf(9105);
	public static final String EXPIRE_SVRKEY_BODY = String.valueOf(9106);
	public static final String INVALID_SVRKEY_SUBJECT = String.valueOf(9107);
	public static final String INVALID_SVRKEY_BODY = String.valueOf(9108);

	/**
	 * The shutdown notice is a body with no subject key of its own.
	 */
	public static final String SVR_SHUTDOWN_BODY = String.valueOf(9109);
	
	/**
	 * The expired pair takes the date of the last master-password change as {0}, and the body also
	 * takes the configured expiry interval in days as {1}. The expires-soon pair takes only a day
	 * count as {0}.
	 */
	public static final String OPE_MASTER_EXPIRED_SUBJECT = String.valueOf(9110);
	public static final String OPE_MASTER_EXPIRED_BODY = String.valueOf(9111);
	public static final String OPE_MASTER_EXPIRES_SOON_SUBJECT = String.valueOf(9112);
	public static final String OPE_MASTER_EXPIRES_SOON_BODY = String.valueOf(9113);
	public static final String OPE_MASTER_FAILS_SANITY_SUBJECT = String.valueOf(9114);
	public static final String OPE_MASTER_FAILS_SANITY_BODY = String.valueOf(9115);
	
	/**
	 * The gateway alert is built from parts. The subject and header take the rule name as {0} and
	 * the server name as {1}, and the header also takes count, service type and action as {2} to
	 * {4}. Then come one or more per-alert blocks, each starting with "\nAlert {0}" and using {1}
	 * to {3} for client IP, URL and time. The footer comes last. The no-filter block has a blank
	 * line where the other blocks name the failed filter.
	 */
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT = String.valueOf(9116);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER = String.valueOf(9117);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER = String.valueOf(9118);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH = String.valueOf(9119);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT = String.valueOf(9120);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS = String.valueOf(9121);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER = String.valueOf(9122);
	public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP = String.valueOf(9123);
	
	
	/**
	 * The expiring-password body is a header, then one per-user line for each user, then a footer.
	 * Each per-user line starts with a newline, so appended lines give one user per line. The
	 * in-days form takes the user as {0} and the days as {1}, and the today form takes only {0}.
	 * In MessageFormat syntax the doubled quotes around {0} print as one single quote and leave
	 * the placeholder active.
	 */
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_SUBJECT =
			String.valueOf(9124);
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_HEADER =
			String.valueOf(9125);
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_IN_DAYS =
			String.valueOf(9126);
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_TODAY =
			String.valueOf(9127);
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_FOOTER =
			String.valueOf(9128);

	/**
	 * The expired-password body takes the affected users as the single value {0}.
	 */
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_SUBJECT =
			String.valueOf(9129);
	public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_BODY =
			String.valueOf(9130);

	/**
	 * The default-password pairs take no placeholders.
	 */
	public static final String OPE_MASTER_PASSWORD_DEFAULT_SUBJECT =
			String.valueOf(9131);
	public static final String OPE_MASTER_PASSWORD_DEFAULT_BODY =
			String.valueOf(9132);
	
	public static final String ADMIN_PASSWORD_DEFAULT_SUBJECT =
			String.valueOf(9133);
	public static final String ADMIN_PASSWORD_DEFAULT_BODY =
			String.valueOf(9134);
	
    /**
     * Returns the constant "S", the same value the messaging bundle returns.
     */
    public String getProdComponent() {
        return "S";
    }
    
    /**
     * the facility code
     *
     */
    public int getFacility() {
        // Facility 25 sets these email texts apart from other bundles, such as the messaging
        // bundle that uses 168.
        return 25;
    }
    
    /**
     * Returns the shared static table itself, so any change a caller makes to a row is seen by
     * every later lookup.
     */
    public Object[][] getContents(){
    	return contents;
    }
    
    /**
     * Each row is a two-element array of key and pattern. Keys come from the constants above, and
     * the patterns hold literal newlines that give the email its line breaks.
     */
    static final Object[][] contents = {
		{LOGIN_FAILURE_SUBJECT, "Excessive Login Failures"},
		{LOGIN_FAILURE_BODY, "The Integration Server has detected excessive login \n" +
		                     "failures for user {0} on port {1}.  See the server log file for details."},
		{EXPIRE_PKGKEY_SUBJECT, "The license key for the package {0} will expire in {1} days"},
		{EXPIRE_PKGKEY_BODY, "The Package will not run without a valid license key.\n" +
		                     "Please contact Software AG for a new license key."},
		{EXPIRE_SVRKEY_SUBJECT, "{0} license key expires in {1} days"},
		{EXPIRE_SVRKEY_BODY, "Your {0} license key will expire in about {1} days.\n" +
		                     "The {0} will not run without a valid license key.\n" +
		                     "Please contact Software AG for a new license key."},
		{INVALID_SVRKEY_SUBJECT, "Integration Server has no valid license key"},
		{INVALID_SVRKEY_BODY, "The server will shutdown in 30 minutes unless a license key is provided."},
		{SVR_SHUTDOWN_BODY, "The server has shut down."},
		{OPE_MASTER_EXPIRED_SUBJECT, "Master password was last changed on {0}"},
		{OPE_MASTER_EXPIRED_BODY, "Your master password for outbound password encryption was last changed on {0}.\n" +
		                          "The master password is configured to expire after {1} days, and has now done so.\n" +
                                 "Please change either the master password or the expiration interval."},
		{OPE_MASTER_EXPIRES_SOON_SUBJECT, "Master password expires in {0} days"},
		{OPE_MASTER_EXPIRES_SOON_BODY, "Your master password for outbound password encryption will expire in about {0} days.\n" +
                                     "Please change either the master password or the expiration interval."},
		{OPE_MASTER_FAILS_SANITY_SUBJECT, "Master password failed a sanity check"},
		{OPE_MASTER_FAILS_SANITY_BODY, "The sanity check for the master password for outbound password encryption has failed.\n" +
                                    "Further attempts to decrypt outbound passwords with this master can also be expected\n" +
                                    "to fail.  This failure might indicate corruption of a stored master or that an\n" +
                                    "invalid master password value was supplied during Integration Server startup."},
		{ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT,
		    "Rule Violation Alert: Enterprise Gateway Rule \"{0}\" on Integration Server \"{1}\""},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER,
                      "\nA rule violation occurred for Enterprise Gateway rule \"{0}\" on Integration Server \"{1}\".\n" +
                      " Alert Summary:\n" +
                      "         Count: {2}\n" + 
                      "  Service Type: {3}\n" +
                      "        Action: {4}\n"}, 
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER,
            "\nFor details about the rule violation, see the Integration Server server log file."},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT,
            "\nAlert {0}\n" +
            "    Message Size Limit filter failed.\n" +
            "    Client IP Address: {1}\n" +
            "    Request URL      : {2}\n" +
            "    Date & Time      : {3}\n"},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH,
            "\nAlert {0}\n" +
            "    OAuth Credentials filter failed.\n" +
            "    Client IP Address: {1}\n" +
            "    Request URL      : {2}\n" +
            "    Date & Time      : {3}\n"},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS,
            "\nAlert {0}\n" +
            "    Denial of Service Protection filter failed.\n" +
            "    Client IP Address: {1}\n" +
            "    Request URL      : {2}\n" +
            "    Date & Time      : {3}\n"},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER,
            "\nAlert {0}\n" +
            "    \n" +
            "    Client IP Address: {1}\n" +
            "    Request URL      : {2}\n" +
            "    Date & Time      : {3}\n"},
        {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP,
            "\nAlert {0}\n" +
            "    Mobile Application filter failed.\n" +
            "    Client IP Address: {1}\n" +
            "    Request URL      : {2}\n" +
            "    Date & Time      : {3}\n"},
		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_SUBJECT,
			"Password Expiry Notification"},
		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_HEADER,
			"Passwords of the following users will expire soon:"},
            		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_IN_DAYS,
			"\n - Password of user ''{0}'' will expire in {1} day(s)."},
            		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_TODAY,
			"\n - Password of user ''{0}'' will expire today."},
		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_FOOTER,
			"\n To continue using Integration Server, change the password of above user(s) before it expires."},

		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_SUBJECT,
			"Password Expired"},
		{PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_BODY,
			"Password has expired for user(s): {0}.\nTo continue using Integration Server, change the expired passwords or the expiration interval."},
            	{OPE_MASTER_PASSWORD_DEFAULT_SUBJECT, "Default outbound master password is in use"},
            	{OPE_MASTER_PASSWORD_DEFAULT_BODY, "It is highly recommended to change the outbound master password."},
            	{ADMIN_PASSWORD_DEFAULT_SUBJECT, "Default Administrator password is in use"},
            	{ADMIN_PASSWORD_DEFAULT_BODY, "It is highly recommended to change the Administrator password."}
  };
}
