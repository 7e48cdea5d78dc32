// Stands in for the plain-HTTP hosts the client calls on port 80 (stubs/hosts maps them to 127.0.0.1),
// chosen by the Host header: obraz.foto.mail.ru (MRIM avatars, GET and HEAD with Last-Modified),
// api.icq.net (ICQ buddy icons for the uins of stubs/icq-accounts.txt), stat.example (login statistics),
// mobile.mail.ru (microblog upload, a form in the request body, posted through MrimServer) and
// xhtml.wap.mail.ru (mail page).
// Images are drawn at run time from the account. Plain JDK, in-process or alone.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class HttpStub {
    public static final int PORT = 80;
    static final File ICQ_ACCOUNTS = new File("stubs/icq-accounts.txt");

    /** Newest client version; a statistics request from an older one gets the update link as its 5th field. */
    public static volatile String sLatestVersion = "1.0";

    static final Map<String, Integer> sLogins = new HashMap<>(); // statistics: logins per profile
    private static ServerSocket sServer;

    static class Reply {
        int mCode;
        String mType;
        byte[] mBody;
        long mLastModified;

        Reply(int code, String type, byte[] body) {
            mCode = code; mType = type; mBody = body;
        }
    }

    public static synchronized void start() {
        if (sServer != null) return;
        MrimServer.start();
        try {
            sServer = new ServerSocket();
            sServer.setReuseAddress(true);
            sServer.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MrimServer.accept(sServer, HttpStub::serve);
    }

    /** Forgets the statistics counts and the version set by a test. */
    public static synchronized void reset() {
        sLogins.clear();
        sLatestVersion = "1.0";
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("HTTP stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    static void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String[] request = line(in).split(" ");
        String host = "";
        int length = 0;
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            if (h.toLowerCase().startsWith("host:")) host = h.substring(5).trim().replaceFirst(":.*", "").toLowerCase();
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        String target = request.length > 1 ? request[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = fields(q < 0 ? "" : target.substring(q + 1));
        // Only a Content-Length body is read. A chunked request body, which HTTP/1.1 allows, is
        // left unread, so its form fields come out empty.
        Map<String, String> form = fields(new String(in.readNBytes(length), ISO_8859_1));
        Reply r;
        try {
            r = reply(host, path, query, form);
        } catch (RuntimeException e) {
            r = new Reply(500, "text/plain", e.toString().getBytes(UTF_8));
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.mCode).append(r.mCode == 200 ? " OK" : r.mCode == 404 ? " Not Found" : " Error")
                .append("\r\nContent-Type: ").append(r.mType).append("\r\nContent-Length: ").append(r.mBody.length);
        // The request's If-Modified-Since header is never read, so a conditional GET still gets
        // the full 200 reply and never a 304.
        if (r.mLastModified > 0) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            h.append("\r\nLast-Modified: ").append(f.format(new Date(r.mLastModified)));
        }
        h.append("\r\nConnection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(h.toString().getBytes(ISO_8859_1));
        if (!"HEAD".equals(request[0])) out.write(r.mBody);
        out.flush();
        s.close();
    }

    /** The fields of a query string or of a form body: name=value pairs joined by '&', URL-encoded. */
    static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String p : encoded.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) fields.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), Charset.defaultCharset()));
        }
        return fields;
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("end of request");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static Reply reply(String host, String path, Map<String, String> query, Map<String, String> form) {
        String[] p = path.split("/");
        if (host.equals("obraz.foto.mail.ru") && p.length == 4 && p[3].startsWith("_mrimavatar")) {
            MrimServer.Account a = MrimServer.avatarOwner(p[1], p[2]);
            if (a == null) return notFound(path);
            Reply r = new Reply(200, "image/png", image(a.mEmail, p[3].endsWith("big") ? 128 : 64));
            r.mLastModified = a.mAvatarTime;
            return r;
        }
        if (host.equals("api.icq.net") && path.equals("/expressions/get") && icqUin(query.get("t"))) {
            return new Reply(200, "image/png", image(query.get("t"), 64));
        }
        if (host.equals("stat.example") && path.equals("/agent_stat")) {
            return text(statistics(query));
        }
        if (host.equals("mobile.mail.ru") && path.equals("/data/agentupload")) {
            int status = MrimServer.microblog(form.getOrDefault("a", ""), form.getOrDefault("b", ""), form.getOrDefault("e", ""));
            return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><r><status>" + status + "</status></r>").getBytes(UTF_8));
        }
        if (host.equals("xhtml.wap.mail.ru") && path.equals("/cgi-bin/auth")) {
            String login = query.getOrDefault("Login", "");
            MrimServer.Account a = MrimServer.account(login, query.getOrDefault("Password", ""));
            String body = a == null ? "<h1>Mail.Ru</h1><p>Wrong login or password for " + html(login) + "</p>"
                    : "<h1>" + html(a.mNick) + " &lt;" + html(a.mEmail) + "&gt;</h1><p>Inbox: " + a.mOffline.size() + " unread</p>";
            return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>Mail.Ru</title></head><body>" + body + "</body></html>").getBytes(UTF_8));
        }
        return notFound(host + path);
    }

    /** "1|logins of the profile|guid|protocol" and, for a client older than sLatestVersion, "|update link". */
    static synchronized String statistics(Map<String, String> q) {
        String version = q.getOrDefault("b", "");
        String digest;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((Long.parseLong(q.get("e")) - 106 + version + "Android").getBytes(UTF_8));
            digest = String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            digest = null;
        }
        if (digest == null || !digest.equalsIgnoreCase(q.get("q"))) return "0|bad digest";
        int logins = sLogins.merge(q.getOrDefault("g", ""), 1, Integer::sum);
        String reply = "1|" + logins + "|" + q.getOrDefault("d", "") + "|" + q.getOrDefault("f", "");
        if (compare(version.replaceFirst("^Android ", ""), sLatestVersion) < 0) reply += "|http://stat.example/download?v=" + sLatestVersion;
        return reply;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static int number(String s) {
        String d = s.replaceAll("[^0-9].*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    static boolean icqUin(String uin) {
        try {
            for (String l : Files.readAllLines(ICQ_ACCOUNTS.toPath(), UTF_8))
                if (!l.startsWith("#") && uin != null && l.split("\t")[0].equals(uin)) return true;
        } catch (IOException e) { }
        return false;
    }

    /** A square PNG in a colour taken from the id. */
    static byte[] image(String id, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.9f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF_8));
    }

    static Reply notFound(String what) {
        return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(UTF_8));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
