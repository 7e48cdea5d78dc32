/*
 * Cuts FLAP packets out of the receive stream. Bytes before a '*' start marker are dropped, and a
 * packet is taken only once its 6-byte header and the body length given by the word at offset 4
 * are all buffered. Each packet is posted to the handler as its own ByteBuffer.
 */
package ru.alverex.networking;

import android.os.Handler;

import java.io.IOException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.util.ByteBuffer;

public class ICQSocketConnection extends AbstractSocketConnection {
	private static final boolean E = true;
	private static final String TAG = "ICQSocketConnection";	
	
	/**
	 * Constructor
	 * 
	 * @param handler
	 *            A Handler to send messages to
	 */
	public ICQSocketConnection(Handler handler, IMService imservice) {
		super(handler, imservice);
	}

	
	private void handleIncomingIcqFlapPacket(ByteBuffer buffer) throws IOException {
		// A word of 10 at offset 4 gives a 16-byte packet.
		int packetLen = 6 + buffer.checkWord(4);
		ByteBuffer packet = new ByteBuffer(packetLen);
		packet.read(buffer, packetLen);
		sendMessageToHandler(MESSAGE_ICQ_FLAP_PACKET_RECEIVED, -1, -1, packet);
	}

	private static final boolean isIcqFlapPacketAvailableInTheBuffer(ByteBuffer buffer) throws IOException {
		int dataLen;
		
		// skip bytes until the FLAP start marker '*'
		while(true){
			dataLen = buffer.getBytesCountAvailableToRead();
			// The dataLen > 1 test keeps the last byte even when it is not '*', so a lone trailing
			// byte waits for more data.
			if (dataLen > 1 && buffer.checkByte(0) != '*'){
				buffer.skip(1);
				continue;
			}
			break;
		}

		if (dataLen > 6) 
			if (dataLen >= 6 + buffer.checkWord(4)) return true; 
		return false;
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
		sendMessageToHandler(MESSAGE_SESSION_CLOSED_BY_SERVER);
	}

	@Override
	public void handleConnectionFailed(int errorCodeId, String errorDetails) {
		sendMessageToHandler(MESSAGE_HANDLE_ERROR, errorCodeId, -1, errorDetails);
	}

	@Override
	public void handleRawDataReceived(ByteBuffer buffer) throws IOException {
		while (isIcqFlapPacketAvailableInTheBuffer(buffer)) handleIncomingIcqFlapPacket(buffer);
	}
}
