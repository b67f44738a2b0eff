/*
 * Persists OAuth client registrations, scopes, tokens, access tokens and refresh tokens in
 * relational tables, using pooled JDBC connections from the "ISInternal" pool. It rebuilds them
 * into objects either through callback handlers or through lazy lookup functions. Most
 * single-table SQL comes from getSQL, which derives INSERT, UPDATE, SELECT and DELETE text from a
 * table name and a column array whose first entry is the key, so every bind position must follow
 * that array's order. Writes of access tokens, refresh tokens and client registrations each run in
 * one transaction that commits or rolls back on a success flag, while deletes and loads run
 * statement by statement. Helpers that run statements on a passed Connection leave releasing it to
 * the caller, while the public entry points acquire and release their own. migrate checks that the
 * tables exist and then encrypts client secrets still held in plain text.
 */
package com.zallador.is.oauth.cache.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.cache.OAuthPersistorException;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.resources.OAuthErrorBundle;
import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DBOAuthPersistor implements OAuthPersistor {

    /**
     * Pool name passed to every JDBCConnectionManager call here, so acquiring, releasing, removing
     * and the vendor lookup in expiredAccessTokensRemover all refer to the same pool.
     */
    private static final String JDBC_FN_NAME = "ISInternal";
    /**
     * Operation keys understood by getSQL. INSERT, UPDATE, SELECT and DELETE also double as SQL
     * keywords in hand-built statements, while SELECTwithWHERE is only a key and is never emitted
     * into SQL text.
     */
    private static final String OPERATION_INSERT = "INSERT";
    private static final String OPERATION_UPDATE = "UPDATE";
    private static final String OPERATION_SELECT = "SELECT";
    private static final String OPERATION_SELECT_WITH_WHERE = "SELECTwithWHERE";
    private static final String OPERATION_DELETE = "DELETE";

    /**
     * Padded with spaces on both sides so it can sit between a keyword or column list and a table
     * name without further spacing.
     */
    private static final String FROM = " FROM ";

    /**
     * Returns a pooled connection; checkOAuthTablesExist and encryptClientSecrets turn a null
     * result into a ServiceException, while other callers use the result directly.
     */
    static Connection getConnection() throws SQLException {
        return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
    }
    
    /**
     * Null is ignored, so finally blocks can call this even when getConnection threw before the
     * variable was assigned.
     */
    static void releaseConnection(Connection conn) throws SQLException {
        if(conn==null) {
            return;
        }
        JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
    }

    /**
     * Passes the connection to the manager's removeConnection for the same pool; unlike
     * releaseConnection it has no null guard.
     */
    static void removeConnection(Connection conn) throws SQLException {
        JDBCConnectionManager.removeConnection(JDBC_FN_NAME, conn);
    }

    /**
     * Runs the table check before the secret rewrite, so a missing IS_OAUTH_SCOPE table raises an
     * exception before any client row is read or updated.
     */
    @Override
    public void migrate() throws Exception {
        checkOAuthTablesExist();
        encryptClientSecrets();
    }

    /**
     * Probes the schema by counting IS_OAUTH_SCOPE rows and discarding the count; success only
     * means the statement ran. A missing table surfaces as the driver's SQLException, which
     * propagates after the statement is closed and the connection released.
     */
    public static void checkOAuthTablesExist() throws Exception {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            // A null connection is reported with a message from OAuthErrorBundle rather than being
            // left to fail on createStatement.
            if(conn==null) {
                OAuthErrorBundle errorBundle = new OAuthErrorBundle();
                String msg = errorBundle.getString("ISS.0010.9014");
                throw new ServiceException(msg);
            }
            stmt = conn.createStatement();
            stmt.execute(OPERATION_SELECT + " COUNT(*)" + FROM + "IS_OAUTH_SCOPE");
        }
        finally {
            if(stmt !=null) {
                closeStatement(stmt);
            }
            if(conn !=null) {
                releaseConnection(conn);
            }
        }
    }

    /**
     * Encrypt client secrets which are currently stored in plain text.
     * @throws Exception 
     */
    @SuppressWarnings("resource")
    private static void encryptClientSecrets() throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            if(conn==null) {
                OAuthErrorBundle errorBundle = new OAuthErrorBundle();
                String msg = errorBundle.getString("ISS.0010.9014");
                throw new ServiceException(msg);
            }
            // Rows whose secret is null or begins with "oauth" are filtered out in SQL, with the
            // LIKE pattern bound as a parameter; each remaining value is still checked with
            // CipherUtil.isEncrypted, so secrets already encrypted are skipped.
            String sql = OPERATION_SELECT + " " +
                         "CLIENT_ID, CLIENT_SECRET" + FROM + "IS_OAUTH_CLIENTS" + " " + 
                         "WHERE CLIENT_SECRET IS NOT NULL AND CLIENT_SECRET NOT LIKE ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, "oauth%");
            rs = stmt.executeQuery();
            // Updates are issued on the same connection while this result set is still open.
            // Failures from the secret lookup, the encryption and the update are logged inside
            // encryptOneClientSecret, so the loop carries on past a bad row.
            while(rs.next()) {
                String clientId = rs.getString(1);
                String clientSecret = rs.getString(2);
                if(CipherUtil.isEncrypted(clientSecret)==false) {
                    encryptOneClientSecret(conn, clientId, clientSecret);
                }
            }
        }
        finally {
            // The result set is not closed on its own; under JDBC rules, closing its statement
            // closes it too.
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }
    
    /**
     * Chooses the plain value to encrypt for one client. A secret starting with "oauth.client." is
     * replaced by what ConfigStore.getSecretFromPassMan returns for the client id; any other
     * secret is encrypted as it stands. Encryption and update errors are caught and logged, never
     * rethrown to encryptClientSecrets.
     */
    private static void encryptOneClientSecret(Connection conn, String clientId, String clientSecret) {
        String secret = null;
        if(clientSecret.startsWith("oauth.client.")) {
            try {
                secret = ConfigStore.getSecretFromPassMan(clientId);
                // A null lookup result becomes an empty string, so the row is still rewritten in
                // encrypted form, and an error naming the client id is logged.
                if(secret==null) {
                    secret = "";
                    Exception e = new Exception(OAuthUtil.formatMessage("ISS.0010.9027", new String[] { clientId }));
                    Server.logError(e);
                }
            }
            catch(PasswordManagerException e) {
                String msg = OAuthUtil.formatMessage("ISS.0010.9022", new String[] { clientId });
                Server.logError(e, msg);
            }
        }
        else {
            secret = clientSecret;
        }
        if(secret!=null) {
            try {
                String encryptedSecret = CipherUtil.encrypt(secret);
                updateClientSecret(conn, clientId, encryptedSecret);
            }
            catch(Exception e) {
                String msg = OAuthUtil.formatMessage("ISS.0010.9023", new String[] { clientId });
                Server.logError(e, msg);
            }
        }
    }
    
    /**
     * Writes the encrypted secret for one client, then removes the client's entry through
     * ConfigStore.removeSecretFromPassMan, whatever the update count was. A
     * PasswordManagerException from that removal is logged here. An SQLException from the update
     * skips the removal and propagates to encryptOneClientSecret, which logs it.
     */
    private static void updateClientSecret(Connection conn, String clientId, String encryptedSecret) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(OPERATION_UPDATE + " " + "IS_OAUTH_CLIENTS" + " SET CLIENT_SECRET=? WHERE CLIENT_ID=?");
            stmt.setString(1, encryptedSecret);
            stmt.setString(2, clientId);
            int count = stmt.executeUpdate();
            if(count==0) {
                // a zero row count is tolerated
            }
            ConfigStore.removeSecretFromPassMan(clientId);
        }
        catch(PasswordManagerException e) {
            String msg = OAuthUtil.formatMessage("ISS.0010.9024", new String[] { clientId });
            Server.logError(e, msg);
        }
        finally {
            if(stmt!=null) {
                closeStatement(stmt);
            }
        }
    }
    
    /**
     * Null tokens are ignored; otherwise only the IS_OAUTH_TOKEN row with this token id is
     * deleted, on a connection opened and released here, and no scope, access or refresh rows are
     * touched.
     */
    @Override
    public void deleteToken(Token token) throws SQLException {
        if (token == null)
            return;
        Connection conn = null;
        try {
            conn = getConnection();
            deleteToken(token.getTokenId(), conn);
        }
        finally { 
            releaseConnection(conn);    
        }       
    }

    /**
     * Deletes by the first entry of Token.TOKEN_COLUMNS, which loadTokens reads as TOKEN_ID. The
     * caller owns the connection and any transaction, and zero matching rows is not treated as an
     * error.
     */
    public void deleteToken(String tokenId, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN", 
                    Token.TOKEN_COLUMNS));
            stmt.setString(1, tokenId);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
        }
    }
    
    /**
     * Clears the base token's pointer to an access token whose row has just been deleted. It acts
     * only when deleteToken is false, the access token is not marked replaced, and the base token
     * still names this same access token id. The base token comes from the access token itself or,
     * failing that, from the lazy token loader, which reads the database on its own connection.
     */
    private void removeSubToken(AccessToken accessToken, boolean deleteToken) throws SQLException {
        if(!deleteToken && !accessToken.isReplaced()) { // token not already deleted.
            Token token = accessToken.getBaseToken();
            if(token==null) {
                token = (Token) getLazyTokenLoader().apply(accessToken.getTokenId());
            }
            // A base token that already names a different access token id, or none, is left alone.
            if(token!=null && token.getAccessTokenId()!=null && token.getAccessTokenId().equals(accessToken.getAccessTokenId())) {
                token.setAccessTokenId(null);
                token.setUpdate(true);
                // The anonymous class can only capture effectively final locals, and token may
                // have been reassigned above, hence this copy.
                final Token finalToken = token;
                // The cache store runs on a separate thread, so it may finish before or after the
                // ACCESSTOKEN_ID column is nulled below; this method does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().storeToken(finalToken.getTokenId(), finalToken);
                    }
                }).start();
                removeSubTokenIdFromToken(token.getTokenId(), true, false);
            }
        }
    }
    
    /**
     * Removes every scope row of one token, keyed by the first entry of Token.TOKEN_SCOPE_COLUMNS,
     * which insertTokenScopes binds to the token id.
     */
    static void deleteTokenScopes(String tokenId, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_TOKEN_SCOPE", 
                    Token.TOKEN_SCOPE_COLUMNS));
            stmt.setString(1, tokenId);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
        }
    }

    /**
     * Removes a client's dependents before its own row: token rows by CLIENT_ID, then redirect
     * URLs, then scopes, and finally the IS_OAUTH_CLIENTS row. A null client id returns before any
     * connection is taken. Unlike insertClientRegistration, no setAutoCommit(false) is issued
     * here.
     */
    @Override
    public void deleteClientRegistration(String clientId)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        if (clientId==null)
            return;
        try {
            conn = getConnection();           
            deleteClientTokens(clientId, conn);
            deleteClientRedirUrls(clientId, conn);
            deleteClientScopes(clientId, conn);
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENTS", 
                    ClientRegistration.CLIENT_REG_COLUMNS));
            stmt.setString(1, clientId);
            stmt.executeUpdate();
        }
        finally { 
            closeStatement(stmt);
            releaseConnection(conn);    
        }
    }

    /**
     * Built by hand rather than through getSQL because the match is on CLIENT_ID, not on the token
     * table's first column. Only IS_OAUTH_TOKEN rows are deleted.
     */
    public static void deleteClientTokens(String clientId, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(OPERATION_DELETE).append(FROM).append("IS_OAUTH_TOKEN");
            sb.append(" WHERE CLIENT_ID=?");
            stmt = conn.prepareStatement(sb.toString());
            stmt.setString(1, clientId);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
        }
    }

    /**
     * Clears all redirect URL rows of a client; updateClientRegistration calls this before
     * reinserting the current list.
     */
    static void deleteClientRedirUrls(String clientId, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_REDIR", 
                    ClientRegistration.CLIENT_REDIR_COLUMNS));
            stmt.setString(1, clientId);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
        }
    }

    /**
     * Clears all scope rows of a client, keyed by the first entry of
     * ClientRegistration.CLIENT_SCOPE_COLUMNS, which insertClientScopes binds to the client id.
     */
    static void deleteClientScopes(String clientId, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_CLIENT_SCOPE", 
                    ClientRegistration.CLIENT_SCOPE_COLUMNS));
            stmt.setString(1, clientId);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
        }
    }
    
    /**
     * With deleteToken true, only the base token row is removed, by token id, and the
     * IS_OAUTH_ACCESSTOKEN row is not deleted by this method. Otherwise the access token row is
     * removed by access token id, and removeSubToken then clears the base token's pointer to it.
     */
    @Override
    public void deleteAccessToken(AccessToken accessToken, boolean deleteToken)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            if(deleteToken) {
                deleteToken(accessToken.getTokenId(), conn);
                JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor deleted token="+accessToken.getTokenId()+" to delete access token="+accessToken.getAccessTokenId());
            }
            else {
                stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", 
                        AccessToken.ACCESSTOKEN_COLUMNS));
                stmt.setString(1, accessToken.getAccessTokenId());           
                stmt.executeUpdate();
                // Closed before removeSubToken runs, which may take further connections of its
                // own; the finally block calls closeStatement again, which skips a statement that
                // is already closed.
                closeStatement(stmt);
                // deleteToken is always false on this branch, so removeSubToken's first test comes
                // down to the replaced flag.
                removeSubToken(accessToken, deleteToken);
                JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor deleted access token="+accessToken.getAccessTokenId());
            }
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }        
    }
    
    /**
     * Removes the refresh token row, then nulls REFRESHTOKEN_ID on its base token through
     * removeSubTokenIdFromToken. That call opens a second pooled connection while this one is
     * still held, and no transaction spans the two updates.
     */
    @Override
    public void deleteRefreshToken(RefreshToken refreshToken)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_REFRESHTOKEN", 
                    RefreshToken.REFRESHTOKEN_COLUMNS));
            stmt.setString(1, refreshToken.getRefreshTokenId());           
            stmt.executeUpdate();
            removeSubTokenIdFromToken(refreshToken.getTokenId(), false, true); 
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }        
    }
    
    /**
     * Empties the four token tables in a fixed order, with IS_OAUTH_TOKEN last, after the access,
     * refresh and scope tables that carry its token ids. sb holds only "DELETE FROM " and each
     * statement appends a table name to it. Client and scope definitions are not touched.
     */
    @Override
    public void deleteAllTokens() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            StringBuilder sb = new StringBuilder();
            sb.append(OPERATION_DELETE).append(FROM);
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_ACCESSTOKEN");
            stmt.executeUpdate();
            closeStatement(stmt);
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_REFRESHTOKEN");
            stmt.executeUpdate();
            closeStatement(stmt);
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN_SCOPE");
            stmt.executeUpdate();
            closeStatement(stmt);
            stmt = conn.prepareStatement(sb.toString() + "IS_OAUTH_TOKEN");
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }        
    }
    
    /**
     * Bind order must match Scope.SCOPE_COLUMNS: the name first, then values and URL templates
     * serialised to bytes by Scope, with the description between them. The declared IOException
     * can come only from those byte getters.
     */
    @Override
    public void insertScopeData(Scope scope) throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_SCOPE", 
                    Scope.SCOPE_COLUMNS));
            stmt.setString(1, scope.getName());
            stmt.setBytes(2, scope.getValuesAsBytes());
            stmt.setString(3, scope.getDescription());
            stmt.setBytes(4, scope.getUrlTemplatesAsBytes());
            stmt.executeUpdate();      
        }
        finally { 
            closeStatement(stmt);
            releaseConnection(conn);    
        }        
    }
    
    /**
     * getSQL's UPDATE form moves the key to the end. For four columns the text is UPDATE
     * IS_OAUTH_SCOPE SET c1=?,c2=?,c3=? WHERE c0 = ?, so the name moves from position 1 on insert
     * to position 4 here.
     */
    @Override
    public void updateScopeData(Scope scope) throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_SCOPE", 
                    Scope.SCOPE_COLUMNS));
            stmt.setBytes(1, scope.getValuesAsBytes());
            stmt.setString(2, scope.getDescription());
            stmt.setBytes(3, scope.getUrlTemplatesAsBytes());
            stmt.setString(4, scope.getName());
            stmt.executeUpdate();
        }
        finally { 
            closeStatement(stmt);
            releaseConnection(conn);    
        }        
    }

    /**
     * A null name returns before a connection is taken; client and token scope rows that name this
     * scope are not deleted here.
     */
    @Override
    public void deleteScopeData(String scopeName)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        if (scopeName == null)
            return;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_SCOPE", 
                    Scope.SCOPE_COLUMNS));
            stmt.setString(1, scopeName);
            stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }

    /**
     * Inserts the token row and then its scope rows on the caller's connection, so both join the
     * caller's transaction when autocommit is off. The eight bindings follow Token.TOKEN_COLUMNS
     * with the token id first, matching the positions loadTokens reads back.
     */
    static void insertToken(Token token, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN",
                    Token.TOKEN_COLUMNS));
            stmt.setString(1, token.getTokenId());
            stmt.setString(2, token.getClientId());
            stmt.setString(3, token.getOwnerId());
            stmt.setString(4, token.getGrantType());
            stmt.setString(5, token.getAuthCode());
            stmt.setString(6, token.getTokenType());
            stmt.setString(7, token.getAccessTokenId());
            stmt.setString(8, token.getRefreshTokenId());
            stmt.executeUpdate();
            // Closed before insertTokenScopes prepares its own statement on the same connection;
            // the second close in finally is skipped by closeStatement.
            closeStatement(stmt);
            insertTokenScopes(token, conn);
        }
        finally {
            closeStatement(stmt);
        }
    }
    
    /**
     * Nothing is written for null or empty scopes. One prepared statement is reused for every row,
     * with clearParameters after each execute, so each scope name becomes one row holding the
     * token id and that name.
     */
    static void insertTokenScopes(Token token, Connection conn)
            throws SQLException {
        String[] scopes = token.getScopes();
        if (scopes==null || scopes.length==0)
            return;
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_TOKEN_SCOPE", 
                    Token.TOKEN_SCOPE_COLUMNS));
            for (String scope : scopes) {
                stmt.setString( 1, token.getTokenId());
                stmt.setString( 2, scope);
                stmt.executeUpdate();
                stmt.clearParameters();
            }
        }
        finally {
            closeStatement(stmt);
        }
    }
    
    /**
     * Rewrites the token row with the token id bound last, as getSQL's UPDATE form expects. It
     * then replaces the scopes by deleting all of them and inserting the current list, all on the
     * caller's connection.
     */
    static void updateToken(Token token, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_TOKEN",
                    Token.TOKEN_COLUMNS));
            stmt.setString(1, token.getClientId());
            stmt.setString(2, token.getOwnerId());
            stmt.setString(3, token.getGrantType());        
            stmt.setString(4, token.getAuthCode());
            stmt.setString(5, token.getTokenType());
            stmt.setString(6, token.getAccessTokenId());
            stmt.setString(7, token.getRefreshTokenId());
            stmt.setString(8, token.getTokenId());
            stmt.executeUpdate();       
            closeStatement(stmt);
            deleteTokenScopes(token.getTokenId(), conn);
            insertTokenScopes(token, conn);
        }
        finally {
            closeStatement(stmt);
        }        
    }
    
    /**
     * Nulls one pointer column of a token row on a connection of its own: ACCESSTOKEN_ID when
     * removeAccessTokenid is true, otherwise REFRESHTOKEN_ID when removeRefreshTokenId is true, so
     * the access flag wins when both are set. For example, (t1, true, false) runs UPDATE
     * IS_OAUTH_TOKEN SET ACCESSTOKEN_ID = ? WHERE TOKEN_ID = ? with SQL NULL and t1.
     */
    public static void removeSubTokenIdFromToken(String tokenId, boolean removeAccessTokenid, boolean removeRefreshTokenId) throws SQLException {
    	Connection conn = null;
        PreparedStatement stmt = null;
        try {
        	conn = getConnection();
        	StringBuilder sb = new StringBuilder("UPDATE "+ "IS_OAUTH_TOKEN" +" SET ");
        	if(removeAccessTokenid) {
        		sb.append("ACCESSTOKEN_ID = ?");
        	}
        	else if(removeRefreshTokenId) {
        		sb.append("REFRESHTOKEN_ID = ?");
        	} 
        	sb.append(" WHERE TOKEN_ID = ?");
        	stmt = conn.prepareStatement(sb.toString());  
        	stmt.setNull(1, Types.VARCHAR);
        	stmt.setString(2, tokenId);
        	stmt.executeUpdate();
        }
        finally {
            closeStatement(stmt); 
            releaseConnection(conn);
        }
    }

    /**
     * Passes every IS_OAUTH_TOKEN row to callbackHandler as one Token per row, with its scopes
     * fetched by a second query on the same connection before the handler sees it. Column
     * positions are fixed by the SELECT that getSQL builds from Token.TOKEN_COLUMNS.
     */
    @Override
    public void loadTokens(CacheCallbackHandler<Token> callbackHandler)
            throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();        
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_TOKEN", 
                    Token.TOKEN_COLUMNS));
            String tokenId = null;
            while (rs.next()) {
                Token token = new Token();
                // Every object rebuilt from a row here gets setUpdate(true), as in the other
                // loaders; insertAccessToken and updateAccessToken read isUpdate when choosing
                // between updating and inserting the base token.
                token.setUpdate(true);
                tokenId = rs.getString(1);//TOKEN_ID
                token.setTokenId(tokenId);
                token.setClientId(rs.getString(2));//CLIENT_ID
                token.setOwnerId(rs.getString(3));//OWNER_ID
                token.setGrantType(rs.getString(4));//GRANT_TYPE
                token.setAuthCode(rs.getString(5));//AUTH_CODE
                token.setTokenType(rs.getString(6));//TOKEN_TYPE
                token.setAccessTokenId(rs.getString(7));//ACCESSTOKEN_ID
                token.setRefreshTokenId(rs.getString(8));//REFRESHTOKEN_ID
                loadTokenScopes(token, conn);
                callbackHandler.process(token);
            }
        }
        finally {           
            closeStatement(stmt);
            releaseConnection(conn);  
        }
    }
    
    /**
     * Scope names are read from column 2, column 1 being the token id matched in the WHERE clause.
     * When no rows are found the token's scopes are not set, so whatever it already held stays.
     */
    static void loadTokenScopes(Token token, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;    
        ResultSet rs = null;  
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_TOKEN_SCOPE",
                    Token.TOKEN_SCOPE_COLUMNS));
            stmt.setString(1, token.getTokenId());
            rs = stmt.executeQuery();
            List<String> list = new ArrayList<>();
            while(rs.next()) 
                list.add(rs.getString(2)); //SCOPE_NAME
            if(!list.isEmpty()) {
                String[] values = new String[list.size()];
                list.toArray(values);
                token.setScopes(values);
            }
        }      
        finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
           
    /**
     * Writes the base token and the new access token row in one transaction. Autocommit is turned
     * off, the token is linked to this access token id, and the token is then updated when both
     * isUpdate and isDbUpdatePending are true, or inserted otherwise. Only after every statement
     * succeeds is dbUpdatePending cleared and the work committed; any exception leaves success
     * false, so the finally block rolls back. Autocommit is switched back on before the connection
     * returns to the pool, so its next user does not inherit manual commit mode.
     */
    @Override
    public void insertAccessToken(AccessToken accesstok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        Token token = null;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            token = accesstok.getBaseToken();
            // The link is set on the shared Token object before the write, so it stays in memory
            // even if the transaction is later rolled back.
            token.setAccessTokenId(accesstok.getAccessTokenId());
            // A token with isUpdate true but isDbUpdatePending false goes to insertToken.
            if (token.isUpdate() && token.isDbUpdatePending()) { 
                updateToken(token, conn); 
            } 
            else { 
                insertToken(token, conn); 
            }
            // Bindings are access token id, base token id, created time and expire time, the order
            // loadAccessToken reads back; the load queries treat an expire time of -1 as never
            // expiring.
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_ACCESSTOKEN",
                    AccessToken.ACCESSTOKEN_COLUMNS));
            stmt.setString(1, accesstok.getAccessTokenId());
            stmt.setString(2, accesstok.getTokenId());
            stmt.setLong(3, accesstok.getCreatedTime());
            stmt.setLong(4, accesstok.getExpireTime());
            stmt.executeUpdate();
            success = true;      
        }
        finally {
            closeStatement(stmt);
            if (success) {
                if (token != null) { 
                    token.setDbUpdatePending(false); 
                }
                conn.commit();
            }
            else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            releaseConnection(conn);
        }        
    } 

    /**
     * Follows the same transaction pattern as insertAccessToken, including the update-or-insert
     * choice for the base token. The access token row itself is updated with its id bound last, as
     * getSQL's UPDATE form requires. Here the statement is closed after the commit or rollback
     * rather than before it.
     */
    @Override
    public void updateAccessToken(AccessToken accesstok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        Token token = null;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            token = accesstok.getBaseToken();
            token.setAccessTokenId(accesstok.getAccessTokenId());
            if (token.isUpdate() && token.isDbUpdatePending()) { 
                updateToken(token, conn); 
            } 
            else { 
                insertToken(token, conn); 
            }            
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_ACCESSTOKEN",
                    AccessToken.ACCESSTOKEN_COLUMNS));
            stmt.setString(1, accesstok.getTokenId());
            stmt.setLong(2, accesstok.getCreatedTime());
            stmt.setLong(3, accesstok.getExpireTime());
            stmt.setString(4, accesstok.getAccessTokenId());
            stmt.executeUpdate();
            success = true;      
        }
        finally {
            if (success) {
                if (token != null) { 
                    token.setDbUpdatePending(false); 
                }
                conn.commit();
            }
            else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            closeStatement(stmt);
            releaseConnection(conn);
        }        
    } 
    
    /**
     * Updates one refresh token row in its own transaction. The id is bound fifth because getSQL's
     * UPDATE form moves the key column into the WHERE clause. The base token row is not touched.
     */
    @Override
    public void updateRefreshToken(RefreshToken refreshtok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_REFRESHTOKEN",
                    RefreshToken.REFRESHTOKEN_COLUMNS));
            stmt.setString(1, refreshtok.getTokenId());
            stmt.setInt(2, refreshtok.getRemainingRefreshes());
            stmt.setLong(3, refreshtok.getCreatedTime());
            stmt.setLong(4, refreshtok.getLastRefreshedTime());
            stmt.setString(5, refreshtok.getRefreshTokenId());
            stmt.executeUpdate();  
            success = true;      

        }
        finally {
            if (success) {              
                conn.commit();
            }
            else {
                conn.rollback();
            }   
            conn.setAutoCommit(true);
            closeStatement(stmt);
            releaseConnection(conn);
        }       
    } 

    /**
     * Inserts the client row, its redirect URLs and its scopes in one transaction, so a failure in
     * any of the three rolls back all of them. The 16 bindings follow
     * ClientRegistration.CLIENT_REG_COLUMNS, the order loadClientRegistrations reads back.
     */
    @Override
    public void insertClientRegistration(ClientRegistration clientReg)
           throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENTS", 
                    ClientRegistration.CLIENT_REG_COLUMNS));
            stmt.setString(1, clientReg.getClientId());
            stmt.setString(2, clientReg.getName());
            stmt.setString(3, clientReg.getVersion());
            stmt.setInt(4, clientReg.getTypeAsInt());
            stmt.setInt(5, clientReg.getTokenLifetime());
            stmt.setInt(6, clientReg.getTokenRefreshLimit());
            // encryptClientSecret also writes the encrypted value back into clientReg, so the
            // object in memory holds what is stored.
            stmt.setString(7, encryptClientSecret(clientReg));
            stmt.setInt(8, clientReg.getEnabledAsInt());
            stmt.setString(9, clientReg.getNotes());
            stmt.setString(10, clientReg.getApprovalPageTitle());
            stmt.setString(11, clientReg.getApprovalPageHeading());
            stmt.setString(12, clientReg.getApprovalPageLogoFilename());
            stmt.setString(13, clientReg.getApprovalPageFooter());
            stmt.setString(14, clientReg.getApprovalPageFilename());
            // The cast keeps the low 16 bits, so values up to 32767 pass unchanged while, for
            // example, 70000 would be stored as 4464.
            stmt.setShort(15, (short)clientReg.getAllowedGrants().getBitmask());
            stmt.setShort(16, (short)clientReg.getRequirePKCE());
            stmt.executeUpdate();
            // Closed before the helpers run, since each prepares its own statement on the same
            // connection and transaction.
            closeStatement(stmt);
            insertClientRedirUrls(clientReg, conn);
            insertClientScopes(clientReg, conn);
            success = true;         
        }
        finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            closeStatement(stmt);
            releaseConnection(conn);
        }          
    }

    /**
     * Returns the value to store for a client secret. Null stays null, a value that
     * CipherUtil.isEncrypted recognises is returned unchanged, and any other value is encrypted
     * and also set back on clientReg, so later reads of that object see the encrypted form.
     */
    private static String encryptClientSecret(ClientRegistration clientReg) {
      String secret = clientReg.getClientSecret(false);
      if(secret!=null) {
          if(CipherUtil.isEncrypted(secret)) {
              return secret;
          }
          try {
              secret = CipherUtil.encrypt(secret);
              clientReg.setClientSecret(secret);
          }
          catch (Exception e) {
              String msg = OAuthUtil.formatMessage("ISS.0010.9022", new String[] { clientReg.getClientId() });
              Server.logError(e, msg);
          }
      }
      
      return secret;
    }

    /**
     * Nothing is written for null or empty redirect lists; each URL becomes one row of client id
     * and URL through a single reused statement.
     */
    static void insertClientRedirUrls(ClientRegistration clientReg, Connection conn) throws SQLException
    {
        PreparedStatement stmt = null;
        String[] redirUrls = clientReg.getRedirectURIs();
        if (redirUrls==null || redirUrls.length==0)
            return;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_REDIR", 
                    ClientRegistration.CLIENT_REDIR_COLUMNS));
            for (String redirUrl : redirUrls) {
                stmt.setString( 1, clientReg.getClientId());
                stmt.setString( 2, redirUrl);
                stmt.executeUpdate();      
                stmt.clearParameters();
            }
        }
        finally { 
            closeStatement(stmt);
        }
    }  
    
    /**
     * Nothing is written for null or empty scope lists; each scope becomes one row of client id
     * and scope name, and clearParameters runs between executes.
     */
    static void insertClientScopes(ClientRegistration clientReg, Connection conn)
            throws SQLException {
        String[] scopes = clientReg.getScopes();
        if (scopes==null || scopes.length==0)
            return;
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_CLIENT_SCOPE", 
                    ClientRegistration.CLIENT_SCOPE_COLUMNS));
            for (String scope : scopes) {
                stmt.setString( 1, clientReg.getClientId());
                stmt.setString( 2, scope);
                stmt.executeUpdate();
                stmt.clearParameters();
            }
        }
        finally {
            closeStatement(stmt);
        }
    }

    /**
     * Updates the client row with the client id bound last, then replaces redirect URLs and scopes
     * by deleting all existing rows and reinserting the current lists, all in one transaction.
     * Because the delete comes first, an empty list in clientReg leaves the client with no rows of
     * that kind.
     */
    @Override
    public void updateClientRegistration(ClientRegistration clientReg) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE, "IS_OAUTH_CLIENTS", 
                    ClientRegistration.CLIENT_REG_COLUMNS));  //assumes shouldn't update clientId
            stmt.setString(1, clientReg.getName());
            stmt.setString(2, clientReg.getVersion());
            stmt.setInt(3, clientReg.getTypeAsInt());
            stmt.setInt(4, clientReg.getTokenLifetime());
            stmt.setInt(5, clientReg.getTokenRefreshLimit());
            stmt.setString(6, encryptClientSecret(clientReg));
            stmt.setInt(7, clientReg.getEnabledAsInt());
            stmt.setString(8, clientReg.getNotes());
            stmt.setString(9, clientReg.getApprovalPageTitle());
            stmt.setString(10, clientReg.getApprovalPageHeading());
            stmt.setString(11, clientReg.getApprovalPageLogoFilename());
            stmt.setString(12, clientReg.getApprovalPageFooter());
            stmt.setString(13, clientReg.getApprovalPageFilename());
            stmt.setShort(14, (short)clientReg.getAllowedGrants().getBitmask());
            stmt.setShort(15, (short)clientReg.getRequirePKCE());
            stmt.setString(16, clientReg.getClientId());
            stmt.executeUpdate();
            closeStatement(stmt);
            deleteClientRedirUrls(clientReg.getClientId(), conn);
            deleteClientScopes(clientReg.getClientId(), conn);
            insertClientRedirUrls(clientReg, conn);
            insertClientScopes(clientReg, conn);
            success = true;         
        }
        finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            closeStatement(stmt);
            releaseConnection(conn);
        }          
    }
 
    /**
     * Inserts one refresh token row in its own transaction. Unlike insertAccessToken, it does not
     * write or link the base token row.
     */
    @Override
    public void insertRefreshToken(RefreshToken refreshtok) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean success = false;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(getSQL(OPERATION_INSERT, "IS_OAUTH_REFRESHTOKEN", 
                    RefreshToken.REFRESHTOKEN_COLUMNS));
            stmt.setString(1, refreshtok.getRefreshTokenId());
            stmt.setString(2, refreshtok.getTokenId());
            stmt.setInt(3, refreshtok.getRemainingRefreshes());
            stmt.setLong(4, refreshtok.getCreatedTime());
            stmt.setLong(5, refreshtok.getLastRefreshedTime());
            stmt.executeUpdate(); 
            success = true;         
        }
        finally {
            if (success) {
                conn.commit();
            }
            else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            closeStatement(stmt);
            releaseConnection(conn);
        }          
    }
    
    /**
     * Builds parameterised SQL from a table name and a column array whose entry 0 is the key. For
     * columns {A,B,C} on table T, INSERT gives INSERT INTO T (A,B,C) VALUES(?,?,?) and UPDATE
     * gives UPDATE T SET B=?,C=? WHERE A = ?. SELECT gives SELECT A,B,C FROM T, to which
     * SELECTwithWHERE adds WHERE A = ?. DELETE gives DELETE FROM T WHERE A = ?. Only table and
     * column constants are joined into the text; values are always left as ? parameters.
     */
    private static String getSQL(String operation, String TABLENAME, String[] COLUMNS) {
        StringBuilder sb = new StringBuilder();
        boolean insert = false;
        boolean update = false;
        boolean select = false;
        boolean selectwWhere = false; 
        if(OPERATION_INSERT.equals(operation)) {
            sb.append(OPERATION_INSERT).append(" INTO");
            insert = true;
        }
        else if(OPERATION_UPDATE.equals(operation)) {
            sb.append(OPERATION_UPDATE);
            update = true;
        }
        else if(OPERATION_SELECT.equals(operation) || OPERATION_SELECT_WITH_WHERE.equals(operation)) {
            sb.append(OPERATION_SELECT).append(" ");
            select = true;
            if(OPERATION_SELECT_WITH_WHERE.equals(operation)) //have to handle this differently, where clause
                selectwWhere = true;                          //has parameter and select may not
        }
        else if(OPERATION_DELETE.equals(operation)) {
            // DELETE returns at once because it needs only the key column, not the column list
            // built below.
            sb.append(OPERATION_DELETE).append(FROM).append(TABLENAME).append(" WHERE ").append(COLUMNS[0]).append(" = ?");
            return sb.toString();
        }
        
        if(insert) {
            sb.append(" ").append(TABLENAME).append(" (");
        }
        else if(update) {
            sb.append(" ").append(TABLENAME).append(" SET ");
        }
        
        // Collects one ? per column; it is appended only for INSERT and is discarded for the other
        // operations.
        StringBuilder sb_values = new StringBuilder("VALUES(");
       
        int startIndex = (update==true) ? 1 : 0; //update skips the primary key column in the column array
        for(int i = startIndex; i < COLUMNS.length; i++) {
            // A separator goes before every column except the first one emitted, which is index 1
            // for UPDATE and index 0 otherwise.
            if(i!=startIndex) {
                sb.append(',');
                if (insert) 
                    sb_values.append(',');
            }
            sb.append(COLUMNS[i]);
            if (insert) {
                sb_values.append('?');
            }
            if(update) {
                sb.append("=?");
            }
        }
        
        if (select){
            sb.append(FROM).append(TABLENAME);
        }
        else if(insert) {
            sb.append(") ").append(sb_values.toString()).append(")");
        }
        if(update || selectwWhere) {
            sb.append(" WHERE ").append(COLUMNS[0]).append(" = ?"); //COLUMN[0] is primary key 
        }
        return sb.toString();
      
    }
    /**
     * Close failures are swallowed, so cleanup in a finally block cannot replace an exception
     * already thrown from the try block.
     */
    private static void closeResultSet(ResultSet rs) {
        if(rs==null) {
            return;
        }
        try {
            rs.close();
        }
        catch(SQLException e) {}
    }
    /**
     * The isClosed check lets callers close a statement early inside try and again in finally; any
     * SQLException from either check or close is dropped.
     */
    private static void closeStatement(Statement stmt) {
        if(stmt==null) {
            return;
        } else {
            try {
                if (!stmt.isClosed()) {
                    stmt.close();
                }
            } catch (SQLException e) {}

        }
    }
    
    /**
     * Loads only access tokens that are unexpired at call time, with -1 meaning no expiry; the
     * current time in milliseconds is written into the SQL as a literal number. Each base token is
     * taken from ConfigStore.getInstance().getToken by token id, not from this query.
     */
    @Override
    public void loadAccessToken(CacheCallbackHandler<AccessToken> callbackHandler)
            throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();           
            stmt = conn.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append(getSQL(OPERATION_SELECT, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));           
            // getSQL's plain SELECT ends at the table name, so this WHERE clause can be appended
            // directly; with no other condition, the OR needs no brackets.
            sql.append(" WHERE EXPIRE_TIME = -1 OR EXPIRE_TIME > " + System.currentTimeMillis());
            rs = stmt.executeQuery(sql.toString());
            String accessTokenId = null;     
            while (rs.next()) {
                AccessToken token = new AccessToken();
                token.setUpdate(true);
                accessTokenId = rs.getString(1);//ACCESSTOKEN_ID
                token.setAccessTokenId(accessTokenId);
                token.setTokenId(rs.getString(2));//TOKEN_ID
                token.setCreatedTime(rs.getLong(3));//CREATED_TIME
                token.setExpireTime(rs.getLong(4));  //EXPIRE_TIME
                Token baseToken = ConfigStore.getInstance().getToken(token.getTokenId());
                token.setBaseToken(baseToken);
                callbackHandler.process(token);
            }
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);    
        }   
    }
        
    /**
     * Loads every refresh token row with no expiry filter; positions 1 to 5 follow
     * RefreshToken.REFRESHTOKEN_COLUMNS, the order insertRefreshToken writes.
     */
    @Override
     public void loadRefreshToken(CacheCallbackHandler<RefreshToken> callbackHandler)
            throws SQLException {
        Connection conn = null;
        Statement stmt = null;    
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_REFRESHTOKEN", 
                    RefreshToken.REFRESHTOKEN_COLUMNS));
            String refreshTokenId = null;
            while (rs.next()) {
                RefreshToken token = new RefreshToken();
                token.setUpdate(true);
                refreshTokenId = rs.getString(1); //REFRESHTOKEN_ID
                token.setRefreshTokenId(refreshTokenId);
                token.setTokenId(rs.getString(2));//TOKEN_ID
                token.setRemainingRefreshes(rs.getInt(3));//COUNTER
                token.setCreatedTime(rs.getLong(4));//CREATED_TIME
                token.setLastRefreshedTime(rs.getLong(5));  //LAST_REFRESHED_TIME
                callbackHandler.process(token);
            }               
        }
        finally {
            closeStatement(stmt);
            releaseConnection(conn);    
        }       
    }
   
    /**
     * Rebuilds each scope, turning the two byte columns back into values and URL templates through
     * Scope, which is where the declared IOException can arise.
     */
    @Override
    public void loadScopeData(CacheCallbackHandler<Scope> callbackHandler)
            throws SQLException, IOException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_SCOPE", 
                    Scope.SCOPE_COLUMNS));
            String scopeName = null;
            while (rs.next()) {
                Scope scope = new Scope();
                scope.setUpdate(true);
                scopeName = rs.getString(1); //SCOPE_NAME
                scope.setName(scopeName);
                scope.setValuesFromBytes(rs.getBytes(2)); //VALUES
                scope.setDescription(rs.getString(3)); 
                scope.setUrlTemplatesFromBytes(rs.getBytes(4)); 
                callbackHandler.process(scope);
            }
        }  
        finally {
            closeStatement(stmt);
            releaseConnection(conn);    
        }       
    }
    
    /**
     * Fills redirect URIs from column 2 of the matching rows; when none are found the
     * registration's list is not set.
     */
    static void loadClientRedirUris(ClientRegistration clientreg, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_REDIR", 
                    ClientRegistration.CLIENT_REDIR_COLUMNS));
            stmt.setString(1, clientreg.getClientId());
            rs = stmt.executeQuery();
            List<String> urls = new ArrayList<>();
            while(rs.next()) 
                urls.add(rs.getString(2)); //URL
            if(!urls.isEmpty()) {
                String[] values = new String[urls.size()];
                urls.toArray(values);
                clientreg.setRedirectURIs(values);
            }
        }
        finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
    
    /**
     * Fills client scopes from column 2 of the matching rows; when none are found the
     * registration's scopes are not set.
     */
    static void loadClientScopes(ClientRegistration clientreg, Connection conn) throws SQLException {
        PreparedStatement stmt = null;    
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_CLIENT_SCOPE", 
                    ClientRegistration.CLIENT_SCOPE_COLUMNS));
            stmt.setString(1, clientreg.getClientId());
            rs = stmt.executeQuery();
            List<String> list = new ArrayList<>();
            while(rs.next()) 
                list.add(rs.getString(2)); //SCOPE_NAME
            if(!list.isEmpty()) {
                String[] values = new String[list.size()];
                list.toArray(values);
                clientreg.setScopes(values);
            }
        }
        finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }
    
    /**
     * Passes every client registration to callbackHandler after loading its redirect URIs and
     * scopes with two further queries on the same connection. The secret is set as stored, so one
     * written through encryptClientSecret comes back in encrypted form. Column 15 is read as a
     * short, matching the short written on insert, and wrapped in AllowedGrants.
     */
    @Override
    public void loadClientRegistrations(CacheCallbackHandler<ClientRegistration> callbackHandler)
            throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSQL(OPERATION_SELECT, "IS_OAUTH_CLIENTS", 
                    ClientRegistration.CLIENT_REG_COLUMNS));
            String clientId = null;
            while (rs.next()) {
                ClientRegistration clientreg = new ClientRegistration();
                clientreg.setUpdate(true);
                clientId = rs.getString(1); //CLIENT_ID
                clientreg.setClientId(clientId);
                clientreg.setName(rs.getString(2)); //NAME
                clientreg.setVersion(rs.getString(3)); 
                clientreg.setTypeFromInt(rs.getInt(4));  
                clientreg.setTokenLifetime(rs.getInt(5));
                clientreg.setTokenRefreshLimit(rs.getInt(6));
                clientreg.setClientSecret(rs.getString(7));
                clientreg.setEnabledFromInt(rs.getInt(8));
                clientreg.setNotes(rs.getString(9));
                clientreg.setApprovalPageTitle(rs.getString(10));
                clientreg.setApprovalPageHeading(rs.getString(11));
                clientreg.setApprovalPageLogoFilename(rs.getString(12));
                clientreg.setApprovalPageFooter(rs.getString(13));
                clientreg.setApprovalPageFilename(rs.getString(14));
                AllowedGrants grants = new AllowedGrants(rs.getShort(15)); 
                clientreg.setAllowedGrants(grants);
                clientreg.setRequirePKCE(rs.getInt(16));
                loadClientRedirUris(clientreg, conn);
                loadClientScopes(clientreg, conn);  
                callbackHandler.process(clientreg);
            }
        }     
        finally {
            closeStatement(stmt);
            releaseConnection(conn);    
        }      
    }
   
    /**
     * Returns a function that looks up one access token by id. Each call takes and releases its
     * own connection and returns null when no unexpired row matches. Since Function.apply cannot
     * throw checked exceptions, SQL failures are rethrown wrapped in OAuthPersistorException. No
     * database work happens when the function is created.
     */
    @Override
    public Function<String, AccessToken> getLazyAccessTokenLoader()
            throws SQLException {
        Function<String, AccessToken> func = (String accessTokenId) -> {
            AccessToken token = null;
            Connection conn = null;            
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();            
                StringBuilder sql = new StringBuilder();
                sql.append(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_ACCESSTOKEN",
                        AccessToken.ACCESSTOKEN_COLUMNS));
                // The brackets make AND apply to the whole OR; without them, every row with
                // EXPIRE_TIME above the current time would match whatever id was bound.
                sql.append(" AND (EXPIRE_TIME = -1 OR EXPIRE_TIME > " + System.currentTimeMillis() + ")");
                stmt = conn.prepareStatement(sql.toString());
                stmt.setString(1, accessTokenId);
                rs =  stmt.executeQuery();
                String tokenId = null;
                if(rs.next()) {
                    token = new AccessToken();
                    token.setUpdate(true);
                    accessTokenId = rs.getString(1);//ACCESSTOKEN_ID
                    token.setAccessTokenId(accessTokenId);
                    tokenId = rs.getString(2); //TOKEN_ID
                    token.setTokenId(tokenId);
                    token.setCreatedTime(rs.getLong(3)); //CREATED_TIME
                    token.setExpireTime(rs.getLong(4)); //EXPIRE_TIME
                }
            }
            catch(SQLException sqle) {
                throw new OAuthPersistorException(sqle);
            }
            finally {            
                closeResultSet(rs);
                closeStatement(stmt);
                try {
                    releaseConnection(conn);
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return token;
        };       
        return func;
    }
    
    /**
     * Returns a function that reads one IS_OAUTH_TOKEN row by token id, together with its scopes,
     * on a fresh connection per call, or null when no row matches. SQL errors are wrapped in
     * OAuthPersistorException. removeSubToken and deleteAccessTokenUsingId use it to reach a base
     * token.
     */
    @Override
    public Function<String, Token> getLazyTokenLoader() throws SQLException {
        Function<String, Token> func = (String tokenId) -> {
            Token token = null;
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                String accessTokenId = null;
                String refreshTokenId = null;                
                stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_TOKEN",
                        Token.TOKEN_COLUMNS));
                stmt.setString(1, tokenId);
                rs = stmt.executeQuery();               
                if(rs.next()) {
                    token = new Token();
                    token.setUpdate(true);
                    tokenId = rs.getString(1);//TOKEN_ID
                    token.setTokenId(tokenId);
                    token.setClientId(rs.getString(2));//CLIENT_ID
                    token.setOwnerId(rs.getString(3));//OWNER_ID
                    token.setGrantType(rs.getString(4));//GRANT_TYPE
                    token.setAuthCode(rs.getString(5));//AUTH_CODE
                    token.setTokenType(rs.getString(6));//TOKEN_TYPE
                    accessTokenId = rs.getString(7);//ACCESSTOKEN_ID
                    token.setAccessTokenId(accessTokenId);
                    refreshTokenId = rs.getString(8);//REFRESHTOKEN_ID
                    token.setRefreshTokenId(refreshTokenId);
                    // The first statement and result set are closed before loadTokenScopes opens
                    // its own on the same connection. The finally block closes them again, which
                    // closeStatement skips and which JDBC treats as a no-op for the result set.
                    closeResultSet(rs);
                    closeStatement(stmt);
                    loadTokenScopes(token, conn);
                }
            }
            catch(SQLException sqle) {
                throw new OAuthPersistorException(sqle);
            }
            finally {
                closeResultSet(rs);
                closeStatement(stmt);
                try {
                    releaseConnection(conn);
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return token;
        };       
        return func;
    }
    
    /**
     * Follows the same per-call pattern for refresh tokens, with no expiry test; null is returned
     * when the id is unknown.
     */
    @Override
    public Function<String, RefreshToken> getLazyRefreshTokenLoader() throws SQLException {      
        Function<String, RefreshToken> func = (String refreshTokenId) -> {
            RefreshToken token = null;
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = getConnection();                   
                stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_REFRESHTOKEN",
                        RefreshToken.REFRESHTOKEN_COLUMNS));
                stmt.setString(1, refreshTokenId);
                rs = stmt.executeQuery();
                String tokenId = null;
                if(rs.next()) {
                    token = new RefreshToken();
                    token.setUpdate(true);
                    refreshTokenId = rs.getString(1);//REFRESHTOKEN_ID
                    token.setRefreshTokenId(refreshTokenId);
                    tokenId = rs.getString(2);//TOKEN_ID
                    token.setTokenId(tokenId);
                    token.setRemainingRefreshes(rs.getInt(3));//COUNTER
                    token.setCreatedTime(rs.getLong(4));//CREATED_TIME
                    token.setLastRefreshedTime(rs.getLong(5)); //LAST_REFRESHED_TIME
                }
            }
            catch(SQLException sqle) {
                throw new OAuthPersistorException(sqle);
            }
            finally {
                closeResultSet(rs);
                closeStatement(stmt);
                try {
                    releaseConnection(conn);
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return token;
        };       
        return func;
    }
    
    /**
     * Returns a cleanup function. Its argument caps the rows deleted per statement when it is
     * above zero, and its result is the total number of rows deleted from IS_OAUTH_TOKEN and
     * IS_OAUTH_ACCESSTOKEN. The SQL form depends on the vendor code of the "ISInternal" pool:
     * codes 1, 3 and 8 delete through a subselect, while any other code runs direct DELETE
     * statements and ignores the cap. Any exception is wrapped in OAuthPersistorException.
     */
    @Override
    public Function<Integer, Long> expiredAccessTokensRemover() throws Exception {
        Function<Integer, Long> func = (Integer maxRows) -> {
            Connection conn = null;
            PreparedStatement stmt1 = null;
            PreparedStatement stmt2 = null;
            long rowCount = 0;
            try {
                int dbType = JDBCConnectionManager.getConnPool(JDBC_FN_NAME).getDBVendor();
                conn = getConnection();
                // The time is read once, so both statements judge expiry against the same instant,
                // and -1 never counts as expired.
                String currentTime = Long.toString(System.currentTimeMillis());
                if(dbType==1 || dbType==3 || dbType==8) {
                    /*
                     * For these vendors the rows are deleted through a subselect,
                     * optionally limited to maxRows.
                     */
                    String SQL1 = "SELECT * FROM " + "IS_OAUTH_TOKEN" + " A " +
                                  "WHERE (REFRESHTOKEN_ID IS NULL AND EXISTS" 
                                        +" (SELECT ACCESSTOKEN_ID FROM " + "IS_OAUTH_ACCESSTOKEN" + " C " 
                                        +" WHERE A.ACCESSTOKEN_ID=C.ACCESSTOKEN_ID"
                                        +" AND EXPIRE_TIME < "+currentTime
                                        +" AND EXPIRE_TIME <> -1))"
                                  +" OR (REFRESHTOKEN_ID IS NOT NULL AND NOT EXISTS "
                                        +"(SELECT REFRESHTOKEN_ID FROM " + "IS_OAUTH_REFRESHTOKEN" + " B "
                                        +"WHERE A.REFRESHTOKEN_ID=B.REFRESHTOKEN_ID))";
                    // SQL1 above picks token rows that have no refresh token and whose access
                    // token has expired, plus token rows whose refresh token id has no
                    // IS_OAUTH_REFRESHTOKEN row. SQL2 picks expired access token rows whose base
                    // token still has a refresh token.
                    String SQL2 = "SELECT * FROM " + "IS_OAUTH_ACCESSTOKEN" + " A " +
                                  "WHERE EXPIRE_TIME < "+currentTime+" AND EXPIRE_TIME <> -1 "
                                  +"AND EXISTS "
                                  +"(SELECT ACCESSTOKEN_ID FROM " + "IS_OAUTH_TOKEN" + " B " 
                                  +"WHERE A.ACCESSTOKEN_ID = B.ACCESSTOKEN_ID AND REFRESHTOKEN_ID IS NOT NULL)";
                    
                    // Codes 1 and 8 apply the cap as a ROWNUM condition on the subselect and code
                    // 3 as a FETCH FIRST clause inside it; for example, maxRows 500 on code 3
                    // yields DELETE FROM (SQL1 FETCH FIRST 500 ROWS ONLY).
                    if(maxRows>0) {
                        if(dbType==1 || dbType==8) {
                            String deleteSQL = "DELETE FROM (%s) WHERE ROWNUM <= %s";
                            stmt1 = conn.prepareStatement(String.format(deleteSQL, SQL1, maxRows));
                            stmt2 = conn.prepareStatement(String.format(deleteSQL, SQL2, maxRows));
                        }
                        else {
                            String deleteSQL = "DELETE FROM (%s FETCH FIRST %s ROWS ONLY)";
                            stmt1 = conn.prepareStatement(String.format(deleteSQL, SQL1, maxRows));
                            stmt2 = conn.prepareStatement(String.format(deleteSQL, SQL2, maxRows));
                        }
                        
                    }
                    else {// don't limit the delete operation
                        stmt1 = conn.prepareStatement("DELETE FROM ("+SQL1+")");
                        stmt2 = conn.prepareStatement("DELETE FROM ("+SQL2+")");
                    }                    
                }
                else { // other vendors delete directly, without a row limit
                    // Here SQL1 matches token rows by TOKEN_ID against expired access tokens or
                    // missing refresh tokens, and SQL2 removes every expired access token row
                    // whatever its base token holds.
                    String SQL1 = "DELETE FROM "+"IS_OAUTH_TOKEN"+" " +
                                  "WHERE REFRESHTOKEN_ID IS NULL AND TOKEN_ID IN "
                                  +"(SELECT TOKEN_ID FROM "+"IS_OAUTH_ACCESSTOKEN"+" " 
                                  +"WHERE EXPIRE_TIME < "+currentTime+" AND EXPIRE_TIME <> -1) "
                                  +"OR (REFRESHTOKEN_ID IS NOT NULL AND TOKEN_ID NOT IN "
                                  +"(SELECT TOKEN_ID FROM "+"IS_OAUTH_REFRESHTOKEN"+"))";
                    String SQL2 = "DELETE FROM "+"IS_OAUTH_ACCESSTOKEN"+" " +
                                  "WHERE EXPIRE_TIME < "+currentTime+" AND EXPIRE_TIME <> -1";
                    stmt1 = conn.prepareStatement(SQL1);
                    stmt2 = conn.prepareStatement(SQL2);
                }
                // In the direct form, SQL2 removes every expired access token row that SQL1 looks
                // up, so the token rows have to be deleted first.
                long rowCount1 = stmt1.executeUpdate();
                JournalLogger.logDebugPlus(5, 9999, 10, "OAuth persistor removed " + rowCount1 + " access tokens from the Token table.");
                long rowCount2 = stmt2.executeUpdate();
                JournalLogger.logDebugPlus(5, 9999, 10, "OAuth persistor removed " + rowCount2 + " access tokens from the AccessToken table.");
                rowCount = rowCount1 + rowCount2;
            }
            catch(Exception e) {
                throw new OAuthPersistorException(e);
            }
            finally {
                closeStatement(stmt1);
                closeStatement(stmt2);
                try {
                    releaseConnection(conn);
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return rowCount;
        };
        return func;
    }

    /**
     * Returns a function that deletes one IS_OAUTH_TOKEN row by id on its own connection. It
     * answers true once the statement has run, even if no row matched; failures are logged at
     * debug level and rethrown wrapped.
     */
    @Override
    public Function<String, Boolean> deleteTokenUsingId() throws Exception {
        Function<String, Boolean> func = (String tokenId) -> {
            JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor is handling request to delete token="+tokenId);
            Connection conn = null;
            boolean success = false;
            try {  
                conn = getConnection();
                deleteToken(tokenId, conn);
                success = true;
                JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor deleted token="+tokenId);
            }
            catch(Exception e) {
                JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor failed to deleted token="+tokenId + " due to exception: "+e.getMessage());
                throw new OAuthPersistorException(e);
            }
            finally {
                try {
                    releaseConnection(conn);
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return success;
        };
        return func;
    }

    /**
     * Returns a function that deletes an access token by id, deciding what to remove from the
     * state of its base token. It returns false for an empty id, for an id with no access token
     * row, and when the base token is missing, though in that last case the access token row is
     * still deleted. If the base token points at this access token and has no refresh token, the
     * base token row is deleted instead. Otherwise the access token row is deleted and, when the
     * base token pointed at it, that pointer is nulled.
     */
    @Override
    public Function<String, Boolean> deleteAccessTokenUsingId() throws Exception {
        Function<String, Boolean> func = (String accessTokenId) -> {
            JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor is handling request to delete access token="+accessTokenId);
            if(Strings.isEmpty(accessTokenId)) {
                return false;
            }
            Connection conn = null;
            PreparedStatement stmt = null;
            boolean success = false;
            try {                
                // retrieveAccessTokenFromDB applies no expiry filter, so expired access tokens can
                // still be found and removed here.
                AccessToken accessToken = retrieveAccessTokenFromDB(accessTokenId);
                if(accessToken==null) {
                    JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor is not removing access token="+accessTokenId
                                +" because it is not found in the database.");
                    return false;
                }
                conn = getConnection();
                // The lazy loader takes a connection of its own, so two pooled connections are
                // held at once during this lookup.
                Token token = (Token) getLazyTokenLoader().apply(accessToken.getTokenId());
                if(token==null) {
                    stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", 
                            AccessToken.ACCESSTOKEN_COLUMNS));
                    stmt.setString(1, accessToken.getAccessTokenId());           
                    stmt.executeUpdate();
                    // success stays false to report that no base token was found, even though an
                    // access token row was deleted.
                    success = false;
                }
                else if(accessTokenId.equals(token.getAccessTokenId()) && Strings.isEmpty(token.getRefreshTokenId())) {
                    deleteToken(token.getTokenId(), conn);
                    success = true;
                    JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor deleted token="+token.getTokenId()+" to delete access token="+accessTokenId);
                }
                else {
                    stmt = conn.prepareStatement(getSQL(OPERATION_DELETE, "IS_OAUTH_ACCESSTOKEN", 
                            AccessToken.ACCESSTOKEN_COLUMNS));
                    stmt.setString(1, accessToken.getAccessTokenId());           
                    stmt.executeUpdate();
                    // ACCESSTOKEN_ID is nulled only if it still names this access token; any other
                    // linked id is left intact.
                    if(accessTokenId.equals(token.getAccessTokenId())) {
                        removeSubTokenIdFromToken(token.getTokenId(), true, false);
                    }
                    success = true;
                    JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor deleted access token="+accessTokenId);
                } 
            }
            catch(Exception e) {
                JournalLogger.logDebugPlus(9999, 10, "DBOAauthPersistor failed to deleted access token="+accessTokenId + " due to exception: "+e.getMessage());
                throw new OAuthPersistorException(e);
            }
            finally {
                closeStatement(stmt);
                try {
                    // conn is still null after an early return or a failure before getConnection.
                    if(conn!=null) {
                        releaseConnection(conn);
                    }
                }
                catch(SQLException sqle) {
                    throw new OAuthPersistorException(sqle);
                }
            }
            return success;
        };
        return func;
    }

    /**
     * Reads one access token row by id, with no expiry test, on its own connection. It returns
     * null when the row is absent and wraps SQL failures in OAuthPersistorException. The returned
     * object has no base token set.
     */
    public AccessToken retrieveAccessTokenFromDB(String accessTokenId) throws Exception {
        AccessToken token = null;
        Connection conn = null;          
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();            
            StringBuilder sql = new StringBuilder();
            sql.append(getSQL(OPERATION_SELECT_WITH_WHERE, "IS_OAUTH_ACCESSTOKEN", AccessToken.ACCESSTOKEN_COLUMNS));
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, accessTokenId);
            rs =  stmt.executeQuery();
            String tokenId = null;
            if(rs.next()) {
                token = new AccessToken();
                token.setUpdate(true);
                accessTokenId = rs.getString(1);//ACCESSTOKEN_ID
                token.setAccessTokenId(accessTokenId);
                tokenId = rs.getString(2); //TOKEN_ID
                token.setTokenId(tokenId);
                token.setCreatedTime(rs.getLong(3)); //CREATED_TIME
                token.setExpireTime(rs.getLong(4)); //EXPIRE_TIME
            }
        }
        catch(SQLException sqle) {
            throw new OAuthPersistorException(sqle);
        }
        finally {            
            closeResultSet(rs);
            closeStatement(stmt);
            try {
                releaseConnection(conn);
            }
            catch(SQLException sqle) {
                throw new OAuthPersistorException(sqle);
            }
        }
        return token;
    }
}
