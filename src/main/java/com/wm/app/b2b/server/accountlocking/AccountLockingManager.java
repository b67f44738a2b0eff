package com.wm.app.b2b.server.accountlocking;

import com.zallador.is.alert.AlertConstants;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.accountlocking.resources.AccountLockingMsgBundle;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Manages account locking settings and performs locking-related actions like locking/unlocking user account,
 * issuing alerts and audit logs etc.
 *
 */
public class AccountLockingManager {

    /** Instance of this singleton class. */
    private static AccountLockingManager instance;

    /** Config file containing account locking settings. */
    private File configFile;

    /** Instance of resources. */
    private Resources resources = null;

    /** Instance of a object containing settings from config file */
    private AccountLockingSetting accountLockingSetting;

    /** Flag to represent if account locking DB is initialized */
    private boolean isDBInitialized = false;

    /** AccountLocking Resource Bundle */
    private static final ResourceBundle ACCOUNT_LOCKING_BUNDLE = ResourceBundle.getBundle("com.wm.app.b2b.server.accountlocking.resources.AccountLockingBundle");


    /**
     * Constructs the manager object.
     *
     * @param rootDir directory where the account locking configuration file resides.
     * @throws IOException if any error occurs while loading configurations into memory.
     */
    private AccountLockingManager(File rootDir) throws IOException {
        accountLockingSetting = new AccountLockingSetting();
        boolean refreshID = true;
        resources = new Resources(rootDir, refreshID);
        configFile = resources.getConfigFile("accountLockingSettings.cnf");
        // Load the data from config file if available.
        loadSettings();
    }

    /**
     * Initializes the singleton instance.
     *
     * @throws IOException if any error occurs while loading configurations into memory.
     */
    public synchronized static void initialize() throws IOException {
        if(null == instance)
            instance = new AccountLockingManager(Server.getHomeDir());
    }

    /**
     * Initializes the singleton instance.
     *
     * @throws IOException if any error occurs while loading configurations into memory.
     */
    public synchronized static void initializeOffline(File rootDir) throws IOException {
        if(null == instance)
            instance = new AccountLockingManager(rootDir);
    }

    /**
     * Returns the initialized singleton instance.
     *
     * @return instance.
     */
    public static AccountLockingManager getInstance(){
        return instance;
    }

    /**
     * Loads the data from config file to the in-memory managed object.
     *
     * @throws IOException if any error occurs while loading configurations into memory.
     */
    private void loadSettings() throws IOException {
        // Both checks are needed: a missing or zero-length file leaves every setting at its
        // default (null counts, locking disabled).
        if (configFile.length() != 0 && configFile.exists()) {
            IDataXMLCoder coder = new IDataXMLCoder();
            IData data = coder.readFromFile(configFile);
            if(data != null) {
                accountLockingSetting.setIData(data);
            }else {
                // Nothing is read here; the settings stay at their defaults and an empty file is
                // left for the next save.
                configFile.createNewFile();
            }
        }
    }

    /**
     * Starts expired lock removal thread, cache purging for failed accounts, creates user locking DB
     * and loads the data in memory.
     *
     * @throws Exception if any error occurs while initialization
     */
    public void initAccountDB() throws Exception {

        // The DB and cache must be ready before the flag is set, because every public check
        // returns early while it is false.
        AccountLockingDB.init();
        AccountDetailsCache.init();
        isDBInitialized = true;

        // As server may have stayed down for some time during which those lock duration had expired.
        List<String> list = listLockedAccountsForWhichLockDurationExpired();
        if(list != null && !list.isEmpty())
        {
            if(AccountDetailsCache.getInstance().removeAccountDetails(list))
            {
                String ulist = String.join(",",list);
                if(AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("AUTHENTICATION", "403", "SUCCESS", new Object[]{ulist});
                }
                JournalLogger.logInfo(8, 169, new Object[]{ulist});
            }
        }

        // Run a thread to remove lock from expired user accounts-
        LockedAccountsHandler handler = LockedAccountsHandler.getInstance();
        // The lock-removal thread starts only after startup expiries are cleared, so it does not
        // see those stale entries.
        new Thread(handler).start();

        // Run a periodic task to cleanup failed accounts not locked after crossing timeInterval:-
        long interval = 600000L;
        if(accountLockingSetting.getTimeIntervalMillis() > 0) interval = accountLockingSetting.getTimeIntervalMillis();

        Scheduler.scheduleTask("Failed Accounts Handler",
                new FailedAccountsHandler(),
                 0L,
                 interval);

    }

