package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

/**
 * Abstract class defining the runtime contract for terminal operations.
 * 
 * @see TerminalConfig
 */
public abstract class Terminal implements TerminalConfig {

	/**
	 * Factory method to create Terminal instances.
	 * 
	 * @param terminal a terminal operation configuration instance of any supported type.
	 * @return the corresponding Terminal operation instance
	 */
	public static Terminal newInstance(TerminalConfig terminal) throws StreamingSubsystemException {
		// Unlike the Intermediate and Target factories, an unsupported type throws here instead of
		// returning null.
		if (terminal instanceof CalculateConfig)
			return new Calculate((CalculateConfig)terminal);
		if (terminal instanceof CollectConfig)
			return new Collect((CollectConfig)terminal);
		// A null terminal is not matched by instanceof and reaches this line, where
		// terminal.getType() throws NullPointerException.
		throw new StreamingSubsystemException("Unsupported Terminal operation: " + terminal.getType());
	}
	
	
	/**
	 * Performs the terminal operation on a single event.
	 * <PRE>
	 * Parameters:
	 *      event        The event instance to perform the terminal operation on.
     *      sharedState  A single instance of InvokeState which is shared among invocations of terminal
     *                   operation handlers.
	 * 
	 * Returns:
	 *     Whatever semantic meaning is attached by the specific handler - generally "true" means that
	 *     processing/flow should continue, "false" means the all processing for this event stream
     *     should stop.
	 * </PRE>
	 */
	public abstract boolean performOperation(IData event, InvokeState sharedState);
}
