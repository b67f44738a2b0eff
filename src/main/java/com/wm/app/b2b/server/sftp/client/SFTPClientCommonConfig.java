package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.JSch;

/**
 * The default algorithm lists of the SFTP client, for each SSH library version: "v1" (JSch)
 * takes the defaults of the JSch library, "v2" the lists of the v2 library. Server aliases that
 * name no algorithms get these; loadDefaultConfiguration must run before the getters.
 */
public final class SFTPClientCommonConfig {

	/** Bounds of the Diffie-Hellman group exchange (RFC 4419). */
	private static final int DEFAULT_MIN_DH_KEY_SIZE = 1024;
	private static final int DEFAULT_MAX_DH_KEY_SIZE = 8192;

	private static final String V2_KEX = "curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp256,"
			+ "ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group-exchange-sha256,"
			+ "diffie-hellman-group16-sha512,diffie-hellman-group18-sha512,diffie-hellman-group14-sha256,"
			+ "diffie-hellman-group14-sha1";
	private static final String V2_CIPHERS = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,"
			+ "aes256-gcm@openssh.com,chacha20-poly1305@openssh.com";
	private static final String V2_MACS = "hmac-sha2-256,hmac-sha2-512,hmac-sha2-256-etm@openssh.com,"
			+ "hmac-sha2-512-etm@openssh.com,hmac-sha1";

	private static String kexV1, ciphersC2SV1, ciphersS2CV1, macC2SV1, macS2CV1;
	private static boolean loaded;

	private SFTPClientCommonConfig() {
	}

	public static synchronized void loadDefaultConfiguration() {
		kexV1 = JSch.getConfig("kex");
		ciphersC2SV1 = JSch.getConfig("cipher.c2s");
		ciphersS2CV1 = JSch.getConfig("cipher.s2c");
		macC2SV1 = JSch.getConfig("mac.c2s");
		macS2CV1 = JSch.getConfig("mac.s2c");
		loaded = true;
	}

	private static synchronized void ensureLoaded() {
		if (!loaded) {
			loadDefaultConfiguration();
		}
	}

	public static String getKex(String version) {
		if ("v2".equals(version)) {
			return V2_KEX;
		}
		ensureLoaded();
		return kexV1;
	}

	public static String getCiphersC2S(String version) {
		if ("v2".equals(version)) {
			return V2_CIPHERS;
		}
		ensureLoaded();
		return ciphersC2SV1;
	}

	public static String getCiphersS2C(String version) {
		if ("v2".equals(version)) {
			return V2_CIPHERS;
		}
		ensureLoaded();
		return ciphersS2CV1;
	}

	public static String getMac_c2s(String version) {
		if ("v2".equals(version)) {
			return V2_MACS;
		}
		ensureLoaded();
		return macC2SV1;
	}

	public static String getMac_s2c(String version) {
		if ("v2".equals(version)) {
			return V2_MACS;
		}
		ensureLoaded();
		return macS2CV1;
	}

	public static int getMinDHKeySize() {
		return DEFAULT_MIN_DH_KEY_SIZE;
	}

	public static int getMaxDHKeySize() {
		return DEFAULT_MAX_DH_KEY_SIZE;
	}
}
