/*
 * Lets the user browse the file system and either pick files to send back to the caller or open a
 * file in another app. onCreate picks the start folder and browseTo starts a DirectoryScanner
 * thread; its message comes back through the handler to showDirectoryContents, which fills the
 * list with SD-card, folder and file entries in that order. Clicking a folder descends and counts
 * steps for the back key and Back button; clicking a file toggles its selection or opens it,
 * depending on the "action" extra read in onStart. Confirming returns the chosen paths as a string
 * array extra with RESULT_OK.
 */
package ru.alverex.instantmessanger.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import ru.alverex.R;

public class FileBrowserActivity extends ListActivity {

	private static final int DIALOG_CONFIRM_SENDING = 1;
	
	/**
	 * Chosen in onStart from the "action" extra: selecting toggles check marks, opening hands the
	 * file to a viewer.
	 */
	private static final int ACTION_ID_SELECT = 1;
	private static final int ACTION_ID_OPEN = 2;
	
	private File mCurrentDirectory;
	private File mPreviousDirectory;
	private ArrayList<FileEntry> mDirectoryEntries;
	/**
	 * Replaced on every refreshList; handleMessage ignores messages not addressed to the current
	 * instance, so a scan overtaken by further navigation is never shown.
	 */
	private Handler mHandler;							// The controller
	private DirectoryScanner mDirectoryScanner;
	private String mSdCardPath = "";
	
	private Button mActionOk;
	private Button mActionCancel;
	private Button mActionBack;
	/**
	 * Counts folders entered by clicking; Back climbs only while it is positive, and each climb
	 * lowers it by one.
	 */
	private int mStepsBack;
	
	private TextView mEmptyText;
	private TextView mFilesCountText;
	private ProgressBar mProgressBar;
	private String mRecepient;

	private int mAction;
	
	//Accumulate selected files	
	private int filesSelectedSize;
	/**
	 * Keyed by absolute path; insertion order decides the order of the returned paths.
	 */
	private LinkedHashMap<String, FileEntry> mFilesSelected;
	
	/**
	 * Maps a lowercase extension key to a MIME type; filled in onCreate before the first scan
	 * reads it.
	 */
	private HashMap<String, String> mMimeTypes;
	
	List<FileEntry> mListDir;
	List<FileEntry> mListFile;
	List<FileEntry> mListSdCard;
	
	public FileBrowserActivity() {
		// An empty path never equals a real folder, so browseTo's inequality check passes for the
		// start folder.
		mCurrentDirectory = new File("");
		mDirectoryEntries = new ArrayList<FileEntry>();		

		mListDir = new ArrayList<FileEntry>();
		mListFile = new ArrayList<FileEntry>();
		mListSdCard = new ArrayList<FileEntry>();

	}
	
	private void addAllElements(List<FileEntry> target, List<FileEntry> newElements) {
		int length = newElements.size();
		for (int i=0; i<length; i++) {
			target.add(newElements.get(i));
		}
	}
	
	private void browseTo(final File newDir){		
	    // Does nothing when the target is not a directory or is already shown; mPreviousDirectory
	    // keeps the folder being left so the new list can highlight it.
	    if (newDir.isDirectory() && !newDir.equals(mCurrentDirectory)){
	    	mPreviousDirectory = mCurrentDirectory;
	    	mCurrentDirectory = newDir;
			refreshList();		
	    }
  }
	
