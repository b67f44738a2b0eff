package com.talrero.is.scheduler;

import com.zallador.is.scheduler.DaysOfMonthSchedule;

import java.util.List;

/**
 * Generates Day of Month bit masks from DaysOfMonth schedules and vice-versa
 * 
 * 
 */
public class DaysOfMonthFactory extends FieldFactory { 
	
	/** Offset between the zero-based legacy day of month bit and the schedule's day of month */
	private static int DAYS_OF_MONTHS_OFFSET = 1;
	
	/**
	 * Generates a day of month bit mask from a day of month sched. 
	 * @param sched Day of month sched
	 * @return Day of month bit mask
	 */
	public static int createMask( DaysOfMonthSchedule sched) {
		// Schedule days are one-based and the mask is zero-based, so day 1 becomes bit 0.
		Integer[] nums = DaysOfMonthFactory.createList(sched);
		return DaysOfMonthFactory.toIntMask(nums);
	}
	
	/**
	 * Generate a day of month sched from a bit mask
	 * @param mask  A bit mask for day of month
	 * @return Day of month sched
	 */
	public static DaysOfMonthSchedule createSchedule( int mask) {
		// Bit 0 becomes day 1; a zero mask yields an empty list.
		List<Integer> days = DaysOfMonthFactory.maskToList(mask, DAYS_OF_MONTHS_OFFSET);
		return new DaysOfMonthSchedule(days);
	}
	
	/**
	 * Generate an Integer array from the days of month field of a schedule
	 * @param sched 
	 * @return Integer array with values
	 */
	public static Integer[] createList(DaysOfMonthSchedule sched) {
		// For example, days [1, 15] become [0, 14] and then the mask 0x4001.
		return FieldFactory.createList(sched, -DaysOfMonthFactory.DAYS_OF_MONTHS_OFFSET);
	}

	/**
	 * No instantiation because class is static
	 */
	private DaysOfMonthFactory() {
		super();
	}
}
