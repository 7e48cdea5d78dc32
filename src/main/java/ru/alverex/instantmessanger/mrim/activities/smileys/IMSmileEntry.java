/*
 * Holds one found smiley: its drawable and inclusive start and end indexes.
 */
package ru.alverex.instantmessanger.mrim.activities.smileys;

import android.graphics.drawable.Drawable;

public class IMSmileEntry {
	
	public Drawable smileyDrawable;
	public int startIndex;
	public int endIndex;

}
