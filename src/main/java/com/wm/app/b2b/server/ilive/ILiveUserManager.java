/*
 * Keeps an in-memory, reference-counted registry of iLive users for each tenant and stage, and
 * maps their roles to server groups named tenant_stage_role. Both addUser overloads read the
 * tenant and stage from the thread's InvokeState. On the first user for that pair they create the
 * tenant groups and ACL bindings. They then either create the user and place it in role groups, or
 * raise its count and resync its groups. getUser returns a stored user while its count is at least
 * one. removeUser decrements the count and, at zero, drops the user from the map and from every
 * group it is in.
 */
package com.wm.app.b2b.server.ilive;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles iLive users per tenant and stage
 */
public class ILiveUserManager 
{
    /**
     * Set at the end of init's first run, so later calls to init add nothing.
     */
    static         boolean                              initialized    = false;

    /**
     * Pairs a user with the number of addUser calls not yet matched by removeUser; the constructor
     * starts the count at 1 for the first add.
     */
    private static class UserNode 
    {
        AtomicInteger count       = new AtomicInteger(0);
        ILiveUser    iLiveUser = null;

        public UserNode(ILiveUser user) 
        {
            this.iLiveUser = user;
            this.count.addAndGet(1);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Only used to render the node in debug log lines.
            sb.append("User: " + this.iLiveUser.toString()).append(", ").append("Count: " + this.count.get());
            return sb.toString();
        }
    }

    /**
     * Outer key is tenantID_stageID as built by getTenantStageID, and inner key is the user name.
     * Entries are written only by the synchronized addUser and removeUser, but getUser reads them
     * without the lock, hence the concurrent maps.
     */
    static Map<String, Map<String, UserNode>>            tenantStageMap = new ConcurrentHashMap<String, Map<String, UserNode>>(1);

    public static final String I_LIVE_TENANT_ADMINISTRATORS_ROLE = "IntegrationLiveTenantAdministrators";
    public static final String I_LIVE_TENANT_DEVELOPERS_ROLE = "IntegrationLiveTenantDevelopers";
    public static final String I_LIVE_TENANT_EXECUTORS_ROLE = "IntegrationLiveTenantExecutors";
    public static final String I_LIVE_ADMINISTRATORS_ROLE  = "IntegrationLiveAdministrators";

    public static final String I_LIVE_TENANT_ADMINISTRATORS_ACL = "IntegrationLiveTenantAdministrators";
    public static final String I_LIVE_TENANT_DEVELOPERS_ACL = "IntegrationLiveTenantDevelopers";
    public static final String I_LIVE_TENANT_EXECUTORS_ACL = "IntegrationLiveTenantExecutors";

    /**
     * Registers the three tenant ACLs and binds the built-in Administrators group to each; the
     * initialized flag keeps this to one run.
     */
    public static void init() 
    {
        if (!initialized) 
        {
            // Add IntegrationLive specific ACLs to the server
            ACLManager.addGroup(new ACLGroup(I_LIVE_TENANT_ADMINISTRATORS_ACL, null, null) );
            ACLManager.addGroup(new ACLGroup(I_LIVE_TENANT_DEVELOPERS_ACL, null, null));
            ACLManager.addGroup(new ACLGroup(I_LIVE_TENANT_EXECUTORS_ACL, null, null));

            // Add the Administrators group to the iLive ACLs
            UserManager.addGroupToISAcl("IntegrationLiveTenantAdministrators", "Administrators");
            UserManager.addGroupToISAcl("IntegrationLiveTenantDevelopers", "Administrators");
            UserManager.addGroupToISAcl("IntegrationLiveTenantExecutors", "Administrators");

            initialized = true;
        }
    }

