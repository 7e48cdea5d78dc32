/*
 * Runs the sending side of an MRIM file transfer as a state machine kept in mState.
 * startSendingFiles opens a listening socket for a direct peer connection and arms a 60-second
 * timer. A connected peer exchanges MRA_FT_HELLO lines and then asks for files by name with
 * MRA_FT_GET_FILE; each named file is handed to a FileSender. When MRIMProtocol supplies mirror or
 * proxy address lists, the code tries each address in turn, moving on after connection errors or a
 * 10-second hello timeout. FileSender reports byte progress and per-file completion back through
 * FileTransferHandler, and outcomes are passed on to MRIMProtocol.
 */
package ru.alverex.instantmessanger.mrim.filetransfer;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.MRIMProtocol;
import ru.alverex.networking.MrimFileTransferClientSocket;
import ru.alverex.networking.MrimFileTransferServerSocket;
import ru.alverex.util.ByteBuffer;

public class FileSenderProtocol implements FileTransferHandler {
	

	/**
	 * Codes are only compared for equality; they fall into groups for the direct, mirror, proxy
	 * and completed phases.
	 */
	public static final int STATE_INITIALIZED = 10;
	
	public static final int STATE_SEND_DIRECT_START_LISTENING = 20;
	public static final int STATE_SEND_DIRECT_LISTENING_FOR_INCOMING_CONNECTION = 30;
	public static final int STATE_SEND_DIRECT_WAITING_PEER_MRA_FT_HELLO = 40;
	public static final int STATE_SEND_DIRECT_WATING_PEER_MRA_FT_GET_FILE = 50;
	public static final int STATE_SEND_DIRECT_SENDING_FILE = 60;
	
	public static final int STATE_SEND_MIRROR_CONNECTING = 70;
	public static final int STATE_SEND_MIRROR_AUTHENTICATING = 80;
	public static final int STATE_SEND_MIRROR_WATING_PEER_MRA_FT_GET_FILE = 90;
	public static final int STATE_SEND_MIRROR_SENDING_FILE = 100;
	
	public static final int STATE_SEND_PROXY_WAIT_ACK = 110;
	public static final int STATE_SEND_PROXY_CONNECTING = 120;
	public static final int STATE_SEND_PROXY_WAIT_HELLO_ACK = 130;
	public static final int STATE_SEND_PROXY_AUTHENTICATING = 140;
	public static final int STATE_SEND_PROXY_WATING_PEER_MRA_FT_GET_FILE = 150;
	public static final int STATE_SEND_PROXY_SENDING_FILE = 160;
	
	public static final int STATE_SEND_COMPLETED_SUCCESS = 170;
	public static final int STATE_SEND_COMPLETED_ERROR = 180;
	public static final int STATE_SEND_COMPLETED_CANCELED = 190;
	public static final int STATE_SEND_COMPLETED_NO_REPLY = 200;
	public static final int STATE_SEND_COMPLETED_DECLINED = 210;
	
	private static final String TAG = "FileSenderProtocol";
	
	/**
	 * Current phase; the socket handlers, the timer task and the peer-message handler all branch
	 * on it.
	 */
	private int mState;		
	private int mSessionId;	
	/**
	 * Percentage of the total bytes sent, from 0 to 100.
	 */
	private int mSendingProgress;	
	/**
	 * Running sum of the byte increments reported by FileSender.
	 */
	private int mFilesDataAlreadySent;	
	/**
	 * Total size captured by initializeProgress; the divisor for mSendingProgress.
	 */
	private int mFilesSizeToSend;
	private int mFilesCountSent;
	private int mFilesCountToSend;
	private boolean mUnicodeSupport;
	private String[] mMirrorsList;
	/**
	 * True while the mirror list still has entries to try; cleared once the index runs past the
	 * end.
	 */
	private boolean mMirrorsListIsActual;
	private int mMirrosListCurrent;
	private String[] mProxysList;
	private boolean mProxysListIsActual;
	private int mProxysListCurrent;
	/**
	 * Passed into the proxy hello packet when the proxy connection comes up.
	 */
	private int[] mProxyGuid;	
	private FileSender mFileSender;	
	/**
	 * Name asked for by the peer while a file was still being sent; replayed once that file is
	 * done.
	 */
	private String mFileRequestedWhileSending;
	/**
	 * Keyed by the name the peer requests; each entry is removed when its file finishes, so the
	 * map holds only files not yet sent.
	 */
	private LinkedHashMap<String, File> mFilesToSend;
	private MRIMProfile mMrimProfile;
	private MRIMProtocol mMrimProtocol;	
	private MRIMContact mMrimContact;
	private MrimFileTransferClientSocket mMrimFileTransferClientSocket;	
	private MrimFileTransferServerSocket mMrimFileTransferServerSocket;
	private IMService mImService;	


