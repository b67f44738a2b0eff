package com.talrero.is.scheduler;

/**
 * Simulation of Schedule using bit masks, for use with the current scheduler
 * implementation:
 * 
 * minute: 0-59 hour: 0-23 dayOfMonth: 0-30 dayOfWeek: 0-6 (0=Sunday) month: 0-11
 * (0=January)
 * 
 * Bit masks are used to represent values so that -1 means all values.
 * Active/inactive bits should be treated as explained in BitMask, with the
 * exception of dayOfWeek: see DaysOfWeekFactory towards the proper use of that
 * mask.
 * 
 * 
 * @see Factory Methods in MaskScheduleFactory */
public class LegacyMask {

	/**
	 * Minutes 0-59 need more than 32 bits, so this is the only long mask.
	 */
	private final long minutesMask;

	private final int hoursMask;

	private final int daysOfMonthMask;

	private final int daysOfWeekMask;

	private final int monthsMask;

	public LegacyMask(long minutesMask, int hoursMask, int daysOfMonthMask,
			int daysOfWeekMask, int monthsMask) {
		this.minutesMask = minutesMask;
		this.hoursMask = hoursMask;
		this.daysOfMonthMask = daysOfMonthMask;
		this.daysOfWeekMask = daysOfWeekMask;
		this.monthsMask = monthsMask;
	}

	public long getMinutesMask() {
		return minutesMask;
	}

	public int getHoursMask() {
		return hoursMask;
	}

	public int getDaysOfMonthMask() {
		return daysOfMonthMask;
	}

	public int getDaysOfWeekMask() {
		return daysOfWeekMask;
	}

	public int getMonthsMask() {
		return monthsMask;
	}

	public boolean equals(Object obj) {
		boolean b = obj instanceof LegacyMask;
		if(b) {
			LegacyMask other = (LegacyMask)obj;
			// Equality is by value across all five masks, consistent with hashCode.
			b = (this.minutesMask == other.minutesMask) &&
					 (this.hoursMask == other.hoursMask) &&
					 (this.daysOfMonthMask == other.daysOfMonthMask) &&
					 (this.daysOfWeekMask == other.daysOfWeekMask) &&
					 (this.monthsMask == other.monthsMask);
		}
		return b;
		
	}

	public int hashCode() {
		int hc = 0;
		// The long minute mask is narrowed to int by the compound assignment, so its high bits are
		// dropped from the hash.
		hc += this.minutesMask;
		// Each step adds to the running total; the overflow only spreads the bits, and the result
		// stays consistent with equals.
		hc += 17 * hc +this.hoursMask;
		hc += 117 * hc+ this.daysOfMonthMask;
		hc += 31 * hc+ this.daysOfWeekMask;
		hc += 41 * hc+ this.monthsMask;
		return hc;
	}
}
