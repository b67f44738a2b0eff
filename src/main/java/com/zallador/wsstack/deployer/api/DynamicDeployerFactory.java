package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;
import com.zallador.wsstack.deployer.impl.DynamicDeployer;
import com.zallador.wsstack.deployer.impl.DynamicService;

import java.io.InputStream;

import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.ws.commons.schema.resolver.URIResolver;

/** Makes services from WSDL documents and the deployer that deploys them. */
public class DynamicDeployerFactory
{
    public static DynamicDeployerFactory newInstance()
    {
        return new DynamicDeployerFactory();
    }

    public IDynamicDeployer newDynamicDeployer()
    {
        return new DynamicDeployer();
    }

    /**
     * The service serviceName of the WSDL read from wsdl, with its imports and schemas resolved
     * relative to contextURI through the given resolvers (either may be null).
     */
    public IDynamicService newDynamicService(InputStream wsdl, QName serviceName, String contextURI, URIResolver schemaResolver,
            WSDLLocator importsResolver) throws DynamicDeployerException
    {
        try {
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(wsdl, serviceName, null);
            builder.setAllPorts(true);
            builder.setServerSide(true);
            if (contextURI != null) {
                builder.setBaseUri(contextURI);
                builder.setDocumentBaseUri(contextURI);
            }
            if (importsResolver != null) builder.setCustomWSDLResolver(importsResolver);
            if (schemaResolver != null) builder.setCustomResolver(schemaResolver);
            return new DynamicService(builder.populateService());
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }
}
