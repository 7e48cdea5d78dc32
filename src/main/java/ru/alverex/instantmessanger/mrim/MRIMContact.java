/*
 * Models one contact of an MRIM profile: its address (lowercased and used as the id), nickname,
 * status fields, flag bits, phones, group, microblog status and avatar timing. Status icons and
 * names are delegated to the MRIM protocol plugin reached through mImManager, which is passed the
 * contact's status, flags and typing state. serializeToDataOutputStream and
 * inflateFromDataInputStream must handle the same fields in the same order. The avatar update time
 * is always written but is read back only for storage version 4 or later. Phones are kept as an
 * array and stored as one comma-joined string.
 */
package ru.alverex.instantmessanger.mrim;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Vector;

import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMService;

public class MRIMContact extends IMContact {
	
	/**
	 * Bit masks tested against mFlags; CONTACT_FLAG_MULTICHAT is the one isMultichat and the
	 * status icon methods check.
	 */
	public static final int CONTACT_FLAG_REMOVED = 1;
	public static final int CONTACT_FLAG_INVISIBLE = 4;
	public static final int CONTACT_FLAG_VISIBLE = 8;
	public static final int CONTACT_FLAG_IGNORE = 16;
	public static final int CONTACT_FLAG_PHONE = 1048576;
	public static final int CONTACT_FLAG_TEMPORARY = 65536;
	public static final int CONTACT_FLAG_MULTICHAT = 128; //Конфы
	/**
	 * Milliseconds since the epoch of the last avatar attempt; 0 means none recorded.
	 */
	private long mAvatarLastUpdateTime;
	
	private int mFlags;
	private String mEmail;
	private String mNickname;
	private int mStatus;
	private String mStatusTitle;
	private String mStatusDesc;
	/**
	 * A soft reference lets the garbage collector drop the bitmap under memory pressure, after
	 * which getImContactImage returns null.
	 */
	private SoftReference<Bitmap> mContactImageSoftReference;
	private int mContactListId;
	private String mUserAgentString;
	private MRIMGroup mMrimGroup;
	private MRIMProfile mMrimProfile;
	/**
	 * Cached lowercase display name; setNickname refreshes it, so nickname changes must go through
	 * that setter.
	 */
	private String mImContactNameLowCase;
	private String mSpecStatusUri;
	private String[] mPhones;
	private boolean mIsPhoneContact;
	private boolean mIsTempContact;
	private boolean mUnauthorized;
	private MrimBlogostatus mMrimContactBlogStatus;
	
	public MRIMContact(IMService imService, MRIMProfile mrimProfile, int contactListId, 
			int flags, String email, String nickname, int status, MRIMGroup group,
			String specStatusUri, String statusTitle, String statusDesc,
			MrimBlogostatus mrimContactBlogStatus) {
		super(imService);
		mFlags = flags;
		// Email must be non-null and is set before setNickname, because setNickname calls
		// getImContactName, which falls back to mEmail when the nickname is empty.
		mEmail = email.toLowerCase();
		setNickname(nickname);
		mStatus = status;
		mContactListId = contactListId;
		mMrimGroup = group;
		mMrimProfile = mrimProfile;
		mImContactNameLowCase = getImContactName().toLowerCase();
		mSpecStatusUri = specStatusUri;
		mStatusTitle = statusTitle;
		mStatusDesc = statusDesc;
		mMrimContactBlogStatus = mrimContactBlogStatus;
	}
	
	/**
	 * Joins with commas and no trailing separator, e.g. {"123", "456"} becomes "123,456"; null or
	 * an empty array gives an empty string.
	 */
	public static final String formatPhonesForMrimProtocol(String[] phones) {
		StringBuffer buffer = new StringBuffer();
		if (phones != null) {
			int length = phones.length;
			int lastPhone = length - 1;
			for (int i = 0; i < length; i++) {
				String phone = phones[i];
				buffer.append(phone);
				if (i != lastPhone) {
					buffer.append(',');
				}
			}
		}
		return buffer.toString();
	}

