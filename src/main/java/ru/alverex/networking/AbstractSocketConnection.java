/*
 * Runs one TCP connection on background threads and reports events to subclasses through abstract
 * callbacks and to an Android Handler through messages. connect() starts a ConnectThread that
 * opens the socket with a connect timeout and, on success, hands it to a ConnectedThread. That
 * thread starts a WriteThread, then loops reading up to 256 bytes at a time into the shared
 * receive buffer and calls handleRawDataReceived after each read. Writes from any thread are
 * queued in the WriteThread's buffer and sent in 256-byte chunks; when the queue empties,
 * handleOutputBufferIsEmpty runs and the writer waits. Failures go through connectionFailed, which
 * calls disconnect before handleConnectionFailed.
 */
package ru.alverex.networking;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.util.ByteArrayCache;
import ru.alverex.util.ByteBuffer;

public abstract class AbstractSocketConnection {
	private static final boolean E = true;
	private static final String TAG = "AbstractSocketConnection";

	public static final int MESSAGE_STATE_CONNECTED = 1;
	public static final int MESSAGE_READ_DATA = 2;
	public static final int MESSAGE_HANDLE_ERROR = 3;
	public static final int MESSAGE_SESSION_CLOSED_BY_SERVER = 4;
	public static final int MESSAGE_MRIM_PACKET_RECEIVED = 5;
	public static final int MESSAGE_MRIM_IP_ADDRESS_RECEIVED = 6;
	public static final int MESSAGE_ICQ_FLAP_PACKET_RECEIVED = 7;

	// Connection states
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	public static final int ERROR_CODE_CONNECTING_FAILED = 1;
	public static final int ERROR_CODE_SECURITY_EXCEPTION = 2;
	public static final int ERROR_CODE_CONNECTION_LOST = 3;
	public static final int ERROR_CODE_CONNECTING_TIMEOUT = 4;
	
	/**
	 * Connect timeout in milliseconds passed to Socket.connect, so 10000 gives up after ten
	 * seconds.
	 */
	private static final int TIMEOUT_CONNECT_DEFAULT = 10000;
	private static final int TIMEOUT_READ_DEFAULT = 2000;

	private int mConnecteTimeout;
	// pause between checks while the receive buffer is full
	private int mReadTimeout;

	// Member fields
	private final Handler mHandler;
	private IMService mIMService;

	private ConnectThread		mConnectThread;
	private ConnectedThread 	mConnectedThread;
	
	/**
	 * Shared by the reader thread, which appends to it, and by the subclasses, which parse it;
	 * connect resets it, so bytes left from an earlier session are dropped.
	 */
	private final ByteBuffer mSocketInputDataBuffer = new ByteBuffer();
	
	/**
	 * 4*1024*1024 = 4194304 bytes; the reader stops reading while this many unread bytes are
	 * buffered, and subclasses may lower it.
	 */
	private int mMaxReceiveBufferSize = 1024*1024*4;
	
	private class ConnectThread extends Thread {
		private final String mmServerName;
		private final int mmServerPort;
		private boolean mmIsIpAddr;
		 
		private Socket mmSocket;
		/**
		 * Set at the start of run and cleared by cancel, so a connect that completes after
		 * disconnect closes its socket instead of starting a ConnectedThread.
		 */
		private boolean mConnecting; 

		public ConnectThread(String serverName, int serverPort, boolean isIpAddr) {
			mmServerName = serverName;
			mmServerPort = serverPort;
			mmIsIpAddr = isIpAddr;
		}
		
		private byte[] getIpAddress(String ipAddr) {
			byte[] addr = new byte[4];
			int i0 = ipAddr.indexOf('.');
			addr[0] = (byte)Integer.parseInt(ipAddr.substring(0, i0));
			int i1 = ipAddr.indexOf('.', i0+1);
			addr[1] = (byte)Integer.parseInt(ipAddr.substring(i0+1, i1));
			int i2 = ipAddr.indexOf('.', i1+1);			
			addr[2] = (byte)Integer.parseInt(ipAddr.substring(i1+1, i2));
			addr[3] = (byte)Integer.parseInt(ipAddr.substring(i2+1));

			return addr;
		}
		