	public FileSenderProtocol(MRIMProfile imProfile, MRIMProtocol imProtocol, MRIMContact contact,
			int sessionId, LinkedHashMap<String, File> filesList, IMService imService) {
		mSessionId = sessionId;
		mFilesToSend = filesList;
		mMrimProfile = imProfile;
		mMrimProtocol = imProtocol;
		mMrimContact = contact;
		mImService = imService;
		initializeProgress();
		setState(STATE_INITIALIZED);
	}

	

	/**
	 * Events from the listening socket; the Handler is bound to the looper of the thread that
	 * builds this object, so messages arrive on that thread.
	 */
	private Handler mFileTransferServerSocketHandler=new Handler(){	@Override public void handleMessage(Message msg) {
		switch(msg.what){
		// text line received from the peer: "<command> <parameter>\0"
		case 7: {
			String mraFtLine = (String)msg.obj;
			msg.obj = null;
			handleMraFtLine(mraFtLine);
			break;
		}
		// listening started, obj holds the bound address
		case 8:				
			// The state is set before the address is reported; if reporting throws, the state
			// stays at listening and the 60-second timer ends the session.
			String listeningAddress = (String)msg.obj;
			msg.obj = null;
			setState(STATE_SEND_DIRECT_LISTENING_FOR_INCOMING_CONNECTION);
			try {
				mMrimProtocol.handleFileSenderProtocolStartedListeningOnAddress(listeningAddress);
			} catch (IOException e) { }
			break;
		// peer connected
		case 2:
			setState(STATE_SEND_DIRECT_WAITING_PEER_MRA_FT_HELLO);
			break;
		default:
			break;
		}
	}
	};

	/**
	 * One handler serves both mirror and proxy connections, because both use
	 * mMrimFileTransferClientSocket.
	 */
	private Handler mFileTransferClientSocketHandler=new Handler(){	@Override public void handleMessage(Message msg) {
		switch(msg.what){
		// text line received from the peer: "<command> <parameter>\0"
		case 4: {
			String mraFtLine = (String)msg.obj;
			msg.obj = null;
			handleMraFtLine(mraFtLine);
			break;
		}
		// binary MRIM packet received from the proxy
		case 5: {				
			ByteBuffer packet = (ByteBuffer)msg.obj;
			msg.obj = null;
			try {
				handleProxyMrimPacketReceived(packet);
			} catch (IOException e) {	}
			break;
		}
		// connection error, arg1 holds the error kind
		case 2:	
			// Error kinds 1 to 4 all lead to the next address, but only while connecting; errors
			// in any later phase cause no retry here.
			switch (msg.arg1) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (mState==STATE_SEND_MIRROR_CONNECTING) {
					tryNextMirror();
				}
				if (mState==STATE_SEND_PROXY_CONNECTING) {
					tryNextProxy();
				}
				break;

			default:
				break;
			}

			break;
		// connected to the remote host
		case 1:
			try {
				handleSendConnectedToServerSocket();
			} catch (IOException e) { }
			break;
		default:
			break;
		}
	}
	};

	private Handler mProtocolTimer=new Handler();

	/**
	 * Timeout step: a mirror or proxy that has not answered the hello within 10 seconds is
	 * replaced by the next entry, and a direct listen with no connection after 60 seconds ends as
	 * no reply. Completed or canceled states match no branch, so a late firing does nothing.
	 */
	private Runnable mProtocolTimerTask=new Runnable(){ @Override
		public void run() {			
		if (mState== STATE_SEND_MIRROR_AUTHENTICATING) {
			tryNextMirror();
		}
		if (mState== STATE_SEND_PROXY_AUTHENTICATING) {
			tryNextProxy();
		} else {		
			if (mState==STATE_SEND_DIRECT_LISTENING_FOR_INCOMING_CONNECTION){
				setState(STATE_SEND_COMPLETED_NO_REPLY);
				mMrimProtocol.handleFileSenderProtocolCompletedNoReply(FileSenderProtocol.this);
			}
		}
	}
	};

