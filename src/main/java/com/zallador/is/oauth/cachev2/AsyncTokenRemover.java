package com.zallador.is.oauth.cachev2;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.AccessToken;
import com.wm.app.b2b.server.Server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Removes access tokens that have expired from the cache from the database (and their tokens,
 * when nothing else holds them) on a background thread, so that the cache's expiry notice does
 * not wait for the database.
 */
public class AsyncTokenRemover {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OAuth token remover");
        t.setDaemon(true);
        return t;
    });

    private AsyncTokenRemover() {
    }

    /** Queues the removal of the expired access token. */
    public static void remove(final AccessToken accessToken) {
        executor.execute(() -> {
            try {
                // the token is already gone from the cache: remove it as the cache's writer does
                ConfigStore.getInstance().removeAccessToken(accessToken, true);
            } catch (Exception e) {
                Server.logError(e);
            }
        });
    }
}
