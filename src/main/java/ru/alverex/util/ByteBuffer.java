package ru.alverex.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import ru.alverex.networking.AbstractSocketConnection;

/**
 * Linear FIFO of bytes over an array from ByteArrayCache: writes append at the write position,
 * reads consume at the read marker, and unread byte i is getByteBufferData()[getReadMarker()+i].
 * UL values and LPS lengths are 32-bit little-endian (MRIM); Word and DWord are big-endian (OSCAR);
 * Long is 64-bit little-endian. Every method locks the buffer, so one thread may append while
 * another drains.
 */
public class ByteBuffer {
    private static final byte[] EMPTY_DATA = new byte[0];
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    private static final Charset UTF_16BE = Charset.forName("UTF-16BE");

    // null until the first write; 0 <= mReadMarker <= mWritePosition <= mData.length
    private byte[] mData;
    private int mReadMarker;
    private int mWritePosition;

    public ByteBuffer() {
    }

    /**
     * Only preallocates: the buffer starts empty.
     */
    public ByteBuffer(int initialCapacity) {
        mData = ByteArrayCache.getByteArray(initialCapacity);
    }

    /**
     * Copies the unread bytes of src without consuming them.
     */
    public ByteBuffer(ByteBuffer src) {
        writeByteBuffer(src);
    }

    /**
     * Makes room for n more bytes at the write position. Unread bytes move to the front when they
     * fill at most half the array; otherwise they move to a bigger cached array.
     */
    private void ensureSpace(int n) {
        if (mData == null) {
            mData = ByteArrayCache.getByteArray(n);
            return;
        }
        if (mWritePosition + n <= mData.length) return;
        int avail = mWritePosition - mReadMarker;
        byte[] dst = mData;
        if (avail + n > mData.length / 2) {
            dst = ByteArrayCache.getByteArray(Math.max(avail + n, mData.length * 2));
        }
        System.arraycopy(mData, mReadMarker, dst, 0, avail);
        if (dst != mData) {
            ByteArrayCache.recycleByteArray(mData);
            mData = dst;
        }
        mReadMarker = 0;
        mWritePosition = avail;
    }

    private void checkAvailable(int n) throws IOException {
        if (n < 0 || n > mWritePosition - mReadMarker) {
            throw new IOException("Invalid count: " + n);
        }
    }

    /**
     * Advances the read marker; a drained buffer starts again at the front of its array.
     */
    private void consume(int n) {
        mReadMarker += n;
        if (mReadMarker == mWritePosition) {
            mReadMarker = 0;
            mWritePosition = 0;
        }
    }

    private int peekUL(int pos) {
        return (mData[pos] & 0xFF) | ((mData[pos + 1] & 0xFF) << 8)
                | ((mData[pos + 2] & 0xFF) << 16) | ((mData[pos + 3] & 0xFF) << 24);
    }

    private int peekWord(int pos) {
        return ((mData[pos] & 0xFF) << 8) | (mData[pos + 1] & 0xFF);
    }

    public synchronized byte[] getByteBufferData() {
        return mData == null ? EMPTY_DATA : mData;
    }

    public synchronized int getReadMarker() {
        return mReadMarker;
    }

    public synchronized int getBytesCountAvailableToRead() {
        return mWritePosition - mReadMarker;
    }

    /**
     * Drops all data but keeps the array.
     */
    public synchronized void reset() {
        mReadMarker = 0;
        mWritePosition = 0;
    }

    /**
     * Returns the array to ByteArrayCache. May be called repeatedly; the buffer stays usable.
     */
    public synchronized void recycle() {
        ByteArrayCache.recycleByteArray(mData);
        mData = null;
        mReadMarker = 0;
        mWritePosition = 0;
    }

    /**
     * Adopts data without copying; recycle() later hands it to ByteArrayCache.
     */
    public synchronized void setByteBuffer(byte[] data, int off, int len) {
        mData = data;
        mReadMarker = off;
        mWritePosition = off + len;
    }

    public synchronized int checkByte(int off) throws IOException {
        checkAvailable(off + 1);
        return mData[mReadMarker + off] & 0xFF;
    }

    public synchronized int checkWord(int off) throws IOException {
        checkAvailable(off + 2);
        return peekWord(mReadMarker + off);
    }

