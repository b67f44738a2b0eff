package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

import java.util.List;

import org.apache.axis2.engine.MessageReceiver;

/** A service made from a WSDL, to be deployed to the web service stack. */
public interface IDynamicService
{
    String getName();

    void setName(String name);

    void setClientSide(boolean clientSide);

    void addParameter(String name, String value) throws DynamicDeployerException;

    void addParameter(String name, boolean value) throws DynamicDeployerException;

    /** Makes receiver serve the operations with the message exchange pattern mep. */
    void addMessageReceiver(String mep, MessageReceiver receiver);

    void engageModule(String moduleName) throws DynamicDeployerException;

    boolean isEngaged(String moduleName);

    /** Removes the policies of the service and, with bindings, of its bindings and their messages. */
    void cleanPolicy(boolean service, boolean bindings);

    List<IDynamicPort> getPorts();
}
