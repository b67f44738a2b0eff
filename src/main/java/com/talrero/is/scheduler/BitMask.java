package com.talrero.is.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to create bit masks for simulating schedules
 * 
 * 
 */
public class BitMask {

	/** 
	 * Builds an int bit mask from an array of strings
	 * @return Bits representive of integers
	 */
	public static int buildIntMask( String[] str) {
		int val = 0;
		if (str != null) {
			for (int i = 0; i < str.length; i++) {
				// Each string is a bit index; "3" sets 0b1000. A non-numeric string throws
				// NumberFormatException. The shift uses the index mod 32, so "32" sets bit 0.
				val |= (1 << Integer.parseInt(str[i])); 
			}
		}
		return val;
	}

	/**
	 * Builds a long bit mask from an array of strings 
	 * @return Bits representative of integers
	 */
	public static long buildLongMask( String[] str) {
		long val = 0;
		if (str != null) {
			for (int i = 0; i < str.length; i++) {
				// For long shifts the index is taken mod 64.
				val |= (1L << Long.parseLong(str[i]));
			}
		}
		return val;
	}
	
	/** 
	 * Builds an int bit mask from an array of Integers
	 * @return Bits representative of integers
	 */
	public static int buildIntMask( Integer[] ary) {
		int val = 0;
		if (ary != null) {
			for (int i = 0; i < ary.length; i++) {
				// A null element throws NullPointerException.
				val |= (1 << ary[i].intValue()); 
			}
		}
		return val;
	}
	
	/** 
	 * Builds a long bit mask from an array of Longs
	 * @return Bits representative of the values truncated to int
	 */
	public static long buildLongMask( Long[] ary) {
		long val = 0;
		if( ary != null) {
			for( int i = 0; i< ary.length; i++) {
				// The Long is narrowed to int before the shift, so only the low bits of the value
				// count.
				val |= 1L << ary[i].intValue();
			}
		}
		return val;
	}
	
	/**
	 * Builds a 64-bit mask from int indexes, as used for minutes 0-59.
	 */
	public static long buildLongMask( Integer[] ary) {
		long val = 0;
		if( ary != null) {
			for( int i = 0; i< ary.length; i++) {
				val |= 1L << ary[i].intValue();
			}
		}
		return val;
	}

	/**
	 * Determines if a bit setting matches the bit setting in a mask where the offset is determined 
	 * by the value of the index
	 * @param mask The long mask
	 * @param idx The index
	 * @return True if bit set or the mask is 0, false otherwise
	 */
	public static boolean isMatch( long mask, int idx) {
		// A zero mask means "all values", so every index matches.
		long mbit = 1L << idx;
		return mask == 0 || ((mask & mbit) == mbit);
	}



	/**
	 * Create a list of values from a bit mask. 
	 * @param mask The mask of the schedule
	 * @param nBits Number of bits to test
	 * @return Indexes of the matching bits
	 * @note Bit 0 = 1st element, etc
	 */
	public static List<Integer> maskToList(long mask, int nBits) {
		List<Integer> asList = new ArrayList<Integer>();
		for( int idx = 0; idx<nBits; idx++) {
			// For each value, check to see if the value matches the mask at index position
			boolean match = BitMask.matches(idx, mask);
			// If so, add into list. Position of element is corresponds to index into the mask
			if( match ) {
				asList.add(Integer.valueOf(idx));
			}	
		}
		return asList;
	}
	
	/**
	 * Creates a list of values from a bit mask of length 32
	 * @param mask
	 * @return Indexes of the matching bits
	 */
	public static List<Integer> maskToList(int mask) {
		// The int is sign-extended to long, but only bits 0-31 are tested.
		return maskToList(mask, 32);
	}
	
	/**
	 * Create a list of values from a long bit mask of length 64
	 * @param mask
	 * @return Indexes of the matching bits
	 */
	public static List<Integer> maskToList(long mask) {
		return maskToList(mask, 64);
	}

	/**
	 * Determine if an index position in a bit mask is set or not
	 * @param i The index of the bit, counted from the least significant bit starting at 0
	 * @param mask The bit mask
	 * @return True if the bit is set or the mask is 0, false otherwise
	 */
	public static boolean matches(int i, long mask) {
		// An arithmetic shift is fine here because only bit 0 of the result is checked.
		return (mask == 0) || (((mask >> i) & 1L) == 1L);
	}

	/**
	 * Private constructor prevents inheritance and instantiation because all methods are static
	 */
	private BitMask() {
		super();
	}
}
