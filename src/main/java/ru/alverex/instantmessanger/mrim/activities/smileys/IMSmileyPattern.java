/*
 * Fixed-size char buffer used as a hash map key for smiley text, so that a piece of a CharSequence
 * can be looked up without building a String. set copies at most 20 chars and zero-fills the rest.
 * equals and hashCode use all 20 slots, so the zero padding keeps patterns of different lengths
 * apart.
 */
package ru.alverex.instantmessanger.mrim.activities.smileys;

public class IMSmileyPattern {
	
	/** max size of smile text pattern */
	private static final int MAX_SMILE_PATTERN = 20;
	
	/** hash utilities */
	private static int[] HASH_UTILS = new int [MAX_SMILE_PATTERN]; 
	static {
		// Each slot's weight is (19 - i) XOR 31, for example 12 for slot 0 and 31 for slot 19, so
		// the hash depends on character positions.
		for (int i = 0; i < MAX_SMILE_PATTERN; ++i)
			HASH_UTILS[i] = (MAX_SMILE_PATTERN - (i + 1)) ^ 31;
	}
	
	private char [] mPattern = new char[MAX_SMILE_PATTERN];
	
	public boolean equals(Object o) {
		if (o instanceof IMSmileyPattern) {
			final IMSmileyPattern smilePattern = (IMSmileyPattern)o;
			final char[] pattern1 = mPattern;
			final char[] pattern2 = smilePattern.mPattern;
			
			
			for (int i = MAX_SMILE_PATTERN; --i >=0;) {
				if (pattern1[i] != pattern2[i])
					return false;
			}
			return true;
		}
		return false;
	}
	
	public int hashCode() {
		int result = 0;
		final char[] pattern = mPattern;
		for (int i = 0; i < MAX_SMILE_PATTERN; ++i) {
			result += pattern[i] * HASH_UTILS[i];
		}
		return result;
	}

	public void set(CharSequence textToParse, int start, int length) {
		final char[] pattern = mPattern;
		for (int i = 0; i < MAX_SMILE_PATTERN; ++i){
			if (i < length) {
				pattern[i] = textToParse.charAt(start + i);
			} else {
				pattern[i] = 0;
			}
		}
	}

	public void set(String pattern) {
		set((CharSequence)pattern, 0, pattern.length());
	}
	
}
