package com.talrero.is.scheduler;

import com.zallador.is.scheduler.HoursSchedule;

/**
 * Generates hours bit masks from hours schedules and vice-versa
 * 
 * 
 */
public class HoursFactory extends FieldFactory {
	
	/**
	 * Generates an hours bit mask from an hours schedule
	 * @param sched Hours schedule
	 * @return Hours bit mask
	 */
	public static int createMask( HoursSchedule sched) {
		Integer[] nums = HoursFactory.createList(sched);
		return HoursFactory.toIntMask(nums);
	}

	/**
	 * Generates an hours schedule from an hours bit mask
	 * @param mask  A bit mask for hours.
	 * @return Hours schedule
	 */
	public static HoursSchedule createSchedule( int mask) {
		// Hours are zero-based in both forms, so the bits map directly.
		return new HoursSchedule(HoursFactory.maskToList(mask)); // no offset
	}
	
	/**
	 * Generate an Integer array from the hours field of a schedule
	 * @param sched 
	 * @return Integer array with values
	 */
	public static Integer[] createList(HoursSchedule sched) {
		// Hours 0-23 fit within an int mask.
		return FieldFactory.createList(sched,0); // This applies an offset of 0, which is a no op
	}
	
	private HoursFactory() {
		super();
	}
}
