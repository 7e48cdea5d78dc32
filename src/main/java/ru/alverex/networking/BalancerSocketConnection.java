/*
 * Treats the server closing the session as the delivery of an address. The buffered bytes are read
 * as characters, those Util accepts are kept, and Util splits the result into host and port.
 * MESSAGE_MRIM_IP_ADDRESS_RECEIVED is then posted with the port in arg1 and the host as obj, or
 * with a null host and port 0 when parsing fails. Connection failures are posted as
 * MESSAGE_HANDLE_ERROR with the code and the details.
 */
package ru.alverex.networking;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.util.ByteBuffer;
import ru.alverex.util.Util;

public class BalancerSocketConnection extends AbstractSocketConnection {
	private static final String TAG = "BalancerSocketConnection";
	private static final boolean E = true;	
	
	public BalancerSocketConnection(Handler handler, IMService imservice) {
		super(handler, imservice);
	}

	@Override
	public void handleConnected() {
		sendMessageToHandler(MESSAGE_STATE_CONNECTED);
	}

	@Override
	public void handleOutputBufferIsEmpty() {
	}

	@Override
	public void handleSessionClosedByServer() {
		// The balancer session is closed, it means, that it provides
		// mrim-server address in the input buffer.
		
		String socketAddr = null;
		ByteBuffer buffer = getSocketInputDataBuffer();
		
		//*****  Try to read right server address *****//
		try {
			socketAddr = readBalancerRightMrimAddress(buffer);
		} catch (IOException e) {
			if (E) Log.e(TAG, "handleSessionClosedByServer(): " + this.toString() + ": cannot parse right ip address. details: " + e.getMessage());
		}		
		//***** Get host address and port number from full-server-address string *****//
		String ipAdress = null;
		int port = 0;		
		if (socketAddr != null) {
			try {
				ipAdress = Util.getIpAddressFromFullServiceAddress(socketAddr);
				port = Util.getPortNumberFromFullServiceAddress(socketAddr);
			} catch (Exception e) {
				if (E) Log.e(TAG, "handleSessionClosedByServer(): " + this.toString() + ": cannot parse right ip address. details: " + e.getMessage());
				// Reset together, so a failure after the host was parsed still posts a null host
				// with port 0.
				ipAdress = null;
				port = 0;
			} 
		}
		
		//***** Send MESSAGE_MRIM_IP_ADDRESS_RECEIVED to the Handler *****//
		sendMessageToHandler(MESSAGE_MRIM_IP_ADDRESS_RECEIVED, port, -1, ipAdress);
		
	}

	@Override
	public void handleConnectionFailed(int erroCodeId, String errorDetails) {
		sendMessageToHandler(MESSAGE_HANDLE_ERROR, erroCodeId, -1, errorDetails);
	}

	/**
	 * Incoming bytes stay in the buffer until the server closes the session.
	 */
	@Override
	public void handleRawDataReceived(ByteBuffer buffer) throws IOException {
	}

	
	/**
	 * Consumes exactly the bytes available on entry, one character per byte, and drops any
	 * character Util rejects; an empty buffer yields an empty string, not null.
	 */
	private static String readBalancerRightMrimAddress(ByteBuffer buffer) throws IOException {
		int avail = buffer.getBytesCountAvailableToRead();
		StringBuffer sb = new StringBuffer();
		
		for (int i=avail;i>0;i--) {
			char ch = (char)(buffer.readByte());
			if (Util.isValidInetChar(ch)) sb.append(ch);
		}
		
		return sb.toString();
	}
}