/**
 * StringTokenizer drops empty tokens, so "a:1;;b:2" gives {"a:1", "b:2"} and an empty string gives
 * a zero-length array.
 */
public static final String[] parseIAdressesList(String addresses) {
	StringTokenizer st = new StringTokenizer(addresses, ";");
	String[] result = new String[st.countTokens()];

	int i = 0;
	while (st.hasMoreTokens()) {
		result[i] = st.nextToken();
		i++;
	}

	return result;
}

private void setState(int state) {
	mState = state;
}

/**
 * Example: "MRA_FT_GET_FILE photo 1.jpg\0" gives command "MRA_FT_GET_FILE" and parameter "photo
 * 1.jpg", since the parameter runs to the first NUL after the first space. Lines with no space or
 * no closing NUL are dropped.
 */
private void handleMraFtLine(String line) {
	if (line == null) {
		return;
	}
	final int space = line.indexOf(' ');
	if (space < 0) {
		return;
	}
	final int end = line.indexOf('\0', space + 1);
	if (end < 0) {
		return;
	}
	handleMraFtMessage(line.substring(0, space), line.substring(space + 1, end));
}

private void handleMraFtMessage(String command, String parameter) {
	if ("MRA_FT_HELLO".equals( command )){
		// Direct route: the peer greets first, so the reply goes out here before waiting for file
		// requests.
		if (mState==STATE_SEND_DIRECT_WAITING_PEER_MRA_FT_HELLO) {
			final String response = new StringBuffer().
			append( "MRA_FT_HELLO " ).
			append( mMrimProfile.getImProfileId() ).
			append( '\0' ).toString();
			mMrimFileTransferServerSocket.write(response.getBytes());
			setState(STATE_SEND_DIRECT_WATING_PEER_MRA_FT_GET_FILE);
		} else if (mState==STATE_SEND_MIRROR_AUTHENTICATING) {
			mProtocolTimer.removeCallbacks(mProtocolTimerTask);
			setState(STATE_SEND_MIRROR_WATING_PEER_MRA_FT_GET_FILE);
		}
		if (mState==STATE_SEND_PROXY_AUTHENTICATING) {
			mProtocolTimer.removeCallbacks(mProtocolTimerTask);
			setState(STATE_SEND_PROXY_WATING_PEER_MRA_FT_GET_FILE);
		}
	} else if ("MRA_FT_GET_FILE".equals(command)) {
		if (mState==STATE_SEND_DIRECT_WATING_PEER_MRA_FT_GET_FILE) {
			// A name not in the map is ignored and the state stays the same, so the peer can ask
			// again.
			final File file = mFilesToSend.get(parameter);
			if (file != null) {
				mFileSender = new FileSender(file, mMrimFileTransferServerSocket, this, parameter);
				mFileSender.startSendingFile(0);
				setState(STATE_SEND_DIRECT_SENDING_FILE);
			}
		} else if (mState== STATE_SEND_MIRROR_WATING_PEER_MRA_FT_GET_FILE) {
			final File file = mFilesToSend.get(parameter);
			if (file != null) {
				mFileSender = new FileSender(file, mMrimFileTransferClientSocket, this, parameter);
				mFileSender.startSendingFile(0);
				setState(STATE_SEND_MIRROR_SENDING_FILE);
			}			
		} else if (mState== STATE_SEND_PROXY_WATING_PEER_MRA_FT_GET_FILE) {
			final File file = mFilesToSend.get(parameter);
			if (file != null) {
				mFileSender = new FileSender(file, mMrimFileTransferClientSocket, this, parameter);
				mFileSender.startSendingFile(0);
				setState(STATE_SEND_PROXY_SENDING_FILE);
			}			
		} else if (mState==STATE_SEND_DIRECT_SENDING_FILE || mState==STATE_SEND_MIRROR_SENDING_FILE
				|| mState==STATE_SEND_PROXY_SENDING_FILE) {
			// The peer may ask for the next file before the sender sees its last chunk drained;
			// the request is served once the current file is done.
			mFileRequestedWhileSending = parameter;
		}
	}
}

