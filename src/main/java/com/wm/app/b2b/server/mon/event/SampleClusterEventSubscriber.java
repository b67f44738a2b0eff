package com.wm.app.b2b.server.mon.event;

/**
 * NAME
 *   SampleClusterEventSubscriber
 *
 * DESCRIPTION
 * <p>
 *   This demo illustrates processing of the Cluster Event
 * </p>
 */
public class SampleClusterEventSubscriber implements ISEventSubscriber {
  
  /**
   * Used for book keeping as to the number of time this subscriber was
   * invoked.
   */
  int gHits = 0;
  
  /**
   * Determines the type of cluster event we are processing. 
   * @see ISEventSubscriber#processEvent(ISEvent)
   */
   public void processEvent(ISEvent ise) {
    try{
      // A non-cluster event causes ClassCastException here, which is caught below and printed;
      // gHits is not incremented in that case.
      ISClusterEvent ice = (ISClusterEvent)ise;
      if(ice.isCreated()){
        System.out.println("*** Cluster was created, this server was the first to join");
      } else if (ice.isJoined()){
        System.out.println("*** This server just joined a cluster");
      } else if (ice.hasJoined() != null){
        System.out.println("*** Server " + ice.hasJoined() + " has joined the cluster");
      } else if (ice.hasLeft() != null){
        System.out.println("*** Server " + ice.hasLeft() + " has left the cluster");
      } else if (ice.isFailed()){
        System.out.println("*** The cluster is now not operational");
      } else {
          System.out.println("*** Unknown IS Cluster Event: " + ice.gMajor + "." + ice.gMinor + ": " + ice.getName() + ": " + ice.getEventCode());
      }
      // Counted only when processing finishes without an exception.
      gHits++;
    } catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Used to allow users to display number of times this callback has been invoked
   * @return int representing the number of times the callback has been invoked
   */
  public int getHits() {
    return gHits;
  }
  
}
