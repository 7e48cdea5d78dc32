/*
 * Action reporting that connecting a profile failed; it keeps the affected IMProfile and reports
 * type 6. The profile field is public, so it can also be reassigned after construction.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.IMProfile;

public class ContactListActionConnectingFailed extends ContactListAction {

	public IMProfile mImProfile;

	public ContactListActionConnectingFailed(String actionTitle,
			IMProfile imProfile) {
		super(actionTitle);
		this.mImProfile = imProfile;
	}

	public IMProfile getImProfile() {
		return mImProfile;
	}
	
	@Override
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_IMPROFILE_CONNECTING_FAILED;
	}

}