/**
 * Only the value returned by checkUL(12) is used, as the packet type; the other reads serve only
 * to step through the header.
 */
private void handleProxyMrimPacketReceived(ByteBuffer bb) throws IOException {
	bb.checkUL(8);
	final int packetType = bb.checkUL(12);		
	bb.checkUL(16);
	bb.skip(44);
	// 0x1047: proxy hello acknowledgement
	if (packetType==4167){
		// After the proxy acknowledges, the peer-level hello goes through the proxy and the
		// 10-second timer waits for the peer's MRA_FT_HELLO, handled in handleMraFtMessage. Other
		// packet types are ignored.
		if (mState==STATE_SEND_PROXY_WAIT_HELLO_ACK) {
			if (mMrimFileTransferClientSocket!=null){
				final String mra_ft_hello =new StringBuffer().append("MRA_FT_HELLO ").
				append( this.mMrimProfile.getImProfileId() ).append( '\0' ).toString();
				ByteBuffer buf = new ByteBuffer();
				buf.writeStringAscii(mra_ft_hello.toString());
				buf.sendDataToSocketAndRecycle(mMrimFileTransferClientSocket);
				setState(STATE_SEND_PROXY_AUTHENTICATING);						
				mProtocolTimer.removeCallbacks(mProtocolTimerTask);
				mProtocolTimer.postDelayed(mProtocolTimerTask, 10000);
			}
		}
	}	
}

/**
 * One connected event serves both routes, and mState decides which handshake starts. A mirror gets
 * MRA_FT_HELLO straight away under a 10-second timeout. A proxy first gets the proxy hello
 * carrying mProxyGuid, with no timer, and waits for the 0x1047 ack.
 */
private void handleSendConnectedToServerSocket() throws IOException {
	if (mMrimFileTransferClientSocket!=null){
		if (mState==STATE_SEND_MIRROR_CONNECTING) {
			String mra_ft_hello;
			mra_ft_hello = new StringBuffer().append("MRA_FT_HELLO ").
			append(mMrimProfile.getImProfileId()).append('\0').toString();
			mMrimFileTransferClientSocket.write(mra_ft_hello.getBytes());
			setState(STATE_SEND_MIRROR_AUTHENTICATING);
			mProtocolTimer.removeCallbacks(mProtocolTimerTask);
			mProtocolTimer.postDelayed(mProtocolTimerTask, 10000);
		}
	}
	if (mMrimFileTransferClientSocket!=null){
		if (mState==STATE_SEND_PROXY_CONNECTING){
			final ByteBuffer hello = mMrimProtocol.
			createCsProxyHello(mProxyGuid);
			hello.sendDataToSocketAndRecycle(mMrimFileTransferClientSocket);
			setState(STATE_SEND_PROXY_WAIT_HELLO_ACK);
		}
	}
}

