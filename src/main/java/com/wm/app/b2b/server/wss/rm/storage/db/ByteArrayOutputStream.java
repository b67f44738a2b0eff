package com.wm.app.b2b.server.wss.rm.storage.db;

/**
 * Lets us access the internal byte[] array
 */
class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public ByteArrayOutputStream() {
		this(1024);
	}

	public ByteArrayOutputStream(int initialSize) {
		super(initialSize);
	}

	/**
	 * Returns the internal buffer without copying. Only the first size() bytes are valid.
	 */
	public byte[] array() {
		return buf; // don't call super.toByteArray()
	}
}
