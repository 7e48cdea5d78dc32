/*
 * Declares the operations of the service that owns the instant-messaging accounts (IM profiles),
 * their chat sessions, message history adapters, notification alerts and app-wide settings.
 * Callers register an Android Handler as a listener. Integer MESSAGE_ codes, passed to
 * sendMessageToListeners with a protocol type, an int argument and an object, describe what has
 * happened. Profiles are looked up by protocol type plus uin, and chat sessions by protocol type,
 * the profile's uin and the contact's uin. The handle… methods are how screens and protocol code
 * pass user actions and protocol events to the service.
 */
package ru.alverex.instantmessanger;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.Vector;

import ru.alverex.instantmessanger.activities.contactlist.ContactListAction;
import ru.alverex.instantmessanger.icq.ICQRequestContextFullContactInfo;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileSenderProtocol;
import ru.alverex.instantmessanger.mrim.MRIMChatSession;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.activities.MrimChatHistory;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;

public interface IMServiceInterface {
	/**
	 * The MESSAGE_ codes run from 1 to 66 in declaration order with no gaps or repeats, so a new
	 * code needs the next free value, 67, to stay distinct from every existing one.
	 */
	public static final int MESSAGE_SERVICE_INITIALIZED = 1;
	public static final int MESSAGE_CONTACT_LIST_LOADED = 2;

	// Generic
	public static final int MESSAGE_PROFILE_DISCONNECTED = 3;
	/**
	 * Codes without MRIM or ICQ in their name are generic, and sendMessageToListeners takes a
	 * separate protocolType parameter that can go with them.
	 */
	public static final int MESSAGE_IMCONTACT_STATUS_CHANGED = 4;
	public static final int MESSAGE_IMCHATSESSION_UPDATE = 5;
	public static final int MESSAGE_IMCONTACT_IMAGE_LOADED = 6;

	public static final int MESSAGE_MRIMCONTACT_BLOG_STATUS = 7;
	public static final int MESSAGE_EDIT_ACCOUNTS_DONE = 8;
	public static final int MESSAGE_ADD_ACCOUNT_ALREADY_EXISTS = 9;
	public static final int MESSAGE_NEW_IMPROFILE_ADDED = 10;
	public static final int MESSAGE_DELETE_ACCOUNT_NOT_EXISTS = 11;

	public static final int MESSAGE_IMPROFILE_DELETED = 12;
	public static final int MESSAGE_IMPROFILE_CHANGED = 13;
	public static final int MESSAGE_IMPROFILES_CL_SAVED = 14;
	public static final int MESSAGE_IMPROFILES_CL_LOADED = 15;
	public static final int MESSAGE_IMSERVICE_SHUTDOWN = 16;
	public static final int MESSAGE_IMCHATSESSION_CLOSED = 17;
	public static final int MESSAGE_IMCHATSESSION_INACTIVE = 18;
	public static final int MESSAGE_MRIMCONTACTINFO_LOADED = 19;
	public static final int MESSAGE_MRIMCONTACTINFO_UPDATED = 20;
	public static final int MESSAGE_SMS_MESSAGE_UNDELIVERED = 21;
	public static final int MESSAGE_MRIM_AUTHORIZATION_REQUEST = 22;
	/**
	 * Получено сообщение от контакта, которого нет в контакт листе
	 */
	public static final int MESSAGE_TEXT_MESSAGE_OUT_OF_CL = 23;
	public static final int MESSAGE_MRIM_CONTACT_FINDED = 24;
	public static final int MESSAGE_NEW_IMCONTACT_ADDED = 25;
	public static final int MESSAGE_NEW_IMCONTACT_ADDING_ERRPR = 26;
	public static final int MESSAGE_IMPROFILE_STATUS_CHANGED = 27;
	public static final int MESSAGE_IMPROFILE_INVALID_LOGIN_OR_PASSWORD = 28;
	public static final int MESSAGE_IMPROFILE_MICROPOST_STATUS = 29;
	public static final int MESSAGE_NEW_IMMESSAGE_RECEIVED = 30;
	public static final int MESSAGE_IMPROFILE_LOGOUT_BY_SERVER = 31;
	public static final int MESSAGE_IMPROFILE_INVALID_LOGIN_ANOTHER_REASONE = 32;
	public static final int MESSAGE_ICQ_NEED_ONLINE_MRIM_PROFILE_CONNECT_QUESTION = 33;
	public static final int MESSAGE_ICQ_NEED_ONLINE_MRIM_PROFILE_CREATE_QUESTION = 34;
	public static final int MESSAGE_IMPROFILE_DISCONNECT_DOUBLE_LOGIN = 35;
	public static final int MESSAGE_ICQPROFILE_FULL_CONTACT_INFO_RECEIVED = 36;
	public static final int MESSAGE_ICQPROFILE_AUTHORIZATON_REPLY = 37;
	public static final int MESSAGE_ICQPROFILE_AUTHORIZATON_REQUEST = 38;
	public static final int MESSAGE_BACKGROUND_OPERATION_SUCCESS = 39;
	public static final int MESSAGE_BACKGROUND_OPERATION_ERROR = 40;

