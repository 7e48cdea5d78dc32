/*
 * Request context holding the email of a contact-info request.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextContactInfo extends RequestContext {
	private String mEmail;
	
	/**
	 * Takes email before seq, the reverse of the other contexts.
	 */
	public RequestContextContactInfo(String email, int seq) {
		super (seq);
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}


	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_CONTACT_INFO;
	}
}
