package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.Service;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.metadata.Registry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Publishes the web services of a WSDL to the registry (one bean a service element, offered by
 * Integration Server) and retracts them by key.
 */
public class WSDLPublisher {

    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    private final BeanExtraction _beanExtr;

    public WSDLPublisher(BeanExtraction beanExtr) {
        _beanExtr = beanExtr;
    }

    /**
     * Reads the WSDL at the URL and stores a bean for each of its services that the registry does
     * not hold yet.
     *
     * @return the beans of the WSDL's services
     */
    public List<Service> publish(String wsdlUrl) throws APException {
        if (wsdlUrl == null) {
            throw new APException("no WSDL URL to publish");
        }
        Document doc;
        try (InputStream in = new URL(wsdlUrl).openStream()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(in);
        } catch (Exception e) {
            throw new APException(e);
        }
        String tns = doc.getDocumentElement().getAttribute("targetNamespace");
        Concept is = ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(_beanExtr);
        Registry reg = _beanExtr.getBeanRegistry();
        QueryRunner qr = new QueryRunner(_beanExtr);
        List<Service> published = new ArrayList<Service>();
        NodeList services = doc.getElementsByTagNameNS(WSDL_NS, "service");
        for (int i = 0; i < services.getLength(); i++) {
            String name = ((Element) services.item(i)).getAttribute("name");
            List<?> existing = qr.run(tns, name);
            Service svc;
            if (existing.isEmpty()) {
                svc = new Service(tns, name);
                if (is != null) {
                    svc.getProduct().add(is);
                }
                reg.save(svc);
            } else {
                svc = (Service) existing.get(0);
            }
            published.add(svc);
        }
        return published;
    }

    /**
     * Removes the web service with that key from the registry.
     */
    public void retractByID(String id) throws APException {
        if (!_beanExtr.getBeanRegistry().delete(id)) {
            throw new APException("no registry object with key " + id);
        }
    }
}
