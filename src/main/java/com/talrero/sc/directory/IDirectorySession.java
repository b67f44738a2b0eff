package com.talrero.sc.directory;

import java.util.List;

/**
 * A session with the directory system, through which users are authenticated and principals
 * looked up and searched. Principal types are those of IDirectoryPrincipal.
 */
public interface IDirectorySession {

    /** @return the user, or null when the name or password is wrong */
    IDirectoryUser authenticateUser(String name, String password) throws DirectoryException;

    /** @return the principal of the type with the name, or null */
    IDirectoryPrincipal lookupPrincipalByName(String name, int type);

    /** @return the principal of the type with the distinguished name, or null */
    IDirectoryPrincipal lookupPrincipalByDN(String dn, int type);

    /** The roles that the user is a member of, directly or through a group. */
    List<IDirectoryRole> getRoleMembership(String userId);

    /** The groups that the user is a member of. */
    List<IDirectoryGroup> getGroupMembership(String userId);

    List<IDirectoryService> listDirectoryServices();

    List<IDirectoryRole> listRoles();

    /** The principals of the type in the directory that match the query, at most a page. */
    List<IDirectoryPrincipal> searchDirectory(String directoryId, int type, DirectorySearchQuery query,
            IDirectoryPagingCookie cookie);

    IDirectoryPagingCookie createPagingCookie(String directoryId);

    void destroyPagingCookie(IDirectoryPagingCookie cookie);
}
