package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.Service;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.lang.ObjectExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds web service beans in the registry by their qualified name.
 */
public class QueryRunner {

    private final BeanExtraction _beanExtr;

    public QueryRunner(BeanExtraction beanExtr) {
        _beanExtr = beanExtr;
    }

    /**
     * @return the web services with that namespace and local name
     */
    public List<? extends RegistryBean> run(String namespace, String localName) {
        List<Service> found = new ArrayList<Service>();
        for (Service svc : _beanExtr.getBeanRegistry().readAll(Service.class)) {
            if (ObjectExt.areEqual(namespace, svc.getNamespace()) && ObjectExt.areEqual(localName, svc.getLocalName())) {
                found.add(svc);
            }
        }
        return found;
    }
}
