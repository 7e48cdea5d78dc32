/*
 * Abstract base for a protocol connection bound to the IM service, exposing its type tag, a
 * connect start that may fail with IOException, and a disconnected check.
 */
package ru.alverex.instantmessanger;

import java.io.IOException;

public abstract class IMProtocol {

	public static final int IMPROTOCOL_TYPE_MRIM = 1;
	public static final int IMPROTOCOL_TYPE_ICQ = 2;
	
	protected IMService mImService;
	
	public IMProtocol(IMService imService) {
		mImService = imService;
	}
	
	public abstract int getImProtocolType();
	
	public abstract void startConnectingToServer() throws IOException;
	 
	public abstract boolean isImProtocolDisconnected();

}
