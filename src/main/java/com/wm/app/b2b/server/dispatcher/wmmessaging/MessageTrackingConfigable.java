package com.wm.app.b2b.server.dispatcher.wmmessaging;

/**
 * Lets messaging components ask where message tracking output goes and whether it is on for
 * producer or consumer side.
 */
public interface MessageTrackingConfigable {
	
	/**
	 * The LOGGING_OUTPUT_TYPE enum defines valid logging output types for
	 * messaging operations.
	 */
	public enum LOGGING_OUTPUT_TYPE {
		/**
		 * The integer values are the codes for each output type: 0 for server log, 1 for audit
		 * log.
		 */
		SERVER_LOG(0), AUDIT_LOG(1);

		private final int intValue;

		/**
		 * 
		 * @param i - Integer value to assign the enum type.
		 */
		private LOGGING_OUTPUT_TYPE(final int i) {
			this.intValue = i;
		}

		/**
		 * @return - the integer value associated with the enum type.
		 */
		public int getIntValue() {
			return this.intValue;
		}
	}
	
	/**
	 * Retrieve the message tracking logging output type.
	 * @return - LOGGING_OUTPUT_TYPE enum value.
	 */
	LOGGING_OUTPUT_TYPE getLoggingOutputType();
	
	/**
	 * Determine whether producer side message tracking logging is enabled.
	 * @param messagingType the messaging type
	 * @return true if message tracking is enabled; false otherwise
	 */
	boolean canLogProducerSideMessages(String messagingType);

	/**
	 * Determine whether consumer side message tracking logging is enabled.
	 * @param messagingType the messaging type
	 * @return true if message tracking is enabled; false otherwise
	 */
	boolean canLogConsumerSideMessages(String messagingType);
}
