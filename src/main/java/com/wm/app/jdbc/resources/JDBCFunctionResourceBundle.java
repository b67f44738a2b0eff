/*
 * Supplies a fixed table of key/description pairs through the standard ListResourceBundle lookup.
 * getContents hands the shared static array to the base class, which resolves getString or
 * getObject calls by key.
 */
package com.wm.app.jdbc.resources;

import java.util.ListResourceBundle;

public class JDBCFunctionResourceBundle extends ListResourceBundle {

  /*
   * Public Methods
   */
  
  public Object[][] getContents() {
    return contents;
  }
  /**
   * Every row is a two-element {key, text} pair, and the base class rejects a null key or value.
   * The array is returned directly, not copied.
   */
  static final Object[][] contents = {
    // LOCALIZE THIS
    { "ISInternal",           "For internal use by IS facilities" },
    { "ISCoreAudit",          "IS Core Audit Log Manager Function" },
    { "DocumentHistory",      "Document History for Exactly Once Processing" },
    { "Xref",                 "Key Cross Referencing and Echo Suppression" },
	{ "CentralUsers",	  "Central User Management Configuration" },
	{ "ProcessAudit",         "Process Audit Log Manager Function" },
    { "ProcessEngine",        "Schema for Process Engine" },
    { "TN",                   "Trading Networks Function" },
    { "Adapters",             "Adapters Function" },
    { "Reporting",            "Analytical schema for Process Reporting" },
    { "Simulation",           "Pool alias for simulation features" },
    { "Staging",              "Intermediate schema for Process Reporting" },
	{ "Archiving",		  "Schema for archiving data from the Process Audit and IS Core Audit schemas" },
	{ "MobileSupport",	  "Mobile Support Function" }
    // END OF MATERIAL TO LOCALIZE
  };
}
