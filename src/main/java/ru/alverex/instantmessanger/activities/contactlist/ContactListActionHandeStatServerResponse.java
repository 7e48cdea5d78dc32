/*
 * Action carrying a stat server response: besides the title it keeps the action id string passed
 * in, and it reports type 7.
 */
package ru.alverex.instantmessanger.activities.contactlist;

public class ContactListActionHandeStatServerResponse extends ContactListAction {

	private String mActionId;
	
	public ContactListActionHandeStatServerResponse(String actionTitle, String actioId) {
		super(actionTitle);
		mActionId = actioId;
	}
	
	
	public String getActionId(){
		return mActionId;
	}


	@Override
	public int getType() {
		return ContactListAction.CONTACTLIST_ACTION_TYPE_STAT_SERVER_RESPONSE;
	}

}
