/*
 * Represents a directory role or group as a server Group, tagged with a type string, a directory
 * id and the name of the directory it came from. The factory methods copy these details from
 * directory roles and groups. hasMember checks membership from cheapest to most expensive: first
 * the local member table, then the user's cached view, then the central check in CDSUserManager.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;

public class CDSGroup extends Group {

    public static final String TYPE_GROUP = "GROUP";
    public static final String TYPE_ROLE = "ROLE";

    /**
     * Defaults to group for the constructors that take no type. isRole and isGroup compare against
     * the two constants, so any other string makes both false.
     */
    String type = TYPE_GROUP;
    String id = null;
    String directoryId = null;
    String directoryName = null;
   
    public CDSGroup() {}

    public CDSGroup(String name) {
        super(name);
    }

    public CDSGroup(String name, String id, String type, String directoryId, String directoryName) {
        super(name);
        this.id = id;
        this.type = type;
        this.directoryId = directoryId;
        // A null directory name becomes "system", so groups built through this constructor never
        // fall back to the "Central" prefix in getSourceName.
        if (directoryName == null) {
        	this.directoryName = "system";
        } else {
        	this.directoryName = directoryName;
        }
        setSource(4);
    }
    
    public String getID() {
		return this.id;
	}

	public String getDirID() {
		return this.directoryId;
	}
    
    public String getType() {
        return type;
    }

    public static CDSGroup createFromRole(IDirectoryRole role) {
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = role.getDirectoryService();
        if (dir != null) {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        return new CDSGroup(role.getName(), role.getID(), TYPE_ROLE, dirId, dirName);
    }

    public static CDSGroup createFromGroup(IDirectoryGroup group) {
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = group.getDirectoryService();
        if (dir != null) {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        return new CDSGroup(group.getName(), group.getID(), TYPE_GROUP, dirId, dirName);
    }

    @Override
    public boolean hasMember(UGClass member) {
        // Only directory users can belong; any other member type, including null, gives false
        // without a lookup.
        if (!(member instanceof CDSUser))
            return false;

        // Check local membership first, to avoid an unnecessary round-trip to MWS.
        if (super.hasMember(member)) {
            return true;
        }

        // Ask the user about its own membership.
        if (((CDSUser)member).hasMember(this)) {
            return true;
        }

        // Last ditch, expensive check with central.
        CDSUserManager cdsum = CDSUserManager.getInstance();
        if (cdsum == null) {
            return false;
        }
        return cdsum.hasMember((CDSUser)member, this);
    }

    @Override
    public String getSourceName() {
        // Example: directory "system" and group "Developers" give "system/Developers". Only groups
        // from the no-arg or name-only constructors keep a null directory and get "Central".
        if(directoryName!=null) {
    	    return directoryName + "/" + getName(); 
        } else {
    	    return "Central" + "/" + getName();	
        }    
    }

	public boolean isRole() {
		if (TYPE_ROLE.equals(this.type)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isGroup() {
		if (TYPE_GROUP.equals(this.type)) {
			return true;
		} else {
			return false;
		}
	}
}
