/*
 * Holds one MRIM chat message. The constructor fixes the content type, direction, body, timestamp
 * and packet sequence. Setters then record later state: sent, delivery and confirmation flags,
 * plus the SMS, blog-status, multichat and wakeup markers. Each setter that changes sent, delivery
 * or confirmation state also drops the cached Spannable, so getSpannableText returns null until
 * setSpannableText stores a new one. serializeToByteBufferForIMHistory writes a versioned record
 * of the content, direction, timestamp, confirmation and marker fields in a fixed order.
 */
package ru.alverex.instantmessanger.mrim;

import android.text.Spannable;

import ru.alverex.instantmessanger.IMMessage;
import ru.alverex.util.ByteBuffer;

public class MRIMMessage extends IMMessage{

	private int mContentType;
	private int mDirectionType;
	private String mMessageBody;
	private long mTimestamp;
	private int mMrimPacketSeq;
	private boolean mIsConfirmed;
	private boolean mIsSent;
	/**
	 * Rendered-text cache filled only through setSpannableText; null means nothing is cached.
	 */
	private Spannable mSpannableTextCache;
	private boolean mIsNotDelivered;
	private boolean mIsSMSMessage;
	private boolean mIsBlogostatusMessage;
	private boolean mIsMultichatMessage;
	private long mBlogostatusId;
	/**
	 * Starts as an empty string rather than null, so serialization writes an empty sender when
	 * setMultichatFrom was never called.
	 */
	private String mMultichatFrom = "";
	private boolean isWakeup;
	/**
	 * Sent, delivery and all marker flags start false, and only confirmation depends on direction:
	 * directionType 2 gives mIsConfirmed false, and any other value gives true.
	 */
	public MRIMMessage(int contentType, int directionType, String messageBody, long timestamp, int mrimPacketSeq) {
		mContentType = contentType;
		mDirectionType = directionType;
		mMessageBody = messageBody;
		mTimestamp = timestamp;
		mMrimPacketSeq = mrimPacketSeq;
		// исходящие сообщения (тип 2) ждут подтверждения
		mIsConfirmed = directionType == 2 ? false : true; 
	}

	/**
	 * Copies the constructor fields and the confirmation flag only. The sent, delivery, SMS,
	 * blog-status, multichat and wakeup fields keep their defaults, and the text cache starts
	 * empty.
	 */
	public MRIMMessage(MRIMMessage other) {
		mContentType = other.mContentType;
		mDirectionType = other.mDirectionType;
		mMessageBody = other.mMessageBody;
		mTimestamp = other.mTimestamp;
		mMrimPacketSeq = other.mMrimPacketSeq;
		mIsConfirmed = other.mIsConfirmed;
		mSpannableTextCache = null;
	}
	
	@Override
	public int getContentType() {
		return mContentType;
	}
	
	/**
	 * The write order is the record layout. A reader must consume the leading version 1, then each
	 * value in exactly this sequence, with each boolean stored as 1 or 0 in a writeUL slot.
	 */
	@Override
	public void serializeToByteBufferForIMHistory(ByteBuffer byteBuffer) {
		byteBuffer.writeUL(1); //версия формата хранения данных
		byteBuffer.writeUL(mContentType);
		byteBuffer.writeUL(mDirectionType);
		byteBuffer.writeLpsUnicode(mMessageBody);
		byteBuffer.writeLong(mTimestamp);
		byteBuffer.writeUL(mIsConfirmed ? 1 : 0);
		byteBuffer.writeUL(mIsSMSMessage ? 1 : 0);
		byteBuffer.writeUL(mIsBlogostatusMessage ? 1 : 0);
		byteBuffer.writeLong(mBlogostatusId);
		byteBuffer.writeUL(mIsMultichatMessage ? 1 : 0);
		byteBuffer.writeLpsUnicode(mMultichatFrom);
		byteBuffer.writeUL(isWakeup ? 1 : 0);
	}
	
	@Override
	public int getDirectionType() {
		return mDirectionType;
	}
	
	@Override
	public String getContent() {
		return mMessageBody;
	}
	
	@Override
	public long getTimestamp() {
		return mTimestamp;
	}
	
	@Override
	public boolean getConfirmationStatus() {
		return mIsConfirmed;
	}
	
	public void setSMSMessage(boolean isSMSMessage) {
		mIsSMSMessage = isSMSMessage;
	}
	
	public boolean isSMSMessage() {
		return mIsSMSMessage;
	}
	public void setBlogostatusMessage(boolean isBlogostatusMessage) {
		mIsBlogostatusMessage = isBlogostatusMessage;
	}
	
	public void setBlogostatusId(long blogostatusId) {
		mBlogostatusId = blogostatusId;
	}
	
	public long getBlogostatusId() {
		return mBlogostatusId;
	}
	
	public boolean isBlogostatusMessage() {
		return mIsBlogostatusMessage;
	}
	
	public void setMultichatMessage(boolean isMultichatMessage) {
		mIsMultichatMessage = isMultichatMessage;
	}
	
	public boolean isMultichatMessage() {
		return mIsMultichatMessage;
	}
	
	public void setMultichatFrom(String multichatFrom) {
		mMultichatFrom = multichatFrom;
	}
	
	public String getMultichatFrom() {
		return mMultichatFrom;
	}
	
	/**
	 * Confirmation is one-way: nothing in this class sets it back to false after construction.
	 */
	@Override
	public void setMessageConfirmed() {
		mIsConfirmed = true;
		mSpannableTextCache = null;
	}

	/**
	 * Fixed protocol identifier 1, the same value MRIMProtocolPlugin.getImProtocolPluginType
	 * returns.
	 */
	@Override
	public int getImProtocolType() {
		return 1;
	}

	public int getMrimPacketSeq() {
		return mMrimPacketSeq;
	}

	public void setWasSend() {
		mIsSent = true;
		mSpannableTextCache = null;
	}

	@Override
	public boolean isMessageWasSend() {
		return mIsSent;
	}
	
	public void setSpannableText(Spannable spannableText) {
		mSpannableTextCache = spannableText;
	}
	
	public Spannable getSpannableText() {
		return mSpannableTextCache;
	}

	/**
	 * The delivery flag can be set and cleared repeatedly, and each change resets the text cache.
	 */
	public void setIsNotDelivered() {
		mIsNotDelivered = true;
		mSpannableTextCache = null;
	}

	public void setIsDelivered() {
		mIsNotDelivered = false;
		mSpannableTextCache = null;
	}

	public boolean getIsNotDelivered() {
		return mIsNotDelivered;
	}
	
	public boolean isWakeup() {
		return isWakeup;
	}

	public void setWakeup(boolean isWakeup) {
		this.isWakeup = isWakeup;
	}

}
