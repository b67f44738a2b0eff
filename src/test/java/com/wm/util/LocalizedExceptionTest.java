package com.wm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import org.junit.jupiter.api.Test;

/** A service error names a bundle, a key and arguments; its text is the bundle's, arguments in place. */
class LocalizedExceptionTest {

    @Test
    void serviceExceptionTakesItsTextFromTheBundle() {
        ServiceException e = new ServiceException(AccessExceptionBundle.class, AccessExceptionBundle.ACCOUNT_LOCKED, "",
                new Object[] {"joe"});
        assertEquals("User joe is locked.", e.getMessage());
        assertEquals("[ISS.0084.9016]", e.getMsgId());
    }
}
