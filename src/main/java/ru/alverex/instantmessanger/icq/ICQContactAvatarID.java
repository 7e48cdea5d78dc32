/*
 * Holds a contact's avatar identity (id, flags, hash length and hash bytes) and reads or writes it
 * in one fixed order, with the raw hash bytes following their length.
 */
package ru.alverex.instantmessanger.icq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ICQContactAvatarID {
    private int mId;
    private int mFlags;
    private int mHashLength;
    private byte[] mHash;

    public ICQContactAvatarID(int id, int flags, int hashLength, byte[] hash) {
        mId = id;
        mFlags = flags;
        mHashLength = hashLength;
        mHash = hash;
    }

    /**
     * The array is sized from the stream, so a negative length throws NegativeArraySizeException,
     * and readFully throws EOFException if the stream ends early.
     */
    public static final ICQContactAvatarID inflateFromDataInputStream(DataInputStream data)
            throws IOException {
        int id = data.readInt();
        int flags = data.readInt();
        int hashLength = data.readInt();
        byte[] hash = new byte[hashLength];
        data.readFully(hash, 0, hashLength);

        return new ICQContactAvatarID(id, flags, hashLength, hash);
    }

    /**
     * Compares id, flags and length first, then only the first mHashLength bytes of each hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ICQContactAvatarID)) {
            return false;
        }
        ICQContactAvatarID other = (ICQContactAvatarID) obj;

        if (other.mId != mId) {
            return false;
        }
        if (other.mFlags != mFlags) {
            return false;
        }
        if (other.mHashLength != mHashLength) {
            return false;
        }
        for (int i = 0; i < mHashLength; i++) {
            if (mHash[i] != other.mHash[i]) {
                return false;
            }
        }
        return true;
    }

    public int getFlags() {
        return mFlags;
    }

    public byte[] getHash() {
        return mHash;
    }

    public int getHashLength() {
        return mHashLength;
    }

    public int getId() {
        return mId;
    }

    /**
     * Writes exactly mHashLength bytes, so the array must hold at least that many.
     */
    public void serializeToDataOutputStream(DataOutputStream data) throws IOException {
        data.writeInt(mId);
        data.writeInt(mFlags);
        data.writeInt(mHashLength);
        data.write(mHash, 0, mHashLength);
    }
}
