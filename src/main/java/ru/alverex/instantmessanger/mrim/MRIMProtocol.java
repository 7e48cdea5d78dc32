/*
 * Runs one client session of the MRIM messaging protocol for an MRIMProfile. It connects to a
 * balancer socket, takes the server address the balancer reports, opens a second socket there and
 * exchanges binary packets that each start with a 44-byte header. Socket events arrive as Android
 * Handler messages, and handleIncomingMrimPacket sends each incoming packet to a handler chosen by
 * its message code; those handlers report to MRIMProfile or IMService. Outgoing packets are built
 * by create* methods that all take the shared counter mSeq, and requests whose replies must be
 * matched are stored in mRequestContextManager under that sequence number. After connecting it
 * sends HELLO; HELLO_ACK starts the ping loop and sends LOGIN3, and the CONTACT_LIST2 reply marks
 * the session ready, while one file sender and one file receiver slot relay file-transfer events.
 */
package ru.alverex.instantmessanger.mrim;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMContactImageLoader;
import ru.alverex.instantmessanger.IMProtocol;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.mrim.activities.smileys.MRIMSmilesConverter;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;
import ru.alverex.networking.AbstractSocketConnection;
import ru.alverex.networking.BalancerSocketConnection;
import ru.alverex.networking.MrimSocketConnection;
import ru.alverex.util.Base64;
import ru.alverex.util.Blowfish;
import ru.alverex.util.ByteBuffer;
import ru.alverex.util.MD5;
import ru.alverex.util.Util;

public class MRIMProtocol extends IMProtocol {
	
	private static final boolean MRIM13 = false;
	
	/**
	 * Used to disable logs in release version
	 */
	private static final boolean E = true;
	
  private static final boolean TRACE_PACKETS = false;
	
  private static final String TAG = "MRIMProtocol";
  
	private MrimSocketConnection mMrimSocketConnection;
	private BalancerSocketConnection mBalancerSocketConnection;
	
	private MRIMSmilesConverter mMRIMSmilesConverter;
	
	/**
	 * Written first in every outgoing header. The header is five 32-bit words (magic, proto, seq,
	 * msg, data length at byte offsets 0, 4, 8, 12 and 16) followed by 24 zero bytes, 20 + 24 = 44
	 * bytes in all. createMrimOutgoingPacket writes this layout, and handleIncomingMrimPacket
	 * reads it back through the offset constants below.
	 */
	public static final int MRIM_PACKET_MAGIC              = 0xDEADBEEF;
  public static final int MRIM_PACKET_PROTO              = 0x00010015;
  public static final int MRIM_PACKET_HEADER_LENGTH      = 44;
  public static final int MRIM_PACKET_SEQ_OFFSET         = 8;
  public static final int MRIM_PACKET_MSG_OFFSET         = 12;
  public static final int MRIM_PACKET_DLEN_OFFSET        = 16;
  
  private static final int MRIM_CS_HELLO            = 0x1001;
  private static final int MRIM_CS_HELLO_ACK        = 0x1002;
  /**
   * Sent as the whole body of HELLO; the number that comes back in HELLO_ACK, not this one,
   * becomes the ping period.
   */
  private static final int MRIM_CS_HELLO_PING_TIMEOUT_REQUEST = 120;
  private static final int MRIM_CS_LOGIN3           = 0x1078;
  private static final int MRIM_CS_LOGIN_ACK        = 0x1004;
  private static final int MRIM_CS_LOGIN_REJ        = 0x1005;
  private static final int MRIM_CS_PING             = 0x1006;
  private static final int MRIM_CS_LOGOUT           = 0x1013;
  private static final int MRIM_CS_MESSAGE          = 0x1008;
  private static final int MRIM_CS_MESSAGE_ACK      = 0x1009;
  private static final int MRIM_CS_MESSAGE_RECV     = 0x1011;
  private static final int MRIM_CS_MESSAGE_STATUS   = 0x1012;
  private static final int MRIM_CS_USER_STATUS      = 0x100F;
  private static final int MRIM_CS_CHANGE_STATUS    = 0x1022;
  private static final int MRIM_CS_CONTACT_LIST2    = 0x1037;
  /**
   * Status word at the start of a CONTACT_LIST2 reply; any other value makes
   * handleMrimCsContactList2 ignore the packet.
   */
  private static final int MRIM_CS_CONTACT_LIST2_GET_CONTACTS_OK = 0x0;
  private static final int MRIM_CS_ADD_CONTACT      = 0x1019;
  private static final int MRIM_CS_MODIFY_CONTACT      = 0x101B;
  private static final int MRIM_CS_ADD_CONTACT_ACK  = 0x101A;
  private static final int MRIM_CS_MODIFY_CONTACT_ACK  = 0x101C;
  private static final int MRIM_CS_OFFLINE_MESSAGE_ACK      = 0x101D;
  private static final int MRIM_CS_DELETE_OFFLINE_MESSAGE   = 0x101E;
  private static final int MRIM_CS_GET_MPOP_SESSION     = 0x1024;
  private static final int MRIM_CS_MPOP_SESSION         = 0x1025;
	
  private static final int MRIM_CS_ANKETA_INFO      = 0x1028;
  private static final int MRIM_CS_WP_REQUEST       = 0x1029;
  
  private static final int MRIM_CS_FILE_TRANSFER    = 0x1026;
  private static final int MRIM_CS_FILE_TRANSFER_ACK    = 0x1027;
  
  private static final int MRIM_CS_PROXY    = 0x1044;
  private static final int MRIM_CS_PROXY_ACK    = 0x1045;
  private static final int MRIM_CS_PROXY_HELLO    = 0x1046;
  public static final int MRIM_CS_PROXY_HELLO_ACK    = 0x1047;
  
  private static final int MRIM_CS_AUTHORIZE = 0x1020;
  private static final int MRIM_CS_AUTHORIZE_ACK = 0x1021;
  private static final int MRIM_CS_USER_INFO = 0x1015;
  private static final int MRIM_CS_USER_BLOG_STATUS = 0x1063;
  private static final int MRIM_CS_CHANGE_USER_BLOG_STATUS = 0x1064;
  
  private static final int MRIM_CS_SMS = 0x1039;
  private static final int MRIM_CS_SMS_ACK = 0x1040;
  
  public static final int MRIM_CS_TALK_SUCCESS      = 0x1034;
  
  /**
   * Mrim user status 
   * */
	public static final int MRIM_STATUS_OFFLINE             = 0x00000000;
	public static final int MRIM_STATUS_ONLINE              = 0x00000001;
	public static final int MRIM_STATUS_AWAY                = 0x00000002;
	public static final int MRIM_STATUS_UNDETERMINATED      = 0x00000003;
	/**
	 * High bit added to ONLINE for invisibility, so MRIM_STATUS_INVISIBLE is 0x80000001.
	 */
	public static final int MRIM_STATUS_FLAG_INVISIBLE      = 0x80000000;
	public static final int MRIM_STATUS_INVISIBLE           = MRIM_STATUS_ONLINE | MRIM_STATUS_FLAG_INVISIBLE;
	
	public static final int MRIM_STATUS_USER_DEFINED = 0x00000004;
  public static final int MRIM_STATUS_CHATREADY            = 0x00000100;
  public static final int MRIM_STATUS_DND                  = 0x00000101;
	
	
  /**
   * Sending messages status codes
   * */
  public static final int MRIM_CS_MESSAGE_STATUS_MESSAGE_DELIVERED = 0x00000000;
  
  /**
   * Message flags
   * */
  private static final int MRIM_CS_MESSAGE_FLAG_OFFLINE   = 0x00000001;
  private static final int MRIM_CS_MESSAGE_FLAG_NOTIFY = 0x00000400;
  private static final int MRIM_CS_MESSAGE_FLAG_CP1251 = 0x00200000;
  private static final int MRIM_CS_MESSAGE_FLAG_AUTHORIZE     = 0x00000008;
  private static final int MRIM_CS_MESSAGE_FLAG_NORECV = 0x00000004;
  private static final int MRIM_CS_MESSAGE_FLAG_SYSTEM = 0x00000040;
  private static final int MRIM_CS_MESSAGE_FLAG_RTF = 0x00000080;
  private static final int MRIM_CS_MESSAGE_FLAG_CONTACT = 0x00000200;
  private static final int MRIM_CS_MESSAGE_FLAG_MULTICAST = 0x00001000;
  private static final int MRIM_CS_MESSAGE_FLAG_SMS = 0x00000800;
  private static final int MRIM_CS_MESSAGE_FLAG_MULTICHAT = 0x00400000;
  private static final int MRIM_CS_MESSAGE_FLAG_FLASH = 0x00008000;
  private static final int MRIM_CS_MESSAGE_SMS_DELIVERY_REPORT = 0x00002000;
  private static final int MRIM_CS_MESSAGE_FLAG_WAKEUP = 0x00004000;
  
  
  /**
   * Multichat message types
   * */
  public static final int MULTICHAT_MESSAGE         = 0x00;
  public static final int MULTICHAT_GET_MEMBERS     = 0x01;
  public static final int MULTICHAT_MEMBERS         = 0x02;
  public static final int MULTICHAT_ADD_MEMBERS     = 0x03;
  public static final int MULTICHAT_ATTACHED        = 0x04;
  public static final int MULTICHAT_DETACHED        = 0x05;
  public static final int MULTICHAT_DESTROYED       = 0x06;
  public static final int MULTICHAT_INVITE          = 0x07;

  
	/**
	 * Protocol state, one of the STATE_* values below; it is written only through setProtocolState
	 * and read by the ping task, isConnectedToServer and isImProtocolDisconnected.
	 */
	private int mState;
	/** Protocol working state **/
	public static final int STATE_DISCONNECTED    = 0;
  public static final int STATE_CONNECTING_TO_BALANCER  = 1;
  public static final int STATE_CONNECTED_TO_BALANCER   = 2;
  public static final int STATE_CONNECTING_TO_MRIM  = 3;
  public static final int STATE_CONNECTED_TO_MRIM       = 4;
  	
	private MRIMProfile mMrimProfile;
	
	/**
	 * Pending requests keyed by the sequence number of the packet that carried them; senders put a
	 * context, and ack handlers look it up with the seq from the reply's header.
	 */
	private RequestContextManager mRequestContextManager;
	
	/**
	 * Sequence counter shared by every outgoing packet: each create* method passes mSeq++ to
	 * createMrimOutgoingPacket, and handleDisconnectionFromServer resets it to 0. Callers that
	 * need a reply matched read mSeq before building the packet, so the saved value equals the seq
	 * written into it.
	 */
	private int mSeq;
	
	private static final int SERVER_FLAG_NOT_AUTHORIZED                     = 0x0001;
	
  public static final int COM_SUPP_FLAG_RTF_MESSAGE       = 0x0001;
  public static final int COM_SUPP_FLAG_ADVANCED_SMILES   = 0x0004;
  public static final int COM_SUPP_FLAG_CONTACTS_EXCH     = 0x0008;
  public static final int COM_SUPP_FLAG_WAKEUP            = 0x0010;
  public static final int COM_SUPP_FLAG_MULTS             = 0x0020;
  public static final int COM_SUPP_FLAG_FILE_TRANSFER     = 0x0040;
  public static final int COM_SUPP_FLAG_VOICE             = 0x0080;
  public static final int COM_SUPP_FLAG_VIDEO             = 0x0100;
  public static final int COM_SUPP_FLAG_GAMES             = 0x0200;
  public static final int COM_SUPP_FLAG_LAST              = COM_SUPP_FLAG_GAMES;
  public static final int COM_SUPP_FLAG_BASE_SMILES       = 0x0002;
  public static final int COM_SUPP_UA_FLAG_MASK           = 0x03FF;
 
	/**
	 * Capability bits sent with LOGIN3 and CHANGE_STATUS: 0x2 | 0x4 | 0x10 | 0x40 = 0x56, and
	 * masking with 0x3FF (bits 0 to 9) leaves it at 0x56.
	 */
	private static final int FEATURES = (COM_SUPP_FLAG_BASE_SMILES
          | COM_SUPP_FLAG_ADVANCED_SMILES
          | COM_SUPP_FLAG_WAKEUP
          | COM_SUPP_FLAG_FILE_TRANSFER
          ) & COM_SUPP_UA_FLAG_MASK;
  
  public static final int CONNECT_TYPE_DIRECT = 0;
  public static final int CONNECT_TYPE_HTTP = 1;
  public static final int CONNECT_TYPE_HTTPS = 2;
  public static final int CONNECT_TYPE_SOX4 = 4;
  public static final int CONNECT_TYPE_SOX5 = 5;
  
  public static final int TALK_SUCCESS_CONNECTED                          = 0x00008000;
  public static final int TALK_SUCCESS_DIRECT                             = 0x00001000;
  public static final int TALK_SUCCESS_FILE                               = 0x00000800;
  public static final int TALK_SUCCESS_INCOMPATIBLE_VERSION               = 0x00080000;
  public static final int TALK_SUCCESS_FAILED                             = 0x00010000;
  public static final int TALK_SUCCESS_FAILED_ALL                         = 0x00020000;
  public static final int TALK_SUCCESS_MIRROR                             = 0x00002000;
  public static final int TALK_SUCCESS_NO_HARDWARE                        = 0x00040000;
  public static final int TALK_SUCCESS_PROXY                              = 0x00004000;
  public static final int TALK_SUCCESS_VIDEO                              = 0x00100000;
  public static final int TALK_SUCCESS_TALK                               = 0x00000400;
  
  public static final int CONNECTION_MIRRORED                             = 0x200;
  
