package com.wm.app.b2b.server.ldap;

import com.wm.util.JournalLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/** Here is a sample Generic PCache.
 * 
 * Specific policies (LFU,MRU,FIFO,LIFO,etc.) need to specialize
 * the newPNode() and policy{Put,Access,Remove}() methods
 */
public abstract class PCache {

  /* Functional Information */
  protected HashMap        gMap;                  // Use java.util.HashMap and not java.util.HashTable
  private   Sweeper        gSweeper;



  /* Statistics */
  protected int            gHits         =  0;
  protected int            gMisses       =  0;
  protected int            gReplacements =  0;
  protected int            gExpirations  =  0;
  /**
   * Starts at 1, like gPuts and gDels, so the averages in toString never divide by zero. An idle
   * cache therefore reports one get that never happened.
   */
  protected int            gGets         =  1;
  protected long           gGetTime      =  0;
  protected int            gPuts         =  1;
  protected long           gPutTime      =  0;
  protected int            gDels         =  1;
  protected long           gDelTime      =  0;
    
  /** Instantiate a PCache
   access policies include Least Frequstly Used (LFU), Most Recently Used (MRU), etc..
   @param max_entries max number of entries in the cache.
   @param default_ttl time to live in milliseconds. entries older than this are removed. 0 means never timeout
  */
  protected PCache(int max_entries, long default_ttl) throws IllegalArgumentException
  {
    if(max_entries < 0) throw new IllegalArgumentException();

    // The map is sized at one more than the limit. A capacity of 0 still gives an initial size of
    // 1.
    gMap = new HashMap(max_entries+1);
    
    // With a TTL of 0 or less no sweeper thread exists, and entries never expire until setTTL
    // gives a positive value.
    if(default_ttl > 0) {
      gSweeper = new Sweeper(this,default_ttl);
      gSweeper.start();
    }
  }

  /** set the maximum number of entries the cache will hold */
  public abstract void setCapacity(int max_entries);
  public abstract int  getCapacity();

  
  /* TTL support */
  public void   setTTL(long ttl) { 
  	// Locks the cache, not gMap, so two callers cannot both see a null sweeper and each start a
  	// thread.
  	synchronized(this) {
      // Once a sweeper exists it is reused, even for a TTL of 0 or less, which only pauses it.
      if(gSweeper!=null) gSweeper.setTTL(ttl);
      else if (ttl > 0) {
        gSweeper = new Sweeper(this,ttl);
        gSweeper.start();
      }
    }
  }
  public long   getTTL() { 
    synchronized(this) {
      if(gSweeper==null) return 0;
      else               return gSweeper.getTTL();
    }
  }
    
    
    
  /** Policy specific methods
   * these methods are invoked while the gMap is locked
   *
  */
  /** newPNode should return a new PNode or a subclass to store the object. This sets up
      the policy information to track the frequency, priority, or access time.
   */
  protected abstract PNode newPNode(String key, Object o);
  /** define a method that is called when something is put in the cache
      @param newp PNode that was stored in the cache
      @param isnew if this is a new PNode (false for replacing items)
   */
  protected abstract void  policyPut(PNode newp, boolean isnew);
  /** define a method that is called when when somthing is retrieved from the cache 
      @param newp PNode that was retrieved
   */
  protected abstract void  policyAccess(PNode newp);
  /** define a method that is called when when somthing is removed in the cache 
      @param sweeper Pnode to be removed from the policy.
   */
  protected abstract void  policyRemove(PNode sweeper);
    
    

  /***  General Cache Methods ***/
    
  /** associate the storage location <b>o</b> with string name <b>key</b> in the cache 
      @param key name of object
      @param o Storage location of object */
  public void put(String key, Object o) 
  {
    if(key == null) return;
    long start = System.currentTimeMillis();
        
    synchronized(gMap) {
      PNode newp = newPNode(key, o);
        
      // A put on an existing key replaces its node and resets lastAccess. The policy is told
      // whether the key is new.
      Object rt =  gMap.put(key, newp);
      /* call the policy handler */
      policyPut(newp,(rt == null));
        
      // Replacing an existing key does not count as a put. Only new keys are counted.
      if(rt == null) {
        gPuts++;
      }
      gPutTime += System.currentTimeMillis() - start;
    }
  }
    
