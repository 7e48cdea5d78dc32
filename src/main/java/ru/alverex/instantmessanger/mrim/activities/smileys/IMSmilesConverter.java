package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import ru.alverex.R;

/**
 * Finds text smileys in a char sequence one at a time, longest match first, and maps each to its
 * drawable. Scan state lives in the instance, so calls on one converter must not interleave.
 */
public class IMSmilesConverter {
	
	/** debug */
	private static final boolean D = false;
	private static final boolean E = true;
	
	/** smilies id & text pattern hash map */
	private final HashMap<IMSmileyPattern, Integer> mSmileysIdMap;
	
	/** max size of smile text pattern */
	private final int mSmileyTextPatternMaxSize;
	
	/** first symbols of text smiley patterns sorted collection. 
	 * Used for faster searching of matched pattern during scanning parsing process */
	private final char[] mSmileyFirstSymbols;
	
	/** IMSmileyPattern, using for scanning and parsing */
	private IMSmileyPattern mImSmileyPattern = new IMSmileyPattern();
	
	/** symbols sequence for parsing and searching */
	private CharSequence mTextToParseSmiles;
	
	/** position to start scanning for smiles */
	private int mTextToParseSmilesCurrentPosition;
	
	/** smiles images */
	private final TypedArray mSmilesImages;
	
	
	public IMSmilesConverter(Context context) {

		// smiles initialization
		final String[] smilesTextPattern = context.getResources().getStringArray(R.array.smiles);
		Vector<Character> smileyFirstSymbols = new Vector<Character>();
		mSmileysIdMap = new HashMap<IMSmileyPattern , Integer>();
		
		/* fill array for fast search of first symbols and symbol pattern-drawable mapping.
		 *  ID in array must be equal to array of images id */
		int maxLength = 0;
		// The array index is the smiley id and must match the index in the images array. For
		// duplicate texts the lowest index wins, since it is put last.
		for (int i = smilesTextPattern.length; --i >= 0;) {
			final String textPattern = smilesTextPattern[i];
			
			/* fill first symbols array */
			Character firstSymbol = textPattern.charAt(0);
			if(!smileyFirstSymbols.contains(firstSymbol)){
				smileyFirstSymbols.addElement(firstSymbol);
			}
			
			/* for fast scanning for smiles we need to store max size of smile text pattern */
			final int length = textPattern.length();
			if (length > maxLength) {
				maxLength = length;
			}
			
			/* add pattern to list */
			IMSmileyPattern p = new IMSmileyPattern();
			p.set(textPattern);
			mSmileysIdMap.put(p, new Integer(i));
		}
		mSmileyTextPatternMaxSize = maxLength;

    	/* fill scanner first symbols array */
    	mSmileyFirstSymbols = new char[smileyFirstSymbols.size()];
    	for (int i = smileyFirstSymbols.size(); --i >= 0;) {
    		mSmileyFirstSymbols[i] = smileyFirstSymbols.elementAt(i);
    	}
    	// Sorted so the binary search in getNextSmilePattern works.
    	Arrays.sort(mSmileyFirstSymbols);
		
		boolean isSmileysHDEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mp_hd_smileys", false);
		// The HD preference is read once here, so a later change needs a new converter.
		mSmilesImages = context.getResources().obtainTypedArray(isSmileysHDEnabled ? R.array.smiles_images_hd : R.array.smiles_images);
	}
	
	/** get pattern and smile drawable matched to last set text 
	 * @param smileEntry result entry
	 * @return true if there is next smile and pattern was set, otherwise - false */
	public boolean getNextSmilePattern(final IMSmileEntry smileEntry){
		
		/* scanning process variables */
		final CharSequence textToParse = mTextToParseSmiles;
		final int smileyTextPatternMaxSize = mSmileyTextPatternMaxSize;
		final int textToParseSmilesLength = textToParse.length();
		final char[] smileyFirstSymbols = mSmileyFirstSymbols;
		final HashMap<IMSmileyPattern, Integer> smilesIdMap = mSmileysIdMap;
		final IMSmileyPattern smileyPattern = mImSmileyPattern;
		
		/* parsing text begining from current position for search of text smile patterns */
		for (int i = mTextToParseSmilesCurrentPosition; i < textToParseSmilesLength; ++i) {
			
			/* check for fast search of first symbols */
			if(Arrays.binarySearch(smileyFirstSymbols, textToParse.charAt(i)) < 0)
				continue;
			
			/* if found start of pattern, try to find smile pattern that starts from this position */
			final int maxAllowedLength = ((i + smileyTextPatternMaxSize) <= textToParseSmilesLength) ? smileyTextPatternMaxSize : (textToParseSmilesLength - i); 
			// Longest first, so ":-))" beats ":-)". Near the end the length is capped: max 6, text
			// length 10, i = 7 gives 3.
			for (int length = maxAllowedLength; length > 0; --length) {
				
				/* try to find pattern length-length */
				smileyPattern.set(textToParse, i, length);
				
				/* get id of pattern that starts at position i and ends at i+length-1 */
				final Integer smileId = smilesIdMap.get(smileyPattern);
				if (smileId != null) {
					smileEntry.smileyDrawable = mSmilesImages.getDrawable(smileId);
					smileEntry.startIndex = i;
					smileEntry.endIndex = i + length - 1;
					// Matched characters are skipped, so smileys never overlap.
					mTextToParseSmilesCurrentPosition = i + length;
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** get drawable for text pattern set to IMSmileyPattern object. 
	 * @param smileyId Text smile pattern
	 * @return Drawable that mapped to this pattern or NULL if it is not found */
	public Drawable getSmileyByPattern(final IMSmileyPattern smileyId){
		final Integer smile = mSmileysIdMap.get(smileyId);
		return smile != null ? mSmilesImages.getDrawable(smile) : null;
	}
	
	/** set text to parse for smilies, drops text position for parsing to 0 */
	public void setTextToParseSmiles(final CharSequence textToParseSmiles) {
		mTextToParseSmiles = textToParseSmiles;
		mTextToParseSmilesCurrentPosition = 0;
	}
}
