/*
 * Hands an XML signature validator the single public key fixed at construction and ignores the
 * signature's KeyInfo. select first checks that the signature method's algorithm URI names the
 * key's family, and throws otherwise.
 */
package com.wm.app.b2b.server.auth.saml;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * Selects the one trusted public key for an XML signature check, whatever the signature's
 * KeyInfo says; a signature algorithm that does not fit the key is refused.
 */
public class KeyValueKeySelector extends KeySelector {

	private final PublicKey publicKey;

	public KeyValueKeySelector(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (publicKey == null) {
			throw new KeySelectorException("No public key to verify the signature with");
		}
		// Lower-casing lets the substring checks below match a URI whatever its case.
		String uri = method.getAlgorithm().toLowerCase();
		String alg = publicKey.getAlgorithm();
		// For example, an RSA key with a URI ending in rsa-sha256 fits, while the same key with an
		// ecdsa-sha256 URI throws.
		boolean fits = ("RSA".equalsIgnoreCase(alg) && uri.contains("rsa"))
				|| ("DSA".equalsIgnoreCase(alg) && uri.contains("dsa"))
				|| ("EC".equalsIgnoreCase(alg) && uri.contains("ecdsa"));
		if (!fits) {
			throw new KeySelectorException("The signature algorithm " + method.getAlgorithm()
					+ " does not fit the " + alg + " key");
		}
		final Key key = publicKey;
		return new KeySelectorResult() {
			public Key getKey() {
				return key;
			}
		};
	}
}
