/*
 * Request context that stores an ICQProfile with a sequence number under type
 * REQUEST_CONTEXT_TYPE_GET_MPOP_SESSION_C1_PROBE, so a matching lookup can return the profile.
 */
package ru.alverex.instantmessanger.mrim;

import ru.alverex.instantmessanger.icq.ICQProfile;

public class RequestContextGetMpopSessionC1Probe extends RequestContext {
	private ICQProfile mIcqProfile;
	
	public RequestContextGetMpopSessionC1Probe(int seq, ICQProfile icqProfile) {
		super(seq);
		mIcqProfile = icqProfile;
	}
	
	public ICQProfile getIcqProfile() {
		return mIcqProfile;
	}
	
	@Override
	public int getType() {
		return REQUEST_CONTEXT_TYPE_GET_MPOP_SESSION_C1_PROBE;
	}
}
