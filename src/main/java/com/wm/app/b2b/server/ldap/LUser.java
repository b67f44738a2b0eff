package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 *
 * A user derived from LDAP's information
 */

public class LUser extends User
{
    String gDN; 
    String getDN()
    {
        return gDN;
    }

    /**
     * Server used for the bind and as the source of the default group name in hasMember.
     */
    ConfiguredServer gConfiguredServer;

    /**
     * Cached credentials- salted digest of password.
     */
    byte gCachedCreds[] = null;

    /**
     * Random salt used for the digest in gCachedCreds.
     */
    private byte gCacheSalt[] = null;

    /**
     * Shared across all users; it supplies a fresh 16-byte salt on each successful bind.
     */
    private static final SecureRandom gRandom = new SecureRandom();

    /**
     * When the gCachedCreds were obtained- system time in millis. 
     */
    long gCacheTimestamp;

    /**
     * Null when SHA-256 is unavailable; credential caching is then disabled and every check binds.
     */
    MessageDigest gDigest; 

    public LUser(String name, String dn, ConfiguredServer configuredServer)
    {
        super(name);
        gDN = dn;
        gConfiguredServer = configuredServer;

        setSource(3);

        // Password checks for this user go through LCredential, which calls checkPassword.
        addCredential(new LCredential(this));
        
        try {
            gDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            gDigest = null; // can't cache
        }
        LDAPUserManagerV2.debug("LUser: creating " + this);
    }

    /**
     * Clear both the cache of groups the user is known to belong to
     * and the cache of groups the user is known not to belong to,
     * forcing a re-lookup.
     */
    private void clearMemberCache()
    {
        members.clear();
        gNegativeCache.clear();
    }

    /**
     * Salt is digested before the password, so the same password under a new salt gives a
     * different digest. Not thread-safe by itself; callers hold the user lock.
     */
    private byte[] digestPassword(String guess, byte[] salt)
    {
        gDigest.reset();
        gDigest.update(salt);
        // Uses the platform default charset, so a cached digest only matches guesses encoded the
        // same way.
        return gDigest.digest(guess.getBytes());
    }

    /**
     * Verify the given password against LDAP. 
     *
     * Check the cached credentials first, and allow them to match if they aren't too old.
     *
     * @param guess String a guess for the password
     */
    public synchronized boolean checkPassword(String guess)
    {
		
		boolean db = LDAPUserManagerV2.debugEnabled();
		
		if ( db ) 
			LDAPUserManagerV2.debug("LUser.checkPassword: " + this);
		
		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(20, 2);
			return false;
		}
		
		byte[] digestbytes = null;
		
		// The guess is digested only when a salted cache exists to compare it against.
		if (gDigest != null && gCachedCreds != null && gCacheSalt != null)
			digestbytes = digestPassword(guess, gCacheSalt);

		if (gCachedCreds != null) {
			long age = System.currentTimeMillis() - gCacheTimestamp;
			// An age of exactly getCacheExpire() ms still counts as valid; for example, with an
			// expiry of 60000, a cache age of 60000 is accepted.
			if (age <= lum.getCacheExpire()) { 
				// Constant-time comparison, so matching does not reveal how many leading bytes
				// agree.
				if (digestbytes != null && MessageDigest.isEqual(digestbytes, gCachedCreds)) {
					
					if ( db ) 
						LDAPUserManagerV2.debug("LUser.checkPassword using cached credentials: " + this);
					
					return true; 
				} else {
					
					if ( db ) 			
						LDAPUserManagerV2.debug("LUser.checkPassword cached credentials didn't match: " + this);
					
				}
			} else {
				
				if ( db ) 
					LDAPUserManagerV2.debug("LUser.checkPassword cached credentials expired: " + this);
				
			}
		}

		// no usable cached credentials, check with the provider
		
