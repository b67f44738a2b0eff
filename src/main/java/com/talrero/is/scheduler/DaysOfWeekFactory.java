package com.talrero.is.scheduler;

import com.zallador.is.scheduler.DaysOfWeekSchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generates Day of Week bit masks from DaysOfWeek schedules and vice-versa 
 */
public class DaysOfWeekFactory extends FieldFactory {
	
	/**
	 * Creates a day of week bit mask from a sched
	 * @param sched Day of week sched
	 * @return Day of week bit mask
	 */
	public static int createMask( DaysOfWeekSchedule sched) {
		// Sunday 7 is mapped to bit 0 inside createList.
		Integer[] nums = DaysOfWeekFactory.createList(sched);
		return DaysOfWeekFactory.toIntMask(nums);
	}
	
	/**
	 * Generate a day of week sched from a day of week bit mask. Sunday is expected to be 0 (for IS) or 7 for
	 * the schedule factory.
	 * @param mask A bit mask for day of week
	 * @return Day of week sched
	 */
	public static DaysOfWeekSchedule createSchedule( int mask) {
		// A zero mask yields an empty list rather than all days.
		List<Integer> legacyDaysOfWeek = FieldFactory.maskToList(mask);
		List<Integer> daysOfWeek = new ArrayList<Integer>();
		// handle Sunday difference between legacy and WSDL support
		for( Integer day: legacyDaysOfWeek) {
			// Legacy Sunday 0 becomes ISO Sunday 7; for example, mask 0b11 becomes [7, 1].
			daysOfWeek.add( day.intValue() == 0 ? 7 : day.intValue()); 
		}
		return new DaysOfWeekSchedule(daysOfWeek); // this expects sunday to be 7!!
	}
	
	/**
	 * Generate an Integer array from the days of week field of a schedule. Sunday is prepresented by 0 for IS.
	 * @param sched 
	 * @return Integer array with values
	 */
	public static Integer[] createList(DaysOfWeekSchedule sched) {
		List<Integer> daysOfWeek = sched.asList(); // 7 has sunday (ISO format)
		List<Integer> legacyDaysOfWeek = new ArrayList<Integer>();
		for( Integer day: daysOfWeek) {
			// Schedule Sunday 7 becomes 0, because bit 7 lies outside the legacy 0-6 range.
			legacyDaysOfWeek.add( day.intValue() == 7 ? 0 : day.intValue());  // Change schedule representation to legacy
		}
		// Sorting puts Sunday 0 first, so a template lists it in legacy order.
		Collections.sort(legacyDaysOfWeek);
		return FieldFactory.ary(legacyDaysOfWeek);
	}
	
	/**
	 * No instantiation because class is static
	 */
	private DaysOfWeekFactory() {
		super();
	}
}
