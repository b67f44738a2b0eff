package com.zallador.is.metadata.util;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Provides static methods for handling IDataMaps.
 */
public class IDataMapUtil {

	/**
	 * Converts the specified IDataMap to a SHA1 digest.
	 * 
	 * @param  dm  IDataMap to be converted
	 * @return     SHA1 digest
	 */
	public static String toDigest(IDataMap dm) {
		ChecksumDataFilter cf = new ChecksumDataFilter();
		IDataMap filtered = cf.filter(dm);
		final byte[] newBytes = toBytes(filtered);
		return toDigest(newBytes);
	}
	
	/**
	 * Converts the specified IDataMap to an array of bytes
	 * 
	 * @param  dm  IDataMap to be converted
	 * @return     array of bytes
	 */
	public static byte[] toBytes(final IDataMap dm) {
		// A null map encodes to zero bytes, so it still yields a digest: the SHA-1 of empty input.
		if (dm == null)
			return new byte[0];
		
		IDataBinCoder idbc = new IDataBinCoder();
		IData data = dm.getIData();
		try {
			return idbc.encodeLegacyToBytes(data);
		}
		catch(IOException ioe) {
			// Encoding errors are rethrown unchecked so that toDigest(IDataMap) has no checked
			// exception.
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Converts the specified array of bytes to a SHA1 digest.
	 * 
	 * @param  bytes  Array of bytes
	 * @return        SHA1 digest 
	 */
	public static String toDigest(final byte[] bytes) {
		if (bytes == null)
			return null;
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(bytes);
			// The signum 1 makes the digest read as positive. toString(16) drops leading zeros, so
			// the loop below pads the result back to 40 hex characters. For example, a digest
			// starting 0x00 0x1a gives "1a..." with 38 characters, which is padded to "001a...".
			BigInteger num = new BigInteger(1, md.digest());
			final String str = num.toString(16);
			StringBuffer sb = new StringBuffer(str);
			while(sb.length() < 40) {
				sb.insert(0,'0');
			}
			return sb.toString();
		} catch (Exception ex) {
			// Any failure yields null instead of a digest, so callers must handle null.
			return null;
		}
	}
}
