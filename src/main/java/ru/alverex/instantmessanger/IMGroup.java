package ru.alverex.instantmessanger;

import ru.alverex.instantmessanger.activities.contactlist.ContactListItemAbstract;

/**
 * abstract class describes the method for manipulating the group
 */
public abstract class IMGroup implements ContactListItemAbstract{
	
	/** group names */
	protected String mGroupName;
	/**
	 * Defaults to 0; set only through setContactListWeight.
	 */
	protected int mContactListWeight;
		
	/**
	 * Defaults to false, so a new group is visible.
	 */
	private boolean mIsHiden;
	
	/** whether the group is expanded */
	protected boolean mExpanded = true;
	
	public IMGroup(String groupName) {
		mGroupName = groupName;
	}
	
	@Override
	public int getContactListItemType() {
		return ContactListItemAbstract.GROUP;
	}
	
	/**
	 * groups have no name to filter by
	 * 
	 * @return null
	 */
	@Override
	public String getNameToFilter() {
		// Together with isFilterable() returning false, groups take no part in filtering.
		return null;
	}

	/**
	 * groups have no email to filter by
	 * 
	 * @return null
	 */
	@Override
	public String getEmailToFilter() {
		return null;
	}

	/**
	 * returns the value indicating whether the session or group to a filtering
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isFilterable() {
		return false;
	}
	
	@Override
	public int getContactListWeight() {
		return mContactListWeight;
	}

	@Override
	public void setContactListWeight(int weight) {
		mContactListWeight = weight;
	}
	
	/**
	 * returns the profile that belongs to this group
	 * abstract method, it's required to implement the inheritor
	 * 
	 * @return IMProfile
	 */
	public abstract IMProfile getImProfile();
	
	/**
	 * gets the group name
	 * 
	 * @return  String - group name
	 */
	public String getGroupName() {
		return mGroupName;
	}

	/**
	 * gets the group ID
	 * for groups, it should be a group name
	 * 
	 * @return String
	 */
	public String getImGroupId() {
		// The id is the group name, so renaming a group changes its id, and groups with equal
		// names share one.
		return mGroupName;
	}
    
    /**
     * returns whether the group is expanded or not
     * 
     * @return boolean
     */
    public boolean isExpanded() {
		return mExpanded;
	}
	
    /**
     * expands or collapses the group in the contact list
     * 
     * @param isExpand
     */
	public void setExpanded(boolean isExpand) {
		mExpanded = isExpand;
	}
	
	/**
	 * toggles whether the group is expanded
	 */
	public void trigExpanded() {
		mExpanded = !mExpanded;
	}

	@Override
	public boolean isHiden() {
		return mIsHiden;
	}

	@Override
	public void setHide(boolean isHiden) {
		mIsHiden = isHiden;
	}
}
