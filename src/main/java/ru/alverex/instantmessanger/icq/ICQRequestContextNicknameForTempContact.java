/*
 * Remembers the temporary ICQContact whose nickname was requested under a request id, typed
 * REQUEST_CONTEXT_TYPE_GET_NICKNAME_FOR_TEMP_CONTACT so the reply can find it.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextNicknameForTempContact extends ICQRequestContext {

	private ICQContact mIcqContact;

	public ICQRequestContextNicknameForTempContact(int requestId,
			ICQContact icqContact) {
		super(requestId);

		mIcqContact = icqContact;
	}

	public ICQContact getIcqContact() {
		return mIcqContact;
	}

	@Override
	public int getType() {
		return ICQRequestContext.REQUEST_CONTEXT_TYPE_GET_NICKNAME_FOR_TEMP_CONTACT;
	}

}
