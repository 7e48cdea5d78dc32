// Stands in for the ICQ (OSCAR) login server login.icq.com:5190 and the BOS server it redirects to:
// MD5 login, server-side contact lists (SSI), presence, authorization, message routing, offline
// messages and user info, for the accounts in stubs/icq-accounts.txt. Listens on 127.0.0.1:5190.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class IcqServer {

	public static final String ACCOUNTS_FILE = "stubs/icq-accounts.txt";
	private static final String AIM_STRING = "AOL Instant Messenger (SM)";
	private static final String BOS_ADDRESS = "127.0.0.1:5190";
	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final SecureRandom RND = new SecureRandom();

	private static ServerSocket sServer;
	private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
	/** uin → SSI items keyed by "type/gid/iid", in roster order. */
	private static final Map<String, Map<String, Item>> sSsi = new HashMap<>();
	/** "granter>grantee": the granter lets the grantee see it. */
	private static final Set<String> sGrants = new HashSet<>();
	/** Auth requests/replies waiting for their target's next login: {target uin, subtype, body}. */
	private static final List<Object[]> sPending = new ArrayList<>();
	private static final Map<String, List<Object[]>> sOffline = new HashMap<>();
	private static final Map<String, String> sCookies = new HashMap<>();
	private static final Map<String, Integer> sFailures = new HashMap<>();
	private static final Map<String, Long> sBlockedUntil = new HashMap<>();
	private static final Map<String, Conn> sOnline = new HashMap<>();

	static final class Account {
		String mUin, mPassword, mNick, mFirst, mLast, mEmail;
		boolean mAuthRequired;
		int mAge, mGender, mYear, mMonth, mDay;
	}

	static final class Item {
		String mName;
		int mGid, mIid, mType;
		byte[] mData;

		Item(String name, int gid, int iid, int type, byte[] data) {
			mName = name;
			mGid = gid;
			mIid = iid;
			mType = type;
			mData = data;
		}

		String key() {
			return mType + "/" + mGid + "/" + mIid;
		}

		byte[] encode() {
			byte[] n = mName.getBytes(UTF8);
			return new Out().u16(n.length).raw(n).u16(mGid).u16(mIid).u16(mType).u16(mData.length).raw(mData).get();
		}
	}

	/** Big-endian writer; le* for the little-endian meta fields. */
	static final class Out {
		private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

		Out u8(int v) {
			mBytes.write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v >> 8).u8(v);
		}

		Out u32(int v) {
			return u16(v >>> 16).u16(v);
		}

		Out le16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out le32(int v) {
			return le16(v).le16(v >>> 16);
		}

		Out raw(byte[] a) {
			mBytes.write(a, 0, a.length);
			return this;
		}

		Out tlv(int type, byte[] v) {
			return u16(type).u16(v.length).raw(v);
		}

		Out bstr(String s) {
			return u8(s.length()).raw(s.getBytes(ISO));
		}

		/** LE length, the string, a NUL; the length counts the NUL. */
		Out lsz(String s) {
			byte[] a = s.getBytes(UTF8);
			return le16(a.length + 1).raw(a).u8(0);
		}

		byte[] get() {
			return mBytes.toByteArray();
		}
	}

	/** One TCP connection: the authorizer's until a cookie signs it on to BOS. */
	static final class Conn implements Runnable {
		final Socket mSocket;
		private final OutputStream mOut;
		private int mSeq = RND.nextInt(0x8000);
		String mKey, mUin;
		boolean mListed, mOnline;
		int mStatus;
		byte[] mCaps = new byte[0], mAvatar;
		/** uin → the 03,0B body this session last got for it. */
		final Map<String, byte[]> mShown = new HashMap<>();

		Conn(Socket socket) throws IOException {
			mSocket = socket;
			mOut = socket.getOutputStream();
		}

		synchronized void flap(int channel, byte[] data) {
			try {
				mOut.write(new Out().u8('*').u8(channel).u16(mSeq++).u16(data.length).raw(data).get());
				mOut.flush();
			} catch (IOException e) {
				close();
			}
		}

		void snac(int family, int subtype, int flags, int reqId, byte[] data) {
			flap(2, new Out().u16(family).u16(subtype).u16(flags).u32(reqId).raw(data).get());
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				flap(1, new Out().u32(1).get());
				byte[] head = new byte[6];
				while (true) {
					in.readFully(head);
					byte[] data = new byte[((head[4] & 0xFF) << 8) | (head[5] & 0xFF)];
					in.readFully(data);
					if (head[0] != '*') break;
					synchronized (IcqServer.class) {
						try {
							handleFlap(this, head[1], ByteBuffer.wrap(data));
						} catch (RuntimeException e) {
							System.err.println("IcqServer: bad packet from " + mUin + ": " + e);
						}
					}
				}
			} catch (IOException ignored) {
			} finally {
				close();
				synchronized (IcqServer.class) {
					if (mUin != null && sOnline.get(mUin) == this) {
						sOnline.remove(mUin);
						refreshPresence();
					}
				}
			}
		}
	}

	public static synchronized void start() {
		if (sServer != null) return;
		try {
			if (sAccounts.isEmpty()) load();
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5190));
			sServer = server;
		} catch (IOException e) {
			throw new IllegalStateException("IcqServer: cannot start: " + e, e);
		}
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread c = new Thread(new Conn(sServer.accept()), "icq-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "icq-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Closes every session and goes back to the data file. */
	public static synchronized void reset() {
		for (Conn c : sOnline.values()) c.close();
		sOnline.clear();
		sGrants.clear();
		sPending.clear();
		sOffline.clear();
		sCookies.clear();
		sFailures.clear();
		sBlockedUntil.clear();
		load();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("IcqServer on 127.0.0.1:5190, accounts " + sAccounts.keySet());
		Thread.currentThread().join();
	}

	private static void load() {
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(ACCOUNTS_FILE).toPath(), UTF8);
		} catch (IOException e) {
			throw new IllegalStateException("IcqServer: cannot read " + ACCOUNTS_FILE, e);
		}
		sAccounts.clear();
		sSsi.clear();
		Map<String, String> buddies = new HashMap<>();
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\t");
			Account a = new Account();
			a.mUin = f[0];
			a.mPassword = f[1];
			a.mNick = f[2];
			a.mFirst = f[3];
			a.mLast = f[4];
			a.mEmail = f[5];
			a.mAuthRequired = f[6].equals("1");
			a.mAge = Integer.parseInt(f[7]);
			a.mGender = Integer.parseInt(f[8]);
			String[] d = f[9].split("/");
			a.mYear = Integer.parseInt(d[0]);
			a.mMonth = Integer.parseInt(d[1]);
			a.mDay = Integer.parseInt(d[2]);
			sAccounts.put(a.mUin, a);
			buddies.put(a.mUin, f.length > 10 ? f[10].trim() : "");
		}
		// Each list starts with the root group, one group "General" and the buddies of the data file.
		for (Account a : sAccounts.values()) {
			Map<String, Item> ssi = ssi(a.mUin);
			put(ssi, new Item("", 0, 0, 1, new Out().tlv(0xC8, new Out().u16(1).get()).get()));
			put(ssi, new Item("General", 1, 0, 1, null)); // the group before its buddies; its data follows below
			Out ids = new Out();
			int iid = 0;
			for (String uin : buddies.get(a.mUin).split(",")) {
				Account b = sAccounts.get(uin);
				if (b == null) continue;
				Out data = new Out().tlv(0x131, b.mNick.getBytes(UTF8));
				if (b.mAuthRequired) data.tlv(0x66, new byte[0]);
				put(ssi, new Item(uin, 1, ++iid, 0, data.get()));
				ids.u16(iid);
			}
			put(ssi, new Item("General", 1, 0, 1, new Out().tlv(0xC8, ids.get()).get()));
		}
	}

	private static Map<String, Item> ssi(String uin) {
		return sSsi.computeIfAbsent(uin, k -> new LinkedHashMap<>());
	}

	private static void put(Map<String, Item> ssi, Item item) {
		ssi.put(item.key(), item);
	}

	// ---- reading helpers ----

	private static int u8(ByteBuffer b) {
		return b.get() & 0xFF;
	}

	private static int u16(ByteBuffer b) {
		return b.getShort() & 0xFFFF;
	}

	private static byte[] take(ByteBuffer b, int n) {
		byte[] a = new byte[n];
		b.get(a);
		return a;
	}

	private static String bstr(ByteBuffer b) {
		return new String(take(b, u8(b)), ISO);
	}

	/** TLVs to the end of the buffer; the last of a type wins. */
	private static Map<Integer, byte[]> tlvs(ByteBuffer b) {
		Map<Integer, byte[]> m = new HashMap<>();
		while (b.remaining() >= 4) {
			int type = u16(b);
			m.put(type, take(b, u16(b)));
		}
		return m;
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(ISO));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- dispatch ----

	static void handleFlap(Conn c, int channel, ByteBuffer d) {
		if (channel == 1) {
			d.getInt();
			byte[] cookie = tlvs(d).get(6);
			if (cookie != null) signOn(c, cookie);
		} else if (channel == 4) {
			c.close();
		} else if (channel == 2) {
			int family = u16(d), subtype = u16(d), flags = u16(d), reqId = d.getInt();
			if ((flags & 0x8000) != 0) d.position(d.position() + 2 + u16(d.duplicate()));
			if (family == 0x17) authorizer(c, subtype, reqId, d);
			else if (c.mUin != null && sOnline.get(c.mUin) == c) bos(c, family << 16 | subtype, reqId, d);
		}
	}

	private static void authorizer(Conn c, int subtype, int reqId, ByteBuffer d) {
		if (subtype == 6) {
			c.mKey = String.valueOf(1000000000L + RND.nextInt(1000000000));
			c.snac(0x17, 7, 0, reqId, new Out().u16(c.mKey.length()).raw(c.mKey.getBytes(ISO)).get());
		} else if (subtype == 2) {
			Map<Integer, byte[]> t = tlvs(d);
			String uin = new String(t.getOrDefault(1, new byte[0]), ISO);
			Account a = sAccounts.get(uin);
			int code = 0;
			if (a == null) {
				code = 7;
			} else if (sBlockedUntil.getOrDefault(uin, 0L) > System.currentTimeMillis()) {
				code = 0x18;
			} else if (c.mKey == null || !Arrays.equals(t.get(0x25), md5(c.mKey + a.mPassword + AIM_STRING))) {
				code = 5;
				// Five wrong passwords in a row block the account for a minute.
				int fails = sFailures.merge(uin, 1, Integer::sum);
				if (fails >= 5) {
					sFailures.remove(uin);
					sBlockedUntil.put(uin, System.currentTimeMillis() + 60000);
				}
			}
			Out o = new Out().tlv(1, uin.getBytes(ISO));
			if (code == 0) {
				sFailures.remove(uin);
				byte[] cookie = new byte[256];
				RND.nextBytes(cookie);
				sCookies.put(new String(cookie, ISO), uin);
				o.tlv(5, BOS_ADDRESS.getBytes(ISO)).tlv(6, cookie);
			} else {
				o.tlv(4, ("http://login.icq.com/error?code=" + code).getBytes(ISO)).tlv(8, new Out().u16(code).get());
			}
			c.snac(0x17, 3, 0, reqId, o.get());
			try {
				c.mSocket.shutdownOutput();
			} catch (IOException ignored) {
			}
		}
	}

	private static void signOn(Conn c, byte[] cookie) {
		String uin = sCookies.remove(new String(cookie, ISO));
		if (uin == null) {
			c.close();
			return;
		}
		c.mUin = uin;
		Conn old = sOnline.put(uin, c);
		if (old != null) {
			old.flap(4, new Out().tlv(1, uin.getBytes(ISO)).tlv(9, new Out().u16(1).get()).get());
			old.close();
			refreshPresence();
		}
		c.snac(1, 3, 0, 0, new Out().u16(1).u16(2).u16(3).u16(4).u16(0x13).u16(0x15).get());
	}

	private static void bos(Conn c, int snac, int reqId, ByteBuffer d) {
		switch (snac) {
		case 0x10002: // client ready: visible to others from now on
			c.mOnline = c.mListed = true;
			for (Iterator<Object[]> it = sPending.iterator(); it.hasNext();) {
				Object[] p = it.next();
				if (p[0].equals(c.mUin)) {
					c.snac(0x13, (Integer) p[1], 0, 0, (byte[]) p[2]);
					it.remove();
				}
			}
			refreshPresence();
			break;
		case 0x10006:
			c.snac(1, 7, 0, reqId, new Out().u16(1).u16(1).u32(80).u32(2500).u32(2000).u32(1500).u32(800)
					.u32(3000).u32(6000).u32(0).u8(0).u16(1).u16(0).get());
			break;
		case 0x1000E:
			c.snac(1, 0x0F, 0, reqId, userInfo(c));
			break;
		case 0x10017: // the families asked for, with the versions asked for
			c.snac(1, 0x18, 0, reqId, take(d, d.remaining()));
			break;
		case 0x1001E: {
			Map<Integer, byte[]> t = tlvs(d);
			byte[] status = t.get(6);
			if (status != null) {
				c.mStatus = 0;
				for (byte b : status) c.mStatus = c.mStatus << 8 | (b & 0xFF);
			}
			if (t.containsKey(0x1D)) c.mAvatar = t.get(0x1D);
			c.snac(1, 0x0F, 0, reqId, userInfo(c));
			refreshPresence();
			break;
		}
		case 0x20002:
			c.snac(2, 3, 0, reqId, new Out().tlv(1, new Out().u16(0x400).get()).tlv(2, new Out().u16(0x20).get()).get());
			break;
		case 0x20004: {
			byte[] caps = tlvs(d).get(5);
			if (caps != null) c.mCaps = caps;
			refreshPresence();
			break;
		}
		case 0x30002:
			c.snac(3, 3, 0, reqId, new Out().tlv(1, new Out().u16(600).get()).tlv(2, new Out().u16(1000).get())
					.tlv(3, new Out().u16(512).get()).get());
			break;
		case 0x40004:
			c.snac(4, 5, 0, reqId, new Out().u16(0).u32(0x0B).u16(8000).u16(999).u16(999).u32(0).get());
			break;
		case 0x40006:
			message(c, reqId, d);
			break;
		case 0x4000B:
		case 0x40014: { // auto-response and typing go to the target with the sender's uin in its place
			byte[] cookie = take(d, 8);
			int channel = u16(d);
			Conn to = sOnline.get(bstr(d));
			if (to != null) to.snac(4, snac & 0xFFFF, 0, 0, new Out().raw(cookie).u16(channel).bstr(c.mUin).raw(take(d, d.remaining())).get());
			break;
		}
		case 0x90002:
			c.snac(9, 3, 0, reqId, new Out().tlv(1, new Out().u16(200).get()).tlv(2, new Out().u16(200).get()).get());
			break;
		// 13,05 always gets the whole list in 13,06 here. A real server answers 13,0F when the
		// client's timestamp and item count still match its list, and this stub never does.
		case 0x130004:
		case 0x130005: {
			Map<String, Item> ssi = ssi(c.mUin);
			Out o = new Out().u8(0).u16(ssi.size());
			for (Item it : ssi.values()) o.raw(it.encode());
			c.snac(0x13, 6, 0, reqId, o.u32((int) (System.currentTimeMillis() / 1000)).get());
			break;
		}
		case 0x130007: // roster loaded: presence of the buddies from now on
			c.mListed = true;
			refreshPresence();
			break;
		case 0x130008:
		case 0x130009:
		case 0x13000A:
			editSsi(c, snac & 0xFFFF, reqId, d);
			break;
		case 0x130018: { // auth request → 13,19 to the target
			String to = bstr(d);
			byte[] reason = take(d, u16(d));
			deliver(to, 0x19, new Out().bstr(c.mUin).u16(reason.length).raw(reason).u16(0).get());
			break;
		}
		case 0x13001A: { // auth reply → grant recorded, 13,1B to the requester
			String to = bstr(d);
			int flag = u8(d);
			byte[] reason = d.remaining() >= 2 ? take(d, u16(d)) : new byte[0];
			if (flag == 1) sGrants.add(c.mUin + ">" + to);
			else sGrants.remove(c.mUin + ">" + to);
			deliver(to, 0x1B, new Out().bstr(c.mUin).u8(flag).u16(reason.length).raw(reason).get());
			refreshPresence();
			break;
		}
		case 0x150002:
			meta(c, reqId, tlvs(d).get(1));
			break;
		default: // 01,02 rates ack, 01,08, 04,02, 13,02, 13,11/12 and the rest need no answer
			break;
		}
	}

	private static void deliver(String uin, int subtype, byte[] body) {
		if (!sAccounts.containsKey(uin)) return;
		Conn to = sOnline.get(uin);
		if (to != null && to.mOnline) to.snac(0x13, subtype, 0, 0, body);
		else sPending.add(new Object[] {uin, subtype, body});
	}

	// ---- SSI ----

	private static void editSsi(Conn c, int subtype, int reqId, ByteBuffer d) {
		Map<String, Item> ssi = ssi(c.mUin);
		Out codes = new Out();
		while (d.remaining() >= 10) {
			String name = new String(take(d, u16(d)), UTF8);
			Item it = new Item(name, u16(d), u16(d), u16(d), null);
			it.mData = take(d, u16(d));
			String key = it.key();
			int code;
			if (subtype == 8) {
				Account target = sAccounts.get(name);
				code = ssi.containsKey(key) || it.mType == 0 && listed(c.mUin, 0, name) ? 0x0A
						: it.mType == 0 && target != null && target.mAuthRequired && !tlvs(ByteBuffer.wrap(it.mData)).containsKey(0x66)
								&& !sGrants.contains(name + ">" + c.mUin) ? 0x0E : 0;
			} else {
				code = ssi.containsKey(key) ? 0 : 2;
			}
			if (code == 0 && subtype == 0x0A) ssi.remove(key);
			else if (code == 0) ssi.put(key, it);
			codes.u16(code);
		}
		c.snac(0x13, 0x0E, 0, reqId, codes.get());
		refreshPresence();
	}

	private static boolean listed(String owner, int type, String name) {
		for (Item it : ssi(owner).values()) {
			if (it.mType == type && it.mName.equals(name)) return true;
		}
		return false;
	}

	// ---- presence ----

	/** Whether viewer, who has uin in its list, may see uin online now. */
	private static boolean visible(String uin, String viewer) {
		Conn a = sOnline.get(uin);
		if (a == null || !a.mOnline || !listed(viewer, 0, uin)) return false;
		int privacy = 1;
		for (Item it : ssi(uin).values()) {
			byte[] p = it.mType == 4 ? tlvs(ByteBuffer.wrap(it.mData)).get(0xCA) : null;
			if (p != null && p.length > 0) privacy = p[0];
		}
		boolean allowed = privacy == 1 || privacy == 3 && listed(uin, 2, viewer) || privacy == 4 && !listed(uin, 3, viewer)
				|| privacy == 5 && listed(uin, 0, viewer);
		if ((a.mStatus & 0x100) != 0 && !listed(uin, 2, viewer)) allowed = false;
		return allowed && !listed(uin, 0x0E, viewer) && (!sAccounts.get(uin).mAuthRequired || sGrants.contains(uin + ">" + viewer));
	}

	/** Brings every listed session's view of its buddies up to date: 03,0B on a change, 03,0C when gone. */
	private static void refreshPresence() {
		for (Conn b : sOnline.values()) {
			if (!b.mListed) continue;
			Set<String> uins = new HashSet<>(b.mShown.keySet());
			for (Item it : ssi(b.mUin).values()) {
				if (it.mType == 0) uins.add(it.mName);
			}
			for (String uin : uins) {
				byte[] info = visible(uin, b.mUin) ? userInfo(sOnline.get(uin)) : null;
				byte[] old = b.mShown.get(uin);
				if (info != null && !Arrays.equals(info, old)) {
					b.snac(3, 0x0B, 0, 0, info);
					b.mShown.put(uin, info);
				} else if (info == null && old != null) {
					b.mShown.remove(uin);
					if (listed(b.mUin, 0, uin)) b.snac(3, 0x0C, 0, 0, new Out().bstr(uin).u16(0).u16(0).get());
				}
			}
		}
	}

	private static byte[] userInfo(Conn a) {
		Out t = new Out().tlv(1, new Out().u16(0x50).get()).tlv(6, new Out().u32(a.mStatus).get()).tlv(0x0D, a.mCaps);
		int count = 3;
		if (a.mAvatar != null) {
			t.tlv(0x1D, a.mAvatar);
			count++;
		}
		return new Out().bstr(a.mUin).u16(0).u16(count).raw(t.get()).get();
	}

	// ---- messages ----

	private static void message(Conn c, int reqId, ByteBuffer d) {
		byte[] cookie = take(d, 8);
		int channel = u16(d);
		String uin = bstr(d);
		byte[] rest = take(d, d.remaining());
		Map<Integer, byte[]> t = tlvs(ByteBuffer.wrap(rest));
		Conn to = sOnline.get(uin);
		if (to != null) {
			to.snac(4, 7, 0, 0, new Out().raw(cookie).u16(channel).raw(userInfo(c)).raw(rest).get());
		} else if (channel == 1 && t.containsKey(6) && t.containsKey(2) && sAccounts.containsKey(uin)) {
			sOffline.computeIfAbsent(uin, k -> new ArrayList<>()).add(new Object[] {c.mUin, System.currentTimeMillis(), text(t.get(2))});
		} else {
			c.snac(4, 1, 0, reqId, new Out().u16(4).get());
			return;
		}
		if (t.containsKey(3)) c.snac(4, 0x0C, 0, reqId, new Out().raw(cookie).u16(channel).bstr(uin).get());
	}

	/** The text of the 0x0101 fragment of a channel-1 TLV 2. */
	private static String text(byte[] tlv2) {
		ByteBuffer f = ByteBuffer.wrap(tlv2);
		while (f.remaining() >= 4) {
			int id = u8(f);
			u8(f);
			ByteBuffer v = ByteBuffer.wrap(take(f, u16(f)));
			if (id != 1) continue;
			int charset = u16(v);
			u16(v);
			byte[] s = take(v, v.remaining());
			return new String(s, charset == 2 ? StandardCharsets.UTF_16BE : charset == 3 ? Charset.forName("windows-1251") : ISO);
		}
		return "";
	}

	// ---- meta (family 0x15) ----

	private static void meta(Conn c, int reqId, byte[] tlv1) {
		ByteBuffer m = ByteBuffer.wrap(tlv1).order(ByteOrder.LITTLE_ENDIAN);
		m.getShort();
		m.getInt();
		int type = m.getShort() & 0xFFFF, seq = m.getShort() & 0xFFFF;
		if (type == 0x3C) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			for (Object[] msg : sOffline.getOrDefault(c.mUin, new ArrayList<>())) {
				cal.setTimeInMillis((Long) msg[1]);
				byte[] s = ((String) msg[2]).getBytes(UTF8);
				metaReply(c, reqId, 1, seq, 0x41, new Out().le32(Integer.parseInt((String) msg[0])).le16(cal.get(Calendar.YEAR))
						.u8(cal.get(Calendar.MONTH) + 1).u8(cal.get(Calendar.DAY_OF_MONTH)).u8(cal.get(Calendar.HOUR_OF_DAY))
						.u8(cal.get(Calendar.MINUTE)).u8(1).u8(0).le16(s.length + 1).raw(s).u8(0).get());
			}
			metaReply(c, reqId, 0, seq, 0x42, new byte[] {0});
		} else if (type == 0x3E) {
			sOffline.remove(c.mUin);
		} else if (type == 0x7D0) {
			int subtype = m.getShort() & 0xFFFF;
			Account a = sAccounts.get(String.valueOf(m.getInt() & 0xFFFFFFFFL));
			// Auth byte as in OSCAR: 0 = authorization required, 1 = not required.
			if (subtype == 0x4B2 && a != null) {
				metaReply(c, reqId, 1, seq, 0x7DA, new Out().le16(0xC8).u8(0x0A).lsz(a.mNick).lsz(a.mFirst).lsz(a.mLast).lsz(a.mEmail)
						.lsz("").lsz("").lsz("").lsz("").lsz("").lsz("").lsz("").le16(0).u8(0).u8(a.mAuthRequired ? 0 : 1).u8(0).u8(0).u8(0).get());
				metaReply(c, reqId, 0, seq, 0x7DA, new Out().le16(0xDC).u8(0x0A).le16(a.mAge).u8(a.mGender).lsz("").le16(a.mYear)
						.u8(a.mMonth).u8(a.mDay).u8(0).u8(0).u8(0).get());
			} else if (subtype == 0x4BA && a != null) {
				metaReply(c, reqId, 0, seq, 0x7DA, new Out().le16(0x104).u8(0x0A).lsz(a.mNick).lsz(a.mFirst).lsz(a.mLast).lsz(a.mEmail)
						.u8(a.mAuthRequired ? 0 : 1).u8(0).u8(a.mGender).get());
			} else if (subtype == 0x4B2 || subtype == 0x4BA) {
				metaReply(c, reqId, 0, seq, 0x7DA, new Out().le16(subtype == 0x4B2 ? 0xC8 : 0x104).u8(0x14).get());
			}
		}
	}

	private static void metaReply(Conn c, int reqId, int flags, int seq, int type, byte[] body) {
		byte[] data = new Out().le32(Integer.parseInt(c.mUin)).le16(type).le16(seq).raw(body).get();
		c.snac(0x15, 3, flags, reqId, new Out().tlv(1, new Out().le16(data.length).raw(data).get()).get());
	}
}
