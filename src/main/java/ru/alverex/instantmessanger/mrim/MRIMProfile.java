/*
 * Represents one MRIM account. It holds the credentials, the contact list and two statuses: the
 * status the user asked for and the status currently reported. User actions are forwarded to an
 * MRIMProtocol object once one exists. Callbacks from that protocol (incoming messages, contact
 * list loads, file transfer events, connection progress) become chat-session updates and calls on
 * the IMService. The contact vector and the id-keyed hash map must stay in step, so every add and
 * remove goes through the internal helpers, and each load or inflate rebuilds both. Connecting
 * starts with startConnectintToServer and completes when the protocol reports stage 100; failures
 * are routed by mDoNotHandleConnectingFail, either to the service as final or back to the
 * reconnection manager.
 */
package ru.alverex.instantmessanger.mrim;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.StatisticGlobals;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMProfileReconectionManager;
import ru.alverex.instantmessanger.IMProfileSendBasicLoginStatisticTask;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.filetransfer.ResizeImageInFileTask;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;
import ru.alverex.instantmessanger.mrim.httptask.HttpPostMicroblog;

/**
 * Profile type 1 (see getImProfileType) is the same type passed to every getImChatSession and
 * createNewImChatSession call below, so chat sessions are keyed by type 1, login and contact id.
 */
public class MRIMProfile extends IMProfile {

	/** For debug */
	private static final String TAG = "MRIMProfile";
	
	/**
	 * Gates the error log in sendGetMpopSessionRequestC1PropeData; as a constant true the log line
	 * always runs when that request throws.
	 */
	private static final boolean E = true;
	
	/** Offline */
	public static final int STATUS_OFFLINE = 1;
	
	/** ONLINE */
	public static final int STATUS_ONLINE = 2;
	
	/** АВ */
	public static final int STATUS_AWAY = 3;
	
	/** Невидимка */
	public static final int STATUS_INVISIBLE = 4;
	
	/** chat ready */
	public static final int STATUS_CHATREADY = 5;
	
	/** DND */
	public static final int STATUS_DND = 6;
	
	/**
	 * The two connecting stages checked by isConnecting: 7 is reported as soon as connecting
	 * starts, and 8 once the protocol reports stage 10.
	 */
	public static final int STATUS_CONNECTING_OFFLINE = 7;
	public static final int STATUS_CONNECTING_ONLINE = 8;
	
	
	//ID виртуальной группы в которую попадают все контакты не входящие ни в одну из групп
	public static final int VIRTUAL_GROUP_ID_OTHER = -1;

	//ID виртуальной группы в которую попадают все временные контакты
	public static final int VIRTUAL_GROUP_ID_TEMPORARY = -2;

	//ID виртуальной группы в которую попадают все временные мультичат контакты
	public static final int VIRTUAL_GROUP_ID_CONFERENCE = -3;
	
	//ID виртуальной группы в которую попадают контакты с номеров телефонов
	public static final int VIRTUAL_GROUP_ID_PHONE = -4;
	
	//ID виртуальной группы в которую попадают контакты, не авторизованные со стороны ПУ
	public static final int VIRTUAL_GROUP_ID_WAIT_AUTHORIZATION = -5;
	
	
	/** Login */
	private String mLogin;
	
	/** Nick name */
	private String mNickname;
	
	/** Password */
	private String mPassword;
	
	/** Text of last microblog update */
	private String mLastMRIMProfileMicropost;
	
	/**
	 * Incremented on every contact list load and always written by
	 * postSerializeToDataOutputStream; it is read back only when the loader asks for it and the
	 * stored version is 3 or more.
	 */
	private int mStatisticLoginCount;
	
	/** MRIM protocol object class */
	private MRIMProtocol mMrimProtocol;
	
	/**
	 * Index of mMrimContacts by getImContactId; null until the first load or inflate, so
	 * getImContact returns null before then.
	 */
	private HashMap<String, MRIMContact> mMrimContactsHashMap;
	
	/**
	 * Current contacts, including temporary contacts carried over from earlier loads by
	 * handleContactListLoaded.
	 */
	private Vector<MRIMContact> mMrimContacts;
	
	/**
	 * Groups, including the virtual groups with the negative ids above; these are found with
	 * MRIMProtocol.getGroupById.
	 */
	private Vector<MRIMGroup> mMrimGroups;
	
	/** Контакт - адресат для отправки фотрафий, используется для хранения контекта пока фотографии ресайзятся */
	private IMContact mMrimContactToSendPhoto;
	
	/**
	 * Status currently reported to the protocol and the service; change it only through
	 * setConfiguredStaus, which also sends the notifications.
	 */
	private int mConfiguredStatus = STATUS_OFFLINE;
	
	/**
	 * Status the user asked for; handleProtocolConnecting applies it once the protocol reaches
	 * stage 100.
	 */
	private int mLoginStatus = STATUS_ONLINE;
	
	/** Менеджер отвечающий за переподключение при потере связи с сервером */
	private IMProfileReconectionManager mImProfileReconectionManager;
	
	/**
	 * Внедренное лечение. Используется для того что бы при алгоритме переподключения, подключение не обрабпатывалось как 
	 * последнее и не вызывались завершающие функции
	 */
	private boolean mDoNotHandleConnectingFail;
	
	/**
	 * Contacts currently shown as typing; mTypingContactsTask removes them once their
	 * notifications stop.
	 */
	private Vector<MRIMContact> mTypingMrimContacts = new Vector<MRIMContact>();
	/**
	 * True only while mTypingContactsTask has rescheduled itself; handleContactIsTyping posts the
	 * task only when this is false.
	 */
	private boolean mTypingContactsTaskIsRunning;
	/**
	 * Created lazily on the first typing notification, so it is bound to the thread that first
	 * calls handleContactIsTyping.
	 */
	private Handler mTypinContactshandler;
	
	/**
	 * imProfileType is not used. The nickname stays null, so getImProfileName returns the login.
	 */
	public static final MRIMProfile createMRIMProfile(IMService service, int imProfileType, String profileName, String password){
		MRIMProfile mrimProfile = new MRIMProfile(service);
		mrimProfile.setLogin(profileName);
		mrimProfile.setPassword(password);
		return mrimProfile;
	}

