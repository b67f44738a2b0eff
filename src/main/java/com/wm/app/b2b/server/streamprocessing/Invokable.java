package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.Session;
import com.wm.lang.ns.AuditableNSNode;

/** 
 * Groups all invokable interfaces together. This includes the NSNode interface
 *
 */
public interface Invokable extends AuditableNSNode {
	   /**
	    * Returns the Session that owns the resource. 
	    * @return the Session that owns the resource. 
	    */
	   public Session getServerSession();
	   
	   /**
	    * Returns the path for the resource.
	    * @return the node path for the resource.
	    */
	   public String getName();

	   /**
	    * Returns the user used for calls to execute.
	    * @return the user used for calls to execute.
	    */
	   public String getExecuteUser();
	   
	   /**
	    * Its value is used as the path prefix for event keys, as "<sourceName>/key".
	    */
	   public String getSourceName();
	   
	   /**
	    * ProcessingRules passes this through, so each source decides whether its events are
	    * processed in parallel.
	    */
	   public boolean useParallelStreams();
	   
}
