/*
 * Shows a conversation's saved history in a list, reading the index and data files written by
 * IMMessageHistory. The constructor loads every index offset into memory, starts a LoadTask thread
 * and queues the first batch of up to 40 records; list position 0 maps to the last index entry, so
 * the newest message comes first. The loader decodes each queued record into an MRIM or ICQ
 * message and collects it in a temporary vector. When its queue runs dry it posts to a Handler,
 * which appends that batch to the visible buffer, clears the loading flag and dismisses the
 * dialog. load, called with the visible range, requests the next batch once the last buffered row
 * is shown.
 */
package ru.alverex.instantmessanger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.icq.ICQMessage;
import ru.alverex.instantmessanger.icq.activities.ICQMessageView;
import ru.alverex.instantmessanger.mrim.MRIMMessage;
import ru.alverex.instantmessanger.mrim.activities.MrimChatHistory;
import ru.alverex.instantmessanger.mrim.activities.MrimMessageView;
import ru.alverex.util.ByteArrayCache;
import ru.alverex.util.ByteBuffer;

public class IMMessageHistoryAdapter extends BaseAdapter {
	private static final boolean ENABLED = true;

	private static final String HISTORY_DIR = "history";

	/**
	 * Posted once per decoded record; the handler takes no action for it.
	 */
	private static final int MESSAGE_MESSAGE_LOADED = 1;

	/**
	 * Posted when the loader's queue empties; triggers publishing of the collected batch.
	 */
	private static final int MESSAGE_QUEUE_IS_EMPTY = 2;

	private IMService mImService;
	private Context mViewsContext;
	private ChatPaintingTool mMrimChatPaintingTool;

	private File mBaseDir;

	private String mHistoryIndexFileId;
	private String mHistoryDataFileId;

	/**
	 * Offset of each record in the data file, in the order saved, so the last entry is the newest
	 * message.
	 */
	private long[] mImMessagesOffsets;
	/**
	 * Rows currently shown, newest first; only the handler adds to it.
	 */
	private Vector<IMMessage> mImMessagesBuffer;
	/**
	 * Stays 0 in this class, so buffered rows always start at the newest message.
	 */
	private int mCurrentPosition;

	private IMContact mImContact;

	private LoadTask mLoadTask = new LoadTask();

	public IMMessageHistoryAdapter(IMService imService,
			String historyIndexFileId, String historyDataFileId,
			IMContact imContact, Context viewsContext, MrimChatHistory mrimChatHistory)
			throws IOException {
		mImService = imService;

		mHistoryIndexFileId = historyIndexFileId;
		mHistoryDataFileId = historyDataFileId;

		mImContact = imContact;

		mViewsContext = viewsContext;

		mBaseDir = mImService.getApplication().getDir(HISTORY_DIR,
				Context.MODE_PRIVATE);

		File indexFile = new File(mBaseDir, mHistoryIndexFileId);

		RandomAccessFile indexRAFile = new RandomAccessFile(indexFile, "r");

		// Each index entry is one 8-byte long, e.g. a 96-byte index yields 12 offsets; integer
		// division ignores any trailing partial entry.
		int imMessagesOffsetsSize = (int) (indexRAFile.length() / 8); // long =
																		// 8
																		// bytes
		mImMessagesOffsets = new long[imMessagesOffsetsSize];

		for (int i = 0; i < imMessagesOffsetsSize; ++i) {
			mImMessagesOffsets[i] = indexRAFile.readLong();
		}

		indexRAFile.close();

		mImMessagesBuffer = new Vector<IMMessage>();
		this.mMrimChatHistory = mrimChatHistory;
		if(mMrimChatHistory != null) {
			mMrimChatHistory.showLoadingDialog();
		}
		// Batch size is the smaller of the entry count and 40: 12 entries queue positions 0 to 11,
		// 100 entries queue 0 to 39. With an empty index nothing is queued, so no batch is ever
		// published and loading stays true.
		int initialLoad = (mImMessagesOffsets.length > MESSAGE_BUFFER_CAPACITY) ? MESSAGE_BUFFER_CAPACITY
				: mImMessagesOffsets.length;
		mCurrentPosition = 0;
		new Thread(mLoadTask).start();
		mLoadTask.load(0, initialLoad - 1);
	}

