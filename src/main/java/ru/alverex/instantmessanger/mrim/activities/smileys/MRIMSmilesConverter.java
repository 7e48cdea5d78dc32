package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.content.Context;

import java.util.HashMap;

import ru.alverex.R;

public class MRIMSmilesConverter {
	
	/** mrim smile tag pattern */
	private static final String MRIM_OLD_SMILEYS_START_PATTERN = "<###20###img0";
	private static final String MRIM_OLD_SMILEYS_END_PATTERN = ">";
	
	private static final String MRIM_SMILEYS_START_PATTERN = "<SMILE>";
	private static final String MRIM_SMILEYS_END_PATTERN = "</SMILE>";
	
	private static final String MRIM_SMILEYS_ALT_START_PATTERN = "alt=':";
	private static final String MRIM_SMILEYS_ALT_END_PATTERN = ":'</SMILE>";
	
	/** length of pattern constants */
	private static final int MRIM_SMILEYS_ALT_START_PATTERN_LENGTH = "alt=':".length();
	private static final int MRIM_SMILEYS_ALT_END_PATTERN_LENGTH = ":'</SMILE>".length();
	private static final int MRIM_OLD_SMILEYS_START_PATTERN_LENGTH = "<###20###img0".length();
	
	/** mrim to im mapping hash map */
	private HashMap<String, String> mMrimToImMap = new HashMap<String, String>();
	
	/** im to mrim mapping hash map */
	private HashMap<String, String> mImToMrimMap = new HashMap<String, String>();	private String[] mOldMrimToImArray;
	
	/** scanner smiles */
	private final IMSmileEntry mImSmileEntry = new IMSmileEntry();
	private IMSmilesConverter mImSmilesConverter;
	
	/**
	 * Mapping arrays are paired by index. Each loop runs over the first array's length, so the
	 * second must be at least as long. For duplicate keys the lowest index wins.
	 */
	public MRIMSmilesConverter(Context c) {
		mImSmilesConverter = new IMSmilesConverter(c);
		
		/* add to map mapping from im smile to mrim smile id */
		String mMrimSmilesId[];
		String mImSmilesId[];
		
		/* im to mrim */
        mImSmilesId = c.getResources().getStringArray(R.array.im_to_mrim_smileys_mapping_im_id);
        mMrimSmilesId = c.getResources().getStringArray(R.array.im_to_mrim_smileys_mapping_mrim_id);
        for (int i = mImSmilesId.length; --i >= 0;){
            mImToMrimMap.put(mImSmilesId[i], mMrimSmilesId[i]);
        }
        
        /* mrim to im */
        mMrimSmilesId = c.getResources().getStringArray(R.array.mrim_to_im_smileys_mapping_mrim_id);
        mImSmilesId = c.getResources().getStringArray(R.array.mrim_to_im_smileys_mapping_im_id);
        for (int i = mMrimSmilesId.length; --i >= 0;){
            mMrimToImMap.put(mMrimSmilesId[i], mImSmilesId[i]);
        }
        
        /* load and fill old mrim smileys array */
        mOldMrimToImArray = c.getResources().getStringArray(R.array.oldmrim_to_im_smileys_mapping_im_id);
	}

	/** convert smiles in input string from im format to mrim format
	 * @param textToParseSmiles String to parse
	 * @return String with changed smile entries */
	public String convertImSmilesToMrimInMessage(String textToParseSmiles) {
		final IMSmilesConverter smilesConverter = mImSmilesConverter;
		final IMSmileEntry smileEntry = mImSmileEntry;
		
		/* initializing converter */
		smilesConverter.setTextToParseSmiles(textToParseSmiles);
		
		// Entry indices refer to the original string. offset adds the growth of earlier
		// replacements: ":)" becoming "<SMILE>1</SMILE>" adds 14.
		StringBuffer strBuf = new StringBuffer(textToParseSmiles);
		int offset = 0;
		while (smilesConverter.getNextSmilePattern(smileEntry)) {
			
			/* smile found, replace it with mrim smile tag */
			final String imSmileName = strBuf.substring(smileEntry.startIndex + offset, smileEntry.endIndex + 1 + offset);
			final String mrimSmileId = mImToMrimMap.get(imSmileName);
			if (mrimSmileId != null) {
				/* make mrim smile tag */
				StringBuffer mrimSmileTag = new StringBuffer().append(MRIM_SMILEYS_START_PATTERN).append(mrimSmileId).append(MRIM_SMILEYS_END_PATTERN);
				
				strBuf.replace(smileEntry.startIndex + offset, smileEntry.endIndex + 1 + offset, mrimSmileTag.toString());
				
				offset = mrimSmileTag.length() - imSmileName.length() + offset;
			}
		}

		return strBuf.toString();
	}
	
