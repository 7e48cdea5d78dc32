/*
 * Marks a request for offline messages; it carries only its request id and type constant.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextRequestOfflineMessages extends ICQRequestContext {

	public ICQRequestContextRequestOfflineMessages(int requestId) {
		super(requestId);
	}

	@Override
	public int getType() {
		return ICQ_REQUEST_CONTEXT_TYPE_REQUEST_OFFLINE_MESSAGES;
	}

}
