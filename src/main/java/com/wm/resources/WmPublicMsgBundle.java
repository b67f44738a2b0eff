/*
 * Supplies a fixed table of message patterns, looked up by string keys such as "9.2" through the
 * standard ListResourceBundle mechanism, so callers use getString or getObject rather than reading
 * the array.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

public class WmPublicMsgBundle extends ListResourceBundle {
	/**
	 * Each row pairs a key with a pattern, and the key's leading number groups related messages:
	 * certificates and repository, pipeline tracing, and sftp sessions. Under MessageFormat
	 * quoting, ''{0}'' renders the argument between single quotes.
	 */
	static final Object[][] contents = { 
		{ "9.1", "{0} was added to the list of trusted Certificate Authorities" },
		{ "9.2", "Failed to establish connection to repository: {0}" },
		{ "9.3", "Error encountered handling certificate: {0}" },
		{ "9.4", "Repository error encountered during operation: {0}" },
		{ "9.5", "Map entry already exists for certificate issued to {0}" },
		{ "9.6", "Error encountered loading certificate {0}: {1}" },
		{ "9.7", "Unsupported certificate extensions encountered for certificate issued to {0}" },
		{ "9.8", "Certificate issued to {0} has expired" },

		{ "90.1", "--- START tracePipeline [{0}] ---" },
		{ "90.2", "--- END tracePipeline ---" },
		{ "90.3", "{0}" },
		{ "90.4", "{0} -- {1}" },
		{ "90.5", "{0} null" },
		{ "90.6", "recursive IData reference key:''{0}''" },
		{ "90.7", "{0} recursive IDataCodable reference key:''{1}''" },
		{ "90.8", "{0}" },

		{ "147.1", "Successfully executed command {0}." },
		{ "147.2", "Successfully logged in." },
		{ "147.3", "Successfully logged out." },
		{ "147.4", "Error while executing command {0}: {1}" },
		{ "147.6", "Error while closing sftp session: Details: {0}" },
		{ "147.7", "Error in sftp session sweeper thread. Details: {0}" },
		{ "147.8", "SFTP session expired: {0}" } 
	};

	/**
	 * ListResourceBundle calls this to build its key lookup, and it returns the one static array
	 * shared by every instance.
	 */
	protected Object[][] getContents() {
		return contents;
	}
}
