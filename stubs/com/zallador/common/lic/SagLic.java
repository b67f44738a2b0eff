// Stand-in for the vendor's licence-key library (com.zallador.common.lic), which no public
// registry serves. It accepts no key: every check throws SagLicException, so the server runs
// with the refused-key path of KeyInfo (no licensed sessions, no licensed features).
package com.zallador.common.lic;

import java.util.Calendar;

public class SagLic {

    public SagLic() {
    }

    private static SagLicException refused(String what) {
        return new SagLicException("Licence key refused: " + what + " cannot be verified");
    }

    /** Checks the signature of the key; no signature is accepted. */
    public void LICcheckSignature(String keyContent) throws SagLicException {
        throw refused("signature");
    }

    /** Checks that the component has not expired; no key is accepted. */
    public void LICcheckExpiration(String keyFile, String component) throws SagLicException {
        throw refused("expiration of " + component);
    }

    public int getDaysUntilExpirationDate(String keyFile, String component) throws SagLicException {
        throw refused("expiration of " + component);
    }

    public Calendar getExpirationDate(String keyFile, String component) throws SagLicException {
        throw refused("expiration of " + component);
    }

    public boolean isExpirationDateUnlimited(String keyFile, String component) throws SagLicException {
        throw refused("expiration of " + component);
    }
}
