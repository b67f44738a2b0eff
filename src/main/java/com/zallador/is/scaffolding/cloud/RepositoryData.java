package com.zallador.is.scaffolding.cloud;

/** A repository of the cloud projects: the URL of a package's repository, with its user and password when it has them. */
public class RepositoryData {

    private final String url;
    private final String username;
    private final String password;

    public RepositoryData(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
