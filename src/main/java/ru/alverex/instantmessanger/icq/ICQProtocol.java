/*
 * Incoming FLAP packets reach handleIncomingFlapPacket through a per-socket Handler and are
 * dispatched on a key built from SNAC family and subtype. During setup, each server reply triggers
 * the next client request until the roster is loaded and mState reaches STATE_READY. Outgoing data
 * is built in ByteBuffers by the static write helpers and framed by sendSnac and sendFlap, which
 * share mFlapSeq and the request ids of getNextRequestId. Replies that must be paired with their
 * request (status, roster edits, meta info) find their ICQRequestContext in mRequestContextManager
 * under the request id. File transfers are delegated to at most one sender and one receiver
 * protocol object, which call back into the handle* methods to send their rendezvous messages.
 */
package ru.alverex.instantmessanger.icq;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProtocol;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileSenderProtocol;
import ru.alverex.networking.AbstractSocketConnection;
import ru.alverex.networking.ICQSocketConnection;
import ru.alverex.util.ByteBuffer;
import ru.alverex.util.MD5;
import ru.alverex.util.Util;

/**
 * ICQ (OSCAR) client of one ICQ profile. It logs in at the authorizer with the MD5 login, follows
 * the redirect to the BOS server with the cookie, loads the server-stored contact list and then
 * carries presence, messages, contact list changes and rendezvous (x-status, file transfer through
 * the ARS proxy). Every socket message arrives on the Handler of its connection, so all the work is
 * done on the thread that created this object.
 */
public class ICQProtocol extends IMProtocol {

	/**
	 * Used to disable logs in release version
	 */
	private static final boolean E = true;
	private static final boolean D = false;

	private static final String TAG = "ICQProtocol";

	/** Protocol working state **/
	public static final int STATE_DISCONNECTED       = 0;
	/**
	 * States advance in this order during a login; handleDisconnectionFromServer returns to
	 * STATE_DISCONNECTED from any of them, and isConnectingOffline and isConnectingOnline split
	 * the in-between states by socket.
	 */
	public static final int STATE_CONNECTING_TO_AUTH = 1;
	public static final int STATE_AUTH               = 2;
	public static final int STATE_CONNECTING_TO_BOS  = 3;
	public static final int STATE_BOS_SETUP          = 4;
	public static final int STATE_READY              = 5;

	/**
	 * FLAP channels
	 */
	private static final int FLAP_CHANNEL_NEW_CONNECTION   = 1;
	/**
	 * The channel is the second byte of every FLAP header, written by sendFlap and read in
	 * handleIncomingFlapPacket.
	 */
	private static final int FLAP_CHANNEL_SNAC_DATA        = 2;
	private static final int FLAP_CHANNEL_CLOSE_CONNECTION = 4;
	private static final int FLAP_CHANNEL_KEEP_ALIVE       = 5;

	/**
	 * SNACs, written as family << 8 | subtype
	 */
	private static final int SNAC_SERVICE_CLIENT_READY       = 0x0102;
	/**
	 * Subtypes stay below 0x100, so one int holds both halves: 0x1305 is split into family 0x13
	 * and subtype 0x05 by sendSnac, and handleIncomingSnac rebuilds the same key from the two
	 * received words.
	 */
	private static final int SNAC_SERVICE_SERVER_READY       = 0x0103;
	private static final int SNAC_SERVICE_RATES_REQUEST      = 0x0106;
	private static final int SNAC_SERVICE_RATES_RESPONSE     = 0x0107;
	private static final int SNAC_SERVICE_RATES_ACK          = 0x0108;
	private static final int SNAC_SERVICE_SELF_INFO          = 0x010F;
	private static final int SNAC_SERVICE_VERSIONS_REQUEST   = 0x0117;
	private static final int SNAC_SERVICE_VERSIONS_RESPONSE  = 0x0118;
	private static final int SNAC_SERVICE_SET_STATUS         = 0x011E;
	private static final int SNAC_LOCATION_SET_USER_INFO     = 0x0204;
	private static final int SNAC_BUDDY_USER_ONLINE          = 0x030B;
	private static final int SNAC_BUDDY_USER_OFFLINE         = 0x030C;
	private static final int SNAC_ICBM_SET_PARAMETERS        = 0x0402;
	private static final int SNAC_ICBM_SEND_MESSAGE          = 0x0406;
	private static final int SNAC_ICBM_MESSAGE               = 0x0407;
	private static final int SNAC_ICBM_CLIENT_RESPONSE       = 0x040B;
	private static final int SNAC_ICBM_SERVER_ACK            = 0x040C;
	private static final int SNAC_ICBM_TYPING_NOTIFICATION   = 0x0414;
	private static final int SNAC_SSI_REQUEST_ROSTER         = 0x1305;
	private static final int SNAC_SSI_ROSTER                 = 0x1306;
	private static final int SNAC_SSI_ACTIVATE               = 0x1307;
	private static final int SNAC_SSI_ADD_ITEM               = 0x1308;
	private static final int SNAC_SSI_UPDATE_ITEM            = 0x1309;
	private static final int SNAC_SSI_DELETE_ITEM            = 0x130A;
	private static final int SNAC_SSI_EDIT_ACK               = 0x130E;
	private static final int SNAC_SSI_EDIT_START             = 0x1311;
	private static final int SNAC_SSI_EDIT_END               = 0x1312;
	private static final int SNAC_SSI_AUTH_REQUEST_SEND      = 0x1318;
	private static final int SNAC_SSI_AUTH_REQUEST_RECEIVED  = 0x1319;
	private static final int SNAC_SSI_AUTH_REPLY_SEND        = 0x131A;
	private static final int SNAC_SSI_AUTH_REPLY_RECEIVED    = 0x131B;
	private static final int SNAC_META_REQUEST               = 0x1502;
	private static final int SNAC_META_RESPONSE              = 0x1503;
	private static final int SNAC_AUTH_LOGIN_REQUEST         = 0x1702;
	private static final int SNAC_AUTH_LOGIN_REPLY           = 0x1703;
	private static final int SNAC_AUTH_KEY_REQUEST           = 0x1706;
	private static final int SNAC_AUTH_KEY_RESPONSE          = 0x1707;

	/**
	 * SSI item types
	 */
	private static final int SSI_ITEM_BUDDY     = 0x0000;
	/**
	 * Compared with the type word of each roster item; buddy, group, privacy and list items are
	 * also written with these codes through sendSSIItem.
	 */
	private static final int SSI_ITEM_GROUP     = 0x0001;
	private static final int SSI_ITEM_VISIBLE   = 0x0002;
	private static final int SSI_ITEM_INVISIBLE = 0x0003;
	private static final int SSI_ITEM_PRIVACY   = 0x0004;
	private static final int SSI_ITEM_IGNORE    = 0x000E;

	/**
	 * TLV types inside the data block of an SSI item, read from roster items and written by
	 * createBuddyTlvs, sendGroupUpdate, getServerGroupOther and sendPrivateStatus.
	 */
	private static final int SSI_TLV_GROUP_MEMBERS  = 0x00C8;
	private static final int SSI_TLV_PRIVACY        = 0x00CA;
	private static final int SSI_TLV_VISIBLE_MASK   = 0x00CB;
	private static final int SSI_TLV_AWAITING_AUTH  = 0x0066;
	private static final int SSI_TLV_NICKNAME       = 0x0131;

	/**
	 * Meta (family 0x15) request and reply types
	 */
	private static final int META_OFFLINE_MESSAGES_REQUEST = 0x003C;
	/**
	 * The OFFLINE and INFO request/reply values go in the type word of the meta header; the FULL,
	 * SHORT, BASIC and MORE values go in the subtype word after the sequence, and META_SUCCESS is
	 * the result byte that follows a reply subtype.
	 */
	private static final int META_OFFLINE_MESSAGES_DELETE  = 0x003E;
	private static final int META_OFFLINE_MESSAGE          = 0x0041;
	private static final int META_OFFLINE_MESSAGES_END     = 0x0042;
	private static final int META_INFO_REQUEST             = 0x07D0;
	private static final int META_INFO_REPLY               = 0x07DA;
	private static final int META_FULL_INFO_REQUEST        = 0x04B2;
	private static final int META_SHORT_INFO_REQUEST       = 0x04BA;
	private static final int META_BASIC_INFO_REPLY         = 0x00C8;
	private static final int META_MORE_INFO_REPLY          = 0x00DC;
	private static final int META_SHORT_INFO_REPLY         = 0x0104;
	private static final int META_SUCCESS                  = 0x0A;

	/**
	 * Rendezvous message types (ICBM channel 2)
	 */
	private static final int RENDEZVOUS_REQUEST = 0;
	/**
	 * First word of the rendezvous block inside TLV 5 of an ICBM on channel 2; sendRendezvous
	 * writes it and handleRendezvous reads it.
	 */
	private static final int RENDEZVOUS_CANCEL  = 1;
	private static final int RENDEZVOUS_ACCEPT  = 2;

	/**
	 * Values of the status TLV 6; getIcqProtocolMappedStatus maps profile statuses onto them, and
	 * handleBuddyUserOnline stores the received low word as the contact status.
	 */
	private static final int ICQ_STATUS_ONLINE    = 0x0000;
	private static final int ICQ_STATUS_AWAY      = 0x0001;
	private static final int ICQ_STATUS_DND       = 0x0013;
	private static final int ICQ_STATUS_CHATREADY = 0x0020;
	private static final int ICQ_STATUS_INVISIBLE = 0x0100;

	/**
	 * Milliseconds between keep-alive FLAPs on channel 5 while the session is ready.
	 */
	private static final int KEEP_ALIVE_PERIOD = 60000;

	/**
	 * Appended after the key and the password before MD5 hashing in handleAuthKeyResponse.
	 */
	private static final String AIM_MD5_STRING = "AOL Instant Messenger (SM)";
	private static final String CLIENT_ID_STRING = "ICQ Client";

	/**
	 * The plugin GUID and name are written into every xtraz extension block; the name's length, 42
	 * characters, also enters the plugin block length.
	 */
	private static final String XTRAZ_PLUGIN_GUID = "3B60B3EFD82A6C45A4E09C5A5E67E865";
	private static final String XTRAZ_PLUGIN_NAME = "Script Plug-in: Remote Notification Arrive";
	private static final int XTRAZ_MESSAGE_TYPE_PLUGIN = 0x1A;

	/**
	 * UTF_16BE encodes outgoing text and decodes charset-2 incoming text, CP1251 decodes charset-3
	 * text, and UTF_8 encodes uins, SSI names and TLV strings.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Charset UTF_16BE = Charset.forName("UTF-16BE");
	private static final Charset CP1251 = Charset.forName("windows-1251");

	/**
	 * One of the STATE_* values, changed only through setProtocolState; the public send methods
	 * test it through isConnectedToServer before building packets.
	 */
	private int mState;

	private ICQProfile mIcqProfile;

	/**
	 * Pending request contexts keyed by request id; replaced by an empty manager on every
	 * disconnection, so replies from an old session find no context.
	 */
	private ICQRequestContextManager mRequestContextManager;

	/**
	 * Only one socket is in use at a time: the auth socket is closed and cleared before the BOS
	 * socket is created.
	 */
	private ICQSocketConnection mAuthSocketConnection;
	private ICQSocketConnection mBosSocketConnection;

	/**
	 * Each socket owns its handler; comparing a message's handler with these fields tells which
	 * socket sent it, and setting them to null makes that socket's later messages ignored.
	 */
	private IcqSocketConnectionHandler mAuthSocketConnectionHandler;
	private IcqSocketConnectionHandler mBosSocketConnectionHandler;

	/**
	 * mFlapSeq is reset to 0 before each connect and wrapped to 0..0x7FFF by sendFlap; mRequestId
	 * is the SNAC request id counter of getNextRequestId and is not reset between sessions.
	 */
	private int mFlapSeq;
	private int mRequestId;

	/**
	 * Cookie from the login reply, held between the auth reply and the BOS hello that sends it
	 * back; cleared on disconnection.
	 */
	private byte[] mBosCookie;

	// SSI items of the roster packets received so far
	private Vector<ICQSSIItem> mSSIItems;

	// real group made for contacts added to the local group 0 during this session
	private ICQGroup mIcqGroupOtherCreated;

	/**
	 * At most one outgoing and one incoming transfer exist at a time; each is cleared when its
	 * transfer is cancelled or declined and by disconnectFromServer.
	 */
	private ICQFileSenderProtocol mFileSenderProtocol;
	private ICQFileReceiverProtocol mFileReceiverProtocol;

	public ICQProtocol(ICQProfile icqProfile, IMService imService) {
		super(imService);
		// No socket is opened here; startConnectingToServer begins the login.
		mIcqProfile = icqProfile;
		mRequestContextManager = new ICQRequestContextManager();
	}

	/**
	 * Searches the groups from the end; null when no group has the given id.
	 */
	public static ICQGroup getIcqGroupBySSIGroupId(int ssiGroupId, Vector<ICQGroup> icqGroups) {
		if ( icqGroups != null ) {
			// The loop counts down from size - 1 to 0, so when two groups share an id the one
			// added last is returned.
			for ( int i = icqGroups.size(); --i >= 0; ) {
				ICQGroup icqGroup = icqGroups.elementAt(i);
				if ( icqGroup.getSSIGroupId() == ssiGroupId ) {
					return icqGroup;
				}
			}
		}
		return null;
	}

