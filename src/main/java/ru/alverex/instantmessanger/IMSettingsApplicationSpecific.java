package ru.alverex.instantmessanger;

/*
 * Data class for application specific settings that at the same time are protocol specific.
 * For example, ICQ C1Probe settings (is algorithm on or off + last c1probe settings request).
 * 
 */
public class IMSettingsApplicationSpecific 
{
	// C1Probe algorithm settings
	private boolean mC1ProbeAlgorithmOn = false;
	// C1Probe last probe settings request
	private long mLastC1ProbeAlgorithmSettingsRequest;
	
	/**
	 * Last time when notification about new version was shown to user
	 */
	private long mLastNewVersionNotificationShow;
	
	/**
	 * @return Is C1Probe algorithm on or not.
	 */
	public boolean getC1ProbeAlgorithmOn() {
		// Starts false, so the algorithm stays off until it is set explicitly.
		return mC1ProbeAlgorithmOn;
	}
	
	/**
	 * @return Timestamp of last settings probe request time.
	 */
	public long getLastC1ProbeAlgorithmSettingsRequest() {
		// Returns 0 until the setter has been called, since the field has no initializer.
		return mLastC1ProbeAlgorithmSettingsRequest;
	}
	
	/**
	 * @return Timestamp of last new version notification show.
	 */
	public long getLastNewVersionNotificationShow() {
		// Also 0 until set. Callers comparing it with a current timestamp get the whole span since
		// zero.
		return mLastNewVersionNotificationShow;
	}
	
	/**
	 * Set if C1Probe algorithm on or not.
	 */
	public void setC1ProbeAlgorithmOn(boolean c1ProbeAlgorithmOn) {
		mC1ProbeAlgorithmOn = c1ProbeAlgorithmOn;
	}
	
	/**
	 * Set last new version notification show timestamp.
	 */
	public void setLastNewVersionNotificationShow(long lastNewVersionNotificationShow) {
		mLastNewVersionNotificationShow = lastNewVersionNotificationShow;
	}
	
	/**
	 * Set timestamp of last settings probe request time.
	 */
	public void setmLastC1ProbeAlgorithmSettingsRequest(
			long mLastC1ProbeAlgorithmSettingsRequest) {
		this.mLastC1ProbeAlgorithmSettingsRequest = mLastC1ProbeAlgorithmSettingsRequest;
	}
	
}