	/**
	 * Reads the fields in the order postSerializeToDataOutputStream writes them: login, nickname,
	 * password, connect flag, then the counter. The counter is read only when
	 * loadOldMrimStatisticLoginCounter is true and mrimVersion is at least 3; for example, with
	 * version 2 the int is not read and the counter stays 0.
	 */
	public static final MRIMProfile inflateMRIMProfileFromDataOutputStream(boolean loadOldMrimStatisticLoginCounter, int mrimVersion, IMService imManager, DataInputStream dataInputStream) throws IOException{
		MRIMProfile mrimProfile = new MRIMProfile(imManager);
		mrimProfile.setLogin(dataInputStream.readUTF());
		mrimProfile.setNickname(dataInputStream.readUTF());
		mrimProfile.setPassword(dataInputStream.readUTF());
		mrimProfile.setConnectAtStartup(dataInputStream.readBoolean());
		if(loadOldMrimStatisticLoginCounter && mrimVersion >= 3){
			mrimProfile.mStatisticLoginCount = dataInputStream.readInt();
		}
		return mrimProfile;
	}
	
	/**
	 * Fixes the server host and port the protocol connects to.
	 */
	public MRIMProfile(IMService imManager){
		super(imManager);
		mImServerName = "mrim.mail.ru";
		mImServerPort = 2042;
	}
	
	public int getmLoginStatus() {
		return mLoginStatus;
	}

	@Override
	public void setmLoginStatus(int loginStatus) {
		this.mLoginStatus = loginStatus;
	}
	
	/**
	 * Creates the local contact for a conference id seen for the first time, places it in the
	 * conference virtual group with bit 0x80 ORed into its flags, and adds it to the list and map.
	 * It then asks the server to add the contact under the first group in the list; an IOException
	 * is ignored and the contact stays local. The contact list must already be loaded or inflated.
	 */
	private void createMrimConferenceContact(int flags, String contactProtocolId, String contactName){
		MRIMGroup conferencesGroup = MRIMProtocol.getGroupById(mMrimGroups, MRIMProfile.VIRTUAL_GROUP_ID_CONFERENCE);
		MRIMContact mrimContact = new MRIMContact(mImManager, this, 0, 0, contactProtocolId, contactName, 
				1, conferencesGroup, "", "", "", new MrimBlogostatus());
		mrimContact.setFlags(mrimContact.getFlags() | 0x80);
		internalAddMrimContact(mrimContact);
		if(mMrimGroups != null && mMrimGroups.size() > 0){
			try {
				sendAddContactRequest(mrimContact.getFlags(), mMrimGroups.elementAt(0).getGroupContactListId(), contactProtocolId, contactName, null);
			} catch (IOException e) {}
		}
	}
	
