package com.wm.jdbc;

import com.wm.passman.PasswordManager;
import java.sql.SQLException;

/**
 * Administration of the JDBC pools, drivers and functions: their settings as stored, and the pools made from them.
 */
public interface IJDBCConnPoolAdmin {

    PasswordManager getPasswordManager();
    String[] getAllFunctionAliases() throws SQLException;
    void addFunctionConfig(IJDBCFunctionConfig config) throws SQLException;
    void updateFunctionConfig(IJDBCFunctionConfig config) throws SQLException;
    IJDBCConnPoolConfig createConnPoolConfig();
    void addConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;
    void updateConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;
    void addDriverConfig(IJDBCDriverConfig config) throws SQLException;
    void updateDriverConfig(IJDBCDriverConfig config) throws SQLException;
    void deleteFunctionConfig(IJDBCFunctionConfig config) throws SQLException;
    void deleteConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;
    void deleteDriverConfig(IJDBCDriverConfig config) throws SQLException;
    void associateFunction(IJDBCFunctionConfig fcfg, IJDBCConnPoolConfig config) throws SQLException;
    void associateConnPool(IJDBCConnPoolConfig pcfg, IJDBCDriverConfig config) throws SQLException;
    void commit() throws SQLException;
    void rollback() throws SQLException;
    IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException;
    IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException;
    String[] getAssocFunctionAliases(IJDBCConnPoolConfig config) throws SQLException;
    IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException;
    IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException;
    IJDBCDriverConfig getDriverConfig(String alias) throws SQLException;
    IJDBCDriverConfig[] getAllDriverConfig() throws SQLException;

    void setPasswordManager(PasswordManager inPwMgr);
}