	public static final MRIMContact inflateFromDataInputStream(IMService imService,
			MRIMProfile mrimProfile, DataInputStream dis, Vector<MRIMGroup> mrimGroups, 
			MRIMGroup notInListGroup, int ver) throws IOException {
		// Field order here must mirror serializeToDataOutputStream exactly; a change to one needs
		// the same change to the other.
		int flags = dis.readInt();
		String email = dis.readUTF();
		String nickname = dis.readUTF();
		int contactListId = dis.readInt();
		String statusUri = dis.readUTF();
		String statusTitle = dis.readUTF();
		String statusDesc = dis.readUTF();
		MrimBlogostatus mrimContactBlogStatus = MrimBlogostatus.inflateFromDataInputStream(dis);
		int groupId = dis.readInt();
		String phones = dis.readUTF();
		boolean isTempContact = dis.readBoolean();
		boolean isUnautorized = dis.readBoolean();
		long avatarLastUpdateTime = 0L;
		// the avatar update time is stored only from storage version 4 on
		if (ver >= 4) {
			avatarLastUpdateTime = dis.readLong();
		}
		// A group id missing from mrimGroups puts the contact into notInListGroup, so it is never
		// left without a group.
		MRIMGroup contactGroup = MRIMProtocol.getGroupById(mrimGroups, groupId);
		if (contactGroup == null) {
			contactGroup = notInListGroup;
		}
		MRIMContact mrimContact = new MRIMContact(imService, mrimProfile, contactListId, 
				flags, email, nickname, 0, contactGroup, statusUri, statusTitle, statusDesc, 
				mrimContactBlogStatus);
		mrimContact.setPhones(phones);
		mrimContact.setTemporary(isTempContact);
		mrimContact.setUnauthorized(isUnautorized);
		mrimContact.setAvatarLastUpdateTime(avatarLastUpdateTime);
		// Temporary and unauthorized contacts are held at status 0, which isImContactOnline treats
		// as offline.
		if (isUnautorized || isTempContact) {
			mrimContact.setStatus(0);
		}
		return mrimContact;
	}

	public boolean doesContactHavePhone(String phone) {
		if (mPhones != null) {
			for (String str : mPhones) {
				// Matching is by substring, so "456" matches a stored "123456".
				if (str.contains(phone)) {
					return true;
				}
			}
		}
		return false;
	}

	public long getAvatarLastUpdateTime() {
	    return mAvatarLastUpdateTime;
	}

	public int getContactListItemType() {
		return 3;
	}
	
	public int getFlags() {
		return mFlags;
	}

	public String getImContactId() {
		return mEmail;
	}

	public Bitmap getImContactImage() {
		// Null when no image was set or the soft reference has been cleared.
		return mContactImageSoftReference != null ? mContactImageSoftReference.get() : null;
	}

	public String getImContactName() {
		// Falls back to the email when the nickname is null or empty.
		return mNickname != null && mNickname.length() > 0 ? mNickname : mEmail;
	}

	public String getImContactNameLowCase() {
		return mImContactNameLowCase;
	}

	public int getImContactType() {
		return 1;
	}

	public IMGroup getImGroup() {
		return mMrimGroup;
	}
	
	public MRIMProfile getImProfile() {
		return mMrimProfile;
	}
	
	public String getImProfileId() {
		return mMrimProfile.getImProfileId();
	}
	
	public int getImProfileType() {
		return 1;
	}

	public MrimBlogostatus getMrimContactBlogStatus() {
		return mMrimContactBlogStatus;
	}

	public Bitmap getMrimContactClientTypeImage() {
		return mImManager.getMrimProtocollugin().getMrimContactClientTypeImage(mUserAgentString);
	}

	public int getMrimContactFlags() {
		return mFlags;
	}

	public int getMrimContactListId() {
		return mContactListId;
	}