    /**
     * Updates account locking configurations in memory as well as to underlying file based storage.
     *
     * @param pipeline the pipeline keys used to update account locking configurations.
     *
     * @throws IOException if any error occurs while saving configurations.
     */
    public void updateSettings(IData pipeline) throws IOException, ValidationException {

        IDataMap pMap = new IDataMap(pipeline);

        // These calls only validate; the stored values are read from the pipeline itself by
        // setIData below.
        ValidationsUtil.getBoolean(pMap, "isEnabled", "isEnabled", false);

        ValidationsUtil.getPositiveNonZeroInteger(pMap,"maximumLoginAttempts",ACCOUNT_LOCKING_BUNDLE.getString("0"));

        ValidationsUtil.getPositiveNonZeroInteger(pMap,"timeInterval",ACCOUNT_LOCKING_BUNDLE.getString("1"));

        String timeIntervalUnit = ValidationsUtil.getString(pMap, "timeIntervalUnit", ACCOUNT_LOCKING_BUNDLE.getString("2"));

        ValidationsUtil.getPositiveNonZeroInteger(pMap,"blockDuration",ACCOUNT_LOCKING_BUNDLE.getString("3"));

        String blockDurationUnit = ValidationsUtil.getString(pMap, "blockDurationUnit",ACCOUNT_LOCKING_BUNDLE.getString("4"));

        ValidationsUtil.getString(pMap, "appliesToUsers", "appliesToUsers", "allUsersExceptPredefinedUsers");

        // Validate string against possible values.
        ValidationsUtil.validateStringExistsInList("timeIntervalUnit",  ACCOUNT_LOCKING_BUNDLE.getString("2"), timeIntervalUnit, new String[]{"Minutes","Hours","Days"});
        ValidationsUtil.validateStringExistsInList("blockDurationUnit",  ACCOUNT_LOCKING_BUNDLE.getString("4"), blockDurationUnit, new String[]{"Minutes","Hours","Days"});

        // Runs only if every validation above passed, so an invalid request leaves memory and file
        // unchanged.
        accountLockingSetting.setIData(pipeline);
        saveSettings();
    }

    /**
     * This will reset the account locking configurations.
     *
     * @param pipeline the pipeline keys used to update account locking configurations.
     *
     * @throws IOException if any error occurs while saving configurations.
     */
    public void resetSettings(IData pipeline) throws IOException {
        // The pipeline is ignored; settings return to defaults and that state is written to the
        // file.
        accountLockingSetting.reset();
        saveSettings();
    }

    /**
     * Updates the given pipeline with current configurations in account locking settings.
     *
     * @param pipeline the pipeline to be updated with current settings/configurations.
     */
    public void populateAccountLockingData(IData pipeline) {
        IDataUtil.merge(accountLockingSetting.getIData(), pipeline);
    }

    /**
     * Saves the given configurations into respective account locking configuration file.
     *
     * @throws IOException if it fails to save account locking configurations into file.
     */
    private void saveSettings() throws IOException {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.writeToFile(configFile, accountLockingSetting.getIData());
    }

    /**
     * Returns current account locking settings/configuration.
     *
     * @return account locking settings.
     */
    public AccountLockingSetting getAccountLockingSetting() {
        return accountLockingSetting;
    }

    /**
     * Returns whether the given user account has been locked
     * due to too many failed logins.
     *
     * @param user the userId to check for logging.
     *
     * @return true if account is locked; false otherwise.
     */
    public boolean isAccountLocked(String user) {

        // Until initAccountDB has run, no account is reported as locked.
        if( !isDBInitialized )
            return false;

        // Users outside the locking scope, disabled locking, or a null user are never reported as
        // locked.
        if (user != null && accountLockingSetting.isEnabled() && needToLockAccount(user)) {
            AccountDetails account = AccountDetailsCache.getInstance().getAccountDetails(user);

            return isAccountLocked( account );
        }


        return false;
    }


