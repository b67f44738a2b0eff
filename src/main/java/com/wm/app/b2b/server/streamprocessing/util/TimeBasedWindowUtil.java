package com.wm.app.b2b.server.streamprocessing.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TimeBasedWindowUtil
{
  public enum Marker
                     {
                       START, END
                     };


  /**
   * Cache of window boundary lists, keyed by span. It is a plain HashMap, so access to it in
   * getWindowBlock is synchronized on the map itself.
   */
  public static HashMap<Long, List<WindowPoint>> AllWindowOrderedLists = new HashMap<Long, List<WindowPoint>>();

  /**
   * Points cover 1 to 86,400,000 ms; midnight is shown as 86,400,000 rather than 0.
   */
  final static int                           MAXPOINT = 24 * 60 * 60 * 1000; // 86400000 ms


  public static WindowBlock getWindowBlock(long targetTimeInMillisecs, long WindowSpanInMillisecs)
  {

    Instant instant = Instant.ofEpochMilli(targetTimeInMillisecs);
    LocalTime targetTime = LocalTime.from(instant.atZone(ZoneId.of("UTC")));
    return (getWindowBlock(targetTime, WindowSpanInMillisecs));
  }


  public static WindowBlock getWindowBlock(LocalTime targetTime, long WindowSpanInMillisecs)
  {
    List<WindowPoint> windowOrderedList = null;


    synchronized (AllWindowOrderedLists)
    {
    if (!AllWindowOrderedLists.containsKey(WindowSpanInMillisecs))
    {
      // The TreeSet sorts the points by time, and compareTo ignores the marker, so a START and an
      // END at the same millisecond collapse to one point. A span of 1 ms makes each START and END
      // coincide in this way.
      Set<WindowPoint> windowSet = new TreeSet<WindowPoint>();

      int winCursor = 1;
      int counter = 0; // from 0 to...
      Marker marker = null;
      // The points alternate START and END, and each window covers span ms inclusive; for a span
      // of 100,000 ms the windows are 1..100000, 100001..200000, and so on.
      while (winCursor < MAXPOINT)
      {

        if (counter % 2 == 0)
          marker = Marker.START;
        else
          marker = Marker.END;


        WindowPoint newWinPoint = new WindowPoint(winCursor, marker);
        windowSet.add(newWinPoint);

        // move
        if (counter % 2 == 0) // on a start so extend to the end
          winCursor += (WindowSpanInMillisecs - 1);
        else
          // on a end so next will be a start
          winCursor = winCursor + 1;


        counter++;
      }

      // When the day ends in the middle of a window, it is closed at 86,400,000 so the last block
      // is shorter than the rest.
      if (marker == Marker.START)
      {
        winCursor = MAXPOINT;
        marker = Marker.END;
        WindowPoint newWinPoint = new WindowPoint(winCursor, marker);
        windowSet.add(newWinPoint);
      }

      windowOrderedList = new ArrayList<WindowPoint>(windowSet);
      AllWindowOrderedLists.put(WindowSpanInMillisecs, windowOrderedList);
    }
    else
    {
      windowOrderedList = AllWindowOrderedLists.get(WindowSpanInMillisecs);
    }
    }



    // Window points run from 1 to 86400000 ms.
    long targetTimeNanosecs = targetTime.toNanoOfDay();
    // Truncates to whole milliseconds; 12:00:00.0005 becomes 43,200,000 ms.
    int targetTimeMillisecs = (int) Math.floor(targetTimeNanosecs / (1000 * 1000));


    // Within the first millisecond after midnight, return the last block of the day.
    if (targetTimeMillisecs == 0)
    {
      // Time 0 has no point of its own, so it belongs to the block that ends at 86,400,000, the
      // last pair in the list.
      WindowBlock lastBlock = new WindowBlock(windowOrderedList.get(windowOrderedList.size() - 2).getTime(), windowOrderedList.get(windowOrderedList.size() - 1).getTime());
      return lastBlock;
    }

    // now find the block
    int closestPoint = windowSearch(windowOrderedList, 0, windowOrderedList.size() - 1, targetTimeMillisecs);
    // When the target is before the first point, the search returns -1, so it is clamped to index
    // 0.
    if (closestPoint < 0)
      closestPoint = 0;

    WindowPoint closestWindowStart = windowOrderedList.get(closestPoint);

    // Landing on an END means the target is that exact end or lies after it, so the block starts
    // at the START one index earlier.
    if (closestWindowStart.getMarker() == Marker.END)
    {
      // we landed in the gap between windows, go down one.
      closestPoint--;
      closestWindowStart = windowOrderedList.get(closestPoint);
    }

    // Each START is always followed by its END, so closestPoint + 1 stays within the list.
    WindowPoint closestWindowEnd = windowOrderedList.get(closestPoint + 1);
    WindowBlock result = new WindowBlock(closestWindowStart.getTime(), closestWindowEnd.getTime());

    return result;
  }


  /**
   * Returns position of closest window start OR overlapping window start.
   *
   * @param windowOrderedList
   *          the ordered window list to search
   * @param leftBound
   *          lowerbound for search
   * @param rightBound
   *          upperbound for search
   * @param targetTimeMillisecs
   *          the time we are looking for
   * @return index of the matching point, or of the closest point before it
   */
  private static int windowSearch(List<WindowPoint> windowOrderedList, int leftBound, int rightBound, int targetTimeMillisecs)
  {

    // When the bounds cross, rightBound is the index of the largest point below the target, or -1
    // when every point is above it.
    if (rightBound >= leftBound)
    {
      int mid = leftBound + (rightBound - leftBound) / 2;
      int midValue = windowOrderedList.get(mid).getTimeInMs();

      // If the element is present at the middle
      if (midValue == targetTimeMillisecs)
        return mid;

      // If element is smaller than mid, then it can only be present in left subarray
      if (midValue > targetTimeMillisecs)
        return windowSearch(windowOrderedList, leftBound, mid - 1, targetTimeMillisecs);

      // Else the element can only be present in right subarray
      return windowSearch(windowOrderedList, mid + 1, rightBound, targetTimeMillisecs);
    }

    // We reach here when element is not present in array
    return rightBound;
  }

  public static void main(String[] args)
  {
    if (args.length < 2)
    {
      System.err.println("Need 2 args.");
      return;
    }

    LocalTime targetTime = null;
    // Default span of 100,000 ms, used when args[1] is not a valid int.
    int span = 100000; // 100 seconds

    if ("now".equals(args[0]))
    {
      targetTime = LocalDateTime.now().toLocalTime();
    }
    else
    {
      targetTime = LocalDateTime.now().toLocalTime();
    }

    try
    {
      span = Integer.parseInt(args[1]);
    }
    catch (Exception e)
    {
      System.err.println("Invalid span value");
    }

    // Repeated calls run against the cached list after the first call builds it; the elapsed time
    // is measured but never printed.
    for (int i = 0; i < 10; i++)
    {
      long start = System.nanoTime();
      getWindowBlock(targetTime, span);
      long elapsed = System.nanoTime() - start;
    }
  }
}
