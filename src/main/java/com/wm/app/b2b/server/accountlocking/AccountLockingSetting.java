package com.wm.app.b2b.server.accountlocking;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

/**
 * This return AccountLocking settings persisted in config file.
 *
 */
public class AccountLockingSetting {
    /**
     * Mirrors the keys in accountLockingSettings.cnf; numeric fields are null until loaded or
     * after reset.
     */
    private boolean isEnabled;
    private Integer maximumLoginAttempts;
    private Integer timeInterval;
    private String timeIntervalUnit;
    private Integer blockDuration;
    private String blockDurationUnit;
    private String appliesToUsers;

    /** Cached conversions to millis; -1 means not yet computed. */
    private long timeIntervalMillis = -1;
    private long blockIntervalMillis = -1;

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Throws NullPointerException on unboxing if the value is unset.
     */
    public int getMaximumLoginAttempts() {
        return maximumLoginAttempts;
    }

    public void setMaximumLoginAttempts(int maximumLoginAttempts) {
        this.maximumLoginAttempts = maximumLoginAttempts;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
        timeIntervalMillis = -1;
    }

    public String getTimeIntervalUnit() {
        return timeIntervalUnit;
    }

    public void setTimeIntervalUnit(String timeIntervalUnit) {
        this.timeIntervalUnit = timeIntervalUnit;
        timeIntervalMillis = -1;
    }

    public int getBlockDuration() {
        return blockDuration;
    }

    public void setBlockDuration(int blockDuration) {
        this.blockDuration = blockDuration;
        blockIntervalMillis = -1;
    }

    public String getBlockDurationUnit() {
        return blockDurationUnit;
    }

    public void setBlockDurationUnit(String blockDurationUnit) {
        this.blockDurationUnit = blockDurationUnit;
        blockIntervalMillis = -1;
    }

    public String getAccountLockingAppliesTo() {
        return appliesToUsers;
    }

    public void setAccountLockingAppliesTo(String accountLockingAppliesTo) {
        this.appliesToUsers = accountLockingAppliesTo;
    }

    /**
     * Populates data into this account locking setting object on the basis of details given under the idata
     *
     * @param data the account locking setting needs to be populated in the idata
     */
	public void setIData(IData data) {
		IDataMap map = new IDataMap(data);
		isEnabled = map.getAsBoolean( "isEnabled" );
		maximumLoginAttempts = map.getAsInteger( "maximumLoginAttempts" );
		timeInterval = map.getAsInteger( "timeInterval" );
		timeIntervalUnit = map.getAsString( "timeIntervalUnit" );
		blockDuration = map.getAsInteger( "blockDuration" );
		blockDurationUnit = map.getAsString( "blockDurationUnit" );
		// Any value other than the two known scopes falls back to "allUsersExceptPredefinedUsers".
		String appliesToUsers = map.getAsString( "appliesToUsers", "allUsersExceptPredefinedUsers" );

		if( "allUsersExceptPredefinedUsers".equals(appliesToUsers) || "allUsers".equals(appliesToUsers))
			this.appliesToUsers = appliesToUsers;
		else
			this.appliesToUsers = "allUsersExceptPredefinedUsers";

		/* Invalidate cached millis values */
		timeIntervalMillis = -1;
		blockIntervalMillis = -1;
	}

    /**
     * Provides the idata object having details of the account locking setting under the
     * objects
     *
     * @return idata object holding the details of account locking setting object
     */
    public IData getIData() {
        IDataMap map = new IDataMap();

        map.put("isEnabled", isEnabled);
        map.put("maximumLoginAttempts",maximumLoginAttempts);
        map.put("timeInterval",timeInterval );
        map.put("timeIntervalUnit",timeIntervalUnit);
        map.put("blockDuration",blockDuration);
        map.put("blockDurationUnit",blockDurationUnit);
        map.put("appliesToUsers", appliesToUsers == null ? "allUsersExceptPredefinedUsers" : appliesToUsers);

        return map.getIData();
    }

    /**
     * It reset the account locking object
     */
    public void reset() {
        this.isEnabled = false;
        this.maximumLoginAttempts = null;
        this.timeInterval = null;
        this.timeIntervalUnit = null;
        this.blockDuration = null;
        this.blockDurationUnit = null;
        /* Invalidate cached millis values */
        this.timeIntervalMillis = -1;
        this.blockIntervalMillis = -1;
        /* By default it should apply to all except predefined */
        this.appliesToUsers = "allUsersExceptPredefinedUsers";
    }

    /**
     * Return time interval millis for account locking.
     *
     * @return time interval millis.
     */
    public long getTimeIntervalMillis() {

        // An unset interval reads as 0, which callers treat as "not configured".
        if( timeInterval == null )
            return 0;

        if( timeIntervalMillis < 0 ) {
            long multiplier = getMultiplier( timeIntervalUnit );
            // Example: 2 Hours gives 3600000 * 2 = 7200000 ms; an unknown unit gives 0, which is
            // cached and left unchanged.
            timeIntervalMillis = multiplier * timeInterval;
        }

        return timeIntervalMillis;
    }

    /**
     * Return account block duration in millis for account locking.
     *
     * @return block duration in millis.
     */
    public long getBlockDurationMillis() {

        // An unset duration reads as 0, which the manager treats as a lock that never expires by
        // time.
        if( blockDuration == null )
            return 0;

        if( blockIntervalMillis < 0 ) {
            long multiplier = getMultiplier( blockDurationUnit );
            blockIntervalMillis = multiplier * blockDuration;
        }

        return blockIntervalMillis;
    }

    /**
     * Returns multiplier to be used for converting the given unit to millis.
     *
     * @param unit unit for which to get multiplier.
     *
     * @return multiplier to be used for converting the given unit to millis.
     */
    private long getMultiplier( String unit ) {

        if("Minutes".equalsIgnoreCase(unit))
            return 1 * (60 * 1000);

        if("Hours".equalsIgnoreCase(unit))
            return (60 * 60) * 1000;

        if("Days".equalsIgnoreCase(unit))
            return (24 * 60 * 60) * 1000;

        // Unknown unit
        return 0;
    }

}