/**
 * Example: list {"a:1", "b:2"} with index 0; a failure moves to index 1 and connects to b:2. A
 * second failure moves to index 2, past the end, so the list is marked spent and MRIMProtocol is
 * asked for a proxy. If that request throws, the state is left unchanged.
 */
private void tryNextMirror() {
	if (mMirrorsListIsActual) {
		if ((mState==STATE_SEND_MIRROR_CONNECTING)||
				(mState==STATE_SEND_MIRROR_AUTHENTICATING)) {
			mMirrosListCurrent++;
			if (mMirrorsList!=null && mMirrosListCurrent<mMirrorsList.length
					&& mMirrorsList[mMirrosListCurrent]!=null 
					&& mMirrorsList[mMirrosListCurrent].length()>0) {
				// The old connection is closed before a new socket replaces the field, so only one
				// client connection stays open.
				if (mMrimFileTransferClientSocket!=null){
					mMrimFileTransferClientSocket.disconnect();
				}
				mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(
						mFileTransferClientSocketHandler, mImService);
				String rowmirror = mMirrorsList[mMirrosListCurrent];
				mMrimFileTransferClientSocket.connect(
						rowmirror.substring(0,rowmirror.indexOf(":")), 
						Integer.parseInt( rowmirror.substring(rowmirror.indexOf(":")+1)  ),
						true);
				setState(STATE_SEND_MIRROR_CONNECTING);
			} else {
				mMirrorsListIsActual = false;
				try {
					mMrimProtocol.handleTryProxy();
					setState(STATE_SEND_PROXY_WAIT_ACK);
				} catch (IOException e) { }
			}
		}
	}
}

/**
 * Works like tryNextMirror, except that when the list runs out only the flag is cleared; the state
 * and MRIMProtocol are left as they are.
 */
private void tryNextProxy() {
	if (mProxysListIsActual) {
		if ((mState==STATE_SEND_PROXY_CONNECTING)||
				(mState==STATE_SEND_PROXY_AUTHENTICATING)) {
			mProxysListCurrent++;			
			if (mProxysList!=null && mProxysListCurrent<mProxysList.length
					&& mProxysList[mProxysListCurrent]!=null 
					&& mProxysList[mProxysListCurrent].length()>0) {
				if (mMrimFileTransferClientSocket!=null){
					mMrimFileTransferClientSocket.disconnect();
				}
				mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(
						mFileTransferClientSocketHandler, mImService);
				String rowproxy = mProxysList[mProxysListCurrent];
				mMrimFileTransferClientSocket.connect(
						rowproxy.substring(0,rowproxy.indexOf(":")), 
						Integer.parseInt( rowproxy.substring(rowproxy.indexOf(":")+1)  ),
						true);
				setState(STATE_SEND_PROXY_CONNECTING);
			} else {
				mProxysListIsActual = false;
			}
		}
	}
}



/**
 * Stops the file in progress and closes both sockets. A pending timer task that fires later finds
 * the canceled state and does nothing.
 */
public void cancelFileTransfer() {
	if (mFileSender!=null){
		mFileSender.cancelFileTransfer();
	}
	if (mMrimFileTransferServerSocket!=null){
		mMrimFileTransferServerSocket.disconnect();
	}
	if (mMrimFileTransferClientSocket!=null){
		mMrimFileTransferClientSocket.disconnect();
	}

	setState(STATE_SEND_COMPLETED_CANCELED);
}


public String getCurrentSeningFileName() {
	String currentSendingFile = null;
	if (mFileSender!=null) {
		currentSendingFile = mFileSender.getFileName();
	}
	return currentSendingFile;
}

public int getFilesCountSent() {
	return mFilesCountSent;
}


public int getFilesCountToSend() {
	return mFilesCountToSend;
}


public int getFilesSendingProgress() {
	return mSendingProgress;
}

/**
 * Sums File.length() over the files still in the map, so after files finish the result is smaller
 * than the starting total.
 */
