/*
 * Reads one part of a multipart offline message from a reader shared across parts. It takes header
 * lines first, then body lines up to the next boundary line, and reports whether that boundary
 * closes the message.
 */
package ru.alverex.instantmessanger.mrim;

import java.io.BufferedReader;
import java.util.HashMap;

public class MRIMOfflineMessagePart {
	private HashMap<String,String> mHeader = new HashMap<String,String>();
	private String mMessage;
	
	public HashMap<String, String> getHeader() {
		return mHeader;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public boolean parse(BufferedReader br, String boundary) throws Exception {
		String thisLine;
		while((thisLine = br.readLine()) != null) {
			// Headers end at an empty line or at any line containing the boundary.
			if(thisLine.length() > 0 && !thisLine.contains(boundary)) {
				mHeader.put(thisLine.substring(0, thisLine.indexOf(':')), thisLine.substring(thisLine.indexOf(':') + 2));
			} else {
				break;
			}
		}
		StringBuffer sb = new StringBuffer();
		while((thisLine = br.readLine()) != null) {
			if(!thisLine.contains(boundary)) {
				sb.append(thisLine);
			} else {
				break;
			}
		}
		// This is the last part when input ran out or the stopping line contains the boundary
		// followed by "--", e.g. "--XYZ--" for boundary XYZ.
		boolean isLastPart = thisLine == null || thisLine.contains(new StringBuffer(boundary).append("--").toString());
		mMessage = sb.toString();
		return isLastPart;
	}
}
