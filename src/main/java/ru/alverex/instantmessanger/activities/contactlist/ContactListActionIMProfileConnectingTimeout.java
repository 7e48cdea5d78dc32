/*
 * Action raised when a profile's connection attempt times out; it keeps the profile and an int
 * status supplied by the caller, and reports type 4. Here the title is the last constructor
 * argument.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.IMProfile;

public class ContactListActionIMProfileConnectingTimeout extends
		ContactListAction {
	
	private IMProfile mImProfile;
	private int mStatus;

	public ContactListActionIMProfileConnectingTimeout(IMProfile connectingProfile, int status, String actionTitle) {
		super(actionTitle);
		mImProfile = connectingProfile;
		mStatus = status;
	}
	
	public IMProfile getImProfile() {
		return mImProfile;
	}
	
	public int getStatus() {
		return mStatus;
	}

	@Override
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_IMPROFILE_CONNECTING_TIMEOUT;
	}
}
