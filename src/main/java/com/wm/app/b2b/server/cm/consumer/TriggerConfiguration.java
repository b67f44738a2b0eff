package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * This class provides the capabilities to define all of the triggers
 * for the Common Messaging subsystem.  This class is responsible for
 * going through all of the triggers for a particular connection alias
 * when the state of the alias changes.
 */
public class TriggerConfiguration implements Observer
{
    public TriggerConfiguration( CommonMessagingSubsystem cmSubsystem )
    {
        _cmSubsystem = cmSubsystem;
        // create the thread pool used
        int threadPoolThrottle = 100;

        _threadPool = ConsumerThreadPool.create( threadPoolThrottle );
    }

    /**
     * Register a single trigger with the subsystem.
     *
     * @param trigger the trigger to be registered
     * @exception CommonMessagingException the trigger was not registered
     */
    public void registerTrigger( Trigger trigger ) throws CommonMessagingException
    {
        // for sanities sake
        if( trigger == null )
            return;

        synchronized( triggerLock )
        {
            JournalLogger.logDebugPlus( 4, 998, 173,
                new String[] { "REGISTER TRIGGER: " + trigger.getName() } );

            // observe the alias if no registered trigger uses it yet
            if( !hasConnectionAlias( trigger.getAliasName() ) )
            {
                JournalLogger.logDebugPlus( 4, 998, 173,
                    new String[] { "ADD OBSERVER FOR TRIGGER: " + trigger.getName() + " ON ALIAS "  + trigger.getAliasName() } );

                try
                {
                    ConnectionAlias alias = _cmSubsystem.getRuntimeConfiguration().
                        getConnectionAlias( trigger.getAliasName() );
                    alias.addObserver( this );
                   	alias.setTriggerDependency( true );
                }
                catch( CommonMessagingException ex )
                {
                    // if the thrown exception was because the alias really existed and
                    // wasn't the expected case that the alias didn't exist; then rethrow
                    // else, ignore and continue
                    if( _cmSubsystem.getRuntimeConfiguration().doesConnectionAliasExist( trigger.getAliasName() ) )
                    {
                        throw ex;
                    }
                }
            }

            // add or replace the trigger
            triggerMap.put( trigger.getName(), trigger );
        }
    }

    /**
     * Unregister a single trigger from the subsystem.
     * 
     * @param trigger the trigger to be unregistered
     * @exception CommonMessagingException the trigger was not unregistered
     */
    public void unregisterTrigger( Trigger trigger ) throws CommonMessagingException
    {
        // for sanities sake
        if( trigger == null )
            return;

        synchronized( triggerLock )
        {
            // The trigger is removed before the alias check, so the check sees only the triggers
            // that remain. The observer is dropped only when this was the last trigger on its
            // alias.
            triggerMap.remove( trigger.getName() );
            
            try
            {
                //get hold of the alias this trigger is associated to and un-register
        	    //trigger configuration as observer
                if( !hasConnectionAlias( trigger.getAliasName() ) ) 
                {  	
                	ConnectionAlias alias = _cmSubsystem.getRuntimeConfiguration().getConnectionAlias(
                		trigger.getAliasName() );
                	alias.deleteObserver( this );
                	alias.setTriggerDependency( false );
                }
            }
            catch( CommonMessagingException ex )
            {
                //if the thrown exception was because the alias really existed and
                // wasn't the expected case that the alias didn't exist; then rethrow
                // else, ignore and continue
            	if( _cmSubsystem.getRuntimeConfiguration().doesConnectionAliasExist( trigger.getAliasName() ) )
            	{
            		throw ex;
            	}
            }
        }
    }

    /**
     * This method synchronizes on the instance, not on triggerLock. Mutual exclusion comes only
     * from the name and trigger lookups, which each take triggerLock themselves.
     */
    public synchronized void reregisterAssociatedTriggers( ConnectionAlias alias )
    {
        // for sanities sake
        if( alias == null )
            return;

        String aliasName = alias.getName();
        String[] trigList = getSortedTriggerNamesForAlias( aliasName );
        
        if( trigList != null && trigList.length > 0 )
        {
        	for( String trig: trigList )
        	{
                Trigger t = getTrigger( trig );
 
                // the register method will have control over
	            // the decision as to whether to be registered
	            // or not.
                if( t != null )
                {
                    if ( !t.isRunning() )
                        t.register();		
        	    }
            }
        }
        
    }


    public void deleteTrigger( Trigger trigger )
    {
        // for sanities sake
        if( trigger == null )
            return;

        // The trigger is unsubscribed and destroyed before it is unregistered. An unregister
        // failure is only logged, and the trigger stays removed from the map.
        trigger.unsubscribe();
        trigger.destroy();

        try
        {
            unregisterTrigger( trigger );
        }
        catch( Exception ex )
        {
            JournalLogger.logError( 227, 173,
                new String[] { trigger.getName(), ex.toString() } );
        }
    }

