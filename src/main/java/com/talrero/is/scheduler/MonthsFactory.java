package com.talrero.is.scheduler;

import com.zallador.is.scheduler.MonthsSchedule;

import java.util.List;

/**
 * Generates months bit masks from months schedules and vice-versa 
 * 
 * 
 */
public class MonthsFactory extends FieldFactory {

	/** Offset between the zero-based legacy month bit and the schedule's month */
	private static int MONTHS_OFFSET = 1; // months num is 1-12 (enumerated)
	
	/**
	 * Creates a month bit mask from a month sched
	 * @param sched Month sched
	 * @return Month bit mask
	 */
	public static int createMask( MonthsSchedule sched) {
		Integer[] nums = MonthsFactory.createList(sched);
		return MonthsFactory.toIntMask(nums);
	}
	
	/**
	 * Generate a months sched from a month bit mask
	 * @param mask  A bit mask for month
	 * @return month sched
	 */
	public static MonthsSchedule createSchedule( int mask) {
		// Bit 0 becomes month 1 (January).
		List<Integer> months = FieldFactory.maskToList(mask, MonthsFactory.MONTHS_OFFSET);
		return new MonthsSchedule(months);
	}
	
	/**
	 * Generate an Integer array from the months field of a schedule
	 * @param sched 
	 * @return Integer array with values
	 */
	public static Integer[] createList(MonthsSchedule sched) {
		// For example, months [1, 12] become bits 0 and 11, which gives the mask 0x801.
		return FieldFactory.createList(sched, -MonthsFactory.MONTHS_OFFSET);
	}

	/**
	 * No instantiation because class is static
	 */
	private MonthsFactory() {
		super();
	}
}
