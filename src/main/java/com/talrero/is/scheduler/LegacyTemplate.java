/*
 * Holds the five schedule fields (minutes, hours, days of month, days of week and months) as
 * Integer arrays in a value object. The constructor and every getter clone non-null arrays, so no
 * caller shares the stored arrays. A null field stays null. Equality and hashing compare all five
 * arrays element by element.
 */
package com.talrero.is.scheduler;

import java.util.Arrays;

/**
 * Simulation of Schedule using Integer arrays, for use with the current
 * scheduler implementation:
 * 
 * minutes: 0-59 hours: 0-23 daysOfMonth: 0-30 daysOfWeek: 0-6 (0=Sunday)
 * months: 0-11 (0=January);
 * 
 *  @see Factory Methods in MaskScheduleFactory
 *  */
public class LegacyTemplate {

	private final Integer[] minutes;

	private final Integer[] hours;

	private final Integer[] daysOfMonth;

	private final Integer[] daysOfWeek;

	private final Integer[] months;

	public LegacyTemplate(Integer[] minutes, Integer[] hours,
			Integer[] daysOfMonth, Integer[] daysOfWeek, Integer[] months) {
		// The copy keeps later writes to the caller's array from altering this template. Null is
		// kept rather than made empty, and equals treats null and an empty array as different.
		this.minutes = (minutes == null) ? null : minutes.clone();
		this.hours = (hours == null) ? null : hours.clone();
		this.daysOfMonth = (daysOfMonth == null) ? null : daysOfMonth.clone();
		this.daysOfWeek = (daysOfWeek == null) ? null : daysOfWeek.clone();
		this.months = (months == null) ? null : months.clone();
	}

	public Integer[] getMinutes() {
		// Writing into the returned copy leaves the stored array unchanged.
		return (minutes == null) ? null : minutes.clone();
	}

	public Integer[] getHours() {
		return (hours == null) ? null : hours.clone();
	}

	public Integer[] getDaysOfMonth() {
		return (daysOfMonth == null) ? null : daysOfMonth.clone();
	}

	public Integer[] getDaysOfWeek() {
		return (daysOfWeek == null) ? null : daysOfWeek.clone();
	}

	public Integer[] getMonths() {
		return (months == null) ? null : months.clone();
	}

	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false before any cast.
		boolean b = obj instanceof LegacyTemplate;
		if(b) {
			LegacyTemplate other = (LegacyTemplate)obj;
			b = areEqual(this.minutes, other.minutes) &&
					 areEqual(this.hours, other.hours) &&
					 areEqual(this.daysOfMonth, other.daysOfMonth) &&
					 areEqual(this.daysOfWeek, other.daysOfWeek) &&
					 areEqual(this.months, other.months);
		}
		return b;
		
	}

	public int hashCode() {
		int hc = 0;
		hc += Arrays.hashCode(this.minutes);
		// Because += also adds hc, this step computes 20 * hc + h. For example, hc 2 with an hours
		// hash of 3 gives 2 + 38 + 3 = 43. Arrays.hashCode gives 0 for a null array.
		hc += 19 * hc + Arrays.hashCode(this.hours);
		hc += 31 * hc + Arrays.hashCode(this.daysOfMonth);
		hc += 117 * hc + Arrays.hashCode(this.daysOfWeek);
		hc += 11 * hc + Arrays.hashCode(this.months);
		return hc;
	}

	public String toString() {

		StringBuilder sb = new StringBuilder();
		// The fields are joined by "; " with none after the last, as in "months: [0]; ... minutes:
		// [30]".
		addField(sb, "months", months, true);
		addField(sb, "daysOfMonth", daysOfMonth, true);
		addField(sb, "daysOfWeek", daysOfWeek, true);
		addField(sb, "hours", hours, true);
		addField(sb, "minutes", minutes, false);
		
		return sb.toString();
	}
	/**
	 * Returns the same builder it was given, after appending the values in list form.
	 */
	private StringBuilder addField(StringBuilder sb, String name, Integer[] nums, boolean addSemicolon) {
		sb.append(name).append(": ").append(Arrays.asList(nums));
		if(addSemicolon) {
			sb.append("; ");
		}
		return sb;
	}
	
	private boolean areEqual(Integer[] x, Integer[] y) {
		// Compares elements in order, so the same values in a different order are unequal. Two null
		// arrays are equal.
		return Arrays.equals(x, y);
	}

}