  /**
   * get the Storage Location for an object
   * @param key name of object 
   * @return location of object
   */
  public Object get(String key) 
  {
    if(key == null) return null;
    long start = System.currentTimeMillis();
    try {
      synchronized(gMap) {
        PNode p = (PNode)gMap.get(key);
        if(p == null) {
          gMisses++;
          return null;
        }
        gHits++;
        // Each hit renews the entry's age, so the sweeper measures idle time rather than time
        // since the put.
        p.lastAccess = System.currentTimeMillis();
        /* call the policy handler*/
        policyAccess(p);

        return p.data;
      }
    } finally {
      // Runs on both hits and misses, so gGets counts every lookup with a non-null key.
      gGets++;
      gGetTime += System.currentTimeMillis() - start;
    }
  }

    
  /**
   *  remove an object from cache
   * @param key name of object
   * @return location of removed object
   */
  public Object remove(String key) 
  {
    if(key == null) return null;
    long start = System.currentTimeMillis();
    try {
      synchronized(gMap) {
        PNode p = (PNode)this.gMap.get(key);
        if (p==null) return null;
        Object o = p.data;
        // The node is removed under its stored name, which matches the lookup key because put
        // stores it under that key.
        this.gMap.remove(p.name);
        /* call the policy handler*/
        this.policyRemove(p);
          
        return o;
      }
    } finally {
      gDels++;
      gDelTime += System.currentTimeMillis() - start;
    }
  }
    
  /**
   * return the number of entries in the cache.
   */
  public int size() { return gMap.size(); }
    
    
  /**
   * clear the cache. simply removes everything
   */
  public void clear() {
    synchronized(gMap) {
      Iterator iter = gMap.entrySet().iterator();
      PNode p;
      while(iter.hasNext()) {
        p = (PNode)((Map.Entry)iter.next()).getValue();
        // Removes through the iterator, because gMap.remove while iterating would throw
        // ConcurrentModificationException.
        iter.remove();
        policyRemove(p);
      }
    }
  }
    
  /** Clear all entries whose lastAccess time is older than
      a given time.
      @param ttl 0 to clear all entries */
  protected void expireStaleEntries(long ttl) {
    synchronized(gMap) {
      Iterator iter = gMap.entrySet().iterator();
      PNode p;
      while(iter.hasNext()) {
        p = (PNode)((Map.Entry)iter.next()).getValue();
        // An entry expires once it has gone more than ttl milliseconds without a get. With ttl 0
        // almost every entry is removed.
        if(p.lastAccess < (System.currentTimeMillis() - ttl)) {
          gExpirations++;
          iter.remove();
          policyRemove(p);
        }
      }
    }
  }

  /**
   * Stops the sweeper thread, which keeps a reference to this cache, then empties the cache
   * through the policy.
   */
  public void finalize() {
    if(gSweeper != null) gSweeper.shutdown();
    gSweeper = null;
    this.clear();
  }
    
    
  protected static abstract class PNode implements Comparable {
    String name;
    Object data;
    long lastAccess;
    protected PNode(String s, Object o) { 
      name = s;
      data = o;
      lastAccess = System.currentTimeMillis();
    }
    public String toString() { return name; }
    /**
     * Nodes are ordered by the text of their key.
     */
    public int compareTo(Object o) { 
      return toString().compareTo(o.toString()); 
    }
  }

  /** This thread periodically iterates of the cache and removes
      entries older than a given TTL
  */
  private static final class Sweeper extends Thread {
    long      ttl;
    PCache    cache;
    boolean   gEnabled = true;

    public Sweeper(PCache cache, long ttl) {
      this.ttl = ttl;
      this.cache = cache;
      // A daemon thread so a live sweeper does not keep the JVM from exiting.
      this.setDaemon(true);
    }

    public void run(){
      while(gEnabled) {
        if(JournalLogger.isLogEnabled(2,9)) {
          JournalLogger.log(0,2,9,
                            "PCache: "+cache.toString());
        }

        try {
          long t;
          synchronized(this) {
            while(ttl <= 0) this.wait();
            
            // After shutdown the thread may still be waiting here. This check ends run once notify
            // wakes it.
            if(!gEnabled) return;

            t = ttl;
          }

          // The sleep is taken outside the monitor so setTTL and getTTL never block for a whole
          // period. A new TTL takes effect after the current sleep ends.
          this.sleep(t);
          // Reads ttl again instead of using t, so a TTL changed during the sleep is the one
          // applied to this sweep.
          cache.expireStaleEntries(ttl);
        } catch(InterruptedException ie) {
        }
      }
    }

    public void setTTL(long ttl) {
      synchronized(this) {
        this.ttl = ttl;
        this.notify(); // in case run is waiting
      }
    }
    public synchronized long getTTL() { return ttl; }
    public void shutdown() {
      synchronized(this) {
        gEnabled = false;
        this.notify(); // in case run is twiddling its thumbs
      }
							
    }
  }


