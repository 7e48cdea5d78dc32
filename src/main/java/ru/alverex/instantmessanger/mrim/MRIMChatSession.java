/*
 * Holds one MRIM conversation with a single contact. It keeps the ordered list of messages shown
 * in the chat and a table of outgoing messages awaiting acknowledgement, keyed by packet sequence
 * number. postHandleNewImMessage appends each new message, queues it for acknowledgement when
 * needed and updates the microblog-only unread flag. The protocol side later finds queued messages
 * with getMrimMessageBySeq and drops them with removeMessageFromMessageQueueToAck. The
 * notification icon is picked from file-transfer state and microblog state.
 */
package ru.alverex.instantmessanger.mrim;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMMessage;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMServiceInterface;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;

public class MRIMChatSession extends IMChatSession {

	private String mMrimContactId;
	private String mMrimContactName;
	private Vector<MRIMMessage> mMrimMessages;
	private MRIMProfile mMrimProfile;
	/**
	 * Outgoing messages still waiting for confirmation, keyed by their MRIM packet sequence
	 * number; entries leave only through removeMessageFromMessageQueueToAck.
	 */
	private Hashtable<Integer, MRIMMessage> mMessageQueueToAck;
	/**
	 * True while the unread messages in this session are microblog (blogostatus) posts only;
	 * selects the microblog notification icon.
	 */
	private boolean mOnlyMicroblogMessagesUnread = false;
	
	public MRIMChatSession(IMServiceInterface imService, MRIMProfile mrimProfile, 
	        MRIMContact contact, Context context) {
		super(imService, mrimProfile, contact, context);
		mMrimProfile = mrimProfile;
		mMrimContactId = contact.getImContactId();
		mMrimContactName = contact.getImContactName();
		mMrimMessages = new Vector<MRIMMessage>();
		mMessageQueueToAck = new Hashtable<Integer, MRIMMessage>();
	}
	
	public void addImMessageFromHistory(IMMessage message) {
		// Each history entry is inserted at index 0, before everything already held, so live
		// messages appended later stay at the end; null and messages whose protocol type is not 1
		// are ignored.
		if (message != null && message.getImProtocolType() == 1) {
			mMrimMessages.insertElementAt((MRIMMessage) message, 0);
		}
	}
	
	public IMContact getImContact() {
		return mMrimProfile.getImContact(mMrimContactId);
	}
	
	public String getImContactId() {
		return mMrimContactId;
	}
	
	public String getImContactName() {
		return mMrimContactName;
	}
	
	public int getImMessagesCount() {
		return mMrimMessages.size();
	}
	
	public IMProfile getImProfile() {
		return mMrimProfile;
	}
	
	public String getImProfileId() {
		return mMrimProfile.getImProfileId();
	}
	
	public String getImProfileName() {
		return mMrimProfile.getImProfileName();
	}
	
	public int getImProfileType() {
		return 1;
	}

	public int getIncomingMessageNotificationDrawableId() {
	    // Priority: a pending incoming file request wins over microblog-only unread state, which
	    // wins over the plain incoming-message icon.
	    int res = R.drawable.ic_message_incoming;
	    if (haveUnreadFileTransferReceiveIncomingRequest()) {
	        res = R.drawable.ic_files;
	    } else if (isOnlyMicroblogMessagesUnread()){
	        res = R.drawable.ic_message_blogostatus;
	    }
	    return res;
	}
	
	public MRIMMessage getMrimMessageBySeq(int seqId) {
	    // Returns null when no message with that sequence is waiting for acknowledgement.
	    return mMessageQueueToAck.get(new Integer(seqId));
	}
	
	public synchronized Vector<MRIMMessage> getMrimMessages() {
		// Hands out the session's own vector, not a copy, so callers see and affect later
		// additions.
		return mMrimMessages;
	}

    public boolean haveUnreadFileTransferReceiveIncomingRequest() {
        FileReceiverProtocol fileReceiverProtocol = mMrimProfile.getCurrentFileReceiverSession();
        // True only when something is unread, the profile's current file receiver belongs to this
        // contact, and that receiver is in state 9.
        if (getUnreadMessageCount() > 0 && fileReceiverProtocol != null && 
                fileReceiverProtocol.getMrimContactId().equals(mMrimContactId) &&
                fileReceiverProtocol.getState() == 9) {
            return true;
        }
        return false;
    }
	
	public boolean isLastMessage(IMMessage message) {
		boolean buf = false;
		if (mMrimMessages.size() > 0) {
			// Compares with equals against the newest message; an empty session gives false.
			buf = mMrimMessages.lastElement().equals(message);
		}
		return buf;
	}

    public boolean isOnlyMicroblogMessagesUnread() {
        return mOnlyMicroblogMessagesUnread;
    }
	
	public void postHandleNewImMessage(IMMessage imMessage) {
		if (imMessage != null) {
			MRIMMessage message = (MRIMMessage) imMessage;
			mMrimMessages.addElement(message);
			// Only messages with direction 2 that are neither confirmed nor flagged as undelivered
			// are queued, keyed by their packet sequence so an acknowledgement can find them.
			if (message.getDirectionType() == 2 && 
					!message.getConfirmationStatus() && !message.getIsNotDelivered()) {
				mMessageQueueToAck.put(new Integer(message.getMrimPacketSeq()), message);
			}
	        // Any non-microblog message clears the flag; a microblog message sets it only when
	        // getUnreadMessageCount() is exactly 1, e.g. count 1 gives 1 - 1 == 0 and turns it on,
	        // while count 3 leaves it unchanged.
	        if (!message.isBlogostatusMessage()) {
	            mOnlyMicroblogMessagesUnread = false;
	        } else {
	            if (getUnreadMessageCount() - 1 == 0) {
	                mOnlyMicroblogMessagesUnread = true;
	            }
	        }
		}
	}
	
	public void removeMessageFromMessageQueueToAck(int seq) {
		// Removing a sequence that is not queued does nothing.
		mMessageQueueToAck.remove(new Integer(seq));
	}
	
	public void removeMrimMessageFromSession(MRIMMessage message) {
		mMrimMessages.remove(message);
	}
}
