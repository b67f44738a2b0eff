package com.wm.app.b2b.server.mon.filter;

/**
 * Filter of the service exception events that the monitoring interface passes on. The server
 * keeps one; it lets every service's exceptions through.
 */
public class ServiceExceptionFilter {

  static ServiceExceptionFilter gInstance;

  public static synchronized ServiceExceptionFilter create() {
    if (gInstance == null)
      gInstance = new ServiceExceptionFilter();
    return gInstance;
  }

  ServiceExceptionFilter() {
  }
}
