/*
 * Collects the result of a full user-info lookup for one uin. The constructor fixes the request
 * side (profile, uin, target group, client nickname, authorize string), and setBasicInfo and
 * setMoreInfo later fill in the reply data the getters return. Until those setters run, reply
 * strings are null, numbers are 0 and the authorization flag is false.
 */
package ru.alverex.instantmessanger.icq;

public class ICQRequestContextFullContactInfo extends ICQRequestContext {

	private int mAge;

	private boolean mAuthorizationFlag;

	private int mBirthdayDay;

	private int mBirthdayMonth;

	private int mBirthdayYear;

	private String mEmail;

	private String mFirstname;

	private int mGender;

	private ICQGroup mIcqGroupToAddTo;

	/**
	 * The profile that asked for the info, returned by getRequestedIcqProfile.
	 */
	private ICQProfile mIcqProfile;

	private String mLastname;

	private String mNickname;

	private String mUin;

	private String mAuthorizeString;

	/**
	 * Nickname supplied by the requester, kept apart from mNickname, which only setBasicInfo
	 * fills.
	 */
	private String mClientNickname;

	/**
	 * The basic and extra fields are set independently: calling one setter leaves the other group
	 * of fields untouched, and calling either setter again overwrites its values.
	 */
	public ICQRequestContextFullContactInfo(int requestId, String uin,
			ICQProfile requestedIcqProfile, String clientNickname,
			ICQGroup icqGroupToAddTo, String authorizeString) {
		super(requestId);

		mUin = uin;
		mIcqProfile = requestedIcqProfile;
		mAuthorizeString = authorizeString;
		mIcqGroupToAddTo = icqGroupToAddTo;
		mClientNickname = clientNickname;
	}

	public int getAge() {
		return mAge;
	}

	public boolean getAuthorizationRequiredFlag() {
		return mAuthorizationFlag;
	}

	public String getAuthorizeSring() {
		return mAuthorizeString;
	}

	public int getBirthdayDay() {
		return mBirthdayDay;
	}

	public int getBirthdayMonth() {
		return mBirthdayMonth;
	}

	public int getBirthdayYear() {
		return mBirthdayYear;
	}

	public String getClientNickname() {
		return mClientNickname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getFirsname() {
		return mFirstname;
	}

	public int getGender() {
		return mGender;
	}

	public ICQGroup getIcqGroupToAddTo() {
		return mIcqGroupToAddTo;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getNickname() {
		return mNickname;
	}

	public ICQProfile getRequestedIcqProfile() {
		return mIcqProfile;
	}

	@Override
	public int getType() {
		return ICQRequestContext.ICQ_REQUEST_CONTEXT_TYPE_FULL_USER_INFO;
	}

	public String getUin() {
		return mUin;
	}

	public void setBasicInfo(String nickname, String firstname,
			String lastname, String email, boolean authorizationFlag) {

		mNickname = nickname;
		mFirstname = firstname;
		mLastname = lastname;
		mEmail = email;
		mAuthorizationFlag = authorizationFlag;
	}

	public void setMoreInfo(int age, int gender, int birthdayYear,
			int birthdayMonth, int birthdayDay) {

		mAge = age;
		mGender = gender;
		mBirthdayYear = birthdayYear;
		mBirthdayMonth = birthdayMonth;
		mBirthdayDay = birthdayDay;

	}
}
