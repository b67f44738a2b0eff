// Stand-in for the exception of the vendor's licence-key library (com.zallador.common.lic),
// which no public registry serves; thrown by the SagLic stand-in for every key.
package com.zallador.common.lic;

public class SagLicException extends Exception {

    private static final long serialVersionUID = 1L;

    public SagLicException(String msg) {
        super(msg);
    }
}