    /**
     * Returns the list of groups needed by iLive
     * 
     * @return String[]
     */
    public static String[] getILiveGroupsList() 
    {
        // Four role names; the first three have ACLs of the same name, while the fourth has no ACL
        // of its own, and initTenantGroups binds its group to the built-in ACLs instead.
        return new String[] {
            "IntegrationLiveTenantAdministrators",
            "IntegrationLiveTenantDevelopers",
            "IntegrationLiveTenantExecutors",
            "IntegrationLiveAdministrators"
        };
    }
    
    /**
     * Returns the list of ACLS required by iLive
     * 
     * @return String[]
     */
    public static String[] getILiveACLsList() 
    {
        return new String[] {
            "IntegrationLiveTenantAdministrators",
            "IntegrationLiveTenantDevelopers",
            "IntegrationLiveTenantExecutors"
        };
    }

	/**
	 * Builds four tenant-stage group names, e.g. tenant t1 and stage dev give
	 * t1_dev_IntegrationLiveTenantAdministrators, then creates the missing groups, binds them to
	 * ACLs and adds them to the Administrator user. Any exception is logged as critical and not
	 * rethrown, so addUser carries on.
	 */
	public static void initTenantGroups(String tenantID, String stageID) 
    {
	    try 
	    {
	        // Create tenant specific groups
	        String tenantAdminGroupID = getISGroup(tenantID, stageID, 
	                I_LIVE_TENANT_ADMINISTRATORS_ROLE);
	        String tenantDevGroupID = getISGroup(tenantID, stageID, 
	                I_LIVE_TENANT_DEVELOPERS_ROLE);
	        String tenantExecutorsGroupID = getISGroup(tenantID, stageID, 
	                I_LIVE_TENANT_EXECUTORS_ROLE);
	        String adminGroupID = getISGroup(tenantID, stageID,
	                I_LIVE_ADMINISTRATORS_ROLE);

	        // Each group is added only when the lookup finds none, so repeated calls for the same
	        // tenant and stage do not recreate groups.
	        if(null == UserManager.getGroup(tenantAdminGroupID)) 
	            UserManager.addGroup(tenantAdminGroupID);
	        if(null == UserManager.getGroup(tenantDevGroupID))
	            UserManager.addGroup(tenantDevGroupID);
	        if(null == UserManager.getGroup(tenantExecutorsGroupID))
                UserManager.addGroup(tenantExecutorsGroupID);
	        if(null == UserManager.getGroup(adminGroupID))
	            UserManager.addGroup(adminGroupID);
	        
			// Add all groups to corresponding ACLs
	        UserManager.addGroupToISAcl(I_LIVE_TENANT_ADMINISTRATORS_ACL,
	                tenantAdminGroupID);
	        UserManager.addGroupToISAcl(I_LIVE_TENANT_DEVELOPERS_ACL,
	                tenantDevGroupID);
	        UserManager.addGroupToISAcl(I_LIVE_TENANT_EXECUTORS_ACL,
	                tenantExecutorsGroupID);
	        // Only the IntegrationLiveAdministrators group is bound to the built-in
	        // Administrators, Internal, Developers and Replicators ACLs.
	        UserManager.addGroupToISAcl("Administrators", adminGroupID);
	        UserManager.addGroupToISAcl("Internal", adminGroupID);
	        UserManager.addGroupToISAcl("Developers", adminGroupID);
	        UserManager.addGroupToISAcl("Replicators", adminGroupID);
	        // Add all the tenant groups to the Administrator user
	        User adminUser =  UserManager.getUser("Administrator");
	        
	        // When no Administrator user exists, the groups are still created and bound, just
	        // without that member.
	        if(adminUser != null)
	        {
	            adminUser.add(UserManager.getGroup(tenantAdminGroupID));
	            adminUser.add(UserManager.getGroup(tenantDevGroupID));
	            adminUser.add(UserManager.getGroup(tenantExecutorsGroupID));
	            adminUser.add(UserManager.getGroup(adminGroupID));
	        }           
	        
	    } catch (Exception e) 
	    {
	        // The critical log entry carries the tenant-stage key, the message and the stack trace
	        // text.
	        String tenantStageID = getTenantStageID(tenantID, stageID);
	        JournalLogger.logCritical(39,
	                24,
	                new String[] { tenantStageID, e.getLocalizedMessage(), 
	                Server.getErrorText(e) });	   
	    }
    }
    
