/*
 * Models a group that comes from a directory server, identified by its DN and optionally bound to
 * one configured server by UUID. Membership checks are handed to LUser.hasMember, because the user
 * side looks up and caches its groups. Member listing asks the configured servers held by
 * LDAPUserManagerV2 for the group's users. Only name and dn go through getAsData and setFromData,
 * so a restored group has no server UUID.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Class representing an LDAP group.
 *
 */
public class LGroup extends Group 
{
    /**
     * DN of the group, saved and restored under the "dn" key together with the group name.
     */
    String gDN; 
    String getDN()
    {
        return gDN;
    }

    /**
     * Stays null after the two-argument or no-argument constructor or after setFromData;
     * membershipNames then queries every configured server.
     */
    String configuredServerUUID;

    /**
     * Secondary constructor.
     *
     * @param name name of group
     * @param dn DN of group
     */
    public LGroup(String name, String dn) 
    {
        super(name);
        gDN = dn;

        // getSourceName checks for source 3 to add the "LDAP/" prefix, so a group named "admins"
        // shows as "LDAP/admins".
        setSource(3);
        
        LDAPUserManagerV2.debug("LGroup: creating " + this); 
    }

    /**
     * Secondary constructor.
     *
     * @param name name of group
     * @param dn DN of group
     * @param confServerUUID UUID of the configured server the group belongs to
     */
    public LGroup(String name, String dn, String confServerUUID) 
    {
        super(name);
        gDN = dn;

        setSource(3);
        
        LDAPUserManagerV2.debug("LGroup: creating " + this); 

		configuredServerUUID = confServerUUID;
    }

    public boolean hasMember(UGClass member)
    {
		boolean db = LDAPUserManagerV2.debugEnabled();
		
		if ( db ) 	
			LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member);
		
		// Only an LUser can resolve its groups, so any other member, including null, is reported
		// as not belonging.
		if ( !( member instanceof LUser ) ) {
			
			if ( db ) 
				LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member + " not a LUser");

			return false;
		}
		// membership is resolved by the user
		return ( (LUser) member ).hasMember(this);
    }

    /**
     * Constructor for IFactory.
     */
    public LGroup() { }

    public synchronized IData getAsData()
    {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("dn", gDN);
        c.insertAfter("name", getName());
        c.destroy();
        return data;
    }

    public synchronized void setFromData(IData data)
    {
        IDataCursor c = data.getCursor();
        if (c.first("name"))
            setName((String) c.getValue());
        if (c.first("dn")) 
            gDN = (String) c.getValue();
        c.destroy();
        LDAPUserManagerV2.debug("LGroup: restoring from disk: " + this);
    }

    /**
     * Returns the name unchanged and records nothing; the group keeps no member list of its own.
     */
    public synchronized String add(String name)
    {
        return name;
    }

    /**
     * Links an LUser by adding this group to the user's own membership; other member types are
     * returned without change, and recurse is not consulted.
     */
    synchronized UGClass add(UGClass member, boolean recurse)
    {
        if (member instanceof LUser)
            member.add(this);
        return member;
    }
    
    /**
     * Return the named users belonging to this group, collected from the
     * configured servers (only the group's own server if its UUID is known).
     */
    public Vector<String> membershipNames() 
    {
        Vector<String> v = new Vector<String>();
        LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		Vector<ConfiguredServer> listOfConfiguredServers = lum.getConfiguredServers();
		Iterator cs_it = listOfConfiguredServers.iterator();
        
		// With a known UUID, only users from the matching server are collected; otherwise users
		// from all servers are appended in server order.
		if ( this.configuredServerUUID != null ) {
			while ( cs_it.hasNext() ) {
				ConfiguredServer cs = (ConfiguredServer) cs_it.next();
				
				if ( cs.getUUID().equals( this.configuredServerUUID ) ) {
					List<String> users = cs.retrieveAllUsersForGroup(this);
					if ( users != null && !users.isEmpty() )
						v.addAll(users);
				}
			}
		}
		else {
			while ( cs_it.hasNext() ) {
				ConfiguredServer cs = (ConfiguredServer) cs_it.next();
				List<String> users = cs.retrieveAllUsersForGroup(this);
				if ( users != null && !users.isEmpty() )
					v.addAll(users);
			}
		}
        
        return v;
    }
    
    public Enumeration membership() 
    {
        // Each call runs membershipNames again, so every enumeration queries the servers anew.
        return Collections.enumeration(membershipNames());
    }

    public String getSourceName()
    {
        if (getSource() == 3)
            return "LDAP/" + getName();
        else
            return getName();
    }
}
