package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class ConfiguredServer extends ObjectPool implements IDataCodable, IDataPortable {

	private boolean	gAvailable	= false;

	private String	gURL		= "ldap://localhost:389/";
	private String	gPrin		= null;
	private String	gCredHandle	= null;
	private long	gTimeout	= 5000L;

    private long    rTimeout    = 30000L;
    private long    poolTimeout = 30000L;

	private String	uuid		= null;

	private boolean	gUseAffices	= false;

	private String	gUIDProperty= null;
	private String	gUserRootDN	= null;
	private String	gDNPrefix	= null;
	private String	gDNSuffix	= null;
	private boolean	gUseCaching	= true;
	private String	gUserEmail	= null;

	private String	gDefaultGroup	= null;
	private String	gMemberAttribute= null;
	private String	gGIDProperty	= null;
	private String	gGroupRootDN	= null;

	private boolean gDoNotBind      = false;


	public synchronized String getURL() {
		return gURL;
	}

	public synchronized void setURL(String url) {
		if (url == null || url.equals(gURL)) return;
		gURL = url.trim();
		resetPool();
	}


	public String getPrincipal() {
		return gPrin;
	}

	public void setPrincipal(String prin) {
		if (prin != null)
			prin = prin.trim();
		gPrin = prin;
	}

	public synchronized String getCredentials() {
		if (gCredHandle == null)
			return null;
		try {
			WmSecureString cred=
				OutboundPasswordManager.retrievePassword(gCredHandle);
			if (cred == null) return null;
			return cred.toString();
		} catch (PasswordManagerException pme) {
			JournalLogger.logError(17, 2, new Object[]{
				gCredHandle, pme.getLocalizedMessage()
			});
			LDAPUserManagerV2.debug(pme);
			return null;
		}
	}
	private static long nextHandle = System.currentTimeMillis();
	public final static String OPE_HANDLE_PREFIX =
		"wm.is.admin.ldap.ConfiguredServer.";
	private void setCredHandle(String handle) {
		this.gCredHandle = handle;
	}
	private String getNextHandle() {
		return OPE_HANDLE_PREFIX+(nextHandle++);
	}

	/****************************************************
	 * sets the cred without rethrowing the
	 * PasswordManagerException if it occurs.
	 */
	public synchronized void setCredentials(String cred) {
		try {
			setCredentials(cred, false);
		}catch (PasswordManagerException pme) {}
	}
	public synchronized void setCredentials(String cred,boolean rethrow)
		throws PasswordManagerException
	{
		if (cred == null)
			cred = "";
		if (gCredHandle == null) {
			gCredHandle = getNextHandle();
			LDAPUserManagerV2.debug("CS.setCredentials: created secure password "+"handle: "+gCredHandle);
		}
		try {
			OutboundPasswordManager.storePassword(
				gCredHandle, new WmSecureString(cred));
		} catch (PasswordManagerException pme) {
			JournalLogger.logError(18, 2, new Object[]{
				gCredHandle, pme.getLocalizedMessage()
			});
			LDAPUserManagerV2.debug(pme);
			if(rethrow) {
				throw(pme);
			}
		}
	}

	public synchronized void cleanup() {
		LDAPUserManagerV2.debug("CS.cleanup: removing "+this);
		gAvailable	= false;
		gDefaultGroup	= null;
		releaseAll();
		if (gCredHandle != null) {
			try {
				OutboundPasswordManager.removePassword(gCredHandle);
			} catch (PasswordManagerException pme) {
				JournalLogger.logError(19, 2, new Object[]{
					gCredHandle, pme.getLocalizedMessage()
				});
				LDAPUserManagerV2.debug(pme);
			}
			gCredHandle = null;
		}
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String id) {
		uuid = id;
	}

	public long getTimeout() {
		return gTimeout;
	}

	public void setTimeout(long millis) {
		gTimeout = millis;
	}

	public long getRTimeout() {
		return rTimeout;
	}

	public void setRTimeout(long millis) {
		rTimeout = millis;
	}

	public long getPoolTimeout() {
		return poolTimeout;
	}

	public void setPoolTimeout(long lPoolTimeout) {
		poolTimeout = lPoolTimeout;
	}

	public String getUserEmail() {return gUserEmail;}

    public void setUserEmail(String s) {
		gUserEmail = s;
	}

	public String getDefaultGroup() {
		return gDefaultGroup;
	}

	public void setDefaultGroup(String s) {
		gDefaultGroup = s;
	}

	public String getMemberAttribute() {
		return gMemberAttribute;
	}

	public void setMemberAttribute(String s) {
		gMemberAttribute = s;
	}

	public void resetPool() {
		if (ThreadManager.getThreadPool() == null)
			return;
		gPoolReset = false;
		final Object lock = this;
		// rebuild the pool in the background while holding the lock that allocate() waits on
		ThreadManager.runTarget(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (!gPoolReset) {
						releaseAll();
						initPool();
						gPoolReset = true;
					}
				}
			}
		}, gTimeout);
	}


	//pool timeout/pool reset support
	private boolean gPoolReset = false;

	//the following property value is used by a few methods in this class as a flag to determine which approach
	//to take when a feature or information is extractable in more than one way.  basically it indicates whether membership
	//is specified in group entries or user entries.
	public static final String LDAP_MEMBER_PROP = "watt.server.ldap.memberInfoInGroups";
	public static final String LDAP_MEMBER_PROP_DEFAULT = "true";


	/* (non-Javadoc)
	 * @see com.wm.util.pool.ObjectPool#allocate(boolean, long)
	 */
	@Override
	public PooledObject allocate(boolean waitIfNeeded,
			long approxWaitTimeMillis) {
		// waits until a pool reset in progress has finished
		synchronized (this) {}
		return super.allocate(waitIfNeeded, approxWaitTimeMillis);
	}

	public ConfiguredServer() {
		super(0, 10, "LDAP Context Pool", true);
		LDAPUserManagerV2.debug("CS: Creating new Configured Server (delaying pool init): "+this);
	}

	public HashMap<String, String> getDNFromUid(String uid) {
		HashMap<String, String> result = new HashMap<String, String>();
		ClassLoader save= Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(
			ServerClassLoader.getCurrent());

		if (uid == null || uid.trim().length() == 0)
			return null;
		final boolean db = LDAPUserManagerV2.debugEnabled();
		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.getDNFromUid: uid="+uid+": bailing out because this configured server is no longer available.");
			return null;
		}

		if (db) LDAPUserManagerV2.debug("CS.getDNFromUid: uid="+uid+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return null;
		} else try {
			String dn = null;
			LdapContext context = ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return null;
			}

			if (gUseAffices) {
				try {
					dn = gDNPrefix + uid + gDNSuffix;
					if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: synthesized: "+dn);
					{
						DirContext dc = (DirContext) context.lookup(LDAPUtil.escapeDN(dn));
						if (dc != null)
							try {
								result.put("dn", dc.getNameInNamespace());
								if (!StringUtils.isBlank(gUserEmail)) {
									Attributes attributeList = dc.getAttributes(dc.composeName(dc.getNameInNamespace(), ""), new String[]{gUserEmail});
									Attribute attribute = attributeList.get(gUserEmail);
									if (attribute != null) {
										if (!attribute.contains(null) && attribute.get(0) != null) {
											result.put("email", attribute.get(0).toString());
										}
									}
								} else {
									result.put("email",null); // email attribute is not configured
								}
								return result;
							} finally {
								dc.close();
							}
					}
					return null;
				} catch (NamingException ne) {
					JournalLogger.log(6, 2, 5, new Object[]{dn, ne});
					if (db) LDAPUserManagerV2.debug(ne);
					return null;
				}
			} else {
				try {
				    SearchControls controls = new SearchControls();
				    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				    controls.setReturningObjFlag(true);
				    controls.setReturningAttributes(new String[]{"dn", gUIDProperty, gUserEmail});

				    if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: querying from "+gUserRootDN+" with filter ("+gUIDProperty+"="+uid+")");
				    NamingEnumeration ne = context.search(
					gUserRootDN, getFilterString(false), new Object[]{gUIDProperty, uid}, controls);
				    if (ne.hasMore() == false) {
						return null;
					}
					SearchResult sr = (SearchResult) ne.next();
					if (ne.hasMore()) {
						JournalLogger.logWarning(7, 2, new Object[]{
                                             gUIDProperty,uid,gUserEmail});
					}
					Attribute email ;
					if (!sr.isRelative()) {
						dn = sr.getName();
						email = sr.getAttributes().get(gUserEmail);
						if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: queried(probably referral): "+dn);
						result.put("dn", dn);
						if (email != null) result.put("email", email.toString());
						return result;
					}
                                        DirContext dc = (DirContext) sr.getObject();
				    	dn = dc.getNameInNamespace();
				    	result.put("dn", dc.getNameInNamespace());
						if (!StringUtils.isBlank(gUserEmail)) {
							Attribute attribute = sr.getAttributes().get(gUserEmail);
							if (attribute != null) {
								if (!attribute.contains(null) && attribute.get(0) != null) {// email attribute has some value.
									result.put("email", attribute.get(0).toString());
								}
							}
						} else {
							result.put("email",null); // email attribute is not configured
						}
				    	dc.close();

				    if (db) LDAPUserManagerV2.debug("CS.getDNFromUID: queried: "+dn);
					return result;
				} catch (NamingException e) {
					JournalLogger.logError(10, 2, new Object[]{
						uid, e.getLocalizedMessage()
					});
					if (db) LDAPUserManagerV2.debug(e);
					return null;
				}
			}
		} finally {
			ctx.poolReturn();
			Thread.currentThread().setContextClassLoader(save);
		}
	}

	public boolean bind(String dn, String creds) {

		// binding is disabled by configuration => return false
		if(gDoNotBind){
			return false;
		}
		final boolean db = LDAPUserManagerV2.debugEnabled();
		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.bind: dn="+dn+": bailing out because this configured server is no longer available.");
			return false;
		}

		if (db) LDAPUserManagerV2.debug("CS.bind: dn="+dn+", creds"+(creds==null?"=null":".length="+creds.length())+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
		if (dn == null) return false;
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return false;
		} else try {
			LdapContext context = ctx.getContext(LDAPUtil.escapeDN(dn), creds);
			if (context == null) {
				JournalLogger.log(11, 2, 5, dn);
				return false;
			}
			if (db) LDAPUserManagerV2.debug("CS.bind: successful for "+dn);
		} finally {
			ctx.poolReturn();
		}
		return true;
	}

	public boolean isMember(LUser user, LGroup group) {
		final boolean db = LDAPUserManagerV2.debugEnabled();
		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.isMember: user="+user+": bailing out because this configured server is no longer available.");
			return false;
		}

		if (db) LDAPUserManagerV2.debug("CS.isMember: user="+user+", group="+group+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return false;
		} else try {
			LdapContext context = ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return false;
			}

			NameParser np= context.getNameParser("");
			Name lookupName= null;
 			String attrValue= null;
			if (isMemberInfoInGroups()) {
				if (db) {
					LDAPUserManagerV2.debug("CS.isMember: attempting lookup("+group.getDN()+")");
				}
				lookupName= np.parse(LDAPUtil.escapeDN(group.getDN()));
				attrValue= user.getDN();
			} else {
				if (db) {
					LDAPUserManagerV2.debug("CS.isMember: attempting lookup("+user.getDN()+")");
				}
				lookupName= np.parse(LDAPUtil.escapeDN(user.getDN()));
				attrValue= group.getDN();
			}

			// only query entries that lie under the context's root
			Name root= np.parse(LDAPUtil.escapeDN(context.getNameInNamespace()));
			if (!lookupName.startsWith(root)) {
				if (db) {
					LDAPUserManagerV2.debug("CS.isMember: "+lookupName+" is not under root "+root);
				}
				return false;
			} else {
				if (db) {
					LDAPUserManagerV2.debug("CS.isMember: "+lookupName+" startsWith "+root);
				}
			}
			lookupName= lookupName.getSuffix(root.size());
			if (db) {
				LDAPUserManagerV2.debug("CS.isMember: attempting lookup with "+lookupName);
			}

			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.OBJECT_SCOPE);
			controls.setReturningObjFlag(true);
			controls.setReturningAttributes(new String[]{gMemberAttribute, gGIDProperty});
			NamingEnumeration ne = context.search(
				lookupName, getFilterString(false), new Object[]{gMemberAttribute, attrValue}, controls);
			if (ne.hasMore()) {
			    if (db) LDAPUserManagerV2.debug("CS.isMember: "+user+" found as member of "+group);
				return true;
			} else {
			    if (db) LDAPUserManagerV2.debug("CS.isMember: "+user+" not a member of "+group);
			}
		} catch (NamingException e) {
			if (db) LDAPUserManagerV2.debug("CS.isMember: "+user+" not a member of "+group);
			if (db) {
				LDAPUserManagerV2.debug(e);
			}
			return false;
		} catch (Throwable t) {
			if (db) {
				LDAPUserManagerV2.debug(t);
			}
			return false;
		} finally {
		    if (db) {
				LDAPUserManagerV2.debug("CS.isMember finally");
			}
			ctx.poolReturn();
		}
		return false;
	}

	public List<String> listUsers(String filter) {
		List<String> users = new ArrayList<String>();
		Attributes attrs = null;
		Attribute attr = null;

		final boolean db = LDAPUserManagerV2.debugEnabled();
		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
			return users;
		}

		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
			JournalLogger.logError(8, 2);
			return users;
		}

		String userIDAtt = null;
		String searchRoot = null;

		try {
			LdapContext context = ctx.getContext();
			if (context == null) {
				JournalLogger.logError(9, 2, gURL);
				return users;
			}

			SearchControls controls = new SearchControls();
			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);

			if (gUseAffices == false) {
				userIDAtt = gUIDProperty;
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				controls.setReturningAttributes(new String[]{userIDAtt});
				searchRoot = gUserRootDN;
			} else {

				if (gDNPrefix == null || gDNSuffix == null) {
					JournalLogger.logWarning(42, 2, "[DN Prefix/Sufix]");
					return users;
				}

				int index = gDNPrefix.indexOf('=');
				if (index <= 0) {
					JournalLogger.logWarning(42, 2, gDNPrefix);
					return users;
				}
				userIDAtt = gDNPrefix.substring(0, index);
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				controls.setReturningObjFlag(true);
				controls.setReturningAttributes(new String[]{userIDAtt});
				searchRoot = gDNSuffix;
				if (searchRoot.startsWith(",")) {
					searchRoot = searchRoot.substring(1);
				}
			}

		    NamingEnumeration ne = context.search(searchRoot, userIDAtt+"="+escapeFilterValue(filter), controls);

		    if (ne == null) {
		    	return users;
		    }

			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				DirContext dc = null;
				String dn, name;

				if (sr.isRelative() == false) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): "+dn);
					continue;
				}

				dc = (DirContext) sr.getObject();
				dn = dc.getNameInNamespace();
				if (db) LDAPUserManagerV2.debug("CS.listUsers: queried: "+dn);

				attrs = sr.getAttributes();
				attr = attrs.get(userIDAtt);

				if (attr == null) {
					JournalLogger.logWarning(13, 2, new Object[]{dn, userIDAtt} );
				} else {
					name = (String) attr.get();
					users.add(name);
				}
				dc.close();
			}
			if (db) LDAPUserManagerV2.debug("CS.listUsers: found "+ users);
		} catch (Exception e) {
			JournalLogger.logError(44, 2, new Object[]{
                    gURL,searchRoot, e.getLocalizedMessage()
                }
            );
			if (db) LDAPUserManagerV2.debug(e);
			return users;
		} finally {
			ctx.poolReturn();
		}
		return users;
	}

	public ArrayList listUsers() {
		final boolean db = LDAPUserManagerV2.debugEnabled();
		ArrayList users = new ArrayList();
		Attributes attrs = null;
		Attribute attr = null;

		if (gAvailable == false) {
			if (db) LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
			return users;
		}

		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return users;
		}

		String userIDAtt = null;
		String searchRoot = null;

		try {
			LdapContext context = ctx.getContext();
			if (context == null) {
			    JournalLogger.logError(9, 2, gURL);
				return users;
			}

			SearchControls controls = new SearchControls();
			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);

			if (gUseAffices == false){
				userIDAtt = gUIDProperty;

				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				searchRoot = gUserRootDN;
			}
			else {
			    if (gDNPrefix == null || gDNSuffix == null) {
                    JournalLogger.logWarning(42, 2, "[DN Prefix/Sufix]");
			        return users;
			    }

			    int index = gDNPrefix.indexOf('=');
			    if (index <= 0) {
                    JournalLogger.logWarning(42, 2, gDNPrefix);
			        return users;
			    }

			    userIDAtt = gDNPrefix.substring(0, index);
			    controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			    controls.setReturningObjFlag(true);
			    searchRoot=gDNSuffix;
			    if (searchRoot.startsWith(",")){
					searchRoot= searchRoot.substring(1);
				}
			}

			controls.setReturningAttributes(new String[]{userIDAtt, gUserEmail});
		
		    NamingEnumeration ne = context.search(searchRoot,userIDAtt+"=*", controls);
		    
		    if (ne == null) 
				return users;	            
		    
			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				DirContext dc = null;
				String dn, name;

				if (sr.isRelative() == false) {
					dn = LDAPUtil.escapeDN(sr.getName());
					if (db) LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): "+dn);
					continue;
				}

				dc = (DirContext) sr.getObject();
				dn = dc.getNameInNamespace();
				if (db) LDAPUserManagerV2.debug("CS.listUsers: queried: "+dn);

				attrs = dc.getAttributes("", new String[]{userIDAtt});
				attr = attrs.get(userIDAtt);

				if (attr == null) {
				    JournalLogger.logWarning(13, 2, new Object[]{dn, userIDAtt} );
				} else {
					name = (String) attr.get();
                    users.add(name);
				}
                dc.close();
			}
			if (db) LDAPUserManagerV2.debug("CS.listUsers: found "+ users);
		} catch (Exception e) {
			JournalLogger.logError(44, 2, new Object[]{
                    gURL,searchRoot, e.getLocalizedMessage()
                }
            );
			if (db) LDAPUserManagerV2.debug(e);
			return users;
		} finally {
			ctx.poolReturn();
		}
		return users;
	}

	public IData findGroups(String grouproot, String filter, String gnattr) {
		final boolean db = LDAPUserManagerV2.debugEnabled();
		IData map = IDataFactory.create();
		Attributes attrs = null;
		Attribute attr = null;

		if (gAvailable == false) {
			if (db) LDAPUserManagerV2.debug("CS.findGroups: grouproot="+grouproot+": bailing out because this configured server is no longer available.");
			return map;
		}

		if (db) LDAPUserManagerV2.debug("CS.findGroups: grouproot="+grouproot+", filter="+filter+", gnattr="+gnattr+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return map;
		} else {
			IDataCursor c = map.getCursor();
			try {
				LdapContext context = ctx.getContext();
				if (context == null) {
				    JournalLogger.logError(9, 2, gURL);
					return map;
				}

			    SearchControls controls = new SearchControls();
			    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			    controls.setReturningObjFlag(true);
				controls.setReturningAttributes(new String[]{gnattr});
			    NamingEnumeration ne = context.search(grouproot, filter, controls);
				while (ne.hasMore()) {
					SearchResult sr = (SearchResult) ne.next();
					DirContext dc = null;
					String dn, name;

					if (sr.isRelative() == false) {
						dn = LDAPUtil.escapeDN(sr.getName());
						if (db) LDAPUserManagerV2.debug("CS.findGroups: queried(probably referral): "+dn);
						continue;
					}

					dc = (DirContext) sr.getObject();
					dn = dc.getNameInNamespace();
					if (db) LDAPUserManagerV2.debug("CS.findGroups: queried: "+dn);

					attrs = dc.getAttributes("", new String[]{gnattr});
					attr = attrs.get(gnattr);

					if (attr == null) {
					    JournalLogger.logWarning(13, 2, new Object[]{dn, gnattr} );
					} else {
						name = (String) attr.get();
						c.insertAfter(name, dn);
					}
					dc.close();
				}
				if (db) LDAPUserManagerV2.debug("CS.findGroups: found "+ map);
		    } catch (NamingException e) {
				JournalLogger.logError(14, 2, new Object[] {
				    gURL, grouproot, filter, e.getLocalizedMessage()
				});
				if (db) LDAPUserManagerV2.debug(e);
				return map;
			} finally {
				c.destroy();
				ctx.poolReturn();
			}
		}
		return map;
	}
	/**
	 * Returns a list of IData entries for the groups whose ID matches the filter.
	 * @param filtr group ID filter; empty means all groups
	 */
	public Vector<IData> searchGroups(String filtr) {
		final boolean db = LDAPUserManagerV2.debugEnabled();

		String userListattr = gMemberAttribute;
		String grouproot = gGroupRootDN;
		String gIDattr = gGIDProperty;
		Vector<IData> list = new Vector<IData>();
		byte[] ldapCookie = null;
		LdapContext context = null;

		String filter = escapeFilterValue(filtr);
		if (filter == null || filter.trim().equals("")) {
			filter = "*";
		}
		/*
		 * A bare "*" is replaced by the configured group search filter,
		 * which is made to contain a wildcard.
		 */
		if(filter.equals("*")){
			String searchFilter =  Config.getProperty("watt.server.ldap.groupSearchFilter");
			if(StringUtils.isNotBlank(searchFilter))
				filter = searchFilter;
			if (filter.indexOf('*') < 0)
				filter = filter + "*";
		}

		if (gIDattr == null || gIDattr.trim().equals("")) {
			JournalLogger.logWarning(42, 2, "[Group ID Property]");
			return list;
		} else if (grouproot == null || grouproot.trim().equals("")) {
			JournalLogger.logWarning(42, 2, "[Group Root DN]");
			return list;
		} else if (userListattr == null || userListattr.trim().equals("")) {
			JournalLogger.logWarning(42, 2, "[Group Member Attribute]");
			return list;
		}

		if (gAvailable == false) {
			if (db) LDAPUserManagerV2.debug("CS.searchGroups: grouproot="+grouproot+": bailing out because this configured server is no longer available.");
			return list;
		}

		if (db) LDAPUserManagerV2.debug("CS.searchGroups: grouproot="+grouproot+", filter="+filter+", userListattr="+userListattr+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return list;
		} else try {
			context = ctx.getContext();
			if (context == null) {
			    JournalLogger.logError(9, 2, gURL);
				return list;
			}

		    SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);

			int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
			controls.setCountLimit(maxLimit);

			int pageSize = Config.getIntProperty(0, "watt.server.jndi.searchresult.pageSize");
			if(pageSize > 0){
				context.setRequestControls(new Control[]
					                           {new PagedResultsControl(pageSize, true)});
			}
			
			final boolean FILTER_ONLY_ACTIVE_GROUPS = Config.getBooleanProperty(true, "watt.server.ldap.includeOnlyActiveGroups");
			
			do{
				NamingEnumeration ne = context.search(grouproot, gIDattr+"="+filter, controls);
				while (ne.hasMore()) {
					SearchResult sr = (SearchResult) ne.next();
					DirContext dc = null;
					String dn, groupName;
					
					if (sr.isRelative() == false) {
						dn = LDAPUtil.escapeDN(sr.getName());
						if (db) LDAPUserManagerV2.debug("CS.searchGroups: queried(probably referral): "+dn);
						continue;
					}
					
					dc = (DirContext) sr.getObject();
					dn = dc.getNameInNamespace();
					
					if (db) LDAPUserManagerV2.debug("CS.searchGroups: queried: "+dn);
					
					
					Attribute usersList = null;
					/*
					 * When only active groups are included, the member attribute is
					 * fetched as well so that groups without members can be skipped.
					 */					
						
					Attributes attrs = null;
					Attribute grpId = null;
					
					if (FILTER_ONLY_ACTIVE_GROUPS){
						// get the group id and user members
						attrs = dc.getAttributes("", new String[]{gIDattr, userListattr});
						if(attrs != null){
							usersList = attrs.get(userListattr);
						}
					} else {
						// only get the group id
						attrs = dc.getAttributes("", new String[]{gIDattr});
					}
					if(attrs != null){
						grpId = attrs.get(gIDattr);
					}
					if(FILTER_ONLY_ACTIVE_GROUPS){
						// skip groups without members
						if((isMemberInfoInGroups() && usersList == null) ||
								(!isMemberInfoInGroups() && grpId == null)){
							if (db) JournalLogger.logWarning(13, 2, new Object[]{dn, userListattr} );
						}else{
							groupName = (String) grpId.get();
							list.add(UserManager.makeIData("ldap", "ldap", UserManager.getMessage(UserManager.Group), groupName +"[" + dn.toString().replace(',', '|')+"]"));
						}
					}else{
						groupName = (String) grpId.get();
						list.add(UserManager.makeIData("ldap", "ldap", UserManager.getMessage(UserManager.Group), groupName +"[" + dn.toString().replace(',', '|')+"]"));
					}
						dc.close();
				}
				ldapCookie = getCookie(context);
				if(pageSize > 0){
					context.setRequestControls(new Control[]{
					                           	new PagedResultsControl(pageSize, ldapCookie, true)});	
				}
			}while(ldapCookie != null);
				
			
			if (list.isEmpty())
				JournalLogger.logWarning(45, 2, new Object[]
						{gURL, grouproot, gIDattr+"="+filter} );
			
		} catch (NamingException e) {
			JournalLogger.logError(14, 2, new Object[] {
				gURL, grouproot, filter, e.getLocalizedMessage()
				});
			if (db) LDAPUserManagerV2.debug(e);
			return list;
		} catch (IOException e) {
			JournalLogger.logError(14, 2, new Object[] {
					gURL, grouproot, filter, e.getLocalizedMessage()
			});
			if (db) LDAPUserManagerV2.debug(e);
			return list;
		} finally {
			if (context != null) {
				try {
					context.setRequestControls(null);
				} catch (NamingException e) {
					if (db) LDAPUserManagerV2.debug(e);
				}
			}
			ctx.poolReturn();
		}
		return list;
	}

	public void createACLMapping(String aclgroup, String groupname, String dn) throws IOException {
		final boolean db = LDAPUserManagerV2.debugEnabled();
		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.createACLMapping: aclgroup="+aclgroup+": bailing out because this configured server is no longer available.");
			return;
		}

		if (db) LDAPUserManagerV2.debug("CS.createACLMappings: aclgroup="+aclgroup+", groupname="+groupname+", dn="+dn);

		LDAPUserManagerV2 lum= LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(15, 2);
			return;
		}

		//only 1 thread can create a mapping at a time.
		//note: other operations such as retrieving users could still occur.
		synchronized(lum) {
			ACLGroup g= ACLManager.getGroup(aclgroup);
			if (g == null) {
				JournalLogger.logError(16, 2, aclgroup);
				return;
			}

			LGroup group= new LGroup(groupname, dn, this.uuid);
			g.addAllow(group);
			ACLManager.save();

			lum.addGroup(group);
		}
		if (db) LDAPUserManagerV2.debug("CS.createACLMapping: acl mapped okay and saved");
	}

	@Override
	public synchronized IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		c.insertAfter("url", gURL);
		c.insertAfter("prin", gPrin);
		c.insertAfter("credhandle", gCredHandle);
		c.insertAfter("timeout", new Long(gTimeout));
		c.insertAfter("poolmin", new Long(getMinSize()));
		c.insertAfter("poolmax", new Long(getMaxSize()));
		c.insertAfter("useaf", String.valueOf(gUseAffices));
		c.insertAfter("dnprefix", gDNPrefix);
		c.insertAfter("dnsuffix", gDNSuffix);
		c.insertAfter("uidprop", gUIDProperty);
		c.insertAfter("userrootdn", gUserRootDN);
		c.insertAfter("usecaching", String.valueOf(gUseCaching));
		c.insertAfter("useremail", gUserEmail);
		c.insertAfter("group", gDefaultGroup);
		c.insertAfter("mattr", gMemberAttribute);
		c.insertAfter("gidprop", gGIDProperty);
		c.insertAfter("grouprootdn", gGroupRootDN);
		c.insertAfter("uuid", uuid);
		c.destroy();
		return data;
	}

	public synchronized void setFromData(IData data) {
		try {
			setFromDataWithException(data);
		}catch(PasswordManagerException pme) {
		}
	}
	public synchronized void setFromDataWithException(IData data)
		throws PasswordManagerException
	{
		int min = this.getMinSize();
		int max = this.getMaxSize();
		if (data != null) {
			IDataCursor c = data.getCursor();
			if (c.first("url"))
				this.setURL((String) c.getValue());
			if (c.first("credhandle"))
				this.setCredHandle((String) c.getValue());
			if (c.first("prin"))
				this.setPrincipal((String) c.getValue());
			if (c.first("cred")) {
				String prin = this.getPrincipal();
				String cred = (String) c.getValue();
				// an empty password does not replace the stored one
				// while a principal is configured
				if ((cred != null && cred.length() > 0) ||
					(prin == null || prin.length() == 0)) {
					this.setCredentials((String) c.getValue(), true);
				}
			}
			if (c.first("timeout"))
				this.setTimeout(((Long) c.getValue()).longValue());
			if (c.first("poolmin"))
				min = ((Long) c.getValue()).intValue();
			if (c.first("poolmax"))
				max = ((Long) c.getValue()).intValue();
			if (c.first("useaf"))
				gUseAffices = Boolean.valueOf((String) c.getValue()).booleanValue();
			if (c.first("dnprefix"))
				gDNPrefix = (String) c.getValue();
			if (c.first("dnsuffix"))
				gDNSuffix = (String) c.getValue();
			if (c.first("uidprop"))
				gUIDProperty = (String) c.getValue();
			if (c.first("userrootdn"))
				gUserRootDN = (String) c.getValue();
			if (c.first("usecaching"))
				gUseCaching = Boolean.valueOf((String) c.getValue()).booleanValue();
			if (c.first("useremail"))
				gUserEmail = (String) c.getValue();
			if (c.first("group"))
				gDefaultGroup = (String) c.getValue();
			if (c.first("mattr"))
				gMemberAttribute = (String) c.getValue();
			if (c.first("gidprop"))
				gGIDProperty = (String) c.getValue();
			if (c.first("grouprootdn"))
				gGroupRootDN = (String) c.getValue();
			if (c.first("uuid")) {
				String id = (String)c.getValue();
				if(id == null || id.equals("")) {
					setUUID(UUID.randomUUID().toString());
				} else {
					uuid = id;
				}
			} else {
				setUUID(UUID.randomUUID().toString());
			}
			c.destroy();

			// Set the doNotBind property
			gDoNotBind= "true".equals(Config.getProperty("watt.server.ldap.doNotBind"));			
		}

		if (gDNPrefix == null)
			gDNPrefix = "";
		else
			gDNPrefix = gDNPrefix.trim();

		if (gDNSuffix == null)
			gDNSuffix = "";
		else
			gDNSuffix = gDNSuffix.trim();

		if (gUserEmail == null)
			gUserEmail = "";
		else
			gUserEmail = gUserEmail.trim();
		if(gUIDProperty != null){
			gUIDProperty = gUIDProperty.trim();
		}
		if(gUserRootDN != null){
			gUserRootDN = gUserRootDN.trim();
		}
		if(gMemberAttribute != null){
			gMemberAttribute = gMemberAttribute.trim();
		}

		// reset bounds according to the data we were given
		this.setBounds(min, max);

		if (create == 0) {
		    LDAPUserManagerV2.debug("CS initializing pool: "+this);
		    this.initPool();
		    gAvailable = true;
		}
	}

	//IDataCodable
	@Override
	public void setIData(IData idata) {
		setFromData(idata);

	}

	//IDataCodable
	@Override
	public IData getIData() {
		return getAsData();
	}

	public PooledObject createObject() {
		return new PooledContext(this);
	}

	//member attribute of groups function
	private static boolean gsMemberInfoInGroups = true;
	private static boolean isMemberInfoInGroups() {
		String s = Config.getProperty(LDAP_MEMBER_PROP_DEFAULT, LDAP_MEMBER_PROP);
		if ("false".equals(s)) {
			gsMemberInfoInGroups = false;
		} else {
			gsMemberInfoInGroups = true;
		}
		return gsMemberInfoInGroups;
	}

	//escapes a filter assertion value, keeping '*' as wildcard
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	//function return filter string
	private static String getFilterString(boolean useGroupUserFilter) {
		if (useGroupUserFilter) {
			if(isMemberInfoInGroups()){
				return "(&(|(objectclass=group)(objectclass=groupofnames)(objectclass=groupofuniquenames)))";
			} else {
				return "(&(&(|(objectclass=user)(objectclass=person)(objectclass=inetOrgPerson) (objectclass=organizationalPerson))(!(objectclass=computer))))";
			}
		} else {
			return "({0}={1})";
		}
	}

	//retrieve all groups for user
	public List<String> retrieveAllGroupsForUser(LUser user) {
    	String groupRoot = gGroupRootDN;
    	List<String> list = new ArrayList<String>();
		final boolean db = LDAPUserManagerV2.debugEnabled();

		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.isMember: user="+user+": bailing out because this configured server is no longer available.");
			return null;
		}

		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return null;
		}
		String filter=null;
		try {
			LdapContext context = ctx.getContext();
			if (context == null) {
			    JournalLogger.logError(9, 2, gURL);
				return null;
			}
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);

			String attrValue = user.getDN();

			if(isMemberInfoInGroups()){
				filter = getFilterString(false);
			} else {
				filter = getFilterString(true);
			}

			if(isMemberInfoInGroups()){
				controls.setReturningAttributes(new String[]{gGIDProperty});
				NamingEnumeration<SearchResult> results =
					context.search(groupRoot, filter, new Object[]{gMemberAttribute, attrValue}, controls);
				if (db) LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Querying "+this.getURL()+", name="+groupRoot+", filter="+filter+", filterArgs={"+gMemberAttribute+","+attrValue+"}");
				while (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.nextElement();
					Attributes attrs = searchResult.getAttributes();
					if (attrs != null) {
						Attribute attr = attrs.get(gGIDProperty);
						if (attr != null) {
							Object attribVal = attr.get();
							if (attribVal != null){
								String grpName = attribVal.toString();
								list.add(grpName);
							}
						}
					}
				}
			} else {
				controls.setReturningAttributes(new String[]{gMemberAttribute});
				NamingEnumeration<SearchResult> results =
					context.search(user.getDN(), filter, null, controls);
				if (db) LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Querying "+this.getURL()+", name="+user.getDN()+", filter="+filter+", filterArgs={}");
				while (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.nextElement();
					Attributes searchResultAttributes = searchResult.getAttributes();
					Attribute groupMemberAttribute = searchResultAttributes.get(gMemberAttribute);
					if(groupMemberAttribute != null){
						NamingEnumeration<?> groupMemberAttributeEnum = groupMemberAttribute.getAll();
						while(groupMemberAttributeEnum.hasMore()){
							String attribute = groupMemberAttributeEnum.next().toString();
					        LdapName ldapName = new LdapName(attribute);
					        List<Rdn> rdnList = ldapName.getRdns();
					        for (Rdn rdn : rdnList) {
					            if(rdn.getType().equalsIgnoreCase(gGIDProperty)){
									if(rdn.getValue() != null){
										list.add(rdn.getValue().toString());
										break;
									}
					            }
					        }
						}
					}
				}
			}
		} catch (NamingException e) {
			list=null;
			JournalLogger.logError(54, 2, new Object[]{gURL,groupRoot,filter,e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug(e);
			if (db) LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: NamingException occurred, returning null instead of partial list.");
		} catch (Throwable t) {
		    if (db) LDAPUserManagerV2.debug(t);
		} finally {
			if (db) LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: finally, returning context to the pool");
			ctx.poolReturn();
		}
		if (db) LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser returning: "+list);
		return list;
	}

	//retrieve all the users for a group
    public List<String> retrieveAllUsersForGroup(LGroup group){

    	String groupRootDN = gGroupRootDN;
    	String userRootDN = gUserRootDN;
    	List<String> list = new ArrayList<String>();
    	String groupDN = group.getDN();
    	String memberAttribute = getMemberAttribute();

    	final boolean db = LDAPUserManagerV2.debugEnabled();

		if (gAvailable == false) {
			if (db)	LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: user="+group.getName()+": bailing out because this configured server is no longer available.");
			return null;
		}
		PooledContext ctx = (PooledContext) allocate(gTimeout);
		if (ctx == null) {
		    JournalLogger.logError(8, 2);
			return null;
		}
		String filter = null;
		try {
			LdapContext context = ctx.getContext();
			if (context == null) {
			    JournalLogger.logError(9, 2, gURL);
				return null;
			}
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);

			// get the filter string based on where membership is stored
			if (isMemberInfoInGroups()){
				filter = getFilterString(true);
			} else {
				filter = getFilterString(false);
			}
			if (isMemberInfoInGroups()){
				NamingEnumeration<SearchResult> results =
					context.search(groupDN, filter, null, controls);

				if (db) LDAPUserManagerV2.debug("CS.retrieveAllUsersforGroup: Querying "+this.getURL()+", name="+groupDN+", filter="+filter+"}");
				while (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.nextElement();
					Attributes attrs = searchResult.getAttributes();
					if (attrs != null) {
						Attribute attr = attrs.get(memberAttribute);
						if (attr != null) {
							Enumeration e1 = (Enumeration) attr.getAll();
							while (e1.hasMoreElements()) {
						        String unprocessedUserDN = e1.nextElement().toString();
						        LdapName ldapName = new LdapName(unprocessedUserDN);
						        List<Rdn> rdnList = ldapName.getRdns();
						        for (Rdn rdn : rdnList) {
						            if(rdn.getType().equalsIgnoreCase(gUIDProperty)){
										if(rdn.getValue() != null){
											list.add(rdn.getValue().toString());
											break;
										}
						            }
						        }
							}
						}
					}
				}
			} else {
				NamingEnumeration<SearchResult> results =
					context.search(userRootDN, filter, new Object[]{gMemberAttribute, groupDN}, controls);
				if (db) LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: Querying "+this.getURL()+", name="+groupDN+", filter="+filter+", filterArgs={"+gMemberAttribute+","+groupDN+"}");
				while (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.nextElement();
					Attributes attrs = searchResult.getAttributes();
					if (attrs != null) {
						Attribute attr = attrs.get(gUIDProperty);
						if (attr != null) {
							Object attribVal = attr.get();
							if (attribVal != null){
								String userName = attribVal.toString();
								list.add(userName);
							}
						}
					}
				}
			}
		} catch (NamingException e) {
			list = null;
			JournalLogger.logError(53, 2, new Object[]{gURL,groupRootDN,filter,e.getLocalizedMessage()});
			if (db) LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: NamingException occurred");
		} catch (Throwable t) {
		    if (db) LDAPUserManagerV2.debug(t);
		} finally {
			if (db) LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: finally, returning context to the pool");
			ctx.poolReturn();
		}
		if (db) LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup returning: "+list);
		return list;
	}
    /*------------------------------------------------------------
     * Function to extract the LDAP Cookie
     ------------------------------------------------------------*/
    private static byte[] getCookie(LdapContext ctx) throws NamingException {
        Control[] responseControls = ctx.getResponseControls();

        byte[] ldapCookie = null;
        if (responseControls != null) {
            for (Control control : responseControls) {
                if (control instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc =
                        (PagedResultsResponseControl)
                        control;
                    ldapCookie = prrc.getCookie();
                }
            }
        }
        return ldapCookie;
    }
}
