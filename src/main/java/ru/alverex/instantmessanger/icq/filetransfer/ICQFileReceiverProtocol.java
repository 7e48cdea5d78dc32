/*
 * Drives the receiving side of an ICQ file transfer through a rendezvous proxy, tracking progress
 * in mState. startReceivingFiles either joins a proxy session whose address came with the
 * proposal, or first asks a proxy to create a session and reports the returned address to
 * ICQProtocol. mIcqProxyConnectionHandler routes connect events, length-prefixed proxy packets and
 * OFT packets back into this class. An OFT file proposal is answered with an acknowledgement,
 * after which a FileReceiver writes the file into mDirToSaveFiles and calls back with progress and
 * completion. Each finished file gets an OFT footer, and after the last one the connection is
 * closed 5 seconds later.
 */
package ru.alverex.instantmessanger.icq.filetransfer;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filetransfer.FileReceiver;
import ru.alverex.instantmessanger.icq.ICQContact;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.ICQProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverStorageHelper;
import ru.alverex.instantmessanger.mrim.filetransfer.FileTransferHandler;
import ru.alverex.networking.ICQProxySocketConnection;
import ru.alverex.util.ByteBuffer;
import ru.alverex.util.Util;

public class ICQFileReceiverProtocol implements FileTransferHandler {
	@SuppressWarnings("unused")
	private static final String TAG = "ICQFileReceiverProtocol";
	
	private ICQProtocol mIcqProtocol;

	private ICQProxySocketConnection mIcqProxySocketConnection;

	private int mCurrentSequenceNum;

	/**
	 * Identifies this transfer; it is written into every proxy command and OFT packet this class
	 * sends.
	 */
	private long mICMBCookie;

	/**
	 * Values of mState. The code compares them only by equality, so the numbers carry no order.
	 */
	public static final int STATE_INITIALIZED 									= 10;
	public static final int STATE_CONNECTING_TO_PROXY							= 20;
	public static final int STATE_WAITING_FOR_PROXY_READY						= 30;
	public static final int STATE_WAITING_FOR_FILE_TO_SEND						= 40;
	public static final int STATE_RECEIVING_FILE								= 50;
	public static final int STATE_COMPLETED_SUCCESS								= 70;
	public static final int STATE_WAITING_DIR_TO_SAVE_FILES						= 9;
	public static final int STATE_CONNECTING_TO_PROXY_TO_CREATE_SESSION 		= 80;
	public static final int STATE_CONNECTED_TO_PROXY_WAITING_SESSION_CREATED_ACK= 90;
	public static final int STATE_CONNECTED_TO_PROXY_WAITING_FOR_PROXY_READY    = 100;

	private int mState;

	private int mNumFiles;
	/**
	 * Total bytes of all files: the divisor for mReceivingProgress, and echoed in each OFT reply.
	 */
	private int mTotalFilesSize;

	private File mDirToSaveFiles;

	private String mRendezvousIp;
	private int mRendezvousPort;

	private String mFilename;

	private FileReceiver mFileReceiver;
	
	private String mCurrentReceivingFilename;

	/**
	 * Starts at the file count and drops by one per completed file; reaching 0 ends the transfer.
	 */
	private int mFilesLeftToReceive;

	private ICQProfile mIcqProfile;

	private ICQContact mIcqContact;

	private IMService mImService;

	/**
	 * Bytes received across all files, summed from progress callbacks.
	 */
	private int mFilesDataAlreadyReceived;

	private int mReceivingProgress;

	private boolean mIsDirectory;

	// Constructor for receiving a file.
	public ICQFileReceiverProtocol(final ICQProfile icqProfile,
			final ICQProtocol icqProtocol, final ICQContact icqContact,
			final IMService imService, final long icmbCookie,
			final int currentSequenceNum, final String rendezvousIp,
			int rendezvousPort, boolean isDir, int filesCount,
			int totalFilesSize, String filename) {
		this.mIcqProfile = icqProfile;
		this.mIcqProtocol = icqProtocol;
		this.mIcqContact = icqContact;
		this.mImService = imService;
		this.mICMBCookie = icmbCookie;
		this.mCurrentSequenceNum = currentSequenceNum;
		this.mRendezvousIp = rendezvousIp;
		this.mRendezvousPort = rendezvousPort;
		this.mIsDirectory = isDir;
		this.mNumFiles = filesCount;
		this.mTotalFilesSize = totalFilesSize;
		this.mFilename = filename;
		this.mFilesLeftToReceive = filesCount;
		// The transfer stays here until setDirFileToSaveFiles picks a directory and moves it to
		// STATE_INITIALIZED.
		setState(STATE_WAITING_DIR_TO_SAVE_FILES);
	}

