/*
 * Holds the contact and the new name for one rename request, tagged with the request id passed to
 * the superclass, and reports the rename context type.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextRenameContactRequest extends ICQRequestContext {

	private ICQContact mIcqContact;
	private String mNewName;

	public ICQRequestContextRenameContactRequest(int requestId, ICQContact icqContact, String newName) {
		super(requestId);
		mIcqContact = icqContact;
		mNewName = newName;
	}

	public ICQContact getIcqContact() {
		return mIcqContact;
	}

	public String getNewName() {
		return mNewName;
	}
	
	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_RENAME_CONTACT_REQUEST;
	}

}
