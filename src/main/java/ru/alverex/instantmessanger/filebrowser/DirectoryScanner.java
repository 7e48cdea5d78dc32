/*
 * Lists one directory on its own thread and turns each child into a FileEntry: the SD-card mount
 * point, other folders, and files with size, modification time, selection state and an icon chosen
 * from the MIME type. Folders and files are sorted separately, bundled into a DirectoryContent and
 * posted as a MESSAGE_SHOW_DIRECTORY_CONTENT message to the handler given at construction. The
 * selected-files map and the activity's MIME lookup are read from this thread while the activity
 * owns them.
 */
package ru.alverex.instantmessanger.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.alverex.R;

public class DirectoryScanner extends Thread {

	public static final int MESSAGE_SHOW_DIRECTORY_CONTENT = 1;
	
	private File mCurrentDirectory;
	private Handler mHandler;
	private String mSdCardName;
	private Context mContext;
	private HashMap<String,FileEntry> mFilesSelected;
	private FileBrowserActivity mFileBrowserActivity;

	public DirectoryScanner(Context context, File currentDirectory, Handler uiHandler, String sdCardName, HashMap<String,FileEntry> filesSelected, FileBrowserActivity fileBrowserActivity) {		
		mHandler = uiHandler;
		mCurrentDirectory = currentDirectory;
		mSdCardName = sdCardName;
		mContext = context;
		mFilesSelected = filesSelected;
		mFileBrowserActivity = fileBrowserActivity;
	}
	
	/**
	 * Called at the end of run, after the message is sent, so the scanner no longer holds the
	 * directory, handler or context.
	 */
	private void clearData() {
		mCurrentDirectory = null;
		mHandler = null;
		mContext = null;
	}
	
	
	public void run() {
		String absolutePath;
		int fileSize;
		Drawable drawable;
		
		// listFiles returns null when the path cannot be listed; length then stays 0 and empty
		// lists are posted.
		File[] files = mCurrentDirectory.listFiles();
		List<FileEntry> listFile;
		List<FileEntry> listSDCard;
		List<FileEntry> listDir;
		int length = 0;
		
		if(files!=null) {
			length = files.length;
		}
		
		listDir = new ArrayList<FileEntry>(length);
		listFile = new ArrayList<FileEntry>(length);		
		listSDCard = new ArrayList<FileEntry>(3);

		
		Drawable defaultfolder = mContext.getResources().getDrawable(R.drawable.ic_file_browser_folder);
		Drawable defaultiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_folder);
		Drawable genericiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_genecric);
		Drawable docsiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_docs);
		Drawable execiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_exec);
		Drawable imagesiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_images);
		Drawable movesiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_moves);
		Drawable webiOS = mContext.getResources().getDrawable(R.drawable.ic_file_browser_web);

		int type;
		boolean isSelected;
		long date;
		String sdate;
		String mimeType;
		Date myDate = new Date();		
		// One Date and one formatter are reused for every file; the long month pattern prints the
		// full month name in the default locale.
		SimpleDateFormat format = new SimpleDateFormat("dd MMMMMMMM, HH:mm");
		
		if(files!=null) {
			for (File file : files) {
				absolutePath = file.getAbsolutePath();
				
				if(file.isDirectory()) {
					// A folder whose absolute path equals the SD-card path is tagged as the SD
					// card rather than as an ordinary folder.
					if(absolutePath.equals(mSdCardName)) {
						// sd card entry
						type = FileEntry.TYPE_SDCARD;
						drawable = defaultfolder;
						listSDCard.add(new FileEntry(type, file.getName(), "", drawable, absolutePath, 0, false, 0, ""));
					}
					else {
						// folder entry
						type = FileEntry.TYPE_DIR;
						drawable = defaultiOS;
						listDir.add(new FileEntry(type, file.getName(), "", drawable, absolutePath, 0, false, 0, ""));
					}
				}
				else {
					fileSize = (int) file.length();
					// Selection survives navigation: a file already in the map under its absolute
					// path comes back checked.
					isSelected = mFilesSelected.containsKey(absolutePath);
					
					// file entry
					type = FileEntry.TYPE_FILE;
					
					date = file.lastModified();
					myDate.setTime(date);
					sdate = format.format(myDate);
					
					
					mimeType = mFileBrowserActivity.getMimeType(file.getName());
									
					if (mimeType.contains("image")) {
						drawable = imagesiOS;
					} else {
						if(mimeType.contains("audio") || 
							mimeType.contains("video")) {
							drawable = movesiOS;
						} else {
							if(mimeType.contains("application") && !mimeType.contains("word")) {
								drawable = execiOS;
							} else {
								if(mimeType.contains("htm")) {
									drawable = webiOS;
								} else {
									if(mimeType.contains("text") || mimeType.contains("word")) {
										drawable = docsiOS;
									} else {
										drawable = genericiOS;
									}
								}
							}																													
						}
					}
					listFile.add(new FileEntry(type, file.getName(), Formatter.formatFileSize(mContext, fileSize), drawable, absolutePath, fileSize, isSelected, date, sdate));
				}
			}
		}
		
		// Sorting uses FileEntry's own ordering; SD-card entries stay in listing order.
		Collections.sort(listDir);
		Collections.sort(listFile);
		
		DirectoryContent result = new DirectoryContent();
		result.mListDir = listDir;
		result.mListFile = listFile;
		result.mListSDCard = listSDCard;		
		
		// obtainMessage binds the message to the handler, so sendToTarget delivers it on the
		// thread that created the handler, where the UI may be touched.
		Message message = mHandler.obtainMessage(MESSAGE_SHOW_DIRECTORY_CONTENT);
		message.obj = result;
		message.sendToTarget();
		
		clearData();
	}
}
