// Stand-in for the app's own backend server, which can't be had. It speaks the app's own formats
// (net/NetPacketBuild, NetPacketParser, NetTcp, NetCommon, NetLogin) on this machine:
//   TCP 10000     register server, v1 frames (RegisterService)
//   HTTP 80       /web/wap/*.php, the weather and robot services, served files (WapService)
//   TCP 10001     heartbeat sessions, v2 frames (HeartbeatService); login.php hands out its address
// It keeps what it is told in memory (Store) and answers from that. Sign-in is a plain stand-in:
// one sign-in a day adds a set number of minutes. SIP itself is done by the linphone stand-in in
// the app, so the SIP address login.php hands out (this host, port 5060) is only passed along.
//
// The app reaches it by its server names, which the tests' hosts file leads to this machine; the
// weather service, which the app names by a fixed IP, is pointed at it:
//   NetCommon.WEATHER_URL = "http://127.0.0.1/multiBusi/getWeather";
package standin.server;

import java.io.IOException;
import java.net.InetAddress;

public final class AppServer {
    public static final int REGISTER_PORT = 10000;
    public static final int HTTP_PORT = 80;
    public static final int HEARTBEAT_PORT = 10001;
    public static final int SIP_PORT = 5060;

    private final Store store = new Store();
    private RegisterService registerService;
    private HeartbeatService heartbeatService;
    private WapService wapService;
    private Thread heartbeatThread;
    private Thread registerThread;

    private AppServer() {
    }

    /** Binds the server's ports on 127.0.0.1 and starts serving. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            server.heartbeatService = new HeartbeatService(server.store, loopback, HEARTBEAT_PORT);
            server.registerService = new RegisterService(server.store, loopback, REGISTER_PORT);
            server.wapService = new WapService(server.store, loopback, HTTP_PORT, SIP_PORT,
                    server.heartbeatService.port());
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        server.heartbeatThread = startThread(server.heartbeatService, "standin-heartbeat-accept");
        server.registerThread = startThread(server.registerService, "standin-register-accept");
        server.wapService.start();
        return server;
    }

    private static Thread startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Closes the ports and drops the open sessions; the ports are free when this returns. */
    public void stop() {
        if (wapService != null) {
            wapService.stop();
        }
        if (registerService != null) {
            registerService.stop();
        }
        if (heartbeatService != null) {
            heartbeatService.stop();
        }
        // a closed listening socket lets go of its port once the thread accepting on it is out
        join(registerThread);
        join(heartbeatThread);
    }

    private static void join(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the server keeps; a start or a test tells it things and reads them back here. */
    public Store store() {
        return store;
    }

    /** True while an account has a heartbeat session. */
    public boolean isOnline(long account) {
        return heartbeatService.isOnline(account);
    }

    /** Sends WK (register the SIP account again) to an account's session; false when it has none. */
    public boolean wakeup(long account) {
        return heartbeatService.wakeup(account);
    }

    /** Sends SW (use another SIP server) to an account's session; false when it has none. */
    public boolean switchSip(long account, String host, int port) {
        return heartbeatService.switchSip(account, host, port);
    }
}
