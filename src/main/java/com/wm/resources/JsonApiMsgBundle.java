/*
 * Holds three facility 166 messages, keyed "166.0" to "166.2", for JSON API exceptions and node
 * create and delete errors, with the error text in {1} where there are two slots.
 */
package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

public class JsonApiMsgBundle extends B2BListResourceBundle {
	
	public static final int EXCEPTION_OCCURRED = 0;
	
	public static final int NODE_CREATION_ERROR = 1;
	
	public static final int DELETE_NODE = 2;
    
	private static final int FAC = 166;//facility

	protected Object[][] getContents() { return contents; }
	public int getFacility() { return FAC; }
	public String getProdComponent() { return "S"; }

    static final Object[][] contents = {
        
        { FAC + "." + EXCEPTION_OCCURRED, "An exception has occurred : {0}" },
        
        { FAC + "." + NODE_CREATION_ERROR, "Error creating {0} : {1}" },
        
        { FAC + "." + DELETE_NODE, "Error deleting {0} : {1}." }
        
    };
}