    public synchronized int checkUL(int off) throws IOException {
        checkAvailable(off + 4);
        return peekUL(mReadMarker + off);
    }

    public synchronized void skip(int n) throws IOException {
        checkAvailable(n);
        consume(n);
    }

    public synchronized int readByte() throws IOException {
        int v = checkByte(0);
        consume(1);
        return v;
    }

    public synchronized int readWord() throws IOException {
        int v = checkWord(0);
        consume(2);
        return v;
    }

    public synchronized int readDWord() throws IOException {
        checkAvailable(4);
        return (readWord() << 16) | readWord();
    }

    public synchronized int readUL() throws IOException {
        int v = checkUL(0);
        consume(4);
        return v;
    }

    public synchronized long readLong() throws IOException {
        checkAvailable(8);
        long low = readUL() & 0xFFFFFFFFL;
        return low | ((long) readUL() << 32);
    }

    public synchronized void read(byte[] b) throws IOException {
        read(b, 0, b.length);
    }

    public synchronized void read(byte[] b, int off, int n) throws IOException {
        checkAvailable(n);
        if (n == 0) return;
        System.arraycopy(mData, mReadMarker, b, off, n);
        consume(n);
    }

    /**
     * Moves n bytes from src (consumed there) to the end of this buffer.
     */
    public synchronized void read(ByteBuffer src, int n) throws IOException {
        synchronized (src) {
            src.checkAvailable(n);
            if (n == 0) return;
            write(src.mData, src.mReadMarker, n);
            src.consume(n);
        }
    }

    private String readString(int n, Charset charset) throws IOException {
        checkAvailable(n);
        if (n == 0) return "";
        String s = new String(mData, mReadMarker, n, charset);
        consume(n);
        return s;
    }

    public synchronized String readStringAscii(int n) throws IOException {
        return readString(n, ISO_8859_1);
    }

    public synchronized String readStringUTF8(int n) throws IOException {
        return readString(n, UTF_8);
    }

