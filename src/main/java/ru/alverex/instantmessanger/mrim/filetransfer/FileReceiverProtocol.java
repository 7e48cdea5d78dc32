/*
 * Receives a set of files from an MRIM contact. It tries each direct address first, then listens
 * for an incoming "mirror" connection, and switches to proxies when
 * handleMrimCsProxyTypeFileReceived delivers a proxy list. Two Handlers take socket events, and a
 * timer Runnable enforces 60-second waits. All three branch on the shared mState, so the same
 * event means different things in different states. After the MRA_FT_HELLO exchange,
 * requestNextFile sends one MRA_FT_GET_FILE per file and hands the socket to a FileReceiver, whose
 * done callback asks for the next file until the list runs out. Callers must call
 * setDirFileToSaveFiles before startReceivingFiles.
 */
package ru.alverex.instantmessanger.mrim.filetransfer;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.filetransfer.FileReceiver;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.MRIMProtocol;
import ru.alverex.networking.MrimFileTransferClientSocket;
import ru.alverex.networking.MrimFileTransferServerSocket;
import ru.alverex.util.ByteBuffer;

public class FileReceiverProtocol implements FileTransferHandler {

    private static final String TAG = "FileReceiverProtocol";

    /**
     * State codes are only ever compared with ==, never ordered, so only their distinctness
     * matters.
     */
    public static final int STATE_INITIALIZED = 10;
    public static final int STATE_WAITING_DIR_TO_SAVE_FILES = 9;
    public static final int STATE_CONNECTING_TO_DRECT = 20;
    public static final int STATE_STARTING_MIRROR = 30;
    public static final int STATE_DIRECT_AUTHENTICATING = 40;
    public static final int STATE_DIRECT_RECEIVING_FILE = 50;
    public static final int STATE_RECEIVING_COMPLETE_SUCCESS = 60;
    public static final int STATE_MIRROR_WAIT_INCOMING_CONNECTION = 70;
    public static final int STATE_MIRROR_AUTHENTICATING = 80;
    public static final int STATE_MIRROR_RECEIVING_FILE = 90;
    public static final int STATE_RECEIVING_COMPLETE_CANNOT_SETUP_CONNECTION = 100;

    public static final int STATE_CONNECTING_TO_PROXY = 110;
    public static final int STATE_RPOXY_WAITING_PROXY_ACK = 120;
    public static final int STATE_RPOXY_AUTHENTICATING = 130;
    public static final int STATE_PROXY_RECEIVING_FILE = 140;
    public static final int STATE_RECEIVING_COMPLETE_ERROR = 150;
    public static final int STATE_RECEIVING_COMPLETED_CANCELED = 160;


    /**
     * Written only through setState; read by both socket handlers, the timer task and
     * handleAFileTransferDone to decide what an event means.
     */
    int mState;
    private MRIMProtocol mMrimProtocol;
    private int mRequestId;
    private int mFilesSize;

    private MRIMProfile mMrimProfile;
    private MRIMContact mMrimContact;
    private File mDirToSaveFiles;
    /**
     * Sender-side names, sent unchanged in each MRA_FT_GET_FILE request.
     */
    private String[] mFilesNames;
    /**
     * Starts as a copy of mFilesNames; each entry is replaced by the unique local file name once
     * that file is requested.
     */
    private String[] mFilesNamesAvailable;
    /**
     * Index of the next file to request; it is advanced as soon as the request is sent, before the
     * data arrives.
     */
    private int mCurrentFileToReceive;
    private String mCurrentReceivingFilename;

    /**
     * Entries are "host:port" strings, split at the first colon when connecting.
     */
    private String[] mDirectTransferIpAddresses;
    private int mConnectingToDirectCurrentIpAddress;

    private String[] mProxysIpAddresses;
    /**
     * Passed to createCsProxyHello; while null, no proxy connection is attempted.
     */
    private int[] mProxySessionGuide;
    private int mConnectingProxyCurrentIpAddress;

