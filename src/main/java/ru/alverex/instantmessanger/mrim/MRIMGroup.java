/*
 * Represents one MRIM contact-list group: its contact list id, flag bits, owning profile, and the
 * name and expanded state held by IMGroup. serializeToDataOutputStream writes the id, flags, name
 * and expanded state, and inflateFromDataInputStream reads them back in that same order.
 */
package ru.alverex.instantmessanger.mrim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;

public class MRIMGroup extends IMGroup {
	
	private int mContactListId;
	private int mFlags;
	private MRIMProfile mMrimProfile;
	
	public MRIMGroup(MRIMProfile mrimProfile, int contactListId, int flags, String name) {
		super(name);
		mContactListId = contactListId;
		mFlags = flags;
		mMrimProfile = mrimProfile;
	}
	
	public static final MRIMGroup inflateFromDataInputStream(MRIMProfile mrimProfile, 
			DataInputStream dis) throws IOException {
		int contactListId = dis.readInt();
		int flags = dis.readInt();
		String name = dis.readUTF();
		boolean expanded = dis.readBoolean();
		MRIMGroup group = new MRIMGroup(mrimProfile, contactListId, flags, name);
		// The expanded state is not a constructor argument, so it is restored here separately.
		group.setExpanded(expanded);
		return group;
	}
	
	public int getGroupContactListId() {
		return mContactListId;
	}

	public IMProfile getImProfile() {
		return mMrimProfile;
	}
	
	public void serializeToDataOutputStream(DataOutputStream dos) throws IOException {
		dos.writeInt(mContactListId);
		dos.writeInt(mFlags);
		dos.writeUTF(mGroupName);
		dos.writeBoolean(mExpanded);
	}
}
