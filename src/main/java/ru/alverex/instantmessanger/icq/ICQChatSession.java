/*
 * Holds the state of one ICQ conversation: the contact id and name, an ordered message list, and a
 * table of unconfirmed messages keyed by cookie. New messages enter through
 * postHandleNewImMessage, which appends them and files unconfirmed direction-2 ones under their
 * cookie. History messages go to the front of the list instead. Acknowledgement handling finds a
 * message with getIcqMessageByCookie and drops it with removeMessageFromMessageQueueToAck. Contact
 * and profile details are read through the profile.
 */
package ru.alverex.instantmessanger.icq;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMMessage;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMServiceInterface;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;

public class ICQChatSession extends IMChatSession {

	private String mIcqContactId = null;
	private Vector<ICQMessage> mIcqMessages = null;
	private ICQProfile mIcqProfile = null;
	/**
	 * An entry stays until removeMessageFromMessageQueueToAck gets its cookie, even after the
	 * message leaves the list; a second message with the same cookie replaces the first.
	 */
	private Hashtable<Long, ICQMessage> mMessageQueueToAck = null;
	/**
	 * Copied at construction and changed only by setImContactName, so it can differ from the
	 * profile's contact.
	 */
	private String mIcqContactName = null;
	
	public ICQChatSession(IMServiceInterface imsi, ICQProfile icqProfile, ICQContact icqContact, Context context) {
		super(imsi, icqProfile, icqContact, context);
		
		mIcqProfile = icqProfile;
		mIcqContactId = icqContact.getImContactId();
		mIcqContactName = icqContact.getImContactName();
		
		mIcqMessages = new Vector<ICQMessage>();
		mMessageQueueToAck = new Hashtable<Long, ICQMessage>();		
	}
	
	@Override
	public void addImMessageFromHistory(IMMessage msg)
	{
		// 2 is the ICQ protocol type
		if(msg != null && msg.getImProtocolType() == 2)
			mIcqMessages.insertElementAt((ICQMessage)msg, 0);		
	}
	
	public ICQMessage getIcqMessageByCookie(long cookie) {
		
		return mMessageQueueToAck.get(new Long(cookie));
	}
	
	/**
	 * Returns the live vector itself, so callers see and can change the session's messages.
	 */
	public synchronized Vector<ICQMessage> getIcqMessages() {
		
		return mIcqMessages;
	}
	
	@Override
	public IMContact getImContact() {
		
		return mIcqProfile.getImContact(mIcqContactId);
	}

	@Override
	public String getImContactId() {
		
		return mIcqContactId;
	}

	@Override
	public String getImContactName() {
		
		return mIcqContactName;
	}

	@Override
	public int getImMessagesCount() {
		
		return mIcqMessages.size();
	}

	@Override
	public IMProfile getImProfile() {
		
		return mIcqProfile;
	}

	@Override
	public String getImProfileId() {
		
		return mIcqProfile.getImProfileId();
	}

	@Override
	public String getImProfileName() {
		
		return mIcqProfile.getImProfileName();
	}

	@Override
	public int getImProfileType() {

		return 2;
	}

	@Override
	public int getIncomingMessageNotificationDrawableId() {

		return (haveUnreadFileTransferReceiveIncomingRequest() ? R.drawable.ic_files : R.drawable.icq_msg_in);
	}

	@Override
	public boolean haveUnreadFileTransferReceiveIncomingRequest() {

		ICQFileReceiverProtocol fileReceiverProtoclSession = mIcqProfile.getCurrentFileReceiverSession();
		// The null check must come before the id comparison, so a missing receiver session gives
		// false.
		return (getUnreadMessageCount() > 0
			&& fileReceiverProtoclSession != null
			&& fileReceiverProtoclSession.getIcqContactId().equals(mIcqContactId)
			&& fileReceiverProtoclSession.getState() == 9);
	}

	@Override
	public boolean isLastMessage(IMMessage msg) {
		
		// The size check avoids lastElement, which throws on an empty vector.
		return (mIcqMessages.size() > 0 ? (mIcqMessages.lastElement().equals(msg)) : false);
	}
	
	@Override
	public void postHandleNewImMessage(IMMessage msg) {

		if(msg != null) {
			
			// The cast throws ClassCastException for any message that is not an ICQMessage.
			ICQMessage icqMessage = (ICQMessage)msg;
			mIcqMessages.addElement(icqMessage);
			// Unconfirmed messages of direction 2 wait for an acknowledgement by cookie
			if (icqMessage.getDirectionType() == 2
				&& !icqMessage.getConfirmationStatus()
				&& !icqMessage.getIsNotDelivered()) {
			
				mMessageQueueToAck.put(new Long(icqMessage.getIcqMessageCookie()), icqMessage);
			}
		}
	}
		
	public void removeMessageFromMessageQueueToAck(long cookie) {
		
		mMessageQueueToAck.remove(new Long(cookie));
	}
	
	public void removeIcqMessageFromSession(ICQMessage thisMessage) {
		
		// Removes only the first equal element and leaves the ack table untouched.
		mIcqMessages.remove(thisMessage);
	}
	
	public void setImContactName(String contactName) {
		
		mIcqContactName = contactName;
	}
}
