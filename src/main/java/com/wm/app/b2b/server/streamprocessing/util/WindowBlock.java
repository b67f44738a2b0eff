package com.wm.app.b2b.server.streamprocessing.util;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

/**
 * Start and end times of one window; both are inclusive to the millisecond. Equality and hash come
 * from the text key.
 */
public class WindowBlock
{
  LocalTime _startTime;
  LocalTime _endTime;

  public WindowBlock(LocalTime startTime, LocalTime endTime)
  {
    this._startTime = startTime;
    this._endTime = endTime;
  }

  public LocalTime getStartTime()
  {
    return _startTime;
  }

  public LocalTime getEndTime()
  {
    return _endTime;
  }

  /** converts block to a printable key */
  public String toString()
  {
    // For example, 00:00:00.001 and 00:01:40 give "00-00-00-001__00-01-40" once ':' and '.' are
    // replaced, which makes the key safe for use as a name.
    String result = _startTime.toString() + "__" + _endTime.toString();

    result = result.replaceAll(":", "-");// NOSONAR: it already is a string, so Sonar is not correct
    result = result.replaceAll("\\.", "-");// NOSONAR: it already is a string, so Sonar is not correct
    return result;
  }

  /** get the PREVIOUS timeblock */
  public WindowBlock getPreviousWindowblock()
  {
    // We don't know the length of the Warpspan that we are querying.
    // So lets find out
    Long span = _startTime.until(_endTime, ChronoUnit.MILLIS);
    if (span < 0)
    {
      span += TimeUnit.DAYS.toMillis(1);
    }

    // OK. So let's find an approximate point in the previous window block instead of guessing
    // by calculating the point 1/2 a timeblock span before our start point
    LocalTime aPointInPreviousBlock = _startTime.minusNanos(TimeUnit.MILLISECONDS.toNanos(span / 2));

    // The span between start and end is one ms short of the full window length, because both ends
    // are inclusive. The point chosen is half that span before the start, so the lookup lands in
    // the previous window when windows are evenly spaced.
    WindowBlock previousWindowBlock = TimeBasedWindowUtil.getWindowBlock(aPointInPreviousBlock, span.intValue());

    return previousWindowBlock;
  }

  public boolean contains(long eventTimeStampMillisecs)
  {
    Instant instant = Instant.ofEpochMilli(eventTimeStampMillisecs);
    LocalTime eventTime = LocalTime.from(instant.atZone(ZoneId.of("UTC")));

    // The block includes start through end plus 999,999 ns, so any event within the end
    // millisecond counts as inside. An end block at midnight shows 00:00, so such a block wraps
    // past midnight and is checked as start onwards or up to the end millisecond.
    boolean result = (eventTime.isAfter(_startTime.minusNanos(1)) && eventTime.isBefore(_endTime.plusNanos(999999))) || (eventTime.equals(_startTime)) || (eventTime.equals(_endTime.plusNanos(999999))); // make it really close, including the millisecond in char
    if (_endTime.isBefore(_startTime))
    {
      result = !eventTime.isBefore(_startTime) || !eventTime.isAfter(_endTime.plusNanos(999999));
    }

    return result;
  }

  @Override
  public int hashCode()
  {
    // Consistent with equals, since both come from toString().
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    WindowBlock other = (WindowBlock) obj;

    if (toString().equals(other.toString()))
      return true;
    return false;
  }


}
