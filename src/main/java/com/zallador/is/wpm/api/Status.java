package com.zallador.is.wpm.api;

/** How an operation of the package manager ended. */
public enum Status {
    SUCCESS, FAILURE
}
