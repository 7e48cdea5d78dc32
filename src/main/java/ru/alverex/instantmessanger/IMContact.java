package ru.alverex.instantmessanger;

import android.graphics.Bitmap;

import ru.alverex.instantmessanger.activities.contactlist.ContactListItemAbstract;

public abstract class IMContact implements ContactListItemAbstract {
    public static final int IMCONTACT_TYPE_MRIM = 1;
    public static final int IMCONTACT_TYPE_ICQ = 2;
    protected IMService mImManager;
    private int mContactListWeight;
    private boolean mIsTyping;
    private long mLastTypingNotification;
    private boolean mTriedToUpdateAvatar;

    public IMContact(IMService imManager) {
        mImManager = imManager;
    }

    public boolean equals(Object object) {
        boolean result = false;

        if (object instanceof IMContact) {
            IMContact imContact = (IMContact) object;

            if (imContact.getImProfile().equals(getImProfile())) {
                if (imContact.getImContactId().equals(getImContactId())) {
                    result = true;
                }
            }
        }

        return result;
    }

    public int getContactListWeight() {
        return mContactListWeight;
    }

    public String getEmailToFilter() {
        return getImContactId();
    }

    public abstract String getImContactId();

    public abstract Bitmap getImContactImage();

    public abstract String getImContactName();

    public abstract String getImContactNameLowCase();

    public abstract int getImContactType();

    public abstract IMGroup getImGroup();

    public abstract IMProfile getImProfile();

    public abstract String getImProfileId();

    public abstract int getImProfileType();

    public boolean getIsTyping() {
        return mIsTyping;
    }

    public long getLastTypingNotification() {
        return mLastTypingNotification;
    }

    public String getNameToFilter() {
        return getImContactNameLowCase();
    }

    public int hashCode() {
        return getImContactType();
    }

    public boolean isFilterable() {
        return true;
    }

    public boolean isHiden() {
        return false;
    }

    public void setHide(boolean hide) {
    }

    public abstract boolean isImContactOnline();

    public boolean isTriedToUpdateAvatar() {
        return mTriedToUpdateAvatar;
    }

    public abstract void setImContactImage(Bitmap bmp);

    public void setContactListWeight(int contactListWeight) {
        mContactListWeight = contactListWeight;
    }

    public void setIsTyping(boolean isTyping) {
        mIsTyping = isTyping;
        if (isTyping) {
            mLastTypingNotification = System.currentTimeMillis();
        }
    }

    public void setTriedToUpdateAvatar(boolean triedToUpdateAvatar) {
        mTriedToUpdateAvatar = triedToUpdateAvatar;
    }
}
