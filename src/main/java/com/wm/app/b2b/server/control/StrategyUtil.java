package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.control.IControlStrategy;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Enumeration;
import java.util.Vector;

public class StrategyUtil {

  public static final String IDENTITY_KEY = "IDENTITY_KEY"; 
  public static final String ACTIVE_KEY = "ACTIVE_KEY";
  public static final String MAX_KEY = "MAX_KEY";
  public static final String MIN_KEY = "MIN_KEY";
  public static final String STEPSIZE_KEY = "STEPSIZE_KEY";
  public static final String PRIORITY_KEY = "PRIORITY_KEY";
  public static final String ISACTIVE_KEY = "ISACTIVE_KEY";
  public static final String ISSUSPENDED_KEY = "ISSUSPENDED_KEY";

	/*
	 * Get the number of active service instances. 
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static int getActive(String identity) throws ControlException 
  {
	// Looks up the strategy registered under identity and sums the active count of every control
	// object it lists.
	IControlStrategy ics = ServerController.getInstance().get(identity);
	// The exception message is the class name of String, not the identity.
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	// An empty strategy yields 0.
	Enumeration e = ics.list();

	int  active = 0;
	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		active += io.getActive();
	}

	return active;
  }

	
	/*
	 * Step up all the service instances. 
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void stepUp(String identity) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.stepUp();
	}
  }

	/*
	 * Step down all the service instances. 
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void stepDown(String identity) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.stepDown();
	}
  }

	/*
	 * Step up all the service instances by the given value. 
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void stepUp(String identity, int stepSize) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.stepUp(stepSize);
	}
  }

	/*
	 * Step down all the service instances by the given value. 
	 * @exception ControlException if no strategy can be found.
 	 */
  public static void stepDown(String identity, int stepSize) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	// This method and stepTo throw ControlException when the strategy is missing, where the others
	// throw NullPointerException.
	if 	(ics == null) throw new ControlException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.stepDown(stepSize);
	}
  }


	/*
	 * Step to an absolute value for each service instance.
	 * @exception ControlException if no strategy can be found.
 	 */
  public static void stepTo(String identity, int value) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new ControlException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.stepTo(value);
	}
  }

	/*
	 * Set the maximum value for all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void setMax(String identity, int max) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.setMax(max);
	}
  }

	/*
	 * Set the minimum value for all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void setMin(String identity, int min) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.setMin(min);
	}
  }

	/*
	 * Set the step size for all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void setStepSize(String identity, int stepSize) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.setStepSize(stepSize);
	}
  }

	/*
	 * Suspends all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void suspend(String identity) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.suspend();
	}
  }


	/*
	 * Resumes all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void resume(String identity) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.resume();
	}
  }

	/*
	 * Reset all service instances.
	 * @exception NullPointerException if no strategy can be found.
 	 */
  public static void reset(String identity) throws ControlException 
  {
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new NullPointerException(String.class.getName());

	Enumeration e = ics.list();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
		io.reset();
	}
  }
  
  	/**
	* List the instances.
	* @return instances.
 	*/
  public static Enumeration list() throws ControlException 
  {
  	return ServerController.getInstance().list();
  }

	/*
	 * Get the all the service instances. 
	 * @exception IllegalArgumentException if no strategy can be found.
 	 */
  public static IData[] getInfo(String identity) throws ControlException 
  {
	// A missing strategy here raises IllegalArgumentException carrying the identity.
	IControlStrategy ics = ServerController.getInstance().get(identity);
	if 	(ics == null) throw new IllegalArgumentException(identity);

	Enumeration e = ics.list();

	// Builds one IData per control object, holding all of its control values under the *_KEY
	// names, in list order.
	Vector v = new Vector();

	while (e.hasMoreElements())
	{
		IControlObject io = (IControlObject) e.nextElement();
	
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		v.add(data);

		ic.insertAfter(IDENTITY_KEY, io.getIdentity());
		ic.insertAfter(ACTIVE_KEY, io.getActive());
		ic.insertAfter(MAX_KEY, io.getMax());
		ic.insertAfter(MIN_KEY, io.getMin());
		ic.insertAfter(STEPSIZE_KEY, io.getStepSize());
		ic.insertAfter(PRIORITY_KEY, io.getPriority());
		ic.insertAfter(ISACTIVE_KEY, io.isActive());
		ic.insertAfter(ISSUSPENDED_KEY, io.isSuspended()); 

		// The cursor is released once the entries are written; the IData itself is already in the
		// vector.
		ic.destroy();
	}

	IData[] info = new IData[v.size()];
	v.copyInto(info);

	return info;
  }
  
  /**
   * Sums queued messages of both async publishers across all dispatcher managers.
   */
  public static int getOutboundMessageCount() {
  	
  	int c = 0;
  	try {
  		java.util.Enumeration ppl = DispatcherManager.list();
  		while (ppl.hasMoreElements()) {
  			IDispatcherManager dm = (IDispatcherManager) ppl.nextElement();
  			c += dm.getAsyncPosPublisher().getMessageCount() + dm.getAsyncPublisher().getMessageCount();
  		}
  	} catch(CommException ce) {
  		// -1 marks that the count could not be read; it replaces any partial sum.
  		c = -1; 
  	}
  	
  	return c;
  }
}
