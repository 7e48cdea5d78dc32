/*
 * Runs the sending side of a file transfer to one contact through a relay proxy. The constructor
 * sets up the progress counters, and startSendFiles starts a background checksum pass; its
 * callback opens a proxy socket whose events reach mIcqProxyConnectionHandler. Proxy replies first
 * carry the relay address, which is passed to the protocol object, then a ready signal that sends
 * the first file header. The receiver's OFT packets then start, resume or finish each file in
 * order of mCurrentFileSending. mState records the step reached, and getICBMCookie gives the
 * single cookie written into every proxy and OFT packet built here.
 */
package ru.alverex.instantmessanger.icq.filetransfer;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.instantmessanger.icq.ICQContact;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.ICQProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileTransferHandler;
import ru.alverex.networking.ICQProxySocketConnection;
import ru.alverex.util.ByteBuffer;
import ru.alverex.util.Util;

/**
 * FileSender reports back through the FileTransferHandler methods: bytes written arrive in
 * handleFileSendingProgressUpdate and the end of a file arrives in handleAFileTransferDone.
 */
public class ICQFileSenderProtocol implements FileTransferHandler {
	private static final String TAG = ".icq.filetransfer.FileSenderProtocol";

	public static final int STATE_COMPLETED_SUCCESS = 100;
	public static final int STATE_COMPLETED_CANCELED = 110;
	
	/**
	 * Values grow by 10, so the normal path runs from 10 to 90 in order. The completion states are
	 * 100 and 110 and the workaround states are 120 and 130, so no two states share a value.
	 */
	public static final int STATE_NOT_INITIALIZED = 10;
	public static final int STATE_INITIALIZED = STATE_NOT_INITIALIZED + 10;
	public static final int STATE_CALCULATING_CHECKSUMS = STATE_INITIALIZED + 10;
	public static final int STATE_CONNECTING_TO_ARS = STATE_CALCULATING_CHECKSUMS + 10;
	public static final int STATE_WAIT_FOR_THE_ARS_IP_ADDRESS = STATE_CONNECTING_TO_ARS + 10;
	public static final int STATE_WAIT_FOR_RECEIVER_PROXY_CONNECTION = STATE_WAIT_FOR_THE_ARS_IP_ADDRESS + 10;
	public static final int STATE_WAIT_FOR_RECEIVER_IS_READY_TO_RECEIVE_THE_FILE = STATE_WAIT_FOR_RECEIVER_PROXY_CONNECTION + 10;
	public static final int STATE_SENDNG_FILE = STATE_WAIT_FOR_RECEIVER_IS_READY_TO_RECEIVE_THE_FILE + 10;
	public static final int STATE_CALCULATING_PARTIAL_CHECKSUMS = STATE_SENDNG_FILE + 10;
	public static final int STATE_SYMBIAN_WORKAROUND_CONNECTING_TO_NEW_ARS = 120;
	public static final int STATE_SYMBIAN_WORKAROUND_WAITING_FOR_PROXY_READY = STATE_SYMBIAN_WORKAROUND_CONNECTING_TO_NEW_ARS + 10;
	
	
	private ICQProfile mIcqProfile;
	private ICQProtocol mIcqProtocol;
	private ICQContact mIcqContact;
	private IMService mImService;
	
	private File[] mFilesToSend;
	/**
	 * Starts as zeros, one slot per file, and is replaced in handleFilesChecksumsCalculated before
	 * that method opens the proxy connection that leads to the first header.
	 */
	private long[] mFilesChecksums;

	private int mState = STATE_NOT_INITIALIZED;
	
	private ICQProxySocketConnection mIcqProxySocketConnection;

	/**
	 * Zero means no cookie has been chosen yet; getICBMCookie fills it in lazily.
	 */
	private long mCurrentRendezvousCookie;
	private int mCurrentFileTransferSendProposalSequenceNum;

	/**
	 * Byte totals for the whole batch; mSendingProgress holds a percentage from 0 to 100 derived
	 * from the two.
	 */
	private int mFilesSizeToSend;
	private int mFilesDataAlreadySent;
	private int mSendingProgress;

