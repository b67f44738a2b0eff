package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registry bean of a service interface (a web service descriptor or a REST resource): its type,
 * consumer or provider aspect, the web services it implements or uses, and for consumers the
 * binding of each operation to its connector service.
 */
public class IS_Service_Interface extends ISNSBean implements HasNSName {

    /**
     * One operation of a binding and the connector service that calls it.
     */
    public static class BindingInfo {

        private String _bindingName;
        private String _connectorName;
        private String _operationName;
        private String _portTypeName;

        public String getBindingName() {
            return _bindingName;
        }

        public void setBindingName(String name) {
            _bindingName = name;
        }

        public String getConnectorName() {
            return _connectorName;
        }

        public void setConnectorName(String name) {
            _connectorName = name;
        }

        public String getOperationName() {
            return _operationName;
        }

        public void setOperationName(String name) {
            _operationName = name;
        }

        public String getPortTypeName() {
            return _portTypeName;
        }

        public void setPortTypeName(String name) {
            _portTypeName = name;
        }
    }

    private String _nsName;
    private Concept _type;
    private Concept _aspect;
    private Collection<RegistryBean> _implements = new ArrayList<RegistryBean>();
    private Collection<RegistryBean> _uses = new ArrayList<RegistryBean>();
    private final List<BindingInfo> _bindingInfos = new ArrayList<BindingInfo>();

    public String getNSName() {
        return _nsName;
    }

    @Override
    public void setNSName(String nsName) {
        _nsName = nsName;
    }

    public Concept getType_of_IS_Service_Interface() {
        return _type;
    }

    public void setType_of_IS_Service_Interface(Concept type) {
        _type = type;
    }

    public Concept getConsumer_Provider_Aspect() {
        return _aspect;
    }

    public void setConsumer_Provider_Aspect(Concept aspect) {
        _aspect = aspect;
    }

    public Collection<RegistryBean> getImplements() {
        return _implements;
    }

    public void setImplements(Collection<RegistryBean> beans) {
        _implements = beans;
    }

    public Collection<RegistryBean> getUses() {
        return _uses;
    }

    public void setUses(Collection<RegistryBean> beans) {
        _uses = beans;
    }

    public List<BindingInfo> getBindingInfoProperties() {
        return new ArrayList<BindingInfo>(_bindingInfos);
    }

    /**
     * Drops the binding information of the bean given.
     */
    public void resetBindingInfoProperties(IS_Service_Interface bean) {
        bean._bindingInfos.clear();
    }

    /**
     * Adds one operation binding to the bean given.
     */
    public void addBindingInfoProperties(IS_Service_Interface bean, BindingInfo info) {
        bean._bindingInfos.add(info);
    }
}