	/**
	 * Return the user with username specified
	 * 
	 * @param name
	 * @return the user, or null if not found
	 */
	public static User getUser(String name) 
	{

		JournalLogger.logDebugPlus(29,
				24, new Object[] { name });

		// A null name or a thread without an InvokeState yields null before any lookup.
		if (name == null)
			return null;

		InvokeState currState = InvokeState.getCurrentState();
		if (currState == null)
			return null;

		// The key is built by string concatenation, so a null tenant or stage gives the text null
		// inside the key rather than a null key.
		String tenantStageID = getTenantStageID(currState.getTenantID(),
				currState.getStageID());

		JournalLogger.logDebugPlus(30,
				24,
				new Object[] { tenantStageID });
		
		if (tenantStageID != null) 
		{
			Map<String, UserNode> users = tenantStageMap.get(tenantStageID);
			if (users != null) 
			{
				UserNode userNode = users.get(name);
				if (userNode != null) 
				{
					JournalLogger.logDebugPlus(
							31,
							24,
							new Object[] { tenantStageID + ":" + name });
					// A node whose count has fallen below 1 counts as missing; this covers a read
					// that lands between removeUser's decrement and its map removal.
					return userNode.count.get() < 1 ? null : userNode.iLiveUser;
				}
			}
		}
		JournalLogger.logDebugPlus(
				40,
				24, new Object[] { name });
		return null;
	}
	
	/**
	 * Synchronized on the class together with the other addUser and removeUser, so count changes
	 * and map puts do not interleave. A null token or user principal returns null without touching
	 * the map.
	 */
	public static synchronized ILiveUser addUser(SagSecurityToken token)       
	{
		UserNode userNode = null;

		if(null == token ||  null == token.getSagUserPrincipal() ) 
		{
			JournalLogger.logDebugPlus(
					32,
					24, new Object[] { "null" });
			return null;
		}

		InvokeState currState = InvokeState.getCurrentState();
		// Without an InvokeState there is no tenant or stage, so nothing is registered.
		if (currState == null)
			return null;
		String tenantID = currState.getTenantID();
		String stageID = currState.getStageID();
		
		String tenantStageID = getTenantStageID(tenantID, stageID);
		JournalLogger.logDebugPlus(33,
				24,
				new Object[] { tenantStageID });

		
		// A null principal name skips registration entirely, and the method returns null.
		String userName = token.getSagUserPrincipal().getName();
		
		JournalLogger.logDebugPlus(
				32,
				24,
	            new Object[]{ getTokenString(token) });
		
		if (userName != null)
		{
			Map<String, UserNode> users = tenantStageMap.get(tenantStageID);
			// The first user for a tenant-stage key triggers initTenantGroups. The new inner map
			// is only stored in tenantStageMap at the end, after the user has been placed.
			if (users == null) // no user store yet for this tenant and stage
			{
				initTenantGroups(tenantID, stageID);
				users = new ConcurrentHashMap<String, UserNode>(1);
			}
			
			userNode = users.get(userName);
			ILiveUser user = null;
			
			// user already present
			if (userNode != null) 
			{
				user = userNode.iLiveUser;
				userNode.count.incrementAndGet();
				JournalLogger.logDebugPlus(
						34,
						24,
						new Object[] { userNode });
				
				//update the groups
				updateUserInGroup(tenantID, stageID, user, token);				
				
			} else 
			{
				// user not found
				user = new ILiveUser(userName);
				// A new node starts with count 1, so one removeUser call removes it.
				userNode = new UserNode(user);
				
				addUserInGroup(tenantID, stageID, user, token);
			}
			// every user handled here belongs to the developers group
			user.add(UserManager.getGroup("Developers"));
			// Token attributes are copied onto the user as properties and overwrite values under
			// the same keys; keys missing from the token keep their old values.
			Map<String, String> attrs = token.getAttributes();
            if(attrs != null){
                Set<String> keys = attrs.keySet();
                for(String key : keys){
                    user.setProperty(key, attrs.get(key));
                }
            }
			// Storing both maps again after each change makes sure a newly created inner map gets
			// registered.
			users.put(userName, userNode);
			tenantStageMap.put(tenantStageID, users);
		}
		JournalLogger.logDebugPlus(35,
				24,
				new Object[] { userNode != null ? userNode : "null" });
		return userNode != null ? userNode.iLiveUser : null;
	}

