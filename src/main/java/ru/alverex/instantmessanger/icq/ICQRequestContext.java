package ru.alverex.instantmessanger.icq;

/**
 * The Class ICQRequestContext.
 */
public abstract class ICQRequestContext {

	/** The Constant ICQ_REQUEST_CONTEXT_TYPE_GET_COTNACT_LIST. */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_GET_COTNACT_LIST = 3;

	/** The Constant ICQ_REQUEST_CONTEXT_TYPE_REQUEST_OFFLINE_MESSAGES. */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_REQUEST_OFFLINE_MESSAGES = 4;

	/** The Constant ICQ_REQUEST_CONTEXT_TYPE_SET_STATUS. */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_SET_STATUS = 1;

	/** The Constant ICQ_REQUEST_CONTEXT_TYPE_GET_USER_INFO. */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_GET_USER_INFO = 2;

	/**
	 * The Constant ICQ_REQUEST_CONTEXT_TYPE_ADD_CONTACT_REQUEST.
	 */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_ADD_CONTACT_REQUEST = 5;

	/**
	 * The Constant ICQ_REQUEST_CONTEXT_TYPE_USER_INFO_AUTHORIZATION_FLAG_REQUEST
	 * .
	 */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_USER_INFO_AUTHORIZATION_FLAG_REQUEST = 6;

	/**
	 * The Constant ICQ_REQUEST_CONTEXT_TYPE_UPDATE_GROUP_ADD_USER.
	 */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_UPDATE_GROUP_ADD_USER = 7;

	/** The Constant ICQ_REQUEST_CONTEXT_TYPE_FULL_USER_INFO. */
	public static final int ICQ_REQUEST_CONTEXT_TYPE_FULL_USER_INFO = 8;

	/**
	 * The Constant REQUEST_CONTEXT_TYPE_GET_NICKNAME_FOR_TEMP_CONTACT.
	 */
	public static final int REQUEST_CONTEXT_TYPE_GET_NICKNAME_FOR_TEMP_CONTACT = 9;

	/**
	 * The Constant REQUEST_CONTEXT_TYPE_DELETE_CONTACT_REQUEST.
	 */
	public static final int REQUEST_CONTEXT_TYPE_DELETE_CONTACT_REQUEST = 10;

	/**
	 * The Constant REQUEST_CONTEXT_TYPE_RENAME_CONTACT_REQUEST.
	 */
	public static final int REQUEST_CONTEXT_TYPE_RENAME_CONTACT_REQUEST = 11;

	/** The request id. */
	protected int mRequestId;

	/**
	 * Instantiates a new ICQ request context.
	 *
	 * @param requestId the request id
	 */
	public ICQRequestContext(int requestId) {
		super();
		// The id pairs a server reply with this pending request in ICQRequestContextManager.
		// Subclasses keep the data needed to handle that reply.
		mRequestId = requestId;
	}

	/**
	 * Gets the request id.
	 *
	 * @return the request id
	 */
	public int getRequestId() {
		return mRequestId;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public abstract int getType();

	/**
	 * Sets the request id.
	 *
	 * @param requestId the new request id
	 */
	public void setRequestId(int requestId) {
		// Changing the id after the context is put changes which replies ICQRequestContextManager
		// matches it to.
		mRequestId = requestId;
	}

}