		/**
		 * mmSocket is assigned only after connect returns, so while connect is still blocking this
		 * cannot close the socket and the cleared flag is what stops the hand-over.
		 */
		public void cancel() { 
			mConnecting = false;			
			try { 
				if (mmSocket != null) mmSocket.close(); 
			} catch (IOException e) { } 
		}
		
		public void run() { 
			Socket socket = null;
			mConnecting = true;		 
			try { 
				// This constructor resolves the host name, so the DNS lookup also runs on this
				// thread; an unresolved name surfaces as an IOException from connect.
				InetSocketAddress addr = new InetSocketAddress(mmServerName, mmServerPort);
				socket = new Socket();				
				socket.connect(addr, mConnecteTimeout);
			} catch (SocketTimeoutException ste) {
				// connectionFailed calls disconnect, which cancels this thread and clears
				// mConnecting, so the unconnected socket below is closed rather than handed on.
				connectionFailed(ERROR_CODE_CONNECTING_TIMEOUT, ste.getMessage());
			} catch (IOException ioe) {
				connectionFailed(ERROR_CODE_CONNECTING_FAILED, ioe.getMessage());
			} catch (SecurityException se) {
				connectionFailed(ERROR_CODE_SECURITY_EXCEPTION, se.getMessage());
			}
			mmSocket = socket;
			// Cleared under the connection lock so later disconnect calls no longer reach this
			// finished thread.
			synchronized (AbstractSocketConnection.this) { 
				mConnectThread = null;
			}
			// Start the thread to manage the connection and perform transmissions
			if (socket != null && mConnecting) connected(socket);
			else if (socket != null) try { socket.close(); } catch (IOException e) { }
		} 
	}
	
	private class ConnectedThread extends Thread { 
		private final Socket 	mmSocket;
		private final InputStream mmInStream; 
		private final OutputStream mmOutStream;
		
		private WriteThread mmWriteThread;
		
		private final int SYNC_BUFFER_SIZE = 256;

		/**
		 * True only once both streams were obtained; the reader and writer loops and isConnected
		 * test it, and cancel clears it.
		 */
		private boolean mConnected;

		public ConnectedThread(Socket socket) { 
			mmSocket = socket;
			InputStream tmpIn = null; 
			OutputStream tmpOut = null;
 
			// Get the socket input and output streams 
			try { 
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
				mConnected = true;
			} catch (IOException e) { 
				// mConnected stays false here, so run returns at once without starting the writer.
				connectionFailed(ERROR_CODE_CONNECTION_LOST, e.getMessage());
			}
 
			mmInStream = tmpIn; 
			mmOutStream = tmpOut; 
		} 

		/**
		 * Bytes written before run has created the writer, or after cancel, are not queued.
		 */
		public void write(byte[] buffer, int offet, int len) {
			WriteThread w = mmWriteThread;
			if (w != null) w.write(buffer, offet,len);
		}
		
		/**
		 * Returns 0 instead of throwing when available() fails.
		 */
		private int getAvailableInInputStream(InputStream is) {
			int avail = 0;
			try {
				avail = is.available();
			} catch (Exception e) {
			}
			return avail;
		}
		
		/**
		 * Clearing the flag first lets the woken writer and the reader, whose blocking read ends
		 * when the socket closes, both see that the shutdown was local; an IOException in any step
		 * skips the later ones and is only logged.
		 */
		public void cancel() {  
			try { 
				mConnected = false;
				WriteThread w = mmWriteThread;
				// notify must be called while holding the buffer's monitor, the same one the
				// writer waits on.
				if (w != null) synchronized (w.mWriteBuffer) { w.mWriteBuffer.notify(); }
				
				if (mmSocket != null) {
					mmSocket.shutdownInput();
					mmSocket.shutdownOutput();
					mmSocket.close();
				}
				if (mmInStream != null) mmInStream.close();
				if (mmOutStream != null) mmOutStream.close();

				mmWriteThread = null;
			} catch (IOException e) { 
				if (E) Log.e(TAG, AbstractSocketConnection.this.toString() + ": error while canceling ConnectedThread; " + e.getMessage());
			} 
		}
		
