/*
 * Carries the status value asked for by one set-status request, together with its request id, and
 * reports the set-status context type.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextSetStatus extends ICQRequestContext {

	public ICQRequestContextSetStatus(int requestId, int status) {
		super(requestId);
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	@Override
	public int getType() {
		return ICQ_REQUEST_CONTEXT_TYPE_SET_STATUS;
	}

	private int mStatus;
	
}