	/**
	 * Authorization request from MRIM contact.
	 */
	public static final int MESSAGE_MRIMPROFILE_AUTHORIZATON_REQUEST = 41;

	/**
	 * Indicates that a new {@link IMProfile} delayed action was added.
	 */
	public static final int MESSAGE_IMPROFILE_NEW_DELAYED_ACTION = 42;
	/**
	 * Indicates that contact list should be invalidated.
	 */
	public static final int MESSAGE_INVALIDATE_CONTACT_LIST = 43;

	/**
	 * Indicates that some changes were done in contact status image for temporary purposes
	 * (such as shortly appearing of some events like chat inactivity etc). In this message
	 * we aren't changing contact in DB or sort of it; we just inform GUI about that it should
	 * redraw dynamically.
	 */
	public static final int MESSAGE_IMCONTACT_STATUS_IMAGE_TEMPORARY_CHANGED = 44;

	/**
	 * MRIM sending has five "completed" outcomes (success, error, canceled, no reply, declined)
	 * plus two codes for the peer declining or canceling. Receiving has an incoming request,
	 * progress, success and a peer cancel.
	 */
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_STARTED = 45;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_PROGRESS_UPDATE = 46;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_COMPLETED_SUCCESS = 47;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_COMPLETED_ERROR = 48;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_COMPLETED_CANCELED = 49;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_COMPLETED_NO_REPLY = 50;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_COMPLETED_DECLINED = 51;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_DECLINED_BY_PEER = 52;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_SEND_CANCELED_BY_PEER = 53;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_RECV_INCOMING_REQUEST = 54;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_RECV_PROGRESS_UPDATE = 55;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_RECV_COMPLETED_SUCCESS = 56;
	public static final int MESSAGE_MRIM_FILE_TRANSFER_RECV_CANCELED_BY_PEER = 57;
	
	/**
	 * The ICQ transfer codes are a smaller set than the MRIM ones: there are no codes for
	 * canceled, no reply or peer decline/cancel, and none for a receive-side peer cancel.
	 */
	public static final int MESSAGE_ICQ_FILE_TRANSFER_SEND_STARTED = 58;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_SEND_PROGRESS_UPDATE = 59;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_SEND_COMPLETED_SUCCESS = 60;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_SEND_COMPLETED_ERROR = 61;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_SEND_COMPLETED_DECLINED = 62;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_RECV_INCOMING_REQUEST = 63;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_RECV_PROGRESS_UPDATE = 64;
	public static final int MESSAGE_ICQ_FILE_TRANSFER_RECV_COMPLETED_SUCCESS = 65;
	
	public static final int MESSAGE_RESIZE_IMAGE_BEFOR_SEND_TO_CONTACT_COMPLETED = 66;

	/**
	 * Listeners are plain Android Handlers rather than a callback interface, and
	 * unregisterListener takes the same Handler instance to remove it.
	 */
	public void registerListener(Handler callback);
	public void unregisterListener(Handler callback);
	
	public void initialize();
	public void startShutdown(); 
	public int checkVector(Context context);
	/**
	 * A profile is identified by the pair of protocol type and uin, and the same pair is what
	 * closeImChatSessionsForImProfile takes.
	 */
	public IMProfile getImProfile(int protocolType, String uin); 
	public Vector<IMProfile> getImProfiles();
	public IMProfile createIMProfile(int protocolType, String uin, String password, boolean isStatusOnline);
	public void deleteIMProfile(IMProfile profile);
	public int getImProfilesCount();
	public boolean isAnyImProfileHasContacts();
	public boolean isAnyImProfileConnecting();
	/**
	 * These three by-type queries share one protocolType filter: the profiles themselves, how many
	 * there are, and how many of them are connected.
	 */
	public Vector<IMProfile> getImProfilesByType(int protocolType);
	public int getImProfilesCountByType(int protocolType);
	public int getImProfilesConnectedCountByType(int protocolType);
	public void startAllProfilesConnectingToServers();
	public void disconnectAllProfilesFromServers();
	public boolean isImServiceInitialized();
	
	/**
	 * The adapter is obtained from the owning contact but released by the key triple of protocol
	 * type, profile uin and contact uin. Each adapter fetched should be released with the matching
	 * triple, and both calls can throw IOException.
	 */
	public IMMessageHistoryAdapter getImMessageHistoryAdapter(IMContact owner, Context ctx, MrimChatHistory mrimChatHistory) throws IOException;
	public void releaseImMessageHistoryAdapter(int protocolType, String uinProtocol, String uinContact) throws IOException;
	