	public String getMrimContactSpecStatusUri() {
	    return mSpecStatusUri;
	}

	public String getMrimContactStatusDesc() {
		return mStatusDesc;
	}
	
	public Drawable getMrimContactStatusDrawable() {
		// The multichat bit is taken from mFlags and the typing state from getIsTyping().
		return mImManager.getMrimProtocollugin().getMrimContactStatusDrawable(mStatus, mSpecStatusUri, 
				mIsPhoneContact, (mFlags & CONTACT_FLAG_MULTICHAT) != 0, mIsTempContact, mUnauthorized,
				getIsTyping());
	}
	
	public Bitmap getMrimContactStatusImage() {
		return mImManager.getMrimProtocollugin().getMrimContactStatusImage(mStatus, mSpecStatusUri, 
				mIsPhoneContact, (mFlags & CONTACT_FLAG_MULTICHAT) != 0, mIsTempContact, mUnauthorized,
				getIsTyping());
	}
	
	public String getMrimContactStatusName() {
		return mImManager.getMrimProtocollugin().getMrimContactStatusName(
				mStatus, mSpecStatusUri, mIsTempContact, mUnauthorized);
	}

	public String getMrimContactStatusTitle() {
		return mStatusTitle;
	}

	public int getMrimGroupId() {
		// 0 when the contact has no group.
		return mMrimGroup != null ? mMrimGroup.getGroupContactListId() : 0;
	}
	
	public String[] getPhones() {
		return mPhones;
	}

	public int getPhonesCount() {
		return mPhones != null ? mPhones.length : 0;
	}

	public String getPhonesForMrimProtocol() {
		return formatPhonesForMrimProtocol(mPhones);
	}

	public int getStatus() {
		return mStatus;
	}

	public String getUserAgentBuild() {
		// Extracts the quoted value after build=", e.g. a user agent containing build="1234"
		// yields "1234"; returns null when the string is empty, the attribute is absent or its
		// closing quote is missing.
		String result = null;
		if (mUserAgentString != null && mUserAgentString.length() > 0) {
			String buildAttribute = "build=\"";
			int indexOfBuildAttribute = mUserAgentString.indexOf(buildAttribute);
			if (indexOfBuildAttribute > 0) {
				int quoteIndex = mUserAgentString.indexOf('\"', indexOfBuildAttribute + buildAttribute.length());
				if (quoteIndex > 0) {
					result = mUserAgentString.substring(indexOfBuildAttribute + 
							buildAttribute.length(), quoteIndex);
				}
			}
		}
		return result;
	}
	
	public String getUserAgentString() {
		return mUserAgentString;
	}
	
	public String getUserAgentVersion() {
		// Same parsing as getUserAgentBuild, applied to the version=" attribute.
		String result = null;
		if (mUserAgentString != null && mUserAgentString.length() > 0) {
			String versionAttribute = "version=\"";
			int indexOfVersionAttribute = mUserAgentString.indexOf(versionAttribute);
			if (indexOfVersionAttribute > 0) {
				int quoteIndex = mUserAgentString.indexOf('\"', indexOfVersionAttribute + versionAttribute.length());
				if (quoteIndex > 0) {
					result = mUserAgentString.substring(indexOfVersionAttribute + 
							versionAttribute.length(), quoteIndex);
				}
			}
		}
		return result;
	}

	public boolean isImContactOnline() {
		// Statuses 0 and 3 count as offline; every other value counts as online.
		return mStatus != 0 && mStatus != 3;
	}
	
	public boolean isMultichat() {
		return (mFlags & CONTACT_FLAG_MULTICHAT) != 0;
	}
	
	public boolean isPhoneContact() {
		return mIsPhoneContact;
	}

	public boolean isTempContact() {
		return mIsTempContact;
	}

	public boolean isTriedToUpdateAvatar() {
	    // 86400000 ms is 24 hours, so this is true within a day of the last recorded avatar
	    // attempt, including right after setTriedToUpdateAvatar.
	    return System.currentTimeMillis() - mAvatarLastUpdateTime < 86400000L;
	}