  public static final int MRIM_WP_REQUEST_USER   = 0x00;
  public static final int MRIM_WP_REQUEST_DOMAIN    = 0x01;
  public static final int MRIM_WP_REQUEST_NICKNAME  = 0x02;
  public static final int MRIM_WP_REQUEST_FIRSTNAME = 0x03;
  public static final int MRIM_WP_REQUEST_LASTNAME  = 0x04;
  public static final int MRIM_WP_REQUEST_SEX       = 0x05;
  public static final int MRIM_WP_REQUEST_BIRTHDAY  = 0x06;
  public static final int MRIM_WP_REQUEST_DATE1     = 0x07;
  public static final int MRIM_WP_REQUEST_DATE2     = 0x08;
  public static final int MRIM_WP_REQUEST_ONLINE    = 0x09;
  public static final int MRIM_WP_REQUEST_STATUS    = 0x0a;
  public static final int MRIM_WP_REQUEST_CITY_ID   = 0x0b;
  public static final int MRIM_WP_REQUEST_ZODIAC         = 0x0c;
  public static final int MRIM_WP_REQUEST_BIRTHDAY_MONTH = 0x0d;
  public static final int MRIM_WP_REQUEST_BIRTHDAY_DAY   = 0x0e;
  public static final int MRIM_WP_REQUEST_COUNTRY_ID     = 0x0f;
  public static final int MRIM_WP_REQUEST_MAX            = 0x10;
  public static final int MRIM_WP_REQUEST_UNICODE        = 0x1c;
  
  private static final int MRIM_PROXY_TYPE_FILES            = 0x02;

  public static final int LOGOUT_NO_RELOGIN_FLAG = 0x0010;
  public static final int LOGOUT_BY_ANTISPAM = 0x0020;
  
  private static final int MESSAGE_DELIVERY_STATUS_CHECK = 0x1;
  
  public static final int FILE_TRANSFER_STATUS_DECLINE                    = 0x0;
  public static final int FILE_TRANSFER_STATUS_OK                         = 0x1;
  public static final int FILE_TRANSFER_STATUS_ERROR                      = 0x2;
  public static final int FILE_TRANSFER_STATUS_INCOMPATIBLE_VERS          = 0x3;
  public static final int FILE_TRANSFER_MIRROR                            = 0x4;
  public static final int FILE_TRANSFER_SUCCESS                           = 0x100;
  
  private static final int PROXY_STATUS_DECLINE                  = 0x00;
  private static final int PROXY_STATUS_OK                       = 0x01;
  private static final int PROXY_STATUS_ERROR                    = 0x02;
  private static final int PROXY_STATUS_INCOMPATIBLE_VERS        = 0x03;
  private static final int PROXY_STATUS_NOHARDWARE               = 0x04;
  private static final int PROXY_STATUS_MIRROR                   = 0x05;
  private static final int PROXY_STATUS_CLOSED                   = 0x06;
  private static final int PROXY_STATUS_CHANGE_PROTOCOL          = 0x07;
	
  /**
   * Ping interval in milliseconds, derived from mPingServerPeriod in startSendingPing; a value of
   * zero or less stops the ping loop at its next run.
   */
  private int mSendPingPeriod;
  //mPingServerPeriod is in seconds
  private int mPingServerPeriod;
  /**
   * Set once CONTACT_LIST2 has been parsed and cleared on disconnect; handleProfileStatusChanged
   * sends a status change only while it is true.
   */
  private boolean isContactListLoaded;

  private static final int CONTACT_LIST_GROUPS_MAX = 20;
  public static final int CONTACT_OPER_SUCCESS = 0;
  public static final int CONTACT_OPER_ERROR = 1;
  public static final int CONTACT_OPER_INTERR = 2;
  public static final int CONTACT_OPER_NO_SUCH_USER = 3;
  public static final int CONTACT_OPER_INVALID_INFO = 4;
  public static final int CONTACT_OPER_GROUP_LIMIT = 6;
  public static final int CONTACT_OPER_USER_EXISTS = 5;
  
  public static final int SMS_ACK_DELIVERY_STATUS_SUCCESS = 0x00000001;
  public static final int SMS_ACK_SERVICE_UNAVAILABLE     = 0x00000002;
  public static final int SMS_ACK_DELIVERY_STATUS_INVALID_PARAMS = 0x00010000;
  public static final int MRIM_ANKETA_INFO_STATUS_OK = 1;
  public static final int MRIM_ANKETA_INFO_STATUS_NOUSER = 0;
  public static final int MRIM_ANKETA_INFO_STATUS_DBERR = 2;
  public static final int MRIM_ANKETA_INFO_STATUS_RATELIMERR = 3;

  private int mFileTransferSessionId;
  /**
   * One slot each for the current incoming and outgoing transfer; handlers compare the peer
   * address in a packet with the contact of these objects to decide which one a packet concerns.
   */
  private FileReceiverProtocol mFileReceiverProtocol;
  private FileSenderProtocol mFileSenderProtocol;

  public static final int MRIM_BLOG_STATUS_UPDATE = 0x0001;
  public static final int MRIM_BLOG_STATUS_MUSIC = 0x0002;
  public static final int MRIM_BLOG_STATUS_REPLY = 0x0004;
  public static final int MRIM_BLOG_STATUS_GEO = 0x0008;
  public static final int MRIM_BLOG_STATUS_NOTIFY = 0x0010;

	public MRIMProtocol(MRIMProfile irmProfile, IMService imService) {
		super(imService);
		mMrimProfile = irmProfile;
		mRequestContextManager = new RequestContextManager();
		mMRIMSmilesConverter = new MRIMSmilesConverter(imService);
	}
	
	@Override
	public void startConnectingToServer() throws UnknownHostException  {
		String host = mMrimProfile.getImServerName();
		int port = mMrimProfile.getImServerPort();
		
		if ( !isImProtocolDisconnected() ) {
			handleDisconnectionFromServer();
		}
			
	   mBalancerSocketConnection = new BalancerSocketConnection(mBalancerSocketConnectionHandler, mImService);
	   mBalancerSocketConnection.connect(host, port, false);
	   // The state moves to CONNECTING_TO_BALANCER only after connect has been called; the
	   // balancer handler advances it from there.
	   setProtocolState(STATE_CONNECTING_TO_BALANCER);
	}
	
	/**
	 * Receives events from the balancer socket: what 1 means connected, 3 is an error whose arg1
	 * selects the kind, 6 delivers the MRIM server address in obj and its port in arg1. Error
	 * kinds other than 1, 3 and 4 are ignored.
	 */
	private final Handler mBalancerSocketConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
				case 1: { // connected to balancer
					setProtocolState(MRIMProtocol.STATE_CONNECTED_TO_BALANCER);
					break;
				}
				
				case 3: { // connecting error
					String errorMessage = (String)msg.obj;
					msg.obj = null;
					int errorType = msg.arg1;
					// In each error branch the session is torn down before the profile is told
					// about failure or timeout, so the profile already sees the protocol as
					// disconnected.
					if ( errorType == 3 ) {
						handleDisconnectionFromServer();
					}
					else if ( errorType == 1 ) {
						handleDisconnectionFromServer();  
						handleConnectingFailed();	
					}
					else if ( errorType == 4 ) {
						handleDisconnectionFromServer();  
						handleConnectingTimeout();	
					}
					break;
				}	
				