	/**
	 * When the name is null or empty, the id is used as the name. The contact is not added to the
	 * list here; callers do that through internalAddMrimContact.
	 */
	private MRIMContact createTemporaryContact(String contactProtocolId, String contactName){
		MRIMGroup temporaryGroup = MRIMProtocol.getGroupById(mMrimGroups, VIRTUAL_GROUP_ID_TEMPORARY);
		if(contactName == null || contactName.length() <= 0)contactName = contactProtocolId;
		MRIMContact mrimContact = new MRIMContact(mImManager, this, 0, 0, contactProtocolId, contactName, 
				0, temporaryGroup, "", "", "", new MrimBlogostatus());
		mrimContact.setTemporary(true);
		return mrimContact;
	}
	
	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		this.mLogin = login;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}
	
	public String getLastMRIMProfileMicropost() {
		return mLastMRIMProfileMicropost;
	}

	public void setLastMRIMProfileMicropost(String lastMRIMProfileMicropost) {
		this.mLastMRIMProfileMicropost = lastMRIMProfileMicropost;
	}
	
	/**
	 * Returns null while no groups have been loaded.
	 */
	public MRIMGroup getVirtualGroupOther(){
		return mMrimGroups != null ? MRIMProtocol.getGroupById(mMrimGroups, MRIMProfile.VIRTUAL_GROUP_ID_OTHER) : null;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public void sendTypingNotification(MRIMContact contact){
		if(mMrimProtocol != null){
			mMrimProtocol.sendTypingNotification(contact);
		}
	}
	
	/**
	 * The second field is getImProfileName, so a profile with no nickname stores its login there,
	 * and after inflating mNickname equals the login.
	 */
	@Override
	protected void postSerializeToDataOutputStream(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(getLogin());
		dataOutputStream.writeUTF(getImProfileName());
		dataOutputStream.writeUTF(getPassword());
		dataOutputStream.writeBoolean(mConnectAtStartup);
		dataOutputStream.writeInt(mStatisticLoginCount);
	}

	@Override
	public void inflateContactListFromDataInputStream(DataInputStream contactListObjectData, int mrimProfileVersion) throws IOException{
		int groupsSize = contactListObjectData.readInt();
		Vector<MRIMGroup> mrimGroups = new Vector<MRIMGroup>(groupsSize);
		for(int i = 0; i < groupsSize; i++){
			mrimGroups.addElement(MRIMGroup.inflateFromDataInputStream(this, contactListObjectData));
		}
		int contactsSize = contactListObjectData.readInt();
		Vector<MRIMContact> mrimContacts = new Vector<MRIMContact>(contactsSize);
		for(int i = 0; i < contactsSize; i++){
			MRIMGroup otherGroup = MRIMProtocol.getGroupById(mrimGroups, VIRTUAL_GROUP_ID_OTHER);
			mrimContacts.addElement(MRIMContact.inflateFromDataInputStream(mImManager, this, contactListObjectData, 
					mrimGroups, otherGroup, mrimProfileVersion));
		}
		mMrimGroups = mrimGroups;
		mMrimContacts = mrimContacts;
		mMrimContactsHashMap = null;
		mMrimContactsHashMap = new HashMap<String, MRIMContact>(mrimContacts.size());
		HashMap<String, MRIMContact> mrimContactsHashMap = mMrimContactsHashMap;
		// The map is filled from the last index down, so for duplicate ids the lowest index wins;
		// with the same id at indexes 3 and 0, index 3 is put first and index 0 then replaces it.
		int startIndex = mrimContacts.size();
		while (--startIndex >= 0) {
			MRIMContact mrimContact = mrimContacts.elementAt(startIndex);
			mrimContactsHashMap.put(mrimContact.getImContactId(), mrimContact);
		}
	}

	@Override
	public void serializeContactListToDataOutputStream(DataOutputStream dataOutputStream) throws IOException{
		Vector<MRIMGroup> mrimGroups = mMrimGroups;
		Vector<MRIMContact> mrimContacts = mMrimContacts;
		int groupsSize = mrimGroups.size();
		int contactsSize = mrimContacts.size();
		dataOutputStream.writeInt(groupsSize);
		for(int i = 0; i < groupsSize; i++){
			mrimGroups.elementAt(i).serializeToDataOutputStream(dataOutputStream);
		}
		dataOutputStream.writeInt(contactsSize);
		for(int i = 0; i < contactsSize; i++){
			mrimContacts.elementAt(i).serializeToDataOutputStream(dataOutputStream);
		}
	}

	@Override
	public String getImProfileId() {
		return mLogin;
	}
	
	@Override
	public String getImProfileName() {
		// Falls back to the login while no nickname is set.
		return mNickname == null ? mLogin : mNickname;
	}

	@Override
	public String getImProfilePassword() {
		return mPassword;
	}
	
	@Override
	public void setImProfilePassword(String imProfilePassword) {
		this.mPassword = imProfilePassword;
	}
	
	@Override
	public int getImProfileType() {
		return 1;
	}
	
	@Override
	public void setImProfileId(String imProfileId) {
		this.mLogin = imProfileId;
	}
	
	@Override
	public MRIMMessage handleSendingTextMessage(IMContact imContact, String messageText) {
		return mMrimProtocol != null ? mMrimProtocol.handleSendingTextMessage((MRIMContact) imContact, messageText) : null;
	}
	
	public MRIMMessage handleSendingSMSTextMessage(String phoneNumber, String messageText) {
		return mMrimProtocol != null ? mMrimProtocol.handleSendSMSTextMessage(phoneNumber, messageText) : null;
	}
	
	public MRIMMessage handleSendingWakeupMessage(MRIMContact mrimContact, String message, String localText){
		return mMrimProtocol != null ? mMrimProtocol.handleSendingWakeupMessage(mrimContact, message, localText) : null;
	}
	
	public void handleSendingAuthorizationRequestMessage(MRIMContact mrimContact, String messageText){
		if(mMrimProtocol != null){
			mMrimProtocol.handleSendingAuthorizationRequestMessage(mrimContact, messageText);
		}
	}
	
	public void handleSendMicropost(String postText, boolean isMicropost, long replyToUserContactId) throws IOException{
		if(mMrimProtocol != null){
			mMrimProtocol.handleSendMicropost(postText, isMicropost, replyToUserContactId);
		}
	}
	
	@Override
	public void setBaseStatus(int imProfileLoginStatus) {
		switch(imProfileLoginStatus){
		case 1:
			disconnectFromServer();
			break;
		case 2:
			setmLoginStatus(MRIMProfile.STATUS_ONLINE);
			if(isConnectedToServer()){
				setConfiguredStaus(STATUS_ONLINE);
			}else{
				try {
					startConnectintToServer();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			break;
		case 4:
			setmLoginStatus(MRIMProfile.STATUS_INVISIBLE);
			if(isConnectedToServer()){
				setConfiguredStaus(STATUS_INVISIBLE);
			}else{
				try {
					startConnectintToServer();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			break;
		case 3:
			setmLoginStatus(MRIMProfile.STATUS_AWAY);
			if(isConnectedToServer()){
				setConfiguredStaus(STATUS_AWAY);
			}else{
				try {
					startConnectintToServer();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			break;
		case 6:
			setmLoginStatus(MRIMProfile.STATUS_DND);
			if(isConnectedToServer()){
				setConfiguredStaus(STATUS_DND);
			}else{
				try {
					startConnectintToServer();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			break;
		case 5:
			setmLoginStatus(MRIMProfile.STATUS_CHATREADY);
			if(isConnectedToServer()){
				setConfiguredStaus(STATUS_CHATREADY);
			}else{
				try {
					startConnectintToServer();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	@Override
	public boolean isConnectedToServer() {
		// Counts as connected only when the socket is up and the contact list has been loaded, so
		// during login it is still false.
		return mMrimProtocol != null ? mMrimProtocol.isConnectedToServer() && mMrimProtocol.getContactListLoaded() : false;
	}

	@Override
	public void startConnectintToServer() throws UnknownHostException {
		mDoNotHandleConnectingFail = false;
		if(mMrimProtocol == null){
			mMrimProtocol = new MRIMProtocol(this, mImManager);
		}
		mMrimProtocol.startConnectingToServer();
		if(mImProfileReconectionManager == null){
			mImProfileReconectionManager = new IMProfileReconectionManager(this, mImManager); 
		}
		setConfiguredStaus(STATUS_CONNECTING_OFFLINE);
	}

	@Override
	public void startReconnectintToServer() throws IOException {
		startConnectintToServer();
		mDoNotHandleConnectingFail = true;
	}
	
	@Override
	public void disconnectFromServer() {
		if(mMrimProtocol != null){
			mMrimProtocol.disconnectFromServer();
		}
		if(mImProfileReconectionManager != null){
			mImProfileReconectionManager.handleIMProfileDisconnected();
		}
		setConfiguredStaus(STATUS_OFFLINE);
	}
	
	/**
	 * Finds or creates the sender's chat session, adds the message, stores it as the last message
	 * under the contact's name (or the address when the sender is unknown) and notifies the
	 * service. When no session can be created, the sender is added as an unauthorized temporary
	 * contact and session creation is tried again.
	 */
	public void handleTextMessageReceived(int flags, String address, String messageText, long datetime){
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), address);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), address);
		}
		if(mrimChatSession != null){
			MRIMMessage mrimMessage = new MRIMMessage(1, 1, messageText, datetime, flags);
			mrimChatSession.handleNewImMessage(mrimMessage);
			mrimChatSession.setChating(true);
			mImManager.putLastMessage(resolveMrimContactIdToMrimContactName(address), messageText);
			mImManager.handleReceivedTextMessage(mrimChatSession, mrimMessage);
		}else{
			//Если чат сессию открыть не удалось, создаем для отправителя временный контакт и его обрабатываем
			MRIMContact mrimContact = createTemporaryContact(address, address);
			mrimContact.setUnauthorized(true);
			internalAddMrimContact(mrimContact);
			MRIMChatSession mrimChatSessionForTemporaryContact = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), address);
			MRIMMessage mrimMessage = new MRIMMessage(1, 1, messageText, datetime, flags);
			mrimChatSessionForTemporaryContact.handleNewImMessage(mrimMessage);
			mrimChatSessionForTemporaryContact.setChating(true);
			mImManager.putLastMessage(mrimContact.getImContactName(), messageText);
			mImManager.handleReceivedTextMessage(mrimChatSessionForTemporaryContact, mrimMessage);
			mImManager.handleReceivemTextMessageOutOfContactList(mrimContact);
		}
		// An incoming message ends the sender's typing indicator. The contact stays in
		// mTypingMrimContacts until mTypingContactsTask times it out.
		MRIMContact mrimContact = getMrimContact(address);
		if(mrimContact != null){
			mrimContact.setIsTyping(false);
			handleContactStatusImageTemporaryChanged(mrimContact);
		}
	}
	
	/**
	 * Unlike text messages, wakeup messages neither store a last message nor reset the typing
	 * indicator.
	 */
	public void handleWakeupMessageReceived(int flags, String address, String messageText, long datetime){
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), address);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), address);
		}
		if(mrimChatSession != null){
			MRIMMessage mrimMessage = new MRIMMessage(1, 1, messageText, datetime, flags);
			mrimMessage.setWakeup(true);
			mrimChatSession.handleNewImMessage(mrimMessage);
			mrimChatSession.setChating(true);
			mImManager.handleReceivedWakeupMessage(mrimChatSession, mrimMessage);
		}
	}
	
	/**
	 * The first message from an unknown conference id creates its conference contact, so later
	 * lookups find it. The message's sender name is the real sender's contact name, or the real
	 * address when that sender is unknown.
	 */
	public void handleMultichatTextMessageReceived(int flags, String multichatContactID, String messageText, long datetime, String multichatName, String contactRealAddress){
		if(getMrimContact(multichatContactID) == null){
			createMrimConferenceContact(flags, multichatContactID, multichatName);
		}
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), multichatContactID);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), multichatContactID);
		}
		if(mrimChatSession != null){
			MRIMMessage mrimMessage = new MRIMMessage(1, 1, messageText, datetime, flags);
			mrimChatSession.handleNewImMessage(mrimMessage);
			mrimChatSession.setChating(true);
			mrimMessage.setMultichatMessage(true);
			mrimMessage.setMultichatFrom(resolveMrimContactIdToMrimContactName(contactRealAddress));
			mImManager.handleReceivedTextMessage(mrimChatSession, mrimMessage);
		}
	}
	
	/**
	 * Same session lookup as for text messages; the message is flagged as SMS before it is handed
	 * to the session.
	 */
	public void hanleSMSMessageReceived(int flags, String address, String messageText, long datetime){
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), address);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), address);
		}
		MRIMMessage mrimMessage = new MRIMMessage(1, 1, messageText, datetime, flags);
		mrimMessage.setSMSMessage(true);
		mrimChatSession.handleNewImMessage(mrimMessage);
		mrimChatSession.setChating(true);
		mImManager.handleReceivedTextMessage(mrimChatSession, mrimMessage);
	}
	
	public void handleMessageStatusReceived(int messageId, int status){
		mImManager.handleMrimMessageStatusReceived(messageId, status);
	}
	
	public void handlePostMicroblog(String messagePp){
		new HttpPostMicroblog(this, messagePp).execute();
	}
	
	@Override
	public void handleContactInfoRequest(String address){
		if(mMrimProtocol != null){
			mMrimProtocol.handleContactInfoRequest(address);
		}
	}
	
	/**
	 * Only 10 and 100 change anything; 100 also resets the reconnection manager before the profile
	 * is reported in the login status chosen for it.
	 */
	public void handleProtocolConnecting(int mrimCmdProtocol){
		// Stage 10 moves the profile to the second connecting status.
		if(mrimCmdProtocol == 10){
			setConfiguredStaus(STATUS_CONNECTING_ONLINE);
		}
		if(mrimCmdProtocol == 100){
			if(mImProfileReconectionManager != null){
				mImProfileReconectionManager.handleIMProfileConnected();
			}
			// setConfiguredStaus also forwards the requested status to the protocol, so the server
			// receives it only after stage 100.
			setConfiguredStaus(mLoginStatus);
		}
	}
	
	public void handleContactStatusChanged(MRIMContact mrimContact, int oldStatus, int newStatus){
		mImManager.handleImContactStatusChanged(mrimContact, oldStatus, newStatus);
	}
	
	public void handleProtocolDisconnected(){
		// Marks every contact with status 0, reports the profile offline and notifies the service.
		// Unlike disconnectFromServer, it does not inform the reconnection manager.
		Vector<MRIMContact> mrimContacts = mMrimContacts;
		if(mrimContacts != null){
			int mrimContactsSize = mrimContacts.size();
			while (--mrimContactsSize >= 0) {
				mrimContacts.elementAt(mrimContactsSize).setStatus(0);
			}
		}
		setConfiguredStaus(MRIMProfile.STATUS_OFFLINE);
		mImManager.hanldeProfileDisconnected(this);
	}
	
	public void handleFileReceiverProtocolHandleProgressUpdate(FileReceiverProtocol receiverProtocol, int progress){
		mImManager.handleFileReceiverProtocolHandleProgressUpdate(receiverProtocol, progress);
	}
	
	public void handleMicropostResult(int userMessage){
		mImManager.handleMrimMicropostResult(userMessage);
	}
	
	public void handleMrimCsAketaInfo(Vector<MRIMContactInfo> contactsInfo){
		mImManager.handleMrimCsAketaInfo(contactsInfo);
	}
	
	public void handleMrimContactModificationStatus(MRIMContact mrimContact, int statusCode){
		mImManager.handleMrimContactModificationStatus(mrimContact, statusCode);
	}
	
	/**
	 * Status 0 means the removal succeeded: the contact leaves the list and the map, and its chat
	 * session is closed. The service hears the status code in every case.
	 */
	public void handleMrimContactRemovedStatus(MRIMContact mrimContact, int statusCode){
		if(statusCode == 0){
			internalRemoveMrimContact(mrimContact);
			IMChatSession imChatSession = mImManager.getImChatSession(mrimContact.getImProfileType(), mrimContact.getImProfileId(), mrimContact.getImContactId());
			mImManager.closeImChatSession(imChatSession);
		}
		mImManager.handleMrimContactModificationStatus(mrimContact, statusCode);
	}
	
	/**
	 * Clears the unauthorized mark and asks for the list to be redrawn; ids not in the contact
	 * list are ignored.
	 */
	public void handleMrimCsAuthorizeAck(String mrimCsAuthorizeAck){
		MRIMContact mrimContact = getMrimContact(mrimCsAuthorizeAck);
		if(mrimContact != null){
			mrimContact.setUnauthorized(false);
			mImManager.handleContactListNeedToBeInvalidated();
		}
	}
	
	/**
	 * Opens a chat session for the sender before the service is told about the transfer request.
	 */
	public void handleMrimCsFileTransferReceived(FileReceiverProtocol fileReceiverProtocol){
		//Создаем чат сессию если нужно
		openChatSessionAndNotifyIncomingMessage(fileReceiverProtocol.getMrimContactId());
		mImManager.handleMrimFileTransferReceiveRequest(fileReceiverProtocol);
	}
	
	public void handleMrimSmsAck(int sendFileResult){
		mImManager.handleMrimSmsAck(sendFileResult);
	}
	
	public void handleMrimCsLogout(){
		disconnectFromServer();
		mImManager.handleMrimCsLogout(this);
	}
	
	
	
	public void handleStartSendingFiles(FileSenderProtocol fileSenderProtocol){
		mImManager.handleMrimStartSendingFiles(fileSenderProtocol);
	}
	
	public void handleFileSenderProtocolProgressUpdate(FileSenderProtocol fileSenderProtocol, int progress){
		mImManager.handleMrimFileSendingProgressUpdate(fileSenderProtocol, progress);
	}
	
	/**
	 * Picks the history text by file count: one string resource when exactly one file was sent,
	 * the other for any other count.
	 */
	public void handleFileSenderProtocolCompletedSuccess(FileSenderProtocol fileSenderProtocol){
		mImManager.handleFileSenderProtocolCompletedSuccess(fileSenderProtocol);
		if(fileSenderProtocol.getFilesCountToSend() == 1){
			putMessageToHistory(2, -1, fileSenderProtocol.getMrimContactId(), 
					mImManager.getString(R.string.files_sending_completed_success), System.currentTimeMillis(), false);
		}else{
			putMessageToHistory(2, -1, fileSenderProtocol.getMrimContactId(), 
					mImManager.getString(R.string.file_sending_completed_success), System.currentTimeMillis(), false);
		}
	}
	
	public void handleFileSenderProtocolCompletedError(FileSenderProtocol fileSenderProtocol){
		mImManager.handleFileSenderProtocolCompletedError(fileSenderProtocol);
	}
	
	public void handleFileSenderProtocolCompletedNoReply(FileSenderProtocol fileSenderProtocol){
		mImManager.handleFileSenderProtocolCompletedNoReply(fileSenderProtocol);
	}
	
	public void handleFindContactByEmailRequest(String name){
		if(mMrimProtocol != null){
			mMrimProtocol.handleFindContactByEmailRequest(name);
		}
	}
	
	public void handleContactPhonesModified(MRIMContact mrimContact, String phones){
		if(mMrimProtocol != null){
			mMrimProtocol.handleContactPhonesModified(mrimContact, phones);
		}
	}
	
	public void handleContactNameModificationRequest(MRIMContact mrimContact, String contactName){
		if(mMrimProtocol != null){
			mMrimProtocol.handleContactNameModificationRequest(mrimContact, contactName);
		}
	}
	
	public void handleContactFindedByEmail(String email, Vector<MRIMContactInfo> contactsInfo){
		mImManager.handleContactFindedByEmail(email, contactsInfo);
	}
	
	/**
	 * Temporary contacts exist only locally, so they take the success path (status 0) directly.
	 * Other contacts are removed by the server, and the result comes back through
	 * handleMrimContactRemovedStatus.
	 */
	public void handleRemoveContactRequest(MRIMContact mrimContact){
		if(mrimContact.isTempContact()){
			handleMrimContactRemovedStatus(mrimContact, 0);
		}else{
			if(mMrimProtocol != null){
				mMrimProtocol.handleRemoveContactRequest(mrimContact);
			}
		}
	}
	
	/**
	 * A known permanent contact is authorized automatically. A temporary contact's request is
	 * shown as a text message and also passed to the service. A sender not in the list goes only
	 * to the service.
	 */
	public void handleAuthorizationRequest(int msgId, int flags, String senderContactMrimId, String senderDescription
			, String messageText, long messageTime){
		MRIMContact mrimContact = getMrimContact(senderContactMrimId);
		if(mrimContact != null){
			if(!mrimContact.isTempContact()){
				sendAuthorize(senderContactMrimId);
			}else{
				handleTextMessageReceived(msgId, senderContactMrimId, messageText, messageTime);
				mImManager.handleMrimAuthorizationRequest(this, senderContactMrimId, senderDescription, messageText);
			}
		}else{
			mImManager.handleMrimAuthorizationRequest(this, senderContactMrimId, senderDescription, messageText);
		}
	}
	
	public void handleContactNotAddedToContactList(int socketErrorNumber){
		mImManager.handleContactNotAddedToContactList(socketErrorNumber);
	}
	
	/**
	 * A temporary contact is already in the list and map, so it is only promoted. Any other
	 * contact is added to both.
	 */
	public void handleContactSuccessfullyAddedToContactList(MRIMContact mrimContact){
		if(mrimContact.isTempContact()){
			mrimContact.setTemporary(false);
		}else{
			internalAddMrimContact(mrimContact);
		}
		mImManager.handleImContactSuccessfullyAddedToContactList(mrimContact);
	}
	
	/**
	 * Temporary contacts from the previous list that are missing from the new list (compared with
	 * contains) are moved into the new temporary group and appended to the passed vector. Example:
	 * if the previous list holds temporary contact T and the server sends 5 contacts without T,
	 * the new list has 6 entries, with T last.
	 */
	public void handleContactListLoaded(Vector<MRIMContact> mrimContacts, Vector<MRIMGroup> mrimGroups){
		Vector<MRIMContact> previousMrimContacts = mMrimContacts;
		MRIMGroup temporaryMrimGroup = MRIMProtocol.getGroupById(mrimGroups, MRIMProfile.VIRTUAL_GROUP_ID_TEMPORARY);

		if(previousMrimContacts != null){
			int previousMrimContactsSize = previousMrimContacts.size();
			while (--previousMrimContactsSize >= 0) {
				MRIMContact mrimContact = previousMrimContacts.elementAt(previousMrimContactsSize);
				if(mrimContact.isTempContact() && !mrimContacts.contains(mrimContact)){
					mrimContact.setMrimGroup(temporaryMrimGroup);
					mrimContacts.addElement(mrimContact);
				}
			}
		}
		
		mMrimContacts = mrimContacts;
		mMrimGroups = mrimGroups;
		// The service is notified before the hash map is rebuilt below, so during that call
		// getImContact still answers from the previous map.
		mImManager.handleContactListLoaded(this);
		mStatisticLoginCount++;
		// Each load also increments the persisted counter and starts a background statistics task
		// with the app version, the stored statistic GUID and the login.
		new IMProfileSendBasicLoginStatisticTask(
				mImManager, 
				mImManager.getString(R.string.app_version), 
				StatisticGlobals.getStatGUID(PreferenceManager.getDefaultSharedPreferences(mImManager)), 
				"0", 
				getImProfileId()).execute();
		
		mMrimContactsHashMap = null;

		/* Заполнить hash MrimContactsHashMap */
		mMrimContactsHashMap = new HashMap<String, MRIMContact>(mrimContacts.size());
		HashMap<String, MRIMContact> mrimContactsHashMap = mMrimContactsHashMap;
		int mrimContactsSize = mrimContacts.size();
		while (--mrimContactsSize >= 0) {
			MRIMContact mrimContact = mrimContacts.elementAt(mrimContactsSize);
			mrimContactsHashMap.put(mrimContact.getImContactId(), mrimContact);
		}
	}

	/**
	 * Does nothing before the first connect, while no reconnection manager exists.
	 */
	public void handleSocketConnectionLost() {
		if(mImProfileReconectionManager != null){
			mImProfileReconectionManager.handleIMProfileConnectionLost();
		}
	}
	
	/**
	 * The service is notified only when a protocol object exists.
	 */
	public void FileTransferReceiveOpenReceivedFilesNo(){
		if(mMrimProtocol != null){
			mMrimProtocol.FileTransferReceiveOpenReceivedFilesNo();
			mImManager.mrimFileTransferReceiveOpenReceivedFilesNo();
		}
	}
	
	public void FileTransferReceiveOpenReceivedFilesYes(){
		if(mMrimProtocol != null){
			mMrimProtocol.FileTransferReceiveOpenReceivedFilesYes();
			mImManager.mrimFileTransferReceiveOpenReceivedFilesYes();
		}
	}
	
	public void handleFileTransferRecvStarted(FileReceiverProtocol fileReceiverProtocol){
		mImManager.handleMrimFileTransferRecvStarted(fileReceiverProtocol);
	}
	
	@Override
	public boolean haveFileTransferReceiveIncomingRequest(){
		return mMrimProtocol.haveFileTransferReceiveIncomingRequest();
	}
	
	public void handleFileTransferReceiveUserCancel() throws IOException{
		if(mMrimProtocol != null){
			mMrimProtocol.handleFileTransferReceiveUserCancel();
			mImManager.handleMrimFileTransferRecvCanceledByuser();
		}
	}
	
	public void handleFileTransferRecvCanceledByPeer(FileReceiverProtocol mrimFileReceiverProtocol){
		mImManager.handleFileTransferRecvCanceledByPeer(mrimFileReceiverProtocol);
		putMessageToHistory(2, -1, mrimFileReceiverProtocol.getMrimContactId(), 
				mImManager.getString(R.string.file_sending_canceled_by_peer), System.currentTimeMillis(), false);
	}
	
	public void handleFileTransferReceiveUserDeclined() throws IOException{
		if(mMrimProtocol != null){
			mMrimProtocol.handleFileTransferReceiveUserDeclined();
		}
	}
	
	public void handleFileTransferSendDeclineReceived(FileSenderProtocol mrimFileSenderProtocol){
		mImManager.handleFileTransferSendDeclineReceived(mrimFileSenderProtocol);
		putMessageToHistory(2, -1, mrimFileSenderProtocol.getMrimContactId(), 
				mImManager.getString(R.string.file_sending_declined), System.currentTimeMillis(), false);
	}
	
	public void handleFileTransferSendCanceledByPeer(FileSenderProtocol mrimFileSenderProtocol){
		mImManager.handleFileTransferSendCanceledByPeer(mrimFileSenderProtocol);
		putMessageToHistory(2, -1, mrimFileSenderProtocol.getMrimContactId(), 
				mImManager.getString(R.string.file_sending_canceled_by_peer), System.currentTimeMillis(), false);
	}
	
	public void handleFileTransferReceiveCompetedSuccess(FileReceiverProtocol mrimFileReceiverProtocol){
		mImManager.handleFileTransferReceiveCompetedSuccess(mrimFileReceiverProtocol);
		StringBuffer messageToHistoryStringBiffer = new StringBuffer(mImManager.getString(R.string.file_receiving_files_saved_to_dir));
		messageToHistoryStringBiffer.append(" ").append(mrimFileReceiverProtocol.getNameOfDirToSaveFiels());
		putMessageToHistory(2, -1, mrimFileReceiverProtocol.getMrimContactId(), 
				messageToHistoryStringBiffer.toString(), System.currentTimeMillis(), false);
	}
	
	public FileSenderProtocol getCurrentFileSenderSession(){
		return mMrimProtocol != null ? mMrimProtocol.getCurrentFileSenderProtocol() : null;
	}
	
	public FileReceiverProtocol getCurrentFileReceiverSession(){
		return mMrimProtocol != null ? mMrimProtocol.getCurrentFileReceiverProtocol() : null;
	}
	
	public void cancellCurrentFileTransfer(){
		if(mMrimProtocol != null){
			mMrimProtocol.cancelCurrentFileTransfer();
		}
	}
	
	public void startResendFiles(){
		if(mMrimProtocol != null){
			mMrimProtocol.startResendFiles();
		}
	}
	
	public void startSendFiles(MRIMContact mrimContact, LinkedHashMap<String, File> fileSet){
		if(mMrimProtocol != null){
			mMrimProtocol.startSendFiles(mrimContact, fileSet);
		}
	}
	
	@Override
	public IMContact getImContact(String address) {
		return mMrimContactsHashMap != null ? mMrimContactsHashMap.get(address) : null;
	}

	public MRIMContact getMrimContact(String address) {
		return (MRIMContact) getImContact(address);
	}
	
	@Override
	public Vector<IMContact> getImContacts() {
		// Returns a new vector, so callers cannot change the profile's list; the contacts
		// themselves are shared.
		return mMrimContacts != null ? new Vector<IMContact>(mMrimContacts) : null;
	}

	@Override
	public Vector<IMGroup> getImGroups() {
		return mMrimGroups != null ? new Vector<IMGroup>(mMrimGroups) : null;
	}

	/**
	 * Only the exact error text "Invalid login" is reported; other errors are ignored.
	 */
	public void handleInvalidLogin(String error) {
		if("Invalid login".equals(error)){
			mImManager.handleInvalidLoginOrPassword(this);
		}
	}
	
	/**
	 * Only permanent, authorized contacts that are neither conference nor phone contacts get an
	 * indicator. The first notification from such a contact adds it and refreshes its icon; every
	 * notification marks it as typing. While the task is not running, each new typing contact
	 * reposts it 2000 ms ahead, so a contact at 0 ms and another at 1500 ms make it first run at
	 * 3500 ms.
	 */
	public void handleContactIsTyping(String contactProtocolId){
		if(mTypinContactshandler == null){
			mTypinContactshandler = new Handler();
		}
		MRIMContact mrimContact = getMrimContact(contactProtocolId);
		if(mrimContact != null && !mrimContact.isTempContact() && !mrimContact.isUnauthorized() 
				&& !mrimContact.isMultichat() && !mrimContact.isPhoneContact()){
			if(!mrimContact.getIsTyping()){
				mTypingMrimContacts.addElement(mrimContact);
				handleContactStatusImageTemporaryChanged(mrimContact);
				if (!mTypingContactsTaskIsRunning) {
					mTypinContactshandler.removeCallbacks(mTypingContactsTask);
					mTypinContactshandler.postDelayed(mTypingContactsTask, 2000L);
				}
			}
			mrimContact.setIsTyping(true);
		}
	}
	
	private void handleContactStatusImageTemporaryChanged(MRIMContact mrimContact){
		mImManager.handleContactStatusImageTemporaryChanged(mrimContact);
	}
	
	@Override
	public boolean isReconnectionInProgress() {
		return mImProfileReconectionManager != null ? mImProfileReconectionManager.isReconnectionInProgress() : false;
	}
	
	/**
	 * Заполняет в HashMap соответсвие ID Имени и MrimContact
	 */
	private void internalAddMrimContact(MRIMContact mrimContact){
		mMrimContacts.addElement(mrimContact);
		mMrimContactsHashMap.put(mrimContact.getImContactId(), mrimContact);
	}
	
	private void internalRemoveMrimContact(MRIMContact mrimContact){
		mMrimContacts.removeElement(mrimContact);
		mMrimContactsHashMap.remove(mrimContact.getImContactId());
	}
	
	/**
	 * Снимает признак набора текста с контактов, от которых давно не было уведомлений,
	 * и перезапускает себя, пока такие контакты остаются
	 */
	private Runnable mTypingContactsTask = new Runnable() {
		
		@Override
		public void run() {
			// Walks backwards so removeElementAt does not skip the next element. A contact is
			// cleared once more than 6000 ms have passed since its last typing notification; for
			// example, with the last notification at 0, runs at 2000, 4000 and 6000 keep it, and
			// the run at 8000 removes it. The task reposts itself every 2000 ms while any contact
			// remains.
			Vector<MRIMContact> typinContacts = mTypingMrimContacts;
			long currentTime = System.currentTimeMillis();
			int i = typinContacts.size();
			while((--i) >= 0){
				MRIMContact mrimContact = typinContacts.elementAt(i);
				if(currentTime - mrimContact.getLastTypingNotification() > 6000L){
					mrimContact.setIsTyping(false);
					handleContactStatusImageTemporaryChanged(mrimContact);
					typinContacts.removeElementAt(i);
				}
			}
			if (typinContacts.size() > 0) {
				mTypinContactshandler.removeCallbacks(mTypingContactsTask);
				mTypinContactshandler.postDelayed(mTypingContactsTask, 2000L);
				mTypingContactsTaskIsRunning = true;
			}else{
				mTypingContactsTaskIsRunning = false;
			}
		}
	};
	
	/**
	 * Ignores unknown contacts. When bit 0x00000010 of flags is clear, the post is stored as the
	 * contact's blog status. The service receives the event either way.
	 */
	public void handleUserBlogStatusReceived(int flags, String userMrimId, long datetimePost, long userPostId, String postText, String replyToNick, boolean isReply){
		MRIMContact mrimContact = getMrimContact(userMrimId);
		if(mrimContact != null){
			if((flags & 0x00000010) == 0){
				MrimBlogostatus mrimBlogostatus = new MrimBlogostatus(datetimePost, userPostId, postText);
				mrimBlogostatus.setmIsReply(isReply);
				mrimBlogostatus.setmReplyToNick(replyToNick);
				mrimContact.setMrimContactBlogStatus(mrimBlogostatus);
			}
			mImManager.handleMrimUserBlogStatusReceived(this, mrimContact, flags, userMrimId, datetimePost, userPostId, postText, replyToNick, isReply);
		}
	}
	
	/**
	 * Notifies about the incoming event only when the session is not already active.
	 */
	public void openChatSessionAndNotifyIncomingMessage(String contactId){
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), contactId);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), contactId);
		}
		if(mrimChatSession != null && !mrimChatSession.isActive()){
			mrimChatSession.notifyIncomingMessage();
			mrimChatSession.setChating(true);
			mImManager.handleReceivedTextMessage(mrimChatSession, null);
		}
	}
	
	@Override
	public void handleReconnectionManagerMaxRetryExided() {
		mDoNotHandleConnectingFail = false;
		handleConnectingTimeout();
	}

	/**
	 * The service receives the status at the moment of the timeout, normally one of the two
	 * connecting stages. During a reconnection the timeout goes back to the reconnection manager
	 * as a lost connection.
	 */
	public void handleConnectingTimeout() {
		if (!mDoNotHandleConnectingFail) {
			mImManager.handleImProfileConnectingTimeout(MRIMProfile.this, getConfiguredStatus());
		} else {
			handleSocketConnectionLost();
		}
	}

	/**
	 * During a reconnection the failure, like a timeout, is passed back to the reconnection
	 * manager as a lost connection rather than reported as final.
	 */
	public void handleConnectingFailed() {
		// mDoNotHandleConnectingFail is set only by startReconnectintToServer and cleared by each
		// plain start or when the retries run out.
		if (!mDoNotHandleConnectingFail) {
			mImManager.handleIMProfileConnectingFailed(MRIMProfile.this);
		} else {
			handleSocketConnectionLost();
		}
	}
	
	@Override
	public boolean isConnecting() {
		return mConfiguredStatus == STATUS_CONNECTING_OFFLINE || mConfiguredStatus == STATUS_CONNECTING_ONLINE;
	}
	
	@Override
	public int getImProfileLoginStatus() {
		return mLoginStatus;
	}
	
	@Override
	public void startSendingPhotoToContact(IMContact imContact, File imageFile) {
		mMrimContactToSendPhoto = imContact;
		File[] filesToResizes = {imageFile};
		new ResizeImageInFileTask(mImManager, this).execute(filesToResizes);
	}
	
	@Override
	public void resizeImageBeforSendToContactCompleted(File imageFile) {
		if (mMrimContactToSendPhoto != null) {
			LinkedHashMap<String, File> fileToSendHashMap = new LinkedHashMap<String, File>();
			fileToSendHashMap.put(imageFile.getName(), imageFile);
			startSendFiles((MRIMContact) mMrimContactToSendPhoto, fileToSendHashMap);
		}
		mMrimContactToSendPhoto = null;
	}
	
	public int getConfiguredStatus() {
		return mConfiguredStatus;
	}
	
	/**
	 * The new status is stored first, then sent to the protocol (when one exists), then reported
	 * to the service.
	 */
	public void setConfiguredStaus(int configuredStatus) {
		mConfiguredStatus = configuredStatus;
		if(mMrimProtocol != null){
			mMrimProtocol.handleProfileStatusChanged(configuredStatus);
		}
		mImManager.handleIMProfileStatusChanged(this, configuredStatus);
	}
	
	public Vector<MRIMGroup> getMrimGroups() {
		return mMrimGroups;
	}
	
	/**
	 * Falls back to the id when the contact is unknown.
	 */
	private String resolveMrimContactIdToMrimContactName(String mrimContactId){
		MRIMContact mrimContact = getMrimContact(mrimContactId);
		return mrimContact != null ? mrimContact.getImContactName() : mrimContactId;
	}
	
	/**
	 * Callers in this class pass type 2 with flags -1 for local file-transfer notes. The session
	 * is created if needed and marked as chatting.
	 */
	public void putMessageToHistory(int messageType, int flags, String contactId, String messageText, long datetime, boolean historyOptimal){
		MRIMChatSession mrimChatSession = (MRIMChatSession) mImManager.getImChatSession(1, getImProfileId(), contactId);
		if(mrimChatSession == null){
			mrimChatSession = (MRIMChatSession) mImManager.createNewImChatSession(1, getImProfileId(), contactId);
		}
		if(mrimChatSession != null){
			mrimChatSession.handleNewImMessage(new MRIMMessage(messageType, 1, messageText, datetime, flags), historyOptimal);
			mrimChatSession.setChating(true);
		}
	}
	
	public void sendAddContactRequest(int flags, int groupId, String contactProtocolId, String contactName, String phones) throws IOException{
		if(mMrimProtocol != null){
			mMrimProtocol.sendAddContactRequest(flags, groupId, contactProtocolId, contactName, phones);
		}
	}
	
	public void sendAuthorize(String contactProtocolId){
		if(mMrimProtocol != null){
			mMrimProtocol.sendCsAuthorize(contactProtocolId);
		}
	}
	
	/**
	 * Linear search in list order; returns the first contact with the phone, or null when none
	 * matches or no list is loaded.
	 */
	public MRIMContact findContactByPhone(String phone){
		Vector<MRIMContact> mrimContacts = mMrimContacts;
		if(mrimContacts != null){
			int mrimContactsSize = mrimContacts.size();
			for(int i = 0; i < mrimContactsSize; i++){
				MRIMContact mrimContact = mrimContacts.elementAt(i);
				if(mrimContact.doesContactHavePhone(phone)){
					return mrimContact;
				}
			}
		}
		return null;
	}
	
	/**
	 * Requires only the socket to be up, not a loaded contact list as isConnectedToServer does.
	 * The stored password and the fixed string arguments are passed as they stand, and an
	 * IOException is logged and not rethrown.
	 */
	public void sendGetMpopSessionRequestC1PropeData(ICQProfile icqCurrentProfileToSendNotification, 
			int dataPropeVerMajor, int dataPropeVerMinor, 
			String addPostText, int randomUin, String phoneNumberToContract){
		if(mMrimProtocol != null && mMrimProtocol.isConnectedToServer()){
			String password = getImProfilePassword();
			try {
				mMrimProtocol.sendGetMpopSessionRequestC1ProbeData(icqCurrentProfileToSendNotification, "266", 
						"20300", dataPropeVerMajor, dataPropeVerMinor, addPostText, randomUin, phoneNumberToContract, password);
			} catch (IOException e) {
				if(E)Log.e(TAG, e.getMessage());
			}
		}
	}

}
