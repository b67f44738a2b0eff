/*
 * Represents a directory user as a server User whose group table is filled lazily from the
 * directory. populateMembers loads the membership list on first use through CDSUserManager's
 * shared session. hasMember relies on CDSUserManager.hasMember, which adds every role and group it
 * finds to this user, so later checks answer from that cached table. Administrator and replicator
 * status come from the server's ACLs instead.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CDSUser extends User {

    /**
     * Directory id that populateMembers and the manager pass to the session for membership
     * lookups; the short constructors leave it null.
     */
    String id = null;
    String directoryId = null;
    String directoryName = null;
    String dn = null;
    
    public CDSUser() {
    	setSource(4);
    }
    
    public CDSUser(String name) {
        super(name);
        setSource(4);
    }

	public String getID() {
		return this.id;
	}
    
    public CDSUser(String name, String id, String directoryId, String directoryName, String dn) {
        super(name);
        this.id = id;
        this.directoryId = directoryId;
        this.directoryName = directoryName;
        this.dn = dn;
        setSource(4);
    }

    public boolean hasMember(UGClass member) {
        if (!(member instanceof CDSGroup))
            return false;
        
        // Superclass structure can not be relied upon for ad-hoc membership. It may be nothing more than a cache populated by calls to hasMember().
        if (member == null || members.isEmpty()) {

            // Last ditch, expensive check with central.
            CDSUserManager cdsum = CDSUserManager.getInstance();
            if (cdsum == null) {
                return false;
            }
            return cdsum.hasMember(this, (CDSGroup)member);
        }

        if (super.hasMember(member))
            return true;
        
        return false;
    }

    // Administrator and replicator status is decided by the IS ACLs.
    public boolean isAdministrator() {
        // Asks the IS ACL named "Administrators"; autoConfigAcls may have mapped a directory role
        // into that ACL.
        return ACLManager.allow("Administrators", this);
    }
    
    public boolean isReplicator() {
        return ACLManager.allow("Replicators", this);
    }
    
    public Enumeration membership() {
        if (members == null || members.isEmpty()) {
            populateMembers();
        }
        
        // members is cast to HashMap, so the superclass table must be one; the listing works on a
        // shallow copy rather than the live table.
        HashMap cloneHM = (HashMap)members.clone();
        return Collections.enumeration(UserManager.listUsers(cloneHM, false));
    }

    public Vector membershipNames() {
        if (members == null || members.isEmpty()) {
            populateMembers();
        }
        
        // Unlike membership, this lists straight from the live table without copying it.
        Vector v = new Vector(UserManager.listUsers(members, false)); 
        
        return v;
    }
    
    private void populateMembers() {
        CDSUserManager.debugLog(10, "CDSU.populateMembers fetching groups/roles");
        IDirectorySession session = CDSUserManager.getSession();
        // Roles are added before groups. A null list adds nothing, and null entries are skipped.
        List<IDirectoryRole> roles = session.getRoleMembership(getID());
        if (roles != null) {
            Iterator<IDirectoryRole> i = roles.iterator();
            while (i.hasNext()) {
                IDirectoryRole role = i.next();
                if (role == null)
                    continue; // just in case
                add(CDSGroup.createFromRole(role));
            }
        }
        List<IDirectoryGroup> groups = session.getGroupMembership(getID());
        if (groups != null) {
            Iterator<IDirectoryGroup> i = groups.iterator();
            while (i.hasNext()) {
                IDirectoryGroup group = i.next();
                if (group == null)
                    continue; // just in case
                add(CDSGroup.createFromGroup(group));
            }
        }
    }
    
    public static CDSUser createFromCDSPrincipal(IDirectoryPrincipal principal) {
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = principal.getDirectoryService();
        if (dir != null) {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        return new CDSUser(principal.getName(), principal.getID(), dirId, dirName, principal.getDN());
    }

    @Override
    public String getSourceName() {
    	// Example: directory "ldap1" and user "user1" give "ldap1/user1". A null directory name,
    	// from the short constructors or a principal without a directory service, gives
    	// "Central/user1".
    	if(directoryName!=null) {
    	   return directoryName + "/" + getName(); 
    	} else {
    	   return "Central" + "/" + getName();	
    	}
    }
}
