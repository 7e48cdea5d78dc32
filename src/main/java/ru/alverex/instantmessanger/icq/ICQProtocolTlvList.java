/*
 * Holds TLV records parsed back to back from a ByteBuffer and finds them by type; each read
 * appends to the list without clearing it.
 */
package ru.alverex.instantmessanger.icq;

import java.io.IOException;
import java.util.Vector;

import ru.alverex.util.ByteBuffer;

public class ICQProtocolTlvList {

	private Vector<ICQProtocolTlv> mTlvs;

	public ICQProtocolTlvList() {

		mTlvs = new Vector<ICQProtocolTlv>();
	}

	public ICQProtocolTlv getTlv(int type) {

		// Scans from the end, so when a type occurs more than once the last record read wins;
		// returns null if none matches.
		ICQProtocolTlv tlv = null;
		Vector<ICQProtocolTlv> tlvs = mTlvs;

		for (int i = tlvs.size(); --i >= 0;) {
			if (tlvs.elementAt(i).getType() == type) {
				tlv = tlvs.elementAt(i);
				break;
			}
		}

		return tlv;
	}

	public void readFromByteBuffer(ByteBuffer buffer) throws IOException {

		while (buffer.getBytesCountAvailableToRead() > 0) {
			ICQProtocolTlv tlv = new ICQProtocolTlv();
			tlv.readFromByteBuffer(buffer);
			mTlvs.addElement(tlv);
		}
	}

	public void readFromByteBuffer(ByteBuffer buffer, int tlvsCount)
			throws IOException {

		for (int i = 0; i < tlvsCount; i++) {
			ICQProtocolTlv tlv = new ICQProtocolTlv();
			tlv.readFromByteBuffer(buffer);
			mTlvs.addElement(tlv);
		}
	}

	public void readFromByteBufferWithLength(ByteBuffer buffer, int DataLength)
			throws IOException {

		int tlvsLen = 0;

		while (tlvsLen < DataLength) {
			ICQProtocolTlv tlv = new ICQProtocolTlv();
			tlv.readFromByteBuffer(buffer);
			// The +4 counts the type and length words in front of each value; for example,
			// DataLength 10 with value lengths 2 and 4 gives a running total of 6, then 10, and
			// the loop stops.
			tlvsLen += tlv.getLength() + 4;

			mTlvs.addElement(tlv);
		}
	}
}
