package com.wm.app.b2b.client.lic;

import java.util.Date;

/**
 * The licence facts handed to the client side, copied from the server's KeyInfo after a
 * valid key has been read. Until then nothing is licensed.
 */
public class ClientKeyInfo {

    private static boolean partner = false;
    private static boolean tnPartner = false;
    private static boolean tnServer = false;
    private static boolean server = false;
    private static int maxTNPartners = 0;
    private static int custID = -1;
    private static int licenses = 0;
    private static Date expires = null;
    private static boolean guaranteedDeliveryLicensed = false;

    private ClientKeyInfo() {
    }

    public static void setPartner(boolean b) { partner = b; }

    public static void setTNPartner(boolean b) { tnPartner = b; }

    public static void setTNServer(boolean b) { tnServer = b; }

    public static void setServer(boolean b) { server = b; }

    public static void setMaxTNPartners(int n) { maxTNPartners = n; }

    public static void setCustID(int id) { custID = id; }

    public static void setLicenses(int n) { licenses = n; }

    public static void setExpires(Date d) { expires = d; }

    public static void setGuaranteedDeliveryLicensed(boolean b) { guaranteedDeliveryLicensed = b; }
}
