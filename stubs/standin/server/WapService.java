// Part of the stand-in for the app's own backend server (which can't be had): its HTTP side on
// port 80 - the /web/wap/*.php requests of net/NetCommon, NetLogin and NetServerInfo, the weather
// (NetCommon.WEATHER_URL) and chat robot (NetCommon.ROBOT_URL) services pointed at this server,
// and the files it serves (uploaded attachments, advertisement packs, app packages). Answers are
// in the forms the app's parsers (net/NetPacketParser) read: most are one line "ret|desc|data..."
// with ret 1 for done, a few are <root> XML.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's HTTP requests from one handler that branches on the request path. The branches
 * are /web/wap/ names, the weather and robot paths, and any other path looked up as a stored file;
 * an unknown wap name or a missing file gets an empty 404, and a RuntimeException gets an empty
 * 500. Parameters come from the query, decoded as UTF-8, merged with a POST form body, decoded
 * with the Content-Type charset or ISO-8859-1, and body values replace query values of the same
 * name. Eight wap names answer without a login; every other name first needs store.authorize to
 * accept acct and token, then runs while holding the Store's monitor, so those account changes
 * never overlap. The Store holds all state, the requests run on daemon threads, and start must
 * follow construction, with stop closing both the server and its thread pool.
 */
final class WapService {
    /** Photos and backgrounds go back in Base64 parts of this many bytes, joined by '|'. */
    private static final int PART_SIZE = 4096;

    private final Store store;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final int sipPort;
    private final int heartbeatPort;

    WapService(Store store, InetAddress address, int port, int sipPort, int heartbeatPort) throws IOException {
        this.store = store;
        this.sipPort = sipPort;
        this.heartbeatPort = heartbeatPort;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.startsWith("/web/wap/")) {
                String answer = wap(exchange, path.substring("/web/wap/".length()), params);
                if (answer == null) {
                    send(exchange, 404, new byte[0], "text/plain");
                } else {
                    send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
                }
            } else if (path.equals("/multiBusi/getWeather")) {
                weather(exchange, params);
            } else if (path.equals("/weixin/robot")) {
                robot(exchange, params);
            } else {
                byte[] content = store.file(path);
                if (content == null) {
                    send(exchange, 404, new byte[0], "text/plain");
                } else {
                    send(exchange, 200, content, "application/octet-stream");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        } finally {
            exchange.close();
        }
    }

    private String wap(HttpExchange exchange, String name, Map<String, String> p) {
        switch (name) {
            case "login.php": return login(exchange, p);
            case "getapplver.php": return xml("ret", "1", "desc", "ok",
                    "ver", String.valueOf(store.disabledUpTo()), "info", "");
            case "getappver.php": return appVersion();
            case "getappinfo.php": return appInfo(exchange);
            case "getadver.php": return advertisementVersion();
            case "getaddata.php": return advertisementData(exchange);
            case "getmcnum.php": return registerNumbers();
            case "getgoodsinfo.php": return goods();
            default: break;
        }
        Store.Account a = store.authorize(p.getOrDefault("acct", ""), p.getOrDefault("token", ""));
        if (a == null) {
            return line(0, "not logged in");
        }
        synchronized (store) {
            switch (name) {
                case "updinfo.php": return deviceInfo(a, p);
                case "quynumver.php": return line(1, "ok", String.valueOf(a.bookVersion));
                case "fm.php": return fullBook(a, p);
                case "im.php": return changeBook(a, p);
                case "quyid.php": return accountOfNumber(p);
                case "quynumex.php": return numberOfAccount(target(a, p));
                case "quystatus.php": return bookStatus(a);
                case "quyuvinfo.php": return bookVersions(a);
                case "quyvinfo.php": return versions(target(a, p));
                case "getinfo.php": return profile(target(a, p));
                case "setinfo.php": return setProfile(a, p);
                case "upphoto.php": return setPhoto(a, p);
                case "downphoto.php": return photo(target(a, p), "1".equals(p.get("type")));
                case "upspace.php": return setSpace(a, p);
                case "downspace.php": return space(target(a, p));
                case "getpwdstatus.php": return line(1, "ok", a.passwordSet ? "1" : "0");
                case "setpwd.php": return setPassword(a, p);
                case "mdfpwd.php": return modifyPassword(a, p);
                case "upfinfo.php": return upload(exchange, a, p);
                case "getavailtime.php": return line(1, "ok", String.valueOf(a.minutes));
                case "getsigninstatus.php": return line(1, "ok", signedToday(a) ? "1" : "0");
                case "setsignin.php": return signin(a);
                default: return null;
            }
        }
    }

