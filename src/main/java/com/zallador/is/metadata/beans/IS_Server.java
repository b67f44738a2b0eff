/*
 * Registry bean for the server instance itself: host name, IPv4 and IPv6 addresses, plain and
 * HTTPS port lists, JVM and operating system details, a digest, and server type and product
 * concepts. It extends ISBean directly, so it has no package, deployment or publication
 * properties. Every field starts null, and each setter stores the value it is passed.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;
import java.util.List;

/**
 * Registry bean of the Integration Server instance that assets are deployed on.
 */
public class IS_Server extends ISBean {

    /**
     * A collection, so the server can carry several type concepts at once; null until set.
     */
    private Collection<Concept> _serverType;
    private String _serverVersion;
    private String _ipV6;
    private String _ipV4;
    private String _hostname;
    /**
     * Both port lists start null, not empty, so code reading them must handle null before
     * iterating.
     */
    private List<Integer> _ports;
    private List<Integer> _httpsPorts;
    private String _jvmName;
    private String _osName;
    private String _osRelease;
    private String _digest;
    /**
     * Declared here because this class does not extend ISNSBean and so does not inherit its
     * product property.
     */
    private Collection<Concept> _product;

    public Collection<Concept> getIS_Server_Type() {
        return _serverType;
    }

    public void setIS_Server_Type(Collection<Concept> types) {
        _serverType = types;
    }

    public String getServer_Version() {
        return _serverVersion;
    }

    public void setServer_Version(String version) {
        _serverVersion = version;
    }

    public String getIP_V6() {
        return _ipV6;
    }

    public void setIP_V6(String ip) {
        _ipV6 = ip;
    }

    public String getIP_V4() {
        return _ipV4;
    }

    public void setIP_V4(String ip) {
        _ipV4 = ip;
    }

    public String getHostname() {
        return _hostname;
    }

    public void setHostname(String hostname) {
        _hostname = hostname;
    }

    public List<Integer> getPort() {
        return _ports;
    }

    public void setPort(List<Integer> ports) {
        _ports = ports;
    }

    public List<Integer> getHTTPSPorts() {
        return _httpsPorts;
    }

    public void setHTTPSPorts(List<Integer> ports) {
        _httpsPorts = ports;
    }

    public String getJVMName() {
        return _jvmName;
    }

    public void setJVMName(String name) {
        _jvmName = name;
    }

    public String getOSName() {
        return _osName;
    }

    public void setOSName(String name) {
        _osName = name;
    }

    public String getOSRelease() {
        return _osRelease;
    }

    public void setOSRelease(String release) {
        _osRelease = release;
    }

    public String getDigest() {
        return _digest;
    }

    public void setDigest(String digest) {
        _digest = digest;
    }

    public Collection<Concept> getProduct() {
        return _product;
    }

    public void setProduct(Collection<Concept> product) {
        _product = product;
    }
}
