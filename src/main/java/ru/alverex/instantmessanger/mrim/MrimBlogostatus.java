/*
 * Holds one blog-status entry: id, time, text and reply details. serializeToDataOutputStream and
 * inflateFromDataInputStream share one layout, two longs then a UTF string, so they must change
 * together. The reply nick and reply flag are not part of that layout and come back as null and
 * false.
 */
package ru.alverex.instantmessanger.mrim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MrimBlogostatus {
	private long mId;
	private long mTime;
	private String mText = "";
	private String mReplyToNick;
	private boolean mIsReply;
	
	public MrimBlogostatus() {}
	
	public MrimBlogostatus(long id, long time, String text) {
		mId = id;
		mTime = time;
		mText = text;
	}

	public long getId() {
		return mId;
	}
	
	public String getText() {
		return mText;
	}

	public long getTime() {
		return mTime;
	}
	
	public void setmReplyToNick(String mReplyToNick) {
		this.mReplyToNick = mReplyToNick;
	}
	
	public void setmIsReply(boolean mIsReply) {
		this.mIsReply = mIsReply;
	}
	public String getmReplyToNick() {
		return mReplyToNick;
	}
	public boolean ismIsReply() {
		return mIsReply;
	}

	public static final MrimBlogostatus inflateFromDataInputStream(DataInputStream dataInputStream) throws IOException {
		long id = dataInputStream.readLong();
		long time = dataInputStream.readLong();
		String text = dataInputStream.readUTF();
		return new MrimBlogostatus(id, time, text);
	}
	
	/**
	 * writeUTF limits the encoded text to 65535 bytes.
	 */
	public void serializeToDataOutputStream(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeLong(mId);
		dataOutputStream.writeLong(mTime);
		dataOutputStream.writeUTF(mText);
	}
}
