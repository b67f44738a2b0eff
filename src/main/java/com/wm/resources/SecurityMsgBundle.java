/*
 * Maps short numeric string keys to English message texts for security audit and log entries, as a
 * java.util.ListResourceBundle. All constants but SECURITY_ACTIONS_TO_AUDIT hold the decimal
 * string of an int literal, such as AUTH021 holding "21", and the contents table pairs those
 * strings with texts carrying numbered placeholders like {0}. A caller passes a constant to the
 * bundle's getString or getObject, and the bundle returns the text of the row whose key equals it.
 * getContents is the only method and hands the table to ListResourceBundle, which builds its
 * lookup from it. SECURITY_ACTIONS_TO_AUDIT maps to a comma-separated list of action group names.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Resource bundle class providing the Shared Security messages.
 */
public class SecurityMsgBundle extends ListResourceBundle {
    /*
     * =============================================================================
     * Keys with AUTH prefix are used by Authentication security actions group.
     * Keys with SVC prefix are used by Services security actions group.
     * Keys with PORT prefix are used by Ports security actions group.
     * Keys with CERT prefix are used by Certificates security actions group.
     * Keys with WEP prefix are used by Web Services security actions group.
     * Keys with JDBC prefix are used by JDBC Pools security actions group.
     * Keys with CONF prefix are used by Configuration security actions group.
     * Keys with SSL prefix are used by SSL security actions group.
     * Keys with LDAP prefix are used by LDAP security actions group.
     * Keys with RSV prefix are used by Remote Servers security actions group.
     * Keys with PASS prefix are used by Passwords security actions group.
     * Keys with PKG prefix are used by Packages security actions group.
     * =============================================================================
     */

    public static final String AUTH001 = 0 + "";
    /**
     * The int plus string concatenation is a constant expression, so AUTH002 is the compile-time
     * constant "1". javac copies such constants into every class that reads them, so a class
     * compiled against an older value keeps using the old key until it is recompiled. The
     * three-digit suffix in the name is not the value: values are never zero-padded, and "1" would
     * not match a padded form such as "001".
     */
    public static final String AUTH002 = 1 + "";
    public static final String AUTH003 = 2 + "";
    public static final String AUTH004 = 3 + "";
    /**
     * AUTH005 is "4" because the first AUTH run counts from zero; the lowest key in the class is
     * AUTH001's "0". AUTH005's message reports an added user and takes the name as {0}.
     */
    public static final String AUTH005 = 4 + "";
    public static final String AUTH006 = 5 + "";
    /**
     * AUTH007 and AUTH008 are the two delete failures, permission denied and unknown user, and
     * each fills only {0} with the user name; AUTH006, at "5", has no placeholder at all.
     */
    public static final String AUTH007 = 6 + "";
    public static final String AUTH008 = 7 + "";
    public static final String AUTH009 = 8 + "";
    public static final String AUTH010 = 9 + "";
    /**
     * From AUTH001 through AUTH020 each value is the name's number minus one, so AUTH011 holds
     * "10". Its message takes three arguments in order: the user as {0}, the groups associated as
     * {1} and the groups removed as {2}.
     */
    public static final String AUTH011 = 10 + "";
    public static final String AUTH012 = 11 + "";
    public static final String AUTH013 = 12 + "";
    public static final String AUTH014 = 13 + "";
    public static final String AUTH015 = 14 + "";
    public static final String AUTH016 = 15 + "";
    /**
     * AUTH017 holds "16". Like AUTH011 its message takes three arguments, here the group as {0},
     * the users associated as {1} and the users deleted as {2}.
     */
    public static final String AUTH017 = 16 + "";
    /**
     * AUTH018 takes two arguments, the user as {0} and the user's new state as {1}, while AUTH019,
     * at "18", has no placeholder.
     */
    public static final String AUTH018 = 17 + "";
    public static final String AUTH019 = 18 + "";
    /**
     * AUTH020 holds "19", the last value of the minus-one run; its message takes the ACL list as
     * {0}.
     */
    public static final String AUTH020 = 19 + "";
    /**
     * The values skip 20 here: AUTH020 holds "19" and AUTH021 holds "21", so no constant holds
     * "20". From AUTH021 up to AUTH039 the suffix and the value coincide, and since no AUTH024 is
     * declared, "24" is unassigned as well.
     */
    public static final String AUTH021 = 21 + "";
    public static final String AUTH022 = 22 + "";
    /**
     * AUTH023 and AUTH030 share one shape: the group or user name as {0} and a reason as {1}.
     */
    public static final String AUTH023 = 23 + "";
    public static final String AUTH025 = 25 + "";
    public static final String AUTH026 = 26 + "";
    public static final String AUTH027 = 27 + "";
    /**
     * AUTH027 to AUTH029 report changes to the server's default access; none of their three texts
     * contains a placeholder.
     */
    public static final String AUTH028 = 28 + "";
    public static final String AUTH029 = 29 + "";
    public static final String AUTH030 = 30 + "";
    public static final String AUTH031 = 31 + "";
    /**
     * AUTH032 takes two lists, the users now enabled as {0} and the users now disabled as {1}.
     */
    public static final String AUTH032 = 32 + "";
    public static final String AUTH033 = 33 + "";
    public static final String AUTH034 = 34 + "";
    public static final String AUTH035 = 35 + "";
    public static final String AUTH036 = 36 + "";
    public static final String AUTH037 = 37 + "";
    public static final String AUTH038 = 38 + "";
    /**
     * AUTH039 at 39 closes the first AUTH run; the next AUTH constant, AUTH040, holds "126", so
     * the AUTH prefix spans several separate value ranges.
     */
    public static final String AUTH039 = 39 + "";
    /**
     * Values form one numeric space shared by every prefix: the first AUTH run ends at 39 and
     * SVC001 continues at 40. A new key of any prefix must use a number held by no other constant,
     * or two rows in contents would carry the same key and the bundle's map would keep only one of
     * them.
     */
    public static final String SVC001 = 40 + "";
    public static final String SVC002 = 41 + "";
    public static final String SVC003 = 42 + "";
    public static final String SVC004 = 43 + "";
    public static final String SVC005 = 44 + "";
    /**
     * SVC001 to SVC006 report created or deleted items, and each takes the item as {0} and the
     * package as {1}.
     */
    public static final String SVC006 = 45 + "";
    public static final String SVC007 = 46 + "";
    /**
     * SVC007 to SVC010 share one pattern for the Write, List, Read and Execute ACLs, with the ACL
     * as {0} and the service as {1}; SVC056 to SVC059 repeat it for nodes.
     */
    public static final String SVC008 = 47 + "";
    public static final String SVC009 = 48 + "";
    public static final String SVC010 = 49 + "";
    /**
     * SVC011 to SVC016 cover prefetch and the service cache; the failure texts SVC014 and SVC016
     * add a reason as {1}, while SVC012 takes only the service.
     */
    public static final String SVC011 = 50 + "";
    public static final String SVC012 = 51 + "";
    public static final String SVC013 = 52 + "";
    public static final String SVC014 = 53 + "";
    public static final String SVC015 = 54 + "";
    /**
     * SVC001 to SVC016 are contiguous from 40, so within this run each value is the suffix plus
     * 39, e.g. SVC016 = 16 + 39 = 55.
     */
    public static final String SVC016 = 55 + "";
    /**
     * PORT001 continues the count after SVC016's "55". PORT001 to PORT020 span 56 to 75, so within
     * this run a PORT value is its suffix plus 55, e.g. PORT020 = 20 + 55 = 75.
     */
    public static final String PORT001 = 56 + "";
    public static final String PORT002 = 57 + "";
    public static final String PORT003 = 58 + "";
    public static final String PORT004 = 59 + "";
    public static final String PORT005 = 60 + "";
    public static final String PORT006 = 61 + "";
    /**
     * PORT005 and PORT008 refuse to delete or disable the primary listener; their quiesce listener
     * counterparts are PORT066 and PORT065, declared much later with values 316 and 413.
     */
    public static final String PORT007 = 62 + "";
    public static final String PORT008 = 63 + "";
    public static final String PORT009 = 64 + "";
    public static final String PORT010 = 65 + "";
    public static final String PORT011 = 66 + "";
    public static final String PORT012 = 67 + "";
    /**
     * PORT013 takes the new primary listener as {0} and the old one as {1}; PORT014 and PORT015
     * take only the port as {0}.
     */
    public static final String PORT013 = 68 + "";
    public static final String PORT014 = 69 + "";
    public static final String PORT015 = 70 + "";
    public static final String PORT016 = 71 + "";
    /**
     * PORT016 to PORT019 add folders, services or hosts to a listener's allow or deny list, with
     * the entries as {0} and the listener as {1}.
     */
    public static final String PORT017 = 72 + "";
    public static final String PORT018 = 73 + "";
    public static final String PORT019 = 74 + "";
    /**
     * PORT020 at 75 ends the first PORT run, and CERT001 picks up the count at 76.
     */
    public static final String PORT020 = 75 + "";
    /**
     * CERT001 to CERT016 run from 76 to 91, each value being the suffix plus 75, e.g. CERT016 = 16
     * + 75 = 91.
     */
    public static final String CERT001 = 76 + "";
    public static final String CERT002 = 77 + "";
    public static final String CERT003 = 78 + "";
    /**
     * CERT001, CERT002, CERT004, CERT005 and CERT007 to CERT009 contain no placeholder in their
     * texts; they name an input problem rather than a value.
     */
    public static final String CERT004 = 79 + "";
    public static final String CERT005 = 80 + "";
    public static final String CERT006 = 81 + "";
    public static final String CERT007 = 82 + "";
    public static final String CERT008 = 83 + "";
    public static final String CERT009 = 84 + "";
    /**
     * CERT010 takes two values that together identify the mapping, as {0} and {1}; CERT011 takes
     * only the certificate.
     */
    public static final String CERT010 = 85 + "";
    public static final String CERT011 = 86 + "";
    public static final String CERT012 = 87 + "";
    /**
     * CERT013 takes three arguments, the subject as {0}, the signer as {1} and the serial number
     * as {2}.
     */
    public static final String CERT013 = 88 + "";
    public static final String CERT014 = 89 + "";
    /**
     * CERT015 and CERT016 take three arguments each, but CERT015 fills certificate, user and usage
     * while CERT016 fills user, certificate and reason, so the first two arguments are swapped
     * between them.
     */
    public static final String CERT015 = 90 + "";
    public static final String CERT016 = 91 + "";
    /**
     * PASS001 to PASS005 occupy 92 to 96; later PASS keys sit at 206 to 211 and 415 to 416, so the
     * prefix does not predict the value range.
     */
    public static final String PASS001 = 92 + "";
    public static final String PASS002 = 93 + "";
    public static final String PASS003 = 94 + "";
    /**
     * PASS002 and PASS004 add a reason as {1} after the name as {0}; PASS005 states the required
     * input type in fixed text and takes only {0}.
     */
    public static final String PASS004 = 95 + "";
    public static final String PASS005 = 96 + "";
    /**
     * After the PASS run the PORT numbering resumes at 97; the suffixes of one prefix stay in
     * order while its values are split into separate runs, here 56 to 75 and then 97 to 104.
     */
    public static final String PORT021 = 97 + "";
    public static final String PORT022 = 98 + "";
    /**
     * PORT021 and PORT022 act on the global list and take only the host as {0}; PORT023 and
     * PORT024 delete hosts for one listener and add the listener as {1}.
     */
    public static final String PORT023 = 99 + "";
    public static final String PORT024 = 100 + "";
    /**
     * PORT025 and PORT026 record a mode change that also empties the opposite list, while PORT027
     * and PORT028 record the change alone; all four take only the listener as {0}.
     */
    public static final String PORT025 = 101 + "";
    public static final String PORT026 = 102 + "";
    public static final String PORT027 = 103 + "";
    public static final String PORT028 = 104 + "";
    /**
     * CERT017 to CERT021 take 105 to 109, right after PORT028 at 104; CERT022 later sits alone at
     * 227.
     */
    public static final String CERT017 = 105 + "";
    public static final String CERT018 = 106 + "";
    public static final String CERT019 = 107 + "";
    /**
     * CERT018 and CERT019 have no placeholder; CERT020 takes the user and the issuer as {0} and
     * {1}, and CERT021 a reason as {0}.
     */
    public static final String CERT020 = 108 + "";
    public static final String CERT021 = 109 + "";
    /**
     * SVC017 to SVC022 fill 110 to 115; the SVC banner inside contents lists every run of this
     * prefix, which helps to check a new SVC value against the ones already taken.
     */
    public static final String SVC017 = 110 + "";
    public static final String SVC018 = 111 + "";
    public static final String SVC019 = 112 + "";
    public static final String SVC020 = 113 + "";
    /**
     * SVC020 takes the service and the cache expiration time; SVC022 at 115 adds the audit level
     * as {1} after the service.
     */
    public static final String SVC021 = 114 + "";
    public static final String SVC022 = 115 + "";
    /**
     * PKG001 to PKG007 take 116 to 122; PKG006 and PKG007 are the resume and quiesce texts, both
     * with a single {0} for the package name.
     */
    public static final String PKG001 = 116 + "";
    public static final String PKG002 = 117 + "";
    /**
     * PKG001 to PKG005 each take only the package name as {0}.
     */
    public static final String PKG003 = 118 + "";
    public static final String PKG004 = 119 + "";
    public static final String PKG005 = 120 + "";
    public static final String PKG006 = 121 + "";
    public static final String PKG007 = 122 + "";
    /**
     * SVC023 and SVC024 are 123 and 124, and the next constant, AUTH040, is 126, so no constant
     * holds "125".
     */
    public static final String SVC023 = 123 + "";
    public static final String SVC024 = 124 + "";

