/*
 * Request context of type REQUEST_CONTEXT_TYPE_ADD_CONTACT_ID that stores the flags, group id,
 * email and name of an add-contact request and returns them through its getters.
 */
package ru.alverex.instantmessanger.mrim;

public class RequestContextAddContact extends RequestContext {
	private int mFlags;
	private int mGroupId;
	private String mEmail;
	private String mName;
	
	public RequestContextAddContact(int seq, int flags, int groupId, String email, String name) {
		super(seq);
		mFlags = flags;
		mGroupId = groupId;
		mEmail = email;
		mName = name;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public int getFlags() {
		return mFlags;
	}
	
	public int getGroupId() {
		return mGroupId;
	}

	public String getName() {
		return mName;
	}
	
	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_ADD_CONTACT_ID;
	}
}
