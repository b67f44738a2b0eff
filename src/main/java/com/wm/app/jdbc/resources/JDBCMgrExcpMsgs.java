package com.wm.app.jdbc.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the exceptions of the JDBC pool administration, by code; {0}.. are the names that
 * the administration passes.
 */
public class JDBCMgrExcpMsgs extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {
    // LOCALIZE THIS
    { "BAJ.0001.0004", "{0} {1} does not exist" },
    { "BAJ.0001.0005", "Cannot associate {0} {1} with {2} {3}: one of them does not exist" },
    { "BAJ.0001.0006", "Invalid alias: {0}" }
    // END OF MATERIAL TO LOCALIZE
  };
}