				case 6: { // mrim server address received
					String mrimServerIpAdress = (String)msg.obj;
					msg.obj = null;
					int mrimServerPort = msg.arg1;
					try {
						// An UnknownHostException from opening the MRIM socket ends the whole
						// session instead of leaving it half connected.
						handleMrimIpAddressReceived(mrimServerIpAdress, mrimServerPort);
					} catch (UnknownHostException e) {
						handleDisconnectionFromServer();
						if (E) Log.e(TAG, "mBalancerSocketConnectionHandler.handleMessage():  invalide ip address from mrim.mail.ru");
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Receives events from the MRIM socket: 1 connected, 5 one complete incoming packet in obj, 3
	 * error with kind in arg1, 4 disconnected.
	 */
	private final Handler mMrimSocketConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
				case 1: { // connected to mrim server
					proceedConnectedToMrimServer();
					break;
				}
				
				case 5: { // incoming mrim packet
					ByteBuffer mrimPacket = (ByteBuffer)msg.obj;
					msg.obj = null;
					// An IOException while parsing drops the rest of that packet only; the buffer
					// is recycled either way, so the handler must not keep a reference to it.
					try {
						handleIncomingMrimPacket(mrimPacket);
					} catch (IOException e) {
					}
					mrimPacket.recycle();
					break;
				}
				
				case 3: { // connecting error
					String errorMessage = (String)msg.obj;
					msg.obj = null;
					int errorType = msg.arg1;
					// Kind 3 is the only one that also reports the lost connection to the profile,
					// after the local teardown.
					if ( errorType == 3 ) {
						handleDisconnectionFromServer();
						mMrimProfile.handleSocketConnectionLost();
					}
					else if ( errorType == 1 ) {
						handleConnectingFailed();
						handleDisconnectionFromServer();
					}
					else if ( errorType == 4 ) {
						handleConnectingTimeout();	
						handleDisconnectionFromServer();  
					}
					break;
				}
				
				case 4: { // disconnected
					handleDisconnectionFromServer();
					break;
				}
			}
		}
	};
	
	/**
	 * Handler to detect not delivered  messages.
	 * If server not sending ack on message than we guess that
	 * client and/or server is dead and message is not delivered.
	 */
	private final Handler mDeliveryStatusHandler = new Handler() {
		// Fires once per text message sent by handleSendingTextMessage, after mPingServerPeriod
		// seconds. If the MRIMMessage has not been confirmed by then, IMService is told it was not
		// delivered; a confirmed message is dropped silently.
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
					case MESSAGE_DELIVERY_STATUS_CHECK: {
						MRIMMessage mrimMessage = (MRIMMessage)msg.obj;
						msg.obj = null;
						if( !mrimMessage.getConfirmationStatus() ){
							 handleMrimMessageIsNotDelivered(mrimMessage);
						}
						break;
					}
			}
		}
	};
	
	
	/**
	 * Runs the ping loop on the thread that created this object, the same one the socket handlers
	 * use.
	 */
	private Handler mSendPingHandler = new Handler();
	// Create runnable for posting
  private Runnable mSendPingTask = new Runnable() {
   // Reschedules itself after each ping, so one call to startSendingPing keeps pinging until the
   // state leaves CONNECTED_TO_MRIM or the period is not positive; the period is read once per run
   // into a local.
   public void run() {
    int sendPingPeriod = mSendPingPeriod;
    if( mState == STATE_CONNECTED_TO_MRIM && sendPingPeriod > 0) {
     sendMrimCsPing();
     mSendPingHandler.postDelayed(this, sendPingPeriod);
    }
   }
  };
  
  private void setProtocolState(int state) {
		mState = state;
	}

	private void handleConnectingFailed() {
		mMrimProfile.handleConnectingFailed();
	}
	
	private void handleConnectingTimeout() {
		mMrimProfile.handleConnectingTimeout();
	}
  
  private void handleDisconnectionFromServer() {
		// The state is set first so the ping task and isConnectedToServer stop acting on this
		// session before the sockets go away. Both sockets are closed and nulled, and seq
		// numbering restarts at 0 for the next session.
		setProtocolState(STATE_DISCONNECTED);

		disconnectSocket(mMrimSocketConnection);
		mMrimSocketConnection = null;
		
		disconnectSocket(mBalancerSocketConnection);
		mBalancerSocketConnection = null;

		mSeq = 0;
		mMrimProfile.handleProtocolDisconnected();
		
		isContactListLoaded = false;
	}
  
  /**
   * Called with the address the balancer reported. The balancer socket is closed before the MRIM
   * socket opens, and any earlier MRIM socket is closed too, so only one socket stays alive; a
   * null address ends the session.
   */
  private void handleMrimIpAddressReceived(String mrimServerIpAdress, int mrimServerPort) throws UnknownHostException {
    if ( mrimServerIpAdress != null ) {
      disconnectSocket(mBalancerSocketConnection);
      mBalancerSocketConnection = null;
      disconnectSocket(mMrimSocketConnection);
      mMrimSocketConnection = new MrimSocketConnection(mMrimSocketConnectionHandler, mImService);
      mMrimSocketConnection.connect(mrimServerIpAdress, mrimServerPort, true);
      setProtocolState(STATE_CONNECTING_TO_MRIM);
    }
    else {
      handleDisconnectionFromServer();
    }
  }
  
  private void handleIncomingMrimPacket(ByteBuffer mrimPacket) throws IOException {
		// checkUL reads header words at fixed offsets without moving the read position; skip then
		// moves past the whole 44-byte header, so each handler starts reading at the first byte of
		// the body.
		int seq = mrimPacket.checkUL(MRIM_PACKET_SEQ_OFFSET);
		int msg = mrimPacket.checkUL(MRIM_PACKET_MSG_OFFSET);
		int dlen = mrimPacket.checkUL(MRIM_PACKET_DLEN_OFFSET);
		mrimPacket.skip(MRIM_PACKET_HEADER_LENGTH);
		
		// Message codes with no case here are ignored and the packet is simply recycled by the
		// caller.
		switch ( msg ) {
			case MRIM_CS_HELLO_ACK: {
				handleMrimCsHelloAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_LOGIN_ACK: {
				handleMrimCsLoginAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_LOGIN_REJ: {
				handleMrimCsLoginRej(seq, mrimPacket);
				break;
			}
			case MRIM_CS_MESSAGE_ACK: {
				handleMrimCsMessageAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_MESSAGE_STATUS: {
				handleMrimCsMessageStatus(seq, mrimPacket);
				break;
			}
			case MRIM_CS_USER_STATUS: {
				handleMrimCsUserStatus(seq, mrimPacket);
				break;
			}
			case MRIM_CS_LOGOUT: {
				handleMrimCsLogout(seq, mrimPacket);
				break;
			}
			case MRIM_CS_USER_INFO: {
				handleMrimCsUserInfo(seq, mrimPacket);
				break;
			}
			case MRIM_CS_CONTACT_LIST2: {
				handleMrimCsContactList2(seq, mrimPacket);
				break;
			}
			case MRIM_CS_ADD_CONTACT_ACK: {
				handleMrimCsAddContactAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_MODIFY_CONTACT_ACK: {
				handleMrimCsModifyContactAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_OFFLINE_MESSAGE_ACK: {
				handleMrimCsOfflineMessageAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_AUTHORIZE_ACK: {
				handleMrimCsAuthorizeAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_MPOP_SESSION: {
				handleMrimCsMpopSessionAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_ANKETA_INFO: {
				handleMrimCsAnketaInfo(seq, mrimPacket);
				break;
			}
			case MRIM_CS_FILE_TRANSFER: {
				handleMrimCsFileTransfer(seq, mrimPacket);
				break;
			}
			case MRIM_CS_FILE_TRANSFER_ACK: {
				handleMrimCsFileTransferAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_PROXY_ACK: {
				handleMrimCsProxyAck(seq, mrimPacket);
				break;
			}
			case MRIM_CS_PROXY: {
				handleMrimCsProxy(seq, mrimPacket);
				break;
			}
			case MRIM_CS_USER_BLOG_STATUS: {
				handleMrimCsUserBlogStatus(seq, mrimPacket);
				break;
			}
			case MRIM_CS_SMS_ACK: {
				handleMrimCsSmsAck(seq, mrimPacket);
				break;
			}
			default: {
				break;
			}
		}
	}
  
  
  private void handleMrimCsHelloAck(int seq, ByteBuffer mrimPacket) throws IOException {
    /** Start By Sending login **/
    mPingServerPeriod = mrimPacket.readUL(); // in seconds
    startSendingPing();
    sendMrimCsLogin3();
  }
  
  private void handleMrimCsLoginRej(int seq, ByteBuffer mrimPacket) throws IOException {
    // The reason string is handed to the profile before teardown, because
    // handleDisconnectionFromServer also notifies the profile.
    String errorMessage = mrimPacket.readLpsAscii();
    mMrimProfile.handleInvalidLogin(errorMessage);
    handleDisconnectionFromServer();
  }
  
  
  
  private void handleMrimCsMessageAck(int seq, ByteBuffer mrimPacket) throws IOException {
    String text;
    int msgid = mrimPacket.readUL();
    int flags = mrimPacket.readUL();
    String from = mrimPacket.readLpsAsciiLowCase();
    // The second mask is CP1251 (0x00200000) plus AUTHORIZE (0x8), so authorization requests,
    // whose text is Base64, are also read as single-byte text rather than as Unicode.
    if ( (flags & MRIM_CS_MESSAGE_FLAG_CP1251) != 0 || (flags & 0x00200008) != 0 ) {
      text = mrimPacket.readLpsCp1251();
    }
    else {
      text = mrimPacket.readLpsUnicode();
    }
    // 0x80 is the RTF flag: the packed RTF part is length-prefixed and skipped, and only the plain
    // text read above is passed on.
    if ( (flags & 0x80) != 0 ) {
      int rtfPakedLen = mrimPacket.readUL();
      mrimPacket.skip(rtfPakedLen);
    }
    // 0x400000 is the multichat flag; 0x4400 is WAKEUP plus NOTIFY, so wakeups and typing notices
    // inside a chat are dropped, and only multichat type 0 (a message) is handled.
    if((flags & 0x400000) !=0){
      if((flags & 0x4400) != 0) {
        //ignore chat notifications
      }
      else {
        // A 32-bit word before the multichat type is read and discarded to reach the type field.
        mrimPacket.readUL();
        int multichatType = mrimPacket.readUL();
        switch (multichatType) {
				case MULTICHAT_MESSAGE: {
					String multichatSubject = mrimPacket.readLpsUnicode();
					String multichatFrom = mrimPacket.readLpsAscii();
					handleMultichatMessageReceived(msgid, flags, from, text, System
							.currentTimeMillis(), multichatSubject,
							multichatFrom);
					break;
				}
          default: {
            break;
          }
        } 
      }
    }
    else {
      handleMessageReceived(msgid, flags, from, text, System.currentTimeMillis());
    }
    // Unless the sender set NORECV, a MESSAGE_RECV acknowledgement naming the sender and this
    // msgid goes back to the server, for plain and multichat messages alike.
    if ( (flags & MRIM_CS_MESSAGE_FLAG_NORECV) == 0 ) {
      sendMrimCsMessageRecv(from, msgid);
    }
  }

  private void handleMrimCsUserStatus(int seq, ByteBuffer mrimPacket) throws IOException {
    // The body is read in fixed order (status, status URL, title, description, sender, one skipped
    // word, user agent), so every field is consumed even when the contact is then ignored.
    int status = mrimPacket.readUL();
    String statUrl = mrimPacket.readLpsAscii();
    String statTitle = mrimPacket.readLpsUnicode();
    String statDescript = mrimPacket.readLpsUnicode();
    String from = mrimPacket.readLpsAsciiLowCase();
    mrimPacket.readUL();
    String userAgent = mrimPacket.readLpsAsciiLowCase();
    MRIMContact mrimContact = (MRIMContact)mMrimProfile.getImContact(from);
    // Unknown senders, temporary contacts and contacts still waiting for authorization keep their
    // stored status; for the rest the previous status is read first so the profile receives both
    // old and new values.
    if ( mrimContact != null && !mrimContact.isTempContact() && !mrimContact.isUnauthorized() ) {
      //set status client user-agent
      int statusBefore = mrimContact.getStatus();
      mrimContact.setStatus(status);
      mrimContact.setMrimContactSpecStatusUri(statUrl);
      mrimContact.setMrimContactStatusTitle(statTitle);
      mrimContact.setMrimContactStatusDesc(statDescript);
      mrimContact.setUserAgentString(userAgent);
      mMrimProfile.handleContactStatusChanged(mrimContact, statusBefore, status);
    }
  }
  
  private void handleMrimCsUserInfo(int seq, ByteBuffer mrimPacket) throws IOException {
    // The body is a run of key/value pairs until the buffer is empty; for keys not recognised, the
    // value's length word is read and that many bytes skipped, so the next key still lines up.
    while ( mrimPacket.getBytesCountAvailableToRead() > 0 ) {
      String key = mrimPacket.readLpsAscii();
      if ( "MRIM.NICKNAME".equals(key) ) {
        mMrimProfile.setNickname(mrimPacket.readLpsUnicode());
      }
      else if ( "micblog.status.text".equals(key) ) {
        mMrimProfile.setLastMRIMProfileMicropost(mrimPacket.readLpsUnicode());
      }
      else {
        // unknown value, skip it
        mrimPacket.skip(mrimPacket.readUL());
      }
    }
  }
  
  private void handleMrimCsAuthorizeAck(int seq, ByteBuffer mrimPacket) throws IOException {
    String unauthorizedAddress = mrimPacket.readLpsAscii();
    mMrimProfile.handleMrimCsAuthorizeAck(unauthorizedAddress);

  }
  
  private void handleMrimCsModifyContactAck(int seq, ByteBuffer mrimPacket) throws IOException{
    int status = mrimPacket.readUL();
    // The reply's header seq finds the context stored by the request that caused it; type 2 is a
    // phones change, 5 a rename, 6 a removal, and an unknown seq or type makes the ack ignored.
    RequestContext requestContext = mRequestContextManager.get(seq);
    if ( requestContext != null ) {
      switch ( requestContext.getType() ) {
        case 2: { // contact phones modified
          String newPhones = ((RequestContextModifyContactPhones)requestContext).getNewPhones();
          MRIMContact mrimContact = ((RequestContextModifyContactPhones)requestContext).getMrimContact();
          handleMrimContactPhonesModificationStatus(mrimContact, status, newPhones);
          break;
        }
        case 5: { // contact name modified
          String newName = ((RequestContextModifyContactName)requestContext).getNewName();
          MRIMContact mrimContact = ((RequestContextModifyContactName)requestContext).getMrimContact();
          handleMrimContactNameModificationStatus(mrimContact, status, newName);
          break;
        }
        case 6: { // contact removed
          MRIMContact mrimContact = ((RequestContextRemoveContact)requestContext).getMrimContact();
          handleMrimContactRemovedStatus(mrimContact, status);
          break;
        }
      }
    }
  }
  
  private void handleMrimCsAddContactAck(int seq, ByteBuffer mrimPacket) throws IOException {
    int status = mrimPacket.readUL();
    // Only a context of type 4, stored by sendAddContactRequest, is acted on; conference adds
    // (flag 0x80) store none, so their acks fall through here.
    RequestContext requestContext = mRequestContextManager.get(seq);
    if ( requestContext != null && requestContext.getType() == 4 ) { // add contact request
      if ( status == CONTACT_OPER_SUCCESS ) {
        // On success the server's contact-list id follows the status; the other values come from
        // the stored request, not from the reply.
        int contactId = mrimPacket.readUL();
        int contactFlags = ((RequestContextAddContact)requestContext).getFlags();
        int groupId = ((RequestContextAddContact)requestContext).getGroupId();
        String email = ((RequestContextAddContact)requestContext).getEmail();
        String name = ((RequestContextAddContact)requestContext).getName();
        // An existing entry for the address is updated in place rather than duplicated; either way
        // the contact is marked unauthorized until the peer agrees.
        MRIMContact mrimContact = mMrimProfile.getMrimContact(email);
        if ( mrimContact != null ) {
          mrimContact.setMrimContactListId(contactId);
          mrimContact.setFlags(contactFlags);
          mrimContact.setMrimGroup(getGroupById(mMrimProfile.getMrimGroups(), groupId));
          mrimContact.setNickname(name);
          mrimContact.setUnauthorized(true);
        }
        else {
          mrimContact = new MRIMContact(mImService, mMrimProfile, contactId, contactFlags, email, name, 0,
                  getGroupById(mMrimProfile.getMrimGroups(), groupId), "", "", "", new MrimBlogostatus());
          mrimContact.setUnauthorized(true);
        }
        mMrimProfile.handleContactSuccessfullyAddedToContactList(mrimContact);
        // Right after a successful add, an AUTHORIZE packet naming the new address is sent.
        createCsAuthorize(email).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
      else {
        mMrimProfile.handleContactNotAddedToContactList(status);
      }
    }
  }
  

  /**
   * Searches the groups from the end; when no group has the given id,
   * the last inspected group (the first one in the vector) is returned.
   */
  public final static MRIMGroup getGroupById(Vector<MRIMGroup> groups, int id) {
    MRIMGroup rv = null;
    // The loop counts down from size-1 to 0; with an empty vector it returns null, which the
    // contact parser then replaces with the default group.
    for ( int i = groups.size(); --i >= 0; ) {
      rv = groups.elementAt(i);
      if ( rv.getGroupContactListId() == id ) {
        return rv;
      }
    }
    return rv;
  }
  
  private void handleMrimCsAnketaInfo(int seq, ByteBuffer mrimPacket) throws IOException {
    // Only an OK status (1) is parsed; for the other ANKETA_INFO statuses nothing is reported to
    // the profile.
    int status = mrimPacket.readUL();
    if ( status == MRIM_ANKETA_INFO_STATUS_OK ) {
      int fieldCount = mrimPacket.readUL();
      int maxRows = mrimPacket.readUL();
      // The counts read into maxRows and mRows are kept only to advance past them; the row loop
      // below runs until the buffer is empty.
      int mRows = mrimPacket.readUL();
      
      // checkCount rejects a negative count or one larger than the bytes left before the array is
      // allocated, since each field name takes at least one byte; for example a count of 1000 with
      // 200 bytes left throws IOException.
      String[] fieldName = new String[checkCount(fieldCount, mrimPacket)];
      for( int i = 0; i < fieldCount; i++ ) {
        fieldName[i] = mrimPacket.readLpsAsciiLowCase();
      }
      
      // Indexes in this resource array drive the switch in setMrimContactInfo, so the order of its
      // entries must match the case numbers there.
      String[] MRIM_CS_ANKETA_INFO_FIELD_NAME_CASELESS = mImService.getResources().
      getStringArray(R.array.mrim_contact_info_fields);

      Vector<MRIMContactInfo> contactsInfoVector = new Vector<MRIMContactInfo>();
      while ( mrimPacket.getBytesCountAvailableToRead() > 0 ) {
    	
        MRIMContactInfo contactInfo = new MRIMContactInfo();
        // Each row holds one value per field name, in the same order as the names were read.
        for ( int i = 0; i < fieldCount; i++ ) {
          setMrimContactInfo(contactInfo, fieldName[i], mrimPacket, MRIM_CS_ANKETA_INFO_FIELD_NAME_CASELESS);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(contactInfo.getUsername());
        sb.append('@');
        sb.append(contactInfo.getDomain());
        
        String contactEmail = sb.toString();
        contactInfo.setEmail(contactEmail);
        // Client details and the image URL are added only for people already in the contact list.
        MRIMContact mrimContact = mMrimProfile.getMrimContact(contactEmail);
		if (mrimContact != null) {
			contactInfo.setUserAgent(mrimContact.getUserAgentString());
			contactInfo.setUserAgentVersion(mrimContact.getUserAgentVersion());
			contactInfo.setUserAgentBuild(mrimContact.getUserAgentBuild());
			contactInfo.setImageUrl(IMContactImageLoader.getContactMediumImageURL(mrimContact));
		}
        
        contactsInfoVector.addElement(contactInfo);
      }
      
      mMrimProfile.handleMrimCsAketaInfo(contactsInfoVector);
      
    }
  }
  
  private void handleMrimCsFileTransfer(int seq, ByteBuffer mrimPacket) throws IOException {
    MRIMContact mrimContact;
    String from = mrimPacket.readLpsAscii();
    int sessionId = mrimPacket.readUL();
    int totalFilesSize = mrimPacket.readUL();
    // More than 4 bytes left means the optional length-prefixed part is present; a length of 0 or
    // less, an unknown sender or an existing receiver all make the offer ignored here.
    if ( mrimPacket.getBytesCountAvailableToRead() > 4 ) {
      if ( mrimPacket.readUL() > 0 ) {
        mrimContact = mMrimProfile.getMrimContact(from);
        if (mrimContact != null) {
          // Inside that part: the file list as CP1251 text, a length-prefixed block that is
          // skipped, then the peer's address list.
          String filesList = mrimPacket.readLpsCp1251();
          int len = mrimPacket.readUL();
          mrimPacket.skip(len);
          String ips = mrimPacket.readLpsAscii();
          String[] fileNames = FileReceiverProtocol.extractFilesNames(filesList);
          int[] sizes = FileReceiverProtocol.extractFilesSizes(filesList); 
          String[] addresses = FileSenderProtocol.parseIAdressesList(ips);
          // Only one incoming transfer exists at a time; an offer that arrives while
          // mFileReceiverProtocol is set is dropped without reply.
          if (mFileReceiverProtocol == null) {
            mFileReceiverProtocol = new FileReceiverProtocol(this, mMrimProfile, mrimContact, sessionId, totalFilesSize, null, 
                fileNames, sizes, addresses, mImService);
            mMrimProfile.handleMrimCsFileTransferReceived(mFileReceiverProtocol);
          }
        }
      }
    }
  }
  
  public ByteBuffer createCsFileTransferAck(int status, MRIMContact contact, String userAgent) throws IOException {
	    ByteBuffer buffer = new ByteBuffer();
	    buffer.writeUL(status);
	    buffer.writeLpsAscii(contact.getImContactId());
	    // The request id comes from the current receiver, or 0 when there is none; a trailing zero
	    // word ends the body.
	    buffer.writeUL(mFileReceiverProtocol != null ? mFileReceiverProtocol.getRequestId() : 0);
	    buffer.writeLpsCp1251(userAgent);
	    buffer.writeUL(0);
	    ByteBuffer seqBuffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_FILE_TRANSFER_ACK, buffer);
	    buffer.recycle();
	    return seqBuffer;
	  }

  public void cancelCurrentFileTransfer(){
    if(mFileSenderProtocol != null){
      mFileSenderProtocol.cancelFileTransfer();
      mFileSenderProtocol = null;
    }
  }
  
  

  private void handleMrimCsFileTransferAck(int seq, ByteBuffer mrimPacket) throws IOException {
    int status =  mrimPacket.readUL();
    String emailTo = mrimPacket.readLpsAscii();
    // The request id is read to keep the position and discarded; the transfer is matched by the
    // peer address emailTo.
    mrimPacket.readDWord(); //skip reqId
    FileSenderProtocol fileSenderProtocol = mFileSenderProtocol;
    FileReceiverProtocol fileReceiveProtocol = mFileReceiverProtocol;
    // The sender branch and the receiver branch are independent, so a packet naming a peer
    // involved in both transfers is handled by both.
    if ( fileSenderProtocol != null && fileSenderProtocol.getMrimContact().getImContactId().equals(emailTo)) {
      switch (status) {
				case FILE_TRANSFER_STATUS_DECLINE: {
					handleFileTransferDeclineByPeerReceived();
					break;
				}
				case FILE_TRANSFER_MIRROR: {
					String clientAddress = mrimPacket.readLpsAscii();
					boolean canUveUnicode = false;
					// The mirror reply may carry an extra block: if more than 16 bytes remain, a
					// length word of at least 12 is followed by 8 skipped bytes and a word whose
					// value 1 marks Unicode file names.
					if (mrimPacket.getBytesCountAvailableToRead() > 16) {
						int extraLen = mrimPacket.readUL();
						if (extraLen >= 12) {
							mrimPacket.skip(8);
							if (mrimPacket.readUL() == 1) {
								canUveUnicode = true;
							}
						}
					}
					handleFileTransferSendingMirror(clientAddress, canUveUnicode);
					break;
				}
				default: {
					break;
				}
			}
    }
    if ( fileReceiveProtocol != null && fileReceiveProtocol.getMrimContact().getImContactId().equals(emailTo)) {
      switch (status) {     
      case FILE_TRANSFER_STATUS_DECLINE: {
        handleFileTransferRecvCancelByPeerReceived();
        break;
      }
      default: {
        break;
      }
    }
    }
  }
    
  private void handleFileTransferDeclineByPeerReceived() {
    // The sender's peer is saved before the sender slot is cleared, so the receiver can still be
    // compared against it afterwards.
    String senderContactId = mFileSenderProtocol != null ? mFileSenderProtocol.getMrimContact().getImContactId() : null;
    if ( mFileSenderProtocol != null ) {
      int progress = mFileSenderProtocol.getFilesSendingProgress();
      mFileSenderProtocol.cancelFileTransfer();
      // Progress 0 means nothing had been sent yet, so the profile gets a decline; any progress
      // means the peer cancelled a running transfer.
      if ( progress == 0) {
        mMrimProfile.handleFileTransferSendDeclineReceived(mFileSenderProtocol);
      }
      else {
        mMrimProfile.handleFileTransferSendCanceledByPeer(mFileSenderProtocol);
      }
      mFileSenderProtocol = null;
    }
    // A receiving transfer is cancelled too, but only when it is with the same peer as the
    // declined send.
    if ( mFileReceiverProtocol != null && senderContactId != null
        && senderContactId.equals(mFileReceiverProtocol.getMrimContact().getImContactId()) ) {
      mMrimProfile.handleFileTransferRecvCanceledByPeer(mFileReceiverProtocol);
      mFileReceiverProtocol.cancelFileTransfer();
      mFileReceiverProtocol = null;
    }
  }

  private void handleFileTransferSendingMirror(String clientAddress,
      boolean b) {
    if ( mFileSenderProtocol != null ) {
      mFileSenderProtocol.handleUnicodeSupport(b);
      mFileSenderProtocol.handleMirrorReceived(clientAddress);
    }
  }
    
    /**
     * Built with the sender's session id and a TALK_SUCCESS_* value; handleFileTransferSuccess
     * uses TALK_SUCCESS_FILE.
     */
    public ByteBuffer createCsTalkSuccess(int sessionId, int connType) throws IOException {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeUL(sessionId);
      buffer.writeUL(connType);
      ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_TALK_SUCCESS, buffer);
      buffer.recycle();
      return rv;
    }
    
    public void handleFileTransferSuccess() throws IOException {
      if ( mFileSenderProtocol != null ) {
        createCsTalkSuccess(mFileSenderProtocol.getSessionId(), TALK_SUCCESS_FILE).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
    }
    
    public void handleFileTransferReceiveConnectedToDirect() throws IOException {
      if ( mFileReceiverProtocol != null ) {
        // Tells the peer the direct connection for receiving succeeded; the user-agent field is
        // written from null.
        createCsFileTransferAck(FILE_TRANSFER_STATUS_OK, mFileReceiverProtocol.getMrimContact(), null).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
    }
    
    public void handleFileTransferReceiveUserDeclined() throws IOException {
      if ( mFileReceiverProtocol != null ) {
        // The decline is sent before the receiver is cancelled, while its contact is still
        // available for the packet.
        createCsFileTransferAck(FILE_TRANSFER_STATUS_DECLINE, mFileReceiverProtocol.getMrimContact(), null).sendDataToSocketAndRecycle(mMrimSocketConnection);
        mFileReceiverProtocol.cancelFileTransfer();
        mFileReceiverProtocol = null;
      }
    }
    
    public void handleFileTransferReceiveUserCancel() throws IOException {
      if ( mFileReceiverProtocol != null ) {
        createCsFileTransferAck(FILE_TRANSFER_STATUS_DECLINE, mFileReceiverProtocol.getMrimContact(), null).sendDataToSocketAndRecycle(mMrimSocketConnection);
        mFileReceiverProtocol.cancelFileTransfer();
        mFileReceiverProtocol = null;
      }
    }
    

    public void handleFileTransferReceiveMirrorSocketListeningOnAddress(String localListeningAddress) throws IOException {
      if ( mFileReceiverProtocol != null ) {
        // Sends a MIRROR ack carrying the address where the receiver is listening, asking the peer
        // to connect back to it.
        createCsFileTransferAck(FILE_TRANSFER_MIRROR, mFileReceiverProtocol.getMrimContact(), localListeningAddress).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
    }
    
    public ByteBuffer createCsProxyHello(int[] hash) throws IOException {
      ByteBuffer buffer = new ByteBuffer();
      // The four hash words are written in array order; the array must have at least four
      // elements.
      buffer.writeUL(hash[0]);
      buffer.writeUL(hash[1]);
      buffer.writeUL(hash[2]);
      buffer.writeUL(hash[3]);
      ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_PROXY_HELLO, buffer);
      buffer.recycle();
      return rv;
    }
    
    public void handleFileTransferReceiveMrimCsProxyTyfpeFileReceived(
        String emailFrom, int sessionId, String userAgent, String ip, int[] hash) {
      // Accepts a proxy offer by echoing the peer's session id, user agent, address and hash back
      // with status OK.
      ByteBuffer rv = createMrimCsProxyAckTypeFiles(PROXY_STATUS_OK, emailFrom, sessionId, userAgent, ip, hash);
      rv.sendDataToSocketAndRecycle(mMrimSocketConnection);
    }
    
    public ByteBuffer createMrimCsProxyAckTypeFiles(int status, String emailFrom, int sessionId, String userAgent, String ip, int[] hash) {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeUL(status);
      buffer.writeLpsAscii(emailFrom);
      buffer.writeUL(sessionId);
      buffer.writeUL(MRIM_PROXY_TYPE_FILES);
      buffer.writeLpsCp1251(userAgent);
      buffer.writeLpsAscii(ip);
      buffer.writeUL(hash[0]);
      buffer.writeUL(hash[1]);
      buffer.writeUL(hash[2]);
      buffer.writeUL(hash[3]);
      ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_PROXY_ACK, buffer);
      buffer.recycle();
      return rv;
    }

    private void handleMrimCsProxyTypeFiles(String emailFrom, int sessionId, ByteBuffer mrimPacket) throws IOException {
      // The remainder of a files-type PROXY packet is user agent, address and a four-word hash; it
      // is parsed even when no receiver exists, and then dropped.
      String userAgent = mrimPacket.readLpsCp1251();
      String ip = mrimPacket.readLpsAscii();
      int[] hash = new int[]{mrimPacket.readUL(), mrimPacket.readUL()
          , mrimPacket.readUL(), mrimPacket.readUL()};
      if (mFileReceiverProtocol != null) {
        mFileReceiverProtocol.handleMrimCsProxyTypeFileReceived(emailFrom, sessionId, userAgent, ip, hash);
      }
    }
    
    private void handleMrimCsProxyAck(int seq, ByteBuffer mrimPacket) throws IOException {
      // Without an active sender the ack is not read at all.
      if (mFileSenderProtocol != null) {
        int status = mrimPacket.readUL();
        if (status == PROXY_STATUS_OK) {
          String ip;
          int[] hash;
        
          // Email and user agent are length-prefixed, so each is skipped by reading its length;
          // session id and type are fixed 4-byte words.
          mrimPacket.skip(mrimPacket.readUL()); // skip email
          mrimPacket.skip(4); // skip session id
          mrimPacket.skip(4); // skip type file
          mrimPacket.skip(mrimPacket.readUL()); // skip ua
          ip = mrimPacket.readLpsAscii();
          hash = new int[]{mrimPacket.readUL(), mrimPacket.readUL(), mrimPacket.readUL(), mrimPacket.readUL()};
          // Optional tail: when more than 4 bytes remain and the next two words are above 4 and 1,
          // a length-prefixed block is skipped and bit 0 of the following flags word marks Unicode
          // support.
          if ( mrimPacket.getBytesCountAvailableToRead() > 4 ) {
            if ( mrimPacket.readUL() > 4 ) {
              if(mrimPacket.readUL() > 1) {
                mrimPacket.skip(mrimPacket.readUL());
                int flags = mrimPacket.readUL();
                mFileSenderProtocol.handleUnicodeSupport((flags & 1) != 0);
              }
            }
          }
          mFileSenderProtocol.handleProxyAckSuccess(ip, hash);
        }
        else if (status == PROXY_STATUS_DECLINE) {
          // A decline goes through the same path as a FILE_TRANSFER_ACK decline; any status other
          // than OK or DECLINE ends the send as an error.
          handleFileTransferDeclineByPeerReceived();
        }
        else {
          handleFileSenderProtocolCompletedError(mFileSenderProtocol);
        }
      }
    }

    
    public void FileTransferReceiveOpenReceivedFilesYes() {
      if ( mFileReceiverProtocol != null ) {
        // Both answers to the open-files prompt end with the receiver released.
        mFileReceiverProtocol.cancelFileTransfer();
        mFileReceiverProtocol = null;
      }
    }
    
    public void FileTransferReceiveOpenReceivedFilesNo() {
      if ( mFileReceiverProtocol != null ) {
        mFileReceiverProtocol.cancelFileTransfer();
        mFileReceiverProtocol = null;
      }
    }
    
    public void handleFileTransferRecvCancelByPeerReceived() {
      if ( mFileReceiverProtocol != null ) {
        mMrimProfile.handleFileTransferRecvCanceledByPeer(mFileReceiverProtocol);
        mFileReceiverProtocol.cancelFileTransfer();
        mFileReceiverProtocol = null;
      }
    }
   
    
    
    public boolean haveFileTransferReceiveIncomingRequest(){
      // state 9: waiting for the user's answer to the incoming request
      return mFileReceiverProtocol != null && mFileReceiverProtocol.getState() == 9;
    }
    
    public void startSendFiles( MRIMContact mrimContact, LinkedHashMap<String, File> files ) {
      // A new sender with a fresh random session id takes the sender slot and starts at once.
      mFileSenderProtocol = new FileSenderProtocol(mMrimProfile, this, mrimContact, getFileTransferSessionId(), files, mImService);
      mFileSenderProtocol.startSendingFiles(); 
    }
    
    public void startResendFiles(){
      if(mFileSenderProtocol != null){
        mFileSenderProtocol.startSendingFiles(); 
      }
    }
    
    public FileReceiverProtocol getCurrentFileReceiverProtocol(){
      return mFileReceiverProtocol;
    }
    
    public FileSenderProtocol getCurrentFileSenderProtocol(){
      return mFileSenderProtocol;
    }
    
    public void handleFileSenderProtocolProgressUpdate(FileSenderProtocol fileSenderProtocol, int progress) {
      mMrimProfile.handleFileSenderProtocolProgressUpdate(fileSenderProtocol, progress);
    }
    
    public void handleFileSenderProtocolCompletedSuccess(
        FileSenderProtocol fileSenderProtocol) {
      mMrimProfile.handleFileSenderProtocolCompletedSuccess(fileSenderProtocol);
    }
    
    public void handleFileSenderProtocolCompletedError(FileSenderProtocol fileSenderProtocol) {
      mMrimProfile.handleFileSenderProtocolCompletedError(fileSenderProtocol);
    }
    
    public void handleFileSenderProtocolCompletedNoReply(
        FileSenderProtocol fileSenderProtocol) {
      mMrimProfile.handleFileSenderProtocolCompletedNoReply(fileSenderProtocol);
    }
    
    public void handleFindContactByEmailRequest(String email) {
  		// The seq is saved before the request is built, because building it advances mSeq; the
  		// context is stored under that same number.
  		int seq = mSeq;
  		createMrimCsWPRequestContactInfo(email).sendDataToSocketAndRecycle(mMrimSocketConnection);
  		mRequestContextManager.put(new RequestContextFindContactById(seq, email));
  	}
    
    public void handleStartSendingFiles(FileSenderProtocol fileSenderProtocol) {
      mMrimProfile.handleStartSendingFiles(fileSenderProtocol);
    }
    
    public void handleFileSenderProtocolStartedListeningOnAddress(String localListeningAddress ) throws IOException {
      if ( mFileSenderProtocol != null ) {
        // Once the sender is listening, the offer is sent with the peer address, session id, total
        // size, file list and the local listening address.
        createCsFileTransfer(mFileSenderProtocol.getMrimContact().getImContactId(), 
            mFileSenderProtocol.getSessionId(),
            mFileSenderProtocol.getFilesSize(), 
            mFileSenderProtocol.getNames(),
            mFileSenderProtocol.getSizes(), 
            localListeningAddress).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
    }
    
    public void handleTryProxy() throws IOException {
      if (mFileSenderProtocol != null) {
        // Offers the transfer through the server's proxy; the peer's id goes into the first field.
        createCsProxyFileTransfer(mFileSenderProtocol.getMrimContact().getImContactId(), 
            mFileSenderProtocol.getSessionId(),
            mFileSenderProtocol.getNames(), 
            mFileSenderProtocol.getSizes() 
            ).sendDataToSocketAndRecycle(mMrimSocketConnection);
      }
      
    }
    
    public void handleFileTransferRecvStarted(FileReceiverProtocol fileReceiverProtocol) {
      mMrimProfile.handleFileTransferRecvStarted(fileReceiverProtocol);
    }
    
    
    public void handleFileTransferReceiveCompetedSuccess(FileReceiverProtocol fileReceiverProtocol){
      mMrimProfile.handleFileTransferReceiveCompetedSuccess(fileReceiverProtocol);
    }
    
    public void handleFileReceiverProtocolHandleProgressUpdate(FileReceiverProtocol fileReceiverProtocol, int progress){
      mMrimProfile.handleFileReceiverProtocolHandleProgressUpdate(fileReceiverProtocol, progress);
    }
  
    private ByteBuffer createCsProxyFileTransfer(String userAgent, int sessionId, String[] names, String[] size) throws IOException {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeLpsAscii(userAgent);
      buffer.writeUL(sessionId);
      buffer.writeUL(MRIM_PROXY_TYPE_FILES);
      StringBuffer sb = new StringBuffer();
      int i = names.length;
      // Names are walked from last to first as "name;size;" pairs; names ["a","b"] with sizes
      // ["1","2"] give "b;2;a;1;". sizes must be at least as long as names.
      while ( --i >= 0 ) {
        sb.append(names[i]).append(";").append(size[i]).append(';');
      }
      buffer.writeLpsCp1251(sb.toString());
      // After the file list come an empty string and four zero words in the place where PROXY_ACK
      // carries the hash.
      buffer.writeLpsAscii(null);
      buffer.writeUL(0);
      buffer.writeUL(0);
      buffer.writeUL(0);
      buffer.writeUL(0);
      ByteBuffer dataBuffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_PROXY, buffer);
      buffer.recycle();
      return dataBuffer;
    }
  
    private ByteBuffer createCsFileTransfer(String userId, int sessionId, int fileSize, String[] names, String[] sizes, String clientAddress ) throws IOException {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeLpsAscii(userId);
      buffer.writeUL(sessionId);
      buffer.writeUL(fileSize);
      StringBuffer sb = new StringBuffer();
      int i = names.length;
      while ( --i >= 0 ) {
        sb.append(names[i]).append(";").append(sizes[i]).append(';');
      }
      // The tail is built in a separate buffer so its byte count can be written before it: file
      // list, an empty string, then the client address.
      ByteBuffer thirdBuffer = new ByteBuffer();
      thirdBuffer.writeLpsCp1251(sb.toString());
      thirdBuffer.writeLpsAscii(null);
      thirdBuffer.writeLpsAscii(clientAddress);
      buffer.writeUL(thirdBuffer.getBytesCountAvailableToRead());
      buffer.writeByteBuffer(thirdBuffer);
      ByteBuffer thisBuffer;
      thisBuffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_FILE_TRANSFER, buffer);
      buffer.recycle();
      return thisBuffer;
    }
  
  
  private void handleMrimCsUserBlogStatus(int seq, ByteBuffer mrimPacket) throws IOException {
	  int flag = mrimPacket.readUL();
	  String from = mrimPacket.readLpsAsciiLowCase();
	  // The update time is read as 8 bytes; the expiry arrives in seconds and is widened to long
	  // before multiplying by 1000 so large values do not overflow int.
	  long update_time = mrimPacket.readLong();
	  long expire_time = ((long)mrimPacket.readUL()) * 1000L;
	  String text = mrimPacket.readLpsUnicode();
	  String link = mrimPacket.readLpsUnicode();

	  handleUserBlogStatusReceived(flag, from, update_time, expire_time, text, link);
  }
  
  public void handleSendMicropost(String text, boolean aMicropost, long until) throws IOException {
	  // A micropost uses UPDATE | REPLY (0x1 | 0x4 = 0x5); otherwise REPLY | NOTIFY (0x4 | 0x10 =
	  // 0x14).
	  int flags = aMicropost ?
			  MRIM_BLOG_STATUS_UPDATE | MRIM_BLOG_STATUS_REPLY : MRIM_BLOG_STATUS_REPLY | MRIM_BLOG_STATUS_NOTIFY;
	  ByteBuffer buffer = createCsChangeUserBlogStatus(flags, text, until);
	  buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  
  private void handleUserBlogStatusReceived(int flag, String from,
			long update_time, long expire_time, String text, String link) {
		// Entries with the MUSIC bit are not passed on; the reply bit is extracted for the
		// profile.
		boolean isReply = (flag & MRIM_BLOG_STATUS_REPLY) != 0;

		if ((flag & MRIM_BLOG_STATUS_MUSIC) == 0)
			mMrimProfile.handleUserBlogStatusReceived(flag, from, update_time,
					expire_time, text, link, isReply);
	}
    
    
    private ByteBuffer createCsChangeUserBlogStatus(int flags, String text, long until) throws IOException {
      ByteBuffer buffer = new ByteBuffer();
      buffer.writeUL(flags);
      buffer.writeLpsUnicode(text);
      // The until time is written as 8 bytes, matching the 8-byte update time read on the receive
      // side.
      buffer.writeLong(until);
      ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_CHANGE_USER_BLOG_STATUS, buffer);
      buffer.recycle();
      return rv;
  }
			
  
  private void handleMrimCsMessageStatus(int seq, ByteBuffer mrimPacket) throws IOException {
    // The header seq identifies which sent message this status is about; it matches the seq saved
    // in handleSendingTextMessage.
    int status = mrimPacket.readUL();
    handleMessageStatusReceived(seq, status);
  }
  
  private void handleMessageStatusReceived(int seq, int status) {
    mMrimProfile.handleMessageStatusReceived(seq,  status);
  }

	private void handleMrimContactNameModificationStatus(MRIMContact mrimContact, int status, String newName) {
		// The local name changes only on success, but the profile is told the status in every case
		// so it can report failures.
		if (status == CONTACT_OPER_SUCCESS) {
			mrimContact.setNickname(newName);
		}
		mMrimProfile.handleMrimContactModificationStatus(mrimContact, status);
  }
  
  private void handleMrimContactPhonesModificationStatus(MRIMContact mrimContact, int status, String newPhones) {
    if ( status == CONTACT_OPER_SUCCESS ) {
      mrimContact.setPhones(newPhones);

    }
    mMrimProfile.handleMrimContactModificationStatus(mrimContact, status);
  }
  
  private void handleMrimContactRemovedStatus(MRIMContact mrimContact, int status) {
    mMrimProfile.handleMrimContactRemovedStatus(mrimContact, status);
  }
  
  private void handleMrimCsLogout(int seq, ByteBuffer mrimPacket) throws IOException {
    
    mMrimProfile.handleMrimCsLogout();

  }
  
  private void handleMrimCsContactList2(int seq, ByteBuffer mrimPacket) throws IOException {
    int status = mrimPacket.readUL();
    // Groups are parsed before contacts, since each contact is placed into one of the group
    // objects just built.
    if ( status == MRIM_CS_CONTACT_LIST2_GET_CONTACTS_OK ) {
      int groupCount = mrimPacket.readUL();
      String groupMask = mrimPacket.readLpsAscii();
      String contactMask = mrimPacket.readLpsAscii();
      Vector<MRIMGroup> mrimGroups = scContactList2ParseGroups(groupCount, groupMask, mrimPacket);
      Vector<MRIMContact> mrimContacts = scContactList2ParseContacts(contactMask, mrimPacket, mrimGroups);
      // The loaded flag is set before the profile callbacks run, so status changes made from them
      // pass the check in handleProfileStatusChanged.
      isContactListLoaded = true;
      mMrimProfile.handleContactListLoaded(mrimContacts, mrimGroups);
      mMrimProfile.handleProtocolConnecting(100);
      mMrimProfile.setConfiguredStaus(mMrimProfile.getmLoginStatus());
    }
  }
  
  /**
   * Parses the groups of the contact list and adds the special groups:
   * -1 other, -3 conference, -4 phones, -5 waiting for authorization, -2 temporary.
   */
  private Vector<MRIMGroup> scContactList2ParseGroups(int groupCount, String groupMask, ByteBuffer mrimPacket) throws IOException {
    MRIMGroup mrimGroup; 
    int maskSize = groupMask.length();
    MRIMProfile mrimProfile = mMrimProfile;
    Vector<MRIMGroup> groups = new Vector<MRIMGroup>();
    int i;
    String name;

    // The fallback group with id -1 is added first, ahead of the server's groups.
    mrimGroup = new MRIMGroup(mrimProfile, -1, 0, mImService.getResources().getString(R.string.mrim_protocol_group_name_other));
    groups.add(mrimGroup);

    // Each group record starts with flags and name; the group mask names the type of every field,
    // and its first two letters stand for those two fields.
    for( i = 0; i < groupCount; i++ ) {
      int flags = mrimPacket.readUL();
      name = mrimPacket.readLpsUnicode();
      // A group with bit 0x1 in its flags is left out, but its index i is still consumed, so later
      // groups keep the ids contacts refer to by position.
      if ((flags & 0x00000001) == 0) {
        mrimGroup =  new MRIMGroup(mrimProfile, i, flags, name);
        groups.add(mrimGroup); 
      }
      // Remaining fields are skipped by type: 'u' is a 4-byte word, any other letter a
      // length-prefixed value.
      for( int j = 2; j < maskSize; j++ ) {
        char type = groupMask.charAt(j);
        if ( type == 'u' ) {
          mrimPacket.skip(4);
        }
        else {
          mrimPacket.skip(mrimPacket.readUL());
        }
      }
    }

    // Special groups with negative ids go after the server's groups; the contact parser finds them
    // by these ids.
    mrimGroup = new MRIMGroup(mrimProfile, -3, 0, mImService.getResources().getString(R.string.contact_list_group_name_conference));
    groups.add(mrimGroup);
    
    mrimGroup = new MRIMGroup(mrimProfile, -4, 0, mImService.getResources().getString(R.string.mrim_protocol_group_name_phones));
    groups.add(mrimGroup);
    
    mrimGroup = new MRIMGroup(mrimProfile, -5, 0, mImService.getResources().getString(R.string.mrim_protocol_group_name_wait_authorization));
    groups.add(mrimGroup);

    mrimGroup = new MRIMGroup(mrimProfile, -2, 0, mImService.getResources().getString(R.string.mrim_protocol_group_name_temporary));
    groups.add(mrimGroup);
    return groups;
  } 
  
  private Vector<MRIMContact> scContactList2ParseContacts(String contactMask, ByteBuffer mrimPacket, Vector<MRIMGroup> mrimGroups) throws IOException {
    MRIMGroup mGroup;
    int maskSize = contactMask.length();
    Vector<MRIMContact> contacts = new Vector<MRIMContact>();
    MRIMProfile mrimProfile = mMrimProfile;
    // The special groups are looked up once before the loop rather than per contact.
    MRIMGroup defaultGroup = getGroupById(mrimGroups, -1);
    MRIMGroup confGroup = getGroupById(mrimGroups, -3);
    MRIMGroup phonesGroup = getGroupById(mrimGroups, -4);
    MRIMGroup notAuthorizedGroup = getGroupById(mrimGroups, -5);
    int j, groupId, flags, visibilityFlag, mrimStatus;
    String id, name, userAgent;
    boolean phoneContact;
    int localContactId = 20; // first 20 group ids count as groups, so we
                             // cannot begin local ids from zero

    
    while ( mrimPacket.getBytesCountAvailableToRead() > 0 ) {
      // The first twelve fields are read explicitly, which is why the mask loop below starts at
      // index 12.
      flags = mrimPacket.readUL();
      groupId = mrimPacket.readUL();
      id = mrimPacket.readLpsAsciiLowCase();
      name = mrimPacket.readLpsUnicodeSafe(id);
      visibilityFlag = mrimPacket.readUL();
      mrimStatus = mrimPacket.readUL();
      String phones = Util.toPhoneString(mrimPacket.readLpsAscii());
      phoneContact = false;
      String contactStatusUrl = mrimPacket.readLpsAscii();
      String contactStatusDesc = mrimPacket.readLpsUnicode();
      String contactStatusTitle = mrimPacket.readLpsUnicode();
      int lastupdated2 = mrimPacket.readUL();
      userAgent = mrimPacket.readLpsAscii();
      long micorposTime = 0L;
      long musicUpdateTime = 0L;
      String micropostString = null;
      String replyToNick = null;
      // Mask positions 12 and 13 are read together as one 8-byte time, which is why j is bumped;
      // 14 is a time in seconds turned into milliseconds, 15 and 17 are texts, and others are
      // skipped by mask type.
      for ( j = 12; j < maskSize; j++ ) {
        if (j == 15) {
        	micropostString = mrimPacket.readLpsUnicode();
        }
        else if (j == 12) {
        	++j;
        	musicUpdateTime = mrimPacket.readLong();
        }
        else if (j == 14) {
      	  micorposTime = ((long)mrimPacket.readUL()) * 1000L;
        }
        else if (j == 17) {
        	replyToNick = mrimPacket.readLpsUnicode();
        }
        else if (contactMask.charAt(j) == 'u')
          mrimPacket.skip(4);
        else
          mrimPacket.skip(mrimPacket.readUL());
      }
      /** Making contact into Phone Contact **/
      if ( "phone".equals(id) || (flags & 0x00100000) != 0 ) {
        // Phone entries get bit 0x00100000 set and bits 0x1c cleared; with no phone numbers the
        // removed bit 0x1 is added as well, so the entry is dropped below, and in every case the
        // phone string becomes the id.
        flags |= 0x00100000;
        flags &= ~0x1c;
        if (phones.length() == 0 ) {
          flags |= 0x1;
          id = phones;
          phoneContact = true;

        }
        else {
          id = phones;
          phoneContact = true;
        }
      }
      // An entry whose id is "@chat.agent" is flagged 0x80 and has its phones cleared, which sends
      // it to the conference group.
      if ( "@chat.agent".equals(id) ) {
        flags |= 0x80;
        phones = Util.getEmptyString();
      }
      // Bit 0x10000 is cleared on every entry before it is stored.
      flags &= ~0x10000;
      // Entries with bit 0x1 are skipped, yet localContactId still advances, so the ids given to
      // stored contacts can have gaps.
      if ( (flags & 0x1) == 0 ) {
      	// The first match wins: conference (0x80), then phone entries, then entries awaiting
      	// authorization (visibility bit 0x1), then the server group, falling back to the -1 group.
      	if ((flags & 0x80) != 0) {
          mGroup = confGroup;
        }
        else if((flags & 0x00100000) != 0) {
          mGroup = phonesGroup;
        }
        else if ( (visibilityFlag & 0x1)!= 0) {
          mGroup = notAuthorizedGroup;
        } else {
          mGroup = getGroupById(mrimGroups, groupId);
          if ( mGroup == null ) {
            mGroup = defaultGroup;
          }
        }
        MrimBlogostatus mrimBlogStatus = new MrimBlogostatus(musicUpdateTime, micorposTime, micropostString);
        // An empty reply-to nick is treated like none, leaving the blog status as a plain post.
        if (replyToNick != null && replyToNick.length() > 0) {
        	mrimBlogStatus.setmIsReply(true);
        	mrimBlogStatus.setmReplyToNick(replyToNick);
        }
        MRIMContact contact = new MRIMContact(mImService, mrimProfile, localContactId, flags, id, name, mrimStatus, mGroup, contactStatusUrl, contactStatusDesc, contactStatusTitle, mrimBlogStatus);
        contact.setPhones(phones);
        contact.setUserAgentString(userAgent);
        contact.setPhoneContact(phoneContact);
        contact.setUnauthorized((visibilityFlag & 0x1) != 0);
        MRIMContact oldContact = mMrimProfile.getMrimContact(id);
        if (oldContact != null) {
        	if (oldContact.getMrimContactBlogStatus() == null) {
        		contact.setMrimContactBlogStatus(oldContact.getMrimContactBlogStatus());
        	}
        }
        contacts.add(contact);
      }
      localContactId++;
    }

    return contacts;
  }


  
  /**
   * The body is ignored; readiness is marked later by handleMrimCsContactList2.
   */
  private void handleMrimCsLoginAck(int seq, ByteBuffer mrimPacket) {
  }
  
  
  private void proceedConnectedToMrimServer() {
    setProtocolState(STATE_CONNECTED_TO_MRIM);
    // The profile is told connecting is 10% done, and HELLO is sent as the first packet on the new
    // socket.
    mMrimProfile.handleProtocolConnecting(10);
    sendMrimCsHello();
  }

  public void sendMrimCsWakeup(MRIMContact contact, String contactMessage) {
	  ByteBuffer buffer = createMrimCsWakeup(contact, contactMessage);
	  buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
    }
  
  private void sendMrimCsLogin3() {
    ByteBuffer buffer = createMrimCsLogin3();
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection); 
  }

  private void sendMrimCsChangeStatus(int newStatus) {
    ByteBuffer buffer = createMrimCsChangeStatus(newStatus);
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  private void sendMrimCsPing() {
    ByteBuffer buffer = createMrimCsPing();
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  private void sendMrimCsHello() {
    ByteBuffer buffer = createMrimCsHello();
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  private void sendMrimCsMessageRecv(String from, int seq) {
    ByteBuffer messageRecvBuffer = createMrimCsMessageRecv(from, seq);
    messageRecvBuffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  private void sendMrimCsMessage(MRIMContact contact, String message, int flags) {
    ByteBuffer messageBuffer = createMrimCsMessage(contact, message, flags);
    messageBuffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }

  private void sendMrimCsDeleteOfflineMessage(int uidl, int uidh) {
    ByteBuffer messageBuffer = createMrimCsDeleteOfflineMessage(uidl, uidh);
    messageBuffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }

  private void handleMrimMessageIsNotDelivered(MRIMMessage mrimMessage) {
    mImService.handleMrimMessageIsNotDelivered(mrimMessage);
  }
  
  
  @Override
  public int getImProtocolType() {
    return 1;
  }
  
  /**
   * Create Mrim Packets
   * Functionality
   * 
   * */
  
  private static final ByteBuffer createMrimOutgoingPacket(int seq, int msg, ByteBuffer mrimData) {
    // A null body, as for PING, gives a header-only packet with data length 0.
    int dataSize = 0;
    if ( mrimData != null ) {
      dataSize = mrimData.getBytesCountAvailableToRead();
    }
    // Capacity is header plus body; a 12-byte body gives a 56-byte packet.
    ByteBuffer buffer = new ByteBuffer(MRIM_PACKET_HEADER_LENGTH + dataSize);
    buffer.writeUL(MRIM_PACKET_MAGIC); 
    buffer.writeUL(MRIM_PACKET_PROTO); 
    buffer.writeUL(seq);
    buffer.writeUL(msg);
    buffer.writeUL(dataSize);
    buffer.writeZeroes(6*4);
    buffer.writeByteBuffer(mrimData);
    return buffer;
  }

  
  
  private ByteBuffer createMrimCsLogin3() {
    String user = mMrimProfile.getImProfileId();
    String password = mMrimProfile.getImProfilePassword();
    String clientInfo =  "client=\"android\" "+"version=\""+mImService.getApplicationContext().getString(R.string.app_version)+"\" desc=\"Android Agent\"";
    String locale = "ru";
    String[] protocols = new String[] {"geo-list"};
    String client = "Android Agent "+ mImService.getApplicationContext().getString(R.string.app_version);
    
    ByteBuffer data = new ByteBuffer();
    // LOGIN3 body order: login, password, the FEATURES word, client description, locale, a counted
    // list of protocol names, then the client name.
    data.writeLpsAscii(user);
    data.writeLpsAscii(password);
    data.writeUL(FEATURES);
    data.writeLpsAscii(clientInfo);
    data.writeLpsAscii(locale);
    data.writeClpsAscii(protocols);
    data.writeLpsAscii(client);
    
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_LOGIN3, data);
    data.recycle();
    return buffer;
  }
  
  
  private ByteBuffer createMrimCsPing() {
    // PING has no body, only the header with the next seq.
    return createMrimOutgoingPacket(mSeq++, MRIM_CS_PING, null);
  }
  
  public void disconnectFromServer() {
    handleDisconnectionFromServer();
  }
  
  private ByteBuffer createMrimCsChangeStatus(int status) {

    // The application status maps to a protocol status and a status URI separately; status 3
    // becomes AWAY with "status_2", and status 4 becomes INVISIBLE with a null URI.
    int protocolStatus = getMIRMProtocolMappedStatus(status);
    String uri = getMRIMProtocolStatusUri(status);
    ByteBuffer data = new ByteBuffer();
    data.writeUL(protocolStatus);
    data.writeLpsAscii(uri);
    // Title and description are sent empty, then the capability word again.
    data.writeLpsUnicode(null);
    data.writeLpsUnicode(null);
    data.writeUL(FEATURES);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_CHANGE_STATUS, data);
    data.recycle();
    return buffer;
  }
  
  private String getMRIMProtocolStatusUri(int status) {
    String uri = null;
    // Status values with no case, such as 4, leave the URI null.
    switch ( status ) {
      case 1: {
        uri = "status_3";
        break;
      }
      case 2: {
        uri = "status_1";
        break;
      }
      case 3: {
        uri = "status_2";
        break;
      }
      case 5: {
        uri = "status_chat";
        break;
      }
      case 6: {
        uri = "status_dnd";
        break;
      }
    }
    return uri;
  }
  
  private int getMIRMProtocolMappedStatus(int status) {
    // Any unmapped status, 2 among them, defaults to ONLINE; 5 and 6 both become USER_DEFINED and
    // differ only by the URI chosen in getMRIMProtocolStatusUri.
    int protocolStatus = MRIM_STATUS_ONLINE;
    switch ( status ) {
      case 1: {
        protocolStatus = MRIM_STATUS_OFFLINE;
        break;
      }
      case 3: {
        protocolStatus = MRIM_STATUS_AWAY;
        break;
      }
      case 4: {
        protocolStatus = MRIM_STATUS_INVISIBLE;
        break;
      }
      case 5: {
        protocolStatus = MRIM_STATUS_USER_DEFINED;
        break;
      }
      case 6: {
        protocolStatus = MRIM_STATUS_USER_DEFINED;
        break;
      }
    }
    return protocolStatus;
  }
  
  private ByteBuffer createMrimCsDeleteOfflineMessage(int uidl, int uidh){
    ByteBuffer data = new ByteBuffer();
    // The two words are the offline message id taken from the OFFLINE_MESSAGE_ACK, sent back so
    // the server drops the stored message.
    data.writeUL(uidl);
    data.writeUL(uidh);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_DELETE_OFFLINE_MESSAGE, data);
    data.recycle();
    return buffer;
  }
    

  private ByteBuffer createMrimCsMessage(MRIMContact contact, String contactMessage, int flags) {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(flags);
    data.writeLpsAscii(contact.getImContactId());
    // Smileys are converted to the protocol's form before the text is written; the final zero word
    // is an empty RTF part.
    contactMessage=mMRIMSmilesConverter.convertImSmilesToMrimInMessage(contactMessage);
    data.writeLpsUnicode(contactMessage);
    data.writeUL(0);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MESSAGE, data);
    data.recycle();
    return buffer;
  }
  
  private ByteBuffer createMrimCsWPRequestContactInfo(String contactId) {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(MRIM_WP_REQUEST_USER);
    String userId;
    String domain;
    int atIndex = contactId.indexOf('@');
    userId = contactId.substring(0, atIndex);
    domain = contactId.substring(atIndex + 1);
    data.writeLpsAscii(userId);
    data.writeUL(MRIM_WP_REQUEST_DOMAIN);
    data.writeLpsAscii(domain);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_WP_REQUEST, data);
    data.recycle();
    return buffer;
  }

  
  /**
   * The seq parameter is the msgid of the received message being acknowledged, not a packet
   * sequence number.
   */
  private ByteBuffer createMrimCsMessageRecv(String imContactId, int seq) {
    ByteBuffer data = new ByteBuffer();
    data.writeLpsAscii(imContactId);
    data.writeUL(seq);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MESSAGE_RECV, data);
    data.recycle();
    return buffer;
  }
  
  private ByteBuffer createMrimCsHello() {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(MRIM_CS_HELLO_PING_TIMEOUT_REQUEST);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_HELLO, data);
    data.recycle();
    return buffer;
  }
  
  private ByteBuffer createTypingNotificationMessage(MRIMContact contact) {
    ByteBuffer data = new ByteBuffer();
    // 0x400 is the NOTIFY flag; the two zero words stand for an empty text and an empty RTF part.
    data.writeUL(0x400);
    data.writeLpsAscii(contact.getImContactId());
    data.writeUL(0);
    data.writeUL(0);
    ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_MESSAGE, data);
    data.recycle();
    return rv;
  }
  
  private ByteBuffer createMrimCsModifyContactName(MRIMContact mrimContact, String newName) {
    ByteBuffer data = new ByteBuffer();
    // Every field but the new name is copied from the contact, since the server takes a full
    // record for MODIFY_CONTACT.
    data.writeUL(mrimContact.getMrimContactListId());
    data.writeUL(mrimContact.getMrimContactFlags());
    data.writeUL(mrimContact.getMrimGroupId());
    data.writeLpsAscii(mrimContact.getImContactId());
    data.writeLpsUnicode(newName); 
    data.writeLpsAscii(mrimContact.getPhonesForMrimProtocol());
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MODIFY_CONTACT, data);
    data.recycle();
    return buffer;
    
  }
  
  /**
   * Construct Packet for changing the phones of a contact
   * @param mrimContact contact whose phones are to be changed
   * @param newPhones new phones of the contact
   * @return the packet to send
   * 
   * */
  private ByteBuffer createMrimCsModifyContactPhones(MRIMContact mrimContact, String newPhones) {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(mrimContact.getMrimContactListId());
    data.writeUL(mrimContact.getMrimContactFlags());
    data.writeUL(mrimContact.getMrimGroupId());
    data.writeLpsAscii(mrimContact.getImContactId());
    data.writeLpsUnicode(mrimContact.getImContactName());
    data.writeLpsAscii(newPhones);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MODIFY_CONTACT, data);
    data.recycle();
    return buffer;
  }
  
  
  /**
   * The argument is written as the address to authorize, whatever its parameter name.
   */
  private ByteBuffer createCsAuthorize(String clientInfo) {
    ByteBuffer buffer = null;
    ByteBuffer data = new ByteBuffer();
    data.writeLpsAscii(clientInfo);
    buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_AUTHORIZE, data);
    data.recycle();
    return buffer;
  }
  
  private ByteBuffer createCsAddContact(int flags, int groupId, String contactUin, String contactName, String messageToSend) throws IOException {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(flags);
    data.writeUL(groupId);
    data.writeLpsAscii(contactUin);
    data.writeLpsUnicode(contactName);
    // A zero word follows the name, then an RTF part built from the profile name and the
    // authorization text, then a final zero word.
    data.writeUL(0);
    data.writeRTF(new String[] {mMrimProfile.getImProfileName(), messageToSend});
    data.writeUL(0);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_ADD_CONTACT, data);
    data.recycle();
    return buffer;
  }
  
  private ByteBuffer createMrimCsRemoveContact(MRIMContact contact) {
    ByteBuffer data = new ByteBuffer();
    data.writeUL(contact.getMrimContactListId());
    // Removal is a MODIFY_CONTACT with bit 0x1 set in the flags; its ack is matched by the context
    // type 6 stored in handleRemoveContactRequest.
    data.writeUL(contact.getMrimContactFlags() | 0x1); // removed flag
    data.writeUL(contact.getMrimGroupId());
    data.writeLpsAscii(contact.getImContactId());
    data.writeLpsUnicode(contact.getImContactName());
    data.writeLpsAscii(contact.getPhonesForMrimProtocol());
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MODIFY_CONTACT, data);
    data.recycle();
    return buffer;
  }
  
  public void handleContactInfoRequest(String contactEmail) {
    // Unlike handleFindContactByEmailRequest, no request context is stored, so nothing ties the
    // reply to this call.
    createMrimCsWPRequestContactInfo(contactEmail).sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  public void handleProfileStatusChanged(int newStatus) {
    // A status change is sent only when connected and the contact list has arrived.
    if( isConnectedToServer() && isContactListLoaded ){
      sendMrimCsChangeStatus(newStatus);
    }
  }
  
  public void handleSendingAuthorizationRequestMessage(MRIMContact contact, String message) {
    if( isConnectedToServer() ) {

      ByteBuffer buffer = new ByteBuffer();
      // The body has the same shape handleMessageReceived expects for authorization requests: a
      // block count of 2, the profile name, then the message, all Base64-encoded and sent as the
      // message text.
      buffer.writeUL(2);
      buffer.writeLpsUnicode(mMrimProfile.getImProfileName());
      buffer.writeLpsUnicode(message);
      String rv = null;
      try {
        rv = buffer.encodeBase64();
      } catch (IOException e) {
      }
      // NORECV is set so the server sends no received-ack for this request.
      sendMrimCsMessage(contact, rv, MRIM_CS_MESSAGE_FLAG_AUTHORIZE | MRIM_CS_MESSAGE_FLAG_NORECV);
      buffer.recycle();
    }
  }
  
  public MRIMMessage handleSendingTextMessage(MRIMContact contact, String message) {
    MRIMMessage mrimMessage = null;
    if( isConnectedToServer() ) {
      // The seq is read before sending, since the send advances mSeq; the returned message carries
      // that seq so a later MESSAGE_STATUS can be matched to it.
      int seq=mSeq;
      
      sendMrimCsMessage(contact, message, 0);
      mrimMessage = new MRIMMessage(1, 2, message, System.currentTimeMillis(), seq);
      // The delivery check waits for one ping period in milliseconds, e.g. a 30-second period
      // gives 30000 ms.
      mDeliveryStatusHandler.sendMessageDelayed(mDeliveryStatusHandler.obtainMessage(MESSAGE_DELIVERY_STATUS_CHECK, mrimMessage), mPingServerPeriod*1000);
    }
    return mrimMessage;
  }
  
  public MRIMMessage handleSendingWakeupMessage(MRIMContact contact, String message, String localText) {
	    MRIMMessage mrimMessage = null;
	    if( isConnectedToServer() ) {
	      // Wakeups get the seq like text messages but no delivery check; the returned message
	      // shows localText rather than the text sent.
	      int seq = mSeq;
	      
	      sendMrimCsWakeup(contact, message);
	      mrimMessage = new MRIMMessage(1, 2, localText, System.currentTimeMillis(), seq);
	      mrimMessage.setWakeup(true);
	    }
	    return mrimMessage;
	  }
  
  public MRIMMessage handleSendSMSTextMessage(String phoneId, String message) {
    MRIMMessage mrimMessage = null;
    if (isConnectedToServer()) {
      int seq = mSeq;
      createMrimCsSms(phoneId, message).sendDataToSocketAndRecycle(mMrimSocketConnection);
      mrimMessage =  new MRIMMessage(1, 2, message, System.currentTimeMillis(), seq);
      // An SMS is marked delivered and confirmed at once; no delivery check is scheduled, and the
      // SMS_ACK status goes to the profile separately.
      mrimMessage.setIsDelivered();
      mrimMessage.setMessageConfirmed();
      mrimMessage.setSMSMessage(true);
    }
    return mrimMessage;
  }
  
  private ByteBuffer createMrimCsSms(String phoneId, String message) {
    ByteBuffer smsPacket = new ByteBuffer();
    // A leading zero word, then the phone id and the text.
    smsPacket.writeUL(0);
    smsPacket.writeLpsAscii(phoneId);
    smsPacket.writeLpsUnicode(message);
    ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_SMS, smsPacket);
    smsPacket.recycle();
    return buffer;
  }
  
  private ByteBuffer createMrimCsWakeup(MRIMContact mContact, String message)
  {
	  int flags = MRIM_CS_MESSAGE_FLAG_WAKEUP;
	  // Fixed pre-encoded RTF part attached to every wakeup; its bytes are written unchanged after
	  // their length word.
	  byte[] sourceValue = "eNptUsFugkAQJaYnE/9h0nOji6Kx+g29ND3uBXFBUgSDa3sw/lv7Cf7BalklWFCgaZtoSheMSY297Jt9M/PezmRLkiQ1SpI0xS7VZazaY7M4tJEh15sy7hNdR/lpqbYhI+V2inXHprRniQBh3TYtrGsD1R0TWkcKPKgDZ6h2Z7NKeYo1x3JcUdrFLukjbLiE2Aj3rAlBBVVvNo9kHuS0wPPE32p0XosuVU/t4t0FKzcb/7mdaIFFIr+fJU46LeXIC8zplnJpKdfbXTErfjLJ86Np9xU80WQ8Ut1+sZ6x3MZar4E1sdsewiPXoUSjlfI8WvCYe6EfwDba7hO2iTNYshh2bL1IPT853EDkhSyIIC34NE5YGC03PGRFvOPLbyZa+C72M7hTTat6P4GXNx4mDBZ8LWQ9j+9WgQ8faRh8+j5cvwrhzUF4XldhHrAvlhxAaKY/RxkBe3iPVjzhsPZ4fOjAgNJRp1ZTDWLT6jA3cSe1fDqolGdX4utkWSb9AlobC7Q=".getBytes();
        ByteBuffer data = new ByteBuffer();
        // The RTF flag is added because an RTF part follows the plain text.
        data.writeUL(flags | MRIM_CS_MESSAGE_FLAG_RTF);
        data.writeLpsAscii(mContact.getImContactId());
        data.writeLpsUnicode(message);
        data.writeUL(sourceValue.length);
        data.write(sourceValue);
        
       
        ByteBuffer buffer = createMrimOutgoingPacket(mSeq++, MRIM_CS_MESSAGE, data);
        data.recycle();
        return buffer;
  }
  
  public void sendTypingNotification(MRIMContact contact) {
    createTypingNotificationMessage(contact).sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  public void handleRemoveContactRequest(MRIMContact contact) {
    // As with the other tracked requests, the seq is read before the packet is built so the stored
    // context matches the seq the ack will carry.
    int seq = mSeq;
    ByteBuffer buffer = createMrimCsRemoveContact(contact);
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
    mRequestContextManager.put(new RequestContextRemoveContact(seq, contact));
  }
  
  public void handleContactNameModificationRequest(MRIMContact mrimContact, String newName) {
    int seq = mSeq;
    ByteBuffer buffer = createMrimCsModifyContactName(mrimContact, newName);
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
    mRequestContextManager.put(new RequestContextModifyContactName(seq, mrimContact, newName));
  }
  
  /**
   * Send Mrim Protocol Packet to Update Phone of a Contact
   * @param mrimContact contact whose phones are to be changed 
   * @param newPhones new phones for the contact
   * */
  public void handleContactPhonesModified(MRIMContact mrimContact, String newPhones) {
    int seq = mSeq;
    ByteBuffer buffer = createMrimCsModifyContactPhones(mrimContact, newPhones);
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
    mRequestContextManager.put(new RequestContextModifyContactPhones(seq, mrimContact, newPhones));
  }
  
  public void sendCsAuthorize(String contactId) {
    ByteBuffer buffer = createCsAuthorize(contactId);
    buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  

  public boolean getContactListLoaded() {
    return isContactListLoaded;
  }
  
  private void startSendingPing() {
    // The server period is in seconds, so 30 becomes 30000 ms; earlier callbacks are removed first
    // so only one ping loop runs.
    mSendPingPeriod = mPingServerPeriod * 1000;
    mSendPingHandler.removeCallbacks(mSendPingTask);
    mSendPingHandler.postDelayed(mSendPingTask, mSendPingPeriod);
  }

	@Override
	public boolean isImProtocolDisconnected() {
		return mState == STATE_DISCONNECTED;
	}
	
	/**
	 * It means that the connection to the mrim server is established
	 * */
	public boolean isConnectedToServer() {
		return mState == MRIMProtocol.STATE_CONNECTED_TO_MRIM;
	}
	
	public void sendAddContactRequest(int flags, int groupId, 
	    String contactId, String contactName, String authorizationText) throws IOException {		
  		// The context is stored only for non-conference adds (flag 0x80 clear), so only those acks
  		// update the contact list.
  		int seq = mSeq;
  		ByteBuffer buffer = createCsAddContact(flags, groupId, contactId, contactName, authorizationText);
  		buffer.sendDataToSocketAndRecycle(mMrimSocketConnection);
  		if ( (flags & 0x80) == 0 ) {
        mRequestContextManager.put(new RequestContextAddContact(seq, flags, groupId, contactId, contactName));
      }
	}
	

	private void handleMrimCsProxy(int seq, ByteBuffer mrimPacket) throws IOException{
	  String emailFrom = mrimPacket.readLpsAscii();
    int sessionId = mrimPacket.readUL();
    // Only the files proxy type is handled; other types are read as far as the type and then
    // ignored.
    int type = mrimPacket.readUL();
    switch (type) {
    case MRIM_PROXY_TYPE_FILES: {
      handleMrimCsProxyTypeFiles(emailFrom, sessionId, mrimPacket);
      break;
    }
    default: {
      break;
    }
    }
  }
	
	
	private void handleMessageReceived(int msgid, int flags, String from, String text, long time) throws IOException {

		// The flags are checked in a fixed order, so a message with several bits set is handled by
		// the first match: authorization, typing notice, SMS, wakeup, then plain text.
		if ((flags & MRIM_CS_MESSAGE_FLAG_AUTHORIZE) != 0) {
			
			ByteBuffer byteBuffer = Base64.decode(text);
			
			// Only the CP1251 bit of the flags is passed on as the text encoding of each block;
			// the first two blocks are nick and message, so fewer than two blocks would overrun
			// the array.
			String[] authorizationBlocks = convertBlockToString(byteBuffer, flags & MRIM_CS_MESSAGE_FLAG_CP1251);

			String nick = authorizationBlocks[0];
			String message = authorizationBlocks[1];
		
			mMrimProfile.handleAuthorizationRequest(msgid, flags, from, nick, message, time);
			
		} else if ((flags & MRIM_CS_MESSAGE_FLAG_NOTIFY) != 0) {
			if (mImService.getTypingNotificationAcceptSettings()) {
				mMrimProfile.handleContactIsTyping(from);
			}
		} else if ((flags & MRIM_CS_MESSAGE_FLAG_SMS) != 0) {
		  // An SMS is matched to a contact by phone; one from an unknown number is dropped.
		  MRIMContact mrimContact = mMrimProfile.findContactByPhone(from);
		  if (mrimContact != null) {
		    String imContactId = mrimContact.getImContactId();
		    mMrimProfile.hanleSMSMessageReceived(msgid, imContactId, mMRIMSmilesConverter.convertMrimSmilesToImInMessage(text), time);
      }
		} else if ((flags & MRIM_CS_MESSAGE_FLAG_WAKEUP) != 0) {
		  // A wakeup shows a fixed local string in place of any text sent.
		  mMrimProfile.handleWakeupMessageReceived(msgid, from, mImService.getString(R.string.chat_activity_wakyup_message), time);
		}
		else {
			 mMrimProfile.handleTextMessageReceived(msgid, from, mMRIMSmilesConverter.convertMrimSmilesToImInMessage(text), time);
		}
	}
	
	private void handleMultichatMessageReceived( int msgid, int flags, String from, String text,
	 long time, String multichatSubject, String multichatFrom) {
	  // Smileys are converted back to the local form, as for one-to-one messages.
	  mMrimProfile.handleMultichatTextMessageReceived(msgid, from, mMRIMSmilesConverter.convertMrimSmilesToImInMessage(text), 
	        time, multichatSubject, multichatFrom);
	}
	
	private static void disconnectSocket(AbstractSocketConnection socketConnection) {
		if ( socketConnection != null ) {
			socketConnection.disconnect();
		}
	}
	
	
  private static final String[] convertBlockToString(ByteBuffer byteBuffer, int encodingFlags) throws IOException {
  	// The buffer holds a block count followed by that many length-prefixed strings, each read with
  	// the given encoding flags.
  	int blockCount = byteBuffer.readUL();
  	String blockOfText[] = new String[checkCount(blockCount, byteBuffer)];
  	for( int i = 0; i < blockOfText.length; i++ ){
  		blockOfText[i] = byteBuffer.readLPS(encodingFlags);
  	}
  	byteBuffer.reset();
		return blockOfText;
	}
  
  private static int checkCount(int count, ByteBuffer buffer) throws IOException {
    // Each counted item needs at least one byte, so a count above the bytes left cannot be valid;
    // rejecting it stops huge allocations from bad input.
    if ( count < 0 || count > buffer.getBytesCountAvailableToRead() ) {
      throw new IOException("Invalid count: " + count);
    }
    return count;
  }
  
  private static final void setMrimContactInfo(MRIMContactInfo info, String field, ByteBuffer packet, String[] fields) throws IOException {
    // Finds the field name's index in the resource array by searching from the end; a name not in
    // the array leaves i at -1.
    int i = fields.length;
    while ( --i >= 0 ) {
      if ( field.equals(fields[i]) ) {
    	  break;
      }
    }
    
    // The index selects the setter and the text encoding of the value; for an unknown field, i =
    // -1, the value is read as ASCII and dropped so the next field stays aligned.
    switch ( i ) {
      case 0: {
        info.setUsername(packet.readLpsAscii());
        break;
      }
      case 1: {
        info.setDomain(packet.readLpsAscii());
        break;
      }
      case 2: {
        info.setNickname(packet.readLpsUnicode());
        break;
      }
      case 3: {
        info.setFirstname(packet.readLpsUnicode());
        break;
      }
      case 4: {
        info.setLastname(packet.readLpsUnicode());
        break;
      }
      case 5: {
        info.setSex(packet.readLpsAscii());
        break;
      }
      case 6: {
        info.setBirthday(packet.readLpsAscii());
        break;
      }
      case 7: {
    	info.setCity_id(packet.readLpsAscii());
        break;
      }
      case 8: {
    	info.setLocation(packet.readLpsUnicode());
        break;
      }
      case 9: {
    	info.setZodiac(packet.readLpsAscii());
        break;
      }
      case 10: {
    	info.setBmonth(packet.readLpsAscii());
        break;
      }
      case 11: {
    	info.setBday(packet.readLpsAscii());
        break;
      }
      case 12: {
    	info.setCountry_id(packet.readLpsAscii());
        break;
      }
      case 13: {
    	info.setPhone(packet.readLpsAscii());
    	break;
      }
      case 14: {
    	info.setMrim_status(packet.readLpsAscii());
        break;
      }
      case 15: {
    	info.setStatus_uri(packet.readLpsAscii());
        break;
      }
      case 16: {
    	info.setStatus_title(packet.readLpsAscii());
        break;
      }
      case 17: {
    	info.setStatus_desc(packet.readLpsAscii());
        break;
      }
      default: {
        packet.readLpsAscii();
        break;
      } 
    }
  }
  
  private void handleMrimCsMpopSessionAck(int seq, ByteBuffer mrimPacket) throws IOException {
    RequestContext requestContext = mRequestContextManager.get(seq);
    // Only a context of type 7, stored by sendGetMpopSessionRequestC1ProbeData, is acted on.
    if ( requestContext != null && requestContext.getType() == 7 ) { // mpop session c1 probe request
      // A leading word is read and discarded; the length-prefixed block after it is the encrypted
      // reply.
      mrimPacket.readUL();
      int sessionKeyLength = mrimPacket.readUL();
      byte[] sessionKey = new byte[checkCount(sessionKeyLength, mrimPacket)];
      mrimPacket.read(sessionKey);
      ICQProfile icqProfile = ((RequestContextGetMpopSessionC1Probe)requestContext).getIcqProfile();
      handleMrimMpopSessionC1ProbeResponse(icqProfile, sessionKey);
    }
  }
  
  
  private void handleMrimCsSmsAck(int seq, ByteBuffer mrimPacket) throws IOException { 
    int status = mrimPacket.readUL();
    mMrimProfile.handleMrimSmsAck(status);
  }
  
 
  private void handleMrimCsOfflineMessageAck(int seq, ByteBuffer mrimPacket) throws IOException {
    // The two words identify the stored message and are sent back through DELETE_OFFLINE_MESSAGE
    // once it has been handled.
    int uidl = mrimPacket.readUL();
    int uidh = mrimPacket.readUL();
    String offlineMessage = mrimPacket.readLpsAscii();
    
    Hashtable<String, String> dataToParse = new Hashtable<String, String>();

    String mData = Util.remove0x0D(offlineMessage);
    int len = mData.length();
    // Header lines "Key: value" are collected until an empty line; state 0 reads a key, state 1
    // its value up to '\n'.
    StringBuffer nextString = new StringBuffer();
    String prevString = null;
    int state = 0;
    char chr;
    int i = 0;
    for(; i < len; i++)
    {
      chr = mData.charAt(i);

      if(state == 0)
      {
        // An empty line ends the headers; i then points at it, and the body is read from there.
        if(chr == '\n' && nextString.length() == 0)
        {
          break;
        }

        if(chr == ':')
        {
          prevString = nextString.toString();
          nextString.setLength(0);
          state = 1;
          // The extra increment skips the character after the colon, so "Sender: x" stores "x".
          i++;
        }
        else
        {
          nextString.append(chr);
        }
      }
      else
      {
        if(chr == '\n')
        {
          dataToParse.put(prevString, nextString.toString());
          nextString.setLength(0);
          state = 0;
        }
        else
        {
          nextString.append(chr);
        }
      }
    }

    /** Multichat headers **/ 
    
    String messageType =  dataToParse.get("X-MRIM-Multichat-Type");
    boolean isGroupMessage = false;
    
    // A multichat type header marks a group message, and its Subject then holds Base64 text read
    // from a fixed offset.
    int messageTypeCode = messageType == null ? -1 : Integer.parseInt(messageType);
    
    String subject = null;
    if( messageTypeCode >=0 ){
      subject =  dataToParse.get("Subject");
      isGroupMessage = true;
      subject = Base64.decode(subject.substring(13)).toStringUnicode();
    }
    String sender = dataToParse.get("Sender");
    
    /** Parsing Data **/
    int flags = Integer.parseInt(dataToParse.get("X-MRIM-Flags"), 16);
	// The receive time stays the timestamp if the Date header does not parse.
	long timestamp = System.currentTimeMillis();
	
	SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyy HH:mm:ss", Locale.US);

	try {
		timestamp = formatter.parse(dataToParse.get("Date")).getTime();
	} catch (ParseException e) { }

    String mBoundry = null;

    
    String contentType = dataToParse.get("Content-Type");
    if(contentType != null) {
      // "boundary=" is 9 characters long; from "multipart/alternative; boundary=XYZ; x" the
      // boundary is "XYZ", and a "--" prefix makes "--XYZ" as it appears in the body.
      int boundaryStart = contentType.indexOf("boundary=");
      if(boundaryStart >= 0)
      {
      int boundaryEnd = contentType.indexOf(";", boundaryStart);
      if(boundaryEnd > 0)
      {
        mBoundry = contentType.substring(boundaryStart + 9, boundaryEnd);
      }
      else
      {
        mBoundry = contentType.substring(boundaryStart + 9);
      }

      mBoundry = new StringBuffer("--").append(mBoundry).toString();
      } 
    }

    String messageText = "";

    // With RTF or a boundary, the text is taken from after the next blank line up to the boundary,
    // decoded from CP1251 if that flag is set, otherwise from Base64 Unicode.
    if((flags & MRIM_CS_MESSAGE_FLAG_RTF) != 0 || mBoundry != null)
    {
      int end = mData.indexOf("\n\n", i);
      String text = mData.substring(end + 2, mData.indexOf(mBoundry, end));
      if((flags & MRIM_CS_MESSAGE_FLAG_CP1251) != 0)
      {
        messageText = Util.cp1251ToUnicode(text);
      }
      else
      {
        messageText = Base64.decode(text).toStringUnicode();
      }

    }
    else
    {
      messageText = mData.substring(i);
      // A plain body is Base64 Unicode unless CP1251 or AUTHORIZE is set; authorization bodies
      // stay Base64 here because handleMessageReceived decodes them.
      if((flags & (MRIM_CS_MESSAGE_FLAG_CP1251 | MRIM_CS_MESSAGE_FLAG_AUTHORIZE)) == 0)
      {
        messageText = Base64.decode(messageText).toStringUnicode();
      }
    }

    String fromId = dataToParse.get("From");


    
    if (messageText.length() > 0) {
    	if (isGroupMessage && subject != null && sender!= null) {
    	    // NORECV is added so no received-ack is sent for a stored message, and msgid 0 is used
    	    // since offline messages carry none.
    	    handleMultichatMessageReceived(0, flags | MRIM_CS_MESSAGE_FLAG_NORECV
              | MRIM_CS_MESSAGE_FLAG_RTF,
              fromId, messageText,
              timestamp, subject, sender);
    	}
        else
        {
          handleMessageReceived(0, flags | MRIM_CS_MESSAGE_FLAG_NORECV | MRIM_CS_MESSAGE_FLAG_RTF,
              fromId, messageText,
              timestamp);
        }
    }

    // Deletion is requested even when the text was empty and nothing was shown.
    handleMrimCsOfflineMessageReceived(uidl, uidh);
  }

  
  private void handleMrimCsOfflineMessageReceived(int uidl, int uidh) {
    sendMrimCsDeleteOfflineMessage(uidl, uidh);
  }

  public void sendGetMpopSessionRequestC1ProbeData(ICQProfile icqProfile, String mpopSessionClientId, String login, int service, int ip, String email, int c1ProbePort, String c1ProbeId, String mrimPassword) throws IOException {
    ByteBuffer buffer = new ByteBuffer();
    buffer.writeLpsAscii(mpopSessionClientId);
    buffer.writeLpsAscii(login);
    buffer.writeUL(service);
    buffer.writeUL(ip);
    buffer.writeLpsAscii(email);
    buffer.writeUL(c1ProbePort);
    buffer.writeLpsAscii(c1ProbeId);
    // pad the data to the 8 byte block size of Blowfish
    int oddBytesCount = buffer.getBytesCountAvailableToRead() % 8;
    if ( oddBytesCount != 0 ) {
      int bytesCountToWrite = 8 - oddBytesCount;
      for ( int i = 0; i < bytesCountToWrite; i++  ) {
        buffer.writeByte(bytesCountToWrite + i);
      }
    }
    byte[] data = new byte[buffer.getBytesCountAvailableToRead()];
    buffer.read(data);
    buffer.recycle();
    
    byte[] md5Password = MD5.digest(mrimPassword);
    // The key is the MD5 of the MRIM password, and the data is encrypted in place.
    Blowfish.encrypt(md5Password, md5Password.length, data, data.length);
    // The context is stored under the current mSeq before the packet is built, which takes that
    // same number, so the MPOP_SESSION reply can find it.
    mRequestContextManager.put(new RequestContextGetMpopSessionC1Probe(mSeq, icqProfile));
    
    ByteBuffer probePacket = createCsGetMpopSessionC1PropeData(0, data);
    probePacket.sendDataToSocketAndRecycle(mMrimSocketConnection);
  }
  
  private void handleMrimMpopSessionC1ProbeResponse(ICQProfile icqProfile, byte[] data) throws IOException {
    byte[] md5Password = MD5.digest(mMrimProfile.getImProfilePassword());
    // Decrypted in place with the same MD5-of-password key used for the request; the plain data
    // starts with the length of the session info.
    Blowfish.decrypt(md5Password, md5Password.length, data, data.length);
    ByteBuffer buffer = new ByteBuffer();
    buffer.write(data);
    int sessionInfoSize = buffer.readUL();
    // checkCount bounds the inner length by the decrypted bytes available, so a wrong key or
    // damaged data raises IOException instead of a huge array.
    byte[] sessionInfo = new byte[checkCount(sessionInfoSize, buffer)];
    buffer.read(sessionInfo);
    
    if ( icqProfile != null ) {
      icqProfile.handleMrimMpopSessionC1ProbeResponse(sessionInfo);
    }
  }
  
  
  private ByteBuffer createCsGetMpopSessionC1PropeData(int sessionStatus, byte[] probeData) throws IOException {
    ByteBuffer buffer = new ByteBuffer();
    // Only the length and the encrypted bytes are sent.
    buffer.writeUL(probeData.length);
    buffer.write(probeData);
    ByteBuffer rv = createMrimOutgoingPacket(mSeq++, MRIM_CS_GET_MPOP_SESSION, buffer);
    buffer.recycle();
    return rv;
  }

	public int getFileTransferSessionId(){
      // Shift binds before OR, so the first random value is moved up 16 bits and the second ORed
      // into the result.
      int sessionId = Util.getRandomInt() << 16 | Util.getRandomInt();
      return sessionId;
    }

}
