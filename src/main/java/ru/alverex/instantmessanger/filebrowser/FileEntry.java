/*
 * Holds one row of a file browser list: its kind (file, directory or SD card), name, path, size,
 * icon, selection flag and modification time. The size and date text are joined once at
 * construction into a single display line. compareTo puts folder-like rows before files, sorts
 * folders by name and sorts files newest first.
 */
package ru.alverex.instantmessanger.filebrowser;

import android.graphics.drawable.Drawable;

public class FileEntry implements Comparable<FileEntry>{


	/**
	 * Type codes kept in mType; TYPE_DIR and TYPE_SDCARD are both treated as folder-like when
	 * sorting.
	 */
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIR = 2;
	public static final int TYPE_SDCARD = 3;

	public int mType;
	public String mName;
	/**
	 * Built only in the constructor, as the size text, a space, then the date text; no setter
	 * rebuilds it.
	 */
	public String mFileSizeAndDataString;
	public Drawable mIcon;
	private String mFilePath;
	private int mFileSize;
	private boolean mIsSelected;
	private long mModificationDate;
	
	public FileEntry(int type, String name, String fileSize,
			Drawable icon, String filePath, int fileSizeInt, boolean select,
			long modificationData, String fileDate) {
		mType = type;
		mName = name;
		// The StringBuffer(String) constructor throws NullPointerException on null, so fileSize
		// must be non-null, while a null fileDate is appended as the text "null".
		StringBuffer sb = new StringBuffer(fileSize);
		sb.append(" ");
		sb.append(fileDate);
		mFileSizeAndDataString = sb.toString();
		mIcon = icon;
		mFilePath = filePath;
		mFileSize = fileSizeInt;
		mIsSelected = select;
		mModificationDate = modificationData;
	}

	// Directories and SD cards sort by name, everything else by newest modification date first
	public int compareTo(FileEntry aFile) {
		boolean thisIsDir = mType == TYPE_DIR || mType == TYPE_SDCARD;
		boolean otherIsDir = aFile.mType == TYPE_DIR || aFile.mType == TYPE_SDCARD;
		// A folder-like entry always precedes a file, so the date and name branches below only
		// ever compare two entries of the same group.
		if (thisIsDir != otherIsDir)
			return thisIsDir ? -1 : 1;
		
		if (mType != TYPE_DIR && mType != TYPE_SDCARD) {
			// Returning 1 when this entry is older places it after the other, so newer files come
			// first. Both entries are of the same kind here.
			if (mModificationDate < aFile.mModificationDate)
				return 1;
			else if (mModificationDate == aFile.mModificationDate)
				return 0;
			else
				return -1;
		} else {
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
			// letters have lower char values.
			return mName.compareTo(aFile.mName);
			}
      
    }
	
	public String getFileName() {
		return mName;
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Returns the combined size and date line joined in the constructor.
	 */
	public String getFileSizeAndModificationdDateInfo() {
		return mFileSizeAndDataString;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public boolean getIsSelected() {
		return mIsSelected;
	}
	
	public int getType() {
		return mType;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
		
	}

	public void setSelected(boolean select) {
		mIsSelected = select;
		
	}
}
