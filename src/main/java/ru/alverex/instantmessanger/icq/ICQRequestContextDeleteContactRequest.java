/*
 * Remembers which ICQContact a delete request with a given id targets, typed
 * REQUEST_CONTEXT_TYPE_DELETE_CONTACT_REQUEST for lookup in ICQRequestContextManager.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextDeleteContactRequest extends ICQRequestContext {

	private ICQContact mIcqContact;

	public ICQRequestContextDeleteContactRequest(int requestId,
			ICQContact icqContact) {
		super(requestId);

		mIcqContact = icqContact;
	}

	public ICQContact getIcqContact() {
		return mIcqContact;
	}

	@Override
	public int getType() {
		return ICQRequestContext.REQUEST_CONTEXT_TYPE_DELETE_CONTACT_REQUEST;
	}
}
