package com.wm.app.b2b.server.saaj;

import static org.junit.jupiter.api.Assertions.*;

import javax.xml.namespace.QName;
import org.junit.jupiter.api.Test;

/** Faults of SOAP 1.2 messages and their codes. */
class SOAPFaultTest {

    @Test
    void subcodeOfAFaultWithoutCodeIsRefused() throws Exception {
        SOAPFault fault = new SOAPFault(null, null, "SOAP 1.2 Protocol", null);
        assertFalse(fault.getChildElements(new QName("http://www.w3.org/2003/05/soap-envelope", "Code")).hasNext());
        assertThrows(javax.xml.soap.SOAPException.class,
                () -> fault.appendFaultSubcode(new QName("urn:example", "Busy", "ex")));
    }
}
