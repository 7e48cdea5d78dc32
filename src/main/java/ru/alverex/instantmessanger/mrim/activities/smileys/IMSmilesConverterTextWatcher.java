/*
 * After each edit, rescans the whole editable text for smiley patterns, using the converter and
 * entry held by the shared ChatPaintingTool, and attaches an ImageSpan over each match that no
 * existing ImageSpan overlaps. setTextToParseSmiles resets the scan position to 0 before the loop,
 * and each getNextSmilePattern call moves it past the match it returns, so the loop ends at the
 * end of the text.
 */
package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;

import ru.alverex.instantmessanger.activities.ChatPaintingTool;

public class IMSmilesConverterTextWatcher implements TextWatcher {

    private ChatPaintingTool mMrimChatPaintingTool;

    public IMSmilesConverterTextWatcher(ChatPaintingTool chatPaintingTool) {
        mMrimChatPaintingTool = chatPaintingTool;
    }

    public void afterTextChanged(Editable s) {

        final IMSmilesConverter smilesConverter = mMrimChatPaintingTool.mImSmilesConverter;
        final IMSmileEntry smileEntry = mMrimChatPaintingTool.mImSmileEntry;
        smilesConverter.setTextToParseSmiles(s);
        int existingSpanCount;

        while (smilesConverter.getNextSmilePattern(smileEntry)) {
            existingSpanCount = s.getSpans(smileEntry.startIndex, smileEntry.endIndex + 1, ImageSpan.class).length;
            // skip a smiley whose position already has an image span
            if (existingSpanCount > 0) {
                continue;
            }
            // ImageSpan draws the drawable within its bounds, so they are set from its intrinsic
            // size; the span end is endIndex + 1 because the entry's end index is inclusive.
            smileEntry.smileyDrawable.setBounds(0, 0, smileEntry.smileyDrawable.getIntrinsicWidth(), smileEntry.smileyDrawable.getIntrinsicHeight());
            s.setSpan(new ImageSpan(smileEntry.smileyDrawable), smileEntry.startIndex, smileEntry.endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