	/** convert smiles in input string from mrim format to im format
	 * @param textToParseSmiles String to parse */
	public String convertMrimSmilesToImInMessage(String textToParseSmiles) {
		
		StringBuffer strBuf = new StringBuffer(textToParseSmiles);
		
		/* scan for smile pattern: "<###20###img0" + smile id + ">"(old formated version) */
		{
			int index = 0;
			int startIndex = -1;
			// The search restarts one past the tag start, so the inserted text is scanned again.
			while ((startIndex = strBuf.indexOf(MRIM_OLD_SMILEYS_START_PATTERN, index)) >= 0) {
				index = startIndex + 1;

				int endIndex = strBuf.indexOf(MRIM_OLD_SMILEYS_END_PATTERN, startIndex);
				// With no '>' after the tag, the tag stays and scanning goes on.
				if (endIndex > startIndex) {
					try {
						// A non-numeric id throws, and a negative one throws on indexing. Either
						// stops this pass, leaving later old tags unchanged.
						int smileId = Integer.parseInt(strBuf.substring(startIndex + MRIM_OLD_SMILEYS_START_PATTERN_LENGTH, endIndex));
						if (smileId < mOldMrimToImArray.length) {
							String imSmileName = mOldMrimToImArray[smileId];
							strBuf.replace(startIndex, endIndex + 1, imSmileName);
						} else {
							// Unknown ids remove the tag entirely.
							strBuf.delete(startIndex, endIndex + 1);
						}
					} catch (Exception e) {
						/* smile transition error catched, exit */
						break;
					}

				}
			}
		}
		
		/* scan for smile pattern "<SMILE>" ... "alt=':" + text id + ":'</SMILE>" */
		{
			int index = 0;
			int startIndex = -1;
			// Runs on the output of the old-format pass.
			while ((startIndex = strBuf.indexOf(MRIM_SMILEYS_START_PATTERN, index)) >=0) {
				index = startIndex + 1;
				
				/* search for alt tag */
				int altIndex = strBuf.indexOf(MRIM_SMILEYS_ALT_START_PATTERN, startIndex);
				if(altIndex > startIndex){
					
					// The end is searched from the tag start but must lie after the alt marker.
					int endIndex = strBuf.indexOf(MRIM_SMILEYS_ALT_END_PATTERN, startIndex);
					if (endIndex > altIndex) {
						
						/* got smile pattern, search for the proper smile */
						String imSmileName = strBuf.substring(altIndex + MRIM_SMILEYS_ALT_START_PATTERN_LENGTH, endIndex);
						String mrimSmileId = mMrimToImMap.get(imSmileName);
						if (mrimSmileId != null) {
							
							/* smile found, get imName/symbol smiley and replace mrim tag */
							strBuf.replace(startIndex, endIndex + MRIM_SMILEYS_ALT_END_PATTERN_LENGTH, mrimSmileId);
						} else {
							// An unmapped name replaces the tag with the bare text between ":" and
							// ":'", e.g. "foo".
							strBuf.replace(startIndex, endIndex + MRIM_SMILEYS_ALT_END_PATTERN_LENGTH, imSmileName);
						}
					}
				}
			}
		}
			
		return strBuf.toString();
	}
	
}
