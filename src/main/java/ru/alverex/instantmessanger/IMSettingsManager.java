package ru.alverex.instantmessanger;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import ru.alverex.instantmessanger.icq.ICQProfile;

/**
 * Keeps the global settings, the profiles and their contact lists in DataOutputStream files in
 * the application's files directory. Every load and save runs on the caller's thread and reports
 * back to IMService before returning, also when it fails.
 */
public class IMSettingsManager {

	private static final String TAG = "IMSettingsManager";
	private static final boolean E = true;

	// boolean C1 probe on, long last C1 settings request, long last new version notification
	private static final String GLOBAL_SETTINGS_FILE_NAME = "globalsettings";
	// int version, int count, then each profile as IMProfile.serializeToDataOutputStream writes it
	private static final String PROFILES_FILE_NAME = "improfiles";
	// int version, int count, then for each profile: int type, UTF id, int length, contact list
	private static final String CONTACT_LISTS_FILE_NAME = "improfilescontactlists";

	// Profile statistics are read from version 3 on, MRIM contact avatar times from version 4 on.
	private static final int SETTINGS_VERSION = 4;

	private IMService mImService;
	private IMSettingsApplicationSpecific mApplicationSpecific = new IMSettingsApplicationSpecific();

	public IMSettingsManager(IMService imService) {
		mImService = imService;
	}

	public void loadGlobalSettings() {
		try {
			DataInputStream dis = openFile(GLOBAL_SETTINGS_FILE_NAME);
			if (dis != null) {
				try {
					mApplicationSpecific.setC1ProbeAlgorithmOn(dis.readBoolean());
					mApplicationSpecific.setmLastC1ProbeAlgorithmSettingsRequest(dis.readLong());
					mApplicationSpecific.setLastNewVersionNotificationShow(dis.readLong());
				} finally {
					dis.close();
				}
			}
		} catch (Exception e) {
			if (E) Log.e(TAG, "loadGlobalSettings", e);
		}
		mImService.handleGlobalSettingsLoaded();
	}