	private int mFilesCountSent;
	private int mFilesCountToSend;
	/**
	 * Starts at the file count and drops by one per footer; each header sends it as the number of
	 * files still to come.
	 */
	private int mFilesCountRest;

	/**
	 * Index into mFilesToSend of the file in progress; only handleReceiverFileFooter advances it,
	 * and it equals the file count once the last file is done.
	 */
	private int mCurrentFileSending;
	private String mCurrentSendingFileName;

	private FileSender mFileSender;
	
	private boolean mSymbianClientWorkaround;
	
	private String mRendezvousIp;
	private int mRendezvousPort;
	
	/**
	 * Set by handleOftFileWantToResume and read both when comparing the local partial checksum and
	 * when building the resume header.
	 */
	private long mLastPartialChecksumReceived;
	private long mLastPartialSizeReceived;

	/**
	 * filesToSend must not be null, because its length is read straight away; the checksum array
	 * is sized to match it.
	 */
	public ICQFileSenderProtocol(ICQProfile icqProfile, ICQProtocol icqProtocol, ICQContact icqContact, IMService service, File[] filesToSend) {
		this.mIcqProfile = icqProfile;
		this.mIcqProtocol = icqProtocol;
		this.mIcqContact = icqContact;
		this.mImService = service;
		this.mFilesToSend = filesToSend;

		this.mFilesCountToSend = filesToSend.length;
		this.mFilesChecksums = new long[filesToSend.length];

		initializeProgress();
		setState(STATE_INITIALIZED);
	}


