/*
 * Request context holding the MRIMContact named in a remove request, under type
 * REQUEST_CONTEXT_TYPE_REMOVE_CONTACT_REQEST.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextRemoveContact extends RequestContext {
	private MRIMContact mMrimContact;
	
	public RequestContextRemoveContact(int seq, MRIMContact contact) {
		super(seq);
		mMrimContact = contact;
	}

	public MRIMContact getMrimContact() {
		return mMrimContact;
	}

	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_REMOVE_CONTACT_REQEST;
	}
}