public int getFilesSize() {
	int totalsize = 0;
	if (mFilesToSend!=null){
		Set<String> keyset = mFilesToSend.keySet(); 			
		for (String fn : keyset) {
			totalsize += mFilesToSend.get(fn).length();
		}
	}

	return totalsize;
}

public MRIMContact getMrimContact() {
	return mMrimContact;
}

public String getMrimContactId() {
	return mMrimContact.getImContactId();
}

public String getMrimContactNickname() {
	return mMrimContact.getImContactName();
}

public MRIMProfile getMrimProfile() {
	return mMrimProfile;
}

public String getMrimProfileId() {
	return mMrimProfile.getImProfileId();
}


/**
 * Iteration follows LinkedHashMap insertion order, so getNames()[i] and getSizes()[i] describe the
 * same file; both return null when there is no map.
 */
public String[] getNames() {
	String[] names = null;
	if (mFilesToSend!=null){
		names = new String[mFilesToSend.size()];
		Set<String> keyset = mFilesToSend.keySet();
		int i=0;
		Iterator<String> it = keyset.iterator();
		while(it.hasNext()){
			names[i]= it.next();			
			i++;
		}
	}
	return names;
}


public int getSessionId() {
	return mSessionId;
}


public String[] getSizes() {
	String[] sizes = null;
	if (mFilesToSend!=null){
		sizes = new String[mFilesToSend.size()];
		Set<String> keyset = mFilesToSend.keySet();
		int i=0;
		for (String name : keyset) {
			sizes[i] = String.valueOf(mFilesToSend.get(name).length());
			i++;
		}
	}
	return sizes;
}


public int getState() {
	return mState;
}

/**
 * resultCode is not read. The finished file is removed under the FileSender's name, which is the
 * request parameter and so the map key.
 */
@Override
public void handleAFileTransferDone(int resultCode) {
	mFilesToSend.remove(mFileSender.getFileName());
	mFilesCountSent++;
	// Example: with three files, after the first one two remain, so the route goes back to waiting
	// for MRA_FT_GET_FILE. The state is reset first so that the replayed request takes the waiting
	// branch instead of being stored again.
	if (mFilesToSend.size()>0) {
		// More files remain: return to waiting for the next MRA_FT_GET_FILE on the same route, or
		// serve the one that came while sending.
		if (mState==STATE_SEND_DIRECT_SENDING_FILE) {
			setState(STATE_SEND_DIRECT_WATING_PEER_MRA_FT_GET_FILE);
		} else if (mState== STATE_SEND_MIRROR_SENDING_FILE) {
			setState(STATE_SEND_MIRROR_WATING_PEER_MRA_FT_GET_FILE);
		} else if (mState== STATE_SEND_PROXY_SENDING_FILE) {
			setState(STATE_SEND_PROXY_WATING_PEER_MRA_FT_GET_FILE);
		} 
		if (mFileRequestedWhileSending!=null) {
			final String requested = mFileRequestedWhileSending;
			mFileRequestedWhileSending = null;
			handleMraFtMessage("MRA_FT_GET_FILE", requested);
		}
	} else {
		// No files left: close only the socket of the route in use, then report success.
		if (((mState==STATE_SEND_PROXY_SENDING_FILE) ||
				(mState==STATE_SEND_MIRROR_SENDING_FILE))
				&& mMrimFileTransferClientSocket!=null) {
			mMrimFileTransferClientSocket.disconnect();
		}
		if (mState==STATE_SEND_DIRECT_SENDING_FILE && mMrimFileTransferServerSocket!=null) {
			mMrimFileTransferServerSocket.disconnect();
		}
		setState(STATE_SEND_COMPLETED_SUCCESS);
		mMrimProtocol.handleFileSenderProtocolCompletedSuccess(FileSenderProtocol.this);
	}
}


