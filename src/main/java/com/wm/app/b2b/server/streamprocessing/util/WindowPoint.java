package com.wm.app.b2b.server.streamprocessing.util;

import java.time.LocalTime;
import java.time.temporal.ChronoField;

/**
 * A simple container to store time and Marker (start /end)
 *
 */
public class WindowPoint implements Comparable<WindowPoint>
{
  int    _timeOfDayInMillisecs;
  TimeBasedWindowUtil.Marker _marker;

  public WindowPoint(int millisecsSince0, TimeBasedWindowUtil.Marker marker)
  {
    this._timeOfDayInMillisecs = millisecsSince0;
    this._marker = marker;
  }

  /** the time of day in milliseconds. */
  public int getTimeInMs()
  {
    return _timeOfDayInMillisecs;
  }

  /** convert our 24 hr .ssss time into a LocalTime. */
  public LocalTime getTime()
  {
    int timeOfDayMs = _timeOfDayInMillisecs;
    // 86,400,000 ms is not a valid MILLI_OF_DAY value, so the end of day is mapped to 00:00.
    if (timeOfDayMs == 86400000)
    {
      timeOfDayMs = 0;
    }
    return LocalTime.MIN.with(ChronoField.MILLI_OF_DAY, timeOfDayMs);
  }

  public TimeBasedWindowUtil.Marker getMarker()
  {
    return _marker;
  }

  /**
   * we want our times to match so don't use the marker for the search
   */
  @Override
  public int compareTo(WindowPoint o)
  {
    // Points are ordered by time only; the marker plays no part in ordering or in equality within
    // a TreeSet.
    if (this._timeOfDayInMillisecs > o._timeOfDayInMillisecs)
      return 1;

    if (this._timeOfDayInMillisecs < o._timeOfDayInMillisecs)
      return -1;

    return 0;
  }
}
