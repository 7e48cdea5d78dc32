/*
 * Holds one ICQ chat message with its content type, direction, text, timestamp and protocol
 * cookie, plus confirmation, sent and delivery flags. Each setter that changes a flag also drops
 * the cached Spannable. After that, getSpannableText returns null until a caller renders the text
 * again and stores it with setSpannableText.
 */
package ru.alverex.instantmessanger.icq;

import android.text.Spannable;

import ru.alverex.instantmessanger.IMMessage;
import ru.alverex.util.ByteBuffer;

public class ICQMessage extends IMMessage {

	// Message content type
	private int mContentType;

	// Direction type (i.e. sent or received)
	private int mDirectionType;

	private String mMessageBody;

	private long mIcqMessageCookie;

	private boolean mIsNotDelivered;

	// Set once the message was sent
	private boolean mIsSent;

	private boolean mIsConfirmed;

	private long mTimestamp;

	private Spannable mSpannableTextCache;

	public ICQMessage(int contentType, int directionType, String messageBody) {
		mContentType = contentType;
		mDirectionType = directionType;
		mMessageBody = messageBody;
		mTimestamp = System.currentTimeMillis();

		// Messages made with this constructor always start confirmed and keep a cookie of 0.
		mIsConfirmed = true;
	}

	public ICQMessage(int contentType, int directionType, String messageBody,
			long timestamp, long icqMessageCookie) {

		mContentType = contentType;
		mDirectionType = directionType;
		mMessageBody = messageBody;
		mTimestamp = timestamp;
		mIcqMessageCookie = icqMessageCookie;

		// Only direction type 2 starts unconfirmed; setMessageConfirmed later sets the flag to
		// true.
		mIsConfirmed = directionType != 2;
	}

	/**
	 * The sent and not-delivered flags are not copied, so the copy starts with both false, and its
	 * rendered-text cache starts empty.
	 */
	public ICQMessage(ICQMessage other) {
		mContentType = other.mContentType;
		mDirectionType = other.mDirectionType;
		mMessageBody = other.mMessageBody;
		mTimestamp = other.mTimestamp;
		mIcqMessageCookie = other.mIcqMessageCookie;
		mIsConfirmed = other.mIsConfirmed;
		mSpannableTextCache = null;
	}

	@Override
	public boolean getConfirmationStatus() {
		return mIsConfirmed;
	}

	@Override
	public String getContent() {
		return mMessageBody;
	}

	@Override
	public int getContentType() {
		return mContentType;
	}

	@Override
	public int getDirectionType() {
		return mDirectionType;
	}

	public long getIcqMessageCookie() {
		return mIcqMessageCookie;
	}

	@Override
	public int getImProtocolType() {
		// This is the same protocol value 2 that serializeToByteBufferForIMHistory writes first
		// and that ICQProtocolPlugin reports as its plugin type.
		return 2;
	}

	public boolean getIsNotDelivered() {
		return mIsNotDelivered;
	}

	public Spannable getSpannableText() {
		return mSpannableTextCache;
	}

	@Override
	public long getTimestamp() {
		return mTimestamp;
	}

	@Override
	public boolean isMessageWasSend() {
		return mIsSent;
	}

	@Override
	public void serializeToByteBufferForIMHistory(ByteBuffer buffer) {
		// The history record is written in this order: protocol 2, content type, direction, body,
		// timestamp, then confirmed as 1 or 0. The cookie and the sent and delivery flags are not
		// stored.
		buffer.writeUL(2);
		buffer.writeUL(mContentType);
		buffer.writeUL(mDirectionType);
		buffer.writeLpsUnicode(mMessageBody);
		buffer.writeLong(mTimestamp);
		buffer.writeUL(mIsConfirmed ? 1 : 0);
	}

	public void setIsDelivered() {
		mIsNotDelivered = false;
		mSpannableTextCache = null;
	}

	public void setIsNotDelivered() {
		mIsNotDelivered = true;
		mSpannableTextCache = null;
	}

	@Override
	public void setMessageConfirmed() {
		mIsConfirmed = true;
		mSpannableTextCache = null;
	}

	public void setSpannableText(Spannable spannable) {
		mSpannableTextCache = spannable;
	}

	public void setWasSend() {
		mIsSent = true;
		mSpannableTextCache = null;
	}

}