@Override
public void handleFileSendingProgressUpdate(int progress) {
	// progress is an increment and is added to the total. Example: total 2000 bytes with
	// increments of 500 and 500 gives 25 and then 50. The long cast keeps bytes times 100 from
	// overflowing an int.
	mFilesDataAlreadySent += progress;
	if (mFilesDataAlreadySent!=0) {
		mSendingProgress = (int) ((long) mFilesDataAlreadySent * 100 / mFilesSizeToSend);
	}
	mMrimProtocol.handleFileSenderProtocolProgressUpdate(this, mSendingProgress);
}

/**
 * A mirror list means the direct route is dropped, so the listening socket is closed first. A
 * connection is opened to the first entry only when the flag is set.
 */
public void handleMirrorReceived(String mirrors) {
	if (mMrimFileTransferServerSocket!=null) {
		mMrimFileTransferServerSocket.disconnect();
	}
	if (mirrors!=null) {
		mMirrorsList = parseIAdressesList(mirrors);
		mMirrosListCurrent = 0;
		if (mMirrorsList.length>0) {
			mMirrorsListIsActual = true;
		}
	}
	if (mMirrorsListIsActual) {
		mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(
				mFileTransferClientSocketHandler, mImService);
		String rowmirror = mMirrorsList[mMirrosListCurrent];
		mMrimFileTransferClientSocket.connect( 
				rowmirror.substring(0,rowmirror.indexOf(":")), 
				Integer.parseInt( rowmirror.substring(rowmirror.indexOf(":")+1)  ), true);
		setState(STATE_SEND_MIRROR_CONNECTING);
	}

}

/**
 * Any current client connection, such as a mirror attempt, is closed before connecting to the
 * first proxy. The GUID is stored for the proxy hello sent in handleSendConnectedToServerSocket.
 */
public void handleProxyAckSuccess(String proxies, int[] proxyGuid) {
	if (mMrimFileTransferClientSocket!=null) {
		mMrimFileTransferClientSocket.disconnect();
	}
	if (proxies!=null) {
		mProxysList = parseIAdressesList(proxies);
		mProxysListCurrent = 0;
		if (mProxysList.length>0) {
			mProxysListIsActual = true;
		}
	}
	if (mProxysListIsActual) {
		mMrimFileTransferClientSocket = new MrimFileTransferClientSocket(
				mFileTransferClientSocketHandler, mImService);
		String rowproxy = mProxysList[mProxysListCurrent];
		mMrimFileTransferClientSocket.connect( 
				rowproxy.substring(0,rowproxy.indexOf(":")), 
				Integer.parseInt( rowproxy.substring(rowproxy.indexOf(":")+1)  ), true);
		mProxyGuid  = proxyGuid ;
		setState(STATE_SEND_PROXY_CONNECTING);
	}
}


public void handleUnicodeSupport(boolean unicode) {
	mUnicodeSupport = unicode;			
}

/**
 * Called both from the constructor and from startSendingFiles, so totals restart from whatever
 * files are in the map at that point.
 */
public void initializeProgress() {
	if (mFilesToSend!=null){
		mFilesSizeToSend = getFilesSize();
		mFilesDataAlreadySent = 0;
		mSendingProgress = 0;
		mFilesCountSent = 0;
		mFilesCountToSend = mFilesToSend.size();
	}
}


/**
 * The state is set to start-listening before MRIMProtocol is told; the socket's listening event
 * then moves it on. The 60-second timeout ends the session only if no peer has connected by then.
 */
public void startSendingFiles(){
	mMrimFileTransferServerSocket = new MrimFileTransferServerSocket(
			mFileTransferServerSocketHandler);
	mMrimFileTransferServerSocket.startListening(2041, 443);
	initializeProgress();	
	setState(STATE_SEND_DIRECT_START_LISTENING);
	mMrimProtocol.handleStartSendingFiles(this);

	mProtocolTimer.removeCallbacks(mProtocolTimerTask);
	mProtocolTimer.postDelayed(mProtocolTimerTask, 60000);
}
}