  /** basic Statistics accessor */
  public String toString()
  {
    // The hit percentage adds 1 to its divisor so an unused cache shows 0% and never divides by
    // zero. For example, 3 hits and 1 miss give 100*3/5 = 60, not 75.
    return
      "Hits: "+gHits+  " ("+(100*gHits/(1+gHits+gMisses))+ "%) " + "Misses: "+gMisses+" Replacements: "+gReplacements + " Expirations: "+gExpirations + "\n"+
      " Gets: "+gGets+" Time: "+gGetTime+" avg: "+(1000*gGetTime/gGets)+"\\mu s\n"+
      " Puts: "+gPuts+" Time: "+gPutTime+" avg: "+(1000*gPutTime/gPuts)+"\\mu s\n"+
      " Dels: "+gDels+" Time: "+gDelTime+" avg: "+(1000*gDelTime/gDels)+"\\mu s\n"
      ;
  }


  /** Private class/functions for the test (main) function */
  final static class Source extends BufferedReader {
    public final static int GAUSSIAN  = 0;
    public final static int RANDOM    = 1;
    public final static int SINE      = 2;
    public final static int DECAY     = 3;
    public final static int MOD       = 4;

    int type;
    int count;
    int size;
    Random rand   = new Random();
    int i     = 0;

    public Source(int type, int count, int size) {
      // The stream given to the parent is never read, because readLine is overridden.
      super(new StringReader("fooo"));
      this.type = type;
      this.count = count;
      this.size = size;
    }

    public String readLine() {
      if(i >= count) return null;
      int x = 0;
      switch(this.type) {
      case GAUSSIAN:
        // nextGaussian can be negative, so x is made non-negative below. The % keeps it below
        // size.
        x = (int)(size*rand.nextGaussian()) % size;
        break;
      case RANDOM:
        x = (int)(size*rand.nextDouble()) % size;
        break;
      case SINE:
        x = (int)(size*Math.sin(i)) % size;
        break;
      case DECAY:
        // Unlike the other cases there is no % size. The amplitude shrinks from size toward 0 as i
        // nears count.
        x = (int)((size*(1-(double)i/count))*Math.sin(i));
        break;
      case MOD:
        x = i%size;
        break;
      }
      if(x < 0) x = -x;
      i++;
      return Integer.toString(x);
    }
  }


  public static void main(String[] args) throws Exception {

    HashMap map = new HashMap();

    PCache pc = null;
    int size  = 255;
    long timeout = 2000;
    boolean lfu  = false;
    int t = 0;
    int c = 100000;
    int z = 4000;
    
    BufferedReader br = null;
    
    for(int i=0;i<args.length;i++) {
      if(args[i].startsWith("-lfu")) lfu = true;
      else if (args[i].startsWith("-t"))    timeout = Long.parseLong(args[++i]);
      else if (args[i].startsWith("-s"))    size    = Integer.parseInt(args[++i]);
      else if (args[i].startsWith("-c"))    c = Integer.parseInt(args[++i]);
      else if (args[i].startsWith("-z"))    z = Integer.parseInt(args[++i]);
      else if (args[i].equals("-"))         br = new BufferedReader(new InputStreamReader(System.in));
      else {
        switch(args[i].charAt(0)) {
        case 'g':  t = 0; break;   // GAUSSIAN
        case 'r':  t = 1; break;   // RANDOM
        case 's':  t = 2; break;   // SINE
        case 'd':  t = 3; break;   // DECAY
        case 'm':  t = 4; break;   // MOD
        }
      }
    }
    
    if(br==null) br = new Source(t,c,z);
      
    if(lfu) {
      pc = PCacheFactory.create(1,size,timeout);
    } else {
      pc = PCacheFactory.create(0,size,timeout);
    }

    String s;
    System.out.println(pc.toString());
    long i=0;
    while((s=br.readLine()) != null) {
      map.put(s,s);
      // Puts only on a miss, so the hit rate reflects the cache policy and the key stream.
      if(pc.get(s) == null) pc.put(s,s);
      // Prints the statistics at most once every 5 seconds. Because i starts at 0, the first line
      // read triggers a print.
      if(System.currentTimeMillis() - 5000 > i) {
        System.out.println(pc.toString());
        i = System.currentTimeMillis();
      }
    }
    System.out.println(pc.toString());

    System.out.println(map.size());
    TreeSet ts = new TreeSet(map.values());
  }
}
