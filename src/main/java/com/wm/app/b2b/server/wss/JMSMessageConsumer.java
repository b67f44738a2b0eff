package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.TransportUtils;

/**
 * Hands the SOAP messages that the triggers of SOAP/JMS endpoints receive to the web service
 * stack, addressed to the target service that the SOAP/JMS properties name.
 */
public class JMSMessageConsumer
{
    public static final String TARGET_SERVICE = "SOAPJMS_targetService";
    public static final String CONTENT_TYPE = "SOAPJMS_contentType";
    public static final String SOAP_ACTION = "SOAPJMS_soapAction";

    private static JMSMessageConsumer instance;

    private final ConfigurationContext configContext;

    private JMSMessageConsumer(ConfigurationContext configContext)
    {
        this.configContext = configContext;
    }

    /** The consumer; null while the web service stack is not running. */
    public static synchronized JMSMessageConsumer getInstance()
    {
        if (instance == null) {
            try {
                WebServicesModule m = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
                Object cc = m == null ? null : m.getAxisConfigContext();
                if (cc instanceof ConfigurationContext) instance = new JMSMessageConsumer((ConfigurationContext) cc);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
        return instance;
    }

    public void processMessage(Message message, JMSTrigger trigger) throws Exception
    {
        byte[] body;
        if (message instanceof BytesMessage) {
            BytesMessage bm = (BytesMessage) message;
            body = new byte[(int) bm.getBodyLength()];
            bm.readBytes(body);
        } else if (message instanceof TextMessage) {
            String t = ((TextMessage) message).getText();
            body = t == null ? new byte[0] : t.getBytes(StandardCharsets.UTF_8);
        } else {
            throw new IllegalArgumentException("Trigger " + trigger.getName() + " got a JMS message that holds no SOAP message");
        }
        String target = message.getStringProperty(TARGET_SERVICE);
        if (target == null) throw new IllegalArgumentException("The JMS message names no target service");
        String contentType = message.getStringProperty(CONTENT_TYPE);
        if (contentType == null) contentType = "text/xml; charset=UTF-8";

        MessageContext mc = configContext.createMessageContext();
        mc.setIncomingTransportName("jms");
        mc.setServerSide(true);
        mc.setTo(new EndpointReference(target.startsWith("/") ? target : "/" + target));
        String action = message.getStringProperty(SOAP_ACTION);
        if (action != null) mc.setSoapAction(action);
        mc.setProperty(MessageContext.TRANSPORT_HEADERS, new java.util.HashMap<String, String>());
        mc.setEnvelope(TransportUtils.createSOAPMessage(mc, new ByteArrayInputStream(body), contentType));
        AxisEngine.receive(mc);
    }
}