    /**
     * AUTH040 to AUTH042 take 126 to 128; AUTH041 and AUTH042 each use three placeholders, the
     * user or group name followed by the added and removed lists.
     */
    public static final String AUTH040 = 126 + "";
    public static final String AUTH041 = 127 + "";
    public static final String AUTH042 = 128 + "";
    /**
     * PORT029 to PORT033 take 129 to 133; PORT032 and PORT033 name a folder or service as {0} and
     * the port as {1}, the other three take only the port.
     */
    public static final String PORT029 = 129 + "";
    public static final String PORT030 = 130 + "";
    public static final String PORT031 = 131 + "";
    public static final String PORT032 = 132 + "";
    public static final String PORT033 = 133 + "";
    /**
     * RSV001 to RSV003 take 134 to 136 and are the only RSV keys; RSV001 and RSV002 take the alias
     * as {0} and its values as {1}, RSV003 only the alias.
     */
    public static final String RSV001 = 134 + "";
    public static final String RSV002 = 135 + "";
    public static final String RSV003 = 136 + "";
    /**
     * WEP001 to WEP003 take 137 to 139; the next lines continue the WEP suffixes with values 406
     * to 410 before JDBC001 picks up the low count at 140.
     */
    public static final String WEP001 = 137 + "";
    /**
     * WEP002 takes three arguments, the endpoint as {0}, the transport info as {1} and the message
     * info as {2}.
     */
    public static final String WEP002 = 138 + "";
    public static final String WEP003 = 139 + "";
    /**
     * Declaration order has no effect on values or on lookup: WEP004 is written between "139" and
     * "140" yet holds "406", which sits between CONF008's "405" and AUTH089's "411".
     */
    public static final String WEP004 = 406 + "";
    public static final String WEP005 = 407 + "";
    /**
     * WEP005 has no placeholder, WEP004 and WEP007 take the credentials as {0}, and WEP006 and
     * WEP008 take the alias as {0} plus one more value as {1}.
     */
    public static final String WEP006 = 408 + "";
    public static final String WEP007 = 409 + "";
    public static final String WEP008 = 410 + "";
    /**
     * JDBC001 resumes the low count at 140, right after WEP003; JDBC001 to JDBC006 take 140 to 145
     * without a gap.
     */
    public static final String JDBC001 = 140 + "";
    /**
     * The JDBC failure texts, JDBC002, JDBC004 and JDBC006, take the alias as {0} and the reason
     * as {1}; JDBC001 and JDBC005 take the alias and the pool configuration, and JDBC003 only the
     * alias.
     */
    public static final String JDBC002 = 141 + "";
    public static final String JDBC003 = 142 + "";
    public static final String JDBC004 = 143 + "";
    public static final String JDBC005 = 144 + "";
    public static final String JDBC006 = 145 + "";
    /**
     * PORT034 and PORT035 take 146 and 147 and report FTPS listener creation; PORT035 adds the
     * failure reason as {1}.
     */
    public static final String PORT034 = 146 + "";
    public static final String PORT035 = 147 + "";
    /**
     * CONF and AUTH values interleave here: CONF001 and CONF002 are 148 and 149, AUTH043 and
     * AUTH044 are 150 and 151, CONF003 to CONF005 are 152 to 154 and AUTH045 is 155.
     */
    public static final String CONF001 = 148 + "";
    public static final String CONF002 = 149 + "";
    /**
     * AUTH043 and AUTH044 are the denied and the successful login texts; both take the user, the
     * port and the source as {0}, {1} and {2}.
     */
    public static final String AUTH043 = 150 + "";
    public static final String AUTH044 = 151 + "";
    /**
     * CONF003 takes three arguments, the property, the previous value and the new value; CONF002
     * covers a property saved without a value and takes only {0}.
     */
    public static final String CONF003 = 152 + "";
    public static final String CONF004 = 153 + "";
    public static final String CONF005 = 154 + "";
    /**
     * AUTH045 at 155 takes the ACL with its new allowed and denied lists as {0} to {2}, and is the
     * last constant before the SSL run.
     */
    public static final String AUTH045 = 155 + "";
    /**
     * SSL001 to SSL016 fill 156 to 171 with no gap, so each SSL value equals its suffix plus 155,
     * e.g. SSL016 = 16 + 155 = 171.
     */
    public static final String SSL001 = 156 + "";
    public static final String SSL002 = 157 + "";
    public static final String SSL003 = 158 + "";
    public static final String SSL004 = 159 + "";
    public static final String SSL005 = 160 + "";
    public static final String SSL006 = 161 + "";
    /**
     * SSL007 takes three arguments, {0} to {2}, the last printed before "bit"; SSL001, SSL005,
     * SSL006 and SSL010 carry no placeholder.
     */
    public static final String SSL007 = 162 + "";
    public static final String SSL008 = 163 + "";
    public static final String SSL009 = 164 + "";
    public static final String SSL010 = 165 + "";
    /**
     * SSL011 to SSL016 cover the handshake on one port and each takes only the port as {0}.
     */
    public static final String SSL011 = 166 + "";
    public static final String SSL012 = 167 + "";
    public static final String SSL013 = 168 + "";
    public static final String SSL014 = 169 + "";
    public static final String SSL015 = 170 + "";
    public static final String SSL016 = 171 + "";
    /**
     * LDAP001 to LDAP006 take 172 to 177; LDAP007 is declared later with value 205.
     */
    public static final String LDAP001 = 172 + "";
    public static final String LDAP002 = 173 + "";
    public static final String LDAP003 = 174 + "";
    /**
     * LDAP004 to LDAP006 record a setting change from an old value {0} to a new value {1}; LDAP001
     * and LDAP003 take a URL and its settings, LDAP002 only the URL.
     */
    public static final String LDAP004 = 175 + "";
    public static final String LDAP005 = 176 + "";
    public static final String LDAP006 = 177 + "";
    /**
     * PORT036 to PORT043 take 178 to 185, and the next PORT constant holds 187.
     */
    public static final String PORT036 = 178 + "";
    public static final String PORT037 = 179 + "";
    /**
     * PORT038 and PORT039 take the listener kind as {0} and the port as {1}; PORT040 takes two
     * values and PORT041 only the port.
     */
    public static final String PORT038 = 180 + "";
    public static final String PORT039 = 181 + "";
    public static final String PORT040 = 182 + "";
    public static final String PORT041 = 183 + "";
    /**
     * PORT042, PORT043, PORT045 and PORT046 take four arguments: listener kind, port, step and
     * resulting value. PORT044 and PORT047 set a value directly and take three.
     */
    public static final String PORT042 = 184 + "";
    public static final String PORT043 = 185 + "";
    /**
     * No constant holds "186"; PORT044 continues at 187, and PORT044 to PORT055 run to 198, so in
     * this run a PORT value is the suffix plus 143, e.g. 55 + 143 = 198.
     */
    public static final String PORT044 = 187 + "";
    public static final String PORT045 = 188 + "";
    public static final String PORT046 = 189 + "";
    public static final String PORT047 = 190 + "";
    /**
     * PORT048 takes host, port and exception as {0}, {1} and {2}, and prints the first two joined
     * as host:port.
     */
    public static final String PORT048 = 191 + "";
    public static final String PORT049 = 192 + "";
    /**
     * PORT049 and PORT050 take the hosts as {0}; PORT051 and PORT052 have no placeholder, and
     * PORT053 takes only the port.
     */
    public static final String PORT050 = 193 + "";
    public static final String PORT051 = 194 + "";
    public static final String PORT052 = 195 + "";
    public static final String PORT053 = 196 + "";
    public static final String PORT054 = 197 + "";
    /**
     * PORT054 and PORT055 take the folder or service as {0} and the port as {1}; PORT055 at 198
     * ends this PORT run.
     */
    public static final String PORT055 = 198 + "";
    /**
     * SVC025 to SVC027 take 199 to 201 and report deleted folders, records and schemas, each with
     * the name as {0} and the package as {1}.
     */
    public static final String SVC025 = 199 + "";
    public static final String SVC026 = 200 + "";
    public static final String SVC027 = 201 + "";
    /**
     * PORT056 to PORT058 take 202 to 204 and set the private thread pool's priority, maximum and
     * minimum, with the value as {0} and the listener as {1}.
     */
    public static final String PORT056 = 202 + "";
    public static final String PORT057 = 203 + "";
    public static final String PORT058 = 204 + "";
    /**
     * LDAP007 at 205 sits alone between PORT058 at 204 and PASS006 at 206; it takes the old and
     * new provider as {0} and {1}.
     */
    public static final String LDAP007 = 205 + "";
    /**
     * PASS006 to PASS011 take 206 to 211; PASS006 and PASS010 carry no placeholder and the other
     * four carry one {0}.
     */
    public static final String PASS006 = 206 + "";
    public static final String PASS007 = 207 + "";
    public static final String PASS008 = 208 + "";
    public static final String PASS009 = 209 + "";
    public static final String PASS010 = 210 + "";
    public static final String PASS011 = 211 + "";
    /**
     * PORT059 to PORT061 take 212 to 214, all about a listener's private thread pool, with the
     * amount as {0} and the listener as {1}.
     */
    public static final String PORT059 = 212 + "";
    public static final String PORT060 = 213 + "";
    public static final String PORT061 = 214 + "";
    /**
     * SVC028 to SVC032 take 215 to 219, right before the AUDIT keys start at 220.
     */
    public static final String SVC028 = 215 + "";
    public static final String SVC029 = 216 + "";
    public static final String SVC030 = 217 + "";
    /**
     * SVC031 and SVC032 take three arguments, the item as {0}, the package as {1} and the reason
     * as {2}.
     */
    public static final String SVC031 = 218 + "";
    public static final String SVC032 = 219 + "";

