/*
 * Action for an incoming ICQ authorization request. It stores the receiving ICQ profile, the
 * requesting UIN and the request message, returns them unchanged from getters, and reports type 1.
 * Unlike most sibling actions, the constructor takes the title last, and its three strings share a
 * type, so swapped arguments still compile.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.icq.ICQProfile;

public class ContactListActionHandleIcqAuthorizationRequest extends
		ContactListAction {

	private String mRequestedUin;
	private String mAuthMessage;
	private ICQProfile mIcqProfile;
	
	public ContactListActionHandleIcqAuthorizationRequest(ICQProfile icqProfile, String reqestedUin, String authMessage, String actionTitle) {
		super(actionTitle);		
		mRequestedUin = reqestedUin;
		mAuthMessage = authMessage;
		mIcqProfile = icqProfile; 
	}

	public String getAuthMessage() {
		return mAuthMessage;
	}

	public ICQProfile getIcqProfile() {
		return mIcqProfile;
	}

	public String getRequestedUin() {
		return mRequestedUin;
	}

	/**
	 * Overrides the base method even without the annotation.
	 */
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_HANDLE_ICQ_AUTH_REQUEST;
	}


}
