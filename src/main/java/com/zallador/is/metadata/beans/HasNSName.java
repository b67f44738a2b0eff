package com.zallador.is.metadata.beans;

/**
 * A bean that records the full namespace name of its asset.
 */
public interface HasNSName {

    void setNSName(String nsName);
}
