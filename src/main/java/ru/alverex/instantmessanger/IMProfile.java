/*
 * Abstract base for one messaging account of a given protocol, which also serves as a profile row
 * in the contact list. A profile is stored by serializeToDataOutputStream, which writes its type
 * tag and then the subclass data. It is restored by inflateIMProfileFromDataOutputStream, which
 * reads the tag and hands the rest of the stream to the MRIM or ICQ subclass. Two profiles are
 * equal when their type and id both match. As a list item it is never filterable or hidden, and it
 * keeps an expanded flag that the list can toggle.
 */
package ru.alverex.instantmessanger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import ru.alverex.instantmessanger.activities.contactlist.ContactListItemAbstract;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.mrim.MRIMProfile;

public abstract class IMProfile implements ContactListItemAbstract {
        /**
         * Protocol-neutral status codes 1 to 6, separate from each protocol's own status values.
         */
        public static final int BASE_STATUS_OFFLINE = 1;
        public static final int BASE_STATUS_ONLINE = 2;
        public static final int BASE_STATUS_AWAY = 3;
        public static final int BASE_STATUS_INVISIBLE = 4;
        public static final int BASE_STATUS_CHATREADY = 5;
        public static final int BASE_STATUS_DND = 6;
        
	/**
	 * Type tags written as the first int of a stored profile and compared in equals; the inflate
	 * switch knows only these two values.
	 */
	public static final int IMPROFILE_TYPE_MRIM = 1;
	public static final int IMPROFILE_TYPE_ICQ = 2;
	
	protected IMService mImManager;
	protected String mImServerName;
	protected int mImServerPort;
	
	protected boolean mConnectAtStartup;
	
	/**
	 * Starts expanded; trigExpanded flips it and setExpanded overrides it.
	 */
	protected boolean mExpanded = true;
	
	private int mContactListWeight;

	public IMProfile(IMService manager) {
		mImManager = manager;
	}

	/**
	 * Reads one int tag and lets the matching subclass read the rest, so the stream must have been
	 * written by serializeToDataOutputStream in the same order. A tag of 2 gives an ICQProfile,
	 * while any tag other than 1 or 2 returns null with only the tag consumed. The notification
	 * flag and list weight are passed to the subclass unchanged.
	 */
	public static final IMProfile inflateIMProfileFromDataOutputStream(boolean newMessageNotificationEnabled,int contactListWeight,IMService manager,DataInputStream inputStream) throws IOException {
		IMProfile profile = null;
		int imProfileType =inputStream.readInt();
		switch(imProfileType) 
                {
		case IMProfile.IMPROFILE_TYPE_MRIM:
			profile = MRIMProfile.inflateMRIMProfileFromDataOutputStream(newMessageNotificationEnabled,contactListWeight,manager, inputStream);
			break;
		case IMProfile.IMPROFILE_TYPE_ICQ:
			profile = ICQProfile.inflateICQProfileFromDataOutputStream(newMessageNotificationEnabled,contactListWeight,manager, inputStream);
			break;
		}
		return profile;
	}

	public abstract void resizeImageBeforSendToContactCompleted(File file);
	public abstract void startSendingPhotoToContact(IMContact contact,File file);
	public abstract void handleContactInfoRequest(String imContactEmail);
	public abstract void startConnectintToServer() throws IOException;
	public abstract void setBaseStatus(int statusId) throws IOException;
	public abstract void disconnectFromServer();
	public abstract void startReconnectintToServer() throws IOException;
	
	public abstract void inflateContactListFromDataInputStream(DataInputStream dos,int version) throws IOException;
	public abstract void serializeContactListToDataOutputStream(DataOutputStream dos) throws IOException;
	
	public abstract boolean isConnectedToServer();
	public abstract int getImProfileLoginStatus();
	public abstract void setmLoginStatus(int statusId);
	public abstract boolean isConnecting();
	public abstract boolean isReconnectionInProgress();
	public abstract void handleReconnectionManagerMaxRetryExided();
	public abstract IMMessage handleSendingTextMessage(IMContact contact,String text);
	public abstract Vector<IMContact> getImContacts(); 
	public abstract Vector<IMGroup> getImGroups(); 
	public abstract boolean haveFileTransferReceiveIncomingRequest();
	public abstract IMContact getImContact(String contactName);
	
	
	public abstract String getImProfileName();
        public abstract String getImProfileId();
        public abstract void setImProfileId(String imProfileId);
        public abstract String getImProfilePassword();
	public abstract void setImProfilePassword(String password);
	
	
	public void setExpanded(boolean ex){
		mExpanded = ex;
	}
	
	public boolean isExpanded(){
		
		return mExpanded;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof IMProfile) {
			IMProfile profile = (IMProfile)o;
			// Both type and id must match, so the same id under MRIM and under ICQ counts as two
			// profiles.
			return (profile.getImProfileType() == getImProfileType() && profile.getImProfileId().equals(getImProfileId()));
		}
		else
		{
			return false;
		}
	}
	
	public int getImServerPort(){
		return mImServerPort;
	}
	
	public String getImServerName(){
		return mImServerName;
	}
	
	public abstract int getImProfileType();

	protected abstract void postSerializeToDataOutputStream(DataOutputStream dos) throws IOException;
	
	/**
	 * The tag goes first because the static inflate method reads it to choose the subclass before
	 * any subclass data.
	 */
	public void serializeToDataOutputStream(DataOutputStream dos) throws IOException {
		dos.writeInt(getImProfileType());
		postSerializeToDataOutputStream(dos);
	}

	@Override
	public boolean isFilterable() {
		return false;
	}
	
	/**
	 * Hiding is ignored for profiles, which fits isHiden always returning false.
	 */
	@Override
	public void setHide(boolean hide){
		
	}

	@Override
	public int getContactListItemType() {
		return ContactListItemAbstract.PROFILE;
	}



	@Override
	public String getNameToFilter() {
		return null;
	}

	@Override
	public String getEmailToFilter() {
		return null;
	}

	@Override
	public boolean isHiden() {
		return false;
	}
	
	/**
	 * A constant hash keeps equal profiles hashing alike, whatever their type and id.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
	
	public boolean isConnectAtStartup(){
		return mConnectAtStartup;
	}
	
	public void setConnectAtStartup(boolean connect){
		mConnectAtStartup = connect;
	}
	
	public void trigExpanded(){
		mExpanded = !mExpanded;
	}

	@Override
	public int getContactListWeight() {
		return mContactListWeight;
	}
	@Override
	public void setContactListWeight(int weight) {
		mContactListWeight = weight;
	}
}
