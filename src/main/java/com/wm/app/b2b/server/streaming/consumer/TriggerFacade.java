/*
 * Wraps one registered trigger, found by name through the subsystem's TriggerConfiguration, and
 * forwards disable, suspend, enable and prepare-to-stop calls to it.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;

/**
 * A "facade" of the Trigger class, looked up by trigger name
 */
public class TriggerFacade
{
	Trigger trigger;
	String name;
	
	/**
	 * An empty name gives IllegalArgumentException, while a missing configuration or unknown name
	 * gives StreamingSubsystemException, so a constructed facade always holds a non-null trigger.
	 */
	public TriggerFacade(String name) throws StreamingSubsystemException
	{
		if (name == null || name.length() < 1) throw new IllegalArgumentException("Cannot create TriggerFacade. Missing required input: trigger name");

		TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
		if (tc == null) throw new StreamingSubsystemException("Cannot create TriggerFacade. TriggerConfiguration has not been initialized.");
		
		// Resolved once here; later calls act on this same Trigger instance.
		this.trigger = tc.getTrigger(name);
		this.name = name;

		if (trigger == null) throw new StreamingSubsystemException("Cannot create TriggerFacade. Trigger not found: " + name);
	}
	
	public String getName()
	{
		return name;
	}
	
	public void disable() throws Exception
	{
		this.trigger.disable();
	}
	
	public void suspend() throws Exception
	{
		this.trigger.suspend();
	}
	
	public void enable() throws Exception
	{
		this.trigger.enable();
	}
	
	public void prepareToStop() throws Exception
	{
		this.trigger.prepareToStopTrigger();
	}
	
	

}
