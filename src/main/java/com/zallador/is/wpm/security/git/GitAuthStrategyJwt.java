package com.zallador.is.wpm.security.git;

/** A Git repository reached with a bearer token, presented as the password of the token user. */
public class GitAuthStrategyJwt extends GitAuthStrategyBasic {

    public GitAuthStrategyJwt(String jwtToken) {
        super("token", jwtToken);
    }
}
