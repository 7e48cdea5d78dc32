/*
 * Action for an MRIM authorization request. It holds the MRIM profile, contact id, nickname and
 * request text, returns them unchanged from getters, and reports type 2. The constructor order is
 * title, profile, contactId, nickname, authMessage. Four of these parameters are strings, so
 * swapping any of them compiles silently.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.mrim.MRIMProfile;

public class ContactListActionHandleMrimAuthRequest extends ContactListAction {

	private MRIMProfile mMrimProfile;
	private String mConctactId;
	private String mNickname;
	private String mAuthMessage;
	
	public ContactListActionHandleMrimAuthRequest(String actionTitle, MRIMProfile profile, String contactId, String nickname, 
			String authMessage) {
		super(actionTitle);
		mMrimProfile = profile;
		mConctactId = contactId;
		mNickname = nickname;
		mAuthMessage = authMessage;
	}

	public String getAuthMessage() {
		return mAuthMessage;
	}
	
	public String getContactId() {
		return mConctactId;
	}

	public MRIMProfile getMrimProfile() {
		return mMrimProfile;
	}

	public String getNickname() {
		return mNickname;
	}
	

	@Override
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_HANDLE_MRIM_AUTH_REQUEST;
	}

}
