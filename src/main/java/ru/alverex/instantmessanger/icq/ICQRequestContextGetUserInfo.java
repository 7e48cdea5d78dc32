/*
 * Links a request id to the uin whose info was asked for; unlike the other contexts here, this one
 * holds the uin as an int.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextGetUserInfo extends ICQRequestContext {

	private int mIcqUin;

	public ICQRequestContextGetUserInfo(int requestId, int icqUin) {
		super(requestId);
		mIcqUin = icqUin;
	}

	public int getIcqUin() {
		return mIcqUin;
	}

	@Override
	public int getType() {
		return ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_GET_USER_INFO;
	}
}