	/**
	 * Dispatches the proxy connection's events. For packet messages the buffer is taken out of
	 * msg.obj and recycled after handling, even when the handler throws an IOException that is
	 * swallowed.
	 */
	private final Handler mIcqProxyConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ICQProxySocketConnection.MESSAGE_PROXY_CONNECTED: // connected
					handleIcqProxyConnectionConnected();
					break;
				case ICQProxySocketConnection.MESSAGE_PROXY_CONNECTION_FAILED: // connection failed
					handleIcqProxyConnectionFailed();
					break;
				case ICQProxySocketConnection.MESSAGE_PROXY_PACKET_RECEIVED: // proxy packet received
					ByteBuffer dataReceivedBuffer = (ByteBuffer) msg.obj;
					// Clears the reference so the message no longer points at a buffer that is
					// about to be recycled.
					msg.obj = null;
					try {
						handleIcqProxyConnectionPacketReceived(dataReceivedBuffer);
					} catch (IOException ignored) {
					}
					dataReceivedBuffer.recycle();
					break;
				case ICQProxySocketConnection.MESSAGE_OFT_PACKET_RECEIVED: // OFT packet received
					dataReceivedBuffer = (ByteBuffer) msg.obj;
					msg.obj = null;
					try {
						handleIcqProxyConnectionOftPacketReceived(dataReceivedBuffer);
					} catch (IOException ignored) {
					}
					dataReceivedBuffer.recycle();
					break;
			}
		}
	};
	
	/**
	 * The layout is a 4-byte magic, a skipped word, the message type word and the 8-byte cookie. A
	 * cookie from another session goes to the failure handler and nothing else is read.
	 */
	protected void handleIcqProxyConnectionOftPacketReceived(ByteBuffer dataReceivedBuffer) throws IOException {
		dataReceivedBuffer.skip(4);//magic OFT2
		dataReceivedBuffer.readWord();
		int oftMessageType = dataReceivedBuffer.readWord();
		
		long rendezvousCookie = dataReceivedBuffer.readLong();
		if (rendezvousCookie != getICBMCookie()) {
			handleIcqFileTransferSendFailed();
			return;
		}
		
		// After the final footer the index equals the file count, so late packets stop here
		// instead of indexing past the array.
		if (mCurrentFileSending < 0 || mCurrentFileSending >= mFilesToSend.length) {
			return;
		}
		
		if (oftMessageType == 0x0202) {
			handleReceiverFileOkToSend();
		} else if (oftMessageType == 0x0204) {
			// Bit 0x04 of the byte after 84 skipped bytes marks success; for example 0x05 counts
			// as success and 0x01 does not. Either way the footer handler moves on to the next
			// file.
			dataReceivedBuffer.skip(84);
			int oftMessageFinalCode = dataReceivedBuffer.readByte();
			handleReceiverFileFooter((oftMessageFinalCode & 0x04) != 0);
		} else if (oftMessageType == 0x0205) {
			dataReceivedBuffer.skip(44);
			int oftMessageSize = dataReceivedBuffer.readDWord();
			int oftMessageChecksum = dataReceivedBuffer.readDWord();
			// The mask turns the signed int into its unsigned 32-bit value; for example -1 becomes
			// 4294967295, so it can be compared with the long checksums used in
			// handleFilePartialChecksumsCalculated.
			handleOftFileWantToResume(oftMessageSize, oftMessageChecksum & 0xFFFFFFFFL);
		} else if (oftMessageType == 0x0207) {
			handleFileOkToResume();
		}
	}
	
	/**
	 * Sends the proxy handshake when the socket connects. The workaround branch writes 0x0004 and
	 * the stored rendezvous port, and the normal branch writes 0x0002 without a port. Both are
	 * prefixed with a length word.
	 */
	protected void handleIcqProxyConnectionConnected() {
		if (mState == STATE_SYMBIAN_WORKAROUND_CONNECTING_TO_NEW_ARS) {
			ByteBuffer packetToSend = new ByteBuffer();
			packetToSend.writeWord(0x044A);
			packetToSend.writeWord(0x0004);
			packetToSend.writeDWord(0); // unknown DWord
			packetToSend.writeWord(0);
			
			String myProfileId = mIcqProfile.getImProfileId();
			// The profile id is written as a one-byte length followed by its ASCII characters.
			packetToSend.writeByte(myProfileId.length());
			packetToSend.writeStringAscii(myProfileId);
			packetToSend.writeWord(mRendezvousPort); // rendezvous port
			packetToSend.writeLong(getICBMCookie());
			packetToSend.writeWord(0x0001);
			
			packetToSend.writeWord(0x0010); // length
			packetToSend.write(Util.hexStringToBytesArray(mImService.getString(R.string.icq_protocol_cap_file_transfer))); // Capability GUID			            
			
			// The outer buffer writes the body's byte count first and then copies the body, so the
			// length word counts the body only and not itself.
			ByteBuffer packetCalculatingSize = new ByteBuffer();
			packetCalculatingSize.writeWord(packetToSend.getBytesCountAvailableToRead());
			packetCalculatingSize.writeByteBuffer(packetToSend);
			packetToSend.recycle();
			
			packetCalculatingSize.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
			// This state makes the ready reply in handleIcqProxyConnectionPacketReceived report
			// the session to the protocol before the first header is sent.
			setState(STATE_SYMBIAN_WORKAROUND_WAITING_FOR_PROXY_READY);
		} else {
			ByteBuffer packetToSend = new ByteBuffer();
			packetToSend.writeWord(0x044A);
			packetToSend.writeWord(0x0002);
			packetToSend.writeDWord(0); // unknown DWord
			packetToSend.writeWord(0);
			
			String myProfileId = mIcqProfile.getImProfileId();
			packetToSend.writeByte(myProfileId.length());
			packetToSend.writeStringAscii(myProfileId);
			packetToSend.writeLong(getICBMCookie());
			packetToSend.writeWord(0x0001);
			packetToSend.writeWord(0x0010); // length
			packetToSend.write(Util.hexStringToBytesArray(mImService.getString(R.string.icq_protocol_cap_file_transfer))); // Capability GUID
	
			ByteBuffer packetCalculatingSize = new ByteBuffer();
			packetCalculatingSize.writeWord(packetToSend.getBytesCountAvailableToRead());
			packetCalculatingSize.writeByteBuffer(packetToSend);
			packetToSend.recycle();
			
			packetCalculatingSize.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
			// The next proxy reply is expected to be type 0x0003, carrying the relay address.
			setState(STATE_WAIT_FOR_THE_ARS_IP_ADDRESS);
		}
		
	}
	
	protected void handleIcqProxyConnectionFailed() {
	}
	
	/**
	 * Each proxy packet starts with a length word, a word, the type word, a dword and a word. Type
	 * 0x0003 carries the relay port and address, type 0x0005 means the relay is ready, and any
	 * other type goes to the failure handler.
	 */
	protected void handleIcqProxyConnectionPacketReceived(ByteBuffer dataReceivedBuffer) throws IOException {
		// Proxy update packet
		dataReceivedBuffer.readWord(); // packetSize
		dataReceivedBuffer.readWord();
		int messageType = dataReceivedBuffer.readWord();
		dataReceivedBuffer.readDWord();
		dataReceivedBuffer.readWord();
		
		if (messageType == 0x0003) {
			// Proxy ars address
			int arsPort = dataReceivedBuffer.readWord();
			// The port comes before the four address bytes. The raw bytes are passed on together
			// with a dotted string built from them.
			byte[] arsIpBytes = new byte[4];
			for (int i = 0; i < 4; i++) {
				arsIpBytes[i] = (byte) dataReceivedBuffer.readByte();
			}
			String arsIp = new StringBuffer().append(arsIpBytes[0]).append('.').append(arsIpBytes[1]).append('.').append(arsIpBytes[2]).append('.').append(arsIpBytes[3]).append('.').toString();
			handleIcqFileTransferSendARSIpAddressReceived(arsIpBytes, arsIp, arsPort);
		} else if (messageType == 0x0005) {
			if (mState == STATE_SYMBIAN_WORKAROUND_WAITING_FOR_PROXY_READY) {
				// Only the workaround path tells the protocol that the session exists; in the
				// normal path the protocol already learned about it from the relay address.
				mIcqProtocol.handleFileTransferReceiveSessionCreated(getICBMCookie(), mIcqContact);
			}
			// mCurrentFileSending is 0 at this point after initializeProgress, so the first file's
			// header goes out. The receiver's reply is handled as an OFT packet.
			sendCurrentFileToSend();
			setState(STATE_WAIT_FOR_RECEIVER_IS_READY_TO_RECEIVE_THE_FILE);
		} else {
			handleIcqFileTransferSendFailed();
		}
	}

	/**
	 * Stores the per-file checksums, drops any earlier proxy connection and connects a new one on
	 * port 5190. Its connected message then leads to handleIcqProxyConnectionConnected.
	 */
	public void handleFilesChecksumsCalculated(long[] filesChecksums) {
		this.mFilesChecksums = filesChecksums;
		if (this.mIcqProxySocketConnection != null) {
			this.mIcqProxySocketConnection.disconnect();
		}
		mIcqProxySocketConnection = new ICQProxySocketConnection(mIcqProxyConnectionHandler, mImService);
		this.mIcqProxySocketConnection.connect("ars.icq.com", 5190, false);
		
		setState(STATE_CONNECTING_TO_ARS);
	}


	
	private void handleIcqFileTransferSendARSIpAddressReceived(byte[] arsIpBytes, String arsIp, int arsPort) {
		// The file name is passed only when exactly one file is sent; otherwise null is passed
		// along with the file count and total size.
		mIcqProtocol.handleFileTransferSendARSIpAddressReceived(
			getICBMCookie(),
			getFileTransferSendProposalSequnceNum(), 
			mIcqContact.getImContactId(), 
			arsIpBytes, 
			arsPort, 
			this.mFilesCountToSend, 
			this.mFilesSizeToSend, 
			mFilesCountToSend ==1?mFilesToSend[0].getName():null);
		setState(STATE_WAIT_FOR_RECEIVER_PROXY_CONNECTION);
	}
	
	private void handleIcqFileTransferSendFailed() {
	}

	/**
	 * Pre-increment, so the first call returns 1 and the next returns 2; invalidateICBMCookie
	 * resets the counter to 0.
	 */
	private int getFileTransferSendProposalSequnceNum() {
		return ++mCurrentFileTransferSendProposalSequenceNum;
	}

	/**
	 * Builds a header of "OFT2", the word 0x0100 and a body padded to 250 bytes. The fixed fields
	 * before the name come to 186 bytes, counting the 13-byte magic, so the name room is (250 -
	 * 186) / 2 = 32 characters, and longer names are cut to that length.
	 */
	private ByteBuffer createFileTransferSendOFTFileToSend( int filesCount, int filesToSend, int filesSize, int fileSize, long fileChecksum, String fileName) {
		ByteBuffer proxyRelayInitiatePacket = new ByteBuffer();
		ByteBuffer oftPacket = new ByteBuffer();
		
		oftPacket.writeWord(0x0101);
		oftPacket.writeLong(getICBMCookie());
		oftPacket.writeWord(0x0000);
		oftPacket.writeWord(0x0000);
		oftPacket.writeWord(filesCount);		//files count to receive
		oftPacket.writeWord(filesToSend);		//files count rest to receive
		oftPacket.writeWord(1);
		oftPacket.writeWord(1);
		oftPacket.writeDWord(filesSize); // filesSize
		oftPacket.writeDWord(fileSize); // size
		oftPacket.writeDWord(0);
		oftPacket.writeDWord((int)fileChecksum); // checksum
		oftPacket.writeWord(0xFFFF);
		oftPacket.writeWord(0);
		oftPacket.writeDWord(0);
		oftPacket.writeDWord(0);
		oftPacket.writeWord(0xFFFF);
		oftPacket.writeWord(0);

		oftPacket.writeDWord(0);
		oftPacket.writeWord(0xFFFF);
		oftPacket.writeWord(0x0000);		
		oftPacket.writeStringAscii("Cool FileXfer"); // oftMagic

		oftPacket.writeZeroes(19);
		oftPacket.writeByte(0x00);
		oftPacket.writeByte(0x00);
		oftPacket.writeByte(0x00);
		
		oftPacket.writeZeroes(69);

		oftPacket.writeZeroes(16);
		oftPacket.writeWord(0x0002);
		oftPacket.writeWord(0);
		int maxNameChars = (250 - oftPacket.getBytesCountAvailableToRead()) / 2;
		oftPacket.writeStringUnicode(fileName.length() > maxNameChars ? fileName.substring(0, maxNameChars) : fileName);
		oftPacket.writeZeroes(250 - oftPacket.getBytesCountAvailableToRead());
		
		proxyRelayInitiatePacket.writeByte('O');
		proxyRelayInitiatePacket.writeByte('F');
		proxyRelayInitiatePacket.writeByte('T');
		proxyRelayInitiatePacket.writeByte('2');
		proxyRelayInitiatePacket.writeWord(0x0100);
		proxyRelayInitiatePacket.writeByteBuffer(oftPacket);
		oftPacket.recycle();
		
		return proxyRelayInitiatePacket;
	}
	
	/**
	 * Same layout as the plain header, but it starts with 0x0106 and sets the resume fields.
	 */
	private ByteBuffer createFileTransferSendOFTFileToResume(int filesCount, int filesToSend, int filesSize, int fileSize, long fileChecksum, String fileName, boolean resume) {
		ByteBuffer proxyRelayInitiatePacket = new ByteBuffer();
		ByteBuffer oftPacket = new ByteBuffer();
		
		oftPacket.writeWord(0x0106);
		oftPacket.writeLong(getICBMCookie());
		oftPacket.writeWord(0x0000);
		oftPacket.writeWord(0x0000);
		oftPacket.writeWord(filesCount);		//files count to receive
		oftPacket.writeWord(filesToSend);		//files count rest to receive
		oftPacket.writeWord(1);
		oftPacket.writeWord(1);
		oftPacket.writeDWord(filesSize); // filesSize
		oftPacket.writeDWord(fileSize); // size
		oftPacket.writeDWord(0);
		oftPacket.writeDWord((int)fileChecksum); // checksum
		oftPacket.writeWord(0xFFFF);
		oftPacket.writeWord(0);
		oftPacket.writeDWord(0);
		oftPacket.writeDWord(0);
		oftPacket.writeWord(0xFFFF);
		oftPacket.writeWord(0);
		
		// partial size and checksum the receiver reported
		if (resume) {
			oftPacket.writeDWord((int)mLastPartialSizeReceived);
			oftPacket.writeDWord((int)mLastPartialChecksumReceived);
		} else {
			oftPacket.writeDWord(0);
			oftPacket.writeWord(0xFFFF);
			oftPacket.writeWord(0);
		}
		
		oftPacket.writeStringAscii("Cool FileXfer");
				
		oftPacket.writeZeroes(19);
		oftPacket.writeByte(0x00);
		oftPacket.writeByte(0x00);
		oftPacket.writeByte(0x00);
		
		oftPacket.writeZeroes(69);
		oftPacket.writeZeroes(16);
		oftPacket.writeWord(0x0002);
		oftPacket.writeWord(0);
		int maxNameChars = (250 - oftPacket.getBytesCountAvailableToRead()) / 2;
		oftPacket.writeStringUnicode(fileName.length() > maxNameChars ? fileName.substring(0, maxNameChars) : fileName);
		oftPacket.writeZeroes(250 - oftPacket.getBytesCountAvailableToRead());
		
		proxyRelayInitiatePacket.writeByte('O');
		proxyRelayInitiatePacket.writeByte('F');
		proxyRelayInitiatePacket.writeByte('T');
		proxyRelayInitiatePacket.writeByte('2');
		proxyRelayInitiatePacket.writeWord(0x0100);
		proxyRelayInitiatePacket.writeByteBuffer(oftPacket);
		oftPacket.recycle(); 
		
		return proxyRelayInitiatePacket;
	}


	/**
	 * The cookie is the current time in milliseconds at the first call, and every later call
	 * returns the same value until invalidateICBMCookie zeroes it.
	 */
	public long getICBMCookie() {
		if (mCurrentRendezvousCookie == 0) {
			mCurrentRendezvousCookie = System.currentTimeMillis();
		}
		
		return mCurrentRendezvousCookie;
	}

	/**
	 * Stops any running FileSender, closes and drops the proxy connection, and marks the transfer
	 * as canceled.
	 */
	public void cancellFileTransfer() {
		if(mFileSender !=null){
			mFileSender.cancel();
		}
		mFileSender = null;
		
		if (this.mIcqProxySocketConnection != null) {
			this.mIcqProxySocketConnection.disconnect();
			mIcqProxySocketConnection = null;
		}
		setState(STATE_COMPLETED_CANCELED);
	}

	/**
	 * Prefers the name reported by the active FileSender and falls back to the name from the last
	 * header sent.
	 */
	public CharSequence getCurrentSeningFileName() {
		String name = null;
		if(mFileSender!=null){
			name = mFileSender.getFileName();
		}
		return name == null?mCurrentSendingFileName:name;
	}
	
	public int getFilesCountSent() {
		return this.mFilesCountSent;
	}

	public int getFilesCountToSend() {
		return this.mFilesCountToSend;
	}

	public int getFilesSendingProgress() {
		return this.mSendingProgress;
	}

	/**
	 * Returns 0 for a null file list.
	 */
	public int getFilesSize() {
		int filesSize = 0;
		if (mFilesToSend != null) {
			for (int i = 0; i < mFilesToSend.length; i++) {
				filesSize += mFilesToSend[i].length();
			}
		}
		return filesSize;
	}

	public ICQContact getIcqContact() {
		return this.mIcqContact;
	}

	public String getIcqContactId() {
		return mIcqContact.getImContactId();
	}

	public ICQProfile getIcqProfile() {
		return mIcqProfile;
	}

	public String getIcqProfileId() {
		return this.mIcqProfile.getImProfileId();
	}

	public CharSequence getMrimContactNickname() {
		return mIcqContact.getImContactName();
	}

	public int getState() {
		return this.mState;
	}

	@Override
	public void handleAFileTransferDone(int resultCode) {
		// Only in workaround mode does the end of a data send finish the whole transfer at once,
		// without waiting for a footer. Otherwise completion comes through
		// handleReceiverFileFooter.
		if (mSymbianClientWorkaround) {
			mFileSender = null;
			
			if (this.mIcqProxySocketConnection!=null) {
				this.mIcqProxySocketConnection.disconnect();
				mIcqProxySocketConnection = null;
			}
			mIcqProtocol.handleFileSenderProtocolCompletedSuccess(this);
			setState(STATE_COMPLETED_SUCCESS);
		}
	}

	/**
	 * If the local checksum of the first part of the file equals the one the receiver reported,
	 * the resume header carries the receiver's size and checksum; otherwise those fields are
	 * written as zeros.
	 */
	public void handleFilePartialChecksumsCalculated(long checksum) {
		sendFileToResume(mLastPartialChecksumReceived == checksum);
	}

	@Override
	public void handleFileSendingProgressUpdate(int result) {
		// The counter is added to on every call. The percentage is worked out in long, so the
		// multiply by 100 cannot overflow int; for example 3,000,000 of 4,000,000 bytes gives 75.
		// While nothing has been sent, the previous percentage is reported.
		mFilesDataAlreadySent+=result;
		if(mFilesDataAlreadySent!=0){
			mSendingProgress = (int) ((long) mFilesDataAlreadySent*100/mFilesSizeToSend);
		}
		mIcqProtocol.handleFileSenderProtocolProgressUpdate(this, mSendingProgress);
	}


	
	/**
	 * Resets every counter and the file index; it does nothing for a null list.
	 */
	public void initializeProgress() {
		if (mFilesToSend != null) {
			mFilesSizeToSend = getFilesSize();
			mFilesDataAlreadySent = 0;
			mSendingProgress = 0;
			mFilesCountSent = 0;
			mFilesCountToSend = mFilesToSend.length;
			mFilesCountRest = mFilesCountToSend;
			mCurrentFileSending = 0;
		}
	}

	/**
	 * Checksums are computed off the handler thread. The state is set and the protocol told right
	 * after the calculator is started.
	 */
	public void startSendFiles() {
		
		FilesChecksumBackgroundCalculator filesChacklumBackgroundCalculator = new FilesChecksumBackgroundCalculator(this);
		filesChacklumBackgroundCalculator.execute(new File[][] { mFilesToSend });
		setState(STATE_CALCULATING_CHECKSUMS);
		
		mIcqProtocol.handleStartSendingFiles(this);
	}
	
	/**
	 * Replaces the proxy connection with one to the new relay address on port 5190. The given port
	 * is kept in mRendezvousPort and is written into the handshake, not used for the socket.
	 */
	public void symbianClientWorkaroundHandleNewARSAddressReceived(String arsIp, int arsPort) {
		mRendezvousIp = arsIp;
		mRendezvousPort = arsPort;

		if (this.mIcqProxySocketConnection != null) {
			this.mIcqProxySocketConnection.disconnect();
		}
		mIcqProxySocketConnection = new ICQProxySocketConnection(mIcqProxyConnectionHandler, mImService);
		this.mIcqProxySocketConnection.connect(arsIp, 5190, false);
		setState(STATE_SYMBIAN_WORKAROUND_CONNECTING_TO_NEW_ARS);
	}
	
	public void turnOnSymbianClientWorkaround() {
		mSymbianClientWorkaround = true;
	}

	/**
	 * Sends the header for the file at the current index and remembers its name for
	 * getCurrentSeningFileName.
	 */
	private void sendCurrentFileToSend() {
		File fileToSend = mFilesToSend[mCurrentFileSending];
		ByteBuffer packetToSend = createFileTransferSendOFTFileToSend(mFilesCountToSend, mFilesCountRest, mFilesSizeToSend, (int) fileToSend.length(), mFilesChecksums[mCurrentFileSending], fileToSend.getName());
		packetToSend.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
		mCurrentSendingFileName = fileToSend.getName();
	}

	private void sendFileToResume(boolean fileToResume) {
		File fileToSend = mFilesToSend[mCurrentFileSending];
		ByteBuffer packetToSend = createFileTransferSendOFTFileToResume(mFilesCountToSend, mFilesCountRest, mFilesSizeToSend, (int) fileToSend.length(), mFilesChecksums[mCurrentFileSending], fileToSend.getName(), fileToResume);
		packetToSend.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
		setState(STATE_WAIT_FOR_RECEIVER_IS_READY_TO_RECEIVE_THE_FILE);
	}

	/**
	 * The receiver accepted the header, so data starts at byte 0.
	 */
	private void handleReceiverFileOkToSend() {
		startSendingCurrentFileData(0);
		setState(STATE_SENDNG_FILE);
	}
	
	/**
	 * The bytes the receiver already holds count as progress first, then sending starts at that
	 * offset. For example, 1000 bytes already held adds 1000 to progress and sending begins at
	 * byte 1000.
	 */
	private void handleFileOkToResume() {
		handleFileSendingProgressUpdate((int)mLastPartialSizeReceived);
		startSendingCurrentFileData((int)mLastPartialSizeReceived);
		setState(STATE_SENDNG_FILE);
	}
	
	/**
	 * Sizes that are negative or not smaller than the file are ignored without a reply; for
	 * example a 500-byte file with 500 reported is ignored. Otherwise the receiver's values are
	 * stored and the first size bytes are checksummed in the background by a calculator given this
	 * object.
	 */
	private void handleOftFileWantToResume(int size, long checksum) {
		File fileToPartiallySend = mFilesToSend[mCurrentFileSending];
		if (size < 0 || size >= (int) fileToPartiallySend.length()) {
			return;
		}
		
		mLastPartialChecksumReceived = checksum;
		mLastPartialSizeReceived = size;
		
		{
			FilePartialChecksumBackgroundCalculator filePartialChecksumBackgroundCalculator = new FilePartialChecksumBackgroundCalculator(this);
			filePartialChecksumBackgroundCalculator.execute(new Object[][] {{fileToPartiallySend, new Long(size)}});
			setState(STATE_CALCULATING_PARTIAL_CHECKSUMS);
		}
	}


	/**
	 * Any earlier sender is canceled first, so that only one FileSender writes to the shared proxy
	 * connection.
	 */
	private void startSendingCurrentFileData(int sizeOffset) {
		if(mFileSender != null){
			mFileSender.cancelFileTransfer();
		}
		mFileSender = new FileSender(mFilesToSend[mCurrentFileSending], mIcqProxySocketConnection, this, mFilesToSend[mCurrentFileSending].getName());
		mFileSender.startSendingFile(sizeOffset);
	}

	private void handleReceiverFileFooter(boolean success) {
		if(success){
			// On success progress is brought up to the full length of the files through this one,
			// then the index advances. When the index reaches the file count, the whole transfer is
			// complete. Otherwise the next file header is sent.
			int expectedSent = 0;
			// Example: for files of 100 and 200 bytes, the second footer gives expectedSent = 300;
			// if 290 bytes were counted, the update adds 10 and progress reaches 100.
			for (int i = 0; i <= mCurrentFileSending; i++) {
				expectedSent += mFilesToSend[i].length();
			}
			handleFileSendingProgressUpdate(expectedSent - mFilesDataAlreadySent);
		}
		// These steps also run when the footer does not report success, so a failed file is
		// counted as sent and skipped.
		mCurrentFileSending++;
		mFilesCountSent++;
		mFilesCountRest--;
		if(mFileSender != null){
			mFileSender.cancelFileTransfer();
		}
		mFileSender = null;
		if (mCurrentFileSending == mFilesCountToSend) {
			handleFileSenderProtocolCompletedSuccess();
		} else {
			sendCurrentFileToSend();
			setState(STATE_WAIT_FOR_RECEIVER_IS_READY_TO_RECEIVE_THE_FILE);
		}
	}

	/**
	 * Drops the sender and the connection before telling the protocol, then records success.
	 */
	private void handleFileSenderProtocolCompletedSuccess() {
		this.mFileSender = null;
		if (this.mIcqProxySocketConnection != null) {
			this.mIcqProxySocketConnection.disconnect();
			mIcqProxySocketConnection = null;
		}
		mIcqProtocol.handleFileSenderProtocolCompletedSuccess(this);
		
		setState(STATE_COMPLETED_SUCCESS);
	}

	private void setState(int state) {
		this.mState = state;
	}

	/**
	 * After this, the next getICBMCookie call picks a new time-based cookie and sequence numbers
	 * start again at 1.
	 */
	private void invalidateICBMCookie() {
		mCurrentRendezvousCookie = 0;	
		mCurrentFileTransferSendProposalSequenceNum = 0;
	}

}