    private int mFilesCountToReceive;
    private int[] mFilesSizes;

    /**
     * Bytes received across all files so far, divided by mFilesSize to get the overall percentage.
     */
    private int mFilesDataAlreadyReceived;
    private int mReceivingProgress;

    private FileReceiver mFileReceiver;

    private IMService mImService;

    private MrimFileTransferClientSocket mMrimFileTransferClientSocket;
    private MrimFileTransferServerSocket mMrimFileTransferServerSocket;

    /**
     * Events from the client socket used for direct and proxy connections; msg.what picks the
     * event kind.
     */
    private Handler mFileTransferClientSocketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connected
                case 1: {
                    // A connect event is only acted on while a connection attempt is in progress;
                    // an IOException is caught here and the state stays as it was.
                    if (mState == STATE_CONNECTING_TO_DRECT) {
                        try {
                            handleConnectedToDirect();
                        } catch (IOException e) {
                        }
                    } else if (mState == STATE_CONNECTING_TO_PROXY) {
                        try {
                            handleConnectedToProxy();
                        } catch (IOException e) {
                        }
                    }
                }
                break;
                // socket error, arg1 holds the error kind
                case 2: {
                    // Error kinds 1 to 4 are all handled alike; any other arg1 value is ignored.
                    switch (msg.arg1) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Moves to the next direct address; once the list is used up,
                            // tryNextDirect falls back to the mirror socket.
                            if (mState == STATE_CONNECTING_TO_DRECT) {
                                tryNextDirect();
                            } else if (mState == STATE_CONNECTING_TO_PROXY) {
                                boolean success = tryNextProxy();
                                if (!success) {
                                    handleCompletedCannotSetupConnection();
                                }
                            } else if (mState == STATE_DIRECT_RECEIVING_FILE
                                    || mState == STATE_RPOXY_WAITING_PROXY_ACK
                                    || mState == STATE_RPOXY_AUTHENTICATING
                                    || mState == STATE_PROXY_RECEIVING_FILE) {
                                handleTransferError();
                            }
                            break;
                    }
                }
                break;
                // MRIM packet received from the proxy
                case 5: {
                    ByteBuffer data = (ByteBuffer) msg.obj;
                    msg.obj = null;
                    try {
                        handleProxyMrimPacketReceived(data);
                    } catch (Exception e) {
                    }
                }
                break;
                // MRA_FT text message received
                case 4: {
                    String mraMsg = (String) msg.obj;
                    msg.obj = null;

                    // The text has the form "COMMAND args\0", e.g. "MRA_FT_HELLO id\0" gives
                    // command "MRA_FT_HELLO" and args "id". It must contain a space and a NUL
                    // char, or substring throws.
                    String command = mraMsg.substring(0, mraMsg.indexOf(' '));
                    String args = mraMsg.substring(mraMsg.indexOf(' ') + 1, mraMsg.indexOf(0));

                    handleMraFtMessage(command, args);
                }
                break;
            }
        }
    };

    /**
     * Events from the mirror server socket; its message codes differ from those of the client
     * handler.
     */
    private Handler mFileTransferServerSocketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // MRA_FT text message received
                case 7: {
                    String mraMsg = (String) msg.obj;
                    msg.obj = null;

                    String command = mraMsg.substring(0, mraMsg.indexOf(' '));
                    String args = mraMsg.substring(mraMsg.indexOf(' ') + 1, mraMsg.indexOf(0));

                    handleMraFtMessage(command, args);
                }
                break;
                // client connected
                case 2: {
                    // After the peer connects, the code waits for its MRA_FT_HELLO in
                    // STATE_MIRROR_AUTHENTICATING.
                    if (mState == STATE_MIRROR_WAIT_INCOMING_CONNECTION) {
                        handleClientConnectedToMirror();
                    }
                }
                break;
                // listening on address
                case 8: {
                    String ip = (String) msg.obj;
                    msg.obj = null;
                    try {
                        handleServerSocketListeningOnAddress(ip);
                    } catch (IOException e) {
                    }
                }
                break;
            }
        }
    };

    /**
     * Every post of mProtocolTimerTask first removes any pending one, so at most one timeout is
     * queued.
     */
    private Handler mProtocolTimer = new Handler();
    private Runnable mProtocolTimerTask = new Runnable() {
        public void run() {
            // On a direct handshake timeout, the state is reset to connecting so tryNextDirect
            // moves on to the next address. Mirror and proxy timeouts give up. In any other state
            // a late timeout does nothing.
            if (mState == STATE_DIRECT_AUTHENTICATING) {
                setState(STATE_CONNECTING_TO_DRECT);
                tryNextDirect();
            } else if (mState == STATE_MIRROR_WAIT_INCOMING_CONNECTION) {
                handleCompletedCannotSetupConnection();
            } else if (mState == STATE_RPOXY_AUTHENTICATING) {
                handleCompletedCannotSetupConnection();
            }
        }
    };

    /**
     * filesNamesList must not be null: its length is read and it is cloned without a null check.
     * The object starts waiting for a save directory.
     */
    public FileReceiverProtocol(MRIMProtocol mrim,
                                MRIMProfile profile,
                                MRIMContact contact,
                                int requestId,
                                int totalFilesSize,
                                File dirToSave,
                                String[] filesNamesList,
                                int[] filesSizesList,
                                String[] directIpAdresses,
                                IMService imService) {
        mMrimProtocol = mrim;
        mMrimProfile = profile;
        mMrimContact = contact;

        mFilesSize = totalFilesSize;
        mRequestId = requestId;
        mDirToSaveFiles = dirToSave;
        mFilesNames = filesNamesList;
        mCurrentFileToReceive = 0;
        mFilesSizes = filesSizesList;

        mDirectTransferIpAddresses = directIpAdresses;
        mConnectingToDirectCurrentIpAddress = 0;

        mFilesCountToReceive = mFilesNames.length;

        // Shows the sender's name until requestNextFile replaces it with the local unique name.
        if (mFilesNames != null && mFilesNames.length > 0) {
            mCurrentReceivingFilename = mFilesNames[0];
        }

        // A separate array, so renaming entries leaves the names sent in requests untouched.
        mFilesNamesAvailable = mFilesNames.clone();

        mImService = imService;

        setState(STATE_WAITING_DIR_TO_SAVE_FILES);
    }

    /**
     * As the listening side, the code answers the peer's hello with its own "MRA_FT_HELLO <profile
     * id>\0" and writes it before the first GET_FILE request.
     */
    private void handleMirrorAuthenticatingMraFtHelloReceived() {
        StringBuffer makeHellomessage = new StringBuffer();
        makeHellomessage.append("MRA_FT_HELLO ");
        makeHellomessage.append(mMrimProfile.getImProfileId()).append((char) 0);

        mMrimFileTransferServerSocket.write(makeHellomessage.toString().getBytes());

        // A false result means there are no files left or no socket, and the transfer finishes as
        // a success right away.
        boolean success = requestNextFile(mMrimFileTransferServerSocket);
        if (success) {
            setState(STATE_MIRROR_RECEIVING_FILE);
        } else {
            handleAllFilesReceivedSuccess();
        }
    }

    private void handleProxyMrimPacketReceived(ByteBuffer msg) throws IOException {
        // read the packet header fields and skip the whole header
        msg.checkUL(8);
        int proto = msg.checkUL(12);
        msg.checkUL(16);
        msg.skip(44);

        // 4167 is the proxy's acknowledgement
        if (proto == 4167 && mState == STATE_RPOXY_WAITING_PROXY_ACK) {
            if (mMrimFileTransferClientSocket != null) {
                setState(STATE_RPOXY_AUTHENTICATING);
                mProtocolTimer.removeCallbacks(mProtocolTimerTask);
                mProtocolTimer.postDelayed(mProtocolTimerTask, 60 * 1000);
            }
        }
    }

    /**
     * Same handshake as the mirror case, but over the proxy's client socket.
     */
    private void handleProxyAuthenticatingMraFtHelloReceived() {
        StringBuffer makeHellomessage = new StringBuffer();
        makeHellomessage.append("MRA_FT_HELLO ");
        makeHellomessage.append(mMrimProfile.getImProfileId()).append((char) 0);

        mMrimFileTransferClientSocket.write(makeHellomessage.toString().getBytes());

        boolean success = requestNextFile(mMrimFileTransferClientSocket);
        if (success) {
            setState(STATE_PROXY_RECEIVING_FILE);
        } else {
            handleAllFilesReceivedSuccess();
        }
    }

    /**
     * On a direct link this side has already sent its hello, so the peer's hello leads straight to
     * a file request. On mirror and proxy links this side replies with its own hello first. A
     * hello in any other state is ignored.
     */
    protected void handleMraFtMessage(String command, String arg) {
        if ("MRA_FT_HELLO".equals(command)) {
            if (mState == STATE_DIRECT_AUTHENTICATING) {
                // The 60-second timer stays queued, but once the state is
                // STATE_DIRECT_RECEIVING_FILE it matches no branch when it fires.
                boolean success = requestNextFile(mMrimFileTransferClientSocket);
                if (success) {
                    setState(STATE_DIRECT_RECEIVING_FILE);
                } else {
                    //all files are already received or some error
                    handleAllFilesReceivedSuccess();
                }
            } else if (mState == STATE_MIRROR_AUTHENTICATING) {
                handleMirrorAuthenticatingMraFtHelloReceived();
            } else if (mState == STATE_RPOXY_AUTHENTICATING) {
                handleProxyAuthenticatingMraFtHelloReceived();
            }
        } else if ("MRA_FT_GET_FILE".equals(command)) {
            //if we get it, we just are reading a file now and have nothing to do
        }
    }

    protected void handleClientConnectedToMirror() {
        setState(STATE_MIRROR_AUTHENTICATING);
    }

    /**
     * Only acts in STATE_STARTING_MIRROR. It reports the listening address to mMrimProtocol, then
     * waits up to 60 seconds for the peer.
     */
    protected void handleServerSocketListeningOnAddress(String ipaddress) throws IOException {
        if (mState == STATE_STARTING_MIRROR) {
            mMrimProtocol.handleFileTransferReceiveMirrorSocketListeningOnAddress(ipaddress);
            setState(STATE_MIRROR_WAIT_INCOMING_CONNECTION);
            mProtocolTimer.removeCallbacks(mProtocolTimerTask);
            mProtocolTimer.postDelayed(mProtocolTimerTask, 60 * 1000);
        }
    }

    /**
     * Sends this side's hello first, then waits up to 60 seconds for the peer's hello in
     * STATE_DIRECT_AUTHENTICATING.
     */
    protected void handleConnectedToDirect() throws IOException {
        mMrimProtocol.handleFileTransferReceiveConnectedToDirect();

        StringBuffer makeHellomessage = new StringBuffer();
        makeHellomessage.append("MRA_FT_HELLO ");
        makeHellomessage.append(mMrimProfile.getImProfileId()).append((char) 0);

        mMrimFileTransferClientSocket.write(makeHellomessage.toString().getBytes());
        mProtocolTimer.removeCallbacks(mProtocolTimerTask);
        mProtocolTimer.postDelayed(mProtocolTimerTask, 60 * 1000);
        setState(STATE_DIRECT_AUTHENTICATING);
    }

    /**
     * The proxy's reply comes back as an MRIM packet (message 5) and is handled by
     * handleProxyMrimPacketReceived.
     */
    protected void handleConnectedToProxy() throws IOException {
        if (mProxySessionGuide != null) {
            mMrimProtocol.createCsProxyHello(mProxySessionGuide).sendDataToSocketAndRecycle(mMrimFileTransferClientSocket);
            setState(STATE_RPOXY_WAITING_PROXY_ACK);
        } else {
            handleCompletedCannotSetupConnection();
        }
    }

    /**
     * The three finishing methods close both sockets and the receiver the same way and differ only
     * in the end state; only the success path notifies mMrimProtocol.
     */
    protected void handleTransferError() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
        }

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
        }

        if (mFileReceiver != null) {
            mFileReceiver.cancel();
            mFileReceiver = null;
        }

        setState(STATE_RECEIVING_COMPLETE_ERROR);
    }

    private void handleAllFilesReceivedSuccess() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
        }

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
        }

        if (mFileReceiver != null) {
            mFileReceiver.cancel();
            mFileReceiver = null;
        }

        setState(STATE_RECEIVING_COMPLETE_SUCCESS);
        // The state is set before the callback, so getState already reports success inside it.
        mMrimProtocol.handleFileTransferReceiveCompetedSuccess(this);
    }

    protected void handleCompletedCannotSetupConnection() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
        }

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
        }

        if (mFileReceiver != null) {
            mFileReceiver.cancel();
            mFileReceiver = null;
        }

        setState(STATE_RECEIVING_COMPLETE_CANNOT_SETUP_CONNECTION);
    }

    /**
     * Sets the state without checking the current one; STATE_INITIALIZED is the only state from
     * which startReceivingFiles starts.
     */
    public void setDirFileToSaveFiles(File dir) {
        mDirToSaveFiles = dir;
        setState(STATE_INITIALIZED);
    }

    /**
     * Uses cancelFileTransfer on the receiver, unlike the finishing methods, which call cancel.
     */
    public void cancelFileTransfer() {
        if (mFileReceiver != null) {
            mFileReceiver.cancelFileTransfer();
        }

        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
        }

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
        }

        setState(STATE_RECEIVING_COMPLETED_CANCELED);
    }

    public int getState() {
        return mState;
    }

    public MRIMProfile getMrimProfile() {
        return mMrimProfile;
    }

    public String getMrimProfileId() {
        return mMrimProfile.getImProfileId();
    }

    public MRIMContact getMrimContact() {
        return mMrimContact;
    }

    public String getMrimContactId() {
        return mMrimContact.getImContactId();
    }

    public int getFilesSize() {
        return mFilesSize;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public File getDirToSaveFiles() {
        return mDirToSaveFiles;
    }

    /**
     * Needs a non-null save directory.
     */
    public String getNameOfDirToSaveFiels() {
        return mDirToSaveFiles.getAbsolutePath();
    }

    public String[] getFilesNames() {
        return mFilesNames;
    }

    public String[] getFilesNamesAvailable() {
        return mFilesNamesAvailable;
    }

    public String getCurrentReceivingFilename() {
        return mCurrentReceivingFilename;
    }

    /**
     * Whole percent of mFilesSize received so far, updated by handleFileSendingProgressUpdate.
     */
    public int getReceivingProggress() {
        return mReceivingProgress;
    }

    public int getFilesCountToReceive() {
        return mFilesCountToReceive;
    }

    public int[] getFilesSizes() {
        return mFilesSizes;
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * Only the first call after setDirFileToSaveFiles has an effect, because starting moves the
     * state away from STATE_INITIALIZED. With no direct addresses, the state is already
     * STATE_STARTING_MIRROR by the time listeners are notified.
     */
    public void startReceivingFiles() {
        if (mState == STATE_INITIALIZED) {
            startConnectingToDirect();
            mMrimProtocol.handleFileTransferRecvStarted(this);
        }
    }

    private void startConnectingToDirect() {
        setState(STATE_CONNECTING_TO_DRECT);
        tryNextDirect();
    }

    /**
     * Drops the client socket and replaces any server socket. The state has to read
     * STATE_STARTING_MIRROR when the listening message is handled, or
     * handleServerSocketListeningOnAddress ignores it.
     */
    private void startReceivingThroughMirror() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
            mMrimFileTransferClientSocket = null;
        }

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
        }

        mMrimFileTransferServerSocket = new MrimFileTransferServerSocket(mFileTransferServerSocketHandler);
        mMrimFileTransferServerSocket.startListening(2041, 443);
        setState(STATE_STARTING_MIRROR);
    }

    private void tryNextDirect() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
        }

        if (mDirectTransferIpAddresses == null || mConnectingToDirectCurrentIpAddress >= mDirectTransferIpAddresses.length) {
            // The mirror fallback runs only while connecting directly.
            if (mState == STATE_CONNECTING_TO_DRECT) {
                startReceivingThroughMirror();
            }
        } else {
            mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(mFileTransferClientSocketHandler, mImService);

            String ip = mDirectTransferIpAddresses[mConnectingToDirectCurrentIpAddress];
            mMrimFileTransferClientSocket.connect(
                    ip.substring(0, ip.indexOf(':')),
                    Integer.parseInt(ip.substring(ip.indexOf(':') + 1)),
                    true
            );
            mConnectingToDirectCurrentIpAddress++;
        }
    }

    /**
     * Returns true when a connection attempt was started. It returns false when there is no list
     * or session guide, or when every proxy has been tried.
     */
    private boolean tryNextProxy() {
        if (mMrimFileTransferClientSocket != null) {
            mMrimFileTransferClientSocket.disconnect();
            mMrimFileTransferClientSocket = null;
        }

        if (mProxysIpAddresses == null || mProxySessionGuide == null || mConnectingProxyCurrentIpAddress >= mProxysIpAddresses.length) {
            return false;
        } else {
            mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(mFileTransferClientSocketHandler, mImService);

            String ip = mProxysIpAddresses[mConnectingProxyCurrentIpAddress++];
            mMrimFileTransferClientSocket.connect(
                    ip.substring(0, ip.indexOf(':')),
                    Integer.parseInt(ip.substring(ip.indexOf(':') + 1)),
                    true
            );
            return true;
        }
    }

    /**
     * Input has the form "name;size;name;size", e.g. "a.txt;10;b.png;20" gives {"a.txt","b.png"}.
     * The token count must be even, or the last name overruns the array. StringTokenizer skips
     * empty tokens, so ";;" counts as one separator.
     */
    public static final String[] extractFilesNames(final String fileIds) {
        StringTokenizer tokenizer = new StringTokenizer(fileIds, ";");
        String[] res = new String[tokenizer.countTokens() / 2];
        int nextResEl = 0;

        while (tokenizer.hasMoreTokens()) {
            res[nextResEl] = tokenizer.nextToken();
            tokenizer.nextToken();
            nextResEl++;
        }

        return res;
    }

    /**
     * For the same input this gives {10,20}. A size that does not parse stays 0, and a trailing
     * name without a size is skipped by the inner hasMoreTokens check.
     */
    public static final int[] extractFilesSizes(final String fileIds) {
        StringTokenizer tokenizer = new StringTokenizer(fileIds, ";");
        int[] res = new int[tokenizer.countTokens() / 2];
        int nextResEl = 0;

        while (tokenizer.hasMoreTokens()) {
            tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                try {
                    res[nextResEl] = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception e) {
                }
                nextResEl++;
            }
        }

        return res;
    }

    /**
     * Returns false when the lists are missing or used up, or when the socket is null. Otherwise
     * it requests the next file by its sender name and starts a FileReceiver that writes it to a
     * unique local file.
     */
    private boolean requestNextFile(FileTransferSocketInterface socket) {
        if (mFilesNames == null
                || mFilesSizes == null
                || mCurrentFileToReceive >= mFilesNames.length
                || mCurrentFileToReceive >= mFilesSizes.length
                || socket == null) {
            return false;
        } else {
            String filename = mFilesNames[mCurrentFileToReceive];
            int size = mFilesSizes[mCurrentFileToReceive];
            mCurrentFileToReceive++;

            StringBuffer getFileMsg = new StringBuffer();
            getFileMsg.append("MRA_FT_GET_FILE ");
            getFileMsg.append(filename);
            getFileMsg.append((char) 0);

            socket.write(getFileMsg.toString().getBytes());

            // The local name drops any path part and avoids clashes with existing files; the
            // request above still uses the sender's name.
            File receivedFile = FileReceiverStorageHelper.getFileWithUniqueNameInDirectory(mDirToSaveFiles, filename);
            mCurrentReceivingFilename = receivedFile.getName();
            // The index was already advanced above, so the current file sits at
            // mCurrentFileToReceive - 1.
            mFilesNamesAvailable[mCurrentFileToReceive - 1] = receivedFile.getName();

            // Only one receiver is active at a time; the previous one is cancelled before it is
            // replaced.
            if (mFileReceiver != null) {
                mFileReceiver.cancel();
            }

            mFileReceiver = new FileReceiver(receivedFile, socket, this, filename, size);
            mFileReceiver.startReceivingFile();
            return true;
        }
    }


    @Override
    public void handleFileSendingProgressUpdate(int addData) {
        mFilesDataAlreadyReceived += addData;
        if (mFilesSize != 0) {
            // The long cast keeps received*100 from overflowing int above about 21 MB. Example:
            // 500 of 2000 bytes gives 25. When the total is 0, the last percentage is sent again.
            mReceivingProgress = (int) ((long) mFilesDataAlreadyReceived * 100 / mFilesSize);
        }
        mMrimProtocol.handleFileReceiverProtocolHandleProgressUpdate(this, mReceivingProgress);
    }

    @Override
    public void handleAFileTransferDone(int resultCode) {
        // The socket is chosen by the receiving state; in any other state it stays null,
        // requestNextFile returns false and the transfer finishes as a success. Every result code
        // takes this same path.
        FileTransferSocketInterface socket = null;
        if (mState == STATE_DIRECT_RECEIVING_FILE) {
            socket = mMrimFileTransferClientSocket;
        } else if (mState == STATE_MIRROR_RECEIVING_FILE) {
            socket = mMrimFileTransferServerSocket;
        } else if (mState == STATE_PROXY_RECEIVING_FILE) {
            socket = mMrimFileTransferClientSocket;
        }

        boolean receivingNextFile = requestNextFile(socket);

        if (!receivingNextFile) {
            handleAllFilesReceivedSuccess();
        }
    }

    /**
     * Switches from the mirror to the proxy list, starting at its first entry. If no proxy can be
     * tried, the transfer ends as unable to connect.
     */
    public void handleMrimCsProxyTypeFileReceived(final String mrid, final int requestId, final String ip, final String adresses, final int[] sessionGuide) {

        if (mMrimFileTransferServerSocket != null) {
            mMrimFileTransferServerSocket.disconnect();
            mMrimFileTransferServerSocket = null;
        }

        mProxysIpAddresses = FileSenderProtocol.parseIAdressesList(adresses);
        mConnectingProxyCurrentIpAddress = 0;
        mProxySessionGuide = sessionGuide;

        mMrimProtocol.handleFileTransferReceiveMrimCsProxyTyfpeFileReceived(mMrimContact.getImContactId(), mRequestId, ip, adresses, sessionGuide);

        if (tryNextProxy()) {
            setState(STATE_CONNECTING_TO_PROXY);
        } else {
            handleCompletedCannotSetupConnection();
        }
    }

}
