/*
 * Listening side of a file transfer: it accepts a peer connection and scans the incoming bytes
 * only for zero-terminated "MRA" text messages, posting each to the Handler given at construction.
 * It also posts the local "ip:port" it listens on and the moment a client connects. Failure, close
 * and listen-error hooks are empty, so those events post nothing. The two static MRA helpers work
 * directly on the buffer's backing array and read marker, and the client socket reuses them.
 */
package ru.alverex.networking;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;

import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.util.ByteBuffer;

public class MrimFileTransferServerSocket extends AbstractServerSocket implements FileTransferSocketInterface {

    public static final int MESSAGE_CLIENT_SOCKET_CONNECTED   = 0x02;
    public static final int MESSAGE_CANNOT_LISTEN_ON_PORT     = 0x01;
    public static final int MESSAGE_LISTENING_ERROR           = 0x05;
    public static final int MESSAGE_CONNECTION_CLOSED         = 0x03;
    public static final int MESSAGE_CONNECTION_FAILED         = 0x04;
    public static final int MESSAGE_OUTPUTBUFFER_IS_EMPTY     = 0x06;
    public static final int MESSAGE_MRA_FT_MESSAGE_RECEIVED   = 0x07;
    public static final int MESSAGE_LISTENING_ON_ADDRESS      = 0x08;
    
    private Handler mHandler;
    private FileSender mCurrentFileSender;

    private static final String TAG = MrimFileTransferServerSocket.class.getSimpleName();

    public MrimFileTransferServerSocket( Handler handler_ ) {
        super(50);
        setMaxReceiveBufferSize(32*1024);
        mHandler = handler_;
    }
    
    
    /*
     * Буфер отправки опустел - сообщить отправителю файла
     */

	public void handleOutputBufferIsEmpty() {	
		if(mCurrentFileSender != null) mCurrentFileSender.handleSocketSendBufferIsEmpty();
	}    
    
    /**
     * Проверка на наличие в буфере сокета сообщения протокола MRA: начинается с "MRA"
     * и завершается нулевым байтом.
     */

    public static boolean checkForMraFtMessage ( ByteBuffer buffer_){
        // Looks at the backing array from the read marker without copying or consuming anything.
        byte[] dataBuffer = buffer_.getByteBufferData();
        int data_len = buffer_.getBytesCountAvailableToRead(); 
        int pos = buffer_.getReadMarker();

        // Needs more than 2 bytes and the letters M, R, A at the read position; otherwise it
        // returns false at once.
        if ( data_len > 2 && dataBuffer[pos+0] == 'M' && dataBuffer[pos+1] == 'R'  && dataBuffer[pos+2] == 'A'){
        	
        	   // Returns true only once the terminating zero byte has arrived, so a message split
        	   // across reads waits until it is complete.
        	   for(int i=0; i< data_len; i++) { if(dataBuffer[pos + i] == 0) return true;}
        }
        
        return false;         
    }

    /**
     * Читает из буфера сообщение MRA до нулевого байта включительно как строку в CP1251.
     * @param buffer_
     * @return
     * @throws IOException
     */
    
    public static String readMraFtPacket(ByteBuffer buffer_) throws IOException {
    	
        byte[] dataBuffer = buffer_.getByteBufferData() ;
        int pos = buffer_.getReadMarker();
        int data_len = buffer_.getBytesCountAvailableToRead();
        int message_size = 0;
        
        while(message_size < data_len && (dataBuffer[pos + message_size] != 0)) message_size++;        
        // Adds one so the terminator is consumed too: for "MRA x" plus a zero, 5 bytes are counted
        // and 6 are read.
        message_size++; //  \0 charachter

        // Consumes the message from the buffer and moves the read marker, so the next loop pass
        // sees the following bytes.
        return buffer_.readStringCP1251( message_size );       
    }
    
	public void handleCannotListenOnPort() {
		
	}
	
	 @Override
	    public void handleListeningOnAddress(InetAddress inetAddress, int port) {
	        // Posts nothing if the local IP string is unavailable.
	        if(getLocalIpAddressAsString() != null) {
	            StringBuffer strbuf = new StringBuffer(getLocalIpAddressAsString());
	            strbuf
	                .append(':')
	                .append(port);
	            // The text is the local IP string and the port joined by a colon.
	            mHandler.obtainMessage(MESSAGE_LISTENING_ON_ADDRESS, -1, -1, strbuf.toString()).sendToTarget();
	        }
	    }
	 
	 @Override
	 public void handleClientSocketConnected() {
	        mHandler.obtainMessage(MESSAGE_CLIENT_SOCKET_CONNECTED).sendToTarget();
	 }

	public void handleRawDataReceived(ByteBuffer data) throws IOException {    
           
       // Binary data is not parsed here; anything that is not a complete MRA message stays in the
       // buffer.
       while ( checkForMraFtMessage ( data ) ){
        	String s  = readMraFtPacket(data);
            mHandler.obtainMessage ( MESSAGE_MRA_FT_MESSAGE_RECEIVED, -1, -1, s 
            		).sendToTarget();
        }
    }
    
	
	public int readDataFromSocket(byte[] data_, int offset_, int maxLength_)
			throws IOException {
		
		 ByteBuffer dataBuffer = getSocketInputDataBuffer();
         // Same bounded, locked read as the client socket: at most maxLength_ bytes, and 0 when
         // the buffer is empty.
         synchronized (dataBuffer) {
             int len = dataBuffer.getBytesCountAvailableToRead();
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
		mCurrentFileSender = sender_;		
	}


	@Override
	public void handleConnectionFailed() {
	}

	@Override
	public void handleConnectionCloseByServer() {
		
	}

	@Override
	public void handleErrorWhileListening() {
		
	}	
	
}
