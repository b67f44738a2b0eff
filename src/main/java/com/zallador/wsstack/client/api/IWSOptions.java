package com.zallador.wsstack.client.api;

/** The options of a web service client call. */
public interface IWSOptions
{
    Object getProperty(String name);

    void setProperty(String name, Object value);
}
