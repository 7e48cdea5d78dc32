/*
 * Appends chat messages to per-conversation history files on a background thread and hands out
 * list adapters that read those files back. Callers pass messages to put, which queues them for
 * the SaveTask worker only while the store-history preference is on. The worker appends each
 * message to two files: a data file of length-prefixed serialized records and an index file of
 * 8-byte offsets to those records. Adapters are kept in a table under the same
 * "type_profile_contact" key, so the worker can lock an open adapter while appending, and release
 * closes and drops it. shutdown unregisters the preference listener and lets the worker drain its
 * queue and end.
 */
package ru.alverex.instantmessanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.alverex.instantmessanger.mrim.activities.MrimChatHistory;
import ru.alverex.util.ByteBuffer;

public class IMMessageHistory implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final boolean ENABLED = true;

	private static final String HISTORY_DIR = "history";

	/**
	 * The what code posted to mMessageSavedHandler after each queued message is handled, whether
	 * its write succeeded or not.
	 */
	private static final int MESSAGE_SAVING_COMPLETED = 1;
	private IMService mImService;
	private File mBaseDir;

	/**
	 * A single reused serialization buffer; only the one SaveTask thread touches it, and it is
	 * reset before and after each record.
	 */
	private ByteBuffer mTemporaryByteBuffer = new ByteBuffer();
	/**
	 * Shared between callers of put and the worker; a message stays at the head until it is
	 * written, so put's duplicate check also covers the message being saved.
	 */
	private ConcurrentLinkedQueue<IMMessage> mQueue = new ConcurrentLinkedQueue<IMMessage>();

	private SaveTask mSaveTask = new SaveTask();

	/**
	 * Starts the worker thread at once, and it runs until shutdown stops it; the preference
	 * default of true matches the one used in onSharedPreferenceChanged.
	 */
	public IMMessageHistory(IMService imService) {
		mImService = imService;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(imService);
		saveHistory = preferences.getBoolean("preference_store_history_on", true);
		preferences.registerOnSharedPreferenceChangeListener(this);

		new Thread(mSaveTask).start();
	}

	/**
	 * Base name shared by a conversation's files and its adapter key, e.g. type 1, profile "me",
	 * contact "you" gives "1_me_you". It must stay identical to the message-based variant below.
	 */
	public static final String getIMMessageHistoryFileName(IMContact contact) {
		int protocolType = contact.getImProfileType();
		String profileId = contact.getImProfileId();
		String contactId = contact.getImContactId();

		StringBuffer fileNameBuffer = new StringBuffer();

		fileNameBuffer.append(protocolType).append('_').append(profileId)
				.append('_').append(contactId);

		return fileNameBuffer.toString();
	}

	/**
	 * Same key built from the message's chat session, used both to find the files and to look up
	 * an open adapter.
	 */
	private static final String getIMMessageHistoryFileName(IMMessage message) {
		IMChatSession chatSession = message.getImChatSession();

		int protocolType = chatSession.getImProfileType();
		String profileId = chatSession.getImProfileId();
		String contactId = chatSession.getImContactId();

		StringBuffer fileNameBuffer = new StringBuffer();

		fileNameBuffer.append(protocolType).append('_').append(profileId)
				.append('_').append(contactId);

		return fileNameBuffer.toString();
	}

	/**
	 * The private history directory is resolved lazily on first write.
	 */
	private void saveImMessageToIMHistoryFile(IMMessage message)
			throws IOException {
		if (mBaseDir == null) {
			mBaseDir = mImService.getApplication().getDir(HISTORY_DIR,
					Context.MODE_PRIVATE);
		}

		String mainFilesName = getIMMessageHistoryFileName(message);

		StringBuffer indexFileNameBuffer = new StringBuffer(mainFilesName);
		StringBuffer mainFileNameBuffer = new StringBuffer(mainFilesName);

		indexFileNameBuffer.append('_').append("index");
		mainFileNameBuffer.append('_').append("data");

		File indexFile = new File(mBaseDir, indexFileNameBuffer.toString());
		File mainFile = new File(mBaseDir, mainFileNameBuffer.toString());

		// Both files are opened in "rw" mode, which creates them if absent; the nested try blocks
		// close each file even when a write throws.
		RandomAccessFile indexRAFile = new RandomAccessFile(indexFile, "rw");
		try {
		RandomAccessFile mainRAFile = new RandomAccessFile(mainFile, "rw");
		try {

		// The index file holds the offset of every record in the data file
		indexRAFile.seek(indexFile.length());
		// The index entry is the data file's current length, which is where this record will
		// start; e.g. with 120 bytes of data the index gets 120 and the record is written at
		// offset 120.
		indexRAFile.writeLong(mainRAFile.length());

		mainRAFile.seek(mainRAFile.length());
		ByteBuffer b = mTemporaryByteBuffer;
		b.reset();
		message.serializeToByteBufferForIMHistory(b);

		byte[] data = b.getByteBufferData();
		int offset = b.getReadMarker();
		int length = b.getBytesCountAvailableToRead();

		// Record layout is a 4-byte length followed by the payload; the adapter reads it back with
		// readInt and then that many bytes.
		mainRAFile.writeInt(length);
		mainRAFile.write(data, offset, length);

		b.reset();

		} finally {
			mainRAFile.close();
		}
		} finally {
			indexRAFile.close();
		}
	}

	/**
	 * Removes both files of a conversation; any message for it still queued will recreate them
	 * when written.
	 */
	public void deleteHistoryFiles(IMContact contact) {
		if (mBaseDir == null) {
			mBaseDir = mImService.getApplication().getDir(HISTORY_DIR,
					Context.MODE_PRIVATE);
		}

		String mainFilesName = getIMMessageHistoryFileName(contact);

		StringBuffer indexFileNameBuffer = new StringBuffer(mainFilesName);
		StringBuffer mainFileNameBuffer = new StringBuffer(mainFilesName);

		indexFileNameBuffer.append('_').append("index");
		mainFileNameBuffer.append('_').append("data");

		File indexFile = new File(mBaseDir, indexFileNameBuffer.toString());
		File mainFile = new File(mBaseDir, mainFileNameBuffer.toString());

		if (indexFile.exists())
			indexFile.delete();

		if (mainFile.exists())
			mainFile.delete();
	}

	/**
	 * The adapter's constructor reads the whole index file and may throw IOException before
	 * anything is registered. A new adapter replaces any earlier one stored under the same key.
	 */
	public IMMessageHistoryAdapter getIMMessageHistoryAdapter(
			IMContact imContact, Context viewsContext, MrimChatHistory mrimChatHistory)
			throws IOException {
		StringBuffer historyId = new StringBuffer();
		historyId.append(imContact.getImProfileType()).append('_').append(
				imContact.getImProfileId()).append('_').append(
				imContact.getImContactId());

		StringBuffer indexFileId = new StringBuffer(historyId).append("_index");
		StringBuffer dataFileId = new StringBuffer(historyId).append("_data");

		IMMessageHistoryAdapter historyAdapter = new IMMessageHistoryAdapter(
				mImService, indexFileId.toString(), dataFileId.toString(),
				imContact, viewsContext, mrimChatHistory);

		mOpenedHistoryAdapters.put(historyId.toString(), historyAdapter);

		return historyAdapter;
	}

	/**
	 * The single consumer of mQueue; its own monitor guards the wait/notify handshake with put and
	 * stop.
	 */
	private class SaveTask implements Runnable {

		private boolean mStopped;

		/**
		 * Lets the worker finish the messages already queued and then end.
		 */
		public synchronized void stop() {
			mStopped = true;
			notifyAll();
		}

		/**
		 * Uses equals-based contains, so a message already waiting or being written is not queued
		 * twice.
		 */
		public synchronized void put(IMMessage message) {
			if (!mQueue.contains(message)) {
				mQueue.add(message);
				notifyAll();
			}
		}

		/**
		 * Sleeps while the queue is empty and returns only when it is empty and stop was called,
		 * so stopping never drops queued messages.
		 */
		public void run() {
			while (true) {
				synchronized (this) {
					if (mQueue.isEmpty()) {
						if (mStopped) {
							return;
						}
						try {
							wait();
							continue;
						} catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}
				}

				// peek rather than poll keeps the message visible to put's duplicate check until
				// it has been written.
				IMMessage message = mQueue.peek();
				try {
					String id = getIMMessageHistoryFileName(message);

					IMMessageHistoryAdapter adapter = mOpenedHistoryAdapters
							.get(id);

					if (adapter == null) {
						saveImMessageToIMHistoryFile(message);
					} else {
						// An open adapter reads the same files
						synchronized (adapter) {
							// Holds the adapter's monitor during the append so code synchronizing
							// on that adapter does not interleave with the write.
							saveImMessageToIMHistoryFile(message);
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				// The message is removed even after an IOException, so a failed write is not
				// retried.
				mQueue.poll();

				mMessageSavedHandler.obtainMessage(MESSAGE_SAVING_COMPLETED, -1, -1, message).sendToTarget();
			}
		}

	}

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that constructed
	 * this object.
	 */
	private Handler mMessageSavedHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SAVING_COMPLETED:
					IMMessage im = (IMMessage) msg.obj;
					msg.obj = null;
					break;
			}
		}
	};

	/**
	 * A Hashtable because it is read by the worker thread and changed by callers of
	 * getIMMessageHistoryAdapter and release.
	 */
	private Hashtable<String, IMMessageHistoryAdapter> mOpenedHistoryAdapters = new Hashtable<String, IMMessageHistoryAdapter>();

	/**
	 * Stops the adapter's loader and closes its data file; the key is removed whether or not an
	 * adapter was found.
	 */
	public void release(int profileType, String profileId, String contactId)
			throws IOException {
		StringBuffer historyId = new StringBuffer();
		historyId.append(profileType).append('_').append(profileId).append('_')
				.append(contactId);

		String id = historyId.toString();

		IMMessageHistoryAdapter adapter = mOpenedHistoryAdapters.get(id);
		if (adapter != null) {
			adapter.release();
		}

		mOpenedHistoryAdapters.remove(id);
	}
	
	/**
	 * The field initializer runs before the constructor body, so the preference value read there
	 * is what takes effect.
	 */
	private boolean saveHistory = false;
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the history switch is handled; other preference keys are ignored.
		if ("preference_store_history_on".equals(key)) {
			saveHistory = sharedPreferences.getBoolean(key, true);
		}
	}
	
	/**
	 * While history is off, messages are dropped rather than queued for later.
	 */
	public void put(IMMessage message) {
		if(saveHistory) {
		mSaveTask.put(message);
		}
	}

	public void shutdown() {
		PreferenceManager.getDefaultSharedPreferences(mImService)
				.unregisterOnSharedPreferenceChangeListener(this);
		mSaveTask.stop();
	}

}
