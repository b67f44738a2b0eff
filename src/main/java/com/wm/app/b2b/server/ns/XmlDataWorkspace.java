package com.wm.app.b2b.server.ns;

/**
 * <code>XmlDataWorkspace</code> is server level implementation of com.wm.xmldata.xmldocumenttype.XmlDataWorkspace
 * , for now there is no change from the base class except the visibility of constructors. This implementation will be
 * used to provide access to XMLDocuments in Local Server
 */
public class XmlDataWorkspace
    extends com.wm.xmldata.xmldocumenttype.XmlDataWorkspace

{

    /**
     * The constructors are private, so instances can only be created through the two factory
     * methods.
     */
    private  XmlDataWorkspace(com.wm.lang.ns.Namespace namespace, boolean readOnly) {
		super(namespace,readOnly);
		
	}

	private XmlDataWorkspace()
    {
        super();
    }
    
    
    public static XmlDataWorkspace getServerWorkspace() {
    	
    	// This workspace is read-only and bound to the server's current namespace.
    	return new XmlDataWorkspace(Namespace.current(),true); 
    	
    }
    
    public static XmlDataWorkspace getTempWorkspace() {
    	
    	
    	// This workspace is built with the base class defaults and is not bound to the server
    	// namespace.
    	return new XmlDataWorkspace(); 
    	
    }
    
}
