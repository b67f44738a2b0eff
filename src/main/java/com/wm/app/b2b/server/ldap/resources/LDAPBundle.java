/*
 * Supplies the localized message table for LDAP user-manager logging and configuration feedback,
 * as a list resource bundle that reports facility 2 and product component "S". The int constants
 * name log messages whose text is stored under keys "2.<value>" in contents. The String constants
 * are themselves keys of unprefixed entries used for short labels and error text. getContents
 * hands the whole table to the base bundle.
 */
package com.wm.app.b2b.server.ldap.resources;

import com.wm.util.B2BListResourceBundle;

public class LDAPBundle extends B2BListResourceBundle
{
  /**
   * Each int value here matches an entry keyed "2." plus that value in contents. For example,
   * CS_TIMEOUT 8 pairs with "2.8". The value 12 has neither a constant nor an entry.
   */
  public static final int DEBUG = 0;
  public static final int LUM_INITIALIZE = 1;
  public static final int LUM_LOAD_ERR = 2;
  public static final int LUM_SAVE_ERR = 3;
  public static final int LUM_SHUTDOWN = 4;
  public static final int LUM_NOCS = 5;
  public static final int CS_LOOKUP_NE = 6;
  public static final int CS_AMBIG = 7;
  public static final int CS_TIMEOUT = 8;
  public static final int CS_NOCONTEXT = 9;
  public static final int CS_QUERY_NE = 10;
  public static final int CS_BIND_FAILED = 11;
  public static final int CS_NO_GATTR = 13;
  public static final int CS_GQUERY_NE = 14;
  public static final int CS_NOLUM = 15;
  public static final int CS_NOACL = 16;
  public static final int CS_GETPW = 17;
  public static final int CS_STOPW = 18;
  public static final int CS_DELPW = 19;
  public static final int LU_NOLUM = 20;
  public static final int LU_MNOLUM = 21;
  public static final int PC_CONNECT_NE = 22;
  public static final int PC_INIT_NE = 23;
  public static final int PC_CLOSE_NE = 24;
  public static final int LDAP_UNAVAIL = 25;
  /**
   * String constants are the literal keys of entries without the facility prefix. So
   * LDAP_NO_ACLGRP "25" selects "No ACL specified." and does not clash with LDAP_UNAVAIL, whose
   * text is under "2.25".
   */
  public static final String LDAP_NO_ACLGRP = "25";
  public static final String LDAP_NO_MAPPINGS = "26";
  public static final String LDAP_NO_FILTER = "27";
  public static final String LDAP_NO_GNATTR = "28";
  public static final int UPG_START = 29;
  public static final int UPG_FAILED = 30;
  public static final int UPG_SUCCESS = 31;
  public static final int UPG_DELETING = 32;
  public static final int JNDI_SETSETTINGS = 33;
  public static final int PC_BAD_AUTH = 34;
  public static final int PC_BAD_AUTH_EXPL = 35;
  public static final String LDAP_CS_AE_OK = "36";
  public static final String LDAP_CS_AE_FAIL = "37";
  public static final String LDAP_TOO_MANY_RESULTS = "38";
  public static final String LDAP_URL_INVALID_CHAR = "39";
  public static final int LUM_QUERY_USER = 40;
  public static final int LUM_QUERY_GROUP = 41;
  public static final int CS_RETURNING_EMPTY = 42;
  public static final int CS_INVALID_PREFIX = 43;
  public static final int CS_USER_NE = 44;
  public static final int CS_GQUERY_NULL = 45;
  public static final String LDAP_GROUP_NOT_EXIST = "46";
  /**
   * GROUP and ROLE key single-word labels rather than messages with arguments.
   */
  public static final String GROUP = "50";
  public static final String ROLE = "51";
  public static final int CS_GQUERY_MEMBERSHIP = 53;
  public static final int CS_USERQUERY_MEMBERSHIP = 54;
  /**
   * String.valueOf makes the value equal to the key "9001"; LDAP_E_SAVEACLS likewise gives "9002".
   */
  public static final String LDAP_E_NOLUM = String.valueOf(9001);
  public static final String LDAP_E_SAVEACLS = String.valueOf(9002);