		/*
			Clear the group membership caches before binding again.
		 */
		clearMemberCache();
		// Any bind attempt clears the membership caches first, even if the bind then fails, so
		// group data is refetched after re-authentication.
		if ( db ) 
			LDAPUserManagerV2.debug("LUser.checkPassword trying bind: " + this);
		
		if (lum.bind(gConfiguredServer, gDN, guess)) {
			if (gDigest != null) {
				// A new salt on every successful bind replaces the previous salt and digest
				// together.
				byte[] salt = new byte[16];
				gRandom.nextBytes(salt);
				gCacheSalt = salt;
				gCachedCreds = digestPassword(guess, salt);
			} else {
				gCachedCreds = null;
			}
			// The timestamp is refreshed even when there is no digest, but a null gCachedCreds
			// skips the cache path anyway.
			gCacheTimestamp = System.currentTimeMillis();
			
			if ( db ) 
				LDAPUserManagerV2.debug("LUser.checkPassword bind succeeded: " + this);
			
			return true;
		}
		
		if ( db ) 
			LDAPUserManagerV2.debug("LUser.checkPassword bind failed: " + this);
		
		return false;
    }

    /**
     * The default-group check comes before the LGroup type check, so any UGClass with that name
     * matches.
     */
    public synchronized boolean hasMember(UGClass member)
    {
		boolean db = LDAPUserManagerV2.debugEnabled();
		
		if ( db ) 
			LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member);

		// every user belongs to the server's default group
		if (member != null && member.getName().equals(gConfiguredServer.getDefaultGroup())) {

			if ( db ) 
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + " is default group");

			return true;
		}
		
		// is it a group?
		if ( !(member instanceof LGroup) ) {
			if ( db ) 
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + " not a LGroup");
			
			return false;
		}
		
		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(21, 2);
			return false;
		}

		// optimization- check the negative cache and return immediately if it is known not to be a member
		if ( notMember(member) ) {    
			if ( db ) 
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": group negatively cached to prevent extra lookups");
			
			return false;
		}
		
		//If the information is not found in the cache fetch the groups from LDAP
		if ( members.isEmpty() )  {
			
			/*
				The groups to which the user belongs.
			*/
			List<String> groups = lum.getUserGroups(this);

			// Null means the lookup failed, not that there are no groups. Nothing is cached then,
			// so a later call retries.
			if( null == groups ) {
				if ( db )
					LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": technical failure occurred while fetching the groups.");

				return false;
			}

			// populate the cache
			for (String grp : groups) {
				add(grp);
			}

			// note that if user truly does not have any group then members vector will be kept empty.
		}
		
        // check the membership against the populated cache
		if( super.hasMember(member) ) { 
			if( db )
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": super has member");

			return true;
		}

		// add to negative cache
		addNotMember(member);

		return false;
    }

    /**
     * Names of groups the user is known NOT to be a member of.
     */
    private transient HashSet gNegativeCache = new HashSet();

    /**
     * Is the member known to not be a member? Useful to save calls to LDAP.
     * @param member the UGClass in question.
     */
    private boolean notMember(UGClass member)
    {
        return gNegativeCache.contains(member.getName());
    }

    private void addNotMember(UGClass member)
    {
        gNegativeCache.add(member.getName());
    }
    
    /**
     * Password credential checked through the owning user.
     */
    class LCredential extends Credential
    {
        LUser u; 
        LCredential(LUser u)
        {
            // Type 1 marks this as a password credential checked through the owning user.
            setType(1);
            this.u = u;
        }
        
        public boolean check(String pass)
        {
            return u.checkPassword(pass);
        }
    }
    
    /**
     * Tests to see if this user is allowed by the Administrators ACL.
     *
     * @return true if this user is an administrator.
     */
    public boolean isAdministrator()
    {
        return ACLManager.allow("Administrators", this);
    }
    
    public boolean isReplicator()
    {
        return ACLManager.allow("Replicators", this);
    }

    public String getSourceName()
    {
        if (getSource() == 3)
            return "LDAP/" + getName();
        else
            return getName();
    }


}
