package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.Date;

/**
 * One component of the licence key (sales info, product info, the server, ...).
 */
public interface ComponentInfo {

    boolean isComponentPresent();

    void clearComponentInfo();

    String getComponentName();

    boolean isExpiryUnlimited() throws OperationNotSupportedException;

    boolean isExpired() throws OperationNotSupportedException;

    Date getExpiryDate() throws OperationNotSupportedException;

    /** Reads the component from the key cached by LicUtil. */
    void setComponentInfo();

    /** The component's entries for display; only called on a present component. */
    IData getComponentInfo();
}