    /*
     * Keys  with AUDIT prefix are used by Security Auditing security actions group.
     */
    public static final String AUDIT001 = 220 + "";
    /**
     * AUDIT001 to AUDIT005 take 220 to 224; AUDIT004 and AUDIT005 take the action group as {0},
     * while AUDIT006 and AUDIT007 are declared later at 241 and 242.
     */
    public static final String AUDIT002 = 221 + "";
    public static final String AUDIT003 = 222 + "";
    public static final String AUDIT004 = 223 + "";
    public static final String AUDIT005 = 224 + "";

    /**
     * AUTH046 and AUTH047 take 225 and 226, following AUDIT005 at 224 without a gap.
     */
    public static final String AUTH046 = 225 + "";
    public static final String AUTH047 = 226 + "";

    /**
     * CERT022 alone holds 227, the only CERT value outside 76 to 109; its message has no
     * placeholder.
     */
    public static final String CERT022 = 227 + "";

    /**
     * CONF006 holds 228, one after CERT022, and its message carries the exception text as {0}.
     */
    public static final String CONF006 = 228 + "";

    /*
     * Access denied messages
     */

    public static final String AUTH048 = 229 + "";
    /**
     * AUTH048 to AUTH050 take 229 to 231; AUTH050 takes the service, the port and the gateway as
     * {0}, {1} and {2}.
     */
    public static final String AUTH049 = 230 + "";
    public static final String AUTH050 = 231 + "";

    /**
     * PORT062 at 232 sits between AUTH050 at 231 and JDBC007 at 233; it takes the listener as {0}
     * and a detail as {1}, the same shape as PORT002.
     */
    public static final String PORT062 = 232 + "";

    /**
     * JDBC007 and JDBC008 take 233 and 234 and pair a functional alias as {0} with a connection
     * pool as {1}.
     */
    public static final String JDBC007 = 233 + "";
    public static final String JDBC008 = 234 + "";
    // Service audit level messages

    public static final String SVC033 = 235 + "";

    /**
     * SVC033 to SVC036 take 235 to 238; only SVC033 takes a second argument, the new audit logging
     * value as {1}.
     */
    public static final String SVC034 = 236 + "";

    public static final String SVC035 = 237 + "";

    public static final String SVC036 = 238 + "";

    /**
     * PORT063 and PORT064 take 239 and 240; neither message has a placeholder.
     */
    public static final String PORT063 = 239 + "";

    public static final String PORT064 = 240 + "";

    /**
     * AUDIT006 and AUDIT007 take 241 and 242, continuing the AUDIT prefix after its first run
     * ended at 224; neither text has a placeholder.
     */
    public static final String AUDIT006 = 241 + "";

    public static final String AUDIT007 = 242 + "";

    /*
     * This group contain messages for Localizable strings for Keystore logging.
     */

    public static final String KEYSTORE01 = 243 + "";
    /**
     * KEYSTORE01 to KEYSTORE16 fill 243 to 258 with two-digit suffixes. Their texts wrap the alias
     * in doubled single quotes, which java.text.MessageFormat reads as one literal apostrophe, so
     * the alias prints between single quotes.
     */
    public static final String KEYSTORE02 = 244 + "";
    public static final String KEYSTORE03 = 245 + "";
    public static final String KEYSTORE04 = 246 + "";
    public static final String KEYSTORE05 = 247 + "";
    /**
     * KEYSTORE01 to KEYSTORE06, KEYSTORE09 and KEYSTORE10 take only the alias; KEYSTORE07,
     * KEYSTORE08 and KEYSTORE11 to KEYSTORE16 add an error or exception as {1}.
     */
    public static final String KEYSTORE06 = 248 + "";
    public static final String KEYSTORE07 = 249 + "";
    public static final String KEYSTORE08 = 250 + "";
    public static final String KEYSTORE09 = 251 + "";
    public static final String KEYSTORE10 = 252 + "";
    public static final String KEYSTORE11 = 253 + "";
    public static final String KEYSTORE12 = 254 + "";
    public static final String KEYSTORE13 = 255 + "";
    public static final String KEYSTORE14 = 256 + "";
    public static final String KEYSTORE15 = 257 + "";
    /**
     * KEYSTORE16 at 258 ends the keystore run; each keystore value is the suffix plus 242, e.g. 16
     * + 242 = 258.
     */
    public static final String KEYSTORE16 = 258 + "";

    /*
     * This group contain messages for Localizable strings for Proxy Server logging.
     */

    public static final String PROXYSVR01 = 259 + "";
    /**
     * PROXYSVR01 to PROXYSVR06 take 259 to 264; each message puts the proxy type first as {0} and
     * the alias as {1}, and PROXYSVR06 adds a third argument {2}.
     */
    public static final String PROXYSVR02 = 260 + "";
    public static final String PROXYSVR03 = 261 + "";
    public static final String PROXYSVR04 = 262 + "";
    public static final String PROXYSVR05 = 263 + "";
    public static final String PROXYSVR06 = 264 + "";

    /**
     * MESSAGING01 to MESSAGING06 take 265 to 270; MESSAGING07 to MESSAGING11 continue the suffixes
     * much later at 355 to 359.
     */
    public static final String MESSAGING01 = 265 + "";
    /**
     * MESSAGING01 takes the configuration name and its enabled flag as {0} and {1}; MESSAGING02 to
     * MESSAGING06 take only the connection alias.
     */
    public static final String MESSAGING02 = 266 + "";
    public static final String MESSAGING03 = 267 + "";
    public static final String MESSAGING04 = 268 + "";
    public static final String MESSAGING05 = 269 + "";
    public static final String MESSAGING06 = 270 + "";

    // Security Activity log message for manage service
    public static final String SVC037 = 271 + "";
    /**
     * SVC037 to SVC055 fill 271 to 289 with no gap, so each value is the suffix plus 234, e.g.
     * SVC055 = 55 + 234 = 289. Each of these texts takes the item name as {0} and the package as
     * {1}.
     */
    public static final String SVC038 = 272 + "";
    public static final String SVC039 = 273 + "";
    public static final String SVC040 = 274 + "";
    public static final String SVC041 = 275 + "";
    public static final String SVC042 = 276 + "";
    public static final String SVC043 = 277 + "";
    public static final String SVC044 = 278 + "";
    public static final String SVC045 = 279 + "";
    public static final String SVC046 = 280 + "";
    public static final String SVC047 = 281 + "";
    public static final String SVC048 = 282 + "";
    public static final String SVC049 = 283 + "";
    public static final String SVC050 = 284 + "";
    public static final String SVC051 = 285 + "";
    public static final String SVC052 = 286 + "";
    public static final String SVC053 = 287 + "";
    public static final String SVC054 = 288 + "";
    /**
     * SVC055 at 289 closes the run, and PKG008 takes 290 next.
     */
    public static final String SVC055 = 289 + "";

    // Security Activity log message for manage packages
    public static final String PKG008 = 290 + "";


    //manage service
    public static final String SVC056 = 291 + "";
    /**
     * SVC056 to SVC059 take 291 to 294, right after PKG008 at 290, and mirror SVC007 to SVC010 but
     * name a node instead of a service as {1}.
     */
    public static final String SVC057 = 292 + "";
    public static final String SVC058 = 293 + "";
    public static final String SVC059 = 294 + "";

    /**
     * manage-jdbc
     */
    public static final String JDBC009 = 295 + "";
    /**
     * JDBC009 to JDBC011 take 295 to 297 and each carries only the driver alias as {0}.
     */
    public static final String JDBC010 = 296 + "";
    public static final String JDBC011 = 297 + "";
    /**
     * User creation and access
     */
    public static final String AUTH051 = 298 + "";
    /**
     * AUTH051 to AUTH054 take 298 to 301; AUTH054 has four placeholders, {0} through {3}, while
     * the other three take only the user list.
     */
    public static final String AUTH052 = 299 + "";
    public static final String AUTH053 = 300 + "";
    public static final String AUTH054 = 301 + "";

    /**
     * CSRFGuard, AlertOption
     */
    public static final String CSRF001 = 302 + "";
    /**
     * CSRF001 to CSRF003 take 302 to 304, and ALERTOPT001 and ALERTOPT002 take 305 and 306;
     * CSRF003 takes the request URL and the user as {0} and {1}.
     */
    public static final String CSRF002 = 303 + "";
    public static final String CSRF003 = 304 + "";
    public static final String ALERTOPT001 = 305 + "";
    public static final String ALERTOPT002 = 306 + "";
    /**
     * PORT065 is written among 302 to 306 but holds "413", which falls between AUTH090's "412" and
     * AUTH057's "414"; PORT066, declared further down, has the lower value "316".
     */
    public static final String PORT065 = 413 + "";