	public void startReceivingFiles() {
		// With an address from the proposal, the existing proxy session is joined; without one, a
		// new session is requested first.
		if (this.mRendezvousIp != null) {
			startConnectingToProxy();
		} else {
			this.handleFileProposalReceivedWithoutProxyIp();
		}
		// ICQProtocol is told the transfer started once the connection attempt has begun, in
		// either branch.
		this.mIcqProtocol.handleFileTransferRecvStarted(this);
	}

	private void setState(int state) {
		mState = state;
	}
	
	private void startConnectingToProxy() {
		// Any earlier connection is closed so that only one socket feeds the shared handler.
		if (mIcqProxySocketConnection != null) 
			mIcqProxySocketConnection.disconnect();
		mIcqProxySocketConnection = new ICQProxySocketConnection(mIcqProxyConnectionHandler, mImService);
		mIcqProxySocketConnection.connect(this.mRendezvousIp, 5190, true);
		setState(STATE_CONNECTING_TO_PROXY);
	}

	public void handleFileProposalReceivedWithoutProxyIp() {
		// The state is set before connecting because the MESSAGE_PROXY_CONNECTED case reads it to
		// choose between the create and join commands.
		setState(STATE_CONNECTING_TO_PROXY_TO_CREATE_SESSION);
		if (mIcqProxySocketConnection != null) {
			mIcqProxySocketConnection.disconnect();
			mIcqProxySocketConnection = null;
		}
		mIcqProxySocketConnection = new ICQProxySocketConnection(mIcqProxyConnectionHandler, mImService);
		mIcqProxySocketConnection.connect("ars.icq.com", 5190, false);
	}

