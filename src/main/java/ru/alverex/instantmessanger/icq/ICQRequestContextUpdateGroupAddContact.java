/*
 * Keeps what is needed to add one contact to a group when the request with the given id is
 * answered: the identifier, nickname, target group, whether authorization is required and the item
 * id, with the add-user context type.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextUpdateGroupAddContact extends ICQRequestContext {

	private ICQGroup mIcqGroup;
	private String mUinOrEmail;
	private String mNickname;
	private boolean mAuthorizatonRequired;
	private int mItemId;

	public ICQRequestContextUpdateGroupAddContact(int requestId, String uinOrEmail, String nickname, ICQGroup group, boolean authRequired, int itemId) {
		super(requestId);
		mUinOrEmail = uinOrEmail;
		mIcqGroup = group;
		mNickname = nickname;
		mAuthorizatonRequired = authRequired;
		mItemId = itemId;
	}

	public boolean getAuthRequired() {
		return mAuthorizatonRequired;
	}

	public ICQGroup getIcqGrpup() {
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
		return ICQ_REQUEST_CONTEXT_TYPE_UPDATE_GROUP_ADD_USER;
	}

	/**
	 * Returns the value stored from the uinOrEmail constructor argument unchanged.
	 */
	public String getUin() {
		return mUinOrEmail;
	}
	
}
