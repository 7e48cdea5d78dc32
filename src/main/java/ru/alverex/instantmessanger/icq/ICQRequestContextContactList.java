/*
 * Carries only a request id; getType returns 0, so type-based lookups must ask for 0.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextContactList extends ICQRequestContext {

	public ICQRequestContextContactList(int requestId) {
		super(requestId);
	}

	@Override
	public int getType() {
		return 0;
	}

}