    // ---- account and login ----

    private String login(HttpExchange exchange, Map<String, String> p) {
        Store.Account a;
        try {
            a = store.account(Long.parseLong(p.getOrDefault("acct", "").trim()));
        } catch (NumberFormatException e) {
            a = null;
        }
        if (a == null) {
            // -103: the account is gone, and the app forgets it
            return line(-103, "no such account");
        }
        String token;
        synchronized (store) {
            if (!a.password.equals(p.getOrDefault("pwd", ""))) {
                return line(0, "wrong password");
            }
            if (!p.getOrDefault("guid", "").isEmpty()) {
                a.guid = p.get("guid");
            }
            token = store.newToken(a);
        }
        String host = host(exchange);
        return line(1, "ok", token, host + ":" + sipPort, host + ":" + heartbeatPort);
    }

    private String deviceInfo(Store.Account a, Map<String, String> p) {
        for (String key : new String[] {"devbrand", "devmodel", "sysver"}) {
            String value = decodeText(p.get(key));
            if (value != null) {
                a.device.put(key, value);
            }
        }
        return line(1, "ok");
    }

    private String setPassword(Store.Account a, Map<String, String> p) {
        String password = p.getOrDefault("pwd", "");
        if (password.isEmpty()) {
            return line(0, "no password");
        }
        store.setPassword(a, password);
        return line(1, "ok");
    }

    private String modifyPassword(Store.Account a, Map<String, String> p) {
        String password = p.getOrDefault("newpwd", "");
        if (!a.password.equals(p.getOrDefault("oldpwd", ""))) {
            return line(0, "wrong password");
        }
        if (password.isEmpty()) {
            return line(0, "no password");
        }
        store.setPassword(a, password);
        return line(1, "ok");
    }

    private boolean signedToday(Store.Account a) {
        return LocalDate.now().equals(a.signinDay);
    }

    private String signin(Store.Account a) {
        if (signedToday(a)) {
            return line(0, "already signed in today");
        }
        int before = a.minutes;
        a.signinDay = LocalDate.now();
        store.addMinutes(a, store.signinMinutes());
        return line(1, "ok", String.valueOf(before), String.valueOf(a.minutes));
    }

    // ---- phone book ----

    /** fm.php: the whole phone book, num=a|b|c; answered with the numbers that have accounts. */
    private String fullBook(Store.Account a, Map<String, String> p) {
        a.book.clear();
        LinkedHashSet<String> sent = split(p.getOrDefault("num", ""));
        a.book.addAll(sent);
        a.bookVersion++;
        return line(1, "ok", numberStates(sent));
    }

    /** im.php: op=AP*a|b;DP*c|d adds and removes numbers; answered for the added ones. */
    private String changeBook(Store.Account a, Map<String, String> p) {
        LinkedHashSet<String> added = new LinkedHashSet<>();
        for (String part : p.getOrDefault("op", "").split(";")) {
            int star = part.indexOf('*');
            if (star < 0) {
                continue;
            }
            LinkedHashSet<String> numbers = split(part.substring(star + 1));
            String op = part.substring(0, star);
            if (op.equals("AP")) {
                a.book.addAll(numbers);
                added.addAll(numbers);
            } else if (op.equals("DP")) {
                a.book.removeAll(numbers);
            }
        }
        a.bookVersion++;
        return line(1, "ok", numberStates(added));
    }