	/**
	 * True while the index holds more entries than are buffered, e.g. 100 offsets and 40 rows
	 * buffered.
	 */
	private boolean isBottom() {
		return (mCurrentPosition + mImMessagesBuffer.size()) < mImMessagesOffsets.length;
	}

	private boolean isTop() {
		return mCurrentPosition > 0;
	}

	/**
	 * Counts buffered rows only, not the whole history.
	 */
	public int getCount() {
		return mImMessagesBuffer.size();
	}

	/**
	 * Out-of-range indexes return null, which getView shows as a loading row.
	 */
	public Object getItem(int index) {
		return (index < mImMessagesBuffer.size()) ? mImMessagesBuffer
				.elementAt(index) : null;
	}

	public long getItemId(int index) {
		return 0;
	}

	public int getItemViewType(int index) {
		return 0;
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		IMMessage message = (IMMessage) getItem(index);

		if (message == null) {
			// A recycled view is reused here only if it already is a loading view.
			return (convertView == null || !(convertView instanceof IMMessageHostoryLoadingView)) ? new IMMessageHostoryLoadingView(
					mViewsContext)
					: convertView;
		}

		// Type 1 rows use the MRIM view and type 2 the ICQ view; a row is joined to the one above
		// when their messages share a direction.
		if (message.getImProtocolType() == 1) {
			MRIMMessage mrimMessage = (MRIMMessage) message;

			boolean joinup = false;
			if (index > 0) {
				MRIMMessage previousMessage = (MRIMMessage) getItem(index - 1);
				if (previousMessage != null) {
					// Ordinary messages join on direction alone.
					if (!mrimMessage.isMultichatMessage()) {
						if ((previousMessage.getDirectionType() == mrimMessage
								.getDirectionType())) {
							joinup = true;
						}
					} else {
						// Multichat messages with direction 2 also join on direction alone.
						if (mrimMessage.getDirectionType() == 2) {
							if (previousMessage.getDirectionType() == mrimMessage
									.getDirectionType()) {
								joinup = true;
							}
						} else if (previousMessage
										.getDirectionType() == mrimMessage
										.getDirectionType()
								&& (previousMessage.isMultichatMessage())
								&& (previousMessage.getMultichatFrom()
										.equals(mrimMessage
												.getMultichatFrom()))) {
							// Other multichat messages join only when they come from the same sender
							joinup = true;
						}
					}
				}
			}

			// getViewTypeCount reports a single type, so a recycled view is cast directly to the
			// protocol's view class.
			MrimMessageView view = (convertView == null) ? new MrimMessageView(
					mViewsContext, mMrimChatPaintingTool, null, null)
					: (MrimMessageView) convertView;

			view.set(mImContact.getImContactName(), mImContact.getImProfile()
					.getImProfileName(), (MRIMMessage) message, joinup);

			return view;
		} else if (message.getImProtocolType() == 2) {
			ICQMessage icqMessage = (ICQMessage) message;

			boolean joinup = false;
			if (index > 0) {
				ICQMessage previousMessage = (ICQMessage) getItem(index - 1);
				if (previousMessage != null
						&& previousMessage.getDirectionType() == icqMessage
								.getDirectionType()) {
					joinup = true;
				}
			}

			ICQMessageView view = (convertView == null) ? new ICQMessageView(
					mViewsContext, mMrimChatPaintingTool, null)
					: (ICQMessageView) convertView;

			view.set(mImContact.getImContactName(), mImContact.getImProfile()
					.getImProfileName(), (ICQMessage) message, joinup);

			return view;
		}

		// Any other protocol type gets the recycled view back unchanged, which may be null.
		return convertView;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Example: 100 offsets, 40 rows buffered and row 39 visible give start 40 and end 80, queuing
	 * 41 entries. Both bounds are clamped to the last index entry.
	 */
	public void load(int firstVisible, int lastVisible) {
		if (!loading) {
			if (lastVisible == mImMessagesBuffer.size() - 1) {
				if (isBottom()) {
					if (mMrimChatHistory != null) {
						mMrimChatHistory.showLoadingDialog();
					}
					// The temporary batch is cleared before the new requests go to the loader.
					imMessagesTempBuffer.removeAllElements();
					int start = mCurrentPosition + mImMessagesBuffer.size();

					if(start >= mImMessagesOffsets.length) { 
						start = mImMessagesOffsets.length-1;
					} 
					
					int end = mCurrentPosition + mImMessagesBuffer.size()
							+ MESSAGE_BUFFER_CAPACITY;
					
					if(end >= mImMessagesOffsets.length) { 
						end = mImMessagesOffsets.length-1;
					} 
					
					if (end >= start) {
						mLoadTask.load(start, end);
					}
					// Stays true until the handler publishes the batch, so scrolling cannot start
					// overlapping loads.
					loading = true;
				}
			}
		}
	}

	/**
	 * Filled by the loader thread and moved into mImMessagesBuffer by the handler.
	 */
	private Vector<IMMessage> imMessagesTempBuffer = new Vector<IMMessage>();

	private boolean mAddToTop = false;
	public boolean loading = true;

	private static final int MESSAGE_BUFFER_CAPACITY = 40;

	/**
	 * The single reader thread; its monitor guards waiting on mQueue, and it keeps the data file
	 * open across reads until release.
	 */
	private class LoadTask implements Runnable {

		private ByteBuffer mTempByteBuffer = new ByteBuffer();
		private RandomAccessFile dataRaFile;
		boolean running = true;

		public synchronized void get(int position) {

			// Newest messages are at the end of the index
			position = mImMessagesOffsets.length - position - 1;
			// Example: with 100 entries, list position 0 reads index entry 99 and position 39
			// reads entry 60; positions already queued are skipped.
			Integer pos = new Integer(position);

			if (!mQueue.contains(pos)) {
				mQueue.add(pos);
				// Set on the first request and never cleared, so from then on every time the queue
				// empties the run loop posts a queue-empty message.
				isLoadingOnceRequested = true;
				notifyAll();
			}

		}

		boolean isLoadingOnceRequested = false;

		public synchronized void load(int first, int last) {

			for (int i = first; i <= last; i++) {
				get(i);
			}
		}

		/**
		 * The flag is set under the monitor and the waiting thread woken; run then exits at its
		 * loop check.
		 */
		public void release() throws IOException {
			synchronized (this) {
				running = false;
				notifyAll();
			}
			if (dataRaFile != null) {
				dataRaFile.close();
			}
		}

		public void run() {

			while (running) {
				synchronized (this) {
					if (mQueue.isEmpty()) {
						if (isLoadingOnceRequested) { // All requested messages
														// are read: publish
														// them and hide the
														// loading dialog
							mMessageLoadedHandler.obtainMessage(MESSAGE_QUEUE_IS_EMPTY, -1, -1, null).sendToTarget();

						}
						try {
							// Waits only while running, and continue re-checks the running flag
							// after each wake.
							if (running) {
								wait();
							}
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}

				IMMessage message = null;
				try {
					if (mBaseDir == null) {
						mBaseDir = mImService.getApplication().getDir(
								HISTORY_DIR, Context.MODE_PRIVATE);
					}

					if (dataRaFile == null) {

						File mainFile = new File(mBaseDir, mHistoryDataFileId);

						dataRaFile = new RandomAccessFile(mainFile, "r");

					}

					// peek keeps the entry queued while it is read, so get's duplicate check still
					// sees it.
					int messagePosition = mQueue.peek();

					long offset = mImMessagesOffsets[messagePosition];

					dataRaFile.seek(offset);

					// Mirrors the writer's record layout: a 4-byte length, then that many payload
					// bytes.
					int contentLength = dataRaFile.readInt();
					byte[] b = ByteArrayCache.getByteArray(contentLength);
					dataRaFile.read(b, 0, contentLength);

					mTempByteBuffer.recycle();
					mTempByteBuffer.setByteBuffer(b, 0, contentLength);

					// The first field selects the layout, and the reads that follow must match the
					// order in which the message serialized itself when it was saved.
					int protocolType = mTempByteBuffer.readUL();
					if (protocolType == 1) {

						int directionType = mTempByteBuffer.readUL();
						int messageFlags = mTempByteBuffer.readUL();
						String content = mTempByteBuffer.readLpsUnicode();
						long timestamp = mTempByteBuffer.readLong();
						// confirmation status, not used
						mTempByteBuffer.readUL();
						boolean isSMSMessage = (mTempByteBuffer.readUL() != 0);
						boolean isBlogostatusMessage = (mTempByteBuffer
								.readUL() != 0);
						long blogostatusId = mTempByteBuffer.readLong();
						boolean isMultichatMessage = (mTempByteBuffer.readUL() != 0);
						String multichatFrom = mTempByteBuffer.readLpsUnicode();
						boolean isWakeupMessage = (mTempByteBuffer.readUL() != 0);

						MRIMMessage mrimMessage = new MRIMMessage(directionType,
								messageFlags, content, timestamp, -1);

						mrimMessage.setSMSMessage(isSMSMessage);

						mrimMessage.setBlogostatusMessage(isBlogostatusMessage);
						mrimMessage.setBlogostatusId(blogostatusId);

						mrimMessage.setMultichatMessage(isMultichatMessage);
						mrimMessage.setMultichatFrom(multichatFrom);

						mrimMessage.setWakeup(isWakeupMessage);
						// Messages loaded from history are marked confirmed.
						mrimMessage.setMessageConfirmed();

						message = mrimMessage;

					} else if (protocolType == 2) {
						int directionType = mTempByteBuffer.readUL();
						int messageFlags = mTempByteBuffer.readUL();
						String content = mTempByteBuffer.readLpsUnicode();
						long timestamp = mTempByteBuffer.readLong();
						// confirmation status, not used
						mTempByteBuffer.readUL();

						ICQMessage icqMessage = new ICQMessage(directionType,
								messageFlags, content, timestamp, -1);

						icqMessage.setMessageConfirmed();

						message = icqMessage;
					}

					// For any other protocol type, message stays null and that null is still
					// added, so getView shows a loading row for it.
					mTempByteBuffer.recycle();

					imMessagesTempBuffer.addElement(message);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// The entry is removed even after an IOException; nothing is added for it and it
				// is not retried.
				mQueue.poll();
				mMessageLoadedHandler.obtainMessage(MESSAGE_MESSAGE_LOADED, -1, -1, message).sendToTarget();
			}
		}
	}

	/**
	 * Holds index-entry positions, already converted from list positions by get.
	 */
	private ConcurrentLinkedQueue<Integer> mQueue = new ConcurrentLinkedQueue<Integer>();

	private MrimChatHistory mMrimChatHistory;

	/**
	 * Called from IMMessageHistory.release when the adapter is dropped.
	 */
	public void release() throws IOException {
		mLoadTask.release();
	}

	public void setMrimChatPaintingTools(ChatPaintingTool mrimChatPaintingTools) {
		mMrimChatPaintingTool = mrimChatPaintingTools;
	}

	/**
	 * Bound to the looper of the thread that constructed the adapter; the buffer and loading flag
	 * are changed here.
	 */
	private Handler mMessageLoadedHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_QUEUE_IS_EMPTY:
				if(mMrimChatHistory != null) {
				mMrimChatHistory.dismissLoadingDialog();
				}
				// The batch is appended in read order, which continues the newest-first order of
				// the rows above it.
				mImMessagesBuffer.addAll(imMessagesTempBuffer);
				imMessagesTempBuffer.removeAllElements();
				loading = false;
				notifyDataSetChanged();
				break;
			case MESSAGE_MESSAGE_LOADED:
				break;
			}

			msg.obj = null;
		}
	};
}
