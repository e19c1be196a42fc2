// Part of the stand-in for the app's own backend server (which can't be had): the heartbeat
// server that login.php names, speaking v2 frames (net/NetLogin keeps one session per login).
// The app's requests carry an empty <type>, so each is known by what it carries:
//   acct + password (no tag)      -> log the session in; answered AU_BK with ret
//   nothing                       -> the country code; answered GC_BK with ccode
//   callid + dest                 -> ask the account dest whether it can take a call: NC goes to
//                                    dest's session, whose answer goes back as RC_BK
//   callid + status (+ ret, ntype) -> such an answer
//   <type>CC</type> + callid      -> the caller gave up asking
// An empty packet is a heartbeat and is echoed. A second session for an account gets the first
// one kicked (KO), and a change of an account's minutes is pushed to its session (RT).
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

final class HeartbeatService implements Runnable, Store.MinutesListener {
    /** The app sends a heartbeat every 30 s; a session silent far longer is gone. */
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    private final Store store;
    private final ServerSocket serverSocket;
    private final Map<Long, Session> sessions = new HashMap<>();
    /** A call id the server asked about, to the account that asked. */
    private final Map<String, Long> pendingCalls = new HashMap<>();
    private volatile boolean running = true;

    private final class Session {
        final Socket socket;
        final OutputStream out;
        long account = -1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Sends one packet; false when the session is gone. */
        boolean send(String text) {
            synchronized (out) {
                try {
                    Frames.writeV2(out, text);
                    return true;
                } catch (IOException e) {
                    close();
                    return false;
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    HeartbeatService(Store store, InetAddress address, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        store.setMinutesListener(this);
        store.setOnline(this::isOnline);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "standin-heartbeat");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                session.close();
            }
            sessions.clear();
        }
    }

    boolean isOnline(long account) {
        synchronized (sessions) {
            return sessions.containsKey(account);
        }
    }

    private Session sessionOf(long account) {
        synchronized (sessions) {
            return sessions.get(account);
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            socket.setSoTimeout(READ_TIMEOUT);
            session = new Session(socket);
            InputStream in = socket.getInputStream();
            String packet;
            while ((packet = Frames.readV2(in)) != null) {
                if (packet.isEmpty()) {
                    session.send("");
                } else {
                    onPacket(session, packet);
                }
            }
        } catch (IOException e) {
            // the app closed the session or went silent
        } finally {
            if (session != null) {
                synchronized (sessions) {
                    if (session.account >= 0 && sessions.get(session.account) == session) {
                        sessions.remove(session.account);
                    }
                }
                session.close();
            }
        }
    }

    private void onPacket(Session session, String packet) {
        RootPacket p = RootPacket.parse(packet);
        if (p == null) {
            return;
        }
        if (p.has("acct") && !p.has("callid")) {
            login(session, p);
            return;
        }
        if (session.account < 0) {
            // nothing but a login is taken before the session logged in
            return;
        }
        if ("CC".equals(p.get("type")) && p.has("callid")) {
            synchronized (pendingCalls) {
                pendingCalls.remove(p.get("callid"));
            }
        } else if (p.has("callid") && p.has("dest")) {
            askCallee(session, p);
        } else if (p.has("callid") && p.has("status")) {
            answerCaller(p);
        } else if (p.isEmptyExcept("type")) {
            session.send(RootPacket.build("type", "GC_BK", "ret", "1", "desc", "ok",
                    "ccode", store.countryCode()));
        }
    }

    private void login(Session session, RootPacket p) {
        Store.Account a;
        try {
            a = store.account(Long.parseLong(p.get("acct").trim()));
        } catch (NumberFormatException e) {
            a = null;
        }
        boolean ok;
        synchronized (store) {
            ok = a != null && a.password.equals(p.bareText);
        }
        if (!ok) {
            session.send(RootPacket.build("type", "AU_BK", "ret", "0", "desc", "wrong account or password"));
            return;
        }
        Session old;
        synchronized (sessions) {
            session.account = a.id;
            old = sessions.put(a.id, session);
        }
        if (old != null && old != session) {
            // the account logged in somewhere else: the older session is kicked
            old.send(RootPacket.build("type", "KO"));
            old.close();
        }
        session.send(RootPacket.build("type", "AU_BK", "ret", "1", "desc", "ok"));
    }

    private void askCallee(Session caller, RootPacket p) {
        String callId = p.get("callid");
        long dest;
        try {
            dest = Long.parseLong(p.get("dest").trim());
        } catch (NumberFormatException e) {
            dest = -1;
        }
        Session callee = sessionOf(dest);
        if (callee != null) {
            synchronized (pendingCalls) {
                pendingCalls.put(callId, caller.account);
            }
            if (callee.send(RootPacket.build("type", "NC", "callid", callId,
                    "src", String.valueOf(caller.account)))) {
                return;
            }
            synchronized (pendingCalls) {
                pendingCalls.remove(callId);
            }
        }
        // the callee has no session: it cannot be reached
        caller.send(RootPacket.build("type", "RC_BK", "ret", "1", "desc", "not online",
                "callid", callId, "status", "0", "ntype", "0"));
    }

    private void answerCaller(RootPacket p) {
        String callId = p.get("callid");
        Long callerAccount;
        synchronized (pendingCalls) {
            callerAccount = pendingCalls.remove(callId);
        }
        if (callerAccount == null) {
            return;
        }
        Session caller = sessionOf(callerAccount);
        if (caller == null) {
            return;
        }
        // The answer's result has no tag of its own: it is the packet's bare text.
        String ret = p.bareText.isEmpty() ? "0" : p.bareText;
        caller.send(RootPacket.build("type", "RC_BK", "ret", ret, "desc", p.get("desc"),
                "callid", callId, "status", p.get("status"), "ntype", p.get("ntype")));
    }

    @Override
    public void onMinutesChanged(long account, int minutes) {
        Session session = sessionOf(account);
        if (session != null) {
            session.send(RootPacket.build("type", "RT", "time", String.valueOf(minutes)));
        }
    }

    /** Asks an account's session to register its SIP account again (WK). */
    boolean wakeup(long account) {
        Session session = sessionOf(account);
        return session != null && session.send(RootPacket.build("type", "WK"));
    }

    /** Moves an account's SIP account to another server (SW). */
    boolean switchSip(long account, String host, int port) {
        Session session = sessionOf(account);
        return session != null && session.send(RootPacket.build("type", "SW", "sip", host,
                "spt", String.valueOf(port)));
    }
}