	private void getSdCardPath() {
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	private void handleFileSelected(FileEntry fileEntry) {
		if (mAction == ACTION_ID_SELECT) {
			String message;
			// Toggling keeps both totals in step: picking a 2048-byte file raises
			// filesSelectedSize by 2048 and the count by one, and clicking it again undoes both.
			if(fileEntry.getIsSelected()){
				fileEntry.setSelected(false);
				mFilesSelected.remove(fileEntry.getFilePath());
				filesSelectedSize -= fileEntry.getFileSize();
			} else {
				fileEntry.setSelected(true);			
				mFilesSelected.put(fileEntry.getFilePath(), fileEntry);
				filesSelectedSize += fileEntry.getFileSize();
			}
			
			// show info about selected files
			final int filesCount = mFilesSelected.size();
			message = new StringBuffer().append(getString(R.string.filebrowser_files_selected_count)).append(" ").append(filesCount).toString();
			mFilesCountText.setText(message);
		
			// OK is enabled only while at least one file is selected.
			if (filesCount > 0) {		
				if(!mActionOk.isEnabled()) {
					mActionOk.setEnabled(true);
				}
			} else {
				if(mActionOk.isEnabled()) {
					mActionOk.setEnabled(false);
				}			
			}
			//refresh checks
			((DirectoryContentAdapter)getListAdapter()).notifyDataSetChanged();
		}
		else if (mAction == ACTION_ID_OPEN) {
			openFile(new File(fileEntry.getFilePath()));
		}
	}

	private void handleMessage(Message message) {
		// Drops messages sent to a handler that a later refreshList has replaced.
		if (message.getTarget() != mHandler) {
			return;
		}
		switch (message.what) {
		case DirectoryScanner.MESSAGE_SHOW_DIRECTORY_CONTENT:
			showDirectoryContents((DirectoryContent) message.obj);
		break;
	}
}

private void inititMimeTypes(){
		mMimeTypes = new java.util.HashMap<String, String>();
		// images
		mMimeTypes.put(".png", "image/png");
		mMimeTypes.put(".gif", "image/gif");
		mMimeTypes.put(".jpg", "image/jpg");
		mMimeTypes.put(".jpeg", "image/jpeg");
		mMimeTypes.put(".bmp", "image/bmp");
		
		// audio
		mMimeTypes.put(".mp3", "audio/mp3");
		mMimeTypes.put(".wav", "audio/wav");
		mMimeTypes.put(".ogg", "audio/x-ogg");
		mMimeTypes.put(".mid", "audio/mid");
		mMimeTypes.put(".midi", "audio/midi");
		mMimeTypes.put(".amr", "audio/AMR");
		mMimeTypes.put(".aac", "audio/x-aac");
		
		mMimeTypes.put(".mpeg", "video/mpeg");
		
		mMimeTypes.put(".3gp", "video/3gpp");
		
		// archives
		mMimeTypes.put(".jar", "application/java-archive");
		mMimeTypes.put(".zip", "application/zip");
		mMimeTypes.put(".rar", "application/x-rar-compressed");
		mMimeTypes.put(".gz", "application/gzip");
		
		mMimeTypes.put(".htm", "text/html");
		mMimeTypes.put(".html", "text/html");
		mMimeTypes.put(".php", "text/php");
		
		mMimeTypes.put(".txt", "text/plain");
		mMimeTypes.put(".csv", "text/plain");
		mMimeTypes.put(".xml", "text/plain");
		
		mMimeTypes.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mMimeTypes.put(".doc", "application/msword");
		mMimeTypes.put(".xml", "text/plain");
		
		mMimeTypes.put(".apk", "application/vnd.android.package-archive");
	}

	private void openFile(File file) {
			if(!file.exists()) {
				Toast.makeText(this, R.string.file_dose_not_exists, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileUtils.getUri(file), this.getMimeType(file.getName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.application_unavailable_to_open_this_file, Toast.LENGTH_SHORT).show();
				}
			}
	}
	
	/**
	 * Clears every list, shows the title-bar spinner and starts a fresh scanner; the result
	 * arrives later in showDirectoryContents.
	 */
	private void refreshList() {
		mDirectoryEntries.clear();
		
		mListDir.clear();
		mListFile.clear();
		mListSdCard.clear();
		
		setProgressBarIndeterminateVisibility(true);
		mEmptyText.setVisibility(android.view.View.GONE);
		mProgressBar.setVisibility(android.view.View.GONE);

		// Removing the adapter empties the list while the scan runs.
		setListAdapter(null);
		
		// A new handler for each scan is what lets handleMessage discard results of earlier scans.
		mHandler = new Handler() {

			public void handleMessage(Message message) {
				FileBrowserActivity.this.handleMessage(message);
			}
		};
		mDirectoryScanner = new DirectoryScanner(this, mCurrentDirectory, mHandler, mSdCardPath, mFilesSelected, this);
		mDirectoryScanner.start(); // Start the directory traversal in a background thread
	}
	
	/**
	 * Highlights the row whose name matches the given file, so after going up from a folder the
	 * cursor lands on that folder in its parent.
	 */
	private void selectInList(File file) {
		int length;
		
		String filename = file.getName();
		DirectoryContentAdapter adapter = (DirectoryContentAdapter)getListAdapter();
		
		length = adapter.getCount();
		
		for(int i=0; i<length; i++) {
			if(((FileEntry)adapter.getItem(i)).getFileName().equals(filename)){
				ListView list = getListView();				
				list.setSelection(i);				
				break;
			}
		}		
	}

	/**
	 * Runs on the main thread, called through the handler once a scan finishes.
	 */
	private void showDirectoryContents(DirectoryContent directoryContents) {
		mDirectoryScanner = null;
		
		mListSdCard = directoryContents.mListSDCard;
		mListDir = directoryContents.mListDir;
		mListFile = directoryContents.mListFile;
		
		mDirectoryEntries.ensureCapacity(mListSdCard.size()+mListDir.size()+mListFile.size());
		
		// add folders
		addAllElements(mDirectoryEntries, mListSdCard);
			
		addAllElements(mDirectoryEntries, mListDir);		
			
					
		
		// add files
		addAllElements(mDirectoryEntries, mListFile);			
				
		// notify the UI that directory contents are ready
		DirectoryContentAdapter adapter = new DirectoryContentAdapter(this);
		adapter.setListItems(mDirectoryEntries);
		setListAdapter(adapter);
		
		// After the first scan mPreviousDirectory is the empty starting path, whose name matches
		// no row, so nothing is selected.
		selectInList(mPreviousDirectory);
		
		setProgressBarIndeterminateVisibility(false);
		mProgressBar.setVisibility(android.view.View.GONE);
		mEmptyText.setVisibility(android.view.View.VISIBLE);
	}
	
	/**
	 * Lowers the step count, moves to the parent if there is one, then enables Back only while
	 * steps remain.
	 */
	private void upOneLevel(){
		if (mStepsBack > 0) {
			mStepsBack--;
		}
		
		// At the root there is no parent, so the current folder stays.
		if(mCurrentDirectory.getParent() != null){
			this.browseTo(mCurrentDirectory.getParentFile());			
		}
		
		if (mStepsBack > 0) {
			if(!mActionBack.isEnabled()) {
				mActionBack.setEnabled(true);
			}
		} else {
			if(mActionBack.isEnabled()) {
				mActionBack.setEnabled(false);
			}					
		}
	}
	
	public String getMimeType(String path) {		
		String extension = FileUtils.getExtension(path).toLowerCase(); 
		String mimeType = mMimeTypes.get(extension);
		
		if(mimeType == null) {
			mimeType = "*/*";
		}
		
		return mimeType; 
	}
	
	/**
	 * Called when the activity is starting. This is where most initialization
	 * should go: calling setContentView(int) to inflate the activity's UI, using
	 * findViewById(int) to programmatically interact with widgets in the UI
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// handle messages from the directory scanner
		mHandler = new Handler() {

			public void handleMessage(Message message) {
				FileBrowserActivity.this.handleMessage(message);
			}
		};

		// set up the content view and register click listeners
				
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The progress feature must be requested before this call, since window features cannot be
		// requested once content is set.
		setContentView(R.layout.filebrowser);
		
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mFilesCountText = (TextView) findViewById(R.id.files_count);
		mProgressBar = (ProgressBar) findViewById(R.id.scan_progress);
		
		mActionOk = (Button) findViewById(R.id.action_ok);
		mActionCancel = (Button) findViewById(R.id.action_cancel);
		mActionBack = (Button) findViewById(R.id.action_back);
		
		// show up events
		mActionOk.setOnClickListener(mOnActionsClickListeners);
		mActionCancel.setOnClickListener(mOnActionsClickListeners);
		mActionBack.setOnClickListener(mOnActionsClickListeners);
		
		getListView().setOnCreateContextMenuListener(this);
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().requestFocus();
		getListView().requestFocusFromTouch();
		
		getSdCardPath(); // get path to sdcard
		// Start folder priority: the "browsto" extra, else the SD-card path, else the root.
		File contentDir = new File("/");
		if(!TextUtils.isEmpty(mSdCardPath)) {
			contentDir = new File(mSdCardPath);
		}
		
		Intent intent = getIntent();
		if(intent != null && intent.getStringExtra("browsto") != null) {
			contentDir = new File(intent.getStringExtra("browsto"));
			
		}
		
		mStepsBack = 0;
		// Created before the first scan because the scanner reads it to restore check marks.
		mFilesSelected = new LinkedHashMap<String, FileEntry>();
		// the scanner thread reads the mime types, so they must be ready first
		inititMimeTypes();
		//browse to asked dir
		browseTo(contentDir);
	}
	
	/**
	 * Rebuilt on every OK click because the click handler removes the cached dialog first, so the
	 * count, total size and recipient are current.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_CONFIRM_SENDING:
				builder = new AlertDialog.Builder(this);				
				StringBuffer message = new StringBuffer()
											.append(getString(R.string.filebrowser_files_selected_count)).append(" ").append(mFilesSelected.size())
											.append("\n")
											.append(getString(R.string.filebrowser_files_size_all)).append(" ").append(Formatter.formatFileSize(this, filesSelectedSize)).append("\n");
				if (mRecepient != null && mRecepient.length() > 0) {
					message.append(getString(R.string.filebrowser_recepient_title)).append(" ").append(mRecepient).append("\n");
				}
				
				message.append(getString(R.string.filebrowser_send_question));
				
				builder.setMessage(message);
				builder.setTitle(R.string.filebrowser_confirm_sending_dialog_title);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Paths come out in the map's insertion order, one array slot per selected
						// file.
						String[] paths = new String[mFilesSelected.size()];
						Iterator<String> iter = mFilesSelected.keySet().iterator();
						
						int i = 0;
						
						while (iter.hasNext()) {
							paths[i++] = iter.next();
						}
						
						Intent intent = new Intent().putExtra("ru.alverex.instantmessanger.filebrowser.paths", paths); 
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				// Cancel only closes the dialog; the selection stays intact.
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				dialog = builder.create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	/**
	 * Set up a back button handler
	 * 
	 * @param keyCode
	 * @param event
	 * @return true to indicate 'handled' back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs a level only while steps remain; at the start folder it falls through to the
		// default handling, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mStepsBack > 0) {
			upOneLevel();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private View.OnClickListener mOnActionsClickListeners = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_ok:
				// removeDialog discards the cached dialog so showDialog makes onCreateDialog build
				// it again.
				removeDialog(DIALOG_CONFIRM_SENDING);
				showDialog(DIALOG_CONFIRM_SENDING);
				break;

			case R.id.action_cancel:
				finish();
				break;
			case R.id.action_back:				
				if (mStepsBack > 0) {
					upOneLevel();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		DirectoryContentAdapter adapter = (DirectoryContentAdapter) getListAdapter();		
		
		if (adapter != null) {
			FileEntry entry = (FileEntry) adapter.getItem(position);
			String fileName = entry.getFileName();			
			// The file is rebuilt from the current folder and the entry's name, so a click always
			// refers to the folder being shown.
			File file = FileUtils.getFile(mCurrentDirectory.getAbsolutePath(), fileName);
			if (file != null ) {
				if (file.isDirectory()) {
					mStepsBack++;
					browseTo(file);
					if (mStepsBack > 0) {
						if(!mActionBack.isEnabled()) {
							mActionBack.setEnabled(true);
						}
					} else {
						if(mActionBack.isEnabled()) {
							mActionBack.setEnabled(false);
						}					
					}
				}
				else {
					handleFileSelected(entry);
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// Recipient shown in the confirm dialog when it is non-empty.
		mRecepient = intent.getStringExtra("contactId");
		
		String action = intent.getStringExtra("action");
		if (action != null) {
			if ("open".equals(action)) {
				mAction = ACTION_ID_OPEN;
			}
		} else {
			mAction = ACTION_ID_SELECT;
		}
	}
	 
}
