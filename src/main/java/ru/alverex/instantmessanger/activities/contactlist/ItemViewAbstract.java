/*
 * Defines the base class for contact-list row views, which expose a numeric item type that tells
 * contact, group and account rows apart.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.view.View;

public abstract class ItemViewAbstract extends View{
	
	public static final int CONTACT_LIST_ITEM_VIEW_CONTACT = 0x00001;
	public static final int CONTACT_LIST_ITEM_VIEW_GROUP = 0x00002;
	public static final int CONTACT_LIST_ITEM_VIEW_ACCOUNT = 0x00003;


	public ItemViewAbstract(Context context) {
		super(context);
		
	}

	public abstract int getItemType();
}
