package com.wm.app.b2b.util;

import java.util.*;

/**
 * RepoStorageService of the namespace model, as its callers use it.
 */
public class RepoStorageService {
    private String commit;

    public RepoStorageService(String arg0) {
    }

    public RepoStorageService() {
    }

    public String commit() {
        return commit;
    }
}
