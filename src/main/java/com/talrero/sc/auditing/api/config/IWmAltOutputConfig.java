package com.talrero.sc.auditing.api.config;

/**
 * Where a logger writes its records besides its destination: the server log, the console, or
 * both, as plain text or as JSON.
 */
public interface IWmAltOutputConfig {

    enum AltDestination { SERVER_LOG, CONSOLE, BOTH }

    AltDestination getAltDestination();

    /** True when records are written as JSON. */
    boolean isJSON();

    /** The source id written with JSON records. */
    String getSourceId();

    /** The pattern of plain records, null for the fields in order. */
    String getFormat();

    String getFieldDelimiter();

    String getRecordDelimiter();
}