	public Vector<IMChatSession> getImChatSessions();
	/**
	 * createNewImChatSession and getImChatSession take the same key triple, so a lookup by that
	 * triple finds the session that creation made for it.
	 */
	public IMChatSession createNewImChatSession(int protocolType, String uinProtoCol, String uinContact);
	public IMChatSession getImChatSession(int protocolType, String uinProtoCol, String uinContact);
	/**
	 * isClockwise picks the direction of travel through the session list. intentNextChat and
	 * intentPrevChat below are the two directions as screen transitions, taking the current
	 * session, a Context and the Activity being left.
	 */
	public IMChatSession getNextImChatSession(IMChatSession chatSession, boolean isClockwise, boolean lastMessageIfInactive);
	public void closeImChatSession(IMChatSession chatSession);

	public void cancellAllNotificationBarAlerts();
	public boolean getTypingNotificationAcceptSettings();
	public boolean getTypingNotificationSendSettings();
	public ICQRequestContextFullContactInfo getCachedICQRequestContextFullContactInfo();
	public void clearCachedICQRequestContextFullContactInfo();
	public void clearC1ProbeStatusConnectIfNeedFlag();

	public void intentNextChat(IMChatSession chatSession, Context context, Activity fromActivity);
	public void intentPrevChat(IMChatSession chatSession, Context context, Activity fromActivity);

	public void startLoadingImContactImage(IMContact contact);
	/**
	 * The four values are the event code, the protocol it concerns, a free int argument and an
	 * arbitrary payload object, which may differ in type from one code to another.
	 */
	public void sendMessageToListeners(int messageNumber, int protocolType, int arg, Object data);
	public void closeImChatSessionsForImProfile(int protocolType, String uin);
	public void handleReceivedTextMessage(IMChatSession chatSession, IMMessage message);
	public void handleSendingTextMessage(IMChatSession chatSession, String text);
	public boolean isAllImProfilesHasNoContacts();

	/**
	 * The delayed actions and the contact-list-activity active flag are state shared with the
	 * contact list screen, which toggles the flag through the two setters as it becomes active or
	 * inactive.
	 */
	public Vector<ContactListAction> getContactListDelayedActions();
	public boolean getContactListActivityIsActive();
	public void setContactListActivityActive();
	public void setContactListActivityInactive();
	/**
	 * Both callbacks take the protocol-specific session object as the IMChatSession type.
	 */
	public void handleImChatSessionBecomeActive(IMChatSession protocolSpecificChatSession);
	public void handleImChatSessionBecomeInactive(IMChatSession protocolSpecificChatSession);
	public void handleContactListLoaded(IMProfile imProfile);
	public void handleReceivedWakeupMessage(IMChatSession chatSession, IMMessage wakeupMessage);
	public void handleSendingMrimSMSTextMessage(IMChatSession chatSession, String phoneNumber, String message);
	public void handleContactNameModificationRequest(MRIMProfile mrimProfile, MRIMContact mrimContact, String newName);
	public void handleMrimContactPhonesModified(MRIMProfile mrimProfile, MRIMContact mrimContact, String newPhones);
	
	public void deleteHistoryFiles(IMContact imContact);
	public boolean isChatWithContactOpened(IMContact contact);
	
	public String getMicroblogMessage();
	public void sendMrimAuthorize(String uin, String uinTo);
	public void handleFindContactByEmailRequest(String email);
	public void handleSendingMrimWakeupMessage(MRIMContact mrimContact, MRIMChatSession chatSession);
	/**
	 * Contact info can be requested by the key of profile protocol, profile uin and contact uin,
	 * or directly by the contact object.
	 */
	public void handleContactInfoRequest(int protocolType, String uin, String uinContact);
	public void handleContactInfoRequest(IMContact contact);

	/**
	 * Timestamps are longs and the algorithm flag is a boolean, matching the three fields of
	 * IMSettingsApplicationSpecific.
	 */
	public void setAppGlobalSettingsLastNewVersionNotificationShow(long value);
	public long getAppGlobalSettingsLastNewVersionNotificationShow();

	public void setAppGlobalSettingsIcqLastC1ProbeSettingsRequest(long value);
	public long getAppGlobalSettingsIcqLastC1ProbeSettingsRequest();

	public void setAppGlobalSettingsIcqC1AlgorithmIsOn(boolean value);
	public boolean getAppGlobalSettingsIcqC1AlgorithmIsOn();

	/**
	 * These handle… callbacks cover profile changes, contact status changes carrying both new and
	 * previous status indexes, disconnects, user-canceled file sends for each protocol, and MRIM
	 * microblog posts.
	 */
	public void handleImProfileChanged(IMProfile imProfile);
	public void handleImContactStatusChanged(IMContact contact, int newStatusIndex, int prevStatusIndex);
	public void hanldeProfileDisconnected(IMProfile imProfile);
	public void handleMrimFileTransferSendCanceledByUser(FileSenderProtocol fileSenderProtocol);
	public void handleIcqFileTransferSendCanceledByUser(ICQFileSenderProtocol fileSenderProtocol);
	public void handleMrimPostMicroblog(MRIMProfile mrimProfile, String microblogMessage);
}
