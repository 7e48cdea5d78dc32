/*
 * Abstract base for contact-list rows that each stand for one contact. It stores the profile type,
 * profile id and contact id, plus an unread-message count. It also declares the avatar, typing and
 * blink hooks each protocol row implements. The two constants tell MRIM and ICQ rows apart through
 * getImContactViewType.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class IMContactView extends ItemViewAbstract {
    public static final int CONTACT_LIST_ITEM_VIEW_CONTACT_MRIM = 1;
    public static final int CONTACT_LIST_ITEM_VIEW_CONTACT_ICQ = 2;
    private String mImContacId;
    private String mImProfileId;
    private int mImProfileType;
    private int mUnreadMessagesCount;

    public IMContactView(Context context, int imProfileType, String imProfileId, String imContacId) {
        super(context);
        mImProfileType = imProfileType;
        mImProfileId = imProfileId;
        mImContacId = imContacId;
    }

    public int getImProfileType() {
        return mImProfileType;
    }

    public String getImProfileId() {
        return mImProfileId;
    }

    public String getImContactId() {
        return mImContacId;
    }

    public boolean getImContactHasUnreadMessage() {
        // Any positive count means unread; zero or negative means none.
        return mUnreadMessagesCount >0;
    }

    public void setImContactId(String imContacId) {
        mImContacId = imContacId;
    }

    public abstract int getImContactViewType();

    public abstract void setIMContactImage(Bitmap imContactImage);

    public abstract void clearContactTypingIcon();

    public abstract void setContactTypingIcon();

    public abstract void setUnreadMessageBlinkStateHide();

    public abstract void setUnreadMessageBlinkStateShow();

    public void setImContactUnreadMessageCount(int unreadMessagesCount) {
        mUnreadMessagesCount = unreadMessagesCount;
        // Invalidates the whole view so the subclass redraws its status slot.
        invalidate();
    }
}
