/*
 * Runs a TCP server that serves a single client, with worker threads feeding events to subclass
 * callbacks. startListening starts a ListeningThread that binds port1, else port2, else any free
 * port, accepts one connection and then closes the server socket. ConnectedThread polls the socket
 * and appends incoming bytes to the shared input buffer, calling handleRawDataReceived after each
 * chunk. Its nested WriteThread drains bytes queued by write() to the socket. disconnect stops
 * both threads and clears the input buffer, and every handle* callback runs on a worker thread,
 * not the caller's.
 */
package ru.alverex.networking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import ru.alverex.util.ByteArrayCache;
import ru.alverex.util.ByteBuffer;

public abstract class AbstractServerSocket {

    @SuppressWarnings("unused")
    private static final String TAG = "AbstractServerSocket";

    /******************************* Status messages  ************************************/

    public static final int MESSAGE_ERROR_CANNOT_LISTEN_ON_PORT = 1;
    public static final int MESSAGE_ERROR_WHILE_LISTENING = 2;
    public static final int MESSAGE_CLIENT_CONNECTED = 3;
    public static final int MESSAGE_ERROR_CONNECTION_FAILED = 4;
    public static final int MESSAGE_OUTPUT_BUFFER_IS_EMPTY = 5;
    public static final int MESSAGE_CONNECTION_CLOSED_BY_SERVER = 6;

    private static final int TIMEOUT_READ_DEFAULT = 2000;

    /**
     * Shared input queue: ConnectedThread appends to it, and subclasses read from it in
     * handleRawDataReceived or through getSocketInputDataBuffer. disconnect resets it.
     */
    private final ByteBuffer mSocketInputDataBuffer = new ByteBuffer();

    private ListeningThread mListeningThread;
    private ConnectedThread mConnectedThread;

    /**
     * 4*1024*1024 = 4194304 bytes. Reading from the socket pauses while this many unread bytes are
     * waiting in the input buffer.
     */
    private int mMaxReceiveBufferSize = 4*1024*1024;
    /**
     * Milliseconds that ConnectedThread sleeps between polls when no data is available or the
     * buffer is full.
     */
    private int mReadTimeout  = TIMEOUT_READ_DEFAULT;

