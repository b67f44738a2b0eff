package com.wm.ext.jsse;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;

/**
 * Host name checking of TLS connections.
 */
public class EntrustUtils {

    private EntrustUtils() {
    }

    /**
     * The verifier that checks a server certificate's names against the host (RFC 2818): an IP address
     * against its IP address names, a host name against its DNS names or, when it has none, its most
     * specific common name, where a "*" in the leftmost label stands for any part of one label.
     */
    public static HostnameVerifier getEntrusthostnameverifier() {
        return (host, session) -> {
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                boolean ip = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
                List<String> names = new ArrayList<String>();
                Collection<List<?>> alts = cert.getSubjectAlternativeNames();
                for (List<?> alt : alts == null ? new ArrayList<List<?>>() : alts) {
                    if ((Integer) alt.get(0) == (ip ? 7 : 2)) {
                        names.add((String) alt.get(1));
                    }
                }
                for (Rdn rdn : names.isEmpty() && !ip ? new LdapName(cert.getSubjectX500Principal().getName()).getRdns() : new ArrayList<Rdn>()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        names = List.of(rdn.getValue().toString());
                    }
                }
                for (String name : names) {
                    int dot = name.indexOf('.');
                    if (ip ? InetAddress.getByName(name).equals(InetAddress.getByName(host)) : host.matches("(?i)" + (dot > 0
                            ? Arrays.stream(name.substring(0, dot).split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining("[^.]*"))
                                + Pattern.quote(name.substring(dot)) : Pattern.quote(name)))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // no certificate, or names that cannot be read: the host is not verified
            }
            return false;
        };
    }
}
