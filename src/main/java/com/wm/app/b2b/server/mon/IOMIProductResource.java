package com.wm.app.b2b.server.mon;

/**
 * A monitored object that is (part of) a product, with vendor, name and version.
 */
public interface IOMIProductResource {

    String getVendor() throws ISMException;

    LString getProductSuiteName() throws ISMException;

    LString getProductResourceName() throws ISMException;

    String getPatchLevel() throws ISMException;

    String getVersion() throws ISMException;
}
