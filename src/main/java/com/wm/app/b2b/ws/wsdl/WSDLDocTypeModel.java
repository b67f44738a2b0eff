package com.wm.app.b2b.ws.wsdl;

import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * The document types that a consumer web service descriptor uses, by service, port, binding and
 * operation: for each operation the SOAP action and the names of the body, header and fault
 * document types of its input and output.
 */
public class WSDLDocTypeModel
{
    private final List<Service> services = new ArrayList<>();

    public void addService(Service service)
    {
        services.add(service);
    }

    public static class Service
    {
        private QName qname;
        private Port[] ports;

        public static Service create(QName qname, Port[] ports)
        {
            Service s = new Service();
            s.qname = qname;
            s.ports = ports;
            return s;
        }
    }

    public static class Port
    {
        private final String name;
        private final String location;
        private final Binding binding;

        public Port(String name, String location, Binding binding)
        {
            this.name = name;
            this.location = location;
            this.binding = binding;
        }
    }

    public static class Binding
    {
        private QName qname;
        private QName portType;
        private Operation[] operations;

        public static Binding create(QName qname, QName portType, Operation[] operations)
        {
            Binding b = new Binding();
            b.qname = qname;
            b.portType = portType;
            b.operations = operations;
            return b;
        }
    }

    public static class Operation
    {
        private final String name;
        private final String soapAction;
        private final SignaturePart input;
        private final SignaturePart output;

        public Operation(String name, String soapAction, SignaturePart input, SignaturePart output)
        {
            this.name = name;
            this.soapAction = soapAction;
            this.input = input;
            this.output = output;
        }
    }

    /** Names of the document types of one direction: the body, the headers and the faults. */
    public static class SignaturePart
    {
        private String body;
        private final List<String> headers = new ArrayList<>();
        private final List<String> faults = new ArrayList<>();

        public void setBody(String body)
        {
            this.body = body;
        }

        public void addHeader(String header)
        {
            headers.add(header);
        }

        public void addFault(String fault)
        {
            faults.add(fault);
        }
    }
}
