package com.zallador.is.wpm.api;

/** A package asked of the package manager: its name and version (null: the repository's latest). */
public interface IPackage {

    String getName();

    String getVersion();
}
