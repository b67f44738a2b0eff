package com.zallador.is.wpm.security.git;

import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** A Git repository reached with a user name and password. */
public class GitAuthStrategyBasic {

    private final String user;
    private final String password;

    public GitAuthStrategyBasic(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The credentials that a fetch presents. */
    public CredentialsProvider getCredentials() {
        return new UsernamePasswordCredentialsProvider(user == null ? "" : user, password == null ? "" : password);
    }
}
