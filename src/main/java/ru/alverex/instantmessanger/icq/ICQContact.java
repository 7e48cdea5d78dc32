/*
 * Holds one ICQ contact-list entry: its UIN, nickname, server-side item and group ids, group,
 * online status, extended (Xtraz) status and client details, plus display helpers driven by
 * preference flags. inflateFromDataInputStream and serializeToDataOutputStream read and write the
 * same field order, so the two must change together. Ignore, visible and invisible changes first
 * update the owning ICQProfile and then ask its protocol object to send the change. Status text,
 * icons and client images come from the ICQ protocol plugin reached through mImManager.
 * setXtrazMessage posts the status text into a chat session once handleXtrazToChat has set the
 * request flag.
 */
package ru.alverex.instantmessanger.icq;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMService;

public class ICQContact extends IMContact {
    /**
     * Raw extended-status text; titles and descriptions are cut out of it between HTML-escaped
     * title and desc markers, and null means nothing is stored.
     */
    private String XtrazMessage;

    /**
     * Fallback title, used only while XtrazMessage is null.
     */
    private String  XtrazMessageA;
    private Drawable clientIdDrawable;


    /**
     * These display flags are read once in the constructor and keep Java's false default when
     * mImManager is null, even where the preference default is true.
     */
    private boolean clientEnabled;
    private boolean visEnabled;
    private boolean xTrazToChatEnabled;
    private boolean xTrazInCl;
    private boolean xTrazInClA;

    /**
     * Set by handleXtrazToChat and cleared by parseAndPutXtrazToChat; together with
     * xTrazToChatEnabled it decides whether the next setXtrazMessage posts to chat.
     */
    private boolean xTrazToChat;

    private int clientId;
    /**
     * Set to 1 in the constructor and on every setStatus, and returned by isThrusted.
     */
    private int isFromServer;

    private boolean mCapabilitiesRelay;
    private boolean mCapabilitiesUtf8;

    private ICQContactAvatarID mAvataId;
    /**
     * The bitmap is held softly, so the VM may reclaim it under memory pressure, after which
     * getImContactImage returns null.
     */
    private SoftReference<Bitmap> mContactImageSoftReference;
    /**
     * Lower-cased display name, recomputed only by setNickname.
     */
    private String mContactNameLowCase;
    private ICQGroup mIcqGroup;
    private ICQProfile mIcqProfile;
    private boolean mIsTemporary;
    private String mNickname;
    private boolean mNotAuthorized;
    /**
     * Server-side group and item ids; the item id also seeds the derived ignore, visible and
     * invisible ids.
     */
    private int mSSIGroupId;
    private int mSSIItemId;
    /**
     * -1 means offline; isImContactOnline tests only against this value.
     */
    private int mStatus;
    /**
     * Numeric extended-status code, 0 by default, which matches no case in isXtraz or
     * getXtrazStatusString.
     */
    private int     mXtrazStatus;
    private String mUinString;
    private String mXStatus;
    private String rawClientId;

