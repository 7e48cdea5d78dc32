/*
 * Base event for contact list notifications: it holds the text for the notification bar and
 * reports a type code. Subclasses add their own payload and override getType with one of the codes
 * declared here, so code holding a base reference can tell which kind it has. A plain instance
 * reports the simple text message code.
 */
package ru.alverex.instantmessanger.activities.contactlist;

public class ContactListAction {
	
	/**
	 * Codes 1 to 7 are distinct; a new action type needs a value not used here.
	 */
	public static final int CONTACTLIST_ACTION_TYPE_HANDLE_ICQ_AUTH_REQUEST = 1;
	public static final int CONTACTLIST_ACTION_TYPE_HANDLE_MRIM_AUTH_REQUEST = 2;
	public static final int CONTACTLIST_ACTION_TYPE_SIMPLE_TEXT_MESSAGE = 3;
	public static final int CONTACTLIST_ACTION_TYPE_IMPROFILE_CONNECTING_TIMEOUT = 4;
	public static final int CONTACTLIST_ACTION_TYPE_IMPROFILE_INVALID_LOGIN_OR_PASSWORD = 5;
	public static final int CONTACTLIST_ACTION_TYPE_IMPROFILE_CONNECTING_FAILED = 6;
	public static final int CONTACTLIST_ACTION_TYPE_STAT_SERVER_RESPONSE = 7;
	
	private String mNotificationBarMessage;
	
	public ContactListAction(String actionTitle) {
		super();
		mNotificationBarMessage = actionTitle;
	}
	
	public String getNotificationBarMessage() {
		return mNotificationBarMessage;
	}
	
	public int getType() {
		// Plain actions report 3; every subclass overrides this.
		return CONTACTLIST_ACTION_TYPE_SIMPLE_TEXT_MESSAGE;
	}
}