		private class WriteThread extends Thread {
			private final ByteBuffer	mWriteBuffer;
			private final byte[] 	mSyncBuffer;
			
			public WriteThread() {
				mWriteBuffer = new ByteBuffer();
				mSyncBuffer =ByteArrayCache.getByteArray(SYNC_BUFFER_SIZE);			
			}
			
			/**
			 * handleConnected runs on this writer thread, after the streams are ready and before
			 * anything is sent.
			 */
			public void run() {
				handleConnected();
				while (mConnected) {
					int avail;
					try {
						// Sends in chunks of at most 256 bytes, so 600 queued bytes go out as 256,
						// 256 and 88.
						while ( (avail=mWriteBuffer.getBytesCountAvailableToRead()) > 0) {
							if (avail > SYNC_BUFFER_SIZE) avail = SYNC_BUFFER_SIZE;

							// Producers append under the same lock, so the buffer is never read
							// and written at once.
							synchronized(mWriteBuffer) {
								mWriteBuffer.read(mSyncBuffer, 0, avail);
							}							
							if(mmSocket.isOutputShutdown()) {
								Log.e(TAG, "output shutdown");
							}							
							mmOutStream.write(mSyncBuffer, 0, avail);
						}
						
						if (avail <= 0) {
							handleOutputBufferIsEmpty();
							synchronized (mWriteBuffer) {
								// Rechecking under the lock means a write that arrived after the
								// queue looked empty is not missed, since its notify needs this
								// monitor too.
								if (mConnected && mWriteBuffer.getBytesCountAvailableToRead() <= 0) mWriteBuffer.wait();
							}
						}
						
					} catch (Exception e) {
						// disconnect inside connectionFailed clears mConnected on the current
						// connection, which ends this loop.
						connectionFailed(ERROR_CODE_CONNECTION_LOST, e.getMessage());
						e.printStackTrace();
					}
				}
				// Cached arrays are returned only after the loop has ended.
				mWriteBuffer.recycle();
				ByteArrayCache.recycleByteArray(mSyncBuffer);
			}
			
			public void write(byte[] buffer, int offet, int len) {
				synchronized (mWriteBuffer){
					mWriteBuffer.write(buffer, offet, len);
					mWriteBuffer.notify();
				}
			}			
		}
 
		public void run() { 
			ByteBuffer recvBuffer = mSocketInputDataBuffer;
			// Streams could not be opened; the constructor has already reported the failure.
			if (!mConnected) return;
			byte[] buffer = ByteArrayCache.getByteArray(SYNC_BUFFER_SIZE);

			// The writer is started before reading, so handleConnected runs while the first read
			// is pending.
			mmWriteThread = new WriteThread();
			mmWriteThread.start();
			
			while (mConnected) {
				
				try { 					
					
					//stall receiving while the receive buffer is full
					while (mConnected && recvBuffer.getBytesCountAvailableToRead() >= mMaxReceiveBufferSize) {
						try {
							Thread.sleep(mReadTimeout);
						} catch (Exception e) {
						}
					}
					
					// Read from the InputStream
					int len = mmInStream.read(buffer, 0, SYNC_BUFFER_SIZE);
					
					// The callback runs before disconnect, so a subclass can still read what is
					// buffered; disconnect then clears mConnected, and continue leaves the loop.
					if (len < 0) { // session closed by server
						if (mConnected) {
							handleSessionClosedByServer();
							disconnect();
						}
						continue;
					} else if (len == 0) continue;
					
					// reject data after disconnect
					if (!mConnected) continue;
					
					// handleRawDataReceived runs on this reader thread, and an IOException it
					// throws is handled like a lost connection.
					recvBuffer.write(buffer, 0, len);

					handleRawDataReceived(recvBuffer);
										
				} catch (IOException e) { 
					// a read ended by a local disconnect is no lost connection
					if (mConnected) connectionFailed(ERROR_CODE_CONNECTION_LOST, e.toString());
					e.printStackTrace();
					// Any IOException ends reading for good, whether the connection was lost or
					// closed locally.
					break;
				} 
			}
			ByteArrayCache.recycleByteArray(buffer);
		} 
	} 	 

