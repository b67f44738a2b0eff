/*
 * Supplies the message table for CORS errors. Each of four numeric codes maps to a fixed message
 * under an "ISS.0152." key and to a parameterized message under a "152." key. The inherited bundle
 * lookup reads the pairs that getContents returns.
 */
package com.zallador.is.cors.resources;

import com.wm.util.B2BListResourceBundle;

public class CORSErrorBundle extends B2BListResourceBundle {

	public static final String INVALID_ORIGIN = "8001";
	public static final String INVALID_HEADER = "8002";
	public static final String INVALID_HOST = "8003";
	public static final String ALLOWED_ORIGINS_FILE_NOT_FOUND = "8004";

	/**
	 * Each key is the shared prefix plus the code, so INVALID_ORIGIN gives "ISS.0152.8001".
	 */
	public static final String INVALID_ORIGIN_KEY = "ISS.0152." + INVALID_ORIGIN;
	public static final String INVALID_HEADER_KEY = "ISS.0152." + INVALID_HEADER;
	public static final String INVALID_HOST_KEY = "ISS.0152." + INVALID_HOST;
	public static final String ALLOWED_ORIGINS_FILE_NOT_FOUND_KEY = "ISS.0152." + ALLOWED_ORIGINS_FILE_NOT_FOUND;

	/**
	 * Entries with a "152." key take one argument at {0}, so "152.8003" formats to "Invalid Host :
	 * " followed by that argument; the "ISS.0152." entries take none.
	 */
	static final Object[][] contents = { { INVALID_ORIGIN_KEY, "Specified Origin is not allowed." },
			{ INVALID_HEADER_KEY, "Header not supported" }, { INVALID_HOST_KEY, "Invalid Host" },
			{ ALLOWED_ORIGINS_FILE_NOT_FOUND_KEY, "Allowed Origins file exception." },
			{ "152." + INVALID_ORIGIN, "Specified Origin is not allowed : {0}" },
			{ "152." + INVALID_HEADER, "Header not supported : {0}" },
			{ "152." + INVALID_HOST, "Invalid Host : {0}" },
			{ "152." + ALLOWED_ORIGINS_FILE_NOT_FOUND, "Allowed Origins file exception: {0}" } };

	@Override
	protected Object[][] getContents() {
		// The same static array is returned on every call, not a copy.
		return contents;
	}


}
