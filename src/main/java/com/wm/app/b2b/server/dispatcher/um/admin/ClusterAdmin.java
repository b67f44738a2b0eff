/*
 * Joins two or more realm servers, given by URL, into one named cluster and then opens up the
 * first realm's access list. The constructor checks its inputs and opens one realm node per URL.
 * createCluster builds the cluster from those nodes and then grants full privileges to the
 * "Everyone" entry, and shutdown closes the nodes. Callers construct, call createCluster, then
 * shutdown, as main does with three local URLs.
 */
package com.wm.app.b2b.server.dispatcher.um.admin;

import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

public class ClusterAdmin
{
   private String[] _realmList;
   private String _clusterName;
   /**
    * Parallel to _realmList: element i is the node opened for URL i, and element 0 is where the
    * access entry changes.
    */
   private nRealmNode[] realmNodes;
    /**
     * Comma-joined URLs, e.g. {"a","b","c"} gives "a,b,c".
     */
    private String realmString;

   public ClusterAdmin(String clusterName, String[] realmList) throws Exception
   {
      if (clusterName == null)
         clusterName = "ISUMCluster";

      if (realmList == null)
         throw new Exception("missing required parameter: realm list");

      // A one-URL list fails here before any connection is opened.
      if(realmList.length<2)
         throw new Exception("realm list must contain at least two URLs");

      this._clusterName = clusterName;
      this._realmList = realmList;
      init();
   }

   private void init() throws Exception
   {
       realmNodes = new nRealmNode[_realmList.length];
       int i = 0;
       try
       {
           for (i = 0; i < _realmList.length; i++)
           {
               realmNodes[i] = new nRealmNode(new nSessionAttributes(_realmList[i]));
           }
           realmString = _realmList[0];
           for(int j = 1; j<_realmList.length; j++)
           {
               realmString = realmString + ","+_realmList[j];
           }
       }
       catch (Exception e)
       {
          throw e;
       }
   }

   public void shutdown()
   {
       if(realmNodes != null)
           for(int i = 0; i<realmNodes.length; i++)
            realmNodes[i].close();
   }

   public void createCluster() throws Exception
   {
       create();
       setFullPermissionsOnRealm();
   }

   private void create() throws Exception
   {
       nClusterMemberConfiguration[] config = new nClusterMemberConfiguration[realmNodes.length];
       for (int i = 0; i < realmNodes.length; i++)
       {
           // Every opened node becomes a member, each built with the same true flag.
           config[i] = new nClusterMemberConfiguration(realmNodes[i], true);
       }
       nClusterNode.create(_clusterName, config);
   }

   private void setFullPermissionsOnRealm() throws Exception
   {
       // Only the first realm's "Everyone" entry changes, and only after create has returned
       // without throwing.
       nRealmACLEntry entry = (nRealmACLEntry)realmNodes[0].getACLs().find("Everyone");
       entry.setFullPrivileges(true);
       realmNodes[0].modACLEntry(entry);
   }

   public static void main(String[] args) throws Exception
   {
       String cname = "testCluster";
       String [] rlist = {"nsp://localhost:9000", "nsp://localhost:9002", "nsp://localhost:9003"};

       ClusterAdmin ca = null;
       try
       {
           ca = new ClusterAdmin(cname, rlist);
           ca.createCluster();
       }
       finally
       {
           // Nodes are closed even when createCluster threw.
           if(ca != null)
               ca.shutdown();
       }
       System.exit(0);
   }
}