	private final Handler mIcqProxyConnectionHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ICQProxySocketConnection.MESSAGE_PROXY_PACKET_RECEIVED: { // proxy packet received
				ByteBuffer messageData = (ByteBuffer) msg.obj;
				// The buffer is detached from the message and recycled after handling, even when
				// parsing throws. An IOException just drops the packet.
				msg.obj = null;
				try {
					handleIcqProxyConnectionPacketReceived(messageData);
				} catch (IOException e) {// do nothing
				}
				messageData.recycle();
				break;
			}
			case ICQProxySocketConnection.MESSAGE_OFT_PACKET_RECEIVED: { // OFT packet received
				ByteBuffer messageData = (ByteBuffer) msg.obj;
				msg.obj = null;
				try {
					handleIcqProxyConnectionOftPacketReceived(messageData);
				} catch (IOException e) {// do nothing
				}
				messageData.recycle();
				break;
			}
			case ICQProxySocketConnection.MESSAGE_PROXY_CONNECTED: // connected to proxy
				// STATE_CONNECTING_TO_PROXY_TO_CREATE_SESSION selects the create-session command;
				// any other state sends the join command.
				if(mState == STATE_CONNECTING_TO_PROXY_TO_CREATE_SESSION)
					handleConnectedToProxyToCreateSession();
				else
					handleIcqProxyConnectionConnected();
				break;
			}
		}
	};
	
	protected void handleIcqProxyConnectionOftPacketReceived(ByteBuffer oftPacket) throws IOException {
		oftPacket.skip(4); // signature
		oftPacket.readWord(); // header length
		int type = oftPacket.readWord();
		oftPacket.readLong(); // ICBMCookie

		// Only type 0x0101, the file proposal, is acted on; other OFT types are read and ignored.
		if (type == 0x0101) {
			handleFileToSendReceived(oftPacket);
		}
	}

	private void handleFileToSendReceived(ByteBuffer oftPacket) throws IOException {
		oftPacket.skip(6); // byte order, encryption, # of files
		int filesLeft = oftPacket.readWord();
		oftPacket.skip(8); // # parts, # parts left, total size
		// From the fixed header only the files-left count, this file's size and its checksum are
		// kept. The skips walk past the rest up to the encoding word.
		int currentFileTotalSize = oftPacket.readDWord();
		oftPacket.skip(4); // last mod time
		int f_chksum = oftPacket.readDWord();
		oftPacket.skip(56);
		oftPacket.readByte(); // null
		oftPacket.skip(87);

		int encoding = oftPacket.readWord();
		oftPacket.skip(2);

		int endOfFilename = oftPacket.getZeroTermnatedStringLength();
		String filename;
		// 0x000D is read as UTF-8, and 0x0002 with the Unicode reader and its own terminator scan.
		// Any other encoding is read as ASCII.
		if (encoding == 0x000D) {
			filename = oftPacket.readStringUTF8(endOfFilename);
		} else if (encoding == 0x0002) {
			filename = oftPacket.readStringUnicodeSafe(oftPacket.getZeroTermnatedUTFStringLength(), "file");
		} else {
			filename = oftPacket.readStringAscii(endOfFilename);
		}

		// The acknowledgement goes out before the FileReceiver exists. It echoes the proposal's
		// size, checksum and name together with this side's file counts.
		ByteBuffer cFileOkToSend = this.createOFTFileOkToSend(mNumFiles, filesLeft, mTotalFilesSize, currentFileTotalSize, f_chksum, filename);
		cFileOkToSend.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
		
		// A receiver left from an earlier proposal is cancelled before being replaced.
		if (mFileReceiver != null) {
			mFileReceiver.cancelFileTransfer();
			mFileReceiver = null;
		}
		// mDirToSaveFiles must already be set here. The remote name is reduced by getLocalFileName
		// before the helper picks the target file in that directory.
		File fileToReceive = FileReceiverStorageHelper.getFileWithUniqueNameInDirectory(mDirToSaveFiles, getLocalFileName(filename));

		mFileReceiver = new FileReceiver(fileToReceive, mIcqProxySocketConnection, this, filename, currentFileTotalSize);
		mFileReceiver.setChecksum(f_chksum);
		
		// Frame mode is switched off before receiving starts; handleAFileTransferDone switches it
		// back on after the file ends.
		mIcqProxySocketConnection.setFrameMode(false);
		mFileReceiver.startReceivingFile();

		setState(STATE_RECEIVING_FILE);
	}
	
	/**
	 * Keeps the text after the last '/' or '\', so the name has no directory part; an empty
	 * result, '.' or '..' becomes "file". For example, "docs\a.txt" gives "a.txt" and "docs/"
	 * gives "file".
	 */
	private static String getLocalFileName(String filename) {
		String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "file";
		}
		return name;
	}

	/**
	 * Builds the OFT acknowledgement of type 0x0202: a 250-byte body behind the 6-byte signature
	 * and header-length prefix, 256 bytes in all.
	 */
	private ByteBuffer createOFTFileOkToSend(int filesTotal, int filesLeft, int totalSize,
			int currentFileTotalSize, long f_chksum, String filename) {
		ByteBuffer recyclableOftPacket = new ByteBuffer();
		ByteBuffer oftData = new ByteBuffer();

		oftData.writeWord(0x0202);
		oftData.writeLong(this.mICMBCookie); //ICBM Cookie
		oftData.writeWord(0); // Byte order ???
		oftData.writeWord(0); // Encryption code
		oftData.writeWord(filesTotal); // # of files
		oftData.writeWord(filesLeft); // # of files left
		oftData.writeWord(1); // # parts
		oftData.writeWord(1); // # parts left
		oftData.writeDWord(totalSize); // totalsize
		oftData.writeDWord(currentFileTotalSize); // File size (bytes)
		oftData.writeDWord(0); // last mod time
		oftData.writeDWord((int)f_chksum); // checksum
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // reserved
		oftData.writeDWord(0); // bytes recvd
		oftData.writeDWord(0); // recv chksum
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // reserved
		oftData.writeDWord(0); // startpos
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // size of bytes
		oftData.writeStringAscii("Cool FileXfer");
		oftData.writeZeroes(19); // pad(19) hex "00"
		oftData.writeByte(0); // Flag
		oftData.writeByte(0); // List name offset
		oftData.writeByte(0); // List size offset
		oftData.writeZeroes(69);
		oftData.writeZeroes(16);
		// The name is always sent as UTF-8 with encoding 13, whatever encoding the proposal used.
		oftData.writeWord(13); // filename encoding (UTF-8)
		oftData.writeWord(0);

		// A name longer than the room left is cut, so the body stays within 250 bytes.
		byte[] name = filename.getBytes(Charset.forName("UTF-8"));
		oftData.write(name, 0, Math.min(name.length, 250 - oftData.getBytesCountAvailableToRead()));
		// Pads the body to exactly 250 bytes; if the name filled the room, this writes nothing.
		oftData.writeZeroes(250 - oftData.getBytesCountAvailableToRead()); // 256

		// "OFT2" signature and header length
		recyclableOftPacket.writeByte(0x4F);
		recyclableOftPacket.writeByte(0x46);
		recyclableOftPacket.writeByte(0x54);
		recyclableOftPacket.writeByte(0x32);
		recyclableOftPacket.writeWord(0x100);
		recyclableOftPacket.writeByteBuffer(oftData);
		oftData.recycle();
		return recyclableOftPacket;
	}

	/**
	 * Each proxy packet begins with length, version, command, reserved and sequence fields. Only
	 * commands 5 and 3 are handled; the rest are ignored.
	 */
	protected void handleIcqProxyConnectionPacketReceived(ByteBuffer dcData) throws IOException {
		int packetLen = dcData.readWord();
		int version = dcData.readWord();
		int command = dcData.readWord();
		int reserved = dcData.readDWord();
		int sequence = dcData.readWord();

		// After this side created the session, command 5 leads straight to waiting for the
		// proposal. In the join path, ICQProtocol is first told through
		// handleFileTransferReceiveSessionCreated.
		if (command == 5 /* SESSION ESTABLED */) {
			if (this.mState == STATE_CONNECTED_TO_PROXY_WAITING_FOR_PROXY_READY) {
				// wait for the OFT file proposal
				setState(STATE_WAITING_FOR_FILE_TO_SEND);
			}
			else {
				this.mIcqProtocol.handleFileTransferReceiveSessionCreated(this.mICMBCookie, this.mIcqContact);
				setState(STATE_WAITING_FOR_FILE_TO_SEND);
			}
		} else if (command == 3 /* SESSION CREATED */) {
			// Command 3 carries the port and four address bytes of the new session, which are
			// passed on to ICQProtocol.
			int port = dcData.readWord();
			byte[] ip = new byte[4];
			for (int i = 0; i < 4; i++) {
				ip[i] = (byte) dcData.readByte();
			}
			handleProxySessionCreated(ip, new StringBuffer().append(ip[0]).append('.').append(ip[1]).append('.').append(ip[2]).append('.')
					.append(ip[3]).append('.').toString(), port);
		}
	}

	/**
	 * Command 2 asks the proxy to create a session. It carries the account id as a length-prefixed
	 * string, the cookie and one capability TLV of type 0x10, and the whole body is prefixed with
	 * its length before sending.
	 */
	protected void handleConnectedToProxyToCreateSession() {
		ByteBuffer rendezvousEstCommand = new ByteBuffer();
		rendezvousEstCommand.writeWord(0x044a);
		rendezvousEstCommand.writeWord(0x0002);
		rendezvousEstCommand.writeDWord(0);
		rendezvousEstCommand.writeWord(0);
		String text = this.mIcqProfile.getImProfileId();
		rendezvousEstCommand.writeByte(text.length());
		rendezvousEstCommand.writeStringAscii(text);
		rendezvousEstCommand.writeLong(this.mICMBCookie); // ICBM COOKIE
		rendezvousEstCommand.writeWord(1); // TLV count
		rendezvousEstCommand.writeWord(0x10);
		rendezvousEstCommand.write(Util.hexStringToBytesArray(mImService.getString(R.string.icq_protocol_cap_file_transfer)));

		ByteBuffer result = new ByteBuffer();
		result.writeWord(rendezvousEstCommand.getBytesCountAvailableToRead());
		result.writeByteBuffer(rendezvousEstCommand);
		rendezvousEstCommand.recycle();
		result.sendDataToSocketAndRecycle(mIcqProxySocketConnection);

		setState(STATE_CONNECTED_TO_PROXY_WAITING_SESSION_CREATED_ACK);
	}

	/**
	 * Same layout as the create command but with command 4 and mRendezvousPort added, which joins
	 * the session at the known address.
	 */
	protected void handleIcqProxyConnectionConnected() {
		ByteBuffer rendezvousEstCommand = new ByteBuffer();
		rendezvousEstCommand.writeWord(0x044a);
		rendezvousEstCommand.writeWord(0x0004);
		rendezvousEstCommand.writeDWord(0);
		rendezvousEstCommand.writeWord(0);
		String text = this.mIcqProfile.getImProfileId();
		rendezvousEstCommand.writeByte(text.length());
		rendezvousEstCommand.writeStringAscii(text);
		rendezvousEstCommand.writeWord(mRendezvousPort);
		rendezvousEstCommand.writeLong(this.mICMBCookie); // ICBM COOKIE
		rendezvousEstCommand.writeWord(1); // TLV count
		rendezvousEstCommand.writeWord(0x10);
		rendezvousEstCommand.write(Util.hexStringToBytesArray(mImService.getString(R.string.icq_protocol_cap_file_transfer)));

		ByteBuffer result = new ByteBuffer();
		result.writeWord(rendezvousEstCommand.getBytesCountAvailableToRead());
		result.writeByteBuffer(rendezvousEstCommand);
		rendezvousEstCommand.recycle();
		result.sendDataToSocketAndRecycle(mIcqProxySocketConnection);

		setState(STATE_WAITING_FOR_PROXY_READY);
	}

	private void handleProxySessionCreated(byte[] ip, String ipStr, int port) {
		// The raw address bytes and port are reported to ICQProtocol, and the transfer then waits
		// for command 5.
		this.mIcqProtocol.handleFileTransferReceiveARSIpAddressReceived(this.mICMBCookie, 2, this.mIcqContact.getImContactId(), ip, port);
		setState(STATE_CONNECTED_TO_PROXY_WAITING_FOR_PROXY_READY);
	}

	/**
	 * Stops the active receiver and closes the connection. Both references are cleared, so a
	 * second call does nothing.
	 */
	public void cancelFileTransfer() {
		if (this.mFileReceiver != null) {
			this.mFileReceiver.cancelFileTransfer();
			this.mFileReceiver = null;
		}
		if (this.mIcqProxySocketConnection != null) {
			this.mIcqProxySocketConnection.disconnect();
			this.mIcqProxySocketConnection = null;
		}
	}

    public String getCurrentReceivingFilename() {
    	// With a single file the proposal's name is returned. With several, the current receiver's
    	// name is returned, or null before the first file starts.
    	if (mNumFiles == 1) {
            return mFilename;
    	} else if (mFileReceiver != null) {
            return mFileReceiver.getFileName();
    	} else
    		return null;
    }

    public File getDirToSaveFiles() {
        return mDirToSaveFiles;
    }

    public String getFilenameToReceive() {
    	return mFilename;
    }

    public int getFilesCountToReceive() {
            return mNumFiles;
    }

    public long getFilesSize() {
            return mTotalFilesSize;
    }

    public long getICMBCookie() {
            return mICMBCookie;
    }

    public ICQContact getIcqContact() {
            return mIcqContact;
    }

    public String getIcqContactId() {
            return mIcqContact.getImContactId();
    }

    public ICQProfile getIcqProfile() {
            return mIcqProfile;
    }

    public String getIcqProfileId() {
            return mIcqProfile.getImProfileId();
    }

    /**
     * mDirToSaveFiles is null until setDirFileToSaveFiles has been called, so call that first.
     */
    public String getNameOfDirToSaveFiels() {
            return mDirToSaveFiles.getAbsolutePath();
    }

    public int getReceivingProggress() {
            return mReceivingProgress;
    }

    public int getState() {
            return mState;
    }

	@Override
	public void handleAFileTransferDone(int resultCode) {
		// The footer, type 0x204, is built from the receiver's size, checksum and name, using the
		// files-left count before it is decremented.
		ByteBuffer oftFileFooter = this.createOFTFileFooter(this.mNumFiles, this.mFilesLeftToReceive, this.mTotalFilesSize, this.mFileReceiver.getFileSize(),
				this.mFileReceiver.getFilecheckSum(), this.mFileReceiver.getFileName());
		oftFileFooter.sendDataToSocketAndRecycle(mIcqProxySocketConnection);
		this.mFilesLeftToReceive--;
		this.mIcqProxySocketConnection.setFrameMode(true);
		// After the last file, success is reported at once and the connection stays open another
		// 5000 ms. Otherwise the next proposal is awaited.
		if (this.mFilesLeftToReceive == 0) {
			mDisconnectHandler.postDelayed(mDisconnectTask, 5000);
			setState(STATE_COMPLETED_SUCCESS);
			this.mIcqProtocol.handleFileTransferReceiveCompetedSuccess(this);
		} else {
			setState(STATE_WAITING_FOR_FILE_TO_SEND);
		}
	}

	/**
	 * Created on the constructing thread's looper, so mDisconnectTask runs there after the delay.
	 */
	private Handler mDisconnectHandler = new Handler();
	private Runnable mDisconnectTask = new Runnable() {
		public void run() {
			if (mIcqProxySocketConnection != null) {
				mIcqProxySocketConnection.disconnect();
			}
		}
	};

	@Override
	public void handleFileSendingProgressUpdate(int count) {
		this.mFilesDataAlreadyReceived += count;
		if (mTotalFilesSize != 0) {
			// The product is taken in long so large sizes do not overflow int; for example, 512 of
			// 2048 bytes gives 25. With a zero total, the previous percentage is reported again.
			mReceivingProgress = (int) (((long) mFilesDataAlreadyReceived * 100) / mTotalFilesSize);
		}
		this.mIcqProtocol.handleFileReceiverProtocolProgressUpdate(this, this.mReceivingProgress);
	}
	
	/**
	 * Same 256-byte layout as createOFTFileOkToSend but with type 0x204; it is sent after each
	 * completed file.
	 */
	private ByteBuffer createOFTFileFooter(int filesTotal, int filesLeft, int totalSize,
			int currentFileTotalSize, long f_chksum, String f_name) {
		ByteBuffer recyclableOftPacket = new ByteBuffer();
		ByteBuffer oftData = new ByteBuffer();

		oftData.writeWord(0x204);
		oftData.writeLong(this.mICMBCookie); //ICBM Cookie
		oftData.writeWord(0); // Byte order ???
		oftData.writeWord(0); // Encryption code
		oftData.writeWord(filesTotal); // # of files
		oftData.writeWord(filesLeft); // # of files left
		oftData.writeWord(1); // # parts
		oftData.writeWord(1); // # parts left
		oftData.writeDWord(totalSize); // totalsize
		oftData.writeDWord(currentFileTotalSize); // File size (bytes)
		oftData.writeDWord(0); // last mod time
		oftData.writeDWord((int)f_chksum); // checksum
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // reserved
		oftData.writeDWord(0); // bytes recvd
		oftData.writeDWord(0); // recv chksum
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // reserved
		oftData.writeDWord(0); // startpos
		oftData.writeWord(0xFFFF);
		oftData.writeWord(0); // size of bytes
		oftData.writeStringAscii("Cool FileXfer");
		oftData.writeZeroes(19); // pad(19) hex "00"
		oftData.writeByte(0); // Flag
		oftData.writeByte(0); // List name offset
		oftData.writeByte(0); // List size offset
		oftData.writeZeroes(69);
		oftData.writeZeroes(16);
		oftData.writeWord(13); // filename encoding (UTF-8)
		oftData.writeWord(0);
		byte[] name = f_name.getBytes(Charset.forName("UTF-8"));
		oftData.write(name, 0, Math.min(name.length, 250 - oftData.getBytesCountAvailableToRead()));

		oftData.writeZeroes(250 - oftData.getBytesCountAvailableToRead()); // 256

		// "OFT2" signature and header length
		recyclableOftPacket.writeByte(0x4F);
		recyclableOftPacket.writeByte(0x46);
		recyclableOftPacket.writeByte(0x54);
		recyclableOftPacket.writeByte(0x32);
		recyclableOftPacket.writeWord(0x100);
		recyclableOftPacket.writeByteBuffer(oftData);
		oftData.recycle();
		return recyclableOftPacket;
	}
	
	/**
	 * Choosing the directory moves the state out of STATE_WAITING_DIR_TO_SAVE_FILES.
	 */
	public void setDirFileToSaveFiles(File file) {
		mDirToSaveFiles = file;
		setState(STATE_INITIALIZED);
	}

	/**
	 * Only stores the values. startReceivingFiles connects to this address when it is not null.
	 */
	public void setRendezvousIPandPort(String strReceiverIP, int port) {
		mRendezvousIp = strReceiverIP;
		mRendezvousPort = port;
	} 

}
