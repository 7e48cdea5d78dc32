/*
 * Contract for every contact list row. It declares the four item type codes that
 * getContactListItemType returns, plus hide state, an integer weight and the name and email values
 * used for filtering.
 */
package ru.alverex.instantmessanger.activities.contactlist;

/*
 * common interface for contact list  
 */
public interface ContactListItemAbstract {

	public final static int PROFILE = 1;
	public final static int GROUP = 2;
	public final static int CONTACT_MRIM = 3;
	public final static int CONTACT_ICQ = 4;
	
	public boolean isHiden();
	public void setHide(boolean is_hide);
	public int getContactListWeight();
	public int getContactListItemType();
	public void setContactListWeight(int weight);
	public boolean isFilterable();
	public String getNameToFilter();
	public String getEmailToFilter();
}
