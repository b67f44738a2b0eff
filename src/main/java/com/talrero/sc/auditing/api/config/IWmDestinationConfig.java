package com.talrero.sc.auditing.api.config;

/**
 * An audit destination: a name and a URI, which is a file ("file:logs/x.log"), a directory
 * ("file:logs/" with a trailing slash) or a JDBC data source ("jdbc:ALIAS"); for files, the
 * delimiters, the time zone of time stamps and the rollover.
 */
public interface IWmDestinationConfig {

    String getName();

    void setName(String name);

    String getUri();

    void setUri(String uri);

    /** The path of a file or directory URI, or the data source name of a JDBC URI. */
    String getUriPath();

    boolean isFile();

    boolean isDirectory();

    boolean isDataSource();

    String getFieldDelimiterString();

    void setFieldDelimiterString(String delimiter);

    String getRecordDelimiterString();

    void setRecordDelimiterString(String delimiter);

    String getTSTimeZone();

    void setTSTimeZone(String timeZone);

    IWmRolloverConfig[] getRolloverConfig();

    void setRolloverConfig(IWmRolloverConfig[] rollovers);
}
