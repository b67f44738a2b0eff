/*
 * Holds a named access-control entry as two ordered lists of group source names, one allowing and
 * one denying, and decides whether a user gets access from their group memberships. The Codable
 * value keys let the lists be written out as Values and read back. When a group named in decoded
 * data cannot be found yet, its name is stored with an "@--@" pending suffix and handed to the
 * nested GroupLoader. A daemon thread in GroupLoader retries the lookup until the group appears,
 * then swaps the suffixed entry for the real name, re-registers the ACL with ACLManager and saves.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ACLGroup implements Codable {
  
  public ACLGroup() {
  }
  
  public ACLGroup(String name) {
    this.name = name;
  }
  
  /**
   * addGroupsToList itself returns at once on a null array, so a null aGroup or dGroup leaves that
   * list empty.
   */
  public ACLGroup(String name, Group[] aGroup, Group[] dGroup) {
    this(name);
    if (allow != null) addGroupsToList(aGroup, allow);
    if (deny != null) addGroupsToList(dGroup, deny);
  }
  
  @SuppressWarnings({ "cast", "unchecked", "rawtypes" })
  void addGroupsToList(Group[] list, ArrayList allowDenyList) {
    if (list == null) return;
    Vector did = new Vector();
    for (Group g:list) {
      if (g.getSource() == 1) {
        allowDenyList.add(g.getSourceName());
      } else {
        // non-local groups are appended after the local ones
        did.add(g.getSourceName());
      }
    }
    if (did.size() > 0) allowDenyList.addAll(did);
  }
  
  String name;
  ArrayList<String> allow = new ArrayList<String>();
  ArrayList<String> deny = new ArrayList<String>();
  
  /**
   * These three keys are the only ones getValue and setValue recognise; any other key yields null
   * or is ignored.
   */
  String[] valueKeys = {"name","allow", "deny"};
  public String[] getValueKeys() { return valueKeys; }
  public Object getValue(String vn) {
    if (vn.equals("name")) return name;
    else if (vn.equals("allow")) return convertToString(allow);
    else if (vn.equals("deny")) return convertToString(deny);
    else return null;
  }
  public void setValue(String vn, Object value) {
    if (vn.equals("name")) name = (String)value;
    else if (vn.equals("allow")) allow = convertToGroup((Values)value);
    else if (vn.equals("deny")) deny = convertToGroup((Values)value);
  }

  /**
   * Only the keys of the returned Values carry information, since each group name is stored as
   * both key and value; convertToGroup reads the keys back.
   */
  Values convertToString(ArrayList<String> list) {
    Values nv = new Values();
    for (String group:list) {
      nv.put(group, group);
    }
    return nv;
  }
  
  @SuppressWarnings({"cast", "unchecked"})
  ArrayList<String> convertToGroup(Values v) {
    ArrayList<String> nv = new ArrayList<String>();
    Vector did = new Vector();
    Enumeration e = v.keys();
    while(e.hasMoreElements()) {
      String o = (String)e.nextElement();
      o = ACLGroup.cleanGroupName(o);
      Group g = null;
      //load the group, now!
      g = UserManager.getGroup(o);
      if (g == null) {
        //do this later
        final ArrayList<String> nv2 = nv;
        // The callback runs later on the loader thread and changes this list after it has become
        // allow or deny, so it locks the same monitor as the synchronized mutators and matches.
        GroupLoader.getInstance().loadGroupWhenAvailable(o, new PostGroupLoadingCallback() {
          public void execute(Group group) {
            if (group != null) {
              String groupName = group.getSourceName();
              boolean replaced;
              synchronized (ACLGroup.this) {
                // Only a list still holding the pending marker is changed, so a marker removed in
                // the meantime with remove or removeAllow is not brought back as a real name.
                replaced = nv2.remove(groupName + "@--@");
                if (replaced) {
                  //add the loaded group to our list
                  nv2.add(groupName);
                }
              }
              if (replaced) {
                // Re-registering hands ACLManager the updated entry; this runs outside the lock to
                // avoid holding this object's monitor during that call.
                ACLManager.addGroup(ACLGroup.this);
              }
            }
          }
        });
        // mark the group as pending until it can be loaded
        did.add(o + "@--@");
      } else {
        if (g.getSource() == 1) {
          nv.add(g.getSourceName());
        } else {
          did.add(g.getSourceName());
        }
      }
    }
    if (did.size() > 0) nv.addAll(did);
    return nv;
  }
  
  public String getName() { return name; }

  public synchronized void addAllow(Group ug) {
    allow.add(ug.getSourceName());
  }

  public synchronized void removeAllow(String groupname) {
    allow.remove(groupname);
  }

  public synchronized void addDeny(Group ug) {
    deny.add(ug.getSourceName());
  }

  public synchronized void removeDeny(String groupname) {
    deny.remove(groupname);
  }

  public boolean allows(Group g) {
    return allow.contains(g.getSourceName());
  }

  public boolean denies(Group g) {
    return deny.contains(g.getSourceName());
  }

  /**
   * With defAccess false, a user needs an allow match and no deny match. With defAccess true,
   * access is granted unless a deny entry matches, and even then an allow match overrides it; a
   * user in both lists is refused in the first mode but admitted in the second.
   */
  public boolean allow(User u, boolean defAccess) {
    boolean isAllowed = false;
    boolean isDenied = false;
    boolean doWeAllow = false;
    if (!defAccess) {
      isAllowed = matches(u, allow);
      isDenied = matches(u, deny);
      if (isAllowed && !isDenied) {
        doWeAllow = true;
      }
    } else {
      isDenied = matches(u, deny);
      if (!isDenied) {
        doWeAllow = true;
      } else { // look for allow entry
        isAllowed = matches(u, allow);
        if (isAllowed) {
          doWeAllow = true;
        }
      }
    }
    return doWeAllow;
  }
  
  public Enumeration<String> getAllowList() {
    return new IteratorEnumerator(allow.iterator());
  }

  public Enumeration<String> getDenyList() {
    return new IteratorEnumerator(deny.iterator());
  }

  private static final class IteratorEnumerator implements Enumeration {
    Iterator iter = null;
    
    public IteratorEnumerator(Iterator iter) {
      this.iter = iter;
    }
    
    public boolean hasMoreElements() {
      return iter.hasNext();
    }

    public Object nextElement() {
      return iter.next();
    }
  }
  
  //look for the presence of any of the list
  synchronized boolean matches(User u, ArrayList<String> list) {
    boolean matches = false;
    if (list.size()>0) {
      //look for 'Everybody'
      if (list.contains(UserManager.getGroup("local/Everybody").getSourceName())) matches = true;
      for (String grpName:list) {
        if (matches)  return matches;
        Group grp = UserManager.getGroup(grpName);
        if (grp != null) matches = u.hasMember(grp);
      }
    }
    return matches;
  }

  public String toString() {
    String s = name.toString();
    Iterator allowIter = allow.iterator();
    s += " (";
    while (allowIter.hasNext()) {
      s += " +" + allowIter.next().toString();
    }
    s += " )";
    Iterator denyIter = deny.iterator();
    s += " (";
    while (denyIter.hasNext()) {
      s += " -" + denyIter.next().toString();
    }
    s += " )";
    
    return s;
  }
  
  public static int WM = 1;
  public static int NIS = WM+1;
  public static int LDAP = NIS+1;
  int source = WM;
  
  public int getSource() {
    return source;
  }
  
  public void setSource(int src) {
    // Out-of-range values fall back to WM; setSource(2) keeps NIS, while setSource(0) or
    // setSource(7) both store WM (1).
    source = (src>=WM && src<=LDAP)?src:WM;
  }
  
  /**
   * Cuts at the first "@--@" once the name ends with it, so "sales@--@" becomes "sales"; null or
   * unmarked names pass through unchanged.
   */
  public static String cleanGroupName(String groupName) {
    if (groupName != null && groupName.endsWith("@--@")) {
      return groupName.substring(0,groupName.indexOf("@--@"));
    }
    return groupName;
  }
  
  /**
   * Removes an Access group. Tries to remove the element from the allow and deny lists and
   * returns the number of lists it was removed from (0 if it was in neither).
   */
  public synchronized int remove(String userGroupName) {
    int count = 0;
    if (allow.remove(userGroupName)) count++;
    if (deny.remove(userGroupName)) count++;
    return count;
  }

  /**
   * Called back with a group once it has been loaded.
   */
  interface PostGroupLoadingCallback {
    //called back
    public void execute(Group group);
  }

  /**
   * Queues groups that are not yet available and periodically retries loading them,
   * invoking the registered callbacks once a group is found.
   */
  private static class GroupLoader {
    private static Object lock = new Object();
    private static int scanInterval = Config.getPositiveIntProperty(10*1000,
        "watt.server.acl.groupScanInterval");
    private static GroupLoader gLoader = new GroupLoader(scanInterval);
    /** Each group has a list of call backs associated with it */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static ConcurrentHashMap<String, ArrayList<PostGroupLoadingCallback>> gMap = new ConcurrentHashMap(); 

    private GroupLoader(int scanInterval) {
      GroupLoader.scanInterval = scanInterval;
      Thread watchDog = new Thread(new GroupLoadingTask());
      watchDog.setDaemon(true);
      watchDog.start();
    }

    private static GroupLoader getInstance() { return gLoader; }

    /**
     * Several ACLs waiting on one group share a single map entry, and each callback is appended to
     * it. The notify wakes the loader thread if it was waiting on an empty map.
     */
    public void loadGroupWhenAvailable(String groupname, PostGroupLoadingCallback callback) {
      if (callback == null || groupname == null) return;
      synchronized (lock) {
        if (gMap.containsKey(groupname)) {
          gMap.get(groupname).add(callback);
        } else {
          @SuppressWarnings({ "unchecked", "rawtypes" })
          ArrayList<PostGroupLoadingCallback> list = new ArrayList();
          list.add(callback);
          gMap.put(groupname, list);
        }
        lock.notify();
      }
    }
    
    private class GroupLoadingTask implements Runnable {
      
      public void run() {
        // Each pass waits while nothing is pending, then sleeps one scan interval (10000 ms unless
        // the watt.server.acl.groupScanInterval property is set). It also tries JNDI
        // initialisation first, unless system tasks are disabled, before retrying every pending
        // name.
        while (true) {
          synchronized (lock) {
            if (gMap.size() == 0) {
              try {
                lock.wait();
              } catch (InterruptedException e) {
              }
            }
          }
          try {
            Thread.sleep(scanInterval);
          } catch (InterruptedException e) {}

          // skip JNDI init while system tasks are disabled
          if (!QuiesceModeManager.getInstance().isSystemTasksDisabled()) {
            if (!UserManager.isJndiInitialized()) {
              UserManager.jndiInit();
            }
          }
          Iterator<String> ite = gMap.keySet().iterator();
          boolean stateChanged = false;
          while (ite.hasNext()) {
            String groupName = ite.next();
            Group group = UserManager.getGroup(groupName);
            if (group == null) {
              Object[] arg = new Object[]{groupName};
              JournalLogger.logDebugPlus(1, 11, 24, arg);
            } else {
              // The entry is dropped before its callbacks run, so no callback can join it afterwards.
              ArrayList<PostGroupLoadingCallback> targets;
              synchronized (lock) {
                // Removing under the same lock used by loadGroupWhenAvailable means a callback
                // registered for this name from now on starts a fresh entry for the next pass.
                targets = gMap.remove(groupName);
              }
              Iterator<PostGroupLoadingCallback> callbacks = targets.iterator();
              while (callbacks.hasNext()) {
                callbacks.next().execute(group);
                stateChanged = true;
              }
            }
          }
          // The ACLs are saved at most once per pass, and only when at least one callback ran.
          if (stateChanged) {
            try {
              ACLManager.save();
            } catch (IOException e) {
            }
          }
        }
      }
    }
  }
}
