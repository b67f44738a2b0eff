package com.talrero.is.scheduler;

import com.zallador.is.scheduler.Schedule;

/**
 * Generates legacy scheduling data structures from current schedules and vice
 * versa
 * 
 */

public class MaskScheduleFactory {
	
	public static LegacyMask createMask( long minutesMask, int hoursMask, int daysOfMonthMask, int daysOfWeekMask, int monthsMask) {
		return new LegacyMask(minutesMask, hoursMask, daysOfMonthMask, daysOfWeekMask, monthsMask);
	}
	
	/**
	 * Generates a legacy schedule bit mask representation from current schedule structure
	 * @param schedule 
	 * @return Bit masks for each corresponding type of time unit
	 */
	public static LegacyMask createMask( Schedule schedule) {
		// Each field factory applies its own offset, such as months 1-12 mapping to bits 0-11.
		return createMask(MinutesFactory.createMask(schedule.getMinutesSchedule()),
				HoursFactory.createMask(schedule.getHoursSchedule()),
				DaysOfMonthFactory.createMask(schedule.getDaysOfMonthSchedule()),
				DaysOfWeekFactory.createMask(schedule.getDaysOfWeekSchedule()),
				MonthsFactory.createMask(schedule.getMonthsSchedule()));
	}
	
	public static LegacyMask createMask( Integer[] minutes, Integer[] hours, Integer[] daysOfMonth, Integer[] daysOfWeek, Integer[] months) {
		// The arrays hold legacy zero-based values; no offset is applied here.
		return createMask(BitMask.buildLongMask(minutes),
				BitMask.buildIntMask(hours),
				BitMask.buildIntMask(daysOfMonth),
				BitMask.buildIntMask(daysOfWeek),
				BitMask.buildIntMask(months));
	}
	
	public static LegacyMask createMask( LegacyTemplate lt) {
		return createMask(lt.getMinutes(), lt.getHours(), lt.getDaysOfMonth(), lt.getDaysOfWeek(), lt.getMonths());
	}
	
	/**
	 * Generates a schedule from a legacy mask representation
	 * @param minutesMask
	 * @param hoursMask
	 * @param daysOfMonthMask
	 * @param daysOfWeekMask
	 * @param monthsMask
	 * @return Schedule representation
	 */
	public static Schedule createSchedule(long minutesMask, int hoursMask, int daysOfMonthMask, int daysOfWeekMask, int monthsMask) {
		return createSchedule(MaskScheduleFactory.createMask(minutesMask, hoursMask, daysOfMonthMask, daysOfWeekMask, monthsMask));
	}
	
	/** 
	 * Generates a schedule from a mask 
	 * @param lm 
	 * @return Schedule 
	 */
	public static Schedule createSchedule( LegacyMask lm) {
		// A zero mask in any field becomes an empty list in that part of the schedule.
		return new Schedule(MonthsFactory.createSchedule(lm.getMonthsMask()),
				DaysOfMonthFactory.createSchedule(lm.getDaysOfMonthMask()),
				DaysOfWeekFactory.createSchedule(lm.getDaysOfWeekMask()),
				HoursFactory.createSchedule(lm.getHoursMask()),
				MinutesFactory.createSchedule(lm.getMinutesMask()));
	}
	
	public static Schedule createSchedule( Integer[] minutes, Integer[] hours, Integer[] daysOfMonth, Integer[] daysOfWeek, Integer[] months) {
		return createSchedule(MaskScheduleFactory.createMask(minutes, hours, daysOfMonth, daysOfWeek, months));
	}

	/** 
	 * Generates a schedule from a template 
	 * @param lt
	 * @return Schedule 
	 */
	public static Schedule createSchedule( LegacyTemplate lt) {
		// Converting through a mask drops duplicates and sorts the values.
		return createSchedule(MaskScheduleFactory.createMask(lt));
	}
	
	/**
	 * Generates a template from a legacy mask representation
	 * @param minutesMask
	 * @param hoursMask
	 * @param daysOfMonthMask
	 * @param daysOfWeekMask
	 * @param monthsMask
	 * @return Template representation
	 */
	public static LegacyTemplate createTemplate( long minutesMask, int hoursMask, int daysOfMonthMask, int daysOfWeekMask, int monthsMask) {
		return MaskScheduleFactory.createTemplate(MaskScheduleFactory.createMask(minutesMask, hoursMask, daysOfMonthMask, daysOfWeekMask, monthsMask));
	}
	
	public static LegacyTemplate createTemplate( Schedule schedule) {
		// The result holds legacy values; for example, schedule month 1 becomes 0 and Sunday 7
		// becomes 0.
		return createTemplate(
				MinutesFactory.createList(schedule.getMinutesSchedule()),
				HoursFactory.createList(schedule.getHoursSchedule()),
				DaysOfMonthFactory.createList(schedule.getDaysOfMonthSchedule()),
				DaysOfWeekFactory.createList(schedule.getDaysOfWeekSchedule()),
				MonthsFactory.createList(schedule.getMonthsSchedule())); 
	}
	
	public static LegacyTemplate createTemplate( Integer[] minutes, Integer[] hours, Integer[] daysOfMonth, Integer[] daysOfWeek, Integer[] months) {
		return new LegacyTemplate(minutes, hours, daysOfMonth, daysOfWeek, months);
	}
	
	public static LegacyTemplate createTemplate( LegacyMask lm) {
		// Goes through Schedule so the template gets legacy offsets and sorted days of the week.
		return createTemplate(MaskScheduleFactory.createSchedule(lm));
	}
	
	private MaskScheduleFactory() {
		super();
	}
}
