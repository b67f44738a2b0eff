package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Name;

/**
 * Settings and names of the SOAP support: the directive under which SOAP requests arrive, the
 * default envelopes, and the actor (the URL of this server as SOAP node) of the request that the
 * current thread serves.
 */
public class SOAP
{
    public static final String SOAP_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_1_2_ENV_URI = "http://www.w3.org/2003/05/soap-envelope";

    public static final Name NAME_SOAP_ENV_PREFIX = Name.create("SOAP-ENV");
    public static final Name NAME_SOAP_ENV = Name.create(SOAP_ENV_URI);
    public static final Name NAME_SOAP_1_2_ENV = Name.create(SOAP_1_2_ENV_URI);
    public static final Name NAME_ACTOR = Name.create("actor");
    public static final Name NAME_ROLE = Name.create("role");
    public static final Name NAME_MUST_UNDERSTAND = Name.create("mustUnderstand");

    private static final ThreadLocal<String> actor = new ThreadLocal<String>();

    /** The directive (first path element) under which SOAP requests arrive, "soap" by default. */
    public static String getSOAPdirective()
    {
        return Config.getProperty("soap", "watt.server.SOAP.directive");
    }

    /** The actor of the request that this thread serves; "" when none was set. */
    public static String getSOAPActor()
    {
        String a = actor.get();
        return a == null ? "" : a;
    }

    public static void setSOAPActor(String soapActor)
    {
        actor.set(soapActor);
    }

    /** Works out the actor of the current request from its HTTP state. */
    public static String resolveSOAPActorInfo()
    {
        return HTTPSOAPHandler.getSOAPActorInfo();
    }

    public static String getDefaultEnvelope(String encoding)
    {
        return envelope(encoding, SOAP_ENV_URI);
    }

    public static String getDefaultEnvelope12(String encoding)
    {
        return envelope(encoding, SOAP_1_2_ENV_URI);
    }

    private static String envelope(String encoding, String envUri)
    {
        return "<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + envUri + "\"\n"
                + "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n"
                + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + "  <SOAP-ENV:Body>\n"
                + "  </SOAP-ENV:Body>\n"
                + "</SOAP-ENV:Envelope>\n";
    }
}
