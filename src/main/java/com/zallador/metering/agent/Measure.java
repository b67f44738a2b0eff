package com.zallador.metering.agent;

/**
 * One quantity that the metering agent measures for a service invocation: start is called when
 * the invocation begins, complete when it ends and gives the measured value.
 */
public interface Measure {

    String getName();

    void start(String tenant, String... context);

    long complete(String tenant, String... context);
}
