package com.zallador.is.oauth.cache;

/**
 * An unchecked failure of the OAuth store's database, thrown where a checked exception cannot
 * pass (the loaders and removers handed to the caches).
 */
public class OAuthPersistorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OAuthPersistorException(Throwable cause) {
        super(cause);
    }
}
