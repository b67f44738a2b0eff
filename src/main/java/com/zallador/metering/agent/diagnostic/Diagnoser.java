package com.zallador.metering.agent.diagnostic;

import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.measures.CountMeasure;
import com.zallador.metering.agent.Measure;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks of the in-process metering agent, which writes its usage records to the log of
 * UsageMeasurement.
 */
public final class Diagnoser {

    private Diagnoser() {
    }

    /** The agent's version: the implementation version of its package, where the jar names one. */
    public static DiagnosticStatus checkAgentVersion() {
        DiagnosticStatus s = new DiagnosticStatus(DiagnosticStatus.DiagnosticType.AGENT_VERSION);
        Package p = UsageMeasurement.class.getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        s.pass("In-process metering agent" + (v == null ? "" : ", version " + v));
        return s;
    }

    /** The agent needs no configuration of its own beyond its log. */
    public static DiagnosticStatus checkAgentConfiguration() {
        DiagnosticStatus s = new DiagnosticStatus(DiagnosticStatus.DiagnosticType.AGENT_CONFIGURATION);
        s.pass("Usage records are written to the log " + UsageMeasurement.class.getName());
        return s;
    }

    /** Whether the log that takes the usage records is open for them. */
    public static DiagnosticStatus checkMeasurementLogFiles() {
        DiagnosticStatus s = new DiagnosticStatus(DiagnosticStatus.DiagnosticType.MEASUREMENT_LOG_FILES);
        Logger log = LogManager.getLogger(UsageMeasurement.class);
        if (log.isInfoEnabled())
            s.pass("The usage log " + log.getName() + " takes records");
        else
            s.fail("The usage log " + log.getName() + " is below level INFO; usage records are lost");
        return s;
    }

    /** Measures one invocation with the licence file named, as the server's metering will. */
    public static DiagnosticStatus dryRunCheck(String licenseKeyPath) {
        DiagnosticStatus s = new DiagnosticStatus(DiagnosticStatus.DiagnosticType.DRY_RUN);
        if (!new File(licenseKeyPath).canRead()) {
            s.fail("The licence file " + licenseKeyPath + " cannot be read");
            return s;
        }
        try {
            UsageMeasurement m = UsageMeasurement.builder().licenseFileInfo(licenseKeyPath)
                    .measure(new Measure[] { new CountMeasure("DryRun") }).build();
            m.start(null);
            m.complete(null);
            s.pass("A test measurement was recorded");
        } catch (RuntimeException e) {
            s.fail("A test measurement failed: " + e);
        }
        return s;
    }
}
