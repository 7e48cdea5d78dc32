/*
 * Base for data stored with a request sequence number and looked up later through
 * RequestContextManager. Each subclass reports one of the type constants from getType.
 */
package ru.alverex.instantmessanger.mrim;

public abstract class RequestContext {
	public static final int REQUEST_CONTEXT_TYPE_CONTACT_INFO = 1;
	public static final int REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_PHONE = 2;
	public static final int REQUEST_CONTEXT_TYPE_FIND_CONTACT_BY_ID = 3;
	public static final int REQUEST_CONTEXT_TYPE_ADD_CONTACT_ID = 4;
	public static final int REQUEST_CONTEXT_TYPE_MODIFY_CONTACT_NAME = 5;
	public static final int REQUEST_CONTEXT_TYPE_REMOVE_CONTACT_REQEST = 6;
	public static final int REQUEST_CONTEXT_TYPE_GET_MPOP_SESSION_C1_PROBE = 7;
	/**
	 * Mutable through setSeq, which changes which lookups in RequestContextManager find this
	 * context.
	 */
	protected int mSeq;
	
	public RequestContext(int seq) {
		mSeq = seq;
	}
	public int getSeq() {
		return mSeq;
	}

	public abstract int getType();
	
	public void setSeq(int seq) {
		mSeq = seq;
	}

}
