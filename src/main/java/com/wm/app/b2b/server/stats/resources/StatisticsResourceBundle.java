package com.wm.app.b2b.server.stats.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the server statistics: the uptime patterns, given the days, hours, minutes and
 * seconds as {0} to {3}.
 */
public class StatisticsResourceBundle extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {
    // LOCALIZE THIS
    { "UptimeFormatDays",   "{0} days {1} hours {2} minutes {3} seconds" },
    { "UptimeFormatDay",    "{0} day {1} hours {2} minutes {3} seconds" },
    { "UptimeFormatNoDay",  "{1} hours {2} minutes {3} seconds" },
    // END OF MATERIAL TO LOCALIZE
  };
}
