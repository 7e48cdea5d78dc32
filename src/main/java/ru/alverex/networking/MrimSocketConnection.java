/*
 * Main MRIM connection: it splits incoming bytes into binary packets and posts each to the Handler
 * as MESSAGE_MRIM_PACKET_RECEIVED. A packet has a 44-byte header that starts with 0xDEADBEEF and
 * holds the body length at offset 16. Bytes that do not begin with the magic are dropped in 4-byte
 * steps until a header lines up. Connect, error and server-close events go to the same Handler; an
 * empty send buffer is ignored.
 */
package ru.alverex.networking;

import android.os.Handler;

import java.io.IOException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.util.ByteBuffer;

public class MrimSocketConnection extends AbstractSocketConnection {

    private static final String TAG = MrimSocketConnection.class.getSimpleName();

    private static final boolean LOG_ENABLED = true;

    public MrimSocketConnection(Handler handler, IMService imService) {
        super(handler, imService);
    }

    public void handleConnected() {
        sendMessageToHandler(MESSAGE_STATE_CONNECTED);
    }

    @Override
    public void handleConnectionFailed(int errorCode, String descr) {
        sendMessageToHandler(MESSAGE_HANDLE_ERROR, errorCode, -1, descr);
    }

    private void handleIncomingMrimPacket(ByteBuffer buffer) throws IOException{
        int packetSize = getMrimPacketSize(buffer);

		ByteBuffer packetBuffer = new ByteBuffer(packetSize);
		// Copies the packet into a buffer of exactly its size, which moves the socket buffer past
		// it.
		packetBuffer.read(buffer, packetSize);

		sendMessageToHandler(MESSAGE_MRIM_PACKET_RECEIVED, -1, -1, packetBuffer );
	}
    

    // Пропускает данные до магического числа заголовка MRIM и проверяет, что пакет получен целиком
    private static final boolean isMrimPacketAvailableInTheBuffer(ByteBuffer dataBuffer) throws IOException {
    	        while (true) {
	            int dataAvailable = dataBuffer.getBytesCountAvailableToRead();
	            // Drops 4 bytes at a time while more than 4 bytes remain and the magic is not at
	            // the read position.
	            if (dataAvailable > 4 && dataBuffer.checkUL(0) != 0xDEADBEEF) {
	                dataBuffer.skip(4);
	                continue;
	            } 
	            // The magic has been found or too few bytes remain; the full 44-byte header is
	            // needed before the length at offset 16 is read.
	            if (dataAvailable >= 44) {
	            	return dataAvailable >= getMrimPacketSize(dataBuffer);
	            }
	            return false;
	        }
    }

    private static int getMrimPacketSize(ByteBuffer dataBuffer) throws IOException {
        // The length is read as an int, so it is rejected if negative or if adding the 44-byte
        // header would overflow.
        int messageSize = dataBuffer.checkUL(16);
        if (messageSize < 0 || messageSize > Integer.MAX_VALUE - 44) {
            throw new IOException("Invalid MRIM packet length: " + messageSize);
        }
        return messageSize + 44;
    }
    
    public void handleRawDataReceived(ByteBuffer dataBuffer) throws IOException {
			while ( isMrimPacketAvailableInTheBuffer(dataBuffer ) ) handleIncomingMrimPacket(dataBuffer);
     	}

    @Override
	public void handleSessionClosedByServer() {
		sendMessageToHandler(MESSAGE_SESSION_CLOSED_BY_SERVER);
	}

	@Override
	public void handleOutputBufferIsEmpty() {
	}

}
