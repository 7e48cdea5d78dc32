package ru.alverex.instantmessanger.mrim;

/**
 * Plain holder of contact details as strings. Every field but imageUrl starts as "", so getters
 * return non-null until a setter stores null; imageUrl starts as null.
 */
public class MRIMContactInfo {
	
	/**
	 * Shared initial value for all fields except imageUrl.
	 */
	private static final String DEFAULT_VALUE = "";
	
	private String username = DEFAULT_VALUE;	
	private String domain = DEFAULT_VALUE;
	private String nickname = DEFAULT_VALUE;
	private String firstname = DEFAULT_VALUE;
	private String lastname = DEFAULT_VALUE;
	private String sex = DEFAULT_VALUE;
	private String birthday = DEFAULT_VALUE;
	private String city_id = DEFAULT_VALUE;
	private String location = DEFAULT_VALUE;
	private String zodiac = DEFAULT_VALUE;
	private String bmonth = DEFAULT_VALUE;
	private String bday = DEFAULT_VALUE;
	private String country_id = DEFAULT_VALUE;
	private String phone = DEFAULT_VALUE;
	private String mrim_status = DEFAULT_VALUE;
	private String status_uri = DEFAULT_VALUE;
	private String status_title = DEFAULT_VALUE;
	private String status_desc = DEFAULT_VALUE;
	private String userAgent = DEFAULT_VALUE;
	/**
	 * Stored as given, not parsed from userAgent as MRIMContact does with its own agent string.
	 */
	private String userAgentVersion = DEFAULT_VALUE;
	private String userAgentBuild = DEFAULT_VALUE;
	private String email = DEFAULT_VALUE;
	/**
	 * No default, so getImageUrl returns null until set.
	 */
	private String imageUrl;
	
	/**
	 * @return the bday
	 */
	public String getBday() {
		return bday;
	}
	/**
	 * @return the birthday
	 */
	public String getBirthday() {
		return birthday;
	}
	/**
	 * @return the bmonth
	 */
	public String getBmonth() {
		return bmonth;
	}
	/**
	 * @return the city_id
	 */
	public String getCity_id() {
		return city_id;
	}
	/**
	 * @return the country_id
	 */
	public String getCountry_id() {
		return country_id;
	}
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @return the firstname
	 */
	public String getFirstname() {
		return firstname;
	}
	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}
	/**
	 * @return the lastname
	 */
	public String getLastname() {
		return lastname;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return the mrim_status
	 */
	public String getMrim_status() {
		return mrim_status;
	}
	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}
	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}
	/**
	 * @return the sex
	 */
	public String getSex() {
		return sex;
	}
	/**
	 * @return the status_desc
	 */
	public String getStatus_desc() {
		return status_desc;
	}
	/**
	 * @return the status_title
	 */
	public String getStatus_title() {
		return status_title;
	}
	/**
	 * @return the status_uri
	 */
	public String getStatus_uri() {
		return status_uri;
	}
	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}
	/**
	 * @return the userAgentBuild
	 */
	public String getUserAgentBuild() {
		return userAgentBuild;
	}
	/**
	 * @return the userAgentVersion
	 */
	public String getUserAgentVersion() {
		return userAgentVersion;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @return the zodiac
	 */
	public String getZodiac() {
		return zodiac;
	}
	/**
	 * @param bday the bday to set
	 */
	public void setBday(String bday) {
		this.bday = bday;
	}
	/**
	 * @param birthday the birthday to set
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	/**
	 * @param bmonth the bmonth to set
	 */
	public void setBmonth(String bmonth) {
		this.bmonth = bmonth;
	}
	/**
	 * @param city_id the city_id to set
	 */
	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}
	/**
	 * @param country_id the country_id to set
	 */
	public void setCountry_id(String country_id) {
		this.country_id = country_id;
	}
	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @param firstname the firstname to set
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	/**
	 * @param lastname the lastname to set
	 */
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @param mrim_status the mrim_status to set
	 */
	public void setMrim_status(String mrim_status) {
		this.mrim_status = mrim_status;
	}
	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * @param sex the sex to set
	 */
	public void setSex(String sex) {
		this.sex = sex;
	}
	/**
	 * @param status_desc the status_desc to set
	 */
	public void setStatus_desc(String status_desc) {
		this.status_desc = status_desc;
	}
	/**
	 * @param status_title the status_title to set
	 */
	public void setStatus_title(String status_title) {
		this.status_title = status_title;
	}
	/**
	 * @param status_uri the status_uri to set
	 */
	public void setStatus_uri(String status_uri) {
		this.status_uri = status_uri;
	}
	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	/**
	 * @param userAgentBuild the userAgentBuild to set
	 */
	public void setUserAgentBuild(String userAgentBuild) {
		this.userAgentBuild = userAgentBuild;
	}
	/**
	 * @param userAgentVersion the userAgentVersion to set
	 */
	public void setUserAgentVersion(String userAgentVersion) {
		this.userAgentVersion = userAgentVersion;
	}
	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @param zodiac the zodiac to set
	 */
	public void setZodiac(String zodiac) {
		this.zodiac = zodiac;
	}
}
