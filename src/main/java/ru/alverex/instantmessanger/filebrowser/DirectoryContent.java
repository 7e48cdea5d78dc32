/*
 * Holds one directory scan's result as three separate lists: SD-card, folder and file entries.
 */
package ru.alverex.instantmessanger.filebrowser;

import java.util.List;

public class DirectoryContent {
	public List<FileEntry> mListDir;
	public List<FileEntry> mListFile;
	public List<FileEntry> mListSDCard;
}
