package com.talrero.is.scheduler;

import com.zallador.is.scheduler.FieldSchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for scheduler field factories
 * 
 * 
 */
public class FieldFactory {
	
	/**
	 * Adjusts every number in a list of numbers by an offset
	 * @param nums List of input numbers
	 * @param offset Offset to add to each element in the list. Can be a positive or negative amount
	 * @return List of adjusted numbers, in the same order as the input list. 
	 */
	protected static List<Integer> applyOffset( List<Integer> nums, int offset) {
		List<Integer> offsetList = new ArrayList<Integer>();
		for(Integer num: nums) {
			// No range check; an offset can produce negative values, which shift to high bits when
			// masked.
			offsetList.add(Integer.valueOf(num.intValue() + offset));
		}
		return offsetList;
	}
	
	/**
	 * Converts a list of integers to an Integer[]
	 * 
	 * @param nums List of integers
	 * @return Integer array
	 */
	protected static Integer[] ary( List<Integer> nums) {
		return nums.toArray(new Integer[nums.size()]);
	}
	
	/**
	 * Converts an integer bit mask from a legacy bit mask to an integer array.
	 *
	 * @param mask Legacy schedule bit mask in the form of an int
	 * @return Numbers created from the bit mask, empty if the mask is 0.
	 */
	protected static List<Integer> maskToList( int mask) {
		// The zero check comes first because BitMask.maskToList treats 0 as all bits and would
		// return 0-31.
		return (mask == 0) ? new ArrayList<Integer>() : BitMask.maskToList(mask,32);
	}
	/**
	 * Converts a long bit mask from a legacy bit mask to an integer array.
	 *
	 * @param mask Legacy schedule bit mask in the form of an long
	 * @return Numbers created from the bit mask, empty if the mask is 0.
	 */
	protected static List<Integer> maskToList( long mask) {
		// The same zero check, so a zero minute mask gives an empty list rather than 0-63.
		return (mask == 0) ? new ArrayList<Integer>() : BitMask.maskToList(mask,64);
	}
	
	protected static int toIntMask( List<Integer> nums) {
		return toIntMask(nums.toArray(new Integer[nums.size()]));
	}
	
	protected static int toIntMask( Integer[] nums) {
		return BitMask.buildIntMask(nums);
	}
	
	protected static long toLongMask( List<Integer> nums) {
		return BitMask.buildLongMask(nums.toArray(new Integer[nums.size()]));
	}

	protected static long toLongMask( Integer[] nums) {
		return BitMask.buildLongMask(nums);
	}
	
	/**
	 * Custom version of maskToList that allows an offset to be applied to numbers
	 * @param mask
	 * @param offset
	 * @return Numbers created from the bit mask, each adjusted by the offset
	 */
	protected static List<Integer> maskToList( int mask, int offset) {
		List<Integer> nums = FieldFactory.maskToList(mask);
		// Offsets are added after decoding; for example, mask 0b101 with offset 1 gives [1, 3].
		return (offset == 0) ? nums : FieldFactory.applyOffset(nums, offset);
	}
	
	/**
	 * Common code for creating Integer [] arrays from a selection of list items after
	 * a specified offset amount
	 * 
	 * @param sched The period-specific schedule
	 * @param offset The offset to apply to the items in the schedule
	 * @return List of integers corresponding to the selected items
	 */
	protected static Integer[] createList(FieldSchedule sched, int offset) {
		// A null schedule throws NullPointerException.
		List<Integer> list = sched.asList();
		List<Integer> nums = FieldFactory.applyOffset(list, offset);
		return FieldFactory.ary(nums);
	}

	protected FieldFactory() {
		super();
	}
}
