// Stands in for the MRIM servers of the client: the balancer mrim.mail.ru:2042 (answers
// "127.0.0.1:<port>" of the MRIM server and closes), the MRIM server itself (accounts, contact lists,
// presence, authorization, messages with delivery status, offline queues, anketa, SMS, blog status,
// file-transfer relay, double login) and the MRIM file proxy that pairs two sides by GUID and pipes
// their bytes. Accounts and lists are read from stubs/mrim-accounts.txt. Plain JDK, in-process or alone.
package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MrimServer {
    public static final int BALANCER_PORT = 2042;
    static final int PING_SECONDS = 30;
    static final File DATA = new File("stubs/mrim-accounts.txt");

    static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005, MESSAGE = 0x1008,
            MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECV = 0x1011, MESSAGE_STATUS = 0x1012, LOGOUT = 0x1013,
            USER_INFO = 0x1015, ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B,
            MODIFY_CONTACT_ACK = 0x101C, OFFLINE_MESSAGE_ACK = 0x101D, DELETE_OFFLINE_MESSAGE = 0x101E, AUTHORIZE = 0x1020,
            AUTHORIZE_ACK = 0x1021, CHANGE_STATUS = 0x1022, FILE_TRANSFER = 0x1026, FILE_TRANSFER_ACK = 0x1027,
            ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029, CONTACT_LIST2 = 0x1037, SMS = 0x1039, SMS_ACK = 0x1040,
            PROXY = 0x1044, PROXY_ACK = 0x1045, PROXY_HELLO_ACK = 0x1047, USER_BLOG_STATUS = 0x1063,
            CHANGE_USER_BLOG_STATUS = 0x1064, LOGIN3 = 0x1078;

    /** Set by a test to make the peers' own addresses unreachable, so files go through the proxy. */
    public static volatile boolean sPeersUnreachable;

    static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    static final Map<String, String[]> sConferences = new HashMap<>(); // id -> title, members
    static final Set<String> sAuthorized = new HashSet<>(); // "granter>grantee"
    static final Map<String, Session> sSessions = new HashMap<>();
    static final Map<Integer, Object[]> sPending = new HashMap<>(); // msgid -> sender session, seq
    static final Map<Long, Post> sPosts = new HashMap<>();
    static final Map<String, Socket> sProxyWaiting = new HashMap<>();
    static final Random sRandom = new Random();
    static int sMsgId, sUidl;
    static long sPostId;
    static ServerSocket sMrimSocket, sProxySocket;

    static class Account {
        String mEmail, mPassword, mNick, mFirst, mLast, mSex, mBirthday, mPhone, mLocation;
        long mAvatarTime;
        Post mPost;
        final List<String> mGroups = new ArrayList<>();
        final List<Entry> mContacts = new ArrayList<>(); // contact id = 20 + index, never compacted
        final Map<Integer, String> mOffline = new LinkedHashMap<>(); // uidl -> message

        Entry find(String email) {
            for (Entry e : mContacts) if ((e.mFlags & 1) == 0 && e.mEmail.equals(email)) return e;
            return null;
        }
    }

    static class Entry {
        int mFlags, mGroup;
        String mEmail, mNick, mPhones;

        Entry(int flags, int group, String email, String nick, String phones) {
            mFlags = flags; mGroup = group; mEmail = email; mNick = nick; mPhones = phones;
        }
    }

    static class Post {
        long mId;
        int mTime;
        String mAuthor, mText, mReplyNick;
    }

    interface Conn { void run(Socket s) throws IOException; }

    public static synchronized void start() {
        if (sMrimSocket != null) return;
        try {
            load();
            InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            ServerSocket balancer = new ServerSocket();
            balancer.setReuseAddress(true);
            balancer.bind(new InetSocketAddress(lo, BALANCER_PORT));
            sMrimSocket = new ServerSocket(0, 50, lo);
            sProxySocket = new ServerSocket(0, 50, lo);
            accept(balancer, s -> {
                s.getOutputStream().write(("127.0.0.1:" + sMrimSocket.getLocalPort() + "\n").getBytes(ISO_8859_1));
                s.close();
            });
            accept(sMrimSocket, s -> new Session(s).run());
            accept(sProxySocket, MrimServer::proxy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closes every session and proxy wait and reloads accounts and lists from the data file. */
    public static synchronized void reset() {
        for (Session s : sSessions.values()) s.close();
        for (Socket s : sProxyWaiting.values()) close(s);
        sSessions.clear();
        sProxyWaiting.clear();
        sPeersUnreachable = false;
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Resets the connection of the account (RST), as a dropped network does. */
    public static synchronized boolean drop(String email) {
        Session s = sSessions.get(email);
        if (s == null) return false;
        try {
            s.mSocket.setSoLinger(true, 0);
        } catch (IOException e) { }
        s.close();
        return true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("MRIM balancer 127.0.0.1:" + BALANCER_PORT + ", server port " + sMrimSocket.getLocalPort()
                + ", proxy port " + sProxySocket.getLocalPort());
        Thread.currentThread().join();
    }

    static void load() throws IOException {
        sAccounts.clear(); sConferences.clear(); sAuthorized.clear(); sPending.clear(); sPosts.clear();
        long time = DATA.lastModified() / 1000 * 1000;
        for (String line : Files.readAllLines(DATA.toPath(), UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 3) continue;
            if (f[0].equals("account")) {
                Account a = new Account();
                a.mEmail = f[1].toLowerCase(); a.mPassword = f[2]; a.mNick = f[3]; a.mFirst = f[4]; a.mLast = f[5];
                a.mSex = f[6]; a.mBirthday = f[7]; a.mPhone = f[8]; a.mLocation = f[9]; a.mAvatarTime = time;
                sAccounts.put(a.mEmail, a);
            } else if (f[0].equals("group")) {
                sAccounts.get(f[1]).mGroups.add(f[2]);
            } else if (f[0].equals("contact")) {
                sAccounts.get(f[1]).mContacts.add(new Entry(0, Integer.parseInt(f[2]), f[3], f[4], f[5]));
                sAuthorized.add(f[3] + ">" + f[1]);
            } else if (f[0].equals("conference")) {
                sConferences.put(f[1], new String[] {f[2], f[3]});
            }
        }
    }

    static void accept(ServerSocket server, Conn conn) {
        daemon(() -> {
            while (true) {
                Socket s;
                try {
                    s = server.accept();
                } catch (IOException e) {
                    return;
                }
                daemon(() -> {
                    try {
                        conn.run(s);
                    } catch (IOException | RuntimeException e) {
                        close(s);
                    }
                });
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "MrimServer");
        t.setDaemon(true);
        t.start();
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) { }
    }

    /** One client connection of the MRIM server. */
    static class Session {
        final Socket mSocket;
        OutputStream mOut;
        Account mAccount;
        int mStatus, mFeatures;
        String mUri = "", mTitle = "", mDesc = "", mAgent = "";

        Session(Socket s) {
            mSocket = s;
        }

        void run() throws IOException {
            mOut = mSocket.getOutputStream();
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            try {
                while (true) {
                    byte[] h = new byte[44];
                    in.readFully(h);
                    In head = new In(h);
                    if (head.ul() != 0xDEADBEEF) break;
                    head.ul();
                    int seq = head.ul(), msg = head.ul(), dlen = head.ul();
                    if (dlen < 0 || dlen > 1 << 24) break;
                    byte[] body = new byte[dlen];
                    in.readFully(body);
                    synchronized (MrimServer.class) {
                        try {
                            handle(this, seq, msg, new In(body));
                        } catch (RuntimeException e) {
                            System.err.println("MrimServer: bad packet 0x" + Integer.toHexString(msg) + ": " + e);
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                synchronized (MrimServer.class) {
                    closed(this);
                }
                MrimServer.close(mSocket);
            }
        }

        synchronized void send(int seq, int msg, Out body) {
            Out o = new Out().ul(0xDEADBEEF).ul(0x00010015).ul(seq).ul(msg).ul(body.size());
            o.writeBytes(new byte[24]);
            o.writeBytes(body.toByteArray());
            try {
                mOut.write(o.toByteArray());
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            MrimServer.close(mSocket);
        }

        /** Ends the output after the last packet; the client closes, then the reader ends. */
        void finish() {
            try {
                mSocket.shutdownOutput();
            } catch (IOException e) {
                close();
            }
        }
    }

    static void handle(Session s, int seq, int msg, In in) {
        Account me = s.mAccount;
        if (msg == HELLO) {
            s.send(seq, HELLO_ACK, new Out().ul(PING_SECONDS));
        } else if (msg == LOGIN3) {
            login(s, seq, in);
        } else if (me == null) {
            return;
        } else if (msg == CHANGE_STATUS) {
            s.mStatus = in.ul(); s.mUri = in.a(); s.mTitle = in.u(); s.mDesc = in.u(); s.mFeatures = in.ul();
            for (Session w : watchers(me)) w.send(0, USER_STATUS, userStatus(s, me.mEmail));
        } else if (msg == MESSAGE) {
            message(s, seq, in);
        } else if (msg == MESSAGE_RECV) {
            in.a();
            Object[] p = sPending.remove(in.ul());
            if (p != null) ((Session) p[0]).send((Integer) p[1], MESSAGE_STATUS, new Out().ul(0));
        } else if (msg == DELETE_OFFLINE_MESSAGE) {
            me.mOffline.remove(in.ul());
        } else if (msg == ADD_CONTACT) {
            addContact(s, seq, in);
        } else if (msg == MODIFY_CONTACT) {
            modifyContact(s, seq, in);
        } else if (msg == AUTHORIZE) {
            authorize(me, in.a().toLowerCase());
        } else if (msg == WP_REQUEST) {
            anketa(s, seq, in);
        } else if (msg == SMS) {
            sms(s, seq, in);
        } else if (msg == CHANGE_USER_BLOG_STATUS) {
            int flags = in.ul();
            String text = in.u();
            blog(me, flags, text, in.l64());
        } else if (msg == FILE_TRANSFER || msg == FILE_TRANSFER_ACK || msg == PROXY || msg == PROXY_ACK) {
            relay(me, msg, in);
        }
    }

    static void login(Session s, int seq, In in) {
        String email = in.a().toLowerCase(), password = in.a();
        in.ul();
        String agent = in.a();
        Account a = sAccounts.get(email);
        if (a == null || !a.mPassword.equals(password)) {
            s.send(seq, LOGIN_REJ, new Out().a("Invalid login"));
            s.finish();
            return;
        }
        Session old = sSessions.put(email, s);
        if (old != null) {
            old.mAccount = null;
            old.send(0, LOGOUT, new Out().ul(0x10));
            old.finish();
        }
        s.mAccount = a;
        s.mAgent = agent;
        s.send(seq, LOGIN_ACK, new Out());
        s.send(0, USER_INFO, new Out().a("MRIM.NICKNAME").u(a.mNick).a("micblog.status.text").u(a.mPost == null ? "" : a.mPost.mText));
        Out cl = new Out().ul(0).ul(a.mGroups.size()).a("us").a("uussuussssusuuusss");
        for (String g : a.mGroups) cl.ul(0).u(g);
        for (Entry e : a.mContacts) {
            Account c = sAccounts.get(e.mEmail);
            boolean auth = c == null || sAuthorized.contains(e.mEmail + ">" + email);
            Session v = visible(auth ? sSessions.get(e.mEmail) : null);
            Post p = c != null && c.mPost != null ? c.mPost : new Post();
            cl.ul(e.mFlags).ul(e.mGroup).a(e.mEmail).u(e.mNick).ul(auth ? 0 : 1).ul(v.mStatus).a(e.mPhones).a(v.mUri)
                    .u(v.mTitle).u(v.mDesc).ul(v.mFeatures).a(v.mAgent).l64(p.mId).ul(p.mTime).u(p.mText).ul(0).u(p.mReplyNick);
        }
        s.send(0, CONTACT_LIST2, cl);
        for (Map.Entry<Integer, String> o : a.mOffline.entrySet()) s.send(0, OFFLINE_MESSAGE_ACK, new Out().ul(o.getKey()).ul(0).a(o.getValue()));
    }

    static void closed(Session s) {
        Account me = s.mAccount;
        if (me == null || sSessions.get(me.mEmail) != s) return;
        sSessions.remove(me.mEmail);
        for (Session w : watchers(me)) w.send(0, USER_STATUS, userStatus(null, me.mEmail));
    }

    /** Online sessions whose list holds the account and which the account has authorized. */
    static List<Session> watchers(Account me) {
        List<Session> r = new ArrayList<>();
        for (Session w : sSessions.values())
            if (w.mAccount != me && w.mAccount.find(me.mEmail) != null && sAuthorized.contains(me.mEmail + ">" + w.mAccount.mEmail)) r.add(w);
        return r;
    }

    /** The session as others see it: an offline one when absent or invisible (high bit). */
    static Session visible(Session s) {
        return s == null || s.mStatus < 0 ? new Session(null) : s;
    }

    /** USER_STATUS body: status, uri, title, desc, email, features, user agent. */
    static Out userStatus(Session s, String email) {
        Session v = visible(s);
        return new Out().ul(v.mStatus).a(v.mUri).u(v.mTitle).u(v.mDesc).a(email).ul(v.mFeatures).a(v.mAgent);
    }

    static void message(Session s, int seq, In in) {
        Account me = s.mAccount;
        int flags = in.ul() & ~1;
        String to = in.a().toLowerCase();
        byte[] text = in.lps();
        byte[] rtf = (flags & 0x80) != 0 ? in.lps() : null;
        String[] conf = sConferences.get(to);
        Account b = sAccounts.get(to);
        if (conf != null && (flags & 0x400) != 0) {
            return;
        } else if (conf != null && Arrays.asList(conf[1].split(",")).contains(me.mEmail)) {
            Out tail = new Out().ul(0).u(conf[0]).a(me.mEmail);
            String headers = "X-MRIM-Multichat-Type: 0\r\nSender: " + me.mEmail + "\r\nSubject: =?UTF-16LE?B?"
                    + Base64.getEncoder().encodeToString(conf[0].getBytes(UTF_16LE)) + "?=\r\n";
            for (String m : conf[1].split(",")) {
                Session ms = sSessions.get(m);
                if (m.equals(me.mEmail)) continue;
                if (ms != null) ms.send(0, MESSAGE_ACK, new Out().ul(++sMsgId).ul(0x400004).a(to).lps(text).ul(tail.size()).bytes(tail.toByteArray()));
                else if (sAccounts.containsKey(m)) queue(sAccounts.get(m), to, 0, text, headers);
            }
        } else if (b == null) {
            if ((flags & 0x400) == 0) s.send(seq, MESSAGE_STATUS, new Out().ul(0x8001));
            return;
        } else {
            if ((flags & 0x200008) == 8) text = new String(text, UTF_16LE).getBytes(ISO_8859_1); // read as one byte per char
            Session bs = sSessions.get(to);
            if ((flags & 0x400) != 0) {
                if (bs != null) bs.send(0, MESSAGE_ACK, new Out().ul(++sMsgId).ul(0x404).a(me.mEmail).lps(text));
                return;
            }
            if (bs == null) {
                queue(b, me.mEmail, flags & ~0x80, text, "");
            } else {
                int id = ++sMsgId;
                Out o = new Out().ul(id).ul(flags).a(me.mEmail).lps(text);
                if (rtf != null) o.lps(rtf);
                bs.send(0, MESSAGE_ACK, o);
                if ((flags & 4) == 0) {
                    sPending.put(id, new Object[] {s, seq});
                    return;
                }
            }
        }
        s.send(seq, MESSAGE_STATUS, new Out().ul(0));
    }

    /** Stores an offline message in the RFC822-like form the client parses; the body is base64 of UTF-16LE. */
    static void queue(Account b, String from, int flags, byte[] text, String headers) {
        String body = (flags & 0x200008) != 0 ? new String(text, ISO_8859_1) : Base64.getEncoder().encodeToString(text);
        String m = "From: " + from + "\r\nDate: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())
                + "\r\nX-MRIM-Flags: " + String.format("%08x", flags) + "\r\n" + headers
                + "Content-Type: text/plain; charset=UTF-16LE\r\nContent-Transfer-Encoding: base64\r\n\r\n" + body + "\r\n";
        b.mOffline.put(++sUidl, m);
    }

    static void addContact(Session s, int seq, In in) {
        Account me = s.mAccount;
        int flags = in.ul(), group = in.ul();
        String email = in.a().toLowerCase(), nick = in.u();
        in.lps();
        String request = in.a();
        Account b = sAccounts.get(email);
        int status = me.find(email) != null ? 5 : (flags & 0x80) == 0 && b == null ? 3 : 0;
        if (status != 0) {
            s.send(seq, ADD_CONTACT_ACK, new Out().ul(status));
            return;
        }
        me.mContacts.add(new Entry(flags & ~1, group >= 0 && group < me.mGroups.size() ? group : 0, email, nick, ""));
        s.send(seq, ADD_CONTACT_ACK, new Out().ul(0).ul(19 + me.mContacts.size()));
        if ((flags & 0x80) != 0) return;
        String text = "";
        try {
            In r = new In(Base64.getDecoder().decode(request));
            if (r.ul() > 1) {
                r.u();
                text = r.u();
            }
        } catch (RuntimeException e) { }
        byte[] auth = Base64.getEncoder().encode(new Out().ul(2).u(me.mNick).u(text).toByteArray());
        Session bs = sSessions.get(email);
        if (bs != null) bs.send(0, MESSAGE_ACK, new Out().ul(++sMsgId).ul(0x0C).a(me.mEmail).lps(auth));
        else queue(b, me.mEmail, 0x0C, auth, "");
    }

    static void modifyContact(Session s, int seq, In in) {
        Account me = s.mAccount;
        int i = in.ul() - 20, flags = in.ul(), group = in.ul();
        String email = in.a().toLowerCase(), nick = in.u(), phones = in.a();
        Entry e = i >= 0 && i < me.mContacts.size() ? me.mContacts.get(i) : null;
        if (e == null || (e.mFlags & 1) != 0 || !e.mEmail.equals(email) && (e.mFlags & 0x100000) == 0) {
            s.send(seq, MODIFY_CONTACT_ACK, new Out().ul(1));
            return;
        }
        if ((flags & 1) != 0) {
            e.mFlags |= 1;
        } else {
            e.mNick = nick;
            e.mPhones = phones;
            if (group >= 0 && group < me.mGroups.size()) e.mGroup = group;
        }
        s.send(seq, MODIFY_CONTACT_ACK, new Out().ul(0));
    }

    /** me lets x see its status. */
    static void authorize(Account me, String x) {
        sAuthorized.add(me.mEmail + ">" + x);
        Session xs = sSessions.get(x);
        if (xs == null) return;
        xs.send(0, AUTHORIZE_ACK, new Out().a(me.mEmail));
        if (xs.mAccount.find(me.mEmail) != null) xs.send(0, USER_STATUS, userStatus(sSessions.get(me.mEmail), me.mEmail));
    }

    static void anketa(Session s, int seq, In in) {
        String user = "", domain = "";
        // Only key 0 (user) and key 1 (domain) select an account, and every other search key is
        // read and ignored, so a search by nickname or name finds nothing here, while the real
        // MRIM search accepts such criteria.
        while (in.left() > 0) {
            int key = in.ul();
            String value = in.a();
            if (key == 0) user = value;
            else if (key == 1) domain = value;
        }
        Account a = sAccounts.get((user + "@" + domain).toLowerCase());
        if (a == null) {
            s.send(seq, ANKETA_INFO, new Out().ul(0));
            return;
        }
        String[] names = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex", "Birthday", "Location", "Phone", "mrim_status"};
        Out o = new Out().ul(1).ul(names.length).ul(1).ul((int) (System.currentTimeMillis() / 1000));
        for (String n : names) o.a(n);
        int at = a.mEmail.indexOf('@');
        Session v = visible(sAuthorized.contains(a.mEmail + ">" + s.mAccount.mEmail) ? sSessions.get(a.mEmail) : null);
        o.a(a.mEmail.substring(0, at)).a(a.mEmail.substring(at + 1)).u(a.mNick).u(a.mFirst).u(a.mLast).a(a.mSex)
                .a(a.mBirthday).u(a.mLocation).a(a.mPhone).a(Integer.toHexString(v.mStatus));
        s.send(seq, ANKETA_INFO, o);
    }

    static void sms(Session s, int seq, In in) {
        Account me = s.mAccount;
        in.ul();
        String phone = in.a();
        byte[] text = in.lps();
        // No SMS is sent to any phone: a number of a plus sign and at least five digits is
        // delivered as an SMS-flagged message to each account in the data file whose phone equals
        // it, or queued offline, and an empty match still gets success status 1, unlike the real
        // service, which passes the text to a phone network.
        if (!phone.matches("\\+[0-9]{5,}")) {
            s.send(seq, SMS_ACK, new Out().ul(0x10000));
            return;
        }
        String from = me.mPhone.isEmpty() ? me.mEmail : me.mPhone;
        for (Account b : sAccounts.values()) {
            if (!phone.equals(b.mPhone)) continue;
            Session bs = sSessions.get(b.mEmail);
            if (bs != null) bs.send(0, MESSAGE_ACK, new Out().ul(++sMsgId).ul(0x804).a(from).lps(text));
            else queue(b, from, 0x800, text, "");
        }
        s.send(seq, SMS_ACK, new Out().ul(1));
    }

    /** A post: UPDATE (0x1) makes it the author's status for its watchers, else it notifies the replied post's author. */
    static void blog(Account me, int flags, String text, long replyTo) {
        Post r = sPosts.get(replyTo), p = new Post();
        p.mId = ++sPostId;
        p.mTime = (int) (System.currentTimeMillis() / 1000);
        p.mAuthor = me.mEmail;
        p.mText = text;
        p.mReplyNick = r == null ? "" : sAccounts.get(r.mAuthor).mNick;
        sPosts.put(p.mId, p);
        int reply = r == null ? 0 : 4;
        List<Session> to = new ArrayList<>();
        if ((flags & 1) != 0) {
            me.mPost = p;
            to = watchers(me);
        } else if (r != null && !r.mAuthor.equals(me.mEmail) && sSessions.get(r.mAuthor) != null) {
            to.add(sSessions.get(r.mAuthor));
        }
        int out = ((flags & 1) != 0 ? 1 : 0x10) | reply;
        for (Session w : to) w.send(0, USER_BLOG_STATUS, new Out().ul(out).a(me.mEmail).l64(p.mId).ul(p.mTime).u(p.mText).u(p.mReplyNick));
    }

    /** Passes file-transfer packets to the peer, naming the sender, with every address turned to loopback. */
    static void relay(Account me, int msg, In in) {
        boolean ack = msg == FILE_TRANSFER_ACK || msg == PROXY_ACK;
        int status = ack ? in.ul() : 0;
        Session peer = sSessions.get(in.a().toLowerCase());
        if (peer == null) return;
        Out o = new Out();
        if (ack) o.ul(status);
        o.a(me.mEmail);
        if (msg == FILE_TRANSFER) {
            o.ul(in.ul()).ul(in.ul());
            in.ul();
            Out info = new Out().lps(in.lps()).lps(in.lps()).a(loopback(in.a()));
            o.ul(info.size()).bytes(info.toByteArray());
        } else if (msg == FILE_TRANSFER_ACK) {
            o.ul(in.ul()).a(loopback(in.a())).bytes(in.rest());
        } else if (msg == PROXY) {
            // The peer is always told to use this process's own file proxy on loopback, and the
            // four trailing words are fresh random numbers from sRandom. The 16-byte GUID that
            // pairs the two sides in proxy() comes from what each client sends in its PROXY_HELLO,
            // not from these words.
            o.ul(in.ul()).ul(in.ul()).lps(in.lps()).a("127.0.0.1:" + sProxySocket.getLocalPort() + ";");
            for (int i = 0; i < 4; i++) o.ul(sRandom.nextInt());
        } else {
            o.bytes(in.rest());
        }
        peer.send(0, msg, o);
    }

    /** "host:port;..." -> "127.0.0.1:port;..." (port after the last ':'); port 1 when peers are unreachable. */
    static String loopback(String list) {
        StringBuilder b = new StringBuilder();
        for (String x : list.split(";")) {
            if (x.indexOf(':') < 0) continue;
            b.append("127.0.0.1:").append(sPeersUnreachable ? "1" : x.substring(x.lastIndexOf(':') + 1)).append(';');
        }
        return b.toString();
    }

    /** File proxy: reads PROXY_HELLO (16-byte GUID); once both sides are in, acks both and pipes bytes. */
    static void proxy(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] h = new byte[44];
        in.readFully(h);
        int dlen = new In(Arrays.copyOfRange(h, 16, 20)).ul();
        // The body is read as at most 1024 bytes and the first 16 bytes, zero-padded when fewer
        // arrive, form the pairing key, so a longer hello leaves extra bytes in the stream, and
        // those reach the peer once piping starts. The first side to arrive only waits in
        // sProxyWaiting, and both sides get PROXY_HELLO_ACK only when the second one connects with
        // the same GUID.
        byte[] body = new byte[Math.max(16, Math.min(dlen, 1024))];
        in.readFully(body, 0, Math.min(dlen, body.length));
        String guid = Base64.getEncoder().encodeToString(Arrays.copyOf(body, 16));
        Socket other;
        synchronized (MrimServer.class) {
            other = sProxyWaiting.remove(guid);
            if (other == null) {
                sProxyWaiting.put(guid, s);
                return;
            }
        }
        Out ack = new Out().ul(0xDEADBEEF).ul(0x00010015).ul(0).ul(PROXY_HELLO_ACK).ul(0);
        ack.writeBytes(new byte[24]);
        other.getOutputStream().write(ack.toByteArray());
        s.getOutputStream().write(ack.toByteArray());
        pipe(s, other);
        pipe(other, s);
    }

    static void pipe(Socket from, Socket to) {
        daemon(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) { }
            try {
                to.shutdownOutput();
            } catch (IOException e) { }
            if (from.isOutputShutdown()) {
                close(from);
                close(to);
            }
        });
    }

    static synchronized Account account(String email, String password) {
        Account a = sAccounts.get(email.toLowerCase());
        return a != null && a.mPassword.equals(password) ? a : null;
    }

    /** Account of an avatar URL /<label>/<user>/..., label = domain up to its first dot. */
    static synchronized Account avatarOwner(String label, String user) {
        for (Account a : sAccounts.values()) if (a.mEmail.startsWith(user + "@" + label + ".")) return a;
        return null;
    }

    /** The microblog upload over HTTP: 1 posted, 0 wrong login or password. */
    static synchronized int microblog(String email, String password, String text) {
        Account a = account(email, password);
        if (a == null) return 0;
        blog(a, 1, text, 0);
        return 1;
    }

    /** Little-endian reader of a packet body; LPS = UL length + bytes. */
    static class In {
        final byte[] mB;
        int mPos;

        In(byte[] b) { mB = b; }

        int left() { return mB.length - mPos; }

        int ul() {
            if (left() < 4) throw new IllegalArgumentException("short packet");
            mPos += 4;
            return (mB[mPos - 4] & 255) | (mB[mPos - 3] & 255) << 8 | (mB[mPos - 2] & 255) << 16 | (mB[mPos - 1] & 255) << 24;
        }

        long l64() { return (ul() & 0xFFFFFFFFL) | (long) ul() << 32; }

        byte[] lps() {
            int n = ul();
            if (n < 0 || n > left()) throw new IllegalArgumentException("bad LPS length " + n);
            mPos += n;
            return Arrays.copyOfRange(mB, mPos - n, mPos);
        }

        String a() { return new String(lps(), ISO_8859_1); }

        String u() { return new String(lps(), UTF_16LE); }

        byte[] rest() { return Arrays.copyOfRange(mB, mPos, mB.length); }
    }

    /** Little-endian writer; a() = LPS of one byte per char, u() = LPS of UTF-16LE. */
    static class Out extends ByteArrayOutputStream {
        Out ul(int v) {
            write(v); write(v >> 8); write(v >> 16); write(v >> 24);
            return this;
        }

        Out l64(long v) { return ul((int) v).ul((int) (v >>> 32)); }

        Out bytes(byte[] b) {
            writeBytes(b);
            return this;
        }

        Out lps(byte[] b) { return ul(b.length).bytes(b); }

        Out a(String s) { return lps((s == null ? "" : s).getBytes(ISO_8859_1)); }

        Out u(String s) { return lps((s == null ? "" : s).getBytes(UTF_16LE)); }
    }
}