    /**
     * Notification from the Connection Alias that its status has changed.  This is where we
     * start or stop all of the triggers of the alias.
     * @param o the subject for which the status has change.
     * @param arg an object containing information about the status change.
     */
    public void update( Observable o, Object arg )
    {
        JournalLogger.logInfo( 998, 173,
            new String[] { "UPDATE CALLED FOR " + ((ConnectionAlias) o).getName() + ", arg = " + arg } );

        // Identity comparison is used, so arg must be the enum constant itself. Any other status
        // is ignored.
        if( arg == ConnectionAlias.ConnectionStatus.RUNNING )
        {
            //the alias has started
            startTriggers( (ConnectionAlias) o );
        }
        else if( arg == ConnectionAlias.ConnectionStatus.STOPPING )
        {
            //the alias is stopping
            stopTriggers( (ConnectionAlias) o );
        }
    }

    /**
     * The thread pool used by the subsystem.
     *
     * @return the thread pool used by the subsystem.
     */
    public ConsumerThreadPool getThreadPool()
    {
        return _threadPool;
    }

    /*
    * Starts all of the enabled triggers that have been associated to the
    * specified alias and are not running.
    */
    private void startTriggers( ConnectionAlias alias )
    {
        JournalLogger.logDebug( 204, 173, alias.getName() );

        // get a list of all the triggers associated to the specified alias
        Trigger[] triggers = getTriggers( alias.getName() );
        if( triggers == null )
        {
            return;
        }

        // gotta start each and every trigger
        for( Trigger trigger : triggers )
        {
            if( trigger.isEnabled() && !trigger.isRunning() )
            {
                try
                {
                    // Enables the trigger using the alias.
                    trigger.startTrigger();
                }
                catch( Exception ex )
                {
                    // A failed trigger does not result in the entire alias failing.
                    // Do log it and record it.
                    JournalLogger.logError( 205, 173, 
                        trigger.getName(), ex );
                    // One failed trigger is recorded on the alias and the loop goes on to the
                    // remaining triggers.
                    alias.addFailedTrigger( trigger.getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
                }
            }
        }
    }

    /**
     * For each trigger name that is passed in that this alias is responsible for, restart it, and remove the trigger from the
     * failed triggers list for this alias.
     * Return true if all triggers started, false if not.
     */
    public boolean startTriggers( ConnectionAlias alias, String[] triggerNames )
    {
        boolean totalSuccess = true;
        for( String triggerName : triggerNames )
        {
            Trigger trigger = getTrigger( triggerName );

            // Is it one of this alias' triggers?
            // If so, start it again.
            // Note, somebody could have deleted the trigger before we try to restart, since we just want to stop trying to restart in that
            // case, don't report it as a failed restart.
            if( trigger == null || !trigger.getAliasName().equals( alias.getName() ) )
            {
            	    continue;
            }

            try
            {
                JournalLogger.logInfo( 998, 173,
                    "Connection alias " + alias.getName() + " is attempting to restart trigger " +
                    trigger.getName() + ", trigger status = " + trigger.getStatus().name() );

                // check the state of the trigger
                if( trigger.isEnabled() && !trigger.isRunning() )
        		{
                    trigger.startTrigger();
                }
                // The trigger is removed from the alias failed list even when it was disabled or
                // already running, because no start was needed then.
                alias.removeFailedTrigger( triggerName );
            }
            catch( Exception ex )
            {
                totalSuccess = false;
                JournalLogger.logInfo( 998, 173,
                     "trigger " + triggerName + " failed restart: " + ex );
            }
        }

        return totalSuccess;
    }

    /*
    * Prepares and then stops all of the enabled triggers
    * associated to the alias.
    */
    private void stopTriggers( ConnectionAlias alias )
    {
        JournalLogger.logInfo( 206, 173, alias.getName() );

        // get a list of all the triggers associated to the specified alias
        Trigger[] triggers = getTriggers( alias.getName() );
        if( triggers == null )
        {
            return;
        }

        for( Trigger trigger: triggers )
        {
            if( trigger.isEnabled() )
            {
                trigger.prepareToStopTrigger();
            }
        }

        // every enabled trigger is stopped without unsubscribing
        for( Trigger trigger: triggers )
        {
            // gotta stop each and every trigger
            if( trigger.isEnabled() )
            {
                trigger.stopTrigger( false );
            }
        }
    }

    /**
     * Returns an array of all the triggers sorted in ascending order by their
     * name.
     *
     * @return an array of all the triggers sorted in ascending order by their name.
     */
    public String[] getSortedTriggerNames()
    {
        synchronized( triggerLock )
        {
            if( triggerMap.size() < 1 )
            {
                return new String[0];
            }

            ArrayList<String> list = new ArrayList<String>();
            Set<Map.Entry<String, Trigger>> set = triggerMap.entrySet();
            Iterator<Map.Entry<String, Trigger>> it = set.iterator();

            while( it.hasNext() )
            {
                Map.Entry<String, Trigger> entry = it.next();
                list.add( entry.getKey() );
            }

            // create an array of sorted triggers
            String[] triggerNames = new String[ list.size() ];
            list.toArray( triggerNames );
            Arrays.sort( triggerNames );

            return triggerNames;
        }
    }

    /*
    * Returns an array of all triggers by name sorted in ascending order
    * that are associated to the Alias.
    */
    private String[] getSortedTriggerNamesForAlias( String aliasName )
    {
        if( aliasName == null || aliasName.length() < 1 )
        {
            return new String[0];
        }

        synchronized( triggerLock )
        {
            if( triggerMap.size() < 1 )
            {
                return new String[0];
            }

            // get all the trigger names associated to this alias
            ArrayList<String> list = new ArrayList<String>();
            Set<Map.Entry<String, Trigger>> set = triggerMap.entrySet();
            Iterator<Map.Entry<String, Trigger>> it = set.iterator();

            while( it.hasNext() )
            {
                Map.Entry<String, Trigger> entry = it.next();
                if( aliasName.equals( entry.getValue().getAliasName() ) )
                {
                    list.add( entry.getKey() );
                }
            }

            // create an array of sorted triggers
            String[] triggerNames = new String[ list.size() ];
            list.toArray( triggerNames );
            Arrays.sort( triggerNames );

            return triggerNames;
        }
    }

    /**
     * Returns an array of all of the triggers defined
     * @return an array of all of the triggers defined
     */
    public Trigger[] getTriggers()
    {
    	return getTriggers(null);
    }

    /**
     * Returns an array of all of the triggers associated to the specified
     * alias.  If null is provided for the alias, then all triggers will
     * be returned.  Returns null if there are no triggers.
     *
     * @param aliasName the name of the alias for which triggers are returned.
     * @return an array of the triggers associated to the specified alias or
     * 		null if there are none.
     */
    private Trigger[] getTriggers( String aliasName )
    {
        Trigger[] returnTriggers = null;

        // This emptiness check reads the map without triggerLock.
        if( triggerMap == null || triggerMap.isEmpty() )
        {
            return null;
        }

        String key;
        Trigger trigger;

        synchronized( triggerLock )
        {
            ArrayList<Trigger> triggerList = new ArrayList<Trigger>();

            Iterator<String> it = triggerMap.keySet().iterator();

            while( it.hasNext() )
            {
                key = it.next();
                trigger = triggerMap.get( key );

                if( aliasName == null )
                {
                    triggerList.add( trigger );
                }
                else if( aliasName.equals( trigger.getAliasName() ) )
                {
                    triggerList.add(trigger);
                }
            }

            // An alias with no triggers gives null, not an empty array, and callers must check for
            // null.
            if( !triggerList.isEmpty() )
            {
                returnTriggers = new Trigger[triggerList.size()];
                triggerList.toArray( returnTriggers );
            }
        }

        return returnTriggers;
    }

    /**
     * Returns the trigger associated to the given name or null
     * if the trigger was not found.
     *
     * @param triggerName the name of the trigger to return.
     * @return the trigger associated to the given name or null
     * 		if the trigger was not found.
     */
    public Trigger getTrigger( String triggerName )
    {
        if( triggerName == null || triggerName.length() < 1 )
        {
            return null;
        }

        if( triggerMap == null || triggerMap.isEmpty() )
        {
            return null;
        }

        synchronized( triggerLock )
        {
            return triggerMap.get( triggerName );
        }
    }

    /* 
     * Returns true if the specified alias has been associated to a
     * trigger and false otherwise.
     *
     * @param aliasName the name of the alias to check
     * @return true if the specified alias has been associated to a
     * 		trigger and false otherwise.
     */
    private boolean hasConnectionAlias( String aliasName )
    {
    	boolean hasTrigger = false;
    	
        // This iterates the map without taking a lock itself. Callers must already hold
        // triggerLock.
        Iterator<Map.Entry<String, Trigger>> it = triggerMap.entrySet().iterator();
        
        while( it.hasNext() )
        {
            if( aliasName.equals( it.next().getValue().getAliasName() ) )
            {
            	hasTrigger = true;
            	break;
            }
        }
        
        return hasTrigger;
    }

    /**
     * Returns true if the specified trigger has been defined and false otherwise.
     *
     * @param triggerName the name of the trigger to check
     * @return true if the specified trigger has been defined and false otherwise.
     */
    public boolean doesTriggerExist( String triggerName )
    {
        if( triggerName == null || triggerName.length() < 1 )
        {
            return false;
        }

        // This reads the HashMap without triggerLock.
        return triggerMap.containsKey( triggerName );
    }

    /*
    * Stores the triggers keyed by their name
    */
    private HashMap<String, Trigger> triggerMap = new HashMap<String, Trigger>();

    // this object is used for synchronization on the trigger
    private final Object triggerLock = new Object();

    // Store a reference to the running Common Messaging subsystem.
    private CommonMessagingSubsystem _cmSubsystem;

    // The thread pool used by the triggers
    private ConsumerThreadPool _threadPool;
}