	private void saveGlobalSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeBoolean(mApplicationSpecific.getC1ProbeAlgorithmOn());
			dos.writeLong(mApplicationSpecific.getLastC1ProbeAlgorithmSettingsRequest());
			dos.writeLong(mApplicationSpecific.getLastNewVersionNotificationShow());
			writeFile(GLOBAL_SETTINGS_FILE_NAME, bytes);
		} catch (Exception e) {
			if (E) Log.e(TAG, "saveGlobalSettings", e);
		}
		mImService.handleGlobalSettingsSaved();
	}

	/**
	 * Always hands IMService a vector: empty when nothing is stored, and holding the profiles read
	 * before the failure when reading fails.
	 */
	public void loadIMProfiles() {
		Vector<IMProfile> imProfiles = new Vector<IMProfile>();
		Exception ex = null;
		try {
			DataInputStream dis = openFile(PROFILES_FILE_NAME);
			if (dis != null) {
				try {
					int version = dis.readInt();
					int count = dis.readInt();
					for (int i = 0; i < count; i++) {
						IMProfile imProfile = IMProfile.inflateIMProfileFromDataOutputStream(true, version, mImService, dis);
						// An unknown type leaves the rest of its data in the stream, so nothing
						// after it can be read.
						if (imProfile == null) {
							break;
						}
						imProfiles.addElement(imProfile);
					}
				} finally {
					dis.close();
				}
			}
		} catch (Exception e) {
			if (E) Log.e(TAG, "loadIMProfiles", e);
			ex = e;
		}
		mImService.handleIMProfilesLoaded(imProfiles, ex);
	}

	public void saveImProfiles(Vector<IMProfile> imProfiles) {
		Exception ex = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeInt(SETTINGS_VERSION);
			int count = imProfiles.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				imProfiles.elementAt(i).serializeToDataOutputStream(dos);
			}
			writeFile(PROFILES_FILE_NAME, bytes);
		} catch (Exception e) {
			if (E) Log.e(TAG, "saveImProfiles", e);
			ex = e;
		}
		mImService.handleIMProfilesSaved(ex);
	}

	/**
	 * Stored lists of profiles that are not in the vector are skipped.
	 */
	public void loadIMProfilesContactLists(Vector<IMProfile> imProfiles) {
		Exception ex = null;
		try {
			DataInputStream dis = openFile(CONTACT_LISTS_FILE_NAME);
			if (dis != null) {
				try {
					int version = dis.readInt();
					int count = dis.readInt();
					for (int i = 0; i < count; i++) {
						int imProfileType = dis.readInt();
						String imProfileId = dis.readUTF();
						byte[] contactList = new byte[dis.readInt()];
						dis.readFully(contactList);
						for (int j = 0, size = imProfiles.size(); j < size; j++) {
							IMProfile imProfile = imProfiles.elementAt(j);
							if (imProfile.getImProfileType() == imProfileType && imProfileId.equals(imProfile.getImProfileId())) {
								imProfile.inflateContactListFromDataInputStream(new DataInputStream(new ByteArrayInputStream(contactList)), version);
								break;
							}
						}
					}
				} finally {
					dis.close();
				}
			}
		} catch (Exception e) {
			if (E) Log.e(TAG, "loadIMProfilesContactLists", e);
			ex = e;
		}
		mImService.handleImProfilesContactListsLoaded(ex);
	}

	/**
	 * Everything is written before IMService is called back, because its callback empties the
	 * vector. Profiles whose contact list was never loaded are skipped.
	 */
	public void saveImProfilesContactLists(Vector<IMProfile> imProfiles) {
		Exception ex = null;
		try {
			Vector<IMProfile> withContactLists = new Vector<IMProfile>();
			for (int i = 0, size = imProfiles.size(); i < size; i++) {
				IMProfile imProfile = imProfiles.elementAt(i);
				if (imProfile.getImGroups() != null) {
					withContactLists.addElement(imProfile);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeInt(SETTINGS_VERSION);
			int count = withContactLists.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				IMProfile imProfile = withContactLists.elementAt(i);
				ByteArrayOutputStream contactList = new ByteArrayOutputStream();
				imProfile.serializeContactListToDataOutputStream(new DataOutputStream(contactList));
				dos.writeInt(imProfile.getImProfileType());
				dos.writeUTF(imProfile.getImProfileId());
				dos.writeInt(contactList.size());
				contactList.writeTo(dos);
			}
			writeFile(CONTACT_LISTS_FILE_NAME, bytes);
		} catch (Exception e) {
			if (E) Log.e(TAG, "saveImProfilesContactLists", e);
			ex = e;
		}
		mImService.handleImProfilesContactListsSaved(ex);
	}

	/**
	 * Asks every ICQ profile to request the C1 probe settings; a profile without a protocol
	 * ignores it.
	 */
	public void requestIcqC1PorbeSettings() {
		Vector<IMProfile> icqProfiles = mImService.getImProfilesByType(IMProfile.IMPROFILE_TYPE_ICQ);
		for (int i = 0, size = icqProfiles.size(); i < size; i++) {
			((ICQProfile) icqProfiles.elementAt(i)).requestC1PorbeSettings();
		}
	}

	public boolean getIcqC1ProbeAlgorithmIsOn() {
		return mApplicationSpecific.getC1ProbeAlgorithmOn();
	}

	public void setIcqC1ProbeAlgorithmIsOn(boolean icqC1ProbeAlgorithmIsOn) {
		mApplicationSpecific.setC1ProbeAlgorithmOn(icqC1ProbeAlgorithmIsOn);
		saveGlobalSettings();
	}

	public long getIcqLastC1ProbeAlgorithmSettingsRequest() {
		return mApplicationSpecific.getLastC1ProbeAlgorithmSettingsRequest();
	}

	public void setIcqLastC1ProbeAlgorithmSettingsRequest(long icqLastC1ProbeAlgorithmSettingsRequest) {
		mApplicationSpecific.setmLastC1ProbeAlgorithmSettingsRequest(icqLastC1ProbeAlgorithmSettingsRequest);
		saveGlobalSettings();
	}

	public long getLastNewVersionNotificationShow() {
		return mApplicationSpecific.getLastNewVersionNotificationShow();
	}

	public void setLastNewVersionNotificationShow(long lastNewVersionNotificationShow) {
		mApplicationSpecific.setLastNewVersionNotificationShow(lastNewVersionNotificationShow);
		saveGlobalSettings();
	}

	/**
	 * @return null when the file does not exist yet
	 */
	private DataInputStream openFile(String fileName) throws IOException {
		File file = new File(mImService.getFilesDir(), fileName);
		if (!file.exists()) {
			return null;
		}
		return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * The data is serialized completely before the file is opened, so a failed serialization
	 * leaves the old file as it was.
	 */
	private void writeFile(String fileName, ByteArrayOutputStream bytes) throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(mImService.getFilesDir(), fileName));
		try {
			bytes.writeTo(fos);
		} finally {
			fos.close();
		}
	}
}