	/**
	 * Both timeouts are in milliseconds: the first bounds Socket.connect, the second is the sleep
	 * while the receive buffer is full.
	 */
	public AbstractSocketConnection(Handler handler, int timeoutConnecte, int timeoutRead, IMService imservice) {
		mHandler = handler;
		
		mConnecteTimeout = timeoutConnecte;
		mReadTimeout = timeoutRead;
		mIMService = imservice;
	}

	public AbstractSocketConnection(Handler handler, IMService imservice) {
		mHandler = handler;
		
		mConnecteTimeout = TIMEOUT_CONNECT_DEFAULT;
		mReadTimeout = TIMEOUT_READ_DEFAULT;
		mIMService = imservice;
	}
	
	private synchronized void connected(Socket socket) { 
		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

	} 

	/**
	 * Disconnecting first means the subclass callback sees the connection already torn down; it
	 * runs on whichever connection thread hit the error.
	 */
	private void connectionFailed(int errorCodeId, String errorDetails) {
		if (E) Log.e(TAG, "connectionFailed(): errorCode is " + errorCodeId + " details: " + errorDetails);

		disconnect();
		handleConnectionFailed(errorCodeId, errorDetails);
	}
	
	
	/**
	 * With no network available, no thread is started and the failure is reported on the caller's
	 * thread.
	 */
	public synchronized void connect(String serverNameOrIp, int port, boolean isIpAdress) {
		// reset read buffer
		getSocketInputDataBuffer().reset();
		
		// *** Start connecting ***
		if (mIMService.isNetworkConnectionAvailable()) {
			mConnectThread = new ConnectThread(serverNameOrIp, port, isIpAdress);
			mConnectThread.start();
		} else { //no network connection available
			handleConnectionFailed(ERROR_CODE_CONNECTING_FAILED, "no network connection");
		}
	}
	
	/**
	 * Both fields are cleared, so a second call does nothing.
	 */
	public synchronized void disconnect() { 
		if (mConnectThread != null) { 
			mConnectThread.cancel(); 
			mConnectThread = null; 
		} 
		if (mConnectedThread != null) { 
			mConnectedThread.cancel(); 
			mConnectedThread = null; 
		}
	}
	
	/**
	 * Stays false while connecting and until the streams are open.
	 */
	public boolean isConnected() {
		return (mConnectedThread != null && mConnectedThread.mConnected);
	}
	
	/**
	 * The message is handled later on the Handler's own thread, not on the calling connection
	 * thread.
	 */
	public void sendMessageToHandler(int what) {
		mHandler.obtainMessage(what).sendToTarget();
	}
	
	public void sendMessageToHandler(int what, int arg1, int arg2, Object obj) {
		mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}
	
	/**
	 * The reference is taken under the lock but used outside it, so queueing does not hold the
	 * connection lock; with no connection the data is dropped.
	 */
	public void write(byte[] data) {
		ConnectedThread r;
		// Take a reference under the lock
		synchronized (this) { 
			r = mConnectedThread;
		}
		if (r != null) r.write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len) {
		ConnectedThread r;
		// Take a reference under the lock
		synchronized (this) { 
			r = mConnectedThread;
		}
		if (r != null) r.write(data, offset, len);
	}
	
	/**
	 * Takes effect at the reader's next check of the buffer level.
	 */
	public void setMaxReceiveBufferSize(int max) {
		mMaxReceiveBufferSize = max;
	}
	
	public ByteBuffer getSocketInputDataBuffer() {
		return mSocketInputDataBuffer;
	}
	
	
	//abstract methods **********************************//
	public abstract void handleConnected();	
	
	public abstract void handleOutputBufferIsEmpty();
	
	public abstract void handleSessionClosedByServer();	

	public abstract void handleRawDataReceived(ByteBuffer buffer) throws IOException;
	
	public abstract void handleConnectionFailed(int errorCodeId, String errorDetails);	
}