    /**
     * Converts exactly n bytes, a trailing NUL included.
     */
    public synchronized String readStringCP1251(int n) throws IOException {
        checkAvailable(n);
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(Util.cp1251ToUnicode(mData[mReadMarker + i]));
        }
        consume(n);
        return sb.toString();
    }

    /**
     * Consumes n bytes of UTF-16BE; an empty or odd count gives dflt.
     */
    public synchronized String readStringUnicodeSafe(int n, String dflt) throws IOException {
        String s = readString(n, UTF_16BE);
        return (n == 0 || n % 2 != 0) ? dflt : s;
    }

    public synchronized String readLpsAscii() throws IOException {
        return readStringAscii(readUL());
    }

    public synchronized String readLpsAsciiLowCase() throws IOException {
        return readLpsAscii().toLowerCase(Locale.ROOT);
    }

    public synchronized String readLpsCp1251() throws IOException {
        return readStringCP1251(readUL());
    }

    public synchronized String readLpsUnicode() throws IOException {
        return readString(readUL(), UTF_16LE);
    }

    /**
     * Consumes the LPS; an empty or odd length gives dflt.
     */
    public synchronized String readLpsUnicodeSafe(String dflt) throws IOException {
        int n = readUL();
        String s = readString(n, UTF_16LE);
        return (n == 0 || n % 2 != 0) ? dflt : s;
    }

    /**
     * Non-zero flags read windows-1251, zero reads UTF-16LE.
     */
    public synchronized String readLPS(int encodingFlags) throws IOException {
        return encodingFlags != 0 ? readLpsCp1251() : readLpsUnicode();
    }

    /**
     * Bytes before the first 0x00, the terminator not counted; all unread bytes if there is none.
     * Nothing is consumed.
     */
    public synchronized int getZeroTermnatedStringLength() {
        int avail = mWritePosition - mReadMarker;
        for (int i = 0; i < avail; i++) {
            if (mData[mReadMarker + i] == 0) return i;
        }
        return avail;
    }

    /**
     * The same in bytes, up to the first 0x0000 at an even offset.
     */
    public synchronized int getZeroTermnatedUTFStringLength() {
        int avail = mWritePosition - mReadMarker;
        for (int i = 0; i + 1 < avail; i += 2) {
            if (mData[mReadMarker + i] == 0 && mData[mReadMarker + i + 1] == 0) return i;
        }
        return avail;
    }

    /**
     * All unread bytes as UTF-16LE; nothing is consumed.
     */
    public synchronized String toStringUnicode() {
        if (mData == null) return "";
        return new String(mData, mReadMarker, mWritePosition - mReadMarker, UTF_16LE);
    }

    /**
     * The unread bytes in standard Base64 with padding and no line breaks; nothing is consumed.
     */
    public synchronized String encodeBase64() throws IOException {
        if (mData == null) return "";
        return android.util.Base64.encodeToString(mData, mReadMarker, mWritePosition - mReadMarker,
                android.util.Base64.NO_WRAP);
    }

    public synchronized void write(byte[] b) {
        write(b, 0, b.length);
    }

    public synchronized void write(byte[] b, int off, int n) {
        ensureSpace(n);
        System.arraycopy(b, off, mData, mWritePosition, n);
        mWritePosition += n;
    }

    /**
     * Keeps the low 8 bits only.
     */
    public synchronized void writeByte(int v) {
        ensureSpace(1);
        mData[mWritePosition++] = (byte) v;
    }

    public synchronized void writeWord(int v) {
        writeByte(v >> 8);
        writeByte(v);
    }

    public synchronized void writeDWord(int v) {
        writeWord(v >> 16);
        writeWord(v);
    }

    public synchronized void writeUL(int v) {
        writeByte(v);
        writeByte(v >> 8);
        writeByte(v >> 16);
        writeByte(v >> 24);
    }

    public synchronized void writeLong(long v) {
        writeUL((int) v);
        writeUL((int) (v >> 32));
    }

    /**
     * Cached arrays may hold old data, so the zeros are written.
     */
    public synchronized void writeZeroes(int n) {
        ensureSpace(n);
        Arrays.fill(mData, mWritePosition, mWritePosition + n, (byte) 0);
        mWritePosition += n;
    }

    /**
     * Appends the unread bytes of src without consuming them; null appends nothing.
     */
    public synchronized void writeByteBuffer(ByteBuffer src) {
        if (src == null) return;
        synchronized (src) {
            int n = src.mWritePosition - src.mReadMarker;
            if (n > 0) write(src.mData, src.mReadMarker, n);
        }
    }

    /**
     * One byte per char, no length and no terminator.
     */
    public synchronized void writeStringAscii(String s) {
        write(s.getBytes(ISO_8859_1));
    }

    /**
     * Raw UTF-8, no length and no terminator.
     */
    public synchronized void writeStringUTF(String s) {
        write(s.getBytes(UTF_8));
    }

    /**
     * UTF-16BE, no length and no terminator.
     */
    public synchronized void writeStringUnicode(String s) {
        write(s.getBytes(UTF_16BE));
    }

    private void writeLps(byte[] b) {
        writeUL(b.length);
        write(b);
    }

    /**
     * null is written as an empty LPS.
     */
    public synchronized void writeLpsAscii(String s) {
        writeLps(s == null ? EMPTY_DATA : s.getBytes(ISO_8859_1));
    }

    public synchronized void writeLpsCp1251(String s) {
        if (s == null) s = "";
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = Util.unicpdeToCp1251(s.charAt(i));
        }
        writeLps(b);
    }

    public synchronized void writeLpsUnicode(String s) {
        writeLps(s == null ? EMPTY_DATA : s.getBytes(UTF_16LE));
    }

    /**
     * UL count, then one ASCII LPS per element.
     */
    public synchronized void writeClpsAscii(String[] a) {
        writeUL(a.length);
        for (String s : a) {
            writeLpsAscii(s);
        }
    }

    /**
     * An ASCII LPS holding the Base64 of: UL count, then one UTF-16LE LPS per element.
     */
    public synchronized void writeRTF(String[] a) throws IOException {
        ByteBuffer block = new ByteBuffer();
        block.writeUL(a.length);
        for (String s : a) {
            block.writeLpsUnicode(s);
        }
        writeLpsAscii(block.encodeBase64());
        block.recycle();
    }

    /**
     * Queues the unread bytes on the socket (a null socket sends nothing), then recycles.
     */
    public synchronized void sendDataToSocketAndRecycle(AbstractSocketConnection s) {
        int avail = mWritePosition - mReadMarker;
        if (s != null && avail > 0) {
            s.write(mData, mReadMarker, avail);
        }
        recycle();
    }
}
