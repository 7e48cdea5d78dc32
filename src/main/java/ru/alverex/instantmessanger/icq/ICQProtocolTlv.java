/*
 * Parses one type-length-value record. readFromByteBuffer takes a type word and a length word,
 * then reads that many bytes of value into mData, and getData hands out a new ByteBuffer built
 * from them.
 */
package ru.alverex.instantmessanger.icq;

import java.io.IOException;

import ru.alverex.util.ByteBuffer;

public class ICQProtocolTlv {
	private ByteBuffer mData;

	private int mLength;

	private int mType;

	public ICQProtocolTlv() {
		mData = new ByteBuffer();
	}

	public ByteBuffer getData() {
		return new ByteBuffer(mData);
	}

	public int getLength() {
		return mLength;
	}

	public int getType() {
		return mType;
	}

	public void readFromByteBuffer(ByteBuffer buffer) throws IOException {

		mType = buffer.readWord();
		mLength = buffer.readWord();

		mData.read(buffer, mLength);
	}

}
