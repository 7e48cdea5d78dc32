/*
 * Action signalling a rejected login or password for a profile; it stores that profile and reports
 * type 5, with the title as the first constructor argument.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.IMProfile;

public class ContactListActionImProfileInvalideLoginOrPassword extends
		ContactListAction {

	private IMProfile mImProfile;
	
	public ContactListActionImProfileInvalideLoginOrPassword(String actionTitle, IMProfile improile) {
		super(actionTitle);
		mImProfile = improile;
	}
	
	public IMProfile getImProfile() {
		return mImProfile;
	}

	@Override
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_IMPROFILE_INVALID_LOGIN_OR_PASSWORD;
	}


}
