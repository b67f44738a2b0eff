/*
 * Checks a SAML 1 or SAML 2 assertion carried in JAAS login credentials and maps it to a user
 * name. initConfiguration reads the module options once into fields. authenticate then gets the
 * assertion, wraps it in a SAMLInfo and checks that its issuer is configured. It applies the
 * NotBefore/NotOnOrAfter window with that issuer's clock skew and verifies the signature. It then
 * picks userId from the subject certificate, the NameID, a configured attribute or the default
 * user. commit copies userId into the shared SagCredentials, so it relies on authenticate having
 * set userId first.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAML1InfoFromSaml2;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAML2Utils;
import com.wm.app.b2b.server.auth.saml.SAMLInfo;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

public class SamlAssertLoginModule extends AbstractLoginModule{
    private static final String MODE = "mode";
    private static final String VERIFY_SIGNATURE = "verifySignature";
    private static final String DEFAULT_USER_NAME = "defaultUserName";
    private static final String SAML_ATTRIB_NAME = "samlAttributeName";
    private static final String PARSE_SAML_ATTRIBUTE = "parse_samlAttribute";
    /**
     * Raw option text is kept because transport mode treats an absent value as "verify", while
     * verifySignature treats the same absent value as false.
     */
    private String verifyOption = null; // Sign value
    /**
     * Overwritten in initConfiguration: true only when the option equals "true" ignoring case, so
     * a missing option turns verification off outside transport mode.
     */
    private boolean verifySignature = true;
    private String defaultUserName = null;
    private String samlAttributeName = null;
    private ResourceBundle bundle = null;
    /**
     * Set only by a "true" or "false" option value; any other value, or none, leaves it false.
     */
    boolean parseSamlAttribute = false;
    /**
     * True only when the mode option is "transport", ignoring case; an empty or absent mode leaves
     * it false.
     */
    boolean transportMode = false;

    private static String BUNDLE_NAME;
    static {
        // Resolved once at class load and shared by all instances; initConfiguration loads the
        // bundle for messages from this name.
        FacilityInfo f = FacilityInfo.lookup(12);
        BUNDLE_NAME = f.getBundleName();
    }

    @Override
    public boolean commit() throws LoginException {
        // userId is null after authenticate returned false or failed, so commit reports failure
        // without touching shared state.
        if(userId != null) {
            // Copies the resolved name into the credentials object kept in shared state under this
            // key.
            SagCredentials sagCreds = (SagCredentials) sharedState.get("com.zallador.security.jaas.sagcredentials");
            sagCreds.setUserName(userId);
            return super.commit();
        }else{
            return false;
        }
    }

    @Override
    protected void initConfiguration() {
        String mode = (String) options.get(MODE);
        if(!Strings.isEmpty(mode))
            transportMode = "transport".equalsIgnoreCase(mode);

        verifyOption = (String) options.get(VERIFY_SIGNATURE);
        // "true".equalsIgnoreCase(null) is false, so an absent option disables verification in
        // non-transport mode.
        verifySignature = "true".equalsIgnoreCase(verifyOption);

        defaultUserName = (String) options.get(DEFAULT_USER_NAME);
        // When no default user name is configured, the server's default user's name is used, or
        // the literal "Default" if there is no such user. After this step the field is never
        // empty.
        if (Strings.isEmpty(defaultUserName)) {
            User user = UserManager.getDefaultUser();
            defaultUserName = (user==null ? "Default" : user.getName());
        }
        String parseFlag = (String) options.get(PARSE_SAML_ATTRIBUTE);
        if("false".equalsIgnoreCase(parseFlag)) {
            parseSamlAttribute = false;
        }else if("true".equalsIgnoreCase(parseFlag)) {
            parseSamlAttribute = true;
        }
        samlAttributeName = (String) options.get(SAML_ATTRIB_NAME);
        bundle = BundleUtil.getBundle(BUNDLE_NAME);

    }        

    /**
     * Returns false when there is no usable assertion, throws LoginException when an assertion is
     * rejected, and returns true with userId set when it is accepted.
     */
    public boolean authenticate(SagCredentials userCreds) throws LoginException {
        Object samlObj = null;
        // In transport mode only the SAML2 string from ISCredentials is used. Any other credential
        // type, or a null string, returns false without falling back to getSamlAssertion.
        if(transportMode) {
            if(userCreds instanceof ISCredentials) {
                String saml2String = ((ISCredentials)userCreds).getWmIS_Saml2Assertion();
                if(saml2String != null) {
                    try {
                        JournalLogger.log(9999, 12, 7, "Handling SAML2 Assertion in transport mode");
                        samlObj = SAML2Utils.parseSAML2Assertion(saml2String);
                    } catch (Throwable t) {
                        // A parse failure clears userId so a later commit fails, and surfaces as a
                        // LoginException.
                        JournalLogger.logError(67, 12,
                                                  Server.getErrorText(t));
                        userId = null;
                        throw new LoginException(t.getLocalizedMessage());
                    }
                }
            }
            if(samlObj == null) {
                // transport mode is set but not SAML2.
                return false;
            }
        }
        
        if(samlObj == null) {
            samlObj = userCreds.getSamlAssertion();
        }

        if (samlObj == null) {
            return false;
        }
        // Only OpenSAML SAML1 or SAML2 Assertion objects are handled; any other object yields
        // false rather than an error.
        if((samlObj instanceof org.opensaml.saml2.core.Assertion) == false && (samlObj instanceof org.opensaml.saml1.core.Assertion == false)) {
            return false;
        }
        
        try {
            boolean saml2 = false;
            SAMLInfo samlInfo;
            if (samlObj instanceof org.opensaml.saml2.core.Assertion) {
                // For SAML2 the attribute name must be set before process() so getAttribValue can
                // be read later. The SAML1 wrapper gets the default user name instead.
                samlInfo = new SAML2Info(samlObj);
                samlInfo.setAttribName(samlAttributeName);
                ((SAML2Info)samlInfo).process();
                saml2 = true;
            } else if (samlObj instanceof org.opensaml.saml1.core.Assertion) {
                samlInfo = new SAML1InfoFromSaml2(samlObj , defaultUserName);
            } else {
                return false;
            }

            // A failure recorded inside the wrapper is rethrown here and reaches the outer catch,
            // which turns it into a LoginException.
            if(samlInfo.getException() != null) {
                throw samlInfo.getException();
            }
            
            String samlVer = saml2 ? "SAML2" : "SAML";
            if(samlInfo.getNotBefore() != null) {
                JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "NotBefore is " + new Date(samlInfo.getNotBefore()));
            }
            if (samlInfo.getNotOnOrAfter() != null) {
                JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "NotOnOrAfter is "
                                      + new Date(samlInfo.getNotOnOrAfter()));
            }
            JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "Issuer is "
                                  + samlInfo.getIssuerName());
            JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "ID is "
                                  + samlInfo.getAssertionID());
            if (samlInfo.getIssueInstant() != null) {
                JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "Issue Instance is " + new Date(samlInfo.getIssueInstant()));
            }
            JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) +  "Confirmation method is " + samlInfo.getConfirmationMethod());

            // At this point, we have all the information necessary to determine
            // if the assertion is valid.
            String issuer = samlInfo.getIssuerName();
            // An issuer without a configuration is rejected, because the configuration supplies
            // the clock skew and the truststore and cert aliases used below.
            SAMLIssuer issuerConfig = SAMLIssuerUtil.getSAMLIssuer(issuer);
            if (issuerConfig == null) {
                JournalLogger.logError(25,
                                       12, issuer);
                userCreds.setX509CertChain(null);
                throw new LoginException(
                                         BundleUtil.getString(
                                                              bundle,
                                                              "12.25",
                                                              new Object[] { issuer }));
            }

            Long notbefore = samlInfo.getNotBefore();
            if (notbefore != null) {
                Date current = new Date();
                // Allows the assertion to be early by up to the clock skew. Example: notBefore
                // 10000 and skew 3000 reject a current time of 6999 and accept 7000.
                if (current.getTime() < notbefore.longValue() - issuerConfig.getClockSkew()) {
                    JournalLogger.logError(23,
                                           12, current, new Date(
                                                                 notbefore.longValue()));
                    throw new LoginException(
                                             BundleUtil.getString(
                                                                  bundle,
                                                                  "12.23",
                                                                  new Object[] {
                                                                                current,
                                                                                new Date(
                                                                                         notbefore.longValue()) }));
                } else {
                    JournalLogger.log(9999,
                                      12, 7, getSamlVersionTxt(samlVer) +
                                      "NotBefore validation suceeded.");
                }
            }

            Long notafter = samlInfo.getNotOnOrAfter();
            if (notafter != null) {
                Date current = new Date();
                // Allows the assertion to be late by up to the clock skew. Example: notOnOrAfter
                // 10000 and skew 3000 accept a current time of 12999 and reject 13000.
                if (current.getTime() - issuerConfig.getClockSkew() >= notafter.longValue()) {
                    JournalLogger.logError(24,
                                           12, current, new Date(
                                                                 notafter.longValue()));
                    throw new LoginException(
                                             BundleUtil.getString(
                                                                  bundle,
                                                                  "12.24",
                                                                  new Object[] {
                                                                                current,
                                                                                new Date(
                                                                                         notafter.longValue()) }));
                } else {
                    JournalLogger.log(9999,
                                      12, 7, getSamlVersionTxt(samlVer) + 
                                      "NotOnOrAfter validation suceeded.");
                }
            }

            //--------- Verify Signature -----
            if(transportMode) {
                // In transport mode a signature is required unless the option is present and not
                // "true". Unsigned assertions are rejected.
                if ((Strings.isEmpty(verifyOption) || "true".equalsIgnoreCase(verifyOption))) {
                    if (!samlInfo.isSigned()) {
                        throwLoginException(issuerConfig.getIssuerName());
                    } else {
                        try {
                            // The public key of the configured issuer certificate, read from the
                            // truststore, is what the signature is checked against.
                            X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(
                                                                                        issuerConfig.getTruststoreAlias(),
                                                                                        issuerConfig.getCertAlias());
                            if(SAML2Utils.validateSignature(samlObj, cert.getPublicKey()) == true) {
                                JournalLogger.log(9999,
                                                  12,
                                                  7,
                                                  getSamlVersionTxt(samlVer) + "Signature verification succeeded for URI: " + samlInfo.getAssertionID());
                            }else {
                                JournalLogger.logError(66,
                                                              12);
                                throw new LoginException(BundleUtil.getString(bundle,
                                                                              "12.66"));
                            }
                        }catch(Throwable t) {
                            // This catch also receives the LoginException thrown just above, so a
                            // mismatched signature is reported with the 12.31 message. A
                            // NullPointerException is reported by its class name instead of its
                            // message.
                            JournalLogger.logError(31,
                                                   12, Server.getErrorText(t));
                            userCreds.setX509CertChain(null);
                            LoginException le = new LoginException(BundleUtil.getString(bundle,
                                                                                       "12.31",
                                                                                       t instanceof NullPointerException ? "NullPointerException" : t.getLocalizedMessage()));
                            le.setStackTrace(t.getStackTrace());
                            throw le;
                        }
                    }
                }
            } else {
                // Outside transport mode the SAMLInfo verifies itself against the issuer's
                // truststore and cert aliases; with verifySignature false no check is made.
                if (verifySignature) {
                    if (!samlInfo.isSigned()) {
                        throwLoginException(issuerConfig.getIssuerName());
                    } else {
                        try {
                            samlInfo.verify(issuerConfig.getTruststoreAlias(),
                                            issuerConfig.getCertAlias());
                            JournalLogger.log(9999, 12, 7,
                                              getSamlVersionTxt(samlVer) + "Signature verification succeeded for URI: "
                                                      + samlInfo.getAssertionID());
                        } catch (Exception e) {
                            JournalLogger
                                .logError(
                                          31,
                                          12,
                                          e.getLocalizedMessage());
                            // The stack trace is printed only when logging at level 7 is enabled
                            // for facility 12.
                            if (JournalLogger.isLogEnabled(12, 7)) {
                                e.printStackTrace();
                            }
                            userCreds.setX509CertChain(null);
                            LoginException le = new LoginException(
                                                                   BundleUtil.getString(
                                                                                        bundle,
                                                                                        "12.31",
                                                                                        e.getMessage()));
                            le.setStackTrace(e.getStackTrace());
                            throw le;
                        }
                    }
                }
            }
            
            // Subject certificates take precedence over every NameID or attribute rule below; no
            // userId is set on this path.
            X509Certificate[] certs = samlInfo.getCerts();
            if (certs != null) {
                // Holder-of-key requires the caller to have presented a certificate chain whose
                // first certificate matches the assertion's first subject certificate.
                if (samlInfo.getMethodType() == SAMLInfo.METHOD.HOK) {
                    X509Certificate[] signCerts = userCreds.getX509CertChain();
                    if (signCerts == null || signCerts.length == 0) {
                        JournalLogger.logError(30, 12);
                        throw new LoginException(BundleUtil.getString(bundle,
                                                                      "12.30"));
                    } else {
                        if(!SamlUtils.compareCerts(certs[0],signCerts[0])) {
                            JournalLogger.logError(30, 12);
                            throw new LoginException(BundleUtil.getString(bundle,
                                                                          "12.30"));
                        }
                    }
                }
                JournalLogger.log(9999, 12, 7,
                                  getSamlVersionTxt(samlVer) + "Subject-KeyInfo Certificate DN is: "
                                          + certs[0].getSubjectDN().toString());
                // The caller's chain is replaced by the certificates taken from the assertion.
                userCreds.setX509CertChain(certs);
                return true;
            } else if (samlInfo.getMethodType() == SAMLInfo.METHOD.SV
                       || samlInfo.getMethodType() == SAMLInfo.METHOD.BEARER) {
            	JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer)+ "NameID is : " + samlInfo.getUsername());
            	// A transient NameID is not looked up; the default user name is used directly.
            	if("urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(samlInfo.getNameIdFormat())){
					JournalLogger.log(9999, 12, 7,
							getSamlVersionTxt(samlVer)  + "NameID uses transient format; skipping name resolution and, assuming Default user.");
            		userId = defaultUserName;
                    return true;
            	}
				// A NameID that names no known user falls back to the default user with a warning
				// instead of failing.
				User user = UserManager.getUser(samlInfo.getUsername());
				if (user != null) {
					userId = user.getName();
					JournalLogger.log(9999, 12, 7,
							getSamlVersionTxt(samlVer) + "NameID (" + samlInfo.getUsername() + ") resolved to user: " + userId);
					return true;
				}else {
					JournalLogger.logWarning(68, 12, samlInfo.getUsername(), defaultUserName);
					userId = defaultUserName;
					return true;
				}

            }else if(!Strings.isEmpty(samlAttributeName) && !Strings.isEmpty(samlInfo.getAttribValue())){
            	// The attribute route is reached only when there are no subject certificates and
            	// the method is neither sender-vouches nor bearer.
            	String username = samlInfo.getAttribValue();
            	String realmName = null;
                if(parseSamlAttribute) {
                    String userStr = username;
                    // '@' is checked before the backslash, and a separator at index 0 is not
                    // split. Example: "alice@corp" gives username "alice" and realm "corp",
                    // "corp\\alice" gives realm "corp" and username "alice", and "@corp" stays
                    // unchanged.
                    int index = username.indexOf('@');
                    if(index > 0) {
                        username = userStr.substring(0, index);
                        realmName = userStr.substring(index + 1);
                    }else {
                        index = username.indexOf("\\");
                        if(index > 0) {
                            realmName = userStr.substring(0, index);
                            username = userStr.substring(index + 1);
                        }
                    }
                    JournalLogger.log(9999, 12, 7, getSamlVersionTxt(samlVer) + "Attribute value (" + samlInfo.getAttribValue() + ") parsed to username= " + username + "; realmName=" + realmName);
                }
            	
                // realmName is only logged; the lookup uses the user name alone.
                User user = UserManager.getUser(username);
                if(user != null)
                {
                	userId = user.getName();
                	JournalLogger.log(9999, 12, 7,
                					  getSamlVersionTxt(samlVer) + "Attribute value ("+ samlInfo.getAttribValue() + ") resolved to user: " + userId );
                	return true;
                }
                else
                {
                	JournalLogger.log(9999, 12, 7, 
                					  getSamlVersionTxt(samlVer) + "Attribute value ("+ samlInfo.getAttribValue() +") did not resolve to any user; assuming Default user.");
                	// An attribute value that names no known user still succeeds, as the default
                	// user.
                	userId = defaultUserName;
                	return true;
                }
            }else if (samlInfo.getUsername() != null) {
                // This NameID is used as given, without a UserManager lookup.
                userId = samlInfo.getUsername();
                return true;
            } else if (! Strings.isEmpty(defaultUserName)) {
                userId = defaultUserName;
                return true;
            } else {
                // Cleared so that commit returns false; defaultUserName is normally non-empty
                // after initConfiguration, which makes this branch rare.
                userId = null;
                return false;
            }
        } catch (Exception e) {
            // The LoginExceptions thrown inside the try also land here. They are rethrown as new
            // LoginExceptions carrying only the localized message, with the original stack trace
            // kept.
            System.err.println();
            e.printStackTrace();
            if(JournalLogger.isLogEnabled(12, 7)) {
                Server.logError(e);
            }
            LoginException le = new LoginException(e.getLocalizedMessage());
            le.setStackTrace(e.getStackTrace());
            throw le;
        }
    }

    /**
     * Used when a signature is required but the assertion is unsigned. It logs a warning and
     * always throws with the 12.32 message naming the issuer.
     */
    private void throwLoginException(String issuerName)
        throws LoginException
    {
        JournalLogger.logWarning(32,
            12, issuerName);
        throw new LoginException(
            BundleUtil.getString(
                bundle,
                "12.32",
                issuerName));
    }  
    
    /**
     * Builds the log prefix; for example "SAML2" gives "[SAML2 Assertion] ".
     */
    private static String getSamlVersionTxt(String samlVer) {
    	return "[" + samlVer  +" Assertion] ";
    }

}
