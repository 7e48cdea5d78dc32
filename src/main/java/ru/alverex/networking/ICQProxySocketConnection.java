/*
 * Connection used for file transfer that, in frame mode, cuts incoming data into proxy frames and
 * 256-byte frames beginning with "OFT2", posting each as its own ByteBuffer to the handler. With
 * frame mode off, bytes stay in the receive buffer for readDataFromSocket to pull raw. When the
 * send queue empties, the current FileSender is told, so it can queue more data. The receive
 * buffer is capped at 32 KiB so the reader stalls early.
 */
package ru.alverex.networking;

import android.os.Handler;

import java.io.IOException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.util.ByteBuffer;

public class ICQProxySocketConnection extends AbstractSocketConnection implements FileTransferSocketInterface {
	private static final String TAG = "ICQProxyConnection";

	private boolean mFrameMode = true;
	private FileSender mCurrentFileSender;
	
	public final static int MESSAGE_PROXY_PACKET_RECEIVED = 1;
	public final static int MESSAGE_PROXY_CONNECTION_CLOSED_BY_SERVER = 2;
	public final static int MESSAGE_PROXY_CONNECTION_FAILED = 3;
	public final static int MESSAGE_PROXY_CONNECTED = 4;
	public final static int MESSAGE_OFT_PACKET_RECEIVED = 5;
	
	public ICQProxySocketConnection(Handler handler,IMService imservice) {
		super(handler,imservice);
		// 32*1024 = 32768 bytes buffered before the reader pauses.
		setMaxReceiveBufferSize(32*1024);
	}	

	@Override
	public void handleConnected() {
		sendMessageToHandler(MESSAGE_PROXY_CONNECTED);		
	}

	@Override
	public void handleOutputBufferIsEmpty() {
		FileSender fileSender = mCurrentFileSender;
		if (fileSender != null) fileSender.handleSocketSendBufferIsEmpty();
	}

	@Override
	public void handleSessionClosedByServer() {
		sendMessageToHandler(MESSAGE_PROXY_CONNECTION_CLOSED_BY_SERVER);		
	}

	@Override
	public void handleConnectionFailed(int errorCodeId, String errorDetails) {
		sendMessageToHandler(MESSAGE_PROXY_CONNECTION_FAILED, errorCodeId, -1, null);
	}

	@Override
	public void handleRawDataReceived(ByteBuffer buffer) throws IOException {
		// Repeats until neither frame type is complete at the head; a proxy frame followed by an
		// OFT frame is handled in one pass. mFrameMode is checked at each step, so turning it off
		// mid-loop leaves the rest for raw reads.
		while(mFrameMode && (checkForProxyPacket(buffer) || checkForOftPacket(buffer)))
		{
			if (mFrameMode && checkForProxyPacket(buffer))
			{
				handleIncomingProxyFrame(buffer);
			}
			if (mFrameMode && checkForOftPacket(buffer))
			{
				handleIncomingOftFrame(buffer);
			}
		}
	}
	
	private static final boolean checkForOftPacket(ByteBuffer buffer) throws IOException 
	{
		int dataLen = buffer.getBytesCountAvailableToRead();
		
		// An OFT frame has a fixed 256-byte size and is recognised only once all of it is
		// buffered.
		if (dataLen >= 256)
		{
			if ((buffer.checkByte(0) == 'O') && (buffer.checkByte(1) == 'F') && (buffer.checkByte(2) == 'T') && (buffer.checkByte(3) == '2'))
			{
				return true;
			}
		}
		
		return false;
	}

	private static final boolean checkForProxyPacket(ByteBuffer buffer) throws IOException 
	{
		if (buffer.getBytesCountAvailableToRead() >= 4)
		{
			if (buffer.checkWord(2) == 0x44A)
			{
				// Frame size is the word at offset 0 plus 2, so a word of 10 with 0x44A at offset
				// 2 needs 12 buffered bytes.
				if (buffer.getBytesCountAvailableToRead() >= buffer.checkWord(0) + 2)
				{
					return true;
				}
			}
		}
		return false;	
	}
	
	private void handleIncomingOftFrame(ByteBuffer buffer) throws IOException
	{
		ByteBuffer packet = new ByteBuffer(256);
		// Moves the 256 bytes out of the receive buffer into the new packet.
		packet.read(buffer, 256);
		sendMessageToHandler(MESSAGE_OFT_PACKET_RECEIVED, -1, -1, packet);
	}
	
	private void handleIncomingProxyFrame(ByteBuffer buffer) throws IOException
	{
		int bytesReceived = buffer.checkWord(0) + 2;
		ByteBuffer packet = new ByteBuffer(bytesReceived);
		packet.read(buffer, bytesReceived);
		sendMessageToHandler(MESSAGE_PROXY_PACKET_RECEIVED, -1, -1, packet);
	}
	
	/**
	 * Does not wait for data: it copies the smaller of length and what is buffered, so with 100
	 * bytes buffered and length 256 it returns 100, and 0 when empty.
	 */
	public int readDataFromSocket(byte[] buffer, int position, int length) throws IOException
	{
		int ret = 0;
		ByteBuffer inBuff = getSocketInputDataBuffer();
		synchronized (inBuff){		
			int bytesAvailable = inBuff.getBytesCountAvailableToRead();
	
			if (bytesAvailable >= length)
			{
				int copyLength = length;
	
				inBuff.read(buffer, position, copyLength);
				
				ret = copyLength;
			}
			else
			{
				int copyLength = bytesAvailable;
	
				inBuff.read(buffer, position, copyLength);
				
				ret = copyLength;
			}
		}
		return ret;
	}
	
	public void writeDataToSocket(byte[] buffer, int position, int length)
	{
		write(buffer, position, length);
	}
	
	@Override
	public void setFileSender(FileSender fileSender){
		mCurrentFileSender = fileSender;
	}
	
	/**
	 * Turning it off makes handleRawDataReceived leave all data in the buffer.
	 */
	public void setFrameMode(boolean flag){
		mFrameMode = flag;
	}
}