    /**
     * Checks whether the given account details would indicate account is currently locked or not.
     *
     * @param account the account details object to be checked for account locking.
     *
     * @return true if a user is locked out; returns false otherwise.
     */
    public boolean isAccountLocked(AccountDetails account) {

        if( !isDBInitialized )
            return false;

        // Any flag other than 'N' counts as locked, unless a positive block duration has already
        // passed.
        if (account != null && ( 'N' == Character.toUpperCase( account.getIsAccoutLocked() )) ) {
            return false;
        }
        else if (account != null) {
            // A block duration of zero or less means a lock never expires by time and stays until
            // unlocked.
            if( accountLockingSetting.getBlockDurationMillis() > 0 && isBlockDurationExpired(account) )
                return false;
            return true;
        }

        return false;
    }

    /**
     * Lists all locked user accounts.
     *
     * @return list of locked user accounts.
     */
    public List<String> listLockedAccounts() {

        List<String> lockedUsers = new ArrayList<>();

        if( !isDBInitialized )
            return lockedUsers;

        List<String> lockDurationExpired = new ArrayList<>();

        if(!accountLockingSetting.isEnabled())
            return lockedUsers;

        Map<String, AccountDetails> accounts = AccountDetailsCache.getInstance().listAccountDetails();
        for(String user: accounts.keySet()) {
            AccountDetails account = accounts.get(user);

            // Accounts that are only collecting failed attempts are skipped; they are not locked.
            if( 'N' == Character.toUpperCase( account.getIsAccoutLocked() ) )
                continue;

            if( accountLockingSetting.getBlockDurationMillis() > 0 && isBlockDurationExpired(account) ) {
                // Blockduration has exceeded
                lockDurationExpired.add(user);
            }
            else{
                lockedUsers.add(user);
            }
        }

        // Listing also clears expired locks, so calling it can remove cache entries and emit
        // unlock alerts.
        if(lockDurationExpired.size()>0)
        {
            if(AccountDetailsCache.getInstance().removeAccountDetails(lockDurationExpired))
            {
                String ulist = String.join(",",lockDurationExpired);
                if(AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("AUTHENTICATION", "403", "SUCCESS", new Object[]{ulist});
                }
                JournalLogger.logInfo(8, 169, new Object[]{ulist});
                emitAlertForUnlock(ulist);
            }
        }
        return lockedUsers;
    }

    /**
     * Lists all locked user accounts for which duration has expired.
     *
     * @return list of locked user accounts for which duration has expired.
     */
    private List<String> listLockedAccountsForWhichLockDurationExpired() {

        List<String> toBeUnlocked = new ArrayList<>();
        Map<String, AccountDetails> accounts = AccountDetailsCache.getInstance().listAccountDetails();
        for(String user: accounts.keySet()) {
            AccountDetails account = accounts.get(user);

            // Unlike listLockedAccounts this ignores isEnabled, so expired locks are cleared even
            // with locking disabled.
            if( accountLockingSetting.getBlockDurationMillis() > 0 && isBlockDurationExpired(account) ) {
                // Blockduration has exceeded
                toBeUnlocked.add(user);
            }
        }

        return toBeUnlocked;
    }

    /**
     * Unlocks user login for the given locked user.
     *
     * @param user the user id of which account needs to be unlocked.
     */
    public void unlockAccount(String user) {
        if( !isDBInitialized )
            return;

        AccountDetails account = AccountDetailsCache.getInstance().getAccountDetails(user);
        // Only a locked account is touched; unlocking an unknown or merely failing user does
        // nothing.
        if( account != null && ( 'Y' == Character.toUpperCase( account.getIsAccoutLocked() ) ) ) {
            if(AccountDetailsCache.getInstance().removeAccountDetails(user))
            {
                if(AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("AUTHENTICATION", "403", "SUCCESS", new Object[]{user});
                }
                JournalLogger.logInfo(8, 169, new Object[]{user});
            }
            // The duration 0 is passed only to identify the user for the handler; the lock is
            // cleared regardless.
            LockedAccountDetails lockedAccountDetails = new LockedAccountDetails(0, user);
            LockedAccountsHandler.getInstance().unlockAccount(lockedAccountDetails);

            emitAlertForUnlock(user);
        }
    }