    /**
     * Synchronized so that setting mConnectedThread does not race with disconnect or with the
     * snapshot taken in write().
     */
    private synchronized void clientConnected(Socket socket){
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Disconnects first, so both threads are cancelled and the buffer is cleared before the
     * subclass hears of the failure.
     */
    private void connectionFailed(){
        disconnect();
        handleConnectionFailed();

    }

    /**
     * Returns the raw bytes of the first non-loopback address on any interface, which may be 16
     * bytes for IPv6. It returns four zero bytes if none is found or enumeration fails.
     */
    public static byte[] getLocalIpAddressAsByteArray(){

        try {
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress()){
                        return inetAddress.getAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return new byte[4];
    }

    /**
     * Same search as above but returns the textual form, or null when no non-loopback address
     * exists.
     */
    public static String getLocalIpAddressAsString(){

        try {
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress()){
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    public AbstractServerSocket(){
    }

    public AbstractServerSocket(int readTimeout){
        mReadTimeout = readTimeout;
    }


    /**
     * Both references are nulled, so isConnected is false afterwards and a later startListening
     * builds fresh threads.
     */
    public synchronized void disconnect() {
        if(mListeningThread != null) {
            mListeningThread.cancel();
            mListeningThread = null;
        }

        if(mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mSocketInputDataBuffer.reset();
    }

    public ByteBuffer getSocketInputDataBuffer() {
        return mSocketInputDataBuffer;
    }

    public abstract void handleCannotListenOnPort();

    public abstract void handleClientSocketConnected();

    public abstract void handleConnectionCloseByServer();

    public abstract void handleConnectionFailed();

    public abstract void handleErrorWhileListening();

    public abstract void handleListeningOnAddress(InetAddress address, int port);

    public abstract void handleOutputBufferIsEmpty();

    public abstract void handleRawDataReceived(ByteBuffer dataBuffer)throws IOException;

    /**
     * Same check as isConnected.
     */
    public boolean isCnnected(){
        return mConnectedThread != null && mConnectedThread.mConnected;
    }

    public boolean isConnected(){
        return mConnectedThread != null && mConnectedThread.mConnected;
    }

    public void setMaxReceiveBufferSize(int maxReceiveBufferSize) {
        mMaxReceiveBufferSize = maxReceiveBufferSize;
    }

    /**
     * Tries port1 first, then port2, then a system-chosen port. The port actually bound is
     * reported through handleListeningOnAddress.
     */
    public synchronized void startListening(int port1, int port2){
        mListeningThread = new ListeningThread(port1, port2);
        mListeningThread.start();

    }

    /** Queue all bytes for writing by the write thread */
    public void write(byte[] iobuff){
        // Takes the thread reference under the lock but queues outside it. When no client is
        // connected, the bytes are dropped without notice.
        ConnectedThread connectedThread;
        synchronized (this) {
            connectedThread = mConnectedThread;
        }
        if(connectedThread != null) {
            connectedThread.write(iobuff, 0, iobuff.length);
        }
    }

    /** Queue len bytes from given offset for writing, if connected */
    public void write(byte[] iobuff, int offset, int len){
        ConnectedThread connectedThread;
        synchronized (this) {
            connectedThread = mConnectedThread;
        }
        if(connectedThread != null) {
            connectedThread.write(iobuff, offset, len);
        }
    }

    /******************************  Listening Thread **********************************************/

    private class ListeningThread extends Thread {

        private int mPort1;
        private int mPort2;
        private boolean mListening;
        private int mActualPort;
        private ServerSocket mServerSocket;

        public ListeningThread(int port1, int port2){
            mPort1 =port1;
            mPort2 =port2;
        }

        /**
         * Closing the server socket makes a blocked accept() throw. Clearing mListening first
         * keeps that throw from being reported as handleErrorWhileListening.
         */
        public void cancel() {
            mListening=false;
            try {if(mServerSocket != null) mServerSocket.close();} catch (IOException e) {}
        }

        @Override
        public void run() {
            mListening = true;
            try {
                mServerSocket = new ServerSocket(mPort1);
            } catch (IOException e) {
                try {
                    mServerSocket = new ServerSocket(mPort2);
                } catch (IOException e1) {
                    try {
                        mServerSocket = new ServerSocket(0);
                    } catch (IOException e2) {
                        handleCannotListenOnPort();
                        return;
                    }
                }
            }
            mActualPort = mServerSocket.getLocalPort();
            handleListeningOnAddress(mServerSocket.getInetAddress(), mServerSocket.getLocalPort());
            try {
                // Only one client is accepted, and the server socket is closed after it.
                Socket socket = mServerSocket.accept();
                if(socket != null && mListening) {
                    // clientConnected runs before the handler, so isConnected is already true
                    // inside handleClientSocketConnected.
                    clientConnected(socket);
                    handleClientSocketConnected();
                }
                mServerSocket.close();
            } catch (Exception e) {
                if(mListening) {
                    handleErrorWhileListening();
                }
            }
        }
    }

    /******************************  Connected Thread **********************************************/

    private class ConnectedThread extends Thread {

        /**
         * Chunk size for each socket read and each socket write.
         */
        private final int SYNC_BUFFER_SIZE = 256;
        private final Socket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private WriteThread mmWriteThread;

        private boolean mConnected;


        public ConnectedThread(Socket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                // mConnected is set only once both streams are obtained. On failure,
                // connectionFailed runs from inside the constructor.
                mConnected = true;
            } catch (IOException e) {
                connectionFailed();
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void cancel() {
            try {
                // Cleared first so the read and write loops exit. The notify below wakes a
                // WriteThread waiting on an empty queue, and shutdownInput unblocks a pending
                // read.
                mConnected = false;
                WriteThread writeThread = mmWriteThread;
                if(writeThread != null) {
                    synchronized(writeThread.mWriteBuffer){
                        writeThread.mWriteBuffer.notify();
                    }
                }
                if(mmSocket!=null) {
                    mmSocket.shutdownInput();
                    mmSocket.shutdownOutput();
                    mmSocket.close();
                }
                if(mmInStream!=null) mmInStream.close();
                if(mmOutStream!=null) mmOutStream.close();
                mmWriteThread = null;
            } catch (IOException e) {}
        }

        private class WriteThread extends Thread {

            private final ByteBuffer mWriteBuffer = new ByteBuffer();
            private final byte[] mSyncBuffer = ByteArrayCache.getByteArray(SYNC_BUFFER_SIZE);

            @Override
            public void run() {
                int bytesAvailable;

                while(mConnected){
                    try {
                        while((bytesAvailable = mWriteBuffer.getBytesCountAvailableToRead()) > 0) {

                            // Caps each write at the chunk size, so 600 queued bytes go out as
                            // 256, 256 and 88.
                            if(bytesAvailable > SYNC_BUFFER_SIZE){
                                bytesAvailable = SYNC_BUFFER_SIZE;
                            }
                            synchronized(mWriteBuffer){
                                // Locked because write() may append to the same buffer from
                                // another thread.
                                mWriteBuffer.read(mSyncBuffer, 0, bytesAvailable);
                            }
                            mmOutStream.write(mSyncBuffer, 0, bytesAvailable);
                        }
                        handleOutputBufferIsEmpty();
                        synchronized(mWriteBuffer){
                            // The queue is checked again under the lock, so a write or cancel that
                            // notified after the drain loop does not leave this thread waiting.
                            if(mConnected && mWriteBuffer.getBytesCountAvailableToRead() <= 0) mWriteBuffer.wait();
                        }
                    } catch (Exception e) {
                        // Disconnecting through connectionFailed cancels this thread, so
                        // mConnected turns false and the outer loop ends.
                        connectionFailed();
                    }
                 }

                // Returns the buffers once the loop exits; mSyncBuffer goes back to
                // ByteArrayCache.
                mWriteBuffer.recycle();
                ByteArrayCache.recycleByteArray(mSyncBuffer);

            }

            public void write(byte[] iobuff, int offset, int len) {
                 synchronized(mWriteBuffer){
                    mWriteBuffer.write(iobuff, offset, len);
                    // Wakes run if it is waiting for data.
                    mWriteBuffer.notify();
                }
            }

        }

        @Override
        public void run() {
            ByteBuffer inputBuffer = mSocketInputDataBuffer;
            int bytes;

            mmWriteThread = new WriteThread();
            mmWriteThread.start();
            final byte[] syncBuffer = ByteArrayCache.getByteArray(SYNC_BUFFER_SIZE);

                while (mConnected) {
                    try {
                        // Polls instead of blocking, sleeping mReadTimeout between checks; with
                        // the default 2000 ms, newly arrived data can wait up to 2 s. It also
                        // pauses while the input buffer holds mMaxReceiveBufferSize unread bytes.
                        while ((mConnected) && ((mmInStream.available() <= 0) || (inputBuffer.getBytesCountAvailableToRead() >= mMaxReceiveBufferSize))) {
                            try {
                                Thread.sleep(mReadTimeout);
                            } catch (Exception e) {
                            }
                        }
                        bytes = mmInStream.read(syncBuffer);
                        // A negative count means the peer closed the stream. disconnect cancels
                        // this thread, so continue re-tests mConnected and the loop exits.
                        if (bytes < 0) {
                            if(mConnected){
                                handleConnectionCloseByServer();
                                disconnect();
                            }
                            continue;
                        }
                        inputBuffer.write(syncBuffer, 0, bytes);
                        // The handler receives the whole accumulated buffer, not only the new
                        // chunk, and must consume from it or reading will stall at the size limit.
                        handleRawDataReceived(inputBuffer);
                    } catch (IOException e) {
                        // Also catches an IOException thrown by handleRawDataReceived, which is
                        // treated as a connection failure.
                        connectionFailed();
                        break;
                    }
                }

            ByteArrayCache.recycleByteArray(syncBuffer);
        }

        public void write(byte[] buffer, int offset, int count) {
            // Local copy because cancel can null the field at the same time. Bytes written before
            // run has created the WriteThread are dropped.
            WriteThread w = mmWriteThread;
            if (w != null) w.write(buffer, offset, count);
        }
    }

}
