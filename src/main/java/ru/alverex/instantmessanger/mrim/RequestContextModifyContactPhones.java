/*
 * Request context pairing an MRIMContact with the new phones string requested for it, under type
 * REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_PHONE.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextModifyContactPhones extends RequestContext {
	private MRIMContact mMrimContact;
	private String mNewPhones;
	
	public RequestContextModifyContactPhones(int seq, MRIMContact mrimContact, String newPhones) {
		super(seq);
		mMrimContact = mrimContact;
		mNewPhones = newPhones;
	}
	
	public MRIMContact getMrimContact() {
		return mMrimContact;
	}

	public String getNewPhones() {
		return mNewPhones;
	}
	
	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_PHONE;
	}
}
