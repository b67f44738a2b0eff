/*
 * Checks that the rule manager validates gateway rules and saves them under a temporary home
 * folder. The offline start is pointed at that folder. A rule name with a blank is refused with a
 * validation message. A valid name is accepted once and refused as a duplicate the second time.
 * The saved name is then looked for in each readable file under the folder.
 */
package com.zallador.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.util.ValidationException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gateway rules added through the rule manager, as its start reads them from the home folder. */
class GatewayRulesTest {

    @TempDir
    static Path home;

    /**
     * Builds the smallest rule map the test needs: an enabled DENY rule for all request types,
     * where only the name changes.
     */
    static IData rule(String name) {
        IDataMap m = new IDataMap();
        m.put("ruleName", name);
        m.put("action", "DENY");
        m.put("isRuleEnabled", "true");
        m.put("requestType", "ALL");
        m.put("fromUI", "false");
        return m.getIData();
    }

    @Test
    void ruleNamesAreCheckedAndSaved() throws Exception {
        // Runs before getInstance so that the singleton reads and writes under the temporary home.
        EnterpriseGatewayRuleManager.initializeOffline(home.toFile());
        EnterpriseGatewayRuleManager m = EnterpriseGatewayRuleManager.getInstance();
        Exception e = assertThrows(ValidationException.class, () -> m.addRule(rule("big body")));
        assertTrue(e.getMessage().startsWith("ruleName must not contain any of: (blank space) ?"), e.getMessage());
        m.addRule(rule("bigBody_1.0"));
        // This add fails only because the first add of the same name was accepted and kept.
        e = assertThrows(ValidationException.class, () -> m.addRule(rule("bigBody_1.0")));
        assertEquals("Duplicate rule name: bigBody_1.0", e.getMessage());
        try (var s = Files.walk(home)) {
            // Every file under the home is walked rather than one path named, so the check holds
            // wherever the manager writes its rules.
            assertTrue(s.anyMatch(p -> p.toFile().isFile() && readable(p).contains("bigBody_1.0")));
        }
    }

    static String readable(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            // A file that cannot be read as UTF-8 text counts as empty, so the search moves on to
            // the next file.
            return "";
        }
    }
}
