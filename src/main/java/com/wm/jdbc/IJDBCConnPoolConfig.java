package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.passman.PasswordManager;

/**
 * Settings of a JDBC connection pool: the database URL and login, the pool bounds and timeouts,
 * and the driver it uses.
 */
public interface IJDBCConnPoolConfig {

    void setPasswordManager(PasswordManager pwMgr);
    void setFromData(IData data);
    IData getAsData();
    String getName();
    void setName(String name);
    String getURL();
    String getURLWithParms();
    void setURL(String url);
    String getUserid();
    void setUserid(String name);
    String getPassword();
    void setPassword(String pswd);
    void setPasswordHandle(String handle);
    int getMinConn();
    void setMinConn(int min);
    int getMaxConn();
    void setMaxConn(int max);
    int getIdleTimeout();
    void setIdleTimeout(int ms);
    String getDriverAlias();
    void setDriverAlias(String alias);
    String getDescription();
    int getPoolThreshold();
    int getWaitingThread();
}
