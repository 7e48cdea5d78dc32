/*
 * Request context pairing an MRIMContact with the new name requested for it, under type
 * REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_NAME.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextModifyContactName extends RequestContext {
	private MRIMContact mMrimContact;
	private String mNewName;
	
	public RequestContextModifyContactName(int seq, MRIMContact mrimContact, String newName) {
		super(seq);
		mMrimContact = mrimContact;
		mNewName = newName;
	}

	public MRIMContact getMrimContact() {
		return mMrimContact;
	}
	
	public String getNewName() {
		return mNewName;
	}
	
	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_NAME;
	}
}
