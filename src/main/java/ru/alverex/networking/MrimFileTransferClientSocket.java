/*
 * Client side of a file transfer connection: it splits incoming bytes into zero-terminated "MRA"
 * text messages and binary packets, and posts each to the Handler under the message codes declared
 * below. A binary packet has a 44-byte header that starts with 0xDEADBEEF and holds the body
 * length at offset 16. Connect, error and server-close events go to the same Handler. When the
 * send buffer drains, the FileSender last given to setFileSender is told. readDataFromSocket and
 * writeDataToSocket give the transfer code raw access to the buffered input and to the output.
 */
package ru.alverex.networking;

import android.os.Handler;

import java.io.IOException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.util.ByteBuffer;

public class MrimFileTransferClientSocket extends AbstractSocketConnection implements FileTransferSocketInterface{
	
	private static final String TAG = MrimFileTransferClientSocket.class.getSimpleName();
	
	
	public static final int MESSAGE_SOCKET_CONNECTED          = 0x01;
	public static final int MESSAGE_SOCKET_ERROR              = 0x02;
	public static final int MESSAGE_SOCKET_CLOSED_BY_SERVER   = 0x03;
	public static final int MESSAGE_MRA_FT_MESSAGE_RECEIVED   = 0x04;
	public static final int MESSAGE_PROXY_MRIM_PACKET_RECEIVED = 0x05;
	
	private FileSender mCurrentFileSender;
	
	/**
	 * Конструктор
	 * @param handler - обработчик сообщений сокета
	 * @param ims - сервис приложения
	 */
	
	public MrimFileTransferClientSocket(Handler handler, IMService ims) {
    	super(handler, 4000, 50, ims);
    	// Caps the receive buffer at 32768 bytes.
    	setMaxReceiveBufferSize(32*1024);
    }
    
     /**
     * Проверка на наличие в буфере сокета полного MRIM-пакета (заголовок 44 байта и тело).
     */

    private static final boolean isMrimPacketAvailableInTheBuffer(ByteBuffer dataBuffer) throws IOException {
        int dataAvailable = dataBuffer.getBytesCountAvailableToRead();
        // The 44-byte minimum is checked before the magic so that reading the length at offset 16
        // stays inside the received data.
        if (dataAvailable >= 44 && dataBuffer.checkUL(0) == 0xDEADBEEF) {
            // The whole packet must be present: a body length of 100 needs at least 144 available
            // bytes, otherwise the bytes wait for more data.
            return dataAvailable >= getMrimPacketSize(dataBuffer);
        }
        return false;
    }

    private static int getMrimPacketSize(ByteBuffer dataBuffer) throws IOException {
        int bodySize = dataBuffer.checkUL(16);
        // Rejects a negative length and any length whose sum with the 44-byte header would
        // overflow int, so a corrupt header ends the read with IOException.
        if (bodySize < 0 || bodySize > Integer.MAX_VALUE - 44) {
            throw new IOException("Invalid MRIM packet length: " + bodySize);
        }
        return bodySize + 44;
    }
    
    public void handleConnected() {
    	sendMessageToHandler(MESSAGE_SOCKET_CONNECTED);
    }

    public void handleConnectionFailed(int errorCode, String descr) {
    	sendMessageToHandler(MESSAGE_SOCKET_ERROR,errorCode, -1, descr);
    }
    
    /*
     * Буфер отправки опустел - сообщить отправителю файла
     */

	public void handleOutputBufferIsEmpty() {	
		if(mCurrentFileSender != null) mCurrentFileSender.handleSocketSendBufferIsEmpty();
	}

	public void handleRawDataReceived(ByteBuffer dataBuffer) throws IOException {
		
		 // Loops while either kind of frame is complete, so an MRA text followed by a binary
		 // packet in one read are both delivered. It stops on a partial frame, leaving it for the
		 // next read.
		 while ( MrimFileTransferServerSocket.checkForMraFtMessage(dataBuffer) || isMrimPacketAvailableInTheBuffer(dataBuffer) ){
	            	            
		 		  if ( MrimFileTransferServerSocket.checkForMraFtMessage(dataBuffer) ){
	                 String s  = MrimFileTransferServerSocket.readMraFtPacket(dataBuffer);
	                 sendMessageToHandler(MESSAGE_MRA_FT_MESSAGE_RECEIVED, -1, -1, s);
		 		  }
	                
	                if ( isMrimPacketAvailableInTheBuffer(dataBuffer)  ){ 
	                	
	                	int packetSize = getMrimPacketSize(dataBuffer);
	                    // Copies exactly one packet into its own buffer, so the Handler gets a
	                    // standalone packet and the socket buffer's read position moves past it.
	                    ByteBuffer packet = new ByteBuffer(packetSize) ;
	                    packet.read(dataBuffer, packetSize);

	                    sendMessageToHandler(MESSAGE_PROXY_MRIM_PACKET_RECEIVED, -1, -1, packet);
	                } 
	     }	     
	}
	
	 /**
     * Сигнал серверного разрыва соединения
     */
    
    public void handleSessionClosedByServer() {
    	sendMessageToHandler(MESSAGE_SOCKET_CLOSED_BY_SERVER);
    }

	public int readDataFromSocket(byte[] data_, int offset_, int maxLength_)
			throws IOException {
		 ByteBuffer dataBuffer = getSocketInputDataBuffer();
         // Holds the input buffer's lock so the length check and the read happen as one step for
         // any thread that locks the same buffer.
         synchronized (dataBuffer) {
             int len = dataBuffer.getBytesCountAvailableToRead();
             // Returns the smaller of the available and requested counts, so it returns 0 on an
             // empty buffer rather than blocking.
             if (len >= maxLength_) len = maxLength_;
             dataBuffer.read(data_, offset_, len);
             return len;
         }
	}

	@Override
	public void writeDataToSocket(byte[] data_, int offset_, int length_) {
		write(data_, offset_, length_);
		
	}

	@Override
	public void setFileSender(FileSender sender_) {
		// Only one sender is notified at a time; passing null stops the notifications.
		mCurrentFileSender = sender_;
	}

}