    public ICQContact(String uinNumberString, IMService imService, ICQProfile imProfile, int ssiItemId, int ssiGroupId) {


        super(imService);

        mIcqProfile = imProfile;
        mUinString = uinNumberString;
        mSSIItemId = ssiItemId;
        mSSIGroupId = ssiGroupId;
        // mUinString must already be set here, because setNickname falls back to it when computing
        // the lower-case name; a null UIN throws from the trim.
        setNickname(mUinString);
        mStatus = -1;
        mXtrazStatus = 0;
        isFromServer = 1;

        if (mImManager != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mImManager);
            clientEnabled = preferences.getBoolean("mp_cl_id", true);
            visEnabled = preferences.getBoolean("mp_cl_vis", true);
            xTrazToChatEnabled = preferences.getBoolean("mp_xtraz_to_chat", true);
            xTrazInCl = preferences.getBoolean("mp_xtraz_in_cl", false);
            xTrazInClA = preferences.getBoolean("mp_xtraz_a_in_cl", false);

        }
    }

    /**
     * Reads UIN, nickname, item id, group id, the not-authorized and temporary flags, an
     * avatar-present flag and then the avatar itself. A group id that matches no group in
     * groupList puts the contact in rootGroup, while the contact keeps the stored group id
     * unchanged.
     */
    public static final ICQContact inflateFromDataInputStream(IMService service, ICQProfile profile,
            DataInputStream input, Vector<ICQGroup> groupList, ICQGroup rootGroup)
            throws IOException {

        String uin = input.readUTF();
        String nick = input.readUTF();
        int itemId = input.readInt();
        int groupId = input.readInt();
        boolean notAuthorized = input.readBoolean();
        boolean temporary = input.readBoolean();
        ICQContactAvatarID avatarId = null;
        boolean hasAvatar = input.readBoolean();
        if (hasAvatar) {
            avatarId = ICQContactAvatarID.inflateFromDataInputStream(input);
        }
        ICQGroup group = ICQProtocol.getIcqGroupBySSIGroupId(groupId, groupList);

        if (group == null) {
            group = rootGroup;
        }
        ICQContact contact = new ICQContact(uin, service, profile, itemId, groupId);

        // The constructor set the nickname to the UIN, and this replaces it with the stored one.
        contact.setNickname(nick);
        contact.setIcqGroup(group);
        contact.setNotAuthorized(notAuthorized);
        contact.setTemporary(temporary);
        contact.setAvatarId(avatarId);

        return contact;
    }

    /**
     * Updates the profile's ignore set first, then sends the change through the profile's protocol
     * object; the other add and del methods follow the same two steps.
     */
    public void addToIgnore() {
        mIcqProfile.putIntoIgnore(mUinString);
        mIcqProfile.getIcqProtocolA().sendAddToIgnore(this);
    }

    public void addToInvis() {
        mIcqProfile.putIntoInvisible(mUinString);
        mIcqProfile.getIcqProtocolA().sendAddToInvis(this);
    }

    public void addToVis() {
        mIcqProfile.putIntoVisible(mUinString);
        mIcqProfile.getIcqProtocolA().sendAddToVis(this);
    }

    /**
     * Only the full message is dropped; XtrazMessageA is kept, so getXtrazMessageTitle falls back
     * to it afterwards.
     */
    public void clearXtrazMessage() {
        if (XtrazMessage != null) {

            XtrazMessage = null;
        }

    }

    public void delFromIgnore() {
        mIcqProfile.delFromIgnore(mUinString);
        mIcqProfile.getIcqProtocolA().sendDelFromIgnore(this);
    }

    public void delFromInvis() {
        mIcqProfile.delFromInvisible(mUinString);
        mIcqProfile.getIcqProtocolA().sendDelFromInvis(this);
    }

    public void delFromVis() {
        mIcqProfile.delFromVisible(mUinString);
        mIcqProfile.getIcqProtocolA().sendDelFromVis(this);
    }

    public ICQContactAvatarID getAvatarId() {
        return mAvataId;
    }

    public boolean getCapabilitiesRelay() {
        return mCapabilitiesRelay;
    }

    public boolean getCapabilitiesUtf8() {
        return mCapabilitiesUtf8;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Returns the stored client icon only when the client preference is on and an icon has been
     * set; otherwise a fixed resource drawable loaded through mImManager.
     */
    public Drawable getClientIdDrawable() {

        if (clientEnabled && clientIdDrawable != null) {
            return clientIdDrawable;
        } else {

            /* пустышка */
            Resources resources = mImManager.getResources();
            return resources.getDrawable(2130837681);
        }
    }

    public String getClientIdName() {
        return rawClientId;
    }

    /**
     * Never returns null: a fixed label stands in for an unknown client.
     */
    public String getClientIdNameA() {
        return rawClientId != null ? rawClientId : "Клиент не определен";
    }

    /**
     * Returns a single space for each code that getXtrazStatusString names and null for any other
     * code, including the default 0; the two methods list the same codes and must stay in step.
     */
    public String isXtraz() {
        switch (mXtrazStatus) {

            case 623:
            case 850:
            case 1441:
            case 3849:
            case 6567:
            case 15560:
            case 15745:
            case 15746:
            case 17375:
            case 19697:
            case 21000:
            case 22447:
            case 23166:
            case 23167:
            case 23532:
            case 24262:
            case 27538:
            case 35238:
            case 38807:
            case 39162:
            case 42222:
            case 42972:
            case 44711:
            case 45592:
            case 45924:
            case 49161:
            case 51127:
            case 52464:
            case 53453:
            case 53856:
            case 54740:
            case 58509:
            case 58567:
            case 58639:
            case 58765:
            case 59423:
            case 62080:

                return " ";

        }

        return null;
    }

    @Override
    public int getContactListItemType() {
        return 4;
    }

    /**
     * The images, names and drawables below are computed by the ICQ protocol plugin from this
     * contact's fields, so mImManager must be set.
     */
    public Bitmap getIcqContactClientTypeImage() {
        return mImManager.getIcqProtocolPlugin().getIcqContactClientTypeImage(this);
    }

    public String getIcqContactExtStatus() {
        return mXStatus;
    }

    public Drawable getIcqContactStatusDrawable() {
        return mImManager.getIcqProtocolPlugin().getIcqContactStatusDrawable(this);
    }

    public Bitmap getIcqContactStatusImage() {
        return mImManager.getIcqProtocolPlugin().getIcqContactStatusImage(this);
    }

    public String getIcqContactStatusName() {
        return mImManager.getIcqProtocolPlugin().getIcqContactStatusName(this);
    }

    public Drawable getIcqContactXStatusDrawable() {
        return mImManager.getIcqProtocolPlugin().getIcqContactXStatusDrawable(this);
    }

    public ICQProfile getIcqProfile() {
        return mIcqProfile;
    }

    @Override
    public String getImContactId() {
        return mUinString;
    }

    @Override
    public Bitmap getImContactImage() {
        // Null when no image was set or the bitmap has been reclaimed.
        return mContactImageSoftReference != null ? mContactImageSoftReference.get() : null;
    }

    @Override
    public String getImContactName() {
        // A null or empty nickname shows the UIN instead; since setNickname trims, an all-space
        // nickname also counts as empty.
        return mNickname != null && mNickname.length() > 0 ? mNickname : mUinString;
    }

    @Override
    public String getImContactNameLowCase() {
        return mContactNameLowCase;
    }

    @Override
    public int getImContactType() {
        return 2;
    }

    @Override
    public IMGroup getImGroup() {
        return mIcqGroup;
    }

    @Override
    public IMProfile getImProfile() {
        return mIcqProfile;
    }

    @Override
    public String getImProfileId() {
        return mIcqProfile.getImProfileId();
    }

    @Override
    public int getImProfileType() {
        return mIcqProfile.getImProfileType();
    }

    /**
     * Returns the profile's stored ignore id for this UIN. When the profile returns 0, it derives
     * one as the SSI item id minus 10 and stores it, so later calls return the same value; for
     * example, item id 500 gives 490.
     */
    public int getMatchedIgnoreId() {
        int ignoreId = mIcqProfile.getIgnoreId(mUinString);

        if (ignoreId == 0) {

            ignoreId = mSSIItemId - 10;

            mIcqProfile.putIgnoreId(mUinString, ignoreId);
        }

        return ignoreId;

    }

    public int getMatchedInvisibilityId() {

        int invisId = mIcqProfile.getInvisId(mUinString);

        if (invisId == 0) {

            // Offset 13 here and 12 in getMatchedVisibilityId keep the three derived ids apart:
            // item id 500 gives 487 here, 488 for visibility and 490 for ignore.
            invisId = mSSIItemId - 13;

            mIcqProfile.putInvisId(mUinString, invisId);
        }

        return invisId;
    }

    public int getMatchedVisibilityId() {
        int visId = mIcqProfile.getVisId(mUinString);

        if (visId == 0) {

            visId = mSSIItemId - 12;

            mIcqProfile.putVisId(mUinString, visId);
        }

        return visId;

    }

    public boolean getNotAuthorized() {
        return mNotAuthorized;
    }

    /**
     * Same flag as an int: 1 when not authorized, else 0.
     */
    public int getNotAuthorizedA() {
        return mNotAuthorized ? 1 : 0;
    }

    public int getSSIGroupId() {
        return mSSIGroupId;
    }

    public int getSSIItemId() {
        return mSSIItemId;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getXStatus() {
        return mXStatus;
    }

    public String getXtrazMessage() {

			/*  Первые восемь символов убираем как ненужные: [desc&gt;].
            И обрезаем по индексу [&lt;/desc]
			*/
        if (XtrazMessage != null) {
            // Returns "" if either marker is missing, just as when no message is stored.
            String description = extractBetween(XtrazMessage, "desc&gt;", "&lt;/desc");

            return description;
        } else return "";
    }

    /**
     * Returns the text between the first open marker and the next close marker after it, or "" if
     * either is missing. For example, "a desc&gt;Hi&lt;/desc b" gives "Hi". The markers are
     * HTML-escaped, so the message must arrive in escaped form.
     */
    private static String extractBetween(String text, String open, String close) {
        int first = text.indexOf(open);
        if (first < 0) {
            return "";
        }
        // Skips past the open marker so the result starts at the content.
        first += open.length();
        // The search starts after the open marker, so a close marker earlier in the text is
        // ignored.
        int last = text.indexOf(close, first);
        if (last < 0) {
            return "";
        }
        return text.substring(first, last);
    }

    /**
     * Returns "" unless the in-list preference is on. Longer descriptions are cut to 80 characters
     * plus "...", so a 100-character description becomes 83 characters.
     */
    public String getXtrazMessageA() {

        String description = "";

        if (xTrazInCl) {

            if (XtrazMessage != null) {

                description = extractBetween(XtrazMessage, "desc&gt;", "&lt;/desc");

                if (description.length() > 80) {
                    String shortened = description.substring(0, 80);
                    description = new StringBuffer(shortened).append("...").toString();
                }
            }
        }

        return description;

    }

    public String getXtrazMessageTitle() {

        String title;
			/*  Первые 9 символов убираем как ненужные: [title&gt;].
					И обрезаем по индексу [&lt;/title]
			*/
        if (XtrazMessage == null) {
            // With no message, falls back to XtrazMessageA or a single space.
            title = XtrazMessageA != null ? XtrazMessageA : " ";
        } else {
            title = extractBetween(XtrazMessage, "title&gt;", "&lt;/title");
        }

        return title;

    }


    /**
     * The list-A preference wins and shows the label from getXtrazStatusString whatever xTrazInCl
     * says. Otherwise a title appears only when xTrazInCl is on, cut to 8 characters plus "...",
     * so a 12-character title becomes 11. With both flags off the result is "".
     */
    public String getXtrazMessageTitleA() {

        String title = "";

        if (xTrazInClA) {

            title = getXtrazStatusString();

        } else if (xTrazInCl) {
            if (XtrazMessage == null) {
                title = XtrazMessageA != null ? XtrazMessageA : "";
            } else {

                title = extractBetween(XtrazMessage, "title&gt;", "&lt;/title");
            }

            if (title.length() > 8) {
                String shortened = title.substring(0, 8);
                title = new StringBuffer(shortened).append("...").toString();
            }
        }

        return title;

    }

    public int getXtrazStatus() {
        return mXtrazStatus;
    }

    /**
     * Maps each code listed in isXtraz to a fixed Russian label; any other code, including 0,
     * gives a single space.
     */
    public String getXtrazStatusString() {
        String status = " ";
        switch (mXtrazStatus) {


            case 44711:
                status = "Развлекаюсь";
                break;
            case 15560:
                status = "Поиск";
                break;
            case 23166:
                status = "Курю";
                break;
            case 21000:
                status = "Дела";
                break;
            case 22447:
                status = "С друзьями";
                break;
            case 15746:
                status = "Секс";
                break;
            case 15745:
                status = "Вечеринка";
                break;
            case 3849:
                status = "Смотрю фильм";
                break;
            case 850:
                status = "Засыпаю";
                break;
            case 19697:
                status = "Болею";
                break;
            case 6567:
                status = "Музыка";
                break;
            case 38807:
                status = "В пути";
                break;
            case 17375:
                status = "Сплю";
                break;
            case 23532:
                status = "Устал";
                break;
            case 52464:
                status = "Играю";

                break;
            case 42972:
                status = "Пикник";

                break;
            case 1441:
                status = "Печатаю";

                break;
            case 23167:
                status = "Думаю";

                break;

            case 62080:
                status = "Сердце";

                break;
            case 45592:
                status = "Чай/кофе";

                break;
            case 53453:
                status = "Влюблен";

                break;
            case 58567:
                status = "В ванной";

                break;
            case 58765:
                status = "В интернете";
                break;
            case 39162:
                status = "В туалете";
                break;
            case 58509:
                status = "Телефон";
                break;
            case 24262:
                status = "TV";
                break;
            case 54740:
                status = "PPC";
                break;
            case 623:
                status = "Пишу";
                break;
            case 45924:
                status = "Вопрос";
                break;
            case 53856:
                status = "Учусь";
                break;
            case 42222:
                status = "Шоппинг";
                break;
            case 35238:
                status = "Кушаю";
                break;
            case 27538:
                status = "Злой";
                break;
            case 49161:
                status = "Мобильник";
                break;
            case 58639:
                status = "Работаю";
                break;
            case 51127:
                status = "Пью пиво";

                break;
            case 59423:
                status = "Отрываюсь";

                break;
        }
        return status;


    }

    /**
     * Only sets the flag; the message is posted on the next setXtrazMessage, and only if the
     * to-chat preference is on.
     */
    public void handleXtrazToChat() {
        xTrazToChat = true;
    }

    /**
     * Shows the ignore icon when the visibility preference, re-read on every call, is on and the
     * profile lists this UIN as ignored; otherwise it returns a fixed placeholder drawable.
     */
    public Drawable isIgnore() {
        Drawable drawable;
        if (mImManager != null
                && PreferenceManager.getDefaultSharedPreferences(mImManager).getBoolean("mp_cl_vis", true)) {
            Resources resources = mImManager.getResources();
            drawable = resources.getDrawable(2130837681);

            if (mIcqProfile.isIgnore(mUinString)) {
                drawable = resources.getDrawable(R.drawable.icq_l_ignore);
            }
        } else {
            Resources resources = mImManager.getResources();
            drawable = resources.getDrawable(2130837681);
        }

        return drawable;

    }

    /**
     * Boolean form of the ignore check, without any preference.
     */
    public boolean isIgnore_2() {
        return mIcqProfile.isIgnore(mUinString);
    }

    @Override
    public boolean isImContactOnline() {
        // Any status other than -1, including 0, counts as online.
        return mStatus != -1;
    }

    public boolean isInvisible() {
        return mIcqProfile.isInvisible(mUinString);
    }

    public boolean isTemporary() {
        return mIsTemporary;
    }

    public int isThrusted() {
        return isFromServer;
    }

    /**
     * Uses the visibility flag cached by the constructor, unlike isIgnore; the visible icon wins
     * over the invisible one when the UIN is in both lists.
     */
    public Drawable isVisible() {

        Drawable drawable;

        if (visEnabled) {
            Resources resources = mImManager.getResources();
            drawable = resources.getDrawable(2130837681);
            if (mIcqProfile.isVisible(mUinString)) {

                drawable = resources.getDrawable(R.drawable.icq_l_vis);

            } else {

                if (mIcqProfile.isInvisible(mUinString)) {

                    drawable = resources.getDrawable(R.drawable.icq_l_invis);

                }
            }
        } else {
            Resources resources = mImManager.getResources();
            drawable = resources.getDrawable(2130837681);

        }

        return drawable;
    }

    public boolean isVisible_2() {
        return mIcqProfile.isVisible(mUinString);

    }

    /**
     * Builds a text from a fixed heading, the title and the description. It finds or creates the
     * chat session for this UIN and profile, then hands the text as an ICQMessage to both the
     * session and the service. A session created here is marked as not chatting. The request flag
     * is cleared even when nothing is stored or no session is found, so one request posts at most
     * once.
     */
    public void parseAndPutXtrazToChat() {
        if (XtrazMessage != null) {
            String titleLine = "\nСтатус сообщение:\n".concat(getXtrazMessageTitle());
            String description = getXtrazMessage();
            final String title = titleLine.concat("\n").concat(description);

            if (mIcqProfile != null) {

                IMService service = mIcqProfile.getImServiceA();
                if (service != null) {
                    boolean newSession = false;
                    String imProfileId = mIcqProfile.getImProfileId();

                    // Uses the same type value 2 that getImContactType returns.
                    IMChatSession session = service.getImChatSession(2,
                            imProfileId, mUinString);
                    if (session == null) {
                        session = service.createNewImChatSession(2, imProfileId,
                                mUinString);
                        newSession = true;
                    }
                    if (session != null) {

                        // The cast requires the service to return an ICQChatSession here; any
                        // other session class throws ClassCastException.
                        final ICQChatSession chatSession = (ICQChatSession) session;

                        ICQMessage msgForCh = new ICQMessage(1, 1, title);

                        chatSession.handleNewImMessage(msgForCh);
                        if (newSession) {
                            chatSession.setChating(false);
                        }

                        service.handleReceivedTextMessage(chatSession, msgForCh);
                    }
                }
            }
        }

        xTrazToChat = false;
    }


    /**
     * Field order must match inflateFromDataInputStream, and writeUTF throws
     * UTFDataFormatException for strings longer than 65535 encoded bytes.
     */
    public void serializeToDataOutputStream(DataOutputStream output) throws IOException {
        output.writeUTF(mUinString);
        output.writeUTF(mNickname);
        output.writeInt(mSSIItemId);
        output.writeInt(mSSIGroupId);
        output.writeBoolean(mNotAuthorized);
        output.writeBoolean(mIsTemporary);
        // A presence flag comes before the avatar so the reader knows whether one follows.
        boolean hasAvatar = mAvataId != null;
        output.writeBoolean(hasAvatar);
        if (hasAvatar) {
            mAvataId.serializeToDataOutputStream(output);
        }
    }

    public void setAvatarId(ICQContactAvatarID avatarId) {
        mAvataId = avatarId;
    }

    public void setCapabilitiesRelay(boolean capabilitiesRelay) {
        mCapabilitiesRelay = capabilitiesRelay;
    }

    public void setCapabilitiesUtf8(boolean capabilitiesUtf8) {

        mCapabilitiesUtf8 = capabilitiesUtf8;
    }

    public void setClientId(int client) {
        clientId = client;
    }

    public void setClientIdDrawable(Drawable drawable) {
        clientIdDrawable = drawable;
    }

    public void setClientIdName(String clientIdName) {
        this.rawClientId = clientIdName;
    }

    public void setIcqGroup(ICQGroup icqGroup) {
        mIcqGroup = icqGroup;
    }

    @Override
    public void setImContactImage(Bitmap imageBitmap) {
        // The old reference is cleared before it is replaced; a null bitmap leaves an empty
        // reference, so getImContactImage then returns null.
        if (mContactImageSoftReference != null) {
            mContactImageSoftReference.clear();
        }
        mContactImageSoftReference = new SoftReference<Bitmap>(imageBitmap);
    }

    /**
     * A null nickname throws here. An all-space nickname becomes empty, so the lower-case name
     * falls back to the UIN; toLowerCase uses the default locale.
     */
    public void setNickname(String nickname) {
        mNickname = nickname.trim();
        mContactNameLowCase = getImContactName().toLowerCase();
    }

    public void setNotAuthorized(boolean notAuthorized) {
        mNotAuthorized = notAuthorized;
    }

    public void setStatus(int status) {
        mStatus = status;

        // Going offline also clears both capability flags, so they must be set again once the
        // contact is back online.
        if (status == -1) {
            mCapabilitiesUtf8 = false;
            mCapabilitiesRelay = false;

        }
        isFromServer = 1;
    }

    public void setTemporary(boolean isTemporary) {
        mIsTemporary = isTemporary;
    }

    public void setXStatus(String XStatus) {
        mXStatus = XStatus;

    }

    public void setXtrazMessage(String XtrazMessage) {
        // The message is stored before posting, because parseAndPutXtrazToChat reads this field.
        this.XtrazMessage = XtrazMessage;
        if (xTrazToChatEnabled && xTrazToChat) {
            parseAndPutXtrazToChat();
        }

    }

    public void setXtrazMessageA(String XtrazMessage) {
        this.XtrazMessageA = XtrazMessage;
    }

    public void setXtrazStatus(int status) {
        mXtrazStatus = status;
    }
}