    /**
     * Enterprise Gateway
     */
    // Creating an Enterprise Gateway rule had succeeded
    public static final String EGRULE001 = 307 + "";

    // Creating an Enterprise Gateway rule had failed
    public static final String EGRULE002 = 308 + "";

    // Editing an Enterprise Gateway rule had succeeded
    public static final String EGRULE003 = 309 + "";

    // Editing an Enterprise Gateway rule had failed
    public static final String EGRULE004 = 310 + "";

    // Deleting an Enterprise Gateway rule had succeeded
    public static final String EGRULE005 = 311 + "";

    // Deleting an Enterprise Gateway rule had failed
    public static final String EGRULE006 = 312 + "";

    // A rule was violated - including filter description
    public static final String EGRULE007 = 313 + "";

    // A rule was violated - without filter description
    public static final String EGRULE008 = 314 + "";

    // XML format set for service {0}
    public static final String SVC060 = 315 + "";

    // Listener {0} is the quiesce listener and cannot be deleted.
    public static final String PORT066 = 316 + "";

    /**
     * Enterprise Gateway - Mobile App
     */
    // Device types were updated successfully
    public static final String EGMAPP01 = 317 + "";

    // Error occurred while updating device types
    public static final String EGMAPP02 = 318 + "";

    // Mobile Applications were updated successfully
    public static final String EGMAPP03 = 319 + "";
    // Error occurred while updating mobile applications
    public static final String EGMAPP04 = 320 + "";

    /**
     * Enterprise Gateway - Denial of Service
     */

    // Denial of service settings were updated successfully
    public static final String EGDOS001 = 327 + "";
    // Error occurred while updating denial of service settings
    public static final String EGDOS002 = 328 + "";
    // Ip address was added to the deny list
    public static final String EGDOS003 = 329 + "";
    // Ip address was removed from the deny list
    public static final String EGDOS004 = 330 + "";
    // Denial of service by Ip address settings were updated successfully
    public static final String EGDOS005 = 331 + "";
    // Error occurred while updating denial of service by Ip address settings
    public static final String EGDOS006 = 332 + "";

    /**
     * OAuth Acess Manager
     */
    public static final String OAUTH001 = 340 + "";
    /**
     * OAUTH001 to OAUTH013 take 340 to 352. No constant holds a value from 321 to 326, between
     * EGMAPP04 and EGDOS001, or from 333 to 339, between EGDOS006 and OAUTH001.
     */
    public static final String OAUTH002 = 341 + "";
    public static final String OAUTH003 = 342 + "";
    /**
     * OAUTH003 to OAUTH008 and OAUTH010 have no placeholder; OAUTH001, OAUTH002 and OAUTH009 take
     * one value, and OAUTH011 takes the original and the requested scope as {0} and {1}.
     */
    public static final String OAUTH004 = 343 + "";
    public static final String OAUTH005 = 344 + "";
    public static final String OAUTH006 = 345 + "";
    public static final String OAUTH007 = 346 + "";
    public static final String OAUTH008 = 347 + "";
    public static final String OAUTH009 = 348 + "";
    public static final String OAUTH010 = 349 + "";
    public static final String OAUTH011 = 350 + "";
    public static final String OAUTH012 = 351 + "";
    public static final String OAUTH013 = 352 + "";

    // Password messages
    public static final String AUTH055 = 353 + "";
    /**
     * AUTH055 and AUTH056 are 353 and 354. The next AUTH key jumps to 414, and the messaging keys
     * that fill 355-359 are declared below this block.
     */
    public static final String AUTH056 = 354 + "";
    /**
     * AUTH057's text is the warning form of AUTH056's rejection; both take the user list as {0}.
     */
    public static final String AUTH057 = 414 + "";
    /**
     * PASS012 and PASS013, at 415 and 416, hold the largest values among the numeric keys, so a
     * new key placed above every current one would take 417.
     */
    public static final String PASS012 = 415 + "";
    /**
     * PASS013 takes the package as {0} and the reason as {1}; PASS012 takes only the package.
     */
    public static final String PASS013 = 416 + "";

    /*
     * webMethods Messaging connection aliases
     */

    public static final String MESSAGING07 = 355 + "";
    /**
     * The second messaging block fills 355-359, which follow AUTH056 in value but are declared
     * after the password keys.
     */
    public static final String MESSAGING08 = 356 + "";
    /**
     * Each of MESSAGING07 to MESSAGING11 takes one argument, the connection alias as {0}, quoted
     * with doubled apostrophes like the IS-JMS texts.
     */
    public static final String MESSAGING09 = 357 + "";
    public static final String MESSAGING10 = 358 + "";
    public static final String MESSAGING11 = 359 + "";

    // Response received from ICAP server
    public static final String EGRULE009 = 360 + "";

    /*
     * ICAP Listener
     */

    public static final String ICAP001 = 361 + "";
    /**
     * ICAP001 to ICAP007 take 361 to 367, right after EGRULE009 at 360; only ICAP005 has a
     * placeholder, the status code as {0}.
     */
    public static final String ICAP002 = 362 + "";
    public static final String ICAP003 = 363 + "";
    public static final String ICAP004 = 364 + "";
    public static final String ICAP005 = 365 + "";
    public static final String ICAP006 = 366 + "";
    public static final String ICAP007 = 367 + "";

    /**
     * External Authorization using identity providers
     */
    public static final String EXTAUTH01 = 368 + "";

    // Name and password length limits
    public static final String AUTH058 = 369 + "";
    /**
     * AUTH058 to AUTH061 take 369 to 372 and follow EXTAUTH01 at 368. The 256 in their texts is
     * literal text, not a placeholder, so it does not follow any value passed in as an argument.
     */
    public static final String AUTH059 = 370 + "";
    public static final String AUTH060 = 371 + "";
    public static final String AUTH061 = 372 + "";

    // Circuit Breaker
    public static final String SVC070 = 373 + "";
    /**
     * The SVC suffixes jump from SVC060 to SVC070 while the values stay contiguous: SVC070 to
     * SVC073 take 373 to 376, right after AUTH061 at 372.
     */
    public static final String SVC071 = 374 + "";
    public static final String SVC072 = 375 + "";
    public static final String SVC073 = 376 + "";

    // Password validation based on policy
    public static final String AUTH062 = 377 + "";
    /**
     * AUTH062 to AUTH088 fill 377 to 403 with no gap, each value being the suffix plus 315, e.g.
     * AUTH088 = 88 + 315 = 403. AUTH062 to AUTH068 take the policy value as {0} and the user list
     * as {1}.
     */
    public static final String AUTH063 = 378 + "";
    public static final String AUTH064 = 379 + "";
    public static final String AUTH065 = 380 + "";
    public static final String AUTH066 = 381 + "";
    public static final String AUTH067 = 382 + "";
    public static final String AUTH068 = 383 + "";
    /**
     * AUTH069 to AUTH076 are warning texts whose arguments come in the opposite order from AUTH062
     * to AUTH068: the user list first as {0} and the policy value second as {1}.
     */
    public static final String AUTH069 = 384 + "";
    public static final String AUTH070 = 385 + "";
    public static final String AUTH071 = 386 + "";
    public static final String AUTH072 = 387 + "";
    public static final String AUTH073 = 388 + "";
    public static final String AUTH074 = 389 + "";
    public static final String AUTH075 = 390 + "";
    public static final String AUTH076 = 391 + "";
    /**
     * AUTH077 to AUTH083 repeat the AUTH062 to AUTH068 rules for an update rather than an add,
     * keeping the same order, policy value {0} then user list {1}.
     */
    public static final String AUTH077 = 392 + "";
    public static final String AUTH078 = 393 + "";
    public static final String AUTH079 = 394 + "";
    public static final String AUTH080 = 395 + "";
    public static final String AUTH081 = 396 + "";
    public static final String AUTH082 = 397 + "";
    public static final String AUTH083 = 398 + "";
    /**
     * AUTH084 to AUTH088 cover password history, expiry, failed logins, lockout and unlock;
     * AUTH086 and AUTH087 take the user as {0} and the details as {1}, and AUTH088 only the user
     * list.
     */
    public static final String AUTH084 = 399 + "";
    public static final String AUTH085 = 400 + "";
    public static final String AUTH086 = 401 + "";
    public static final String AUTH087 = 402 + "";
    public static final String AUTH088 = 403 + "";

    /**
     * AUTH089 and AUTH090 take 411 and 412 because 406 to 410 are held by WEP004 to WEP008;
     * AUTH089 takes user, port and source as {0} to {2}.
     */
    public static final String AUTH089 = 411 + "";
    /**
     * AUTH090 takes service, port and source as {0} to {2}, the same shape as AUTH050 with a
     * source in place of the gateway.
     */
    public static final String AUTH090 = 412 + "";

    // Auditing
    public static final String CONF007 = 404 + "";
    /**
     * CONF007 and CONF008 take 404 and 405 and fill in a group name as {0}, where CONF004 and
     * CONF005 use fixed text.
     */
    public static final String CONF008 = 405 + "";

    // the following should be the last entry in the list of localizable strings
    public static final String SECURITY_ACTIONS_TO_AUDIT = "SECURITY_ACTIONS_TO_AUDIT";

