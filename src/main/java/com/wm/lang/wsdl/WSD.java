/*
 * Holds the compiled parts of a WSDL description as create receives them, plus a current service
 * that create does not set. The getters return the stored arrays themselves, so callers share them
 * with this object.
 */
package com.wm.lang.wsdl;

/** A whole WSDL description: services, bindings, messages, port types and top-level extensions. */
public class WSD
{
    private Service[] services;
    private Binding[] bindings;
    private Message[] messages;
    private Folder[] folders;
    private ExtendedElement[] extElements;
    private String name;
    private String targetNamespace;
    /**
     * Starts null and changes only through setCurrentService.
     */
    private Service currentService;

    public static WSD create(Service[] services, Binding[] bindings, Message[] messages, Folder[] folders,
            ExtendedElement[] extElements, String name, String targetNamespace)
    {
        WSD wsd = new WSD();
        wsd.services = services;
        wsd.bindings = bindings;
        wsd.messages = messages;
        wsd.folders = folders;
        wsd.extElements = extElements;
        wsd.name = name;
        wsd.targetNamespace = targetNamespace;
        return wsd;
    }

    public Service[] getServices()
    {
        return services;
    }

    public Binding[] getBindings()
    {
        return bindings;
    }

    /**
     * When built by the compiler, these are the port types, one for each portType element.
     */
    public Folder[] getFolders()
    {
        return folders;
    }

    /** The service that flow generation is limited to, or null for all services. */
    public Service getCurrentService()
    {
        return currentService;
    }

    public void setCurrentService(Service currentService)
    {
        this.currentService = currentService;
    }

    /**
     * Returned as given; the compiler passes the value of the definitions element's
     * targetNamespace attribute.
     */
    public String getTargetNamespace()
    {
        return targetNamespace;
    }
}
