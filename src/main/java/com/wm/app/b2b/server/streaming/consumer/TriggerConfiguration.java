/*
 * Keeps a name-keyed registry of Trigger objects and links each trigger to the ConnectionAlias it
 * names, observing those aliases so that alias status changes start or stop their triggers.
 * Registering the first trigger on an alias adds this object as that alias's observer.
 * Unregistering the last remaining trigger on an alias detaches it. update receives RUNNING or
 * STOPPING from an alias and runs the matching start or stop pass over only that alias's triggers.
 * A consumer thread pool is created once in the constructor and handed out through getThreadPool.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TriggerConfiguration implements Observer
{
	/**
	 * Keyed by trigger name, so registering a second trigger with an existing name replaces the
	 * earlier entry.
	 */
	private HashMap<String, Trigger> _triggers = new HashMap<String, Trigger>();

	private final Object _triggerLock = new Object();

	private final StreamingSubsystem _subsystem;

	private final ConsumerThreadPool _threadPool;

	public TriggerConfiguration(StreamingSubsystem subsystem)
	{
		_subsystem = subsystem;
		int threadPoolThrottle = 100;
		_threadPool = ConsumerThreadPool.create(threadPoolThrottle);
	}

	public void registerTrigger(Trigger trigger) throws StreamingSubsystemException
	{
		if (trigger == null) return;

		synchronized (_triggerLock)
		{
			JournalLogger.logDebugPlus(4, 998, 179, new String[] { "REGISTER TRIGGER: " + trigger.getName() });
			// Checked before the put, so the observer is attached only for the first trigger on an
			// alias; later triggers on the same alias skip this block and the alias is not
			// observed twice.
			if (isAliasNotFound(trigger.getAliasName()))
			{
				JournalLogger.logDebugPlus(4, 998, 179, new String[] { "ADD OBSERVER FOR TRIGGER: " + trigger.getName()
						+ " ON ALIAS " + trigger.getAliasName() });
				try
				{
					ConnectionAlias alias = _subsystem.getRuntimeConfiguration().
							getConnectionAlias(trigger.getAliasName());
					alias.addObserver(this);
					alias.setTriggerDependency(true);
				} catch (StreamingSubsystemException ex)
				{
					// A lookup failure is swallowed when the alias does not exist, and the trigger
					// is still stored without an observer; if the alias exists the exception
					// propagates and the trigger is not added to the map.
					if (_subsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName()))
					{
						throw ex;
					}
				}
			}

			_triggers.put(trigger.getName(), trigger);
		}
	}

	public void unregisterTrigger(Trigger trigger) throws StreamingSubsystemException
	{
		if (trigger == null) return;

		synchronized (_triggerLock)
		{
			// Removal comes before the alias check, so isAliasNotFound sees only the remaining
			// triggers and the observer is detached only when the last trigger using this alias is
			// gone.
			_triggers.remove(trigger.getName());
			try
			{
				if (isAliasNotFound(trigger.getAliasName()))
				{
					ConnectionAlias alias = _subsystem.getRuntimeConfiguration().
							getConnectionAlias(trigger.getAliasName());
					alias.deleteObserver(this);
					alias.setTriggerDependency(false);
				}
			} catch (StreamingSubsystemException ex)
			{
				if (_subsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName()))
				{
					throw ex;
				}
			}
		}
	}
	

	/**
	 * Takes a sorted snapshot of names for the alias and looks each one up again, so a trigger
	 * removed in between comes back null and is skipped; only triggers that are not running get
	 * register().
	 */
	public synchronized void reregisterAssociatedTriggers(ConnectionAlias alias)
	{
		if(alias == null) return;
		
		String aliasName = alias.getName();
		String[] trigList = getSortedTriggerNamesForAlias(aliasName);
		if (trigList != null && trigList.length > 0)
		{
			for(String trig : trigList)
			{
				Trigger t = getTrigger(trig);
				if(t != null && !t.isRunning())
				{
					t.register();
				}
			}
		}
	}
	
	public void deleteTrigger(Trigger trigger)
	{
		if (trigger == null) return;

		// Stop the trigger immediately. If the trigger is in the process of
		// invoking a service we will attempt to stop that service. This is
		// best effort only.
		trigger.stopTrigger(true);
		// Unregistering runs after the stop, so the trigger is already stopped even when it was
		// never registered and this call throws.
		try
		{
			// Remove the trigger from the Trigger Configuration
			unregisterTrigger(trigger);
		} catch (Exception ex)
		{
			// trigger may have not been registered, so this is non-fatal.
			JournalLogger.logError(228, 179,
					new String[] { trigger.getName(), ex.toString() });
		}
	}

	/**
	 * Handles the observable ConnectionAlias by starting/stopping associated
	 * triggers
	 * 
	 * @param o
	 *            Observable, Should be an instance of ConnectionAlias
	 * @param arg
	 *            Argument, Should be an instance of ConnectionStatus
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		JournalLogger.logInfo(998, 179, new String[]
				{ "Update called for alias: " + ((ConnectionAlias) o).getName() + ", state = " + arg });

		// Status is compared by identity with the enum constants; any other status leaves the
		// triggers untouched.
		if (arg == ConnectionAlias.ConnectionStatus.RUNNING) startTriggers((ConnectionAlias) o);
		else if (arg == ConnectionAlias.ConnectionStatus.STOPPING) stopTriggers((ConnectionAlias) o);
	}

	public ConsumerThreadPool getThreadPool()
	{
		return _threadPool;
	}

	private void startTriggers(ConnectionAlias alias)
	{
		JournalLogger.logDebug(204, 179, alias.getName());

		Trigger[] triggers = getTriggers(alias.getName());
		if (triggers == null) return;

		for (Trigger trigger : triggers)
		{
			// A trigger that fails to start is recorded on the alias as a failed trigger and the
			// loop continues with the rest.
			if (trigger.isEnabled() && !trigger.isRunning())
			{
				try
				{
					trigger.startTrigger();
				} catch (Exception ex)
				{
					JournalLogger.logError(205, 179, trigger.getName(), ex);
					// register failed trigger
					alias.addFailedTrigger(trigger.getName(),
							ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
				}
			}
		}
	}

	/**
	 * Restarts the named triggers that belong to this alias; unknown names or triggers on another
	 * alias are skipped without affecting the result. For three names where only the second
	 * throws, the first and third are still processed and the method returns false.
	 */
	public boolean startTriggers(ConnectionAlias alias, String[] triggerNames)
	{
		boolean totalSuccess = true;
		for (String triggerName : triggerNames)
		{

			Trigger trigger = getTrigger(triggerName);
			if (trigger != null && trigger.getAliasName().equals(alias.getName()))
			{
				try
				{
					JournalLogger.logInfo(998, 179,
							"Connection alias " + alias.getName() + " is attempting to restart trigger " + trigger.getName() +
									", trigger status = " + trigger.getStatus().name());
					
					if (trigger.isEnabled() && !trigger.isRunning())
					{
						trigger.startTrigger();
					}
					// Reached even when the trigger was disabled or already running, so such a
					// trigger is cleared from the alias's failed list without a start attempt.
					alias.removeFailedTrigger(triggerName);

				} catch (Exception ex)
				{
					totalSuccess = false;
					JournalLogger.logInfo(998, 179,
							"trigger " + triggerName + " failed restart: " + ex);
				}
			}
		}
		return totalSuccess;
	}

	private void stopTriggers(ConnectionAlias alias)
	{
		JournalLogger.logInfo(207, 179, alias.getName());
		Trigger[] triggers = getTriggers(alias.getName());
		if (triggers == null) return;

		// Every enabled trigger is prepared before any one is stopped, so all of them get the
		// prepare call first.
		for (Trigger trigger : triggers)
		{
			if (trigger.isEnabled())
			{
				trigger.prepareToStopTrigger();
			}
		}

		// Every enabled trigger is stopped with stopTrigger(false)
		for (Trigger trigger : triggers)
		{
			if (trigger.isEnabled())
			{
				trigger.stopTrigger(false);
			}
		}
	}

	public String[] getSortedTriggerNames()
	{
		synchronized (_triggerLock)
		{
			// An empty registry yields an empty array, whereas getTriggers returns null in that
			// case.
			if (_triggers.size() < 1) return new String[] {};

			ArrayList<String> list = new ArrayList<String>();
			Set<Map.Entry<String, Trigger>> set = _triggers.entrySet();
			for (Map.Entry<String, Trigger> entry : set)
			{
				list.add(entry.getKey());
			}
			String[] triggerNames = new String[list.size()];
			list.toArray(triggerNames);

			Arrays.sort(triggerNames);

			return triggerNames;
		}
	}

	private String[] getSortedTriggerNamesForAlias(String aliasName)
	{
		// A null or empty alias name gives an empty array, so reregisterAssociatedTriggers simply
		// does nothing.
		if (aliasName == null || aliasName.length() < 1) return new String[] {};
		
		synchronized (_triggerLock)
		{
			if (_triggers.size() < 1) return new String[] {};

			ArrayList<String> list = new ArrayList<String>();
			Set<Map.Entry<String, Trigger>> set = _triggers.entrySet();
			for (Map.Entry<String, Trigger> entry : set)
			{
				if(aliasName.equals(entry.getValue().getAliasName())){
					list.add(entry.getKey());
				}
			}
			String[] triggerNames = new String[list.size()];
			list.toArray(triggerNames);

			Arrays.sort(triggerNames);

			return triggerNames;
		}
	}

	public Trigger[] getTriggers()
	{
		// A null alias name disables the filter, so every registered trigger is returned, or null
		// when there are none.
		return getTriggers(null);
	}

	private Trigger[] getTriggers(String aliasName)
	{
		// Returns null both for an empty registry and when no trigger matches the alias, so
		// startTriggers and stopTriggers test for null rather than length.
		if (_triggers == null || _triggers.isEmpty()) return null;

		synchronized (_triggerLock)
		{
			// collect the registered triggers
			ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
			for (String key : _triggers.keySet())
			{
				Trigger trigger = _triggers.get(key);

				// filter by aliasName, if provided
				if (aliasName != null && !aliasName.equals(trigger.getAliasName())) continue;

				triggerList.add(trigger);
			}

			if (!triggerList.isEmpty())
			{
				Trigger[] triggerArray = new Trigger[triggerList.size()];
				triggerList.toArray(triggerArray);
				return triggerArray;
			}
			return null;
		}
	}
	
	public Trigger getTrigger(String triggerName)
	{
		// Null comes back for a null or empty name, an empty registry, or a name with no entry.
		if (triggerName == null || triggerName.length() < 1) return null;
		
		if(_triggers == null || _triggers.isEmpty()) return null;
		Trigger trigger;
		synchronized (_triggerLock)
		{
			trigger = _triggers.get(triggerName);
		}
		return trigger;
	}

	/**
	 * Searches the list of Triggers for one that uses the ConnectionAlias with
	 * the specified name. We must not do double registration on ConnectionAlias
	 * instances, so we verify that no Trigger already references a particular
	 * ConnectionAlias before using it.
	 * 
	 * @param aliasName
	 *            The alias name to match
	 * @return True if there is not already an entry in the list
	 */
	private boolean isAliasNotFound(String aliasName)
	{
		// Has no lock of its own; register and unregister call it while holding _triggerLock, so
		// the scan sees a consistent map.
		boolean hasMatch = false;
		for (Map.Entry<String, Trigger> triggerEntry : _triggers.entrySet())
		{
			if (aliasName.equals(triggerEntry.getValue().getAliasName()))
			{
				hasMatch = true;
				break;
			}
		}
		return !hasMatch;
	}
	
	public boolean doesTriggerExist(String triggerName){
		if (triggerName == null || triggerName.length() < 1) return false;
		// Only the name key is checked; the trigger's alias plays no part.
		return _triggers.containsKey(triggerName);
	}
}
