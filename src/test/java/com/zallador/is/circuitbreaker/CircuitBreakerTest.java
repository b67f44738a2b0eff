package com.zallador.is.circuitbreaker;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A service with circuit breaker settings in its node.ndf (threshold 2 within 2 seconds, reset after
 * 2 seconds).
 * The breaker is behind the microservices licence that the refused key keeps off: the test turns
 * it on through the invoke manager's own setter, setMicroservicesLicensed.
 */
class CircuitBreakerTest {

    static final NSName ADD = NSName.create("sample.math:addInts");

    @TempDir
    Path home;

    static IData add(String a, String b) throws Exception {
        return Service.doInvoke(ADD, IDataFactory.create(new Object[][] {{"num1", a}, {"num2", b}}));
    }

    @Test
    void opensAfterTwoFailuresAndClosesAfterItsResetTime() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path ndf = home.resolve("packages/Sample/ns/sample/math/addInts/node.ndf");
        Files.writeString(ndf, Files.readString(ndf).replace("<value name=\"svc_type\">java</value>",
                "<value name=\"svc_type\">java</value>\n  <record name=\"circuitbreakersettings\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"enabled\">true</value>\n    <value name=\"failureThreshold\">2</value>\n"
                + "    <value name=\"failurePeriod\">2</value>\n"
                + "    <value name=\"circuitResetPeriod\">2</value>\n  </record>"));
        BehindLicence.start(home);
        try {
            InvokeManager.getDefault().setMicroservicesLicensed(true);
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            CircuitBreakerManager cb = CircuitBreakerManager.getInstance();
            assertEquals("3", IDataUtil.getString(add("1", "2").getCursor(), "value"));
            Exception first = assertThrows(ServiceException.class, () -> add("x", "2"));
            assertFalse(cb.isCircuitOpen(ADD.getFullName()));
            Exception second = assertThrows(ServiceException.class, () -> add("y", "2"));
            assertNotSame(first, second);
            assertTrue(cb.isCircuitOpen(ADD.getFullName()), "open after two failures");
            assertSame(second, assertThrows(ServiceException.class, () -> add("1", "2")), "the open circuit answers its exception action");
            Thread.sleep(2500);
            assertSame(second, assertThrows(ServiceException.class, () -> add("1", "2")), "the last answer while open");
            assertTrue(cb.isCircuitHalfOpen(ADD.getFullName()), "past its reset time");
            assertEquals("3", IDataUtil.getString(add("1", "2").getCursor(), "value"));
            assertTrue(cb.isCircuitClosed(ADD.getFullName()), "closed again after its reset time");
            // two failures further apart than the failure period do not open it, two within it do
            assertThrows(ServiceException.class, () -> add("x", "2"));
            Thread.sleep(2500);
            assertThrows(ServiceException.class, () -> add("y", "2"));
            assertTrue(cb.isCircuitClosed(ADD.getFullName()), "the first failure is past the failure period");
            assertThrows(ServiceException.class, () -> add("z", "2"));
            assertTrue(cb.isCircuitOpen(ADD.getFullName()), "two failures within the failure period");
        } finally {
            BehindLicence.stop();
        }
    }
}
