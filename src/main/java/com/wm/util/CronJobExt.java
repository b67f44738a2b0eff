package com.wm.util;

/**
 * A scheduled job that also has an owner (the package or component that made it), for the lists
 * that show and manage jobs by owner.
 */
public class CronJobExt extends CronJob {

  private final String owner;

  public CronJobExt(String name, Runnable target, long when, long interval, String owner) {
    super(name, target, when, interval);
    this.owner = owner;
  }

  public String getOwner() {
    return owner;
  }
}
