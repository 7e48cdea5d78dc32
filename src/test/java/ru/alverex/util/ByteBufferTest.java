package ru.alverex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The wire rules every protocol job rests on: byte orders, string forms and FIFO behaviour.
 */
public class ByteBufferTest {

	/** The unread bytes, without consuming them. */
	private static byte[] unread(ByteBuffer b) {
		int rm = b.getReadMarker();
		return Arrays.copyOfRange(b.getByteBufferData(), rm, rm + b.getBytesCountAvailableToRead());
	}

	private static byte[] bytes(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	@Test
	public void byteOrders() throws IOException {
		ByteBuffer b = new ByteBuffer();
		b.writeUL(0xDEADBEEF);
		b.writeWord(0xFFFE);
		b.writeDWord(0x01020304);
		b.writeLong(0x0102030405060708L);
		b.writeByte(0x1FF);
		assertArrayEquals(bytes(0xEF, 0xBE, 0xAD, 0xDE, 0xFF, 0xFE, 1, 2, 3, 4,
				8, 7, 6, 5, 4, 3, 2, 1, 0xFF), unread(b));

		assertEquals(0xDEADBEEF, b.checkUL(0));
		assertEquals(0xFFFE, b.checkWord(4));
		assertEquals(0xFE, b.checkByte(5));
		assertEquals(0xDEADBEEF, b.readUL());
		assertEquals(0xFFFE, b.readWord());
		assertEquals(0x01020304, b.readDWord());
		assertEquals(0x0102030405060708L, b.readLong());
		assertEquals(255, b.readByte());
		assertEquals(0, b.getBytesCountAvailableToRead());
	}

	@Test
	public void lpsStrings() throws IOException {
		ByteBuffer b = new ByteBuffer();
		b.writeLpsAscii("Ab");
		b.writeLpsCp1251("\u0401\u0436");
		b.writeLpsUnicode("\u042F");
		b.writeLpsAscii(null);
		assertArrayEquals(bytes(2, 0, 0, 0, 'A', 'b', 2, 0, 0, 0, 0xA8, 0xE6,
				2, 0, 0, 0, 0x2F, 0x04, 0, 0, 0, 0), unread(b));

		assertEquals("ab", b.readLpsAsciiLowCase());
		assertEquals("\u0401\u0436", b.readLPS(1));
		assertEquals("\u042F", b.readLPS(0));
		assertEquals("", b.readLpsUnicode());

		// an odd UTF-16 length gives the fallback and is still consumed
		b.writeUL(3);
		b.write(bytes('x', 0, 'y'));
		b.writeLpsUnicode("ok");
		assertEquals("id", b.readLpsUnicodeSafe("id"));
		assertEquals("ok", b.readLpsUnicodeSafe("id"));

		// a length past the data is an IOException
		b.writeUL(100);
		b.writeByte('z');
		try {
			b.readLpsAscii();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void rawStrings() throws IOException {
		ByteBuffer b = new ByteBuffer();
		b.writeStringAscii("Cool");
		b.writeZeroes(1);
		assertEquals(4, b.getZeroTermnatedStringLength());
		assertEquals("Cool", b.readStringAscii(4));
		b.skip(1);

		// UTF-16BE up to the aligned 0x0000, which is not counted
		b.writeStringUnicode("H\u0100");
		b.writeZeroes(2);
		assertArrayEquals(bytes(0, 'H', 1, 0, 0, 0), unread(b));
		assertEquals(4, b.getZeroTermnatedUTFStringLength());
		assertEquals("H\u0100", b.readStringUnicodeSafe(4, "file"));
		b.reset();

		b.writeStringUTF("\u00E9");
		assertArrayEquals(bytes(0xC3, 0xA9), unread(b));
		assertEquals("\u00E9", b.readStringUTF8(2));

		// readStringCP1251 keeps the NUL it is asked to read
		b.write(bytes('M', 'R', 'A', 0xC0, 0));
		assertEquals("MRA\u0410\0", b.readStringCP1251(5));
	}

	@Test
	public void base64Forms() throws IOException {
		ByteBuffer b = new ByteBuffer();
		b.write(bytes('a', 'b'));
		assertEquals("YWI=", b.encodeBase64());
		assertEquals(2, b.getBytesCountAvailableToRead());
		b.reset();

		b.writeClpsAscii(new String[] {"geo-list"});
		assertArrayEquals(bytes(1, 0, 0, 0, 8, 0, 0, 0, 'g', 'e', 'o', '-', 'l', 'i', 's', 't'), unread(b));
		b.reset();

		// writeRTF: ASCII LPS of base64(UL count, UTF-16LE LPS each), as the app's decoder reads it
		b.writeRTF(new String[] {"me", "\u043F\u0440\u0438\u0432\u0435\u0442"});
		ByteBuffer block = Base64.decode(b.readLpsAscii());
		assertEquals(2, block.readUL());
		assertEquals("me", block.readLpsUnicode());
		assertEquals("\u043F\u0440\u0438\u0432\u0435\u0442", block.readLpsUnicode());
		assertEquals(0, block.getBytesCountAvailableToRead());
	}

	@Test
	public void fifo() throws IOException {
		// interleaved writes and reads across many growths keep every byte in order
		ByteBuffer b = new ByteBuffer(8);
		byte[] chunk = new byte[1000];
		int next = 0;
		int expected = 0;
		for (int round = 0; round < 100; round++) {
			for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (next++);
			b.write(chunk);
			byte[] out = new byte[round % 2 == 0 ? 300 : 1200];
			int n = Math.min(out.length, b.getBytesCountAvailableToRead());
			b.read(out, 0, n);
			for (int i = 0; i < n; i++) {
				assertEquals((byte) (expected + i), out[i]);
			}
			expected += n;
		}
		assertEquals(next - expected, b.getBytesCountAvailableToRead());
		assertEquals((byte) expected, (byte) b.readByte());

		// read(src, n) moves n bytes and consumes them from src
		ByteBuffer src = new ByteBuffer();
		src.write(bytes(1, 2, 3, 4, 5));
		ByteBuffer dst = new ByteBuffer();
		dst.writeByte(9);
		dst.read(src, 3);
		assertArrayEquals(bytes(9, 1, 2, 3), unread(dst));
		assertArrayEquals(bytes(4, 5), unread(src));

		// skipping past the end throws and leaves the data
		try {
			src.skip(3);
			fail();
		} catch (IOException expected2) {
		}
		assertArrayEquals(bytes(4, 5), unread(src));

		// zeros are written even into a recycled array holding old data
		byte[] dirty = ByteArrayCache.getByteArray(32);
		Arrays.fill(dirty, (byte) 7);
		ByteArrayCache.recycleByteArray(dirty);
		ByteBuffer z = new ByteBuffer(32);
		z.writeZeroes(32);
		assertArrayEquals(new byte[32], unread(z));

		// recycling twice is harmless and the buffer stays usable; a null socket only recycles
		z.recycle();
		z.recycle();
		z.writeByte(1);
		z.sendDataToSocketAndRecycle(null);
		assertEquals(0, z.getBytesCountAvailableToRead());
	}
}