	/**
	 * Same flow as the token overload, but the role set is fixed by the name-based group helpers
	 * and no attributes are copied.
	 */
	public static synchronized ILiveUser addUser(String userName)
	{
		UserNode userNode = null;

		InvokeState currState = InvokeState.getCurrentState();
		if (currState == null)
			return null;
		String tenantID = currState.getTenantID();
		String stageID = currState.getStageID();
		
		String tenantStageID = getTenantStageID(tenantID, stageID);
		JournalLogger.logDebugPlus(33,
				24,
				new Object[] { tenantStageID });
		
		if (userName != null)
		{
			Map<String, UserNode> users = tenantStageMap.get(tenantStageID);
			if (users == null) // no user store yet for this tenant and stage
			{
				initTenantGroups(tenantID, stageID);
				users = new ConcurrentHashMap<String, UserNode>(1);
			}

			userNode = users.get(userName);
			ILiveUser user = null;
			// user already present
			if (userNode != null) 
			{
				user = userNode.iLiveUser;
				userNode.count.incrementAndGet();
				JournalLogger.logDebugPlus(
						34,
						24,
						new Object[] { userNode });
				
				//update the groups
				updateUserInGroup(tenantID, stageID, user, userName);
				
			} else 
			{
				// user not found
				user = new ILiveUser(userName);
				userNode = new UserNode(user);
				
				addUserInGroup(tenantID, stageID, user, userName);
			}
			// every user handled here belongs to the developers group
			user.add(UserManager.getGroup("Developers"));
			users.put(userName, userNode);
			tenantStageMap.put(tenantStageID, users);
		}
		JournalLogger.logDebugPlus(35,
				24,
				new Object[] { userNode != null ? userNode : "null" });
		return userNode != null ? userNode.iLiveUser : null;
	}
	
	/**
	 * Maps each non-empty role name to a tenant-stage group, e.g. role Dev under t1 and dev gives
	 * t1_dev_Dev, creates the group if missing, and adds the user if not yet a member. Null roles
	 * are skipped.
	 */
	private static void addUserInGroup(String tenantID, String stageID,
			ILiveUser iLiveUser, SagSecurityToken token) 
	{
		SagRolePrincipal[] iLiveRoles = token.getSagRolePrincipals();
		if (iLiveRoles != null && iLiveRoles.length != 0)
		{
			String iLiveUserRole = null;
			
			for (SagRolePrincipal sagRole : iLiveRoles)
			{
				if (sagRole != null)
				{
					iLiveUserRole = sagRole.getName();
					if (!Strings.isEmpty(iLiveUserRole)) 
					{
						String groupAsStr = getISGroup(tenantID, stageID, iLiveUserRole);
						Group group = UserManager.getGroup(groupAsStr);
						JournalLogger.logDebugPlus(
								41,
								24,
								new Object[]{(group!=null)?group.getName() : "NULL",groupAsStr});
						if (group == null) 
						{
							//Group doesn't exists so create a group
							group = addGroup(groupAsStr);
						}
						if (group != null && !group.hasMember(iLiveUser))
						{
							JournalLogger.logDebugPlus(
									42,
									24,
									new Object[]{iLiveUser, group.getName()}
									);
							group.add(iLiveUser);
						}
					}
				}
			}
		} else
		{
			// by default will add the user in the Anonymous group
			Group group = UserManager.getGroup("Anonymous");
			// A token without roles places the user in the shared Anonymous group rather than any
			// tenant group.
			group.add(iLiveUser);
		}
	}
	