    /**
     * Logs th given user, that he/she has successfully logged in.
     *
     * @param user the user id to log login.
     *
     * @throws AccountLockedException if the user account is locked and its block duration has not expired.
     */
    public void processSuccessLogin(String user) throws AccountLockedException{

        if( !isDBInitialized )
            return;

        if(accountLockingSetting.isEnabled() && needToLockAccount(user)) {
            AccountDetails account = AccountDetailsCache.getInstance().getAccountDetails(user);
            if (account != null) {
                if('Y' == Character.toUpperCase( account.getIsAccoutLocked() )) {

                    // With no positive block duration a lock never expires, so login is refused
                    // every time.
                    if( accountLockingSetting.getBlockDurationMillis() <= 0 )
                        throw new AccountLockedException(AccessExceptionBundle.class, AccessExceptionBundle.ACCOUNT_LOCKED, "", user);

                    long now = System.currentTimeMillis();
                    long blockedForMillis = now - account.getLastLoingFailedTime();
                    // Example: block duration 30 minutes, last failure 20 minutes ago gives
                    // 1200000 <= 1800000, so login is refused.
                    if(blockedForMillis <= accountLockingSetting.getBlockDurationMillis() ) {
                        throw new AccountLockedException(AccessExceptionBundle.class, AccessExceptionBundle.ACCOUNT_LOCKED, "", user);
                    } else {
                        if(AccountDetailsCache.getInstance().removeAccountDetails(user))
                        {
                            if(AuditLogManager.isSecurityLogEnabled()) {
                                AuditLogManager.securityLog("AUTHENTICATION", "403", "SUCCESS", new Object[]{user});
                            }
                            JournalLogger.logInfo(8, 169, new Object[]{user});
                            emitAlertForUnlock(user);
                        }
                    }

                }else {
                    // A successful login clears the failed-attempt history of an account that is
                    // not locked.
                    AccountDetailsCache.getInstance().removeAccountDetails(user);
                }
            }
        }
    }

    /**
     * Logs the given userId, that he/she has failed to login.
     *
     * @param user the userId to log login.
     * @return AccountDetails so update error messages.
     */
    public synchronized AccountDetails processFailedLogin(String user) {

        boolean lockAccount = false;
        if( !isDBInitialized )
            return null;

        // Failures for unknown users, excluded users or an empty id are not counted, and null is
        // returned.
        if(accountLockingSetting.isEnabled() && !Strings.isEmpty(user) && needToLockAccount(user)) {
            AccountDetails accountDetails = AccountDetailsCache.getInstance().getAccountDetails(user);

            long now = System.currentTimeMillis();
            if (accountDetails != null) {

                long blockedForMillis = now - accountDetails.getLastLoingFailedTime();
                long diff = now - accountDetails.getFirstLoginFailedTime();

                // While locked, further failures neither count nor extend the lock, since the last
                // failure time is left alone.
                if('Y' == Character.toUpperCase( accountDetails.getIsAccoutLocked() )) {

                    if( accountLockingSetting.getBlockDurationMillis() <= 0 )
                    {
                        return accountDetails;
                    }

                    if(blockedForMillis <= accountLockingSetting.getBlockDurationMillis() ) {
                        return accountDetails;
                    }

                    // Reset all
                    accountDetails.setFirstLoginFailedTime(now);
                    accountDetails.setLastLoingFailedTime(now);
                    accountDetails.setNumberOfFailedAttempts(1);
                    accountDetails.setIsAccoutLocked('N');
                    emitAlertForUnlock(user);
                }
                else if ( diff > accountLockingSetting.getTimeIntervalMillis() ){
                    // Reset all
                    accountDetails.setFirstLoginFailedTime(now);
                    accountDetails.setLastLoingFailedTime(now);
                    accountDetails.setNumberOfFailedAttempts(1);
                    accountDetails.setIsAccoutLocked('N');
                }
                else if (accountDetails.getNumberOfFailedAttempts() + 1 > accountLockingSetting.getMaximumLoginAttempts()) {
                    accountDetails.setLastLoingFailedTime(now);
                    accountDetails.setNumberOfFailedAttempts(accountDetails.getNumberOfFailedAttempts() + 1);
                    accountDetails.setIsAccoutLocked('Y');
                    lockAccount = true;
                }
                else {
                    accountDetails.setLastLoingFailedTime(now);
                    accountDetails.setNumberOfFailedAttempts(accountDetails.getNumberOfFailedAttempts() + 1);
                    accountDetails.setIsAccoutLocked('N');
                }
                // Marks an existing entry as changed; a new entry below gets false, which the
                // cache presumably uses to insert rather than update.
                accountDetails.setUpdate(true);
            }
            else
            {
                accountDetails = new AccountDetails();
                accountDetails.setUserId(user);
                accountDetails.setFirstLoginFailedTime(now);
                accountDetails.setLastLoingFailedTime(now);
                accountDetails.setNumberOfFailedAttempts(1);
                accountDetails.setIsAccoutLocked('N');
                accountDetails.setUpdate(false);
            }

            AccountDetailsCache.getInstance().storeAccountDetails(user, accountDetails);

            if(lockAccount) {
                // The handler gets the block duration so it can release the lock when it expires.
                LockedAccountDetails lockedAccountDetails = new LockedAccountDetails(accountLockingSetting.getBlockDurationMillis(), user);
                LockedAccountsHandler.getInstance().lockAccount( lockedAccountDetails );

                if(AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("AUTHENTICATION", "402", "WARNING", new Object[]{user, accountDetails.toString()});
                }
                JournalLogger.logWarning(7, 169, new Object[]{user, accountDetails.toString()});
                emitAlertForLock(user, accountDetails.toString());
            }
            else{
                if(AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog("AUTHENTICATION", "401", "WARNING", new Object[]{user, accountDetails.toString()});
                }
                JournalLogger.logWarning(6, 169, new Object[]{user, accountDetails.toString()});
            }

            return accountDetails;
        }
        return null;
    }

