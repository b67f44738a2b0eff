/*
 * Holds the deployer's asset type names in two lists plus a namespace constant. The class cannot
 * be instantiated.
 */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Asset types the deployer knows: those of namespace nodes (design-time assets of packages) and
 * those of runtime configuration. RUNTIME_ASSETS grows when dynamic deployers are loaded.
 */
public final class DeployerConfigConstants {

    public static final String ESB_NS = "http://namespaces.zallador.com/is";

    /**
     * Wrapped as unmodifiable, so add or remove throws UnsupportedOperationException. contains and
     * other lookups see exactly these sixteen types.
     */
    public static final List<String> NS_ASSETS = Collections.unmodifiableList(Arrays.asList(
            "isflowservice", "iscservice", "isjavaservice", "isxsltservice", "isspecification",
            "iswsconnector", "blazeruleservice", "isdocumenttype", "isschema", "iswsdconsumer",
            "iswsdprovider", "isjmstrigger", "istrigger", "isrestresource", "iswebsocketendpoint",
            "isgraphqlendpoint"));

    /**
     * This is a mutable copy wrapped by Collections.synchronizedList, so each single add or lookup
     * locks the list. Code that iterates it must hold the list's own monitor, or it can hit a
     * ConcurrentModificationException while entries are added.
     */
    public static final List<String> RUNTIME_ASSETS = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(
            "isproperty", "isgroup", "isacl", "isuser", "istask", "isport", "isjndialias", "isjmsalias",
            "isremoteserveralias", "isjdbcdriveralias", "isjdbcpoolalias", "isjdbcfunctionalalias",
            "iskeystorealias", "istruststorealias", "issamlissuer", "isbrokersettings",
            "iswsendpointalias", "isurlalias", "iscertificatesettings", "isproxyserveralias",
            "isproxyserverbypass", "isldapdirectory", "isclientcerts", "iswspolicy", "iscachemanager",
            "isparsingmanager", "isglobalvariable", "issftpserveralias", "issftpuseralias",
            "iscsrfguardconfig", "isenterprisegatewayrules", "isquiescesettings", "isreliablemessaging",
            "isfileaccesscontrol", "iskerberosconfig", "isregistryalias", "isjwtissercertificatemappings",
            "isjwtissuerskewmappings", "isjwttrustedissuers", "isjwtglobalclaimsettings",
            "ispasswordexpirationsettings", "isaccountlockingsettings", "ismqttalias", "ismessaging",
            "isemailsettings", "isstatsdatacollectorconfig")));

    /**
     * Private so no instance is ever made; only the static members are used.
     */
    private DeployerConfigConstants() {
    }
}
