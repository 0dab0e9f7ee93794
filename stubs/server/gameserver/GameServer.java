// Stands in for the game's server on this machine: pages, assets, the account, settings, payment and
// push APIs the app calls, answered over HTTPS from what each request sends and what is kept in memory.
// Everything lives under /game.com/ (the app's cache maps asset URLs after the first ".com/").
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All state (accounts, sessions, payment histories, push ids, call log) lives only in this
 * object's maps and lists, so it is lost when the process ends. Every request goes through the one
 * synchronized handle, so those plain HashMaps and lists are only touched under this object's
 * lock.
 */
public class GameServer {

    /**
     * main uses this port when it gets no argument.
     */
    public static final int PORT = 18443; // the port of res/values/urls.xml
    /**
     * The one context path. handle strips its length from the raw path, so "/game.com/api/login"
     * becomes the name "api/login" with no leading slash.
     */
    static final String ROOT = "/game.com/";

    /** Values of setting/NAME: mongoose_range and smartbeat_range (a number), hardware_accel (model names, comma-separated). */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Keyed by the login id the app sends as "id". Entries are never removed.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * session() registers each new sid here with "" before anything reads it, so a lookup with a
     * sid from session() gives a non-null value.
     */
    private final Map<String, String> sessions = new HashMap<>(); // sid -> logged-in id ("" for none)
    private final Map<String, String> histories = new HashMap<>(); // payment history id -> "open"/"granted"/"canceled"
    /**
     * Payment history id to the login id that confirmed it, or "" when the session was not logged
     * in. addcoin credits that account.
     */
    private final Map<String, String> historyUsers = new HashMap<>();
    /**
     * An order id found here makes a second addcoin for it fail.
     */
    private final List<String> orders = new ArrayList<>(); // order ids granted
    /**
     * Registration ids from push/register, each kept once.
     */
    private final List<String> pushIds = new ArrayList<>();
    /**
     * Each api/ and google/ request is appended before it is answered. calls() and the debug page
     * read it.
     */
    private final List<String> calls = new ArrayList<>();
    private final HttpsServer server;
    /**
     * A cached pool, but handle is synchronized, so requests still run one at a time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private static class Account {
        String password, pid, token;
        int coins;
    }

    /**
     * Fills the setting defaults, then loads the trust-store file as a key store and starts
     * listening before returning.
     */
    private GameServer(int port) throws Exception {
        settings.put("mongoose_range", "100");
        settings.put("smartbeat_range", "0");
        settings.put("hardware_accel", "");
        KeyStore ks = KeyStore.getInstance("JKS");
        // Without the property the password is "changeit". The same characters open the store and
        // its key.
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/server.jks"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the default trust managers and random source are used
        // and no client certificate is asked for.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Bound to the loopback address only. A backlog of 0 leaves the queue length to the
        // system.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path under ROOT goes to handle; nothing outside it is served.
        server.createContext(ROOT, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port with the key of the trust store named by javax.net.ssl.trustStore. */
    public static GameServer start(int port) throws Exception {
        return new GameServer(port);
    }

    /**
     * Stops at once, without waiting for exchanges in progress, then interrupts the pool threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The bound port, which differs from the argument when start was given 0 and the system chose
     * one.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The API calls received so far, each as "path params". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static void main(String[] args) throws Exception {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("game server: https://127.0.0.1:" + s.port() + ROOT + "boot");
    }

    /**
     * Routes by name in this order: .png, .css, setting/, debug, api/ or google/, else a page. So
     * "setting/x.png" is served as an image. Any exception is printed, and the finally closes the
     * exchange even when no answer was sent.
     */
    private synchronized void handle(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getRawPath().substring(ROOT.length());
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Joins query and body with "&" only when a query exists and the body is not empty.
            // Query "a=1" with body "b=2" gives "a=1&b=2"; no query with body "b=2" gives "b=2".
            // An empty query with a body gives "&b=2", whose empty piece parse skips.
            String raw = (query == null ? "" : query) + (query != null && !body.isEmpty() ? "&" : "") + body;
            Map<String, List<String>> p = parse(raw);
            // Built from the Host header, so every link and redirect points back at the host and
            // port the client used.
            String base = "https://" + ex.getRequestHeaders().getFirst("Host") + ROOT;

            if (name.endsWith(".png")) {
                send(ex, 200, "image/png", png(name));
            } else if (name.endsWith(".css")) {
                // The stylesheet points at img/bg.png, which the .png branch answers.
                send(ex, 200, "text/css", ("body{background:url(" + base + "img/bg.png)}").getBytes(StandardCharsets.UTF_8));
            } else if (name.startsWith("setting/")) {
                // substring(8) drops "setting/". An unknown name gives 404 with no body.
                String v = settings.get(name.substring(8));
                text(ex, v == null ? 404 : 200, v == null ? "" : v);
            } else if (name.equals("debug")) {
                // The lock is already held here, so the list is read directly.
                text(ex, 200, String.join("\n", calls));
            } else if (name.startsWith("api/") || name.startsWith("google/")) {
                calls.add(name + " " + raw);
                // Called before text() so a Set-Cookie for a new session is set before the headers
                // go out.
                String sid = session(ex);
                // account() gets the sid; google() gets the logged-in id, which is "" when no one
                // is logged in.
                text(ex, 200, name.startsWith("api/") ? account(name.substring(4), p, sid) : google(name.substring(7), p, sessions.get(sid)));
            } else {
                page(ex, name, p, raw, base, session(ex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // ---- account API: "code,title,message,,"; 200 carries the player id in the third field ----

    private String account(String op, Map<String, List<String>> p, String sid) {
        // get() gives "" for an absent parameter, so id and pass are never null.
        String id = get(p, "id"), pass = get(p, "password");
        Account a = accounts.get(id);
        switch (op) {
            case "create_account":
                if (id.isEmpty() || pass.isEmpty()) return "400,アカウント作成エラー,IDとパスワードを入力してください,,";
                if (a != null) return "409,アカウント作成エラー,このIDは既に使われています,,";
                a = new Account();
                a.password = pass;
                // Player ids count up from 100001: the first account gets 100001, the second
                // 100002. Accounts are never removed, so no id repeats.
                a.pid = String.valueOf(100001 + accounts.size());
                a.token = get(p, "fcmToken");
                accounts.put(id, a);
                // Creating an account also logs this session in.
                sessions.put(sid, id);
                return "200,OK," + a.pid + ",,";
            case "login":
                if (a == null || !a.password.equals(pass)) return "401,ログインエラー,IDまたはパスワードが違います,,";
                // Replaces the stored token with fcmToken, or with "" when it is absent.
                a.token = get(p, "fcmToken");
                sessions.put(sid, id);
                return "200,OK," + a.pid + ",,";
            case "change_password":
                // The current password must match, and the session must be logged in as this same
                // id.
                if (a == null || !a.password.equals(pass)) return "401,パスワード変更エラー,現在のパスワードが違います,,";
                if (!id.equals(sessions.get(sid))) return "403,パスワード変更エラー,ログインしていません,,";
                String np = get(p, "new_password");
                // The new password must be non-empty and equal to its confirmation.
                if (np.isEmpty() || !np.equals(get(p, "new_password_confirm"))) return "400,パスワード変更エラー,新しいパスワードが一致しません,,";
                a.password = np;
                return "200,OK,,,";
            case "update_account":
                String token = get(p, "gcmid_new"), old = get(p, "gcmid_old");
                if (token.isEmpty()) return "400,更新エラー,トークンがありません,,";
                for (Map.Entry<String, Account> e : accounts.entrySet()) {
                    // Gives the new token to each account whose token equals gcmid_old and to the
                    // session's account. An absent gcmid_old is "", which matches every account
                    // stored with an empty token.
                    if (old.equals(e.getValue().token) || e.getKey().equals(sessions.get(sid))) e.getValue().token = token;
                }
                return "200,OK,,,";
            default:
                return "404,エラー,不明なAPIです,,";
        }
    }

    // ---- payment and push API ----

    private String google(String op, Map<String, List<String>> p, String user) {
        String hid = get(p, "historyId");
        switch (op) {
            case "payment/confirm": // "0,<new history id>"
                // History ids count up from 5001, so the first confirm gives "0,5001". Histories
                // are never removed.
                hid = String.valueOf(5001 + histories.size());
                histories.put(hid, "open");
                historyUsers.put(hid, user == null ? "" : user);
                return "0," + hid;
            case "payment/addcoin": // "0,<history id>" granted, "1,<reason>" refused
                // Only an open history can be granted; a granted or canceled one is refused.
                if (!"open".equals(histories.get(hid))) return "1,history " + hid + " is not open";
                if (orders.contains(get(p, "orderId"))) return "1,order already granted";
                histories.put(hid, "granted");
                orders.add(get(p, "orderId"));
                // A history confirmed without a login maps to "", which finds no account, so it is
                // marked granted but no coins are added.
                Account a = accounts.get(historyUsers.get(hid));
                // The digits of productId are the coin count: "coin100" adds 100, and an id with
                // no digits adds 1. More digits than an int holds make parseInt throw after the
                // history and order are already marked, and handle then closes without an answer.
                String digits = get(p, "productId").replaceAll("\\D", "");
                if (a != null) a.coins += digits.isEmpty() ? 1 : Integer.parseInt(digits);
                return "0," + hid;
            case "payment/cancel": // "0" or "1"
                // Only an open history can be canceled.
                if (!"open".equals(histories.get(hid))) return "1";
                histories.put(hid, "canceled");
                return "0";
            case "push/register":
                if (!pushIds.contains(get(p, "regId"))) pushIds.add(get(p, "regId"));
                return "0";
            case "push/unregister":
                // Removes the first matching id; "1" when it was not registered.
                return pushIds.remove(get(p, "regId")) ? "0" : "1";
            default:
                return "1";
        }
    }

    // ---- pages ----

    /**
     * Any other path is a page. Query/form parameters: status=N answers that status with "Error";
     * redirect=PATH answers 302 to it; run=CMD answers the body "proc://CMD"; otherwise an HTML page
     * that embeds proc=CMD links, div=ID markers, bgm=TITLE and prefetch=PATH.
     */
    private void page(HttpExchange ex, String name, Map<String, List<String>> p, String raw, String base, String sid) throws Exception {
        // False when session() has just made a new sid, because the request's cookie was absent or
        // unknown.
        boolean cookieCame = sid.equals(cookie(ex));
        String user = sessions.get(sid);
        // Replaces any redirect parameter. A status parameter is checked first and still wins.
        if (name.equals("auto_login")) p.put("redirect", List.of(user.isEmpty() ? "boot" : "mypage"));
        if (p.containsKey("status")) {
            // A status that is not a number throws, and no answer is sent.
            text(ex, Integer.parseInt(get(p, "status")), "Error");
            return;
        }
        if (p.containsKey("redirect")) {
            ex.getResponseHeaders().set("Location", base + get(p, "redirect"));
            ex.sendResponseHeaders(302, -1);
            return;
        }
        if (p.containsKey("run")) {
            text(ex, 200, "proc://" + get(p, "run"));
            return;
        }
        // Keeps the trailing digits of the name: "story/12" gives "12" and the next link
        // "story/13"; "mypage" gives "" and the link "story/1".
        String n = name.replaceAll("^.*?(\\d*)$", "$1");
        String next = base + "story/" + (n.isEmpty() ? 1 : Integer.parseInt(n) + 1);
        // Null when logged out, which shows 0 coins.
        Account a = accounts.get(user);
        StringBuilder h = new StringBuilder("<html><head><title>").append(esc(name)).append("</title>")
                .append("<link rel=\"stylesheet\" href=\"").append(base).append("css/game.css\"></head><body>\n")
                .append("<h1 id=\"page\">").append(esc(name)).append("</h1>\n")
                .append("<p id=\"session\">cookie=").append(cookieCame ? "yes" : "no").append(" user=").append(esc(user))
                .append(" coins=").append(a == null ? 0 : a.coins).append("</p>\n")
                .append("<p id=\"request\">").append(ex.getRequestMethod()).append(" ").append(esc(raw)).append("</p>\n")
                .append("<img src=\"").append(base).append("img/logo.png\"><img src=\"").append(base).append("img/chara.png\">\n")
                .append("<a href=\"#\" onclick=\"android.linkClick('").append(next).append("','GET','');return false;\">next</a>\n")
                .append("<a href=\"").append(base).append("mypage\">mypage</a>\n")
                .append("<a href=\"").append(base).append("payment/shop\">shop</a>\n")
                .append(form(next, "note", "text:note"));
        // Logged-out pages offer the create and continue forms; logged-in pages offer only the
        // password-change form.
        if (user.isEmpty()) {
            h.append(form(base + "boot?run=create-account", "create", "text:userId", "password:password"))
                    .append(form(base + "boot?run=continue-account", "continue", "text:userId", "password:password"));
        } else {
            h.append(form(base + "mypage?run=change-password", "change", "password:password", "password:confirm"));
        }
        if (name.startsWith("payment")) h.append("<a href=\"proc://purchase?id=coin100\">buy</a>\n<a href=\"proc://restore\">restore</a>\n");
        // Each repeated proc value adds its own link, in request order.
        for (String c : p.getOrDefault("proc", List.of())) h.append("<a href=\"proc://").append(esc(c)).append("\">").append(esc(c)).append("</a>\n");
        for (String d : p.getOrDefault("div", List.of())) h.append("<div id=\"").append(esc(d)).append("\"></div>\n");
        // Only the first bgm value is used.
        if (p.containsKey("bgm")) h.append("<div id=\"bgm\" title=\"").append(esc(get(p, "bgm"))).append("\"></div>\n");
        if (p.containsKey("prefetch")) h.append("<div id=\"prefetchUrl\" target=\"").append(base).append(esc(get(p, "prefetch"))).append("\"></div>\n");
        send(ex, 200, "text/html; charset=UTF-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each input is "type:name", e.g. "password:confirm" gives a password field named confirm.
     */
    private static String form(String action, String id, String... inputs) {
        StringBuilder f = new StringBuilder("<form id=\"" + id + "\" action=\"" + action + "\" method=\"POST\">");
        for (String in : inputs) {
            String[] t = in.split(":");
            f.append("<input type=\"").append(t[0]).append("\" name=\"").append(t[1]).append("\">");
        }
        return f.append("<input type=\"submit\" value=\"OK\"></form>\n").toString();
    }

    // ---- helpers ----

    /** The request's known session id, or a new one announced with Set-Cookie. */
    private String session(HttpExchange ex) {
        // An absent cookie or an unknown one gets a fresh sid, registered as logged out. A sid
        // from an earlier run is unknown because sessions live only in memory.
        String sid = cookie(ex);
        if (sid == null || !sessions.containsKey(sid)) {
            sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, "");
            ex.getResponseHeaders().set("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        return sid;
    }

    private static String cookie(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) {
            for (String part : c.split(";")) {
                // The first part starting with "sid=" wins; the rest of the header is ignored.
                if (part.trim().startsWith("sid=")) return part.trim().substring(4);
            }
        }
        return null;
    }

    /**
     * Keeps key order and collects repeats. "a=1&a=2&b" gives a:[1,2] and b:[""].
     */
    private static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String get(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        // The first value of a repeated key, or "" when the key is absent.
        return v == null ? "" : v.get(0);
    }

    private static String esc(String s) {
        // Only double quotes and '<' are replaced.
        return s.replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** A 2x2 image whose colour comes from its name. */
    private static byte[] png(String name) throws Exception {
        // Each of the four pixels takes name.hashCode() plus its index as an RGB int, so a name
        // always yields the same image.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++) img.setRGB(i % 2, i / 2, name.hashCode() + i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, int code, String s) throws Exception {
        send(ex, code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        // An empty body is sent with length -1, meaning none. The empty hardware_accel default
        // comes back as 200 with no body.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
