/*
 * Parses one item record from a byte buffer in fixed order: a word giving the name length and then
 * the UTF-8 name, then group id, item id and item type as words, then a data-length word and that
 * many bytes copied into the item's own ByteBuffer.
 */
package ru.alverex.instantmessanger.icq;

import java.io.IOException;

import ru.alverex.util.ByteBuffer;

public class ICQSSIItem {

	private String mItemName;
	private int mGroupId;
	private int mItemId;
	private int mItemType;
	private ByteBuffer mItemData;

	public ICQSSIItem(ByteBuffer byteBuffer) throws IOException {
		mItemName = byteBuffer.readStringUTF8(byteBuffer.readWord());
		mGroupId = byteBuffer.readWord();
		mItemId = byteBuffer.readWord();
		mItemType = byteBuffer.readWord();
		int itemDataLen = byteBuffer.readWord();
		mItemData = new ByteBuffer();
		mItemData.read(byteBuffer, itemDataLen);
	}
	
	public int getGroupId() {
		return mGroupId;
	}
	
	public ByteBuffer getItemData() {
		return mItemData;
	}

	public int getItemId() {
		return mItemId;
	}

	public String getItemName() {
		return mItemName;
	}
	
	public int getItemType() {
		return mItemType;
	}

}
