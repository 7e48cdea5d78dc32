// Stands in for the ICQ file-transfer proxy ars.icq.com:5190 (ARS): one side creates a session
// (0x0002, answered with 0x0003 port + address), the other joins it by port and cookie (0x0004),
// both get 0x0005, and from then on the proxy pipes bytes both ways. Listens on 127.0.0.2:5190.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ArsProxy {

	private static final byte[] ADDRESS = {127, 0, 0, 2};

	private static ServerSocket sServer;
	private static final Map<Integer, Peer> sSessions = new HashMap<>();
	private static int sNextPort = 4000;

	static final class Peer implements Runnable {
		final Socket mSocket;
		volatile Peer mOther;
		boolean mEof;
		int mPort = -1;
		byte[] mCookie;

		Peer(Socket socket) {
			mSocket = socket;
		}

		synchronized void write(byte[] b, int off, int len) throws IOException {
			mSocket.getOutputStream().write(b, off, len);
		}

		/** [len][044A][command][dword 0][word 0][data]; len counts what follows it. */
		void send(int command, byte[] data) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(12 + data.length);
			b.putShort((short) (10 + data.length)).putShort((short) 0x044A).putShort((short) command).putInt(0).putShort((short) 0).put(data);
			write(b.array(), 0, b.capacity());
		}

		public void run() {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			try {
				InputStream in = mSocket.getInputStream();
				for (int n; (n = in.read(buf)) > 0;) {
					Peer other = mOther;
					if (other != null) {
						other.write(buf, 0, n);
						continue;
					}
					pending.write(buf, 0, n);
					byte[] a = pending.toByteArray();
					int off = 0;
					while (mOther == null && a.length - off >= 2 && a.length - off >= 2 + ((a[off] & 0xFF) << 8 | (a[off + 1] & 0xFF))) {
						int len = (a[off] & 0xFF) << 8 | (a[off + 1] & 0xFF);
						frame(ByteBuffer.wrap(a, off + 2, len));
						off += 2 + len;
					}
					pending.reset();
					if (mOther != null) mOther.write(a, off, a.length - off);
					else pending.write(a, off, a.length - off);
				}
			} catch (IOException | RuntimeException ignored) {
			} finally {
				synchronized (ArsProxy.class) {
					if (sSessions.get(mPort) == this) sSessions.remove(mPort);
					mEof = true;
					Peer other = mOther;
					try {
						if (other == null || other.mEof) {
							mSocket.close();
							if (other != null) other.mSocket.close();
						} else {
							other.mSocket.shutdownOutput();
						}
					} catch (IOException ignored) {
					}
				}
			}
		}

		private void frame(ByteBuffer f) throws IOException {
			f.getShort(); // 0x044A
			int command = f.getShort() & 0xFFFF;
			f.getInt();
			f.getShort();
			int uinLength = f.get() & 0xFF;
			f.position(f.position() + uinLength);
			synchronized (ArsProxy.class) {
				if (command == 2) {
					mCookie = new byte[8];
					f.get(mCookie);
					mPort = sNextPort++ & 0xFFFF;
					sSessions.put(mPort, this);
					send(3, new byte[] {(byte) (mPort >> 8), (byte) mPort, ADDRESS[0], ADDRESS[1], ADDRESS[2], ADDRESS[3]});
				} else if (command == 4) {
					int port = f.getShort() & 0xFFFF;
					byte[] cookie = new byte[8];
					f.get(cookie);
					Peer creator = sSessions.get(port);
					if (creator == null || creator == this || !Arrays.equals(creator.mCookie, cookie)) {
						send(1, new byte[] {0, 0x0D});
						mSocket.shutdownOutput();
						return;
					}
					sSessions.remove(port);
					mOther = creator;
					creator.mOther = this;
					send(5, new byte[0]);
					creator.send(5, new byte[0]);
				}
			}
		}
	}

	public static synchronized void start() {
		if (sServer != null) return;
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByAddress(ADDRESS), 5190));
			sServer = server;
		} catch (IOException e) {
			throw new IllegalStateException("ArsProxy: cannot start: " + e, e);
		}
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread c = new Thread(new Peer(sServer.accept()), "ars-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "ars-accept");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("ArsProxy on 127.0.0.2:5190");
		Thread.currentThread().join();
	}
}
