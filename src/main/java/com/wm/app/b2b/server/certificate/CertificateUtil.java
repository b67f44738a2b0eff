package com.wm.app.b2b.server.certificate;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.security.cert.X509Certificate;

public class CertificateUtil {

	/**
	 * Returns the subject common name of the certificate. If no subject DN exists,
	 * this method looks at the SubAltName extension and, if it has a Name for the 
	 * certificate, it returns that. Otherwise null is returned.
	 *
	 * @param certificate a X509.Certificate.
	 * @return a String representation of the common name of the certificate's subject
	 */
	public static String getSubjectCN(X509Certificate certificate) {
		if(certificate==null) {
			return null;
		}
		iaik.x509.X509Certificate cert=null;

		if(!(certificate instanceof iaik.x509.X509Certificate)){
			try {
				// Reparsed so iaik's Name and extension methods can be used; any parse failure
				// gives null.
				cert=new iaik.x509.X509Certificate(certificate.getEncoded());
			}
			catch(Throwable t) {
				return null;
			}
		}else{
			cert=(iaik.x509.X509Certificate)certificate;
		}
		Name subject = (Name)cert.getSubjectDN();
		if(subject==null) { // subject DN is not set, maybe there is a SubAltName
			try {
				V3Extension subAltName = cert.getExtension(SubjectAltName.oid);
				if (subAltName == null) { // there is no subAltName as well
					return null;
				}
				// Returns the whole extension as text, not just a common name.
				return subAltName.toString();
			}
			catch(X509ExtensionInitException eie) {
				return null;
			}
		}
		// Returns null when the subject has no common name attribute.
		return subject.getRDN(ObjectID.commonName);
	}
	
	/**
	 * Returns the issuer common name of the certificate.
	 * 
	 * @param cert a X509.Certificate.
	 * @return a String representation of the common name of the certificate's issuer,
	 *         null in case we failed for some reason.
	 */
	public static String getIssuerCN(X509Certificate cert) {
		if(cert==null) {
			return null;
		}
		iaik.x509.X509Certificate iaikcert=null;

		if(!(cert instanceof iaik.x509.X509Certificate)){
			try {
				iaikcert=new iaik.x509.X509Certificate(cert.getEncoded());
			}
			catch(Throwable t) {
				return null;
			}
		}else{
			iaikcert=(iaik.x509.X509Certificate)cert;
		}
		Name issuer = (Name)iaikcert.getIssuerDN();
		if(issuer==null) { // issuer DN is not set
		  return null;
		}

		// Returns null when the issuer has no common name attribute.
		return issuer.getRDN(ObjectID.commonName);
	}

}
