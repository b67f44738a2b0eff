package com.talrero.is.scheduler;

import com.zallador.is.scheduler.MinutesSchedule;

/**
 * Generates minutes bit masks from minutes schedules and vice-versa
 * 
 * 
 */
public class MinutesFactory extends FieldFactory {
	
	/**
	 * Generates a minutes bit mask from a minutes schedule
	 * @param sched Minutes schedule
	 * @return Minutes bit mask
	 */
	public static long createMask( MinutesSchedule sched) {
		Integer[] nums = MinutesFactory.createList(sched);
		// Uses a long mask because minutes run up to bit 59.
		return MinutesFactory.toLongMask(nums);
	}
	
	/**
	 * Generates a minutes schedule from a minutes bit mask
	 * @param mask  A bit mask for minutes
	 * @return Minutes schedule
	 */
	public static MinutesSchedule createSchedule( long mask) {
		// A zero mask gives an empty minute list.
		return new MinutesSchedule(FieldFactory.maskToList(mask));
	}
	
	/**
	 * Generate an Integer array from the minutes field of a schedule
	 * @param sched 
	 * @return Integer array with values
	 */
	public static Integer[] createList(MinutesSchedule sched) {
		return FieldFactory.createList(sched,0); // This applies an offset of 0, which is a no op
	}
	
	private MinutesFactory() {
		super();
	}
}
