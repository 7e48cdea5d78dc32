package ru.alverex.instantmessanger;

import android.content.Context;

public abstract class IMChatSession {
    private static final boolean E = true;

    /**
     * Is this session active ? I.e. visible in the screen
     */
    private boolean isActive;

    private int mUnreadMessageCount;

    private String mTextPreparedToSend;

    /**
     * User is typing message in chat view
     */
    private boolean isChating;

    public IMChatSession(IMServiceInterface imManager, IMProfile imProfile, IMContact imContact, Context context) {
    }

    public abstract void addImMessageFromHistory(IMMessage imMessage);

    public abstract IMContact getImContact();

    public abstract String getImContactId();

    public abstract String getImContactName();

    public abstract int getImMessagesCount();

    public abstract IMProfile getImProfile();

    public abstract String getImProfileId();

    public abstract String getImProfileName();

    public abstract int getImProfileType();

    public abstract int getIncomingMessageNotificationDrawableId();

    public String getPreparedToSendText() {
        return mTextPreparedToSend;
    }

    public int getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public void handleNewImMessage(IMMessage imMessage) {
        handleNewImMessage(imMessage, true);
    }

    public void handleNewImMessage(IMMessage imMessage, boolean isNeedNotification) {
        imMessage.setImChatSession(this);

        if (isNeedNotification) {
            if (!isActive) {
                // only messages of direction type 1 are counted as unread
                if (imMessage.getDirectionType() == 1) {
                    mUnreadMessageCount++;
                }
            }
        }

        postHandleNewImMessage(imMessage);
    }

    public abstract boolean haveUnreadFileTransferReceiveIncomingRequest();

    public boolean isActive() {
        return isActive;
    }

    public boolean isChatWithContactOpened(IMContact imContact) {
        return getImContact().equals(imContact);
    }

    public boolean isChating() {
        return isChating || mTextPreparedToSend != null;
    }

    public abstract boolean isLastMessage(IMMessage imMessage);

    public void notifyIncomingMessage() {
        mUnreadMessageCount++;
    }

    public abstract void postHandleNewImMessage(IMMessage imMessage);

    public void setActive() {
        isActive = true;

        // unread message count reset
        mUnreadMessageCount = 0;
    }

    public void setChating(boolean isChating) {
        this.isChating = isChating;
    }

    public void setInactive() {
        isActive = false;
    }

    public void setPreparedToSendText(String text) {
        mTextPreparedToSend = text;
    }

}
