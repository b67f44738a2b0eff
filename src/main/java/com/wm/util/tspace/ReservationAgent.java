package com.wm.util.tspace;

import com.wm.util.Config;

import java.io.File;

/**
 * The server's temporary storage space ("tspace"): a folder for large content that doesn't stay
 * in memory, set by watt.server.tspace.location (the system temporary folder when unset), with a
 * size limit in bytes set by watt.server.tspace.max.
 */
public class ReservationAgent {

  public static final String LOCATION_PROPERTY = "watt.server.tspace.location";
  public static final String MAX_PROPERTY = "watt.server.tspace.max";
  /** The limit when none is set: 50 MB. */
  public static final long DEFAULT_MAX = 52428800L;

  private static ReservationAgent current;

  private final File location;
  private final long max;

  protected ReservationAgent(File location, long max) {
    this.location = location;
    this.max = max;
  }

  public static synchronized ReservationAgent current() {
    if (current == null) {
      String loc = Config.getProperty(LOCATION_PROPERTY);
      File dir = new File(loc == null || loc.length() == 0
          ? System.getProperty("java.io.tmpdir") : loc);
      long max = DEFAULT_MAX;
      try {
        max = Long.parseLong(Config.getProperty(String.valueOf(DEFAULT_MAX), MAX_PROPERTY).trim());
      } catch (NumberFormatException e) {
        // the default
      }
      current = new ReservationAgent(dir, max);
    }
    return current;
  }

  public long getStorageMax() {
    return max;
  }

  /** The bytes the files in the folder take now. */
  public long getStorageInUse() {
    long n = 0;
    File[] l = location.listFiles();
    if (l != null) {
      for (File f : l) {
        if (f.isFile()) {
          n += f.length();
        }
      }
    }
    return n;
  }

  public String getStorageLocation() {
    return location.getAbsolutePath();
  }
}
