package com.wm.util;

/** SOAP request settings of the current thread. */
public class SOAPUtil
{
    private static final ThreadLocal<Boolean> is46SOAPRequest = new ThreadLocal<Boolean>();

    /** Marks whether the request of this thread came to the legacy SOAP directive. */
    public static void setIS46SOAPRequest(boolean is46)
    {
        is46SOAPRequest.set(Boolean.valueOf(is46));
    }

    public static boolean isIS46SOAPRequest()
    {
        Boolean b = is46SOAPRequest.get();
        return b != null && b.booleanValue();
    }
}
