/*
 * Converts Integer arrays to String arrays and back, element by element, keeping each position.
 */
package com.talrero.is.scheduler;

/**
 * Integer array utility methods
 * 
 * 
 */
public class IntegerArray {

	public static String[] toStringArray(Integer[] nums) {
		String[] strs = new String[nums.length];
		for (int idx = 0; idx < nums.length; idx++) {
			// A null element becomes the text null.
			strs[idx] = String.valueOf(nums[idx]);
		}
		return strs;
	}

	public static Integer[] toIntegerArray(String[] strs) {
		Integer[] nums = new Integer[strs.length];
		for (int idx = 0; idx < strs.length; idx++) {
			// Non-numeric text throws NumberFormatException.
			nums[idx] = Integer.parseInt(strs[idx]);
		}
		return nums;
	}

	private IntegerArray() {
		super();
	}

}
