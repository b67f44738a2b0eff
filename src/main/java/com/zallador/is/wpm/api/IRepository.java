package com.zallador.is.wpm.api;

/** Where the package manager gets packages from. */
public interface IRepository {

    /** Fetches the package's files; answers the folder that holds them. */
    java.io.File fetch(IPackage pkg) throws WpmException;
}
