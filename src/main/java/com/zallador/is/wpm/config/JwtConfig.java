package com.zallador.is.wpm.config;

/** The bearer token that a repository is reached with. */
public class JwtConfig {

    private final String jwtToken;

    public JwtConfig(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public String getJwtToken() {
        return jwtToken;
    }
}
