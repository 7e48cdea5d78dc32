/*
 * Group row that opts out of filtering: isFilterable returns false, and the name, email and
 * profile accessors all return null, so callers must check for null before using them.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;

public class ContactListItemsGroup extends IMGroup {

	public ContactListItemsGroup(String uniqueId) {
		super(uniqueId);
	}

	@Override
	public String getEmailToFilter() {
		return null;
	}


	@Override
	public IMProfile getImProfile() {
		return null;
	}


	@Override
	public String getNameToFilter() {
		return null;
	}


	@Override
	public boolean isFilterable() {
		return false;
	}
	
}