    /**
     * Returns whether the given user account should be locked or not.
     *
     * @param user the user account to check for locking.
     * @return true if given user should be locked; returns false otherwise.
     */
    private boolean needToLockAccount(String user) {
        // Users the UserManager does not know are never counted or locked.
        if(Strings.isEmpty(user) || UserManager.getUser(user) == null) {
            return false;
        }

        if("allUsers".equals(accountLockingSetting.getAccountLockingAppliesTo())) {
            return true;
        }

        // Only these four built-in accounts are excluded, and only when the scope is not
        // "allUsers".
        if("Administrator".equals( user ) || "Default".equals( user ) || "Developer".equals( user ) || "Replicator".equals( user )) {
            return false;
        }

        return true;
    }

    /**
     * Checks to see whether the block duration is expired.
     *
     * @param account the object that contains account details for user.
     * @return true if account has already been locked and the block duration is expired; false otherwise.
     */
    private boolean isBlockDurationExpired(AccountDetails account) {

        if('Y' == Character.toUpperCase( account.getIsAccoutLocked() ) ) {
            long now = System.currentTimeMillis();
            long blockedForMillis = now - account.getLastLoingFailedTime();
            long blockDurationMillis = accountLockingSetting.getBlockDurationMillis();
            // Strictly greater: a lock is still in force at exactly the block duration.
            if( blockedForMillis > blockDurationMillis )
                return true;
        }
        return false;
    }

    /**
     * The method will help in emitting the alert.
     *
     * @param userId the user id for which account is locked.
     * @param details locking details.
     */
    public static long emitAlertForLock(String userId, String details) {

        ResourceBundle bundle = ResourceBundle.getBundle(AccountLockingMsgBundle.class.getCanonicalName());
        String subjectTemplate = bundle.getString("169.10");
        String subject = MessageFormat.format(subjectTemplate, userId);

        String contentTemplate = bundle.getString("169.7");
        String content = MessageFormat.format(contentTemplate, userId, details);

        return Server.emitAlert(AlertConstants.Channel.AccountLocking.getId(),
                AlertConstants.Severity.Critical,
                subject.length() > 255 ? subject.substring(0, 255) : subject,
                content);
    }

    /**
     * The method will help in emitting the alert.
     *
     * @param userId the user id for which account is unlocked.
     */
    public static long emitAlertForUnlock(String userId) {

        ResourceBundle bundle = ResourceBundle.getBundle(AccountLockingMsgBundle.class.getCanonicalName());
        String template = bundle.getString("169.8");
        String subject = MessageFormat.format(template, userId);

        return Server.emitAlert(AlertConstants.Channel.AccountLocking.getId(),
                AlertConstants.Severity.Information,
                subject.length() > 255 ? subject.substring(0, 255) : subject,
                subject);
    }
}
