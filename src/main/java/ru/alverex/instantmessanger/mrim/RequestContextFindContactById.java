/*
 * Request context for a find-contact-by-id lookup, holding the searched email under type
 * REQUEST_CONTEXT_TYPE_FIND_CONTACT_BY_ID.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextFindContactById extends RequestContext {
	private String mEmail;

	public RequestContextFindContactById(int seq, String email) {
		super(seq);
		mEmail = email;
	}

	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_FIND_CONTACT_BY_ID;
	}
	
	public String getEmail() {
		return mEmail;
	}

}
