/*
 * Carries the identifier, group and nickname tied to one request id and reports the user-info
 * authorization-flag context type, so the group and nickname are at hand when the answer arrives.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextUserInfoAuthorizationFlag extends ICQRequestContext {

	private ICQGroup mIcqGroup;
	private String mUinOrEmail;
	private String mNickname;

	public ICQRequestContextUserInfoAuthorizationFlag(int requestId, String uinOrEmail, ICQGroup group, String nickname) {
		super(requestId);
		mUinOrEmail = uinOrEmail;
		mIcqGroup = group;
		mNickname = nickname;
	}

	public ICQGroup getIcqGroup() {
		return mIcqGroup;
	}

	public String getNickname() {
		return mNickname;
	}

	@Override
	public int getType() {
		return ICQ_REQUEST_CONTEXT_TYPE_USER_INFO_AUTHORIZATION_FLAG_REQUEST;
	}

	/**
	 * Returns the constructor's uinOrEmail argument as given.
	 */
	public String getUin() {
		return mUinOrEmail;
	}

}
