/*
 * Holds one contact-list group of an ICQ profile: its name, its numeric SSI group id and the
 * profile it belongs to, plus a stream format for saving and restoring it. The profile itself is
 * never written, so inflating needs it passed in.
 */
package ru.alverex.instantmessanger.icq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;

public class ICQGroup extends IMGroup {

	private int mSSIGroupId;
	private ICQProfile mIcqProfile;

	public ICQGroup(String groupName, int ssiGroupId, ICQProfile icqProfile) {
		super(groupName);
		mSSIGroupId = ssiGroupId;
		mIcqProfile = icqProfile;
	}

	public static final ICQGroup inflateFromDataInputStream(
			ICQProfile icqProfile, DataInputStream input) throws IOException {

		// Reads the int id, the UTF name and the expanded flag in the order
		// serializeToDataOutputStream writes them, so any change must be made in both methods.
		int groupId = input.readInt();
		String groupName = input.readUTF();
		boolean isExpanded = input.readBoolean();

		ICQGroup group = new ICQGroup(groupName, groupId, icqProfile);
		group.setExpanded(isExpanded);

		return group;
	}

	@Override
	public IMProfile getImProfile() {

		return mIcqProfile;
	}

	public int getSSIGroupId() {
		return mSSIGroupId;
	}

	public void serializeToDataOutputStream(DataOutputStream output)
			throws IOException {
		output.writeInt(mSSIGroupId);
		output.writeUTF(mGroupName);
		output.writeBoolean(mExpanded);
	}

}
