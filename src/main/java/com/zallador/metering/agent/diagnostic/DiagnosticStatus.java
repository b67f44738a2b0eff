package com.zallador.metering.agent.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one check of the metering agent: whether it passed, and what the check found.
 */
public class DiagnosticStatus {

    /** The checks of the metering agent. */
    public enum DiagnosticType {
        AGENT_VERSION("Agent version"),
        AGENT_CONFIGURATION("Agent configuration"),
        MEASUREMENT_LOG_FILES("Measurement log files"),
        DRY_RUN("Dry run");

        private final String name;

        DiagnosticType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final DiagnosticType type;
    private boolean status = true;
    private final List<String> trace = new ArrayList<String>();

    DiagnosticStatus(DiagnosticType type) {
        this.type = type;
    }

    public DiagnosticType getDiagnosticType() {
        return type;
    }

    public boolean getStatus() {
        return status;
    }

    public List<String> getTraceMessages() {
        return trace;
    }

    void pass(String message) {
        trace.add(message);
    }

    void fail(String message) {
        status = false;
        trace.add(message);
    }
}
