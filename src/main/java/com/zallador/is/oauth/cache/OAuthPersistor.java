package com.zallador.is.oauth.cache;

import com.zallador.is.oauth.cache.db.CacheCallbackHandler;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.function.Function;

/**
 * Keeps the OAuth records (client registrations, tokens, access and refresh tokens, scopes) in a
 * lasting store behind the caches: writes them, deletes them and loads them back.
 */
public interface OAuthPersistor {

    /** The log facility of the OAuth messages. */
    int FACILITY = 10;

    /** Logs the failure of a write or delete under message msgId of the OAuth facility. */
    static void logException(int msgId, Throwable t) {
        JournalLogger.logError(msgId, FACILITY, t.toString());
    }

    /** Creates or updates the tables of the store. */
    void migrate() throws Exception;

    void deleteToken(Token token) throws SQLException;

    void deleteClientRegistration(String clientId) throws SQLException;

    void deleteAccessToken(AccessToken accessToken, boolean deleteToken) throws SQLException;

    void deleteRefreshToken(RefreshToken refreshToken) throws SQLException;

    void deleteAllTokens() throws SQLException;

    void insertScopeData(Scope scope) throws SQLException, IOException;

    void updateScopeData(Scope scope) throws SQLException, IOException;

    void deleteScopeData(String scopeName) throws SQLException;

    void loadTokens(CacheCallbackHandler<Token> callbackHandler) throws SQLException;

    void insertAccessToken(AccessToken accesstok) throws SQLException;

    void updateAccessToken(AccessToken accesstok) throws SQLException;

    void updateRefreshToken(RefreshToken refreshtok) throws SQLException;

    void insertClientRegistration(ClientRegistration clientReg) throws SQLException;

    void updateClientRegistration(ClientRegistration clientReg) throws SQLException;

    void insertRefreshToken(RefreshToken refreshtok) throws SQLException;

    void loadAccessToken(CacheCallbackHandler<AccessToken> callbackHandler) throws SQLException;

    void loadRefreshToken(CacheCallbackHandler<RefreshToken> callbackHandler) throws SQLException;

    void loadScopeData(CacheCallbackHandler<Scope> callbackHandler) throws SQLException, IOException;

    void loadClientRegistrations(CacheCallbackHandler<ClientRegistration> callbackHandler) throws SQLException;

    /** Reads an access token by id from the store. */
    Function<String, AccessToken> getLazyAccessTokenLoader() throws SQLException;

    Function<String, Token> getLazyTokenLoader() throws SQLException;

    Function<String, RefreshToken> getLazyRefreshTokenLoader() throws SQLException;

    /** Deletes up to the given number of expired access tokens and gives how many went. */
    Function<Integer, Long> expiredAccessTokensRemover() throws Exception;

    Function<String, Boolean> deleteTokenUsingId() throws Exception;

    Function<String, Boolean> deleteAccessTokenUsingId() throws Exception;
}
