// Part of the stand-in for the app's own backend server (which can't be had): the register
// server on TCP port 10000, speaking v1 frames (net/NetRegister, NetCommon.serverQueryTCP and
// sendCarrierOperatorMessage). The app sends an empty <type>, so each request is known by the
// tags it carries:
//   guid                      -> a temporary account for the device
//   imsi, guid, num           -> the account of the SIM's number
//   imsi, guid                -> the account bound to this SIM, if the server has one
//   imsi, num                 -> look up the account of a number
//   guid, num                 -> check a number: the server hands out an SMS code for it
//   guid, num, code           -> register the number with that code
//   guid, num, code, password -> reset the number's password (the password has no tag)
//   acct, token, dest, text   -> a text to deliver as a carrier SMS
// Answers carry ret (1 done, 0 not), desc, and acct/pwd where an account is handed out.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class RegisterService implements Runnable {
    private static final int READ_TIMEOUT = 60000;

    private final Store store;
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    RegisterService(Store store, InetAddress address, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
    }

    @Override
    public void run() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "standin-register");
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
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(READ_TIMEOUT);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request;
            while ((request = Frames.readV1(in)) != null) {
                Frames.writeV1(out, answer(request));
            }
        } catch (IOException e) {
            // the app closes the connection after its answer, or it timed out
        }
    }

    String answer(String request) {
        RootPacket p = RootPacket.parse(request);
        if (p == null) {
            return reply("", 0, "malformed request");
        }
        String type = p.get("type");
        if (p.has("acct") && p.has("token") && p.has("dest") && p.has("text")) {
            return carrierMessage(type, p);
        }
        if (p.has("code") && p.has("num")) {
            return p.bareText.isEmpty() ? registerWithCode(type, p) : resetPassword(type, p);
        }
        if (p.has("imsi") && p.has("guid") && p.has("num")) {
            return registerSim(type, p);
        }
        if (p.has("imsi") && p.has("guid")) {
            return boundSim(type, p);
        }
        if (p.has("imsi") && p.has("num")) {
            return searchAccount(type, p);
        }
        if (p.has("guid") && p.has("num")) {
            return checkNumber(type, p);
        }
        if (p.has("guid")) {
            return tempAccount(type, p);
        }
        return reply(type, 0, "unknown request");
    }

    private String tempAccount(String type, RootPacket p) {
        String guid = p.get("guid");
        if (guid.isEmpty()) {
            return reply(type, 0, "no device id");
        }
        Store.Account a = store.tempAccount(guid);
        return replyAccount(type, a);
    }

    private String registerSim(String type, RootPacket p) {
        if (Store.normalize(p.get("num")).isEmpty() || p.get("guid").isEmpty()) {
            return reply(type, 0, "no number");
        }
        Store.Account a = store.numberAccount(p.get("num"));
        synchronized (store) {
            a.imsi = p.get("imsi");
            a.guid = p.get("guid");
        }
        return replyAccount(type, a);
    }

    private String boundSim(String type, RootPacket p) {
        Store.Account a = store.accountByImsi(p.get("imsi"));
        if (a == null) {
            return reply(type, 0, "this SIM has no account yet");
        }
        synchronized (store) {
            a.guid = p.get("guid");
        }
        return replyAccount(type, a);
    }

    private String searchAccount(String type, RootPacket p) {
        Store.Account a = store.accountByNumber(p.get("num"));
        if (a == null) {
            return reply(type, 0, "number not registered");
        }
        return RootPacket.build("type", type, "ret", "1", "desc", "ok", "acct", String.valueOf(a.id));
    }

    private String checkNumber(String type, RootPacket p) {
        String number = Store.normalize(p.get("num"));
        if (number.isEmpty()) {
            return reply(type, 0, "no number");
        }
        String code = store.issueCode(number);
        // The server would send the code by SMS; here it is printed and kept for Store.codeFor.
        System.out.println("standin: SMS code for " + number + ": " + code);
        return reply(type, 1, "code sent");
    }

    private String registerWithCode(String type, RootPacket p) {
        String number = p.get("num");
        if (!store.useCode(number, p.get("code"))) {
            return reply(type, 0, "wrong code");
        }
        Store.Account a = store.numberAccount(number);
        if (!p.get("guid").isEmpty()) {
            synchronized (store) {
                a.guid = p.get("guid");
            }
        }
        return replyAccount(type, a);
    }

    private String resetPassword(String type, RootPacket p) {
        String number = p.get("num");
        Store.Account a = store.accountByNumber(number);
        if (a == null) {
            return reply(type, 0, "number not registered");
        }
        if (!store.useCode(number, p.get("code"))) {
            return reply(type, 0, "wrong code");
        }
        store.setPassword(a, p.bareText);
        return reply(type, 1, "password reset");
    }

    private String carrierMessage(String type, RootPacket p) {
        Store.Account a = store.authorize(p.get("acct"), p.get("token"));
        if (a == null) {
            return reply(type, 0, "not logged in");
        }
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(p.get("text")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return reply(type, 0, "text is not Base64");
        }
        String to = Store.normalize(p.get("dest"));
        if (to.isEmpty() || text.isEmpty()) {
            return reply(type, 0, "no number or text");
        }
        // there is no carrier here to hand the text to
        return reply(type, 1, "message sent");
    }

    private static String reply(String type, int ret, String desc) {
        return RootPacket.build("type", type, "ret", String.valueOf(ret), "desc", desc);
    }

    private String replyAccount(String type, Store.Account a) {
        String password;
        synchronized (store) {
            password = a.password;
        }
        return RootPacket.build("type", type, "ret", "1", "desc", "ok",
                "acct", String.valueOf(a.id), "pwd", password);
    }
}
