/*
 * Maps circuit-breaker codes to English message text. Each int constant names a code whose value
 * is the number after the "20." prefix of a row key in contents, and getContents hands that table
 * to the inherited bundle logic for lookup. Patterns mark arguments as {0}, {1} and {2}, with the
 * service name usually first, so callers must pass arguments in that order. Apart from the static
 * table, built once when the class initializes, the class keeps no state.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Subclass of the shared list-bundle base whose only job is to supply the circuit-breaker table;
 * the _en subclass inherits it unchanged.
 */
public class CircuitBreakerResourceBundle extends B2BListResourceBundle{

    /**
     * Codes 7001 to 7005 report state changes and enabling or disabling; CIRCUIT_BREAKER_OPENED is
     * 7001, so its text sits under key "20.7001" and takes the service name as {0}.
     */
    public static final int CIRCUIT_BREAKER_OPENED = 7001;
    public static final int CIRCUIT_BREAKER_CLOSED = 7002;
    public static final int CIRCUIT_BREAKER_HALF_OPENED = 7003;
    public static final int CIRCUIT_BREAKER_ENABLED = 7004;
    public static final int CIRCUIT_BREAKER_DISABLED = 7005;
    /**
     * Key "20.7006" takes three arguments: the service as {0}, the old state as {1} and the new
     * state as {2}.
     */
    public static final int CIRCUIT_BREAKER_STATE = 7006;
    /**
     * Codes 7007 to 7011 trace the half-open gate: checking, waiting because the service already
     * runs half-open, entering, ending the wait, and completing.
     */
    public static final int CIRCUIT_BREAKER_ENTERING_HALFOPEN_STATE = 7007;
    public static final int CIRCUIT_BREAKER_WAIT_HALFOPEN_STATE = 7008;
    public static final int CIRCUIT_BREAKER_ENTERED_HALFOPEN_STATE = 7009;
    public static final int CIRCUIT_BREAKER_WAIT_HALFOPEN_STATE_DONE = 7010;
    public static final int CIRCUIT_BREAKER_EXIT_HALFOPEN_STATE = 7011;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE = 7012;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT= 7013;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_EXCEPTION= 7014;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ON_DATA_READ = 7015;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_SUCCESS = 7016;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT = 7017;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT_SUCCESS = 7018;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT_ERROR = 7019;
    /**
     * Codes 7020, 7021, 7025, 7028 and 7029 have rows under both "20.<code>" and the bare number,
     * so a lookup with either key form finds text; the other codes have only the prefixed row.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ERROR = 7020;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR = 7021;
    /**
     * Key "20.7022" puts the configured open-circuit action in {1}, while 7023 names the other
     * service being invoked in {1}.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_OPEN_CIRCUIT = 7022;
    public static final int CIRCUIT_BREAKER_INVOKING_ANOTHER_SERVICE_OPEN_CIRCUIT = 7023;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_HALFOPEN_CIRCUIT = 7024;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR_ON_WAIT = 7025;
    public static final int CIRCUIT_BREAKER_CANNOT_DISABLE = 7026;
    /**
     * Codes skip 7027 here and 7031 to 7039 below, so a code cannot be worked out by counting
     * constants; choose an unused number and add a matching "20." row.
     */
    public static final int CIRCUIT_BREAKER_OPEN_EXCEPTION = 7028;
    public static final int CIRCUIT_BREAKER_CANCEL_THREAD = 7029;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CANCEL = 7030;
    public static final int CIRCUIT_BREAKER_INVOKING_SAME_SERVICE_OPEN_CIRCUIT = 7040;
    
    
    /**
     * Returns the shared static array itself rather than a copy, so every instance of this bundle
     * and its subclass reads the same rows.
     */
    protected Object[][] getContents() {
        return contents;
    }
    
    /**
     * Rows are two-element pairs of key and message pattern. Only the matching digits tie a
     * constant to its row, so a constant and its key must be changed together.
     */
    static final Object[][] contents = {
        {"20.7001", "Circuit breaker opened for service {0}."},
        {"20.7002", "Circuit breaker closed for service {0}."},
        {"20.7003", "Circuit breaker for service {0} is in half-open state."},
        {"20.7004", "Enabled circuit breaker for service {0}."},
        {"20.7005", "Disabled circuit breaker for service {0}."},
        {"20.7006", "Changing circuit breaker state for service {0} from {1} to {2}."},
        {"20.7007", "Checking to see if service {0} can execute in half-open state."},
        {"20.7008", "Service {0} already executing in half-open state. Waiting for service to exit half-open state."},
        {"20.7009", "Executing service {0} in half-open state."},
        {"20.7010", "Exiting wait of service {0} in half-open state."},
        {"20.7011", "Execution of service {0} in half-open state is complete."},        
        {"20.7012", "Invoking service {0} configured for circuit breaker."},
        {"20.7013", "Service {0} configured for circuit breaker timed out with an exception. Message : {1}"},
        {"20.7014", "Service {0} configured for circuit breaker returned with an exception. Message : {1}"},
        {"20.7015", "Service {0} configured for circuit breaker timed out on receiving results from service."},
        {"20.7016", "Service {0} configured for circuit breaker completed successfully."},
        {"20.7017", "Circuit for service {0} is closed. Executing the service."},
        {"20.7018", "Service {0} executed successfully in closed state."},
        {"20.7019", "Service {0} completed with an error in closed state. Message {1}"},
        {"20.7020", "Timeout occurred during execution of a service {0} configured for circuit breaker."},
        {"7020", "Timeout occurred during execution of a service {0} configured for circuit breaker."},
        {"20.7021", "Error occurred during execution of a service {0} configured for circuit breaker. Message : {1}"},
        {"7021", "Error occurred during execution of a service {0} configured for circuit breaker. Message : {1}"},
        {"20.7022", "Circuit for service {0} is open. Action for throw an exception is set as {1}."},
        {"20.7023", "Circuit for service {0} is open. Invoking service {1}."},
        {"20.7024", "Circuit for service {0} is half-open. Executing the service."},
        {"20.7025", "An error occurred while waiting to execute the service {0} configured for circuit breaker."},
        {"7025", "An error occurred while waiting to execute the service {0} configured for circuit breaker."},
        {"20.7026", "Circuit breaker is not enabled for service {0}. Cannot disable circuit breaker for service {0}."},
        {"20.7028", "Circuit breaker for service {0} is opened. Service is configured to throw a ServiceException."},
        {"7028", "Circuit breaker for service {0} is opened. Service is configured to throw a ServiceException."},
        {"20.7029", "Circuit breaker for service {0} has timed out. Canceling execution of service."},
        {"7029", "Circuit breaker for service {0} has timedo ut. Canceling execution of service."},
        {"20.7030", "Circuit breaker for service {0} has timed out. Canceling service execution."},
        {"20.7040", "Service {0} cannot specify itself as the Circuit open service."},
    };
}
