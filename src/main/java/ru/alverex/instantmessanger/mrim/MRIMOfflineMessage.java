/*
 * Parses an offline message stored as mail-style text: header lines, an empty line, then either a
 * plain body or boundary-separated parts read by MRIMOfflineMessagePart. parse must run before
 * getPart, which searches only the parts that parse collected.
 */
package ru.alverex.instantmessanger.mrim;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import ru.alverex.util.ByteBuffer;

public class MRIMOfflineMessage {
	private HashMap<String,String> mHeader = new HashMap<String,String>();
	private String mMessage;
	private Vector<MRIMOfflineMessagePart> mParts = new Vector<MRIMOfflineMessagePart>();

	/**
	 * Returns the first part whose Content-Type contains mediaType as a substring; for example
	 * "text/plain" matches "text/plain; charset=UTF-8". Returns null if none matches. Each part
	 * needs a Content-Type header.
	 */
	public MRIMOfflineMessagePart getPart(String mediaType) {
		for(int i = 0; i < mParts.size(); i++) {
			MRIMOfflineMessagePart part = mParts.elementAt(i);
			HashMap<String,String> partHeaders = part.getHeader();
			String contentType = partHeaders.get("Content-Type");
			if(contentType.contains(mediaType)) {
				return part;
			}
		}
		return null;
	}
	
	public void parse(ByteBuffer byteBuffer) throws Exception {
		// Reads only the buffer's unread bytes, starting at its read marker, decoded with the
		// platform default charset.
		ByteArrayInputStream stream = new ByteArrayInputStream(byteBuffer.getByteBufferData(), byteBuffer.getReadMarker(), byteBuffer.getBytesCountAvailableToRead());
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String thisLine;
		while((thisLine = br.readLine()) != null) {
			if(thisLine.length() > 0) {
				// Splits at the first colon and skips it plus one space, so "Content-Type:
				// text/plain" gives the key Content-Type and the value text/plain. Each header
				// line needs a colon, and a repeated name keeps its last value.
				mHeader.put(thisLine.substring(0, thisLine.indexOf(':')), thisLine.substring(thisLine.indexOf(':') + 2));
			} else {
				break;
			}
		}
		String contentType = mHeader.get("Content-Type");
		// The boundary is everything after "boundary=" to the end of the line, e.g. XYZ from
		// "multipart/alternative; boundary=XYZ". A Content-Type header is required.
		if(contentType.contains("boundary=")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
			MRIMOfflineMessagePart part = new MRIMOfflineMessagePart();
			// part.parse returns true only for the final part, so each earlier part is stored
			// inside the loop and the final one after it.
			while(!part.parse(br, boundary)) {
				mParts.add(part);
				part = new MRIMOfflineMessagePart();
			}
			mParts.add(part);
		} else {
			// Body lines are joined with no line separators.
			StringBuffer sb = new StringBuffer();
			while ((thisLine = br.readLine()) != null) {
				sb.append(thisLine);
			}
			mMessage = sb.toString();
		}
	}
}
