package com.zallador.eventstreaming.api;

/** A provider transaction that acknowledgements can be part of. */
public interface Transaction {
}