	@Override
	public int getImProtocolType() {
		return 2;
	}

	@Override
	public void startConnectingToServer() throws IOException {
		String host = mIcqProfile.getImServerName();
		int port = mIcqProfile.getImServerPort();

		// A session that is not fully disconnected is torn down first, which also notifies the
		// profile, before the new attempt starts.
		if ( !isImProtocolDisconnected() ) {
			handleDisconnectionFromServer();
		}

		// The new socket's FLAP sequence starts at 0, and the state is set before connect so the
		// later connected message finds STATE_CONNECTING_TO_AUTH.
		mFlapSeq = 0;
		mAuthSocketConnectionHandler = new IcqSocketConnectionHandler();
		mAuthSocketConnection = new ICQSocketConnection(mAuthSocketConnectionHandler, mImService);
		setProtocolState(STATE_CONNECTING_TO_AUTH);
		mAuthSocketConnection.connect(host, port, false);
	}

	/**
	 * One Handler per socket connection. A message of a connection that was already dropped finds
	 * its Handler no longer in use and is ignored, so a late error of a closed socket cannot start
	 * a reconnection.
	 */
	private class IcqSocketConnectionHandler extends Handler {

		/**
		 * Set once the socket reports connected; an error after that counts as a lost connection,
		 * an error before it as a failed connect.
		 */
		private boolean mmConnected;

		@Override
		public void handleMessage(Message msg) {
			// The handler's identity, not the message, tells which socket the message came from; a
			// handler that is neither current field belongs to a dropped socket.
			boolean isBos = this == mBosSocketConnectionHandler;
			if ( !isBos && this != mAuthSocketConnectionHandler ) {
				// A packet buffer of a dropped socket is recycled here, as no other code takes it.
				if ( msg.obj instanceof ByteBuffer ) {
					((ByteBuffer)msg.obj).recycle();
				}
				msg.obj = null;
				return;
			}
			switch ( msg.what ) {
				case AbstractSocketConnection.MESSAGE_STATE_CONNECTED: { // connected
					mmConnected = true;
					if ( isBos ) {
						proceedConnectedToBosServer();
					}
					else {
						proceedConnectedToAuthServer();
					}
					break;
				}

				case AbstractSocketConnection.MESSAGE_ICQ_FLAP_PACKET_RECEIVED: { // incoming flap packet
					ByteBuffer flapPacket = (ByteBuffer)msg.obj;
					// The buffer is detached from the message and recycled after dispatch, even
					// when parsing threw an IOException.
					msg.obj = null;
					try {
						handleIncomingFlapPacket(isBos, flapPacket);
					} catch (IOException e) {
						if (E) Log.e(TAG, "handleMessage(): invalid packet; " + e.getMessage());
					}
					flapPacket.recycle();
					break;
				}

				case AbstractSocketConnection.MESSAGE_HANDLE_ERROR: { // connecting error
					msg.obj = null;
					int errorType = msg.arg1;
					// Tear-down runs first, so the profile has already received
					// handleProtocolDisconnected before it is told whether the connection was lost
					// or never made.
					handleDisconnectionFromServer();
					if ( errorType == AbstractSocketConnection.ERROR_CODE_CONNECTION_LOST && mmConnected ) {
						mIcqProfile.handleSocketConnectionLost();
					}
					else {
						mIcqProfile.handleConnectingFailed();
					}
					break;
				}

				// Nothing beyond the disconnection itself is reported to the profile for a
				// server-side close.
				case AbstractSocketConnection.MESSAGE_SESSION_CLOSED_BY_SERVER: { // disconnected by server
					handleDisconnectionFromServer();
					break;
				}
			}
		}
	}

	private Handler mKeepAliveHandler = new Handler();
	private Runnable mKeepAliveTask = new Runnable() {
		public void run() {
			// The task reschedules itself only while the session is ready, so a run after the
			// state changed sends nothing and ends the chain.
			if ( mState == STATE_READY ) {
				sendFlap(mBosSocketConnection, FLAP_CHANNEL_KEEP_ALIVE, null);
				mKeepAliveHandler.postDelayed(this, KEEP_ALIVE_PERIOD);
			}
		}
	};

	private void setProtocolState(int state) {
		mState = state;
	}

	@Override
	public boolean isImProtocolDisconnected() {
		return mState == STATE_DISCONNECTED;
	}

	/**
	 * It means that the BOS setup is done and the contact list is loaded
	 */
	public boolean isConnectedToServer() {
		return mState == STATE_READY;
	}

	public boolean isConnectingOffline() {
		return mState == STATE_CONNECTING_TO_AUTH || mState == STATE_AUTH;
	}

	public boolean isConnectingOnline() {
		return mState == STATE_CONNECTING_TO_BOS || mState == STATE_BOS_SETUP;
	}

	public void disconnectFromServer() {
		// The close FLAP goes on whichever socket is current, the BOS one once login has moved
		// past the authorizer.
		ICQSocketConnection connection = mBosSocketConnection != null ? mBosSocketConnection : mAuthSocketConnection;
		if ( connection != null && connection.isConnected() ) {
			sendFlap(connection, FLAP_CHANNEL_CLOSE_CONNECTION, null);
		}
		// Any transfer in progress is cancelled and dropped before the session state is cleared.
		if ( mFileSenderProtocol != null ) {
			mFileSenderProtocol.cancellFileTransfer();
			mFileSenderProtocol = null;
		}
		if ( mFileReceiverProtocol != null ) {
			mFileReceiverProtocol.cancelFileTransfer();
			mFileReceiverProtocol = null;
		}
		handleDisconnectionFromServer();
	}

	private void handleDisconnectionFromServer() {
		// State goes to STATE_DISCONNECTED first, so the keep-alive task and every
		// isConnectedToServer check stop sending at once.
		setProtocolState(STATE_DISCONNECTED);
		mKeepAliveHandler.removeCallbacks(mKeepAliveTask);

		// Both sockets are closed whatever stage was reached; either may already be null.
		disconnectSocket(mAuthSocketConnection);
		mAuthSocketConnection = null;
		mAuthSocketConnectionHandler = null;

		disconnectSocket(mBosSocketConnection);
		mBosSocketConnection = null;
		mBosSocketConnectionHandler = null;

		// Login leftovers and partial roster data are dropped, and the group made in this session
		// is forgotten so the next session looks it up again.
		mBosCookie = null;
		mSSIItems = null;
		mIcqGroupOtherCreated = null;
		// A fresh manager drops every pending request context, so acks arriving later find none.
		mRequestContextManager = new ICQRequestContextManager();

		// Runs on every tear-down path, including the one startConnectingToServer takes before
		// reconnecting.
		mIcqProfile.handleProtocolDisconnected();
	}

	private static void disconnectSocket(AbstractSocketConnection socketConnection) {
		if ( socketConnection != null ) {
			socketConnection.disconnect();
		}
	}

	private void proceedConnectedToAuthServer() {
		setProtocolState(STATE_AUTH);
		mIcqProfile.handleConnectedToIcqAuthorizerServer();
		// the server speaks first: its FLAP channel 1 hello is answered in handleIncomingFlapPacket
	}

	private void proceedConnectedToBosServer() {
		// The BOS hello is FLAP version 1 plus TLV 6 with the cookie; the server then answers with
		// SNAC_SERVICE_SERVER_READY, which starts the setup chain in handleIncomingSnac.
		setProtocolState(STATE_BOS_SETUP);
		ByteBuffer data = new ByteBuffer();
		data.writeDWord(1); // FLAP version
		writeTlv(data, 0x0006, mBosCookie);
		sendFlap(mBosSocketConnection, FLAP_CHANNEL_NEW_CONNECTION, data);
	}

	private void handleBosAddressReceived(String bosServerAddress, int bosServerPort) {
		// The login is finished once the redirect arrives, so the auth socket and its handler are
		// dropped before the BOS socket is created, and the FLAP sequence restarts at 0 for it.
		disconnectSocket(mAuthSocketConnection);
		mAuthSocketConnection = null;
		mAuthSocketConnectionHandler = null;

		mFlapSeq = 0;
		mBosSocketConnectionHandler = new IcqSocketConnectionHandler();
		mBosSocketConnection = new ICQSocketConnection(mBosSocketConnectionHandler, mImService);
		setProtocolState(STATE_CONNECTING_TO_BOS);
		mBosSocketConnection.connect(bosServerAddress, bosServerPort, true);
	}

	/**
	 * Incoming packets
	 */