    private static LinkedHashSet<String> split(String numbers) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String n : numbers.split("\\|")) {
            if (!n.trim().isEmpty()) {
                set.add(n.trim());
            }
        }
        return set;
    }

    /** "num:acct:state&..." for the numbers that have accounts; state 1 when online. */
    private String numberStates(Iterable<String> numbers) {
        StringBuilder sb = new StringBuilder();
        for (String number : numbers) {
            Store.Account owner = store.accountByNumber(number);
            if (owner == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(number).append(':').append(owner.id).append(':')
                    .append(store.isOnline(owner.id) ? 1 : 0);
        }
        return sb.toString();
    }

    private String bookStatus(Store.Account a) {
        return line(1, "ok", numberStates(a.book));
    }

    private String bookVersions(Store.Account a) {
        StringBuilder sb = new StringBuilder();
        LinkedHashSet<Long> seen = new LinkedHashSet<>();
        for (String number : a.book) {
            Store.Account owner = store.accountByNumber(number);
            if (owner == null || !seen.add(owner.id)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(owner.id).append(':').append(owner.textVersion).append(':')
                    .append(owner.photoVersion).append(':').append(owner.spaceVersion);
        }
        return line(1, "ok", sb.toString());
    }

    private String accountOfNumber(Map<String, String> p) {
        Store.Account owner = store.accountByNumber(p.getOrDefault("num", ""));
        return owner == null ? line(0, "number not registered", "-1") : line(1, "ok", String.valueOf(owner.id));
    }

    // ---- profiles ----

    /** The account named by id, or the asking account when there is no id. */
    private Store.Account target(Store.Account a, Map<String, String> p) {
        String id = p.get("id");
        if (id == null || id.isEmpty()) {
            return a;
        }
        try {
            return store.account(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String numberOfAccount(Store.Account t) {
        if (t == null || t.number.isEmpty()) {
            return line(0, "no number");
        }
        return line(1, "ok", t.number);
    }

    private String versions(Store.Account t) {
        if (t == null) {
            return line(0, "no such account");
        }
        return line(1, "ok", String.valueOf(t.textVersion), String.valueOf(t.photoVersion),
                String.valueOf(t.spaceVersion));
    }

    private String profile(Store.Account t) {
        if (t == null) {
            return line(0, "no such account");
        }
        return line(1, "ok", encodeText(t.nickname), encodeText(t.mood));
    }

    private String setProfile(Store.Account a, Map<String, String> p) {
        String nickname = decodeText(p.get("nickname"));
        String mood = decodeText(p.get("mood"));
        if (nickname == null || mood == null) {
            return line(0, "nickname and mood are Base64");
        }
        a.nickname = nickname;
        a.mood = mood;
        a.textVersion++;
        return line(1, "ok");
    }

    private String setPhoto(Store.Account a, Map<String, String> p) {
        byte[] small = decodeParts(p.get("sphoto"));
        byte[] big = decodeParts(p.get("bphoto"));
        if (small == null || big == null) {
            return line(0, "no photo");
        }
        a.smallPhoto = small;
        a.photo = big;
        a.photoVersion++;
        return line(1, "ok");
    }

    private String photo(Store.Account t, boolean small) {
        byte[] content = t == null ? null : small ? t.smallPhoto : t.photo;
        if (content == null) {
            return line(0, "no photo");
        }
        return line(1, "ok", encodeParts(content));
    }

    private String setSpace(Store.Account a, Map<String, String> p) {
        byte[] content = decodeParts(p.get("space"));
        if (content == null) {
            return line(0, "no picture");
        }
        a.space = content;
        a.spaceVersion++;
        return line(1, "ok");
    }

    private String space(Store.Account t) {
        if (t == null || t.space == null) {
            return line(0, "no picture");
        }
        return line(1, "ok", encodeParts(t.space));
    }

    // ---- files ----

    /**
     * upfinfo.php: a message attachment. fbuf (and fthumb, a small picture) arrive as Base64 and
     * are served back as that same Base64 text, which the app decodes after downloading.
     */
    private String upload(HttpExchange exchange, Store.Account a, Map<String, String> p) {
        String name = decodeText(p.get("fname"));
        String content = p.get("fbuf");
        if (name == null || content == null || content.isEmpty()) {
            return line(0, "no file");
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "file" + name;
        }
        String dir = "/files/" + a.id + "/" + UUID.randomUUID().toString().replace("-", "") + "/";
        String base = "http://" + host(exchange);
        store.putFile(dir + name, content.getBytes(StandardCharsets.US_ASCII));
        String thumb = p.get("fthumb");
        if (thumb != null && !thumb.isEmpty()) {
            store.putFile(dir + "small_" + name, thumb.getBytes(StandardCharsets.US_ASCII));
            return line(1, "ok", base + dir + "small_" + name, base + dir + name);
        }
        return line(1, "ok", base + dir + name);
    }

    private String appVersion() {
        Store.Release release = store.release();
        if (release == null) {
            return xml("ret", "0", "desc", "no release", "ver", "-1");
        }
        return xml("ret", "1", "desc", "ok", "ver", String.valueOf(release.version));
    }

    private String appInfo(HttpExchange exchange) {
        Store.Release release = store.release();
        if (release == null) {
            // nothing to describe: an empty 404, which the app reads as no upgrade
            return null;
        }
        return xml("ret", "1", "desc", "ok", "ver", String.valueOf(release.version),
                "appdesc", release.description, "url", "http://" + host(exchange) + release.path,
                "time", release.time);
    }

    private String advertisementVersion() {
        int version = store.advertisementVersion();
        if (version < 0) {
            return xml("ret", "0", "desc", "no advertisement", "ver", "-1");
        }
        return xml("ret", "1", "desc", "ok", "ver", String.valueOf(version));
    }

    private String advertisementData(HttpExchange exchange) {
        String path = store.advertisementPath();
        if (path == null) {
            return line(0, "no advertisement");
        }
        return line(1, "ok", "http://" + host(exchange) + path);
    }

    private String registerNumbers() {
        String[] numbers = store.registerNumbers();
        if (numbers == null) {
            return line(0, "no register numbers");
        }
        return line(1, "ok", "CM:" + numbers[0] + "&CU:" + numbers[1] + "&CT:" + numbers[2]);
    }

    /** getgoodsinfo.php: the goods on offer, one <item> each. */
    private String goods() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        for (Store.Goods g : store.goods()) {
            sb.append("<item>")
                    .append("<type>").append(g.type).append("</type>")
                    .append("<price>").append(RootPacket.escape(g.price)).append("</price>")
                    .append("<gift_price>").append(RootPacket.escape(g.giftPrice)).append("</gift_price>")
                    .append("<unit_price>").append(RootPacket.escape(g.unitPrice)).append("</unit_price>")
                    .append("<minutes>").append(g.minutes).append("</minutes>")
                    .append("<subject>").append(RootPacket.escape(g.subject)).append("</subject>")
                    .append("</item>");
        }
        return sb.append("</root>").toString();
    }

    // ---- weather and robot ----

    /** The JSON NetCommon.getPacketWeatherData reads; an unknown city gets an empty 404. */
    private void weather(HttpExchange exchange, Map<String, String> p) throws IOException {
        long account;
        try {
            account = Long.parseLong(p.getOrDefault("userId", "-1").trim());
        } catch (NumberFormatException e) {
            account = -1;
        }
        Store.Weather w = store.weather(account, p.getOrDefault("areacode", "").trim());
        if (w == null) {
            send(exchange, 404, new byte[0], "application/json");
            return;
        }
        String json = "{\"errNum\":0,\"errMsg\":\"success\",\"retData\":{"
                + "\"city\":" + json(w.city) + ",\"weather\":" + json(w.weather)
                + ",\"temp\":" + json(w.temp) + ",\"l_tmp\":" + json(w.low)
                + ",\"h_tmp\":" + json(w.high) + "}}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /** The robot's reply to text (Base64), one line of plain text. */
    private void robot(HttpExchange exchange, Map<String, String> p) throws IOException {
        String text = decodeText(p.get("text"));
        if (text == null || text.trim().isEmpty()) {
            send(exchange, 400, new byte[0], "text/plain");
            return;
        }
        String reply = store.robotReply(text);
        if (reply == null) {
            reply = "I have no answer to \"" + text.trim() + "\" yet.";
        }
        reply = reply.replaceAll("[\\r\\n]+", " ");
        send(exchange, 200, (reply + "\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    // ---- helpers ----

    private static String line(int ret, String desc, String... data) {
        StringBuilder sb = new StringBuilder().append(ret).append('|').append(desc);
        for (String d : data) {
            sb.append('|').append(d);
        }
        return sb.append('\n').toString();
    }

    private static String xml(String... namesAndValues) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + RootPacket.build(namesAndValues);
    }

    private static String json(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String encodeText(String text) {
        return text == null || text.isEmpty() ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 text to a string; null when absent or not Base64. */
    private static String decodeText(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Base64 parts joined by '|' to bytes; null when absent, empty or not Base64. */
    private static byte[] decodeParts(String parts) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String part : parts.split("\\|")) {
                out.write(Base64.getMimeDecoder().decode(part));
            }
            return out.size() == 0 ? null : out.toByteArray();
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private static String encodeParts(byte[] content) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < content.length; offset += PART_SIZE) {
            int size = Math.min(PART_SIZE, content.length - offset);
            if (offset > 0) {
                sb.append('|');
            }
            byte[] part = new byte[size];
            System.arraycopy(content, offset, part, 0, size);
            sb.append(Base64.getEncoder().encodeToString(part));
        }
        return sb.toString();
    }

    /** The host the app reached this server by, for the addresses the server hands out. */
    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && !host.isEmpty()) {
            int colon = host.lastIndexOf(':');
            return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
        }
        return exchange.getLocalAddress().getAddress().getHostAddress();
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, StandardCharsets.UTF_8, params);
        }
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            Charset charset = StandardCharsets.ISO_8859_1;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                for (String piece : type.split(";")) {
                    piece = piece.trim();
                    if (piece.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                        charset = Charset.forName(piece.substring(8).trim());
                    }
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), charset, params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Charset charset, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            params.put(key, value);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