	private static void addUserInGroup(String tenantID, String stageID,
			ILiveUser iLiveUser, String userName) 
	{
		// A name-only user gets five fixed roles: tenant administrators, tenant developers, iLive
		// administrators, Administrator and Default. The executors role is not among them. Each
		// role is then mapped to a tenant-stage group as in the token overload.
		SagRolePrincipal[] iLiveRoles = new SagRolePrincipal[5];
		SagRolePrincipal sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_TENANT_ADMINISTRATORS_ROLE);
		iLiveRoles[0] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_TENANT_DEVELOPERS_ROLE);
		iLiveRoles[1] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_ADMINISTRATORS_ROLE);
		iLiveRoles[2] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName("Administrator");
		iLiveRoles[3] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName("Default");
		iLiveRoles[4] = sagPrincipal;
		if (iLiveRoles != null && iLiveRoles.length != 0)
		{
			String iLiveUserRole = null;
			
			for (SagRolePrincipal sagRole : iLiveRoles)
			{
				if (sagRole != null)
				{
					iLiveUserRole = sagRole.getName();
					if (!Strings.isEmpty(iLiveUserRole)) 
					{
						String groupAsStr = getISGroup(tenantID, stageID, iLiveUserRole);
						Group group = UserManager.getGroup(groupAsStr);
						JournalLogger.logDebugPlus(
								41,
								24,
								new Object[]{(group!=null)?group.getName() : "NULL",groupAsStr});
						if (group == null) 
						{
							//Group doesn't exists so create a group
							group = addGroup(groupAsStr);
						}
						if (group != null && !group.hasMember(iLiveUser))
						{
							JournalLogger.logDebugPlus(
									42,
									24,
									new Object[]{iLiveUser, group.getName()}
									);
							group.add(iLiveUser);
						}
					}
				}
			}
		} else
		{
			// by default will add the user in the Anonymous group
			Group group = UserManager.getGroup("Anonymous");
			group.add(iLiveUser);
		}
	}
	
	/**
	 * Makes the user's groups match the token. It first adds the user to the group of each current
	 * role, then removes it from every group whose name is not in that set. Example: a user in
	 * t1_dev_A and t1_dev_B whose token now has only B leaves A, and also leaves non-tenant groups
	 * such as Developers.
	 */
	private static void updateUserInGroup(String tenantID, String stageID,
			ILiveUser iLiveUser, SagSecurityToken token) 
	{
		SagRolePrincipal[] iLiveRoles = token.getSagRolePrincipals();
		JournalLogger.logDebugPlus(43,
				24,
				new Object[]{iLiveUser.toString(), getTokenString(token)}
				);
		if (iLiveRoles != null && iLiveRoles.length != 0)
		{
			// Collects the group names derived from the current roles; any membership outside this
			// set is removed below.
			Set<String> groupsSet = new HashSet<String>();
			String iLiveUserRole = null;
			
			for (SagRolePrincipal sagRole : iLiveRoles)
			{
				iLiveUserRole = sagRole.getName();
				if (!Strings.isEmpty(iLiveUserRole)) 
				{
					String groupAsStr = getISGroup(tenantID, stageID, iLiveUserRole);
					groupsSet.add(groupAsStr);

					Group group = UserManager.getGroup(groupAsStr);

					if (group == null) 
					{
						//Group doesn't exists so create a group
						group = addGroup(groupAsStr);
					}
					if (group != null && !group.hasMember(iLiveUser))
					{
						group.add(iLiveUser);
					}
				}
			}
			
			// drop memberships in groups not backed by a current role
			Enumeration<String> existingGroups =  iLiveUser.membership();
			while(existingGroups.hasMoreElements()) 
			{
				String groupName = existingGroups.nextElement();
				if (!groupsSet.contains(groupName)) 
				{
					Group group = UserManager.getGroup(groupName); 
					if (group != null) 
					{
						group.remove(iLiveUser);
					}
				}
			}
			
			JournalLogger.logDebugPlus(44,
					24,
					new Object[]{iLiveUser.toString(), getTokenString(token)}
					);
			
		} 
		else 
		{
			// With no roles, the user leaves every group it belongs to and is then placed in
			// Anonymous only.
			Enumeration<String> existingGroups =  iLiveUser.membership();
			while(existingGroups.hasMoreElements()) 
			{
				String groupName = existingGroups.nextElement();
				Group group = UserManager.getGroup(groupName); 
				if (group != null) 
				{
					group.remove(iLiveUser);
				}
			}

			// by default will add the user in the Anonymous group
			Group group = UserManager.getGroup("Anonymous");
			group.add(iLiveUser);
		}
	}

	/**
	 * Uses the same five fixed roles as the name-based addUserInGroup, so a resync puts the user
	 * back in those groups and removes it from every other group.
	 */
	private static void updateUserInGroup(String tenantID, String stageID,
			ILiveUser iLiveUser, String userName) 
	{
		SagRolePrincipal[] iLiveRoles = new SagRolePrincipal[5];
		SagRolePrincipal sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_TENANT_ADMINISTRATORS_ROLE);
		iLiveRoles[0] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_TENANT_DEVELOPERS_ROLE);
		iLiveRoles[1] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName(I_LIVE_ADMINISTRATORS_ROLE);
		iLiveRoles[2] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName("Administrator");
		iLiveRoles[3] = sagPrincipal;
		sagPrincipal = new SagRolePrincipal();
		sagPrincipal.setName("Default");
		iLiveRoles[4] = sagPrincipal;
		
		if (iLiveRoles != null && iLiveRoles.length != 0)
		{
			// Holds the group names for the fixed roles; memberships outside this set are removed
			// below.
			Set<String> groupsSet = new HashSet<String>();
			String iLiveUserRole = null;
			
			for (SagRolePrincipal sagRole : iLiveRoles)
			{
				iLiveUserRole = sagRole.getName();
				if (!Strings.isEmpty(iLiveUserRole)) 
				{
					String groupAsStr = getISGroup(tenantID, stageID, iLiveUserRole);
					groupsSet.add(groupAsStr);

					Group group = UserManager.getGroup(groupAsStr);

					if (group == null) 
					{
						//Group doesn't exists so create a group
						group = addGroup(groupAsStr);
					}
					if (group != null && !group.hasMember(iLiveUser))
					{
						group.add(iLiveUser);
					}
				}
			}
			
			// drop memberships in groups not backed by a current role
			Enumeration<String> existingGroups =  iLiveUser.membership();
			while(existingGroups.hasMoreElements()) 
			{
				String groupName = existingGroups.nextElement();
				if (!groupsSet.contains(groupName)) 
				{
					Group group = UserManager.getGroup(groupName); 
					if (group != null) 
					{
						group.remove(iLiveUser);
					}
				}
			}
			
		} 
		else 
		{
			// Not reached in practice, since the five-role array built above is never empty.
			Enumeration<String> existingGroups =  iLiveUser.membership();
			while(existingGroups.hasMoreElements()) 
			{
				String groupName = existingGroups.nextElement();
				Group group = UserManager.getGroup(groupName); 
				if (group != null) 
				{
					group.remove(iLiveUser);
				}
			}

			// by default will add the user in the Anonymous group
			Group group = UserManager.getGroup("Anonymous");
			group.add(iLiveUser);
		}
	}
	
	/**
	 * Creates the group and marks its source as 6, the value removeUser checks on users. On any
	 * exception it prints the stack trace and returns null, and callers then skip adding the user.
	 */
	private static Group addGroup(String groupAsStr) 
	{
		try 
		{
			Group group;
			group = UserManager.addGroup(groupAsStr);
			group.setSource(6);				
			
			return group;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Remove the User specified
	 * 
	 * @param user
	 */
	public static synchronized void removeUser(User user) 
	{
		// Users with no source of 6 return at once, leaving counts and groups unchanged.
		if (user == null)
			return;
		if (user.getSource() != 6)
			return;

		InvokeState currState = InvokeState.getCurrentState();
		// Without an InvokeState there is no tenant-stage key, so the call is logged and nothing
		// is removed.
		if (currState == null)
		{
			JournalLogger.logDebugPlus(
	                36,
	                24,
	                new Object[]{"null"}
	            );
			return;
		}
		
		String tenantStageID = getTenantStageID(currState.getTenantID(),
				currState.getStageID());
		JournalLogger.logDebugPlus(
                36,
                24,
                new Object[]{tenantStageID}
            );
		
		if (tenantStageID != null)
		{
			Map<String, UserNode> users = tenantStageMap.get(tenantStageID);
			
			if (users != null) 
			{
				String userName = user.getName();
				UserNode userNode = users.get(userName);
				
				if (userNode != null) 
				{
					JournalLogger.logDebugPlus(
							37,
							24,
							new Object[] { userNode.toString() });
					
					// The user is only removed when the count reaches zero, so N adds need N
					// removes. Example: two addUser calls and one removeUser leave the count at 1,
					// and the user is still visible.
					int count = userNode.count.decrementAndGet();
					if (count < 1) 
					{
						users.remove(userName);
						// Stores the same inner map again, even when it is now empty, so an empty
						// map can stay under its key.
						tenantStageMap.put(tenantStageID, users);
						removeUserFromGroups(user);
						JournalLogger.logDebugPlus(38,
								24,
								new Object[] { userNode.toString() });
					}
				}
			}
		}
	}

	/**
	 * Walks the user's memberships and leaves each group that still exists and still lists the
	 * user.
	 */
	private static void removeUserFromGroups(User user) 
	{
		Enumeration<String> iterator =  user.membership();
		if (iterator != null) 
		{
			while (iterator.hasMoreElements())
			{
				String groupName = iterator.nextElement();
				Group group = UserManager.getGroup(groupName);
				
				if (group != null && group.hasMember(user)) 
				{
					group.remove(user);
				}
			}
		}
	}

	/**
	 * Group name as tenantStageID_group; getISGroup passes a role as the group.
	 */
	protected static String getTenantStageSpecificGroup(String tenantStageID, String group) 
	{
		return tenantStageID + "_" + group;
	}
    
    /**
     * Tenant-only variant that leaves out the stage.
     */
    protected static String getTenantSpecificGroup(String tenantID, String group) 
    {
        return tenantID + "_" + group;
    }

	/**
	 * Joins tenant and stage with an underscore to form the key used by tenantStageMap and every
	 * group name here.
	 */
	protected static String getTenantStageID(String tenantID, String stageID) 
	{
		return tenantID + "_" + stageID;
	}
	
	// Maps an iLive role to its tenant and stage specific IS group name
	private static String getISGroup(String tenantID, String stageID, String iLiveRole)
	{
		String group = iLiveRole;
		String tenantStageID = getTenantStageID(tenantID, stageID);
		group = getTenantStageSpecificGroup(tenantStageID, iLiveRole);
		return group;
	}
	
	/**
	 * Returns the token's text followed by Roles: and each role name with a trailing comma; used
	 * only in debug log lines.
	 */
	private static String getTokenString(SagSecurityToken token)
	{
		if(token == null) return null;
		StringBuilder sb = new StringBuilder();
		sb.append(token.toString());
		
		SagRolePrincipal[] dRoles = token.getSagRolePrincipals();
		if (dRoles != null && dRoles.length>0) 
		{
			sb.append("Roles: ");
			for(int i=0; i<dRoles.length; i++)
			{
				sb.append(dRoles[i].getName());
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