	private void handleIncomingFlapPacket(boolean isBos, ByteBuffer flapPacket) throws IOException {
		// FLAP header: start byte, channel byte, sequence word and length word; only the channel
		// is used and the rest of the buffer is the payload.
		flapPacket.skip(1); // '*'
		int channel = flapPacket.readByte();
		flapPacket.skip(4); // seq, length

		switch ( channel ) {
			// The server's channel 1 hello is answered only on the auth socket; on the BOS socket
			// the client already spoke first in proceedConnectedToBosServer.
			case FLAP_CHANNEL_NEW_CONNECTION: {
				if ( !isBos ) {
					sendAuthHello();
				}
				break;
			}
			case FLAP_CHANNEL_SNAC_DATA: {
				handleIncomingSnac(flapPacket);
				break;
			}
			// A close on the auth socket is not read; login errors arrive as TLVs of the login
			// reply.
			case FLAP_CHANNEL_CLOSE_CONNECTION: {
				if ( isBos ) {
					handleBosCloseConnection(flapPacket);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handleIncomingSnac(ByteBuffer packet) throws IOException {
		int family = packet.readWord();
		int subtype = packet.readWord();
		int flags = packet.readWord();
		int reqId = packet.readDWord();
		// With flag bit 0x8000 set, a block prefixed by its own word length sits before the SNAC
		// data and is skipped; a length of 6 skips the next six bytes.
		if ( (flags & 0x8000) != 0 ) {
			packet.skip(packet.readWord());
		}

		// Family 0x17 and subtype 0x07 give key 0x1707, SNAC_AUTH_KEY_RESPONSE; keys not listed
		// fall to default and are dropped.
		switch ( (family << 8) | subtype ) {
			case SNAC_AUTH_KEY_RESPONSE: {
				handleAuthKeyResponse(packet);
				break;
			}
			case SNAC_AUTH_LOGIN_REPLY: {
				handleAuthLoginReply(packet);
				break;
			}
			// From here each reply triggers the next setup step: versions request, then rates
			// request, then rates ack, client setup and roster request in
			// handleServiceRatesResponse.
			case SNAC_SERVICE_SERVER_READY: {
				sendServiceVersionsRequest();
				break;
			}
			case SNAC_SERVICE_VERSIONS_RESPONSE: {
				sendSnac(mBosSocketConnection, SNAC_SERVICE_RATES_REQUEST, getNextRequestId(), null);
				break;
			}
			case SNAC_SERVICE_RATES_RESPONSE: {
				handleServiceRatesResponse();
				break;
			}
			case SNAC_SERVICE_SELF_INFO: {
				handleServiceSelfInfo(reqId);
				break;
			}
			case SNAC_BUDDY_USER_ONLINE: {
				handleBuddyUserOnline(packet);
				break;
			}
			case SNAC_BUDDY_USER_OFFLINE: {
				handleBuddyUserOffline(packet);
				break;
			}
			case SNAC_ICBM_MESSAGE: {
				handleIcbmMessage(packet);
				break;
			}
			case SNAC_ICBM_CLIENT_RESPONSE: {
				handleIcbmClientResponse(packet);
				break;
			}
			case SNAC_ICBM_SERVER_ACK: {
				// The first eight bytes of the server ack are the cookie that
				// handleSendingTextMessage gave the message, which lets the profile match that
				// message.
				mIcqProfile.handleMessageAckReceived(packet.readLong());
				break;
			}
			case SNAC_ICBM_TYPING_NOTIFICATION: {
				handleIcbmTypingNotification(packet);
				break;
			}
			case SNAC_SSI_ROSTER: {
				// flags is passed on because its bit 1 tells whether more roster packets follow.
				handleSSIRoster(flags, packet);
				break;
			}
			case SNAC_SSI_EDIT_ACK: {
				handleSSIEditAck(reqId, packet);
				break;
			}
			case SNAC_SSI_AUTH_REQUEST_RECEIVED: {
				handleSSIAuthRequestReceived(packet);
				break;
			}
			case SNAC_SSI_AUTH_REPLY_RECEIVED: {
				handleSSIAuthReplyReceived(packet);
				break;
			}
			case SNAC_META_RESPONSE: {
				handleMetaResponse(packet);
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handleBosCloseConnection(ByteBuffer flapPacket) throws IOException {
		ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
		tlvs.readFromByteBuffer(flapPacket);
		// Only the reason TLV 9 is read; a close without it is not reported to the profile here.
		ICQProtocolTlv reasonTlv = tlvs.getTlv(0x0009);
		if ( reasonTlv != null ) {
			// 1 means that the same uin has logged in elsewhere
			mIcqProfile.handleCloseConnectionNegotiation(readTlvWord(reasonTlv));
		}
	}

	/**
	 * Authorizer: MD5 login
	 */

	private void sendAuthHello() {
		// The hello and the key request go out together right after the server's hello; the key
		// request carries the uin as TLV 1.
		ByteBuffer data = new ByteBuffer();
		data.writeDWord(1); // FLAP version
		sendFlap(mAuthSocketConnection, FLAP_CHANNEL_NEW_CONNECTION, data);

		data = new ByteBuffer();
		writeTlv(data, 0x0001, mIcqProfile.getImProfileId().getBytes(UTF_8));
		sendSnac(mAuthSocketConnection, SNAC_AUTH_KEY_REQUEST, getNextRequestId(), data);
	}

	private void handleAuthKeyResponse(ByteBuffer packet) throws IOException {
		// The key is an ASCII string with a word length; the hash covers key, password and
		// AIM_MD5_STRING concatenated in that order.
		String key = packet.readStringAscii(packet.readWord());
		byte[] hash = MD5.digest(key + mIcqProfile.getImProfilePassword() + AIM_MD5_STRING);

		// TLV 1 uin, TLV 0x25 hash, TLV 3 client id string, then TLVs 0x0E and 0x0F with the
		// two-letter code ru.
		ByteBuffer data = new ByteBuffer();
		writeTlv(data, 0x0001, mIcqProfile.getImProfileId().getBytes(UTF_8));
		writeTlv(data, 0x0025, hash);
		writeTlv(data, 0x0003, CLIENT_ID_STRING.getBytes(UTF_8));
		writeTlv(data, 0x000E, "ru".getBytes(UTF_8));
		writeTlv(data, 0x000F, "ru".getBytes(UTF_8));
		sendSnac(mAuthSocketConnection, SNAC_AUTH_LOGIN_REQUEST, getNextRequestId(), data);
	}

	private void handleAuthLoginReply(ByteBuffer packet) throws IOException {
		ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
		tlvs.readFromByteBuffer(packet);
		ICQProtocolTlv bosAddressTlv = tlvs.getTlv(0x0005);
		ICQProtocolTlv cookieTlv = tlvs.getTlv(0x0006);

		// Success needs both TLV 5 and TLV 6; a reply lacking either is handled as a failed login.
		if ( bosAddressTlv != null && cookieTlv != null ) {
			mBosCookie = readTlvBytes(cookieTlv);
			String bosAddress = readTlvString(bosAddressTlv);
			try {
				// Util splits the address text into host and port; an IllegalArgumentException
				// from either call ends the session.
				handleBosAddressReceived(Util.getIpAddressFromFullServiceAddress(bosAddress),
						Util.getPortNumberFromFullServiceAddress(bosAddress));
			} catch (IllegalArgumentException e) {
				if (E) Log.e(TAG, "handleAuthLoginReply(): invalid BOS address " + bosAddress);
				handleDisconnectionFromServer();
			}
		}
		else {
			ICQProtocolTlv errorTlv = tlvs.getTlv(0x0008);
			ICQProtocolTlv urlTlv = tlvs.getTlv(0x0004);
			// A missing error TLV is reported as code 0 and a missing URL as null, then the
			// session is torn down.
			mIcqProfile.handleLoginError(errorTlv != null ? readTlvWord(errorTlv) : 0,
					urlTlv != null ? readTlvString(urlTlv) : null);
			handleDisconnectionFromServer();
		}
	}

	/**
	 * BOS setup
	 */

	private void sendServiceVersionsRequest() {
		// Six pairs of family number and version, written as twelve consecutive words (24 bytes);
		// proceedBosReady sends the same pairs with tool words added.
		int[] families = { 0x0001, 4, 0x0002, 1, 0x0003, 1, 0x0004, 1, 0x0013, 4, 0x0015, 1 };
		ByteBuffer data = new ByteBuffer();
		for ( int i = 0; i < families.length; i++ ) {
			data.writeWord(families[i]);
		}
		sendSnac(mBosSocketConnection, SNAC_SERVICE_VERSIONS_REQUEST, getNextRequestId(), data);
	}

	private void handleServiceRatesResponse() {
		ByteBuffer data = new ByteBuffer();
		// Rate classes 1 to 5 are acknowledged without reading the server's rate response.
		for ( int rateClass = 1; rateClass <= 5; rateClass++ ) {
			data.writeWord(rateClass);
		}
		sendSnac(mBosSocketConnection, SNAC_SERVICE_RATES_ACK, getNextRequestId(), data);

		// Capabilities, ICBM parameters and the configured status are sent in this order, all
		// before the roster request.
		sendClientCapabilities();
		sendIcbmParameters();
		sendStatus(mIcqProfile.getConfiguredStatus());

		// The roster request gets a contact-list context under its request id, and mSSIItems
		// starts empty to collect the reply packets.
		int reqId = getNextRequestId();
		mRequestContextManager.put(new ICQRequestContextContactList(reqId));
		mSSIItems = new Vector<ICQSSIItem>();
		data = new ByteBuffer();
		data.writeDWord(0); // modification time
		data.writeWord(0);  // items count
		sendSnac(mBosSocketConnection, SNAC_SSI_REQUEST_ROSTER, reqId, data);
	}

	private void sendIcbmParameters() {
		ByteBuffer data = new ByteBuffer();
		data.writeWord(0);          // channel
		data.writeDWord(0x0000000B); // flags, typing notifications included
		data.writeWord(8000);       // max message snac size
		data.writeWord(999);        // max sender warning level
		data.writeWord(999);        // max receiver warning level
		data.writeDWord(0);         // min message interval
		sendSnac(mBosSocketConnection, SNAC_ICBM_SET_PARAMETERS, getNextRequestId(), data);
	}

	private void handleServiceSelfInfo(int reqId) {
		// The status is confirmed only when a set-status context is stored under the self info's
		// request id; any other self info changes nothing.
		ICQRequestContext requestContext = mRequestContextManager.get(reqId, ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_SET_STATUS);
		if ( requestContext != null ) {
			mIcqProfile.handleStatusChangeConfirmation(((ICQRequestContextSetStatus)requestContext).getStatus());
		}
	}

	/**
	 * Roster: the groups come first so that every buddy finds its group whatever the item order.
	 * Group 0 (other) and group -1 (temporary contacts) are always there.
	 */
	private void handleSSIRoster(int flags, ByteBuffer packet) throws IOException {
		// Packets are appended to mSSIItems until one arrives without flag bit 1; a roster
		// arriving without a prior request still gets a fresh list.
		if ( mSSIItems == null ) {
			mSSIItems = new Vector<ICQSSIItem>();
		}
		packet.readByte(); // version
		int itemsCount = packet.readWord();
		for ( int i = 0; i < itemsCount; i++ ) {
			mSSIItems.addElement(new ICQSSIItem(packet));
		}
		if ( (flags & 0x0001) != 0 ) { // more roster packets follow
			return;
		}
		// The collected items are taken and the field is cleared, so a later roster starts empty.
		Vector<ICQSSIItem> ssiItems = mSSIItems;
		mSSIItems = null;
		mRequestContextManager.getFirstWithType(0);

		// SSI activate is sent once the last roster packet is in, before the local lists are
		// built.
		sendSnac(mBosSocketConnection, SNAC_SSI_ACTIVATE, getNextRequestId(), null);

		Resources resources = mImService.getResources();
		Vector<ICQGroup> icqGroups = new Vector<ICQGroup>();
		Vector<ICQContact> icqContacts = new Vector<ICQContact>();
		// Local group 0 comes first, server groups next in roster order and the temporary group -1
		// last; a server group item with id 0 is skipped because group 0 is already present.
		ICQGroup groupOther = new ICQGroup(resources.getString(R.string.icq_protocol_group_name_other), 0, mIcqProfile);
		icqGroups.addElement(groupOther);

		int itemsTotal = ssiItems.size();
		for ( int i = 0; i < itemsTotal; i++ ) {
			ICQSSIItem item = ssiItems.elementAt(i);
			if ( item.getItemType() == SSI_ITEM_GROUP && item.getGroupId() != 0 ) {
				icqGroups.addElement(new ICQGroup(item.getItemName(), item.getGroupId(), mIcqProfile));
			}
		}
		icqGroups.addElement(new ICQGroup(resources.getString(R.string.icq_protocol_group_name_temp), -1, mIcqProfile));

		// Privacy lists and the visibility item id are reset before the items refill them, so
		// entries removed on the server do not remain from an earlier session.
		mIcqProfile.clearVisibilityLists();
		mIcqProfile.setVisibilityId(0);
		// Stays 0 when the roster has no privacy item, which makes proceedBosReady send the local
		// private status whenever it is non-zero.
		int serverPrivateStatus = 0;

		for ( int i = 0; i < itemsTotal; i++ ) {
			ICQSSIItem item = ssiItems.elementAt(i);
			String name = item.getItemName();
			switch ( item.getItemType() ) {
				case SSI_ITEM_BUDDY: {
					ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
					tlvs.readFromByteBuffer(item.getItemData());
					// Each buddy keeps its item id and group id, which later delete, rename and
					// group updates send back to the server.
					ICQContact icqContact = new ICQContact(name, mImService, mIcqProfile, item.getItemId(), item.getGroupId());
					ICQProtocolTlv nicknameTlv = tlvs.getTlv(SSI_TLV_NICKNAME);
					if ( nicknameTlv != null ) {
						icqContact.setNickname(readTlvString(nicknameTlv));
					}
					icqContact.setNotAuthorized(tlvs.getTlv(SSI_TLV_AWAITING_AUTH) != null);
					ICQGroup icqGroup = getIcqGroupBySSIGroupId(item.getGroupId(), icqGroups);
					// A buddy whose group id matches no group falls back to local group 0.
					icqContact.setIcqGroup(icqGroup != null ? icqGroup : groupOther);
					icqContacts.addElement(icqContact);
					break;
				}
				case SSI_ITEM_VISIBLE: {
					mIcqProfile.putIntoVisible(name);
					mIcqProfile.putVisId(name, item.getItemId());
					break;
				}
				case SSI_ITEM_INVISIBLE: {
					mIcqProfile.putIntoInvisible(name);
					mIcqProfile.putInvisId(name, item.getItemId());
					break;
				}
				case SSI_ITEM_IGNORE: {
					mIcqProfile.putIntoIgnore(name);
					mIcqProfile.putIgnoreId(name, item.getItemId());
					break;
				}
				case SSI_ITEM_PRIVACY: {
					mIcqProfile.setVisibilityId(item.getItemId());
					ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
					tlvs.readFromByteBuffer(item.getItemData());
					ICQProtocolTlv privacyTlv = tlvs.getTlv(SSI_TLV_PRIVACY);
					// The private status is the first byte of TLV 0xCA, read unsigned; an empty
					// TLV leaves it 0.
					if ( privacyTlv != null && privacyTlv.getLength() > 0 ) {
						serverPrivateStatus = readTlvBytes(privacyTlv)[0] & 0xFF;
					}
					break;
				}
				default: {
					break;
				}
			}
		}

		// The profile receives contacts and groups in one call, after every item type was read.
		mIcqProfile.handleContactListLoaded(icqContacts, icqGroups);

		proceedBosReady(serverPrivateStatus);
	}

	private void proceedBosReady(int serverPrivateStatus) {
		int privateStatus = mIcqProfile.getPrivateStatus();
		// The server's setting is overwritten only when it differs from the profile's.
		if ( privateStatus != serverPrivateStatus ) {
			sendPrivateStatus(privateStatus);
		}

		// Each family pair gets the tool id and tool version words, so six families give 48 bytes
		// of CLIENT_READY data.
		int[] families = { 0x0001, 4, 0x0002, 1, 0x0003, 1, 0x0004, 1, 0x0013, 4, 0x0015, 1 };
		ByteBuffer data = new ByteBuffer();
		for ( int i = 0; i < families.length; i += 2 ) {
			data.writeWord(families[i]);
			data.writeWord(families[i + 1]);
			data.writeWord(0x0110); // tool id
			data.writeWord(0x047B); // tool version
		}
		sendSnac(mBosSocketConnection, SNAC_SERVICE_CLIENT_READY, getNextRequestId(), data);

		// READY is set before the keep-alive is scheduled, since the keep-alive task sends only in
		// STATE_READY; setUin stores 0 when the profile id is not a number.
		setProtocolState(STATE_READY);
		mIcqProfile.setUin(getOwnUin());
		mIcqProfile.handleConnectedToIcqServerAndReady();

		int reqId = getNextRequestId();
		// The offline request has subtype -1 (none) and no data, so its meta length word is 8.
		mRequestContextManager.put(new ICQRequestContextRequestOfflineMessages(reqId));
		sendMetaRequest(reqId, META_OFFLINE_MESSAGES_REQUEST, -1, null);

		// removeCallbacks first keeps a second login of this object from running two keep-alive
		// chains.
		mKeepAliveHandler.removeCallbacks(mKeepAliveTask);
		mKeepAliveHandler.postDelayed(mKeepAliveTask, KEEP_ALIVE_PERIOD);
	}

	/**
	 * Own status and capabilities
	 */

	public void handleProfileStatusChanged(int profileStatus) {
		// Offline is never sent as a status, and nothing is sent before STATE_READY; the setup
		// sends the configured status itself.
		if ( isConnectedToServer() && profileStatus != ICQProfile.STATUS_OFFLINE ) {
			sendStatus(profileStatus);
		}
	}

	private void sendStatus(int profileStatus) {
		int reqId = getNextRequestId();
		// The context under this request id is matched when the server's self info returns with
		// the same id, which confirms the change to the profile.
		mRequestContextManager.put(new ICQRequestContextSetStatus(reqId, profileStatus));
		ByteBuffer data = new ByteBuffer();
		// TLV 6 holds the mapped status as a dword; STATUS_AWAY, for example, becomes 0x00000001.
		writeTlvDWord(data, 0x0006, getIcqProtocolMappedStatus(profileStatus));
		sendSnac(mBosSocketConnection, SNAC_SERVICE_SET_STATUS, reqId, data);
	}

	private static int getIcqProtocolMappedStatus(int profileStatus) {
		// Any profile status not listed, online included, maps to ICQ_STATUS_ONLINE.
		int icqStatus = ICQ_STATUS_ONLINE;
		switch ( profileStatus ) {
			case ICQProfile.STATUS_AWAY: {
				icqStatus = ICQ_STATUS_AWAY;
				break;
			}
			case ICQProfile.STATUS_INVISIBLE: {
				icqStatus = ICQ_STATUS_INVISIBLE;
				break;
			}
			case ICQProfile.STATUS_CHATREADY: {
				icqStatus = ICQ_STATUS_CHATREADY;
				break;
			}
			case ICQProfile.STATUS_DND: {
				icqStatus = ICQ_STATUS_DND;
				break;
			}
		}
		return icqStatus;
	}

	/**
	 * The private status 1..5 is the permit/deny byte of the privacy item: 1 all, 2 nobody,
	 * 3 visible list only, 4 all but the invisible list, 5 contact list only.
	 */
	public void handleIcqProfilePrivateStatusChanged(int privateStatus) {
		if ( isConnectedToServer() ) {
			sendPrivateStatus(privateStatus);
		}
	}

	private void sendPrivateStatus(int privateStatus) {
		int visibilityId = mIcqProfile.getVisibilityId();
		// Item id 0 means no privacy item was seen in the roster, so a random id is made and
		// stored, and the item is added instead of updated.
		boolean isNewItem = visibilityId == 0;
		if ( isNewItem ) {
			visibilityId = mIcqProfile.createRandomSSIItemId();
			mIcqProfile.setVisibilityId(visibilityId);
		}
		ByteBuffer tlvs = new ByteBuffer();
		// TLV 0xCA holds the single status byte and TLV 0xCB a mask with all 32 bits set; the item
		// has an empty name and group 0 and goes inside an edit start/end pair.
		writeTlv(tlvs, SSI_TLV_PRIVACY, new byte[] { (byte)privateStatus });
		writeTlvDWord(tlvs, SSI_TLV_VISIBLE_MASK, 0xFFFFFFFF);
		sendSSIEditStart();
		sendSSIItem(isNewItem ? SNAC_SSI_ADD_ITEM : SNAC_SSI_UPDATE_ITEM, "", 0, visibilityId, SSI_ITEM_PRIVACY, tlvs);
		sendSSIEditEnd();
	}

	public void callSendUpdateClientInfo() {
		if ( isConnectedToServer() ) {
			sendClientCapabilities();
		}
	}

	private void sendClientCapabilities() {
		Resources resources = mImService.getResources();
		ByteBuffer capabilities = new ByteBuffer();
		// Four fixed 16-byte capabilities come from hex string resources.
		capabilities.write(getCapability(R.string.icq_protocol_cap_server_relay));
		capabilities.write(getCapability(R.string.icq_protocol_cap_utf8));
		capabilities.write(getCapability(R.string.icq_protocol_cap_typing_notification));
		capabilities.write(getCapability(R.string.icq_protocol_cap_file_transfer));

		String clientId = PreferenceManager.getDefaultSharedPreferences(mImService).getString("mp_client_id", null);
		// The stored client id is used only when it has exactly 32 hex digits, that is one 16-byte
		// capability.
		if ( clientId != null && clientId.length() == 32 ) {
			capabilities.write(Util.hexStringToBytesArray(clientId));
		}

		int xStatus = mIcqProfile.getXStatus();
		String[] xStatusGuids = resources.getStringArray(R.array.icq_protocol_x_status_guids);
		// An x-status index outside the resource array, negative ones included, adds no x-status
		// capability.
		if ( xStatus >= 0 && xStatus < xStatusGuids.length ) {
			capabilities.write(Util.hexStringToBytesArray(xStatusGuids[xStatus]));
		}

		ByteBuffer data = new ByteBuffer();
		// The capabilities travel as TLV 5 of the location user info SNAC.
		writeTlv(data, 0x0005, capabilities);
		sendSnac(mBosSocketConnection, SNAC_LOCATION_SET_USER_INFO, getNextRequestId(), data);
	}

	private byte[] getCapability(int capabilityStringId) {
		return Util.hexStringToBytesArray(mImService.getString(capabilityStringId));
	}

	/**
	 * Presence
	 */

	private void handleBuddyUserOnline(ByteBuffer packet) throws IOException {
		// A packet may list several users; each is a uin, a warning level word and a word that
		// bounds the TLV block read next, and the loop runs until the buffer is empty.
		while ( packet.getBytesCountAvailableToRead() > 0 ) {
			String uin = readUin(packet);
			packet.skip(2); // warning level
			ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
			tlvs.readFromByteBuffer(packet, packet.readWord());

			// Users missing from the contact list are parsed past but not stored.
			ICQContact icqContact = mIcqProfile.getIcqContact(uin);
			if ( icqContact != null ) {
				int statusBefore = icqContact.getStatus();
				ICQProtocolTlv statusTlv = tlvs.getTlv(0x0006);
				// Only the low word of the status dword is kept: 0x00010001 gives 0x0001,
				// ICQ_STATUS_AWAY; a missing TLV 6 means online.
				int status = statusTlv != null ? readTlvDWord(statusTlv) & 0xFFFF : ICQ_STATUS_ONLINE;
				icqContact.setStatus(status);

				ICQProtocolTlv capabilitiesTlv = tlvs.getTlv(0x000D);
				if ( capabilitiesTlv != null ) {
					handleContactCapabilities(icqContact, capabilitiesTlv);
				}

				ICQProtocolTlv avatarTlv = tlvs.getTlv(0x001D);
				// TLV 0x1D: word id, byte flags, byte hash length, then the hash; 4 bytes are
				// needed for the header, and a hash longer than what is left is not stored.
				if ( avatarTlv != null && avatarTlv.getLength() >= 4 ) {
					ByteBuffer avatarData = avatarTlv.getData();
					int avatarId = avatarData.readWord();
					int avatarFlags = avatarData.readByte();
					int hashLength = avatarData.readByte();
					if ( hashLength <= avatarData.getBytesCountAvailableToRead() ) {
						byte[] hash = new byte[hashLength];
						avatarData.read(hash);
						icqContact.setAvatarId(new ICQContactAvatarID(avatarId, avatarFlags, hashLength, hash));
					}
					avatarData.recycle();
				}

				// The status from before this packet is passed along with the new one.
				mIcqProfile.handleContactStatusChanged(icqContact, statusBefore, status);
			}
		}
	}

	/**
	 * Same user block layout as in handleBuddyUserOnline; the TLVs are read only to move past
	 * them.
	 */
	private void handleBuddyUserOffline(ByteBuffer packet) throws IOException {
		while ( packet.getBytesCountAvailableToRead() > 0 ) {
			String uin = readUin(packet);
			packet.skip(2); // warning level
			new ICQProtocolTlvList().readFromByteBuffer(packet, packet.readWord());

			ICQContact icqContact = mIcqProfile.getIcqContact(uin);
			if ( icqContact != null ) {
				int statusBefore = icqContact.getStatus();
				// -1 is the status stored for an offline contact.
				icqContact.setStatus(-1);
				mIcqProfile.handleContactStatusChanged(icqContact, statusBefore, -1);
			}
		}
	}

	/**
	 * The x-status code is the unsigned last word of the x-status GUID. The client is the first
	 * entry of icq_protocol_clients_ids that a capability starts with.
	 */
	private void handleContactCapabilities(ICQContact icqContact, ICQProtocolTlv capabilitiesTlv) throws IOException {
		Resources resources = mImService.getResources();
		byte[] serverRelay = getCapability(R.string.icq_protocol_cap_server_relay);
		byte[] utf8 = getCapability(R.string.icq_protocol_cap_utf8);
		String[] xStatusGuids = resources.getStringArray(R.array.icq_protocol_x_status_guids);
		String[] clientsIds = resources.getStringArray(R.array.icq_protocol_clients_ids);

		boolean capabilitiesRelay = false;
		boolean capabilitiesUtf8 = false;
		int xtrazStatus = 0;
		int clientId = -1;

		ByteBuffer data = capabilitiesTlv.getData();
		byte[] capability = new byte[16];
		// Capabilities are 16 bytes each; a shorter remainder is ignored.
		while ( data.getBytesCountAvailableToRead() >= 16 ) {
			data.read(capability);
			if ( Util.isByteArraysEquals(capability, serverRelay) ) {
				capabilitiesRelay = true;
			}
			else if ( Util.isByteArraysEquals(capability, utf8) ) {
				capabilitiesUtf8 = true;
			}
			else {
				// Only the first x-status match counts; with its last two bytes 0x01 0x0A the code
				// is 0x010A.
				if ( xtrazStatus == 0 && indexOfCapability(capability, xStatusGuids) >= 0 ) {
					xtrazStatus = ((capability[14] & 0xFF) << 8) | (capability[15] & 0xFF);
				}
				// Relay and UTF-8 capabilities never reach this branch, so neither can become a
				// client id; the first client match is kept.
				if ( clientId < 0 ) {
					clientId = indexOfCapability(capability, clientsIds);
				}
			}
		}
		data.recycle();

		icqContact.setCapabilitiesRelay(capabilitiesRelay);
		icqContact.setCapabilitiesUtf8(capabilitiesUtf8);
		icqContact.setXtrazStatus(xtrazStatus);
		icqContact.setClientId(clientId);
		// Name and icon are set only when the index lies inside each array; the TypedArray is
		// recycled right after the lookup.
		if ( clientId >= 0 ) {
			String[] clientsNames = resources.getStringArray(R.array.icq_protocol_clients_names);
			TypedArray clientsIcons = resources.obtainTypedArray(R.array.icq_protocol_clients_icons);
			icqContact.setClientIdName(clientId < clientsNames.length ? clientsNames[clientId] : null);
			icqContact.setClientIdDrawable(clientId < clientsIcons.length() ? clientsIcons.getDrawable(clientId) : null);
			clientsIcons.recycle();
		}
		else {
			// With no client match, any name and icon set earlier are cleared.
			icqContact.setClientIdName(null);
			icqContact.setClientIdDrawable(null);
		}
	}

	/**
	 * Index of the first hex GUID the capability starts with, -1 if none. Trailing zero bytes of
	 * a GUID are padding of a client name prefix (e.g. "Jimm ") and are not compared.
	 */
	private static int indexOfCapability(byte[] capability, String[] hexGuids) {
		for ( int i = 0; i < hexGuids.length; i++ ) {
			byte[] guid = Util.hexStringToBytesArray(hexGuids[i]);
			// A 16-byte GUID whose last 11 bytes are zero is compared on its first 5 bytes only,
			// so any capability beginning with those 5 bytes matches it.
			int length = Math.min(guid.length, capability.length);
			while ( length > 0 && guid[length - 1] == 0 ) {
				length--;
			}
			int j = 0;
			while ( j < length && guid[j] == capability[j] ) {
				j++;
			}
			// The length > 0 test keeps an entry with no bytes left after trimming from matching
			// every capability.
			if ( length > 0 && j == length ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Messages
	 */

	public ICQMessage handleSendingTextMessage(ICQContact icqContact, String text) {
		if ( !isConnectedToServer() ) {
			return null;
		}
		// The cookie goes into the ICBM header and into the returned message, so the server ack
		// handled in handleIncomingSnac can be paired with it.
		long cookie = createCookie();
		byte[] textBytes = text.getBytes(UTF_16BE);

		ByteBuffer fragments = new ByteBuffer();
		// Fragment headers are id byte, version byte and length word; the capabilities fragment
		// (id 5) carries one byte, the text fragment (id 1) carries charset word 2, subset word 0
		// and the UTF-16BE text, so Hi (4 bytes) gives length 8.
		fragments.writeByte(0x05); // capabilities fragment
		fragments.writeByte(0x01);
		fragments.writeWord(1);
		fragments.writeByte(0x01);
		fragments.writeByte(0x01); // text fragment
		fragments.writeByte(0x01);
		fragments.writeWord(4 + textBytes.length);
		fragments.writeWord(0x0002); // charset UCS-2BE
		fragments.writeWord(0x0000);
		fragments.write(textBytes);

		ByteBuffer data = new ByteBuffer();
		data.writeLong(cookie);
		data.writeWord(1); // channel
		writeUin(data, icqContact.getImContactId());
		writeTlv(data, 0x0002, fragments);
		writeTlv(data, 0x0003, (byte[])null); // server ack requested
		writeTlv(data, 0x0006, (byte[])null); // store if offline
		sendSnac(mBosSocketConnection, SNAC_ICBM_SEND_MESSAGE, getNextRequestId(), data);

		return new ICQMessage(1, 2, text, System.currentTimeMillis(), cookie);
	}

	private void handleIcbmMessage(ByteBuffer packet) throws IOException {
		// Header: cookie, channel, uin, warning level and sender TLVs; the sender TLVs are read
		// only to reach the message TLVs.
		packet.readLong(); // cookie
		int channel = packet.readWord();
		String uin = readUin(packet);
		packet.skip(2); // warning level
		new ICQProtocolTlvList().readFromByteBuffer(packet, packet.readWord()); // sender info
		ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
		tlvs.readFromByteBuffer(packet);

		// Channel 1 is plain text in TLV 2, channel 2 a rendezvous in TLV 5; any other channel is
		// dropped.
		if ( channel == 1 ) {
			ICQProtocolTlv messageTlv = tlvs.getTlv(0x0002);
			if ( messageTlv != null ) {
				ByteBuffer fragments = messageTlv.getData();
				String text = readMessageText(fragments);
				fragments.recycle();
				// A message with no text fragment yields null and is dropped; the time given is
				// the local receive time, not a time from the packet.
				if ( text != null ) {
					mIcqProfile.handleTextMessageReceived(uin, text, System.currentTimeMillis());
				}
			}
		}
		else if ( channel == 2 ) {
			ICQProtocolTlv rendezvousTlv = tlvs.getTlv(0x0005);
			if ( rendezvousTlv != null ) {
				ByteBuffer rendezvousData = rendezvousTlv.getData();
				handleRendezvous(uin, rendezvousData);
				rendezvousData.recycle();
			}
		}
	}

	private static String readMessageText(ByteBuffer fragments) throws IOException {
		String text = null;
		// Each fragment header needs 4 bytes; text fragments shorter than 4 are skipped like other
		// fragments, and several text fragments are joined in order.
		while ( fragments.getBytesCountAvailableToRead() >= 4 ) {
			int fragmentId = fragments.readByte();
			fragments.readByte(); // fragment version
			int fragmentLength = fragments.readWord();
			if ( fragmentId == 0x01 && fragmentLength >= 4 ) {
				int charset = fragments.readWord();
				fragments.readWord(); // charset subset
				byte[] textBytes = new byte[fragmentLength - 4];
				fragments.read(textBytes);
				String part;
				// Charset 2 is read as UTF-16BE, 3 as windows-1251, and any other value as
				// ISO-8859-1.
				if ( charset == 0x0002 ) {
					part = new String(textBytes, UTF_16BE);
				}
				else if ( charset == 0x0003 ) {
					part = new String(textBytes, CP1251);
				}
				else {
					part = new String(textBytes, Charset.forName("ISO-8859-1"));
				}
				text = text == null ? part : text.concat(part);
			}
			else {
				fragments.skip(fragmentLength);
			}
		}
		return text;
	}

	public void sendTypingNotificationStart(ICQContact icqContact) {
		sendTypingNotification(icqContact, 2);
	}

	public void sendTypingNotificationEnd(ICQContact icqContact) {
		sendTypingNotification(icqContact, 0);
	}

	/**
	 * The type word is 2 for typing started and 0 for stopped; the cookie is zero, and nothing is
	 * sent before STATE_READY.
	 */
	private void sendTypingNotification(ICQContact icqContact, int type) {
		if ( isConnectedToServer() ) {
			ByteBuffer data = new ByteBuffer();
			data.writeLong(0); // cookie
			data.writeWord(1); // channel
			writeUin(data, icqContact.getImContactId());
			data.writeWord(type);
			sendSnac(mBosSocketConnection, SNAC_ICBM_TYPING_NOTIFICATION, getNextRequestId(), data);
		}
	}

	private void handleIcbmTypingNotification(ByteBuffer packet) throws IOException {
		packet.readLong(); // cookie
		packet.readWord(); // channel
		String uin = readUin(packet);
		int type = packet.readWord();
		// Notifications are always parsed but passed on only when the service setting accepts
		// them.
		if ( mImService.getTypingNotificationAcceptSettings() ) {
			mIcqProfile.handleIncomingTypingNotification(uin, type);
		}
	}

	/**
	 * Rendezvous: x-status and file transfer
	 */

	private void handleRendezvous(String uin, ByteBuffer rendezvousData) throws IOException {
		// Rendezvous block: type word, cookie, 16-byte capability, then TLVs.
		int type = rendezvousData.readWord();
		long cookie = rendezvousData.readLong();
		byte[] capability = new byte[16];
		rendezvousData.read(capability);
		ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
		tlvs.readFromByteBuffer(rendezvousData);

		// The capability decides the handling: file transfer takes every type, while server relay
		// is answered only for requests whose xtraz XML mentions AwayStat, with this account's
		// x-status.
		if ( Util.isByteArraysEquals(capability, getCapability(R.string.icq_protocol_cap_file_transfer)) ) {
			handleFileTransferRendezvous(uin, type, cookie, tlvs);
		}
		else if ( type == RENDEZVOUS_REQUEST && Util.isByteArraysEquals(capability, getCapability(R.string.icq_protocol_cap_server_relay)) ) {
			// TLV 0x2711 holds extension data laid out as createXtrazExtensionData writes it.
			ICQProtocolTlv extensionTlv = tlvs.getTlv(0x2711);
			if ( extensionTlv != null ) {
				ByteBuffer extensionData = extensionTlv.getData();
				String xml = readXtrazXml(extensionData);
				extensionData.recycle();
				if ( xml != null && xml.indexOf("AwayStat") >= 0 ) {
					sendXtrazResponse(uin, cookie);
				}
			}
		}
	}

	/**
	 * Asks the contact for its x-status title and text; the answer is posted to the chat.
	 */
	public void sendXRequestA(String uin) {
		if ( !isConnectedToServer() ) {
			return;
		}
		ICQContact icqContact = mIcqProfile.getIcqContact(uin);
		// Contacts unknown here, or whose isXtraz() is null, are not asked.
		if ( icqContact == null || icqContact.isXtraz() == null ) {
			return;
		}
		icqContact.handleXtrazToChat();

		// The XML inside QUERY and NOTIFY is escaped as &lt; and &gt; entities, and senderId is
		// this account's uin.
		String xml = new StringBuffer()
				.append("<N><QUERY>&lt;Q&gt;&lt;PluginID&gt;srvMng&lt;/PluginID&gt;&lt;/Q&gt;</QUERY>")
				.append("<NOTIFY>&lt;srv&gt;&lt;id&gt;cAwaySrv&lt;/id&gt;&lt;req&gt;&lt;id&gt;AwayStat&lt;/id&gt;")
				.append("&lt;trans&gt;1&lt;/trans&gt;&lt;senderId&gt;").append(mIcqProfile.getImProfileId())
				.append("&lt;/senderId&gt;&lt;/req&gt;&lt;/srv&gt;</NOTIFY></N>").toString();

		ByteBuffer tlvs = new ByteBuffer();
		// TLV 0x0A with word 1 and an empty TLV 0x0F precede the extension TLV; a new cookie is
		// made for each request.
		writeTlvWord(tlvs, 0x000A, 1);
		writeTlv(tlvs, 0x000F, (byte[])null);
		writeTlv(tlvs, 0x2711, createXtrazExtensionData(xml));
		sendRendezvous(uin, RENDEZVOUS_REQUEST, createCookie(), R.string.icq_protocol_cap_server_relay, tlvs);
	}

	private void sendXtrazResponse(String uin, long cookie) {
		// The reply carries this account's x-status index, title and text inside the escaped XML
		// and is sent under the request's cookie.
		String xml = new StringBuffer()
				.append("<NR><RES>&lt;ret event='OnRemoteNotification'&gt;&lt;srv&gt;&lt;id&gt;cAwaySrv&lt;/id&gt;")
				.append("&lt;val srv_id='cAwaySrv'&gt;&lt;Root&gt;&lt;CASXtraSetAwayMessage&gt;&lt;/CASXtraSetAwayMessage&gt;")
				.append("&lt;uin&gt;").append(mIcqProfile.getImProfileId()).append("&lt;/uin&gt;")
				.append("&lt;index&gt;").append(mIcqProfile.getXStatus()).append("&lt;/index&gt;")
				.append("&lt;title&gt;").append(mIcqProfile.getXtrazTitleB()).append("&lt;/title&gt;")
				.append("&lt;desc&gt;").append(mIcqProfile.getXtrazMessageB()).append("&lt;/desc&gt;")
				.append("&lt;/Root&gt;&lt;/val&gt;&lt;/srv&gt;&lt;/ret&gt;</RES></NR>").toString();

		ByteBuffer data = new ByteBuffer();
		data.writeLong(cookie);
		data.writeWord(2); // channel
		writeUin(data, uin);
		// Client response layout: cookie, channel 2, uin, reason word 3, then the extension data
		// with no TLV around it, which is what handleIcbmClientResponse reads back.
		data.writeWord(3); // reason: channel-specific data
		ByteBuffer extensionData = createXtrazExtensionData(xml);
		data.writeByteBuffer(extensionData);
		extensionData.recycle();
		sendSnac(mBosSocketConnection, SNAC_ICBM_CLIENT_RESPONSE, getNextRequestId(), data);
	}

	private void handleIcbmClientResponse(ByteBuffer packet) throws IOException {
		packet.readLong(); // cookie
		int channel = packet.readWord();
		String uin = readUin(packet);
		int reason = packet.readWord();
		// Only channel 2 with reason 3 carries xtraz data; other client responses are ignored.
		if ( channel == 2 && reason == 3 ) {
			String xml = readXtrazXml(packet);
			ICQContact icqContact = mIcqProfile.getIcqContact(uin);
			if ( xml != null && icqContact != null ) {
				// kept escaped: the contact cuts title and desc out of the escaped text
				icqContact.setXtrazMessage(xml);
				mImService.handleContactStatusImageTemporaryChanged(icqContact);
			}
		}
	}

	/**
	 * Extension data of a plugin message (type 0x1A) carrying the xtraz script XML.
	 * Its words and dwords are little-endian.
	 */
	private ByteBuffer createXtrazExtensionData(String xml) {
		// A request id is taken as the sequence and written in both headers.
		int seq = getNextRequestId();
		ByteBuffer data = new ByteBuffer();
		// The first header length 0x1B is 27, the bytes after it: 2 version, 16 plugin, 2 zero, 4
		// capability flags, 1 zero, 2 sequence; the second length 0x0E is 14: 2 sequence and 12
		// zeroes.
		writeWordLE(data, 0x001B);
		writeWordLE(data, 0x0009); // protocol version
		data.writeZeroes(16);       // plugin
		writeWordLE(data, 0);
		data.writeUL(3);            // client capabilities flags
		data.writeByte(0);
		writeWordLE(data, seq);

		writeWordLE(data, 0x000E);
		writeWordLE(data, seq);
		data.writeZeroes(12);

		// Message type, flags, status and priority, then a message text of length 1 holding one
		// zero byte.
		data.writeByte(XTRAZ_MESSAGE_TYPE_PLUGIN);
		data.writeByte(0);          // flags
		writeWordLE(data, 0);       // status
		writeWordLE(data, 1);       // priority
		writeWordLE(data, 1);       // empty message
		data.writeByte(0);

		// Plugin block length: 16 GUID, 2 function, 4 name length, the 42-character name and 15
		// trailing bytes (the dword and 11 zeroes), 79 in all.
		writeWordLE(data, 16 + 2 + 4 + XTRAZ_PLUGIN_NAME.length() + 15);
		data.write(Util.hexStringToBytesArray(XTRAZ_PLUGIN_GUID));
		writeWordLE(data, 0x0008);  // function: script notify
		data.writeUL(XTRAZ_PLUGIN_NAME.length());
		data.writeStringAscii(XTRAZ_PLUGIN_NAME);
		data.writeDWord(0x00000100);
		data.writeZeroes(11);

		byte[] xmlBytes = xml.getBytes(UTF_8);
		// The XML length is written twice: once plus 4, covering the inner length field, and once
		// for the text alone.
		data.writeUL(xmlBytes.length + 4);
		data.writeUL(xmlBytes.length);
		data.write(xmlBytes);
		return data;
	}

	/**
	 * The XML of a plugin message, null for any other message type.
	 */
	private static String readXtrazXml(ByteBuffer data) throws IOException {
		// Each skip uses the length word read just before it, so header sizes are not fixed here;
		// the text length follows the type byte and 5 bytes of flags, status and priority.
		data.skip(readWordLE(data)); // header
		data.skip(readWordLE(data)); // second header
		int messageType = data.readByte();
		data.skip(5); // flags, status, priority
		data.skip(readWordLE(data)); // message text
		// The type is checked only after the text is skipped, so a non-plugin message is read to
		// the same point before null is returned.
		if ( messageType != XTRAZ_MESSAGE_TYPE_PLUGIN ) {
			return null;
		}
		data.skip(readWordLE(data)); // plugin guid, function and name
		// The outer length is read and not used; the inner one gives the UTF-8 XML length.
		data.readUL(); // length of the rest
		return data.readStringUTF8(data.readUL());
	}

	private void sendRendezvous(String uin, int type, long cookie, int capabilityStringId, ByteBuffer rendezvousTlvs) {
		// The same cookie is written in the rendezvous block and in the ICBM header; the TLV
		// buffer passed in is consumed and recycled.
		ByteBuffer rendezvousData = new ByteBuffer();
		rendezvousData.writeWord(type);
		rendezvousData.writeLong(cookie);
		rendezvousData.write(getCapability(capabilityStringId));
		if ( rendezvousTlvs != null ) {
			rendezvousData.writeByteBuffer(rendezvousTlvs);
			rendezvousTlvs.recycle();
		}

		ByteBuffer data = new ByteBuffer();
		data.writeLong(cookie);
		data.writeWord(2); // channel
		writeUin(data, uin);
		// The rendezvous block goes in TLV 5 on channel 2, where handleIcbmMessage looks for it.
		writeTlv(data, 0x0005, rendezvousData);
		sendSnac(mBosSocketConnection, SNAC_ICBM_SEND_MESSAGE, getNextRequestId(), data);
	}

	/**
	 * Files
	 */

	private void handleFileTransferRendezvous(String uin, int type, long cookie, ICQProtocolTlvList tlvs) throws IOException {
		// Local copies keep the objects seen at entry while the fields may be cleared below.
		ICQFileSenderProtocol fileSenderProtocol = mFileSenderProtocol;
		ICQFileReceiverProtocol fileReceiverProtocol = mFileReceiverProtocol;

		switch ( type ) {
			case RENDEZVOUS_REQUEST: {
				ICQProtocolTlv ipTlv = tlvs.getTlv(0x0002);
				ICQProtocolTlv portTlv = tlvs.getTlv(0x0005);
				String ip = ipTlv != null ? ipAddressToString(readTlvBytes(ipTlv)) : null;
				int port = portTlv != null ? readTlvWord(portTlv) : 0;

				// A request carrying the cookie of the running send is not a new offer; it is used
				// only when it has an address.
				if ( fileSenderProtocol != null && fileSenderProtocol.getICBMCookie() == cookie ) {
					// the receiver registered at a proxy itself and sends its address back
					if ( ip != null ) {
						fileSenderProtocol.turnOnSymbianClientWorkaround();
						fileSenderProtocol.symbianClientWorkaroundHandleNewARSAddressReceived(ip, port);
					}
					break;
				}

				ICQContact icqContact = mIcqProfile.getIcqContact(uin);
				ICQProtocolTlv fileInfoTlv = tlvs.getTlv(0x2711);
				// An offer from someone not in the contact list, or without file info, is ignored.
				if ( icqContact == null || fileInfoTlv == null ) {
					break;
				}
				// A receiver that finished successfully is cancelled and replaced by the new
				// offer; in any other state the old transfer stays and the offer is dropped.
				if ( fileReceiverProtocol != null ) {
					if ( fileReceiverProtocol.getState() != ICQFileReceiverProtocol.STATE_COMPLETED_SUCCESS ) {
						break; // busy with another transfer
					}
					fileReceiverProtocol.cancelFileTransfer();
				}
				ICQProtocolTlv seqTlv = tlvs.getTlv(0x000A);
				// The sequence defaults to 1 when TLV 0x0A is absent.
				int seq = seqTlv != null ? readTlvWord(seqTlv) : 1;

				ByteBuffer fileInfo = fileInfoTlv.getData();
				// File info: kind word, file count, total size dword and a zero-terminated UTF-8
				// name, the layout handleFileTransferSendARSIpAddressReceived writes.
				fileInfo.readWord(); // 1 single file, 2 several
				int filesCount = fileInfo.readWord();
				int filesSize = fileInfo.readDWord();
				String filename = fileInfo.readStringUTF8(fileInfo.getZeroTermnatedStringLength());
				fileInfo.recycle();

				// More than one file sets the multiple-files flag of the receiver.
				mFileReceiverProtocol = new ICQFileReceiverProtocol(mIcqProfile, this, icqContact, mImService,
						cookie, seq, ip, port, filesCount > 1, filesCount, filesSize, filename);
				mIcqProfile.handleFileTransferPrpposalReceived(mFileReceiverProtocol);
				break;
			}
			case RENDEZVOUS_CANCEL: {
				// A cancel is matched by cookie against both the sending and the receiving
				// transfer; each match notifies the profile, cancels the object and clears its
				// field.
				if ( fileSenderProtocol != null && fileSenderProtocol.getICBMCookie() == cookie ) {
					mIcqProfile.handleFileTransferSendDeclineReceived(fileSenderProtocol);
					fileSenderProtocol.cancellFileTransfer();
					mFileSenderProtocol = null;
				}
				if ( fileReceiverProtocol != null && fileReceiverProtocol.getICMBCookie() == cookie ) {
					mIcqProfile.handleFileTransferRecvCanceledByPeer(fileReceiverProtocol);
					fileReceiverProtocol.cancelFileTransfer();
					mFileReceiverProtocol = null;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	public void startSendFiles(ICQContact icqContact, File[] files) {
		// The send starts at once; the offer to the contact goes out later from
		// handleFileTransferSendARSIpAddressReceived.
		mFileSenderProtocol = new ICQFileSenderProtocol(mIcqProfile, this, icqContact, mImService, files);
		mFileSenderProtocol.startSendFiles();
	}

	public void cancelCurrentFileTransfer() {
		if ( mFileSenderProtocol != null ) {
			mFileSenderProtocol.cancellFileTransfer();
			// The peer is told only while the session is ready; the local transfer is cancelled
			// and dropped in either case.
			if ( isConnectedToServer() ) {
				sendRendezvous(mFileSenderProtocol.getIcqContactId(), RENDEZVOUS_CANCEL, mFileSenderProtocol.getICBMCookie(),
						R.string.icq_protocol_cap_file_transfer, null);
			}
			mFileSenderProtocol = null;
		}
	}

	public ICQFileSenderProtocol getCurrentFileSenderProtocol() {
		return mFileSenderProtocol;
	}

	public ICQFileReceiverProtocol getCurrentFileReceiverProtocol() {
		return mFileReceiverProtocol;
	}

	/**
	 * The answer does not matter here: the finished receiver is cancelled and dropped.
	 */
	public void FileTransferReceiveOpenReceivedFilesYes() {
		if ( mFileReceiverProtocol != null ) {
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

	/**
	 * Declining an offer and cancelling a running receive both end here.
	 */
	public void handleFileTransferReceiveUserDeclined() {
		if ( mFileReceiverProtocol != null ) {
			// The cancel goes out under the offer's cookie only while ready; the receiver is
			// dropped in either case.
			if ( isConnectedToServer() ) {
				sendRendezvous(mFileReceiverProtocol.getIcqContactId(), RENDEZVOUS_CANCEL, mFileReceiverProtocol.getICMBCookie(),
						R.string.icq_protocol_cap_file_transfer, null);
			}
			mFileReceiverProtocol.cancelFileTransfer();
			mFileReceiverProtocol = null;
		}
	}

	public void handleStartSendingFiles(ICQFileSenderProtocol fileSenderProtocol) {
		mIcqProfile.handleStartSendingFiles(fileSenderProtocol);
	}

	/**
	 * The sender got its proxy session: offer the files to the contact through that proxy.
	 */
	public void handleFileTransferSendARSIpAddressReceived(long cookie, int seq, String uin, byte[] ip,
			int port, int filesCount, int filesSize, String filename) {
		if ( !isConnectedToServer() ) {
			return;
		}
		ByteBuffer fileInfo = new ByteBuffer();
		// Kind word 2 for several files, 1 for one; a null file name is sent as empty, still
		// zero-terminated.
		fileInfo.writeWord(filesCount > 1 ? 2 : 1);
		fileInfo.writeWord(filesCount);
		fileInfo.writeDWord(filesSize);
		fileInfo.write((filename != null ? filename : "").getBytes(UTF_8));
		fileInfo.writeByte(0);

		// The proxy TLVs come first, then the file info in TLV 0x2711 and the charset name in TLV
		// 0x2712.
		ByteBuffer tlvs = createProxyAddressTlvs(seq, ip, port);
		writeTlv(tlvs, 0x2711, fileInfo);
		writeTlv(tlvs, 0x2712, "utf-8".getBytes(UTF_8));
		sendRendezvous(uin, RENDEZVOUS_REQUEST, cookie, R.string.icq_protocol_cap_file_transfer, tlvs);
	}

	/**
	 * The receiver registered at a proxy itself (the offer had no proxy address): tell the sender.
	 */
	public void handleFileTransferReceiveARSIpAddressReceived(long cookie, int seq, String uin, byte[] ip, int port) {
		// The sender side receives this as a REQUEST with its own cookie and treats it as the
		// receiver's proxy address.
		if ( isConnectedToServer() ) {
			sendRendezvous(uin, RENDEZVOUS_REQUEST, cookie, R.string.icq_protocol_cap_file_transfer,
					createProxyAddressTlvs(seq, ip, port));
		}
	}

	public void handleFileTransferReceiveSessionCreated(long cookie, ICQContact icqContact) {
		// The accept goes out under the offer's cookie, with no TLVs.
		if ( isConnectedToServer() ) {
			sendRendezvous(icqContact.getImContactId(), RENDEZVOUS_ACCEPT, cookie, R.string.icq_protocol_cap_file_transfer, null);
		}
	}

	private static ByteBuffer createProxyAddressTlvs(int seq, byte[] ip, int port) {
		// Each IP byte is also sent inverted, 0x0A becoming 0xF5, and the port as its complement:
		// 5190 (0x1446) gives 0xEBB9.
		byte[] ipInverted = new byte[ip.length];
		for ( int i = 0; i < ip.length; i++ ) {
			ipInverted[i] = (byte)~ip[i];
		}
		ByteBuffer tlvs = new ByteBuffer();
		writeTlvWord(tlvs, 0x000A, seq);
		writeTlv(tlvs, 0x0002, ip);
		writeTlv(tlvs, 0x0016, ipInverted);
		writeTlvWord(tlvs, 0x0005, port);
		writeTlvWord(tlvs, 0x0017, ~port & 0xFFFF);
		writeTlv(tlvs, 0x0010, (byte[])null); // through a proxy
		return tlvs;
	}

	public void handleFileSenderProtocolProgressUpdate(ICQFileSenderProtocol fileSenderProtocol, int progress) {
		mIcqProfile.handleFileSenderProtocolProgressUpdate(fileSenderProtocol, progress);
	}

	/**
	 * The sender is kept, as the receiver is: the chat reads it for progress notices still queued.
	 */
	public void handleFileSenderProtocolCompletedSuccess(ICQFileSenderProtocol fileSenderProtocol) {
		mIcqProfile.handleFileSenderProtocolCompletedSuccess(fileSenderProtocol);
	}

	public void handleFileTransferRecvStarted(ICQFileReceiverProtocol fileReceiverProtocol) {
		mIcqProfile.handleFileTransferRecvStarted(fileReceiverProtocol);
	}

	public void handleFileReceiverProtocolProgressUpdate(ICQFileReceiverProtocol fileReceiverProtocol, int progress) {
		mIcqProfile.handleFileReceiverProtocolHandleProgressUpdate(fileReceiverProtocol, progress);
	}

	/**
	 * The receiver is kept: the chat shows its completed state until the user answers whether to
	 * open the files.
	 */
	public void handleFileTransferReceiveCompetedSuccess(ICQFileReceiverProtocol fileReceiverProtocol) {
		mIcqProfile.handleFileTransferReceiveCompetedSuccess(fileReceiverProtocol);
	}

	/**
	 * Contact info (meta family 0x15)
	 */

	public void contactInfoRequest(String uin, String nickname, ICQGroup icqGroup, String authorizationText) {
		// The uin must be a decimal number in int range; otherwise parseInt throws to the caller.
		int targetUin = Integer.parseInt(uin);
		if ( !isConnectedToServer() ) {
			return;
		}
		int reqId = getNextRequestId();
		// The context keeps nickname, group and authorization text for the add that follows, and
		// the basic and more-info replies fill it under this request id.
		mRequestContextManager.put(new ICQRequestContextFullContactInfo(reqId, uin, mIcqProfile, nickname, icqGroup, authorizationText));
		ByteBuffer data = new ByteBuffer();
		// The target uin is the request data after subtype META_FULL_INFO_REQUEST, so the meta
		// length is 8 + 2 + 4 = 14.
		data.writeUL(targetUin);
		sendMetaRequest(reqId, META_INFO_REQUEST, META_FULL_INFO_REQUEST, data);
	}

	public void requestNickNameForTempContact(ICQContact tempContact) {
		if ( !isConnectedToServer() ) {
			return;
		}
		int targetUin;
		try {
			// A temporary contact whose id is not numeric is skipped without a request.
			targetUin = Integer.parseInt(tempContact.getImContactId());
		} catch (NumberFormatException e) {
			return;
		}
		int reqId = getNextRequestId();
		mRequestContextManager.put(new ICQRequestContextNicknameForTempContact(reqId, tempContact));
		ByteBuffer data = new ByteBuffer();
		data.writeUL(targetUin);
		sendMetaRequest(reqId, META_INFO_REQUEST, META_SHORT_INFO_REQUEST, data);
	}

	/**
	 * The request id doubles as the meta sequence number, so the reply is paired by it.
	 */
	private void sendMetaRequest(int reqId, int type, int subtype, ByteBuffer requestData) {
		// The length word counts the bytes after itself: uin 4, type 2, sequence 2, then the
		// optional subtype word and the request data.
		int requestDataLength = requestData != null ? requestData.getBytesCountAvailableToRead() : 0;
		ByteBuffer meta = new ByteBuffer();
		writeWordLE(meta, 8 + (subtype >= 0 ? 2 : 0) + requestDataLength);
		meta.writeUL(getOwnUin());
		writeWordLE(meta, type);
		writeWordLE(meta, reqId);
		if ( subtype >= 0 ) {
			writeWordLE(meta, subtype);
		}
		if ( requestData != null ) {
			meta.writeByteBuffer(requestData);
			requestData.recycle();
		}
		ByteBuffer data = new ByteBuffer();
		writeTlv(data, 0x0001, meta);
		sendSnac(mBosSocketConnection, SNAC_META_REQUEST, reqId, data);
	}

	private void handleMetaResponse(ByteBuffer packet) throws IOException {
		ICQProtocolTlvList tlvs = new ICQProtocolTlvList();
		tlvs.readFromByteBuffer(packet);
		ICQProtocolTlv metaTlv = tlvs.getTlv(0x0001);
		if ( metaTlv == null ) {
			return;
		}
		ByteBuffer meta = metaTlv.getData();
		// finally recycles the meta buffer even when a parse throws.
		try {
			// Meta header: LE length, own uin, type and sequence; the sequence is the request id
			// given to sendMetaRequest.
			readWordLE(meta); // data length
			meta.readUL();    // own uin
			int type = readWordLE(meta);
			int seq = readWordLE(meta);
			switch ( type ) {
				case META_OFFLINE_MESSAGE: {
					handleMetaOfflineMessage(meta);
					break;
				}
				case META_OFFLINE_MESSAGES_END: {
					// After the last offline message, a META_OFFLINE_MESSAGES_DELETE request with
					// no subtype and no stored context is sent.
					mRequestContextManager.get(seq, ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_REQUEST_OFFLINE_MESSAGES);
					sendMetaRequest(getNextRequestId(), META_OFFLINE_MESSAGES_DELETE, -1, null);
					break;
				}
				case META_INFO_REPLY: {
					handleMetaInfoReply(seq, meta);
					break;
				}
				default: {
					break;
				}
			}
		} finally {
			meta.recycle();
		}
	}

	/**
	 * {LE uin, LE year, month, day, hour, minute (UTC), type, flags, LE length, UTF-8 text}. A
	 * message without the flags byte is read too.
	 */
	private void handleMetaOfflineMessage(ByteBuffer meta) throws IOException {
		// The sender uin is read as an unsigned 32-bit value, so a dword with its top bit set
		// still gives a positive number.
		String uin = String.valueOf(meta.readUL() & 0xFFFFFFFFL);
		int year = readWordLE(meta);
		int month = meta.readByte();
		int day = meta.readByte();
		int hour = meta.readByte();
		int minute = meta.readByte();
		int rest = meta.getBytesCountAvailableToRead();
		// With 10 bytes left whose third and fourth are 0x06 0x00, 4 + 6 = 10 means type, flags,
		// length word and text, and two bytes are skipped; otherwise only the type byte is.
		if ( rest >= 4 && 4 + (meta.checkByte(2) | (meta.checkByte(3) << 8)) == rest ) {
			meta.skip(2); // type, flags
		}
		else {
			meta.skip(1); // type
		}
		String text = stripZeroTerminator(meta.readStringUTF8(readWordLE(meta)));

		// The date fields are taken as UTC; Calendar months start at 0, hence month - 1, and
		// seconds are zero.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		// On a device at UTC+3, getTimezoneOffset() is -180, so -300 minutes, -18,000,000 ms, are
		// added to the UTC time.
		calendar.set(year, month - 1, day, hour, minute, 0);
		// handleTextMessageReceivedA moves the time back by (timezone offset - 120) min: move it ahead first
		mIcqProfile.handleTextMessageReceivedA(uin, text, calendar.getTimeInMillis() + (new Date().getTimezoneOffset() - 120) * 60 * 1000L);
	}

	private void handleMetaInfoReply(int seq, ByteBuffer meta) throws IOException {
		// Subtype and result byte come first; any result other than META_SUCCESS ends the request.
		int subtype = readWordLE(meta);
		int success = meta.readByte();
		// Replies with no context under their sequence are ignored.
		ICQRequestContext requestContext = mRequestContextManager.get(seq, false);
		if ( requestContext == null ) {
			return;
		}
		if ( success != META_SUCCESS ) {
			mRequestContextManager.get(seq);
			return;
		}
		switch ( subtype ) {
			case META_BASIC_INFO_REPLY: {
				// Basic info only fills the context; the more-info reply that follows completes it
				// and hands it to the profile.
				if ( requestContext.getType() == ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_FULL_USER_INFO ) {
					String nickname = readMetaString(meta);
					String firstname = readMetaString(meta);
					String lastname = readMetaString(meta);
					String email = readMetaString(meta);
					// More than 5 bytes left means the long form with address fields is present;
					// shorter replies go straight to the auth byte.
					if ( meta.getBytesCountAvailableToRead() > 5 ) {
						// city, state, phone, fax, address, cellular, zip, then country and gmt
						for ( int i = 0; i < 7; i++ ) {
							readMetaString(meta);
						}
						meta.skip(3);
					}
					// auth byte: 0 means that authorization is required
					boolean authorizationRequired = meta.getBytesCountAvailableToRead() > 0 && meta.readByte() == 0;
					((ICQRequestContextFullContactInfo)requestContext).setBasicInfo(nickname, firstname, lastname, email, authorizationRequired);
				}
				break;
			}
			case META_MORE_INFO_REPLY: {
				if ( requestContext.getType() == ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_FULL_USER_INFO ) {
					mRequestContextManager.get(seq);
					// Age word, gender byte, homepage, then birthday year word, month byte and day
					// byte.
					int age = readWordLE(meta);
					int gender = meta.readByte();
					readMetaString(meta); // homepage
					int birthdayYear = readWordLE(meta);
					int birthdayMonth = meta.readByte();
					int birthdayDay = meta.readByte();
					ICQRequestContextFullContactInfo fullContactInfo = (ICQRequestContextFullContactInfo)requestContext;
					fullContactInfo.setMoreInfo(age, gender, birthdayYear, birthdayMonth, birthdayDay);
					mIcqProfile.handleMetaUserInfoReceived(fullContactInfo);
				}
				break;
			}
			case META_SHORT_INFO_REPLY: {
				if ( requestContext.getType() == ICQRequestContext.REQUEST_CONTEXT_TYPE_GET_NICKNAME_FOR_TEMP_CONTACT ) {
					mRequestContextManager.get(seq);
					String nickname = readMetaString(meta);
					// An empty short-info nickname leaves the contact's current name.
					if ( nickname.length() > 0 ) {
						((ICQRequestContextNicknameForTempContact)requestContext).getIcqContact().setNickname(nickname);
						mImService.handleContactListNeedToBeInvalidated();
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Contact list changes (SSI)
	 */

	public void handleAddContacFromRequest(ICQRequestContextFullContactInfo requestContext) {
		if ( !isConnectedToServer() ) {
			return;
		}
		String uin = requestContext.getUin();
		String nickname = requestContext.getClientNickname();
		// Nickname fallbacks: the one entered by the user, then the server's nickname, then the
		// uin itself.
		if ( nickname == null || nickname.length() == 0 ) {
			nickname = requestContext.getNickname();
		}
		if ( nickname == null || nickname.length() == 0 ) {
			nickname = uin;
		}
		boolean authorizationRequired = requestContext.getAuthorizationRequiredFlag();

		// The edit start opened here is closed in handleSSIEditAck, after the group update is
		// acknowledged or when the add fails.
		sendSSIEditStart();
		ICQGroup icqGroup = requestContext.getIcqGroupToAddTo();
		if ( icqGroup == null || icqGroup.getSSIGroupId() <= 0 ) {
			// groups 0 and -1 exist only here: a buddy needs a group on the server
			icqGroup = getServerGroupOther();
		}
		int itemId = mIcqProfile.createRandomSSIItemId();
		// The add's request id is stored with an add context, so its ack can continue with the
		// group update.
		int reqId = sendSSIItem(SNAC_SSI_ADD_ITEM, uin, icqGroup.getSSIGroupId(), itemId, SSI_ITEM_BUDDY,
				createBuddyTlvs(nickname, authorizationRequired));
		mRequestContextManager.put(new ICQRequestContextAddContact(reqId, uin, icqGroup, nickname, authorizationRequired, itemId));

		if ( authorizationRequired ) {
			// the add context keeps no text, so the request goes out now
			sendAuthorizationRequest(uin, requestContext.getAuthorizeSring());
		}
	}

	private ICQGroup getServerGroupOther() {
		// An existing group with this name and a positive id is reused; otherwise one group per
		// session is created on the server, with item id 0 and an empty member TLV.
		String groupName = mImService.getString(R.string.icq_protocol_group_name_other);
		Vector<IMGroup> imGroups = mIcqProfile.getImGroups();
		if ( imGroups != null ) {
			for ( int i = 0; i < imGroups.size(); i++ ) {
				ICQGroup icqGroup = (ICQGroup)imGroups.elementAt(i);
				if ( icqGroup.getSSIGroupId() > 0 && groupName.equals(icqGroup.getGroupName()) ) {
					return icqGroup;
				}
			}
		}
		if ( mIcqGroupOtherCreated == null ) {
			int groupId = mIcqProfile.createRandomSSIItemId();
			mIcqGroupOtherCreated = new ICQGroup(groupName, groupId, mIcqProfile);
			ByteBuffer tlvs = new ByteBuffer();
			writeTlv(tlvs, SSI_TLV_GROUP_MEMBERS, (byte[])null);
			// No context is stored for this add, so its ack finds none and is ignored.
			sendSSIItem(SNAC_SSI_ADD_ITEM, groupName, groupId, 0, SSI_ITEM_GROUP, tlvs);
		}
		return mIcqGroupOtherCreated;
	}

	public void sendDeleteContactRequest(ICQContact icqContact) {
		if ( !isConnectedToServer() ) {
			return;
		}
		sendSSIEditStart();
		// Delete, then rewrite the group's member list without this contact, all inside one edit
		// pair.
		int reqId = sendSSIItem(SNAC_SSI_DELETE_ITEM, icqContact.getImContactId(), icqContact.getSSIGroupId(),
				icqContact.getSSIItemId(), SSI_ITEM_BUDDY, null);
		mRequestContextManager.put(new ICQRequestContextDeleteContactRequest(reqId, icqContact));
		ICQGroup icqGroup = mIcqProfile.getGroupBySSIId(icqContact.getSSIGroupId());
		// Groups 0 and -1 exist only locally, so no group item is sent for them.
		if ( icqGroup != null && icqGroup.getSSIGroupId() > 0 ) {
			sendGroupUpdate(icqGroup, icqContact);
		}
		sendSSIEditEnd();
	}

	public void sendRenameContactRequest(ICQContact icqContact, String newName) {
		if ( !isConnectedToServer() ) {
			return;
		}
		// The rename rewrites the buddy item with the new nickname and keeps its
		// awaiting-authorization flag.
		int reqId = sendSSIItem(SNAC_SSI_UPDATE_ITEM, icqContact.getImContactId(), icqContact.getSSIGroupId(),
				icqContact.getSSIItemId(), SSI_ITEM_BUDDY, createBuddyTlvs(newName, icqContact.getNotAuthorized()));
		mRequestContextManager.put(new ICQRequestContextRenameContactRequest(reqId, icqContact, newName));
	}

	/**
	 * The group item lists the item ids of its buddies, without the one given to skip.
	 */
	private int sendGroupUpdate(ICQGroup icqGroup, ICQContact icqContactToSkip) {
		// Item ids are collected from the last contact to the first: ids 0x10, 0x20, 0x30 with
		// 0x20 skipped give the words 0x30, 0x10 and a TLV length of 4.
		ByteBuffer itemIds = new ByteBuffer();
		Vector<ICQContact> icqContacts = mIcqProfile.getIcqContactsByIcqGroup(icqGroup);
		for ( int i = icqContacts.size(); --i >= 0; ) {
			ICQContact icqContact = icqContacts.elementAt(i);
			if ( icqContact != icqContactToSkip ) {
				itemIds.writeWord(icqContact.getSSIItemId());
			}
		}
		ByteBuffer tlvs = new ByteBuffer();
		writeTlv(tlvs, SSI_TLV_GROUP_MEMBERS, itemIds);
		return sendSSIItem(SNAC_SSI_UPDATE_ITEM, icqGroup.getGroupName(), icqGroup.getSSIGroupId(), 0, SSI_ITEM_GROUP, tlvs);
	}

	private void handleSSIEditAck(int reqId, ByteBuffer packet) throws IOException {
		// A missing result word counts as 0, success.
		int result = packet.getBytesCountAvailableToRead() >= 2 ? packet.readWord() : 0;
		ICQRequestContext requestContext = mRequestContextManager.get(reqId);
		if ( requestContext == null ) {
			return;
		}
		switch ( requestContext.getType() ) {
			case ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_ADD_CONTACT_REQUEST: {
				ICQRequestContextAddContact addContext = (ICQRequestContextAddContact)requestContext;
				if ( result == 0 ) {
					mIcqProfile.handleAddingIcqContactSucceess(addContext);
					ICQGroup icqGroup = addContext.getIcqGroup();
					if ( mIcqProfile.getGroupBySSIId(icqGroup.getSSIGroupId()) == null ) {
						// a group made during this session is listed after the next roster load
						ICQContact icqContact = mIcqProfile.getIcqContact(addContext.getUin());
						icqContact.setIcqGroup(mIcqProfile.getGroupBySSIId(0));
					}
					// The group item is rewritten with all members, the new one included, and that
					// ack is paired through an update-group context.
					int updateReqId = sendGroupUpdate(icqGroup, null);
					mRequestContextManager.put(new ICQRequestContextUpdateGroupAddContact(updateReqId, addContext.getUin(),
							addContext.getNickname(), icqGroup, addContext.getAuthorizationRequired(), addContext.getItemId()));
				}
				else {
					// On failure the edit pair is closed here, since no group update follows.
					sendSSIEditEnd();
					mIcqProfile.handleErrorWhileAddingIcqContact(result);
				}
				break;
			}
			case ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_UPDATE_GROUP_ADD_USER: {
				// Closing the edit pair ends the add sequence begun in handleAddContacFromRequest.
				sendSSIEditEnd();
				mIcqProfile.handleUpdatingIcqGroupSuccess((ICQRequestContextUpdateGroupAddContact)requestContext);
				break;
			}
			// This ack belongs to the item delete; the group update sent after it has no context.
			case ICQRequestContext.REQUEST_CONTEXT_TYPE_DELETE_CONTACT_REQUEST: {
				ICQContact icqContact = ((ICQRequestContextDeleteContactRequest)requestContext).getIcqContact();
				if ( result == 0 ) {
					mIcqProfile.handeDeleteContactSuccess(icqContact);
				}
				else {
					mIcqProfile.handeDeleteContactError(icqContact);
				}
				break;
			}
			case ICQRequestContext.REQUEST_CONTEXT_TYPE_RENAME_CONTACT_REQUEST: {
				ICQRequestContextRenameContactRequest renameContext = (ICQRequestContextRenameContactRequest)requestContext;
				if ( result == 0 ) {
					mIcqProfile.handeRenameContactSuccess(renameContext.getIcqContact(), renameContext.getNewName());
				}
				else {
					mIcqProfile.handeRenameContactError(renameContext.getIcqContact(), renameContext.getNewName());
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	public void sendAddToVis(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_ADD_ITEM, icqContact, icqContact.getMatchedVisibilityId(), SSI_ITEM_VISIBLE);
	}

	public void sendAddToInvis(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_ADD_ITEM, icqContact, icqContact.getMatchedInvisibilityId(), SSI_ITEM_INVISIBLE);
	}

	public void sendAddToIgnore(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_ADD_ITEM, icqContact, icqContact.getMatchedIgnoreId(), SSI_ITEM_IGNORE);
	}

	public void sendDelFromVis(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_DELETE_ITEM, icqContact, icqContact.getMatchedVisibilityId(), SSI_ITEM_VISIBLE);
	}

	public void sendDelFromInvis(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_DELETE_ITEM, icqContact, icqContact.getMatchedInvisibilityId(), SSI_ITEM_INVISIBLE);
	}

	public void sendDelFromIgnore(ICQContact icqContact) {
		sendPrivacyListItem(SNAC_SSI_DELETE_ITEM, icqContact, icqContact.getMatchedIgnoreId(), SSI_ITEM_IGNORE);
	}

	/**
	 * Privacy items use the contact's uin as name, group 0, the matched item id and no TLVs,
	 * wrapped in an edit pair; nothing is sent before STATE_READY.
	 */
	private void sendPrivacyListItem(int snac, ICQContact icqContact, int itemId, int itemType) {
		if ( isConnectedToServer() ) {
			sendSSIEditStart();
			sendSSIItem(snac, icqContact.getImContactId(), 0, itemId, itemType, null);
			sendSSIEditEnd();
		}
	}

	/**
	 * Authorization
	 */

	public void handleSendingAuthorizationRequestMessage(ICQContact icqContact) {
		if ( isConnectedToServer() ) {
			sendAuthorizationRequest(icqContact.getImContactId(), null);
		}
	}

	private void sendAuthorizationRequest(String uin, String reason) {
		// Layout: uin, reason length word, UTF-8 reason, then a zero word; a null reason is sent
		// with length 0.
		byte[] reasonBytes = (reason != null ? reason : "").getBytes(UTF_8);
		ByteBuffer data = new ByteBuffer();
		writeUin(data, uin);
		data.writeWord(reasonBytes.length);
		data.write(reasonBytes);
		data.writeWord(0);
		sendSnac(mBosSocketConnection, SNAC_SSI_AUTH_REQUEST_SEND, getNextRequestId(), data);
	}

	public void sendAuthorizationGranted(ICQContact icqContact) {
		sendAuthorizationGranted(icqContact.getImContactId());
	}

	public void sendAuthorizationGranted(String uin) {
		if ( isConnectedToServer() ) {
			ByteBuffer data = new ByteBuffer();
			writeUin(data, uin);
			data.writeByte(1); // granted
			data.writeWord(0); // empty reason
			sendSnac(mBosSocketConnection, SNAC_SSI_AUTH_REPLY_SEND, getNextRequestId(), data);
		}
	}

	private void handleSSIAuthRequestReceived(ByteBuffer packet) throws IOException {
		String uin = readUin(packet);
		String reason = "";
		// The reason is optional: with fewer than 2 bytes left it stays empty.
		if ( packet.getBytesCountAvailableToRead() >= 2 ) {
			reason = packet.readStringUTF8(packet.readWord());
		}
		mIcqProfile.handleAuthorizationRequest(uin, reason);
	}

	private void handleSSIAuthReplyReceived(ByteBuffer packet) throws IOException {
		String uin = readUin(packet);
		int flag = packet.readByte();
		mIcqProfile.handleServerSSIAuthenticationReply(uin, flag);

		ICQContact icqContact = mIcqProfile.getIcqContact(uin);
		// Only a grant (flag 1) for a listed, non-temporary contact rewrites its buddy item, using
		// its display name as nickname.
		if ( flag == 1 && icqContact != null && !icqContact.isTemporary() ) {
			// the item no longer waits for authorization
			sendSSIItem(SNAC_SSI_UPDATE_ITEM, uin, icqContact.getSSIGroupId(), icqContact.getSSIItemId(), SSI_ITEM_BUDDY,
					createBuddyTlvs(icqContact.getImContactName(), false));
		}
	}

	/**
	 * C1 probe: not part of OSCAR, nothing triggers it on this side.
	 */

	public void requestC1PorbeSettings() {
		mImService.setAppGlobalSettingsIcqLastC1ProbeSettingsRequest(System.currentTimeMillis());
	}

	public void handleMrimMpopSessionC1ProbeResponse(byte[] data) {
	}

	/**
	 * Create ICQ packets
	 */

	private int getNextRequestId() {
		// Ids run from 1 to 0x8000: after 0x8000 the mask gives 0, so the next id is 1, and 0 is
		// never returned.
		mRequestId = (mRequestId & 0x7FFF) + 1;
		return mRequestId;
	}

	private static long createCookie() {
		// The high 32 bits are random and the low 32 bits are the current time in milliseconds.
		return ((long)Util.getRandomInt() << 32) | (System.currentTimeMillis() & 0xFFFFFFFFL);
	}

	private int getOwnUin() {
		try {
			// A non-numeric profile id yields 0, which is then written into meta headers.
			return Integer.parseInt(mIcqProfile.getImProfileId());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void sendFlap(ICQSocketConnection socketConnection, int channel, ByteBuffer flapData) {
		int dataSize = flapData != null ? flapData.getBytesCountAvailableToRead() : 0;
		// The 6-byte header is '*', channel, sequence and payload length; an empty keep-alive is 6
		// bytes with length 0.
		ByteBuffer buffer = new ByteBuffer(6 + dataSize);
		buffer.writeByte('*');
		buffer.writeByte(channel);
		buffer.writeWord(mFlapSeq);
		buffer.writeWord(dataSize);
		// The sequence wraps from 0x7FFF back to 0 and is shared by every channel of the current
		// socket.
		mFlapSeq = (mFlapSeq + 1) & 0x7FFF;
		if ( flapData != null ) {
			// The payload is appended and its buffer recycled; the built packet is recycled after
			// it is sent.
			buffer.writeByteBuffer(flapData);
			flapData.recycle();
		}
		buffer.sendDataToSocketAndRecycle(socketConnection);
	}

	private void sendSnac(ICQSocketConnection socketConnection, int snac, int reqId, ByteBuffer snacData) {
		ByteBuffer buffer = new ByteBuffer();
		// SNAC header: family word, subtype word, flags word 0 and the request id dword, 10 bytes
		// before the data.
		buffer.writeWord(snac >> 8);
		buffer.writeWord(snac & 0xFF);
		buffer.writeWord(0); // flags
		buffer.writeDWord(reqId);
		if ( snacData != null ) {
			buffer.writeByteBuffer(snacData);
			snacData.recycle();
		}
		sendFlap(socketConnection, FLAP_CHANNEL_SNAC_DATA, buffer);
	}

	private void sendSSIEditStart() {
		sendSnac(mBosSocketConnection, SNAC_SSI_EDIT_START, getNextRequestId(), null);
	}

	private void sendSSIEditEnd() {
		sendSnac(mBosSocketConnection, SNAC_SSI_EDIT_END, getNextRequestId(), null);
	}

	/**
	 * One SSI item: UTF-8 name with a word length, group id, item id, type and the TLVs with a
	 * word length. Returns the request id that the server's 13,0E ack carries.
	 */
	private int sendSSIItem(int snac, String name, int groupId, int itemId, int itemType, ByteBuffer itemTlvs) {
		// The name Friends gives length word 7 and seven bytes; with no TLVs the data length word
		// is 0.
		byte[] nameBytes = name.getBytes(UTF_8);
		ByteBuffer data = new ByteBuffer();
		data.writeWord(nameBytes.length);
		data.write(nameBytes);
		data.writeWord(groupId);
		data.writeWord(itemId);
		data.writeWord(itemType);
		if ( itemTlvs != null ) {
			data.writeWord(itemTlvs.getBytesCountAvailableToRead());
			data.writeByteBuffer(itemTlvs);
			itemTlvs.recycle();
		}
		else {
			data.writeWord(0);
		}
		int reqId = getNextRequestId();
		sendSnac(mBosSocketConnection, snac, reqId, data);
		return reqId;
	}

	private static ByteBuffer createBuddyTlvs(String nickname, boolean awaitingAuthorization) {
		ByteBuffer tlvs = new ByteBuffer();
		// The nickname TLV is always written, even when empty; the awaiting-authorization TLV is
		// an empty marker.
		writeTlv(tlvs, SSI_TLV_NICKNAME, nickname.getBytes(UTF_8));
		if ( awaitingAuthorization ) {
			writeTlv(tlvs, SSI_TLV_AWAITING_AUTH, (byte[])null);
		}
		return tlvs;
	}

	private static void writeTlv(ByteBuffer buffer, int type, byte[] value) {
		buffer.writeWord(type);
		// A null value gives a TLV of length 0 with no data, used for flag TLVs.
		buffer.writeWord(value != null ? value.length : 0);
		if ( value != null ) {
			buffer.write(value);
		}
	}

	private static void writeTlv(ByteBuffer buffer, int type, ByteBuffer value) {
		buffer.writeWord(type);
		// The value buffer is consumed and recycled, so each buffer can be written only once.
		buffer.writeWord(value.getBytesCountAvailableToRead());
		buffer.writeByteBuffer(value);
		value.recycle();
	}

	private static void writeTlvWord(ByteBuffer buffer, int type, int value) {
		buffer.writeWord(type);
		buffer.writeWord(2);
		buffer.writeWord(value);
	}

	private static void writeTlvDWord(ByteBuffer buffer, int type, int value) {
		buffer.writeWord(type);
		buffer.writeWord(4);
		buffer.writeDWord(value);
	}

	private static byte[] readTlvBytes(ICQProtocolTlv tlv) throws IOException {
		ByteBuffer data = tlv.getData();
		// Reads exactly getLength() bytes from the TLV's data.
		byte[] bytes = new byte[tlv.getLength()];
		data.read(bytes);
		data.recycle();
		return bytes;
	}

	private static String readTlvString(ICQProtocolTlv tlv) throws IOException {
		return new String(readTlvBytes(tlv), UTF_8);
	}

	private static int readTlvWord(ICQProtocolTlv tlv) throws IOException {
		ByteBuffer data = tlv.getData();
		int value = data.readWord();
		data.recycle();
		return value;
	}

	private static int readTlvDWord(ICQProtocolTlv tlv) throws IOException {
		ByteBuffer data = tlv.getData();
		int value = data.readDWord();
		data.recycle();
		return value;
	}

	private static void writeUin(ByteBuffer buffer, String uin) {
		// The length byte holds the character count: 123456789 is written as 9 followed by nine
		// ASCII digits.
		buffer.writeByte(uin.length());
		buffer.writeStringAscii(uin);
	}

	private static String readUin(ByteBuffer buffer) throws IOException {
		return buffer.readStringAscii(buffer.readByte());
	}

	private static void writeWordLE(ByteBuffer buffer, int value) {
		buffer.writeByte(value & 0xFF);
		buffer.writeByte((value >> 8) & 0xFF);
	}

	private static int readWordLE(ByteBuffer buffer) throws IOException {
		// Low byte first: the bytes 0x1B 0x00 read as 0x001B.
		int low = buffer.readByte();
		return low | (buffer.readByte() << 8);
	}

	/**
	 * Meta strings: LE length with the zero terminator, then the text.
	 */
	private static String readMetaString(ByteBuffer buffer) throws IOException {
		// With fewer than 2 bytes left the string is empty instead of reading past the end.
		if ( buffer.getBytesCountAvailableToRead() < 2 ) {
			return "";
		}
		return stripZeroTerminator(buffer.readStringUTF8(readWordLE(buffer)));
	}

	private static String stripZeroTerminator(String text) {
		// Cuts at the first zero character: Bob followed by a zero becomes Bob.
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	private static String ipAddressToString(byte[] ip) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < ip.length; i++ ) {
			if ( i > 0 ) {
				sb.append('.');
			}
			// & 0xFF prints bytes above 127 as 128..255 instead of negative numbers.
			sb.append(ip[i] & 0xFF);
		}
		return sb.toString();
	}
}