	public boolean isUnauthorized() {
		return mUnauthorized;
	}

	/**
	 * Every string written with writeUTF must be non-null and mMrimGroup must be set, or writing
	 * fails; phones are stored joined by commas and re-split by setPhones on load.
	 */
	public void serializeToDataOutputStream(DataOutputStream dos) throws IOException {
		dos.writeInt(mFlags);
		dos.writeUTF(mEmail);
		dos.writeUTF(mNickname);
		dos.writeInt(mContactListId);
		dos.writeUTF(mSpecStatusUri);
		dos.writeUTF(mStatusTitle);
		dos.writeUTF(mStatusDesc);
		mMrimContactBlogStatus.serializeToDataOutputStream(dos);
		dos.writeInt(mMrimGroup.getGroupContactListId());
		dos.writeUTF(getPhonesForMrimProtocol());
		dos.writeBoolean(mIsTempContact);
		dos.writeBoolean(mUnauthorized);
		dos.writeLong(mAvatarLastUpdateTime);
	}

	public void setAvatarLastUpdateTime(long avatarLastUpdateTime) {
	    mAvatarLastUpdateTime = avatarLastUpdateTime;
	}

	public void setFlags(int flags) {
		mFlags = flags;
	}
	
	public void setImContactImage(Bitmap imContactImage) {
		// The previous reference is cleared before it is replaced.
		if (mContactImageSoftReference != null) {
			mContactImageSoftReference.clear();
		}
		mContactImageSoftReference = new SoftReference<Bitmap>(imContactImage);
	}

	public void setMrimContactBlogStatus(MrimBlogostatus mrimContactBlogStatus) {
		mMrimContactBlogStatus = mrimContactBlogStatus;
	}

	public void setMrimContactListId(int mrimContactListId) {
		mContactListId = mrimContactListId;
	}

    public void setMrimContactSpecStatusUri(String mrimContactSpecStatusUri) {
        this.mSpecStatusUri = mrimContactSpecStatusUri;
    }
	    
    public void setMrimContactStatusDesc(String mrimContactStatusDesc) {
		mStatusDesc = mrimContactStatusDesc;
	}

	public void setMrimContactStatusTitle(String mrimContactStatusTitle) {
		mStatusTitle = mrimContactStatusTitle;
	}
	
	public void setMrimGroup(MRIMGroup mrimGroup) {
		mMrimGroup = mrimGroup;
	}

	public void setNickname(String nickname) {
		// Requires a non-null nickname; trims it and recomputes the cached lowercase name, which
		// comes from the email when the trimmed nickname is empty.
		mNickname = nickname.trim();
		mImContactNameLowCase = getImContactName().toLowerCase();
	}

	public void setPhoneContact(boolean phoneContact) {
		mIsPhoneContact = phoneContact;
	}

	public void setPhones(String phones) {
		if (phones != null) {
			// TextUtils.split returns an empty array for an empty string, so "" gives no phones
			// while "123,456" gives two entries; a null argument leaves the current phones
			// unchanged.
			String[] temp = TextUtils.split(phones, ",");
			int len = temp.length;
			mPhones = new String[len];
			String[] mrimContactPhones = mPhones;
			for (int i = 0; i < len; i++) {
				mrimContactPhones[i] = temp[i];
			}
		}
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setTemporary(boolean isTemporary) {
		mIsTempContact = isTemporary;
	}

    public void setTriedToUpdateAvatar(boolean tried) {
        // Stamps the current time so that isTriedToUpdateAvatar reports true for the next 24
        // hours.
        mAvatarLastUpdateTime = System.currentTimeMillis();
    }
	
	public void setUnauthorized(boolean unauthorized) {
		mUnauthorized = unauthorized;
	}

    public void setUserAgentString(String userAgentString) {
        mUserAgentString = userAgentString;
    }

}