  /**
   * Fixed product component code, reported alongside facility 2.
   */
  public String getProdComponent()
  {
    return "S";
  }

  /**
   * Facility number 2, which matches the "2." prefix on every log-message key in contents.
   */
  public int getFacility()
  {
    return 2;
  }

  /**
   * Returns the static table itself, not a copy, so a change to a row would be seen by every later
   * lookup.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is a key and its text, and rows need not be in numeric order. Placeholders {0}, {1}
   * and so on are positional arguments supplied when a message is formatted. So "2.9" expects one
   * argument and "2.14" expects four.
   */
  static final Object[][] contents = { { "2.0", "[LDAP] {0}" }, { "2.1", "LDAP User Manager started" }, { "2.2", "Error loading LDAP settings: {0}" }, { "2.3", "Error saving LDAP settings: {0}" }, { "2.4", "LDAP User Manager shutdown completed" }, { "2.5", "LDAP User Manager enabled, but no LDAP directories are configured" }, { "2.40", "Error querying for users : {0}" }, { "2.41", "Error querying for users : {0}" }, { "2.42", "Bailing out query as {0} is null or empty." }, { "2.43", "Bailing out query as DN prefix attribute {0} is not valid. Should contain UID Property. " }, { "2.44", "Error querying for user(s) on {0} with search root {2}: {3}" }, { "2.29", "Found old LDAP provider.  Attempting automatic configuration for new provider" }, { "2.30", "While attempting automatic LDAP configuration, some invalid settings were found. It is necessary to complete the configuration manually." }, { "2.31", "Automatically configuring LDAP for {0}" }, { "2.32", "Deleting obsolete watt.server.ldap properties and replacing ldap.cnf" }, { "2.6", "Error looking up user {0}: {1}" }, { "2.7", "Query returned multiple DNs for a single user with filter ({0}={1})" }, { "2.8", "Could not get a connection from the pool in the time allowed" }, { "2.9", "Unable to open a connection to {0}" }, { "2.10", "Error querying for user {0}: {1}" }, { "2.11", "Bind failed for user {0}" }, { "2.13", "Found group {0}, but it contained no attribute {1}" }, { "2.14", "Error querying for groups on {0} with root {1} and filter {2}: {3}" }, { "2.53", "Error querying for group membership for {0} with root {1} and filter {2}: {3}" }, { "2.54", "Error querying for user membership for {0} with root {1} and filter {2}: {3}" }, { "2.45", "Found No Group on quering on {0} with root {1} and filter {2}" }, { "2.15", "Unable to create ACL mapping: LDAP User Manager not initialized" }, { "2.16", "Unable to create ACL mapping: ACL {0} not found" }, { "2.17", "Unable to retrieve password for handle {0}: {1}" }, { "2.18", "Unable to store password for handle {0}: {1}" }, { "2.19", "Unable to delete password for handle {0}: {1}" }, { "2.20", "Unable to check password: LDAP User Manager not initialized" }, { "2.21", "Unable to check group membership: LDAP User Manager not initialized" }, { "2.22", "Error opening a connection to {0}: {1}" }, { "2.25", "LDAP service unavailable {0}: {1}" }, { "2.23", "Error initializing a connection to {0}: {1}" }, { "2.24", "Error closing connection to {0}: {1}" }, { "2.34", "Invalid credentials connecting to {0} as {1}" }, { "2.35", "Invalid credentials connecting to {0} as {1}: {2}" }, { "2.33", "System properties changed OK; restart server to reflect changes." }, { "25", "No ACL specified." }, { "26", "No LDAP groups were selected." }, { "27", "No filter specified." }, { "28", "No group name attribute specified." }, { "36", "LDAP Directory successfully configured." }, { "37", "LDAP Directory configuration failed: {0}" }, { "46", "Selected group {0} does not exist." }, { "39", "Directory url contain invalid charactors. {0}" }, { "50", "Group" }, { "51", "Role" }, { "9001", "LDAP User Manager not initialized" }, { "9002", "Error saving new ACL Mappings: {0}" }, { "38", "Search partially failed!  Server side result limit exceeded - only {0} entries returned" } };
}