    /**
     * Each row is a two-element array, key first and text second. ListResourceBundle loads every
     * row into a map keyed by the string, so row order and prefix grouping do not affect lookup. A
     * null key or value in any row makes loading throw NullPointerException. Texts use
     * java.text.MessageFormat syntax: {n} is argument n and a doubled apostrophe is one
     * apostrophe. For example, the AUTH021 row is found with key "21". The
     * SECURITY_ACTIONS_TO_AUDIT row uses a letter key that cannot clash with the numeric keys and
     * lists 17 comma-separated group names.
     */
    static final Object[][] contents = {
            /*
             * =============================================================================
             * AUTH group
             * =============================================================================
             */
            /* 0 */ {AUTH001, "Unable to add User(s) {0}. User already exists."},

            /* 2 */ {AUTH003, "Unable to add User(s) {0}. User name must contain only ASCII characters."},

            /* 4 */ {AUTH005, "Added User {0} to the list of Integration Server Users."},

            /* 5 */ {AUTH006, "Unable to delete the User. The 'username' parameter is required."},

            /* 6 */ {AUTH007, "Permission denied. Unable to delete user {0}"},
            /* 7 */ {AUTH008, "Unable to delete User {0}, no such User exists"},

            /* 9 */ {AUTH010, "Permission denied. Not allowed to modify user {0}"},

            /* 10 */ {AUTH011,
                    "Successfully updated the details for User {0}. Associated groups {1} for the User, removed groups {2}"},

            /* 11 */ {AUTH012, "Unable to delete User Group {0}. This is a default User Group."},
            /* 12 */ {AUTH013, "No such group: {0} exists."},
            /* 13 */ {AUTH014, "Unable to delete group {0}"},

            /* 14 */ {AUTH015, "User Group {0} deleted."},
            /* 15 */ {AUTH016, "Not allowed to modify group {0}"},
            /* 16 */ {AUTH017,
                    "Successfully updated the details for User Group {0}. Associated users {1} to this User group, deleted users {2} from this group"},

            /* 17 */ {AUTH018, "Integration Server user {0} is now {1}."},

            /* 18 */ {AUTH019, "Unable to save information to the acls.cnf config file"},

            /* 19 */ {AUTH020, "Unable to add ACL(s) {0}. It already exists."},

            /* 21 */ {AUTH021, "ACLS(s) {0} added successfully."},

            /* 22 */ {AUTH022, "Unable to add ACL(s){0}. It already exists."},
            /* 23 */ {AUTH023, "Unable to add User Group {0}. Reason is {1}"},

            /* 25 */ {AUTH025, "Deleted ACL {0} successfully."},

            /* 26 */ {AUTH026, "Changed info for ACL {0}"},

            /* 27 */ {AUTH027, "Changed server default access to Allow by default"},

            /* 28 */ {AUTH028, "Changed server default access to Deny by default"},
            /* 29 */ {AUTH029, "Changed server default access"},

            /* 30 */ {AUTH030, "Unable to add User {0}. Reason is {1}."},

            /* 31 */ {AUTH031, "User and group settings have been updated."},
            /* 32 */ {AUTH032,
                    "Change in the User Settings. Users {0} are now enabled and Users {1} are disabled"},
            /* 33 */ {AUTH033, "Unable to disable the User account {0}.  No such account exists."},

            /* 34 */ {AUTH034, "Removed user(s) {0}from the list of Integration Server users."},

            /* 35 */ {AUTH035, "Could not remove User {0} as this is a default user."},
            /* 36 */ {AUTH036, "Removed User Group(s) {0}."},

            /* 37 */ {AUTH037, "Unable to remove User Group {0}. This is a default User Group."},

            /* 38 */ {AUTH038, "Added User Group {0} to the Integration Server."},
            /* 39 */ {AUTH039, "Unable to add the Group(s) {0}. It already exists."},


            /* 126 */ {AUTH040, "Modified user settings. Password set for user {0}."},

            /* 127 */ {AUTH041,
                    "Modified user settings for user {0}. Added userGroups {1} and removed usergroups {2}."},

            /* 128 */ {AUTH042,
                    "Modified group settings for group {0}. Added users {1} and removed users {2}."},

            /* 150 */ {AUTH043, "Invalid Access to the Integration Server. Access denied for user {0}"
                    + " on port {1} from {2}"},

            /* 151 */ {AUTH044, "Successful login to the Integration Server for user {0} on port {1}"
                    + " from {2}"},

            /* 155 */ {AUTH045, "ACL {0} modified successfully. The Allowed List is modified to {1}"
                    + " and Deny list is modified to {2}"},

            /* 225 */ {AUTH046, "Access exception thrown on Port {0}. Session ID {1} could be invalid"
                    + " or expired"},

            /* 226 */ {AUTH047, "Access exception thrown for User {0} on Port {0}. Session ID {1}"
                    + " could be invalid or expired"},

            /* 229 */ {AUTH048, "Access Denied. User {0} does not have permissions to invoke"
                    + " service:{1}"},

            /* 230 */ {AUTH049, "Access forbidden. The directive {0} is not allowed on port {1}."},

            /* 231 */ {AUTH050,
                    "Access Denied. No permissions to invoke service {0} on Port {1} from Enterprise Gateway {2}."},

            /* 298 */ {AUTH051, "Did not add user(s) {0}. User name contains invalid characters."},

            /* 299 */ {AUTH052, "Did not add user(s) {0}. Password contains invalid characters."},

            /* 300 */ {AUTH053, "Unable to add user(s) {0}. See the Error Log for details. "},

            /* 301 */ {AUTH054, "Invalid Access to the Integration Server. Access denied for user {0}"
                    + " on port {1} from client {2} through Enterprise Gateway {3}"},

            /* 353 */ {AUTH055, "Did not add user(s) {0}. Password was empty."},

            /* 354 */ {AUTH056, "Password violates the current password guidelines. User(s) {0}"
                    + " not added."},

            /* 414 */ {AUTH057, "Warning: Password provided for user(s) {0} violates the current"
                    + " password guidelines."},

            /* 369 */ {AUTH058, "Did not add user(s) {0}. Username exceeded maximum allowd length of"
                    + " 256 characters."},
            /* 370 */ {AUTH059, "Did not add user(s) {0}. Password exceeded maximum allowd length of"
                    + " 256 characters."},
            /* 371 */ {AUTH060, "Did not add group(s) {0}. Groupname exceeded maximum allowd length"
                    + " of 256 characters."},
            /* 372 */ {AUTH061, "Did not add acl(s) {0}. Acl name exceeded maximum allowd length of"
                    + " 256 characters."},

            /* 377 */ {AUTH062, "Minimum length for password must be {0}, User(s) {1} not added."},

            /* 378 */ {AUTH063, "Maximum length for password cannot be more than {0}, User(s) {1}"
                    + " not added."},

            /* 379 */ {AUTH064, "Minimum number of upper case characters in password must be {0},"
                    + " User(s) {1} not added."},

            /* 380 */ {AUTH065, "Minimum number of lower case characters in password must be {0},"
                    + " User(s) {1} not added."},

            /* 381 */ {AUTH066, "Minimum number of digits in password must be {0}, User(s) {1} not"
                    + " added."},
            /* 382 */ {AUTH067, "Minimum number of special characters in password must be {0},"
                    + " User(s) {1} not added."},
            /* 383 */ {AUTH068, "Maximum number of identical characters in a row in password cannot"
                    + " be more than {0}, User(s) {1} not added."},

            /* 384 */ {AUTH069, "Warning: Minimum length of password for user(s) {0} must be {1}."},

            /* 385 */ {AUTH070, "Warning: Maximum length of password for user(s) {0} cannot be more"
                    + " than {1}."},

            /* 386 */ {AUTH071, "Warning: Minimum number of upper case characters in password for"
                    + " user(s) {0} must be {1}."},

            /* 387 */ {AUTH072, "Warning: Minimum number of lower case characters in password for"
                    + " user(s) {0} must be {1}."},

            /* 388 */ {AUTH073, "Warning: Minimum number of digits in password for user(s) {0} must"
                    + " be {1}."},

            /* 389 */ {AUTH074, "Warning: Minimum number of special characters in password for"
                    + " user(s) {0} must be {1}."},

            /* 390 */ {AUTH075, "Warning: Maximum number of identical characters in a row in password"
                    + " for user(s) {0} cannot be more than {1}."},

            /* 391 */ {AUTH076, "Warning: The password for user(s) {0} is from {1} previous"
                    + " passwords."},

            /* 392 */ {AUTH077, "Minimum length for password must be {0}, User(s) {1} not updated."},

            /* 393 */ {AUTH078, "Maximum length for password cannot be more than {0}, User(s) {1}"
                    + " not updated."},

            /* 394 */ {AUTH079, "Minimum number of upper case characters in password must be {0},"
                    + " User(s) {1} not updated."},

            /* 395 */ {AUTH080, "Minimum number of lower case characters in password must be {0},"
                    + " User(s) {1} not updated."},

            /* 396 */ {AUTH081, "Minimum number of digits in password must be {0}, User(s) {1} not"
                    + " updated."},
            /* 397 */ {AUTH082, "Minimum number of special characters in password must be {0},"
                    + " User(s) {1} not updated."},
            /* 398 */ {AUTH083, "Maximum number of identical characters in a row in password cannot"
                    + " be more than {0}, User(s) {1} not updated."},

            /* 399 */ {AUTH084, "New password must not match previous {0} passwords, User(s) {1}"
                    + " not updated."},

            /* 400 */ {AUTH085, "Passwords for user {0} has expired, the current expiration interval"
                    + " is {1} days."},

            /* 401 */ {AUTH086, "Failed login attempt for user {0}, details: {1}"},

            /* 402 */ {AUTH087, "User {0} is locked, details: {1}."},

            /* 403 */ {AUTH088, "User(s) {0} are unlocked."},

            /* 411 */ {AUTH089, "User {0} accessing Integration Server on port {1} from {2}"},

            /* 412 */ {AUTH090,
                    "Access Denied. No permissions to invoke service {0} on Port {1} from Source {2}."},
            /*
             * =============================================================================
             * SVC group 40-55, 110-115, 123-124, 199-201, 215-219, 235-238, 271-289, 291-294, 315, 373-376
             * =============================================================================
             */
            /* 40 */ {SVC001, "Created Flow Service {0} in package {1}."},

            /* 41 */ {SVC002, "Created Java Service {0} in package {1}."},

            /* 42 */ {SVC003, "Created Interface folder {0} in package {1}."},

            /* 43 */ {SVC004, "Deleted Trigger {0} from package{1}."},

            /* 44 */ {SVC005, "Deleted Service {0} from package {1}."},

            /* 45 */ {SVC006, "Service ACL{0} was removed from package {1}."},

            /* 46 */ {SVC007, "Write ACL set to {0} for service {1} "},

            /* 47 */ {SVC008, "List  ACL set to {0} for service {1} "},

            /* 48 */ {SVC009, "Read  ACL set to {0} for service {1} "},

            /* 49 */ {SVC010, "Execute ACL set to {0} for service {1} "},

            /* 50 */ {SVC011, "Prefetch Activate disabled for service {0}"},

            /* 51 */ {SVC012, "Unable to disable Prefetch Activate for service {0}"},

            /* 52 */ {SVC013, "Prefetch level set to {0} for service {1}"},

            /* 53 */ {SVC014, "Unable to set Prefetch level for service {0}. Reason is {1}"},

            /* 54 */ {SVC015, "Service Cache reset for node {0}"},

            /* 55 */ {SVC016, "Service Cache could not be reset for node {0}. Reason is {1} "},

            /* 110 */ {SVC017, "Check ACLs  internally attribute set to {0} for service {1}"},

            /* 111 */ {SVC018, "Service Cache is now disabled for service {0} "},

            /* 112 */ {SVC019, "Unable to disable Service Cache for service {0}. Reason is {1}"},
            /* 113 */ {SVC020, "Service Cache enabled for service {0}, cache expiration time set to"
                    + " {1}"},
            /* 114 */ {SVC021, "Prefetch enabled for service {0}."},
            /* 115 */ {SVC022, "Audit level for service {0} set to {1}."},

            /* 123 */ {SVC023, "Created or loaded package {0}."},

            /* 124 */ {SVC024, "Deleted or unloaded package {0}."},

            /* 199 */ {SVC025, "Deleted interface folder {0} from package {1}."},

            /* 200 */ {SVC026, "Deleted record {0} from package {1}."},

            /* 201 */ {SVC027, "Deleted schema {0} from package {1}."},

            /* 215 */ {SVC028, "Service Cache expire time set to {0} for service {1}."},

            /* 216 */ {SVC029, "Created Schema {0} in package {1}."},

            /* 217 */ {SVC030, "Created Record {0} in package {1}."},

            /* 218 */ {SVC031, "Could not create Folder {0} in package {1}. Reason is {2}"},

            /* 219 */ {SVC032, "Could not create Schema {0} in package {1}. Reason is {2}"},

            /* 235 */ {SVC033, "Auditing settings changed for service {0}. Audit logging changed to"
                    + " {1}"},
            /* 236 */ {SVC034, "Auditing settings changed for service {0}. Audit is disabled for this"
                    + " service"},
            /* 237 */ {SVC035, "Auditing settings changed for service {0}. Audit is enabled for this"
                    + " service"},
            /* 238 */ {SVC036, "Auditing settings changed for service {0}. Audit enabled if top"
                    + " level servie only"},

            /* 271 */ {SVC037, "Modified schema {0} in package {1}."},

            /* 272 */ {SVC038, "Modified record {0} in package {1}."},
            /* 273 */ {SVC039, "Modified flow service {0} in package {1}."},
            /* 274 */ {SVC040, "Modified Java service {0} in package {1}."},
            /* 275 */ {SVC041, "Modified specification {0} in package {1}."},
            /* 276 */ {SVC042, "Created specification {0} in package {1}."},
            /* 277 */ {SVC043, "Created trigger {0} in package {1}."},
            /* 278 */ {SVC044, "Modified trigger {0} in package {1}."},
            /* 279 */ {SVC045, "Created Web service Descriptor {0} in package {1}."},
            /* 280 */ {SVC046, "Modified Web service Descriptor {0} in package {1}."},
            /* 281 */ {SVC047, "Created node {0} in package {1}."},
            /* 282 */ {SVC048, "Modified node {0} in package {1}."},
            /* 283 */ {SVC049, "Deleted node {0} in package {1}."},
            /* 284 */ {SVC050, "Deleted Web service Descriptor {0} in package {1}."},
            /* 285 */ {SVC051, "Deleted flow Service {0} in package {1}."},
            /* 286 */ {SVC052, "Deleted Java Service {0} in package {1}."},
            /* 287 */ {SVC053, "Deleted specification {0} in package {1}."},
            /* 288 */ {SVC054, "Created service {0} in package {1}."},
            /* 289 */ {SVC055, "Modified service {0} in package {1}."},

            /* 291 */ {SVC056, "Write ACL set to {0} for node {1} "},

            /* 292 */ {SVC057, "List  ACL set to {0} for node {1} "},

            /* 293 */ {SVC058, "Read  ACL set to {0} for node {1} "},

            /* 294 */ {SVC059, "Execute ACL set to {0} for node {1} "},

            /* 315 */ {SVC060, "XmlFormat set to {0} for service {1}."},

            // Circuit Breaker
            /* 373 */ {SVC070, "Circuit Breaker is enabled for service {0}."},

            /* 374 */ {SVC071, "Unable to enable Circuit Breaker for service {0}."},

            /* 375 */ {SVC072, "Circuit Breaker is disabled for service {1}."},

            /* 376 */ {SVC073, "Unable to disable Circuit Breaker for service {1}."},

            /*
             * =============================================================================
             * PORTS group 56-75, 97-104, 129-133, 146-147, 178-198, 202-204, 212-214, 232, 239-240, 316, 413
             * =============================================================================
             */
            /* 56 */ {PORT001, "Failed to add the listener, a package name must be provided"},

            /* 57 */ {PORT002, "Failed to add listener {0} . {1}"},

            /* 58 */ {PORT003, "Successfully added Listener {0}"},

            /* 59 */ {PORT004, "Only one diagnostic port can be defined. A diagnostic port already"
                    + " exists on {0}"},

            /* 60 */ {PORT005, "Listener {0} is the primary listener. It cannot be deleted."},

            /* 61 */ {PORT006, "Listener could not be deleted due to the following error: {1}"},

            /* 62 */ {PORT007, "Port {0} deleted successfully"},

            /* 63 */ {PORT008, "Listener {0} is the primary listener. It cannot be disabled."},

            /* 64 */ {PORT009, "Listener {0} is disabled"},

            /* 65 */ {PORT010, "Listener {0} is now enabled"},

            /* 66 */ {PORT011, "Listener {0} successfully updated. New values are {1}"},

            /* 67 */ {PORT012, "Failed to update listener: {0}"},

            /* 68 */ {PORT013, "Primary Listener changed to {0} from {1}"},

            /* 69 */ {PORT014, "Port {0} is reset successfully. Port access set to Deny By Default,"
                    + " default allowed list of services enabled for the listener. "},

            /* 70 */ {PORT015, "Successfully changed access mode for port {0}"},
            /* 71 */ {PORT016, " Successfully added folder or service {0} to Allow List for"
                    + " Listener {1}"},

            /* 72 */ {PORT017,
                    "Successfully added folder or service {0} to Deny List for Listener{1}"},

            /* 73 */ {PORT018, "Successfully added hosts {0} to Allow List for Listener {1}"},

            /* 74 */ {PORT019, "Successfully added hosts {0} to Deny List for Listener {1}"},
            /* 75 */ {PORT020, "Unable to add service(s) {0} to the port{1}"},

            /* 97 */ {PORT021, "Successfully added host {0} to Allow List for Global list"},

            /* 98 */ {PORT022, "Successfully added host {0} to Deny List for Global list"},
            /* 99 */ {PORT023, "Deleted the host(s){0} from the allowed list  for listener {1}"},

            /* 100 */ {PORT024, "Deleted the host(s){0} from the denied list  for listener {1}"},

            /* 101 */ {PORT025, "Changed the default access mode for the listener {0} to Deny By"
                    + " Default. Deleted all the entries from the deny list."},

            /* 102 */ {PORT026, "Changed the default access mode for the listener {0} to Allow By"
                    + " Default. Deleted all the entries from the allow list."},
            /* 103 */ {PORT027,
                    "Changed the access mode for the listener {0} to Allow By Default. "},

            /* 104 */ {PORT028, "Changed the access mode for the listener {0} to Deny By Default."},

            /* 129 */ {PORT029, "Unable to add port {0}. It already exists."},

            /* 130 */ {PORT030, "Port {0} added successfully."},

            /* 131 */ {PORT031, "Port {0} could not be deleted. No such port exists."},

            /* 132 */ {PORT032, "Deleted folder or service {0} from the deny list for Port {1}."},

            /* 133 */ {PORT033, "Unable to add folder or service {0} to the list for Port {1}."
                    + " It exists in the list."},

            /* 146 */ {PORT034, "Successfully created FTPS Listener on port {0}."},

            /* 147 */ {PORT035, "Unable to create FTPS Listener on port {0}. Reason is {1}"},

            /* 178 */ {PORT036, " Listener {0} edited. Bind Address changed from {1} to {2}"},
            /* 179 */ {PORT037, " Listener {0} edited. Package changed from {1} to {2}"},
            /* 180 */ {PORT038, "Resuming {0} Listener on port {1}"},

            /* 181 */ {PORT039, "Suspending {0} Listener on port {1}"},

            /* 182 */ {PORT040, "{0} Access denied. Connection disallowed {1}"},

            /* 183 */ {PORT041, "Starting HTTP(S) Listener as proxy on port {0}"},

            /* 184 */ {PORT042, "Increasing throttle delay for {0} Listener on port {1} by {2}ms,"
                    + " current delay of {3}ms."},

            /* 185 */ {PORT043, "Decreasing throttle delay for {0} Listener on port {1} by {2}ms,"
                    + " current delay of {3}ms."},

            /* 187 */ {PORT044, "Set throttle delay for {0} Listener on port {1} to {2}ms."},

            /* 188 */ {PORT045, "Increasing Enterprise Gateway internal connections"
                    + " for {0} Listener on port {1} by {2}, current max connections {3}."},

            /* 189 */ {PORT046, "Decreasing Enterprise Gateway internal connections"
                    + " for {0} Listener on port {1} by {2}, current max connections {3}."},

            /* 190 */ {PORT047,
                    "Set Enterprise Gateway internal connections for {0} Listener on port {1} to {2}."},

            /* 191 */ {PORT048,
                    "Unable to establish connection to the Enterprise Gateway server {0}:{1}, Exception"
                            + " --> {2}."},

            /* 192 */ {PORT049,
                    "Successfully deleted Host(s) {0} from Allow List for Global IP Access List"},

            /* 193 */ {PORT050,
                    "Successfully deleted Host(s) {0} from Deny List for Global IP Access List"},

            /* 194 */ {PORT051, "Successfully changed the Global IP access restrictions to Allow by"
                    + " Default"},

            /* 195 */ {PORT052,
                    "Successfully changed the Global IP access restrictions to Deny by Default"},

            /* 196 */ {PORT053,
                    "Changed the Access Mode to Allow by Default for Port {0}. Port will be recreated."},

            /* 197 */ {PORT054,
                    "Deleted Folder or Service {0} from the Allowed list for Port {1}."},

            /* 198 */ {PORT055, "Unable to delete Folder or Service {0} from the list for Port {1}"
                    + " as it's not there in the list."},

            /* 202 */ {PORT056, "Setting Private Thread Pool Priority to {0} for Listener {1}"},
            /* 203 */ {PORT057, "Setting Private Thread Max threads to {0} for Listener {1}"},
            /* 204 */ {PORT058, "Setting Private Thread Min threads to {0} for Listener {1}"},

            /* 212 */ {PORT059, "Increasing Private Thread Pool Size by {0} for Listener {1}."},

            /* 213 */ {PORT060, "Decreasing Private Thread Pool Size by {0} for Listener {1}."},
            /* 214 */ {PORT061, "Private Max Thread Pool Size set to {0} for Listener {1}."},

            /* 232 */ {PORT062, "Failed to start listener {0} . {1}"},

            /* 239 */ {PORT063, "Internal Server was not authenticated on the Enterprise Gateway."
                    + " Internal Server port has been disabled."},
            /* 240 */ {PORT064,
                    "Internal Server successfully authenticated to the Enterprise Gateway."},

            /* 413 */ {PORT065, "Listener {0} is the quiesce listener. It cannot be disabled."},
            /* 316 */ {PORT066, "Listener {0} is the quiesce listener. It cannot be deleted."},

            /*
             * =============================================================================
             * CERT group 76-91, 105-109,227
             * =============================================================================
             */
            /* 76 */ {CERT001, "Specified certificate file does not exist"},

            /* 77 */ {CERT002, "Specified certificate file is empty"},

            /* 78 */ {CERT003, "{0} is not a valid Integration Server User, hence the certificate"
                    + " mapping could not be updated"},

            /* 79 */ {CERT004, "Unable to delete Mapping. Issuer DN was not provided"},

            /* 80 */ {CERT005, "Unable to delete Mapping. Serial number was not provided"},

            /* 81 */ {CERT006, "Unable to delete certificate mapping {0}. Reason is {1}"},

            /* 82 */ {CERT007, "data provided for certificate not in expected format"},

            /* 83 */ {CERT008, "No map entry exists for the specified information"},

            /* 84 */ {CERT009, "Certificate's file name is required"},

            /* 85 */ {CERT010, "Attempted to update a non-existent mapping entry failed."
                    + " No mapping exists for {0} and {1}"},

            /* 86 */ {CERT011, "Successfully removed mapping for certificate {0}"},

            /* 87 */ {CERT012, "Unable to import certificate {0}. Error encountered is {1}"},

            /* 88 */ {CERT013,
                    "Successfully imported certificate for subject {0} signed by {1} with serial"
                            + " number {2};"},

            /* 89 */ {CERT014, "Unable to import certificate {0}. Error encountered"},

            /* 90 */ {CERT015,
                    "Successfully updated mapping for certificate {0}. The updated user is:"
                            + " {1} and usage is: {2}"},

            /* 91 */ {CERT016,
                    "Unable to update certificate mapping for User: {0} and cert {1}. Reason is"
                            + " {2}"},

            /* 105 */ {CERT017,
                    "certificate {0} is already mapped to a user.  It cannot be imported again."},

            /* 106 */ {CERT018, "Unable to add certificate mapping as user is null."},

            /* 107 */ {CERT019, "Unable to add certificate mapping as certificate is null."},

            /* 108 */ {CERT020, "Successfully added certificate mapping for user {0} and Issuer DN"
                    + " {1}"},

            /* 109 */ {CERT021, "Unable to add certificate mapping. Reason is: {0}."},

            /* 227 */ {CERT022, "Refreshed trusted CA Certificates Cache, all the certificates are available for outbound SSL processing."},

            /*
             * =============================================================================
             * PASS group 92-96,206-211,415-416
             * =============================================================================
             */

            /* 92 */ {PASS001, "Password for {0} removed successfully"},

            /* 93 */ {PASS002, "Unable to remove Password for {0}. Reason is {1}"},

            /* 94 */ {PASS003, "Password stored for {0}."},

            /* 95 */ {PASS004, "Unable to store password for {0}. Reason is {1}"},

            /* 96 */ {PASS005, "Unable to store password for {0}. Password input must be"
                                + " WmSecureString"},

            /* 206 */ {PASS006, "All passwords have been reset in the store."},

            /* 207 */ {PASS007, "Could not reset all passwords in the store. Reason is {0}"},

            /* 208 */ {PASS008, "Master password expiration interval updated to {0}"},

            /* 209 */ {PASS009, "Failed to update expiration interval. Reason is {0}"},
            /* 210 */ {PASS010, "Master Password updated."},

            /* 211 */ {PASS011, "Could not update the Master password. Reason is {0}"},

            /* 415 */ {PASS012, "Master password updated for package {0}"},

            /* 416 */ {PASS013, "Could not update the Master password for package {0}. "
                                + "Reason is: {1}"},

            /*
             * =============================================================================
             * PKG group 116-122,290
             * =============================================================================
             */

            /* 116 */ {PKG001, "Unable not enable package {0}, the package is not valid"},

            /* 117 */ {PKG002,
                    "Unable not enable package {0}, package manifest information is not available"
                            + " for this package name"},

            /* 118 */ {PKG003, "Enabled package {0} successfully."},

            /* 119 */ {PKG004,
                    "Unable to disable package {0}. It might be locked by another other process"},
            /* 120 */ {PKG005, "Disabled package {0} successfully."},

            /*
             * Quiesce/Resume messages.
             */
            /* 121 */ {PKG006, "Package {0} is now resumed. Access to the package is now restored"},
            /* 122 */ {PKG007, "Package {0} is now quiesced. Access to the package is temporarily"
                    + " disabled."},

            /* 290 */ {PKG008, "One or more properties, such as List ACL, version, dependency list,"
                    + " startup service, shutdown service, or replication service, have been modified for"
                    + " package {0}."},
            /*
             * =============================================================================
             * RSV group 134-136
             * =============================================================================
             */
            /* 134 */ {RSV001, "Edited remote server alias {0}. Remote server values are {1}"},

            /* 135 */ {RSV002, "Added remote server alias {0}. Remote server values are {1}"},

            /* 136 */ {RSV003, "Deleted remote server alias {0}."},

            /*
             * =============================================================================
             * WEP group 137-139, 406-410
             * =============================================================================
             */
            /* 137 */ {WEP001, "Added Web service endpoint {0}."},

            /* 138 */ {WEP002, "Edited Web service endpoint {0}. The transport info is {1} and"
                    + " message info is {2}"},

            /* 139 */ {WEP003, "Deleted Web Service endpoint {0}."},

            /* 406 */ {WEP004,
                    "Authorization header is set succefully with Kerberos credentials at transport level."
                            + " Kerberos credentials are {0}"},
            /* 407 */ {WEP005,
                    "Failed to set authorization header using kerberos credentials at transport level"},
            /* 408 */ {WEP006,
                    "Authorization header is set succefully with Kerberos credentials at transport level."
                            + " Consumer endpoint alias name is {0} and The transport info is {1}"},
            /* 409 */ {WEP007,
                    "Failed to retrieve kerberos service ticket and generate authorization header, Kerberos"
                            + " credentials are: {0}"},
            /* 410 */ {WEP008,
                    "Failed to get authorization header. Consumer endpoint alias name is {0} and"
                            + " Kerberos credentials are {1}"},

            /*
             * =============================================================================
             * JDBC group 140-145, 233-234, 295-297
             * =============================================================================
             */
            /* 140 */ {JDBC001,
                    "Modified JDBC Connection pool alias {0}. The modified pool configuration is"
                            + " {1}."},
            /* 141 */ {JDBC002, "Could not modify JDBC Connection pool with alias {0}. Reason is {1}"},

            /* 142 */ {JDBC003, "Removed JDBC Connection pool alias {0}."},

            /* 143 */ {JDBC004, "Could not remove JDBC Connection pool alias {0}. Reason is {1}"},

            /* 144 */ {JDBC005,
                    "Added JDBC Connection pool alias {0}. The added pool configuration is {1}"},

            /* 145 */ {JDBC006, "Could not add JDBC Connection pool alias {0}. Reason is {1}"},
            /* 233 */ {JDBC007, "Associated JDBC Functonal alias {0} to connection pool {1}"},
            /* 234 */ {JDBC008, "Removed the association of JDBC Functonal alias {0} with connection"
                    + " pool {1}"},

            /*
             * driver alias
             */
            /* 295 */ {JDBC009, "Added JDBC driver alias {0}."},
            /* 296 */ {JDBC010, "Modified JDBC driver alias {0}."},
            /* 297 */ {JDBC011, "Removed JDBC driver alias {0}."},

            /*
             * =============================================================================
             * CONF group 148-149, 152-154, 228, 404, 405
             * =============================================================================
             */
            /* 148 */ {CONF001, "Saved Config Property {0}. Updated value for this property is {1}"},

            /* 149 */ {CONF002, "Saved Config Property {0}. Updated value for this property is"
                    + " null/empty value."},

            /* 152 */ {CONF003, "Modified Config Property {0}. The previous value was: {1} and"
                    + " the new value for this property is: {2}"},
            /* 153 */ {CONF004, "Security Auditing is now Enabled."},

            /* 154 */ {CONF005, "Security Auditing is now Disabled."},

            /* 228 */ {CONF006, "Could not save Proxy settings. Exception thrown is {0}"},

            /* 404 */ {CONF007, "{0} Auditing is now Enabled."},

            /* 405 */ {CONF008, "{0} Auditing is now Disabled."},

            /*
             * =============================================================================
             * SSL group 156-171
             * =============================================================================
             */
            /* 156 */ {SSL001, "Opened SSL connection to endpoint"},

            /* 157 */ {SSL002, "Error closing SSL connection. {0}"},

            /* 158 */ {SSL003, "SSL Connection error: {0}"},

            /* 159 */ {SSL004, "Error in SSL setup: {0}"},

            /* 160 */ {SSL005, "Error in SSL setup: Not all certificate fingerprints were loaded"},

            /* 161 */ {SSL006, "SSL listener restricted to 128 bit or better encryption: "},

            /* 162 */ {SSL007, "SSL Cipher {0} = {1} ({2} bit)"},
            /* 163 */ {SSL008, "SSL Listener loaded certificate authorities for Listener {0}"},
            /* 164 */ {SSL009,
                    "SSL Listener failed to load certificate authorities for Listener {0}"},
            /* 165 */ {SSL010,
                    "SSL Listener has requested peer certificate during SSL handshake."},
            /* 166 */ {SSL011, "Starting SSL handshake on port {0}"},
            /* 167 */ {SSL012, "SSL handshake successfully finished on port {0}"},
            /* 168 */ {SSL013,
                    "Peer certificate chain is not present. Closing the SSL connection on port {0}."},
            /* 169 */ {SSL014,
                    "SSL handshake failed on port {0} because peer certificate is not in IS Certificate"
                            + " Map, transfer is terminated"},
            /* 170 */ {SSL015,
                    "Peer certificate chain is not trusted. Closing the SSL connection on port {0}."},
            /* 171 */ {SSL016, "SSL handshake failed on port {0}, transfer is terminated"},

            /*
             * =============================================================================
             * LDAP group 172-177, 205
             * =============================================================================
             */
            /* 172 */ {LDAP001,
                    " Added Configured server for URL: {0}. The LDAP settings for this URL are {1}"},

            /* 173 */ {LDAP002, " Deleted Configured server for URL: {0} "
                    + ""},

            /* 174 */ {LDAP003,
                    " Modified Configured server for URL {0}. The updated settings are {1}"},

            /* 175 */ {LDAP004, " Modified LDAP Cache size from {0} to {1}"},
            /* 176 */ {LDAP005, " Modified LDAP Credential time-to-live from {0} to {1}"},
            /* 177 */ {LDAP006, " Modified LDAP Cache credentials expire time from {0} to {1}"},
            /* 205 */ {LDAP007, "LDAP Configuration modified. Provider set from {0} to {1}"},

            /*
             * Security Auditing messages
             */
            /* 220 */ {AUDIT001, "Security Auditing configuration modified to audit all Successful"
                    + " actions"},

            /* 221 */ {AUDIT002, "Security Auditing configuration modified to audit all startup"
                    + " actions"},

            /* 222 */ {AUDIT003, "Security Auditing configuration modified to not audit startup"
                    + " actions"},

            /* 223 */ {AUDIT004, "Security Auditing configuration modified to audit actions related"
                    + " to {0}"},

            /* 224 */ {AUDIT005, "Security Auditing configuration modified to not audit actions"
                    + " related to {0}"},

            /* 241 */ {AUDIT006, "Security Auditing configuration modified to audit all Failure actions"},

            /* 242 */ {AUDIT007, "Security Auditing configuration modified to audit all Successful or Failure actions"},

            /*
             * KEYSTORE/TRUSTSTORE 243 - 258
             */
            /* 243 */ {KEYSTORE01, "Keystore alias ''{0}'' created"},

            /* 244 */ {KEYSTORE02, "Keystore alias ''{0}'' edited"},

            /* 245 */ {KEYSTORE03, "Truststore alias ''{0}'' created"},

            /* 246 */ {KEYSTORE04, "Truststore alias ''{0}'' edited"},

            /* 247 */ {KEYSTORE05, "Keystore alias ''{0}'' deleted"},

            /* 248 */ {KEYSTORE06, "Truststore alias ''{0}'' deleted"},

            /* 249 */ {KEYSTORE07, "Error in deleting Keystore alias ''{0}'': {1}"},

            /* 250 */ {KEYSTORE08, "Error in deleting Truststore alias ''{0}'': {1}"},

            /* 251 */ {KEYSTORE09, "Keystore alias ''{0}'' reloaded"},

            /* 252 */ {KEYSTORE10, "Truststore alias ''{0}'' reloaded"},

            /* 253 */ {KEYSTORE11, "Error in reloading Keystore alias ''{0}'': {1}"},

            /* 254 */ {KEYSTORE12, "Truststore alias ''{0}'' reloaded with exception: {1}"},

            /* 255 */ {KEYSTORE13, "Keystore alias ''{0}'' created with exception: {1}"},

            /* 256 */ {KEYSTORE14, "Truststore alias ''{0}'' created with exception: {1}"},

            /* 257 */ {KEYSTORE15, "Keystore alias ''{0}'' edited with exception: {1}"},

            /* 258 */ {KEYSTORE16, "Truststore alias ''{0}'' edited with exception: {1}"},

            /*
             * PROXY Servers 259 - 264
             */
            /* 259 */ {PROXYSVR01, "{0} Proxy server alias ''{1}'' enabled."},

            /* 260 */ {PROXYSVR02, "{0} Proxy server alias ''{1}'' disabled."},

            /* 261 */ {PROXYSVR03, "{0} Proxy server alias ''{1}'' created"},

            /* 262 */ {PROXYSVR04, "{0} Proxy server alias ''{1}'' deleted"},

            /* 263 */ {PROXYSVR05, "{0} Proxy server alias ''{1}'' edited"},

            /* 264 */ {PROXYSVR06, "{0} Proxy server alias ''{1}'' set as default {2} proxy."},

            /*
             * MESSAGING 265 - 270
             */
            /* 265 */ {MESSAGING01, "Modified IS-Broker configuration for ''{0}'' [enabled = {1}]"},

            /* 266 */ {MESSAGING02, "Created IS-JMS connection alias ''{0}''"},

            /* 267 */ {MESSAGING03, "Deleted IS-JMS connection alias ''{0}''"},

            /* 268 */ {MESSAGING04, "Modified IS-JMS connection alias ''{0}''"},

            /* 269 */ {MESSAGING05, "Enabled IS-JMS connection alias ''{0}''"},

            /* 270 */ {MESSAGING06, "Disabled IS-JMS connection alias ''{0}''"},

            /*
             * MESSAGING 355 - 359
             * =============================================================================
             */
            /* 355 */ {MESSAGING07, "Created webMethods Messaging connection alias ''{0}''"},

            /* 356 */ {MESSAGING08, "Deleted webMethods Messaging connection alias ''{0}''"},
            /* 357 */ {MESSAGING09, "Modified webMethods Messaging connection alias ''{0}''"},
            /* 358 */ {MESSAGING10, "Enabled webMethods Messaging connection alias ''{0}''"},
            /* 359 */ {MESSAGING11, "Disabled webMethods Messaging connection alias ''{0}''"},

            // Comma-separated list of the security action groups
            {SECURITY_ACTIONS_TO_AUDIT, "Authentication,"
                    + "Authorization,"
                    + "Certificates,"
                    + "Configuration,"
                    + "CSRFGuard,"
                    + "Custom,"
                    + "Enterprise Gateway,"
                    + "JDBC Pools,"
                    + "Keystore,"
                    + "Packages,"
                    + "Passwords,"
                    + "Ports,"
                    + "Proxy Servers,"
                    + "Remote Servers,"
                    + "Services,"
                    + "SSL,"
                    + "Web Services"},

            /*
             * CSRFGuard, AlertOption
             */
            /* 302 */ {CSRF001, "CSRF guard settings are updated successfully. Details: {0}."},

            /* 303 */ {CSRF002, "Updating of CSRF guard settings failed. Reason is {0}."},

            /* 304 */ {CSRF003, "CSRF attack detected. CSRF secure token is not present in the"
                    + " request URL: {0} for user: {1} "},
            /* 305 */ {ALERTOPT001, "AlertOptions updated successfully. Details: {0}."},

            /* 306 */ {ALERTOPT002, "Updating of AlertOptions failed. Details: {0}."},

            /*
             * Enterprise Gateway rules
             */
            /* 307 */ {EGRULE001, "\"{0}\" was created successfully."},

            /* 308 */ {EGRULE002, "Enterprise Gateway rule could not be created. Details: {0}."},

            /* 309 */ {EGRULE003, "\"{0}\" was updated successfully."},

            /* 310 */ {EGRULE004, "Enterprise Gateway rule could not be updated. Details: {0}."},

            /* 311 */ {EGRULE005, "Enterprise Gateway rule \"{0}\" was deleted successfully."},

            /* 312 */ {EGRULE006, "Enterprise Gateway rule could not be deleted. Details: {0}."},

            /* 313 */ {EGRULE007, "A rule violation occurred for Enterprise Gateway rule \"{0}\"."
                    + " Filter: \"{1}\", message: \"{2}\", request IP: {3}, request URL: {4}, request"
                    + " time: {5}."},

            /* 314 */ {EGRULE008, "A rule violation occurred for Enterprise Gateway rule \"{0}\"."
                    + " Request IP: {1}, request URL: {2}, request time: {3}."},
            /* 360 */ {EGRULE009, "Response received from ICAP server. Status code: {0}, Status"
                    + " Message: {1}."},

            /* 317 */ {EGMAPP01, "Device types were updated successfully."},

            /* 318 */ {EGMAPP02, "Error occurred while updating device types. Details: {0}."},
            /* 319 */ {EGMAPP03, "Mobile applications were updated successfully."},
            /* 320 */ {EGMAPP04,
                    "Error occurred while updating mobile applications. Details: {0}."},

            /* 327 */ {EGDOS001,
                    "Global Denial of Service options for Enterprise Gateway rules were updated"
                            + " successfully."},

            /* 328 */ {EGDOS002, "Error occurred while updating global Denial of Service options for"
                    + " Enterprise Gateway rules. Details: {0}."},

            /* 329 */ {EGDOS003, "IP address {0} was added to the deny list."},

            /* 330 */ {EGDOS004, "IP address {0} was removed from the deny list."},

            /* 331 */ {EGDOS005,
                    "Denial of Service by IP address options for Enterprise Gateway rules were"
                            + " updated successfully."},

            /* 332 */ {EGDOS006, "Error occurred while updating Denial of Service by IP address"
                    + " options for Enterprise Gateway rules. Details: {0}."},

            /*
             * =============================================================================
             * OAuth Acess Manager
             * =============================================================================
             */
            /* 340 */ {OAUTH001, "The client application was denied access to {0}.  The resource"
                    + " owner that approved this request does not have access to this service."},

            /* 341 */ {OAUTH002, "The resource owner rejected a request by the client to access"
                    + " resources in scope {0}."},

            /* 342 */ {OAUTH003, "The resource owner approval page did not supply a client id."},

            /* 343 */ {OAUTH004,
                    "The resource owner approval page did not identify a registered client."},

            /* 344 */ {OAUTH005, "The access token request did not identify a registered client."},

            /* 345 */ {OAUTH006, "The access token request used an invalid authorization code."},

            /* 346 */ {OAUTH007, "The access token request used an authorization code issued to"
                    + " another client."},

            /* 347 */ {OAUTH008, "The redirection URI passed to the access token request did not"
                    + " match the redirection URI used to initiate authorization."},

            /* 348 */ {OAUTH009, "The supplied scope ({0}) is not associated with the client."},

            /* 349 */ {OAUTH010, "Client attempted to refresh a token that did not belong to it."},

            /* 350 */ {OAUTH011, "Client attempted to expand the scope while refreshing a token."
                    + "  Original scope={0}; requested scope={1}"},

            /* 351 */ {OAUTH012, ""},

            /* 352 */ {OAUTH013, ""},

            // ICAP Listener
            /* 361 */ {ICAP001, "Could not open socket connection to ICAP server."},

            /* 362 */ {ICAP002, "Could not get preview size from icap server."},

            /* 363 */ {ICAP003, "Could not get options from icap server."},

            /* 364 */ {ICAP004, "ICAP service not found."},

            /* 365 */ {ICAP005, "Unknown status code {0} recieved from icap server."},

            /* 366 */ {ICAP006, "Unrecognized or no status code in response header from icap server."},

            /* 367 */ {ICAP007, "Error in reading header from icap server response."},

            // External Authorization
            /* 368 */ {EXTAUTH01, "Identity provider is being used to protect resources."
                    + " Cannot delete."}
    };

    /**
     * ListResourceBundle calls this the first time a key is looked up and builds its lookup map
     * from the returned rows. A key with no row falls through to any parent bundle, and
     * ResourceBundle.getString throws MissingResourceException if none of them has it.
     */
    @Override
    protected Object[][] getContents() {
        // The shared static array itself is returned rather than a copy, so every instance of this
        // bundle builds its map from the same rows.
        return contents;
    }

}
