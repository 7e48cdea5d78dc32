/*
 * Keeps the details of a pending add-contact request under its request id: the uin string,
 * destination group, nickname, whether authorization is required and an item id. It reports
 * ICQ_REQUEST_CONTEXT_TYPE_ADD_CONTACT_REQUEST so ICQRequestContextManager can match it by id and
 * type.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextAddContact extends ICQRequestContext {

	private ICQGroup mIcqGroup;

	private String mNickname;

	private String mUinOrEmail;

	private boolean mAuthorizatonRequired;

	private int mItemId;

	public ICQRequestContextAddContact(int requestId, String icqUin,
			ICQGroup icqGroup, String nickname, boolean authorizatonRequired,
			int itemId) {

		super(requestId);
		mUinOrEmail = icqUin;
		mIcqGroup = icqGroup;
		mNickname = nickname;
		mAuthorizatonRequired = authorizatonRequired;
		mItemId = itemId;
	}

	public boolean getAuthorizationRequired() {
		return mAuthorizatonRequired;
	}

	public ICQGroup getIcqGroup() {
		return mIcqGroup;
	}

	public int getItemId() {
		return mItemId;
	}

	public String getNickname() {
		return mNickname;
	}

	@Override
	public int getType() {
		return ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_ADD_CONTACT_REQUEST;
	}

	public String getUin() {
		return mUinOrEmail;
	}
}
