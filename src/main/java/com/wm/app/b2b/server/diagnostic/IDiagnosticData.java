package com.wm.app.b2b.server.diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The diagnostic data of an optional component, loaded by class name when the component's
 * package is enabled. Each method writes one part of the data and returns the name of the file
 * that the part is stored under in the diagnostic archive.
 */
public interface IDiagnosticData {

    /** Writes the component's configuration as text. */
    String getConfigData(PrintWriter writer);

    /** Copies the component's configuration file as it is. */
    String getConfigFile(ByteArrayOutputStream out) throws IOException;

    /** Writes the component's run-time state as text. */
    String getRuntimeData(PrintWriter writer);
}
