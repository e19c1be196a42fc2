// Stand-in for the contacts sync server (a SyncML server that can't be had): plain Java on the
// JDK's com.sun.net.httpserver, bound to this machine's loopback address. It keeps the contacts
// (vCards) it is sent per account and answers the count request. The app reaches it through
// com.gallavio.android.Constants.serverUrl and getCountUrl, by the name and port they give
// (sync.service.example:8090; the tests' hosts file leads the name to this machine).
package standin.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two addresses:
 * <ul>
 * <li>POST /gallavio/ds: a sync request of the client stand-in (SyncManager). It needs Basic
 * authentication with a user and a password (else 401); the user is the account. Header
 * X-Syncml-Phase "init" is answered with the server's device information (headers
 * X-Syncml-Server-Id, X-Syncml-Server-Man). Phase "sync" carries the sync mode in
 * X-Syncml-Alert and vCards in the body: the account keeps each vCard it has not got yet and
 * the answer holds, for a refresh from server (205) every vCard of the account, else those the
 * request did not carry.</li>
 * <li>/gallavio/register?methodName=countUserContact&&userid=ID: the number of vCards the
 * account ID holds, as text.</li>
 * </ul>
 */
public class SyncServer {

    public static final String SERVER_ID = "gallavio-standin";
    public static final String SERVER_MAN = "standin";
    /** The port of the app's sync addresses. */
    public static final int PORT = 8090;

    private final int requestedPort;
    private HttpServer server;
    private final Map<String, LinkedHashSet<String>> contacts = new HashMap<String, LinkedHashSet<String>>();

    /** A server on the port the app's sync addresses name. */
    public SyncServer() {
        this(PORT);
    }

    public SyncServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/gallavio/ds", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleSync(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.createContext("/gallavio/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleRegister(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The vCards the account holds, in the order they came. */
    public List<String> getContacts(String account) {
        synchronized (contacts) {
            LinkedHashSet<String> held = contacts.get(account);
            return held == null ? new ArrayList<String>() : new ArrayList<String>(held);
        }
    }

    private void handleSync(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String account = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] request = readAll(exchange.getRequestBody());
        if (account == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"gallavio\"");
            send(exchange, 401, "");
            return;
        }
        String phase = exchange.getRequestHeaders().getFirst("X-Syncml-Phase");
        if (phase == null || "init".equals(phase)) {
            exchange.getResponseHeaders().add("X-Syncml-Server-Id", SERVER_ID);
            exchange.getResponseHeaders().add("X-Syncml-Server-Man", SERVER_MAN);
            send(exchange, 200, "");
            return;
        }
        if (!"sync".equals(phase)) {
            send(exchange, 400, "");
            return;
        }
        int mode;
        try {
            mode = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Syncml-Alert").trim());
        } catch (RuntimeException e) {
            send(exchange, 400, "");
            return;
        }
        List<String> sent = splitItems(new String(request, StandardCharsets.UTF_8));
        StringBuilder answer = new StringBuilder();
        synchronized (contacts) {
            LinkedHashSet<String> held = contacts.get(account);
            if (held == null) {
                held = new LinkedHashSet<String>();
                contacts.put(account, held);
            }
            Set<String> sentSet = new LinkedHashSet<String>(sent);
            for (String item : held) {
                if (mode == 205 || !sentSet.contains(item)) {
                    answer.append(item);
                }
            }
            held.addAll(sent);
        }
        exchange.getResponseHeaders().add("Content-Type", "text/x-vcard; charset=UTF-8");
        send(exchange, 200, answer.toString());
    }

    private void handleRegister(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"countUserContact".equals(query.get("methodName")) || query.get("userid") == null) {
            send(exchange, 400, "");
            return;
        }
        int count;
        synchronized (contacts) {
            LinkedHashSet<String> held = contacts.get(query.get("userid").trim());
            count = held == null ? 0 : held.size();
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        send(exchange, 200, String.valueOf(count));
    }

    /** The user of a Basic authorization with a user and a password, else null. */
    private static String authenticatedUser(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon <= 0 || colon == decoded.length() - 1) {
            return null;
        }
        return decoded.substring(0, colon);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                query.put(name, value);
            }
        }
        return query;
    }

    /** The vCards of a body, each with CRLF line ends and no blank lines. */
    static List<String> splitItems(String body) {
        List<String> items = new ArrayList<String>();
        StringBuilder current = null;
        for (String line : body.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.equalsIgnoreCase("BEGIN:VCARD")) {
                current = new StringBuilder();
            }
            if (current != null) {
                current.append(line).append("\r\n");
                if (line.equalsIgnoreCase("END:VCARD")) {
                    items.add(current.toString());
                    current = null;
                }
            }
        }
        return items;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
