// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.syncml.spds;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.syncml.protocol.DevInf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs a source with the server at SyncConfig.syncUrl, the user's credentials sent with Basic
 * authentication. A sync is two POSTs, each carrying the sync mode (header X-Syncml-Alert):
 * "init" (header X-Syncml-Phase), which the server answers with its device information, then
 * "sync", whose body holds the items sent and whose answer holds the items the server sends
 * back, vCards one after another. In a two-way sync (200) every item of the source is sent and
 * the server answers with the items the client lacks; in a refresh from server (205) nothing is
 * sent and the server answers with all its items. Items the source already holds (the same
 * content) are not stored twice.
 */
public class SyncManager {

    public static final int TWO_WAY = 200;
    public static final int ONE_WAY_FROM_SERVER = 204;
    public static final int REFRESH_FROM_SERVER = 205;

    static final String HEADER_PHASE = "X-Syncml-Phase";
    static final String HEADER_ALERT = "X-Syncml-Alert";
    static final String HEADER_SOURCE = "X-Syncml-Source";
    static final String HEADER_DEVICE = "X-Syncml-Device";
    static final String HEADER_SERVER_ID = "X-Syncml-Server-Id";
    static final String HEADER_SERVER_MAN = "X-Syncml-Server-Man";

    private static final int TIMEOUT = 30000;
    private static final String TAG = "SyncManager";

    private final SyncConfig config;
    private volatile boolean cancelled;

    public SyncManager(SyncConfig config) {
        this.config = config;
    }

    /**
     * Whether the server accepts the configured credentials.
     */
    public boolean authenticate() {
        try {
            return post("init", 0, null, "").status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            com.gallavio.util.Log.error(TAG, "authenticate failed", e);
            return false;
        }
    }

    /**
     * Syncs the source in syncMode; the source's listener hears each step and gets the report
     * in endSession, whatever the outcome.
     */
    public void sync(SyncSource source, int syncMode) {
        SyncListener listener = source.getListener() != null ? source.getListener() : new NullListener();
        SyncReport report = new SyncReport(source.getName(), syncMode);
        cancelled = false;
        boolean begun = false;
        listener.startSession();
        try {
            if (!NetworkStatus.isConnected()) {
                throw new SyncException(SyncReport.STATUS_NETWORK_ERROR, "no network");
            }
            listener.startConnecting();
            Response init;
            try {
                init = post("init", syncMode, source, "");
            } catch (IOException e) {
                listener.endConnecting(SyncReport.STATUS_NETWORK_ERROR);
                throw new SyncException(SyncReport.STATUS_NETWORK_ERROR, e.toString(), e);
            }
            listener.endConnecting(init.status == HttpURLConnection.HTTP_OK ? SyncReport.STATUS_OK : init.status);
            if (init.status != HttpURLConnection.HTTP_OK) {
                throw new SyncException(init.status, "the server answered " + init.status);
            }
            if (listener.startSyncing(syncMode, new DevInf(init.serverId, init.serverMan))) {
                throw new SyncException(SyncReport.STATUS_CANCELLED, "stopped by the listener");
            }
            checkCancelled();
            listener.syncStarted(syncMode);
            source.beginSync(syncMode);
            begun = true;

            List<SyncItem> local = new ArrayList<SyncItem>();
            Set<String> held = new HashSet<String>();
            for (SyncItem item = source.getNextItem(); item != null; item = source.getNextItem()) {
                checkCancelled();
                local.add(item);
                held.add(normalize(item.getContent()));
            }

            boolean send = syncMode != REFRESH_FROM_SERVER && syncMode != ONE_WAY_FROM_SERVER;
            StringBuilder body = new StringBuilder();
            if (send) {
                // In this stub a two-way sync sends every item of the source as new on each run
                // and never reports updated or deleted items, whereas a SyncML two-way sync sends
                // only the changes made since the last sync.
                listener.startSending(local.size(), 0, 0);
                for (SyncItem item : local) {
                    String content = normalize(item.getContent());
                    listener.itemAddSendingStarted(item.getKey(), null, content.length());
                    body.append(content);
                    listener.itemAddSendingEnded(item.getKey(), null, content.length());
                }
            }
            checkCancelled();
            Response answer;
            try {
                answer = post("sync", syncMode, source, body.toString());
            } catch (IOException e) {
                throw new SyncException(SyncReport.STATUS_NETWORK_ERROR, e.toString(), e);
            }
            if (answer.status != HttpURLConnection.HTTP_OK) {
                throw new SyncException(answer.status, "the server answered " + answer.status);
            }
            if (send) {
                report.setSentCount(local.size());
                listener.endSending();
            }

            List<String> received = splitItems(answer.body);
            report.setReceivedCount(received.size());
            listener.startReceiving(received.size());
            listener.dataReceived(answer.body, answer.body.length());
            int added = 0;
            int failed = 0;
            for (String content : received) {
                checkCancelled();
                // Server items are matched to local ones here only by their normalized text, and
                // the keys that addItem gives new items are never sent back, unlike SyncML, where
                // the client returns a Map of its local ids to the server's ids for the items it
                // adds.
                if (held.contains(content)) {
                    continue;
                }
                SyncItem item = new SyncItem(null, source.getConfig().getType(), content);
                if (source.addItem(item) == SyncReport.STATUS_OK) {
                    added++;
                    held.add(content);
                    listener.itemReceived(item);
                } else {
                    failed++;
                }
            }
            report.setAddedCount(added);
            listener.endReceiving();
            if (failed > 0) {
                throw new SyncException(SyncReport.STATUS_SERVER_ERROR, failed + " items could not be stored");
            }
            listener.endSyncing();
        } catch (SyncException e) {
            report.setStatus(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            com.gallavio.util.Log.error(TAG, "sync failed", e);
            report.setStatus(SyncReport.STATUS_SERVER_ERROR, e.toString());
        } finally {
            if (begun) {
                source.endSync();
            }
            listener.endSession(report);
        }
    }

    /**
     * Stops the running sync at its next step; it ends with SyncReport.STATUS_CANCELLED.
     */
    public void cancel() {
        cancelled = true;
    }

    private void checkCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(SyncReport.STATUS_CANCELLED, "cancelled");
        }
    }

    private static final class Response {
        int status;
        String body = "";
        String serverId;
        String serverMan;
    }

    private Response post(String phase, int syncMode, SyncSource source, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.syncUrl.trim()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String credentials = (config.userName == null ? "" : config.userName) + ":"
                    + (config.password == null ? "" : config.password);
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty(HEADER_PHASE, phase);
            connection.setRequestProperty(HEADER_ALERT, String.valueOf(syncMode));
            if (source != null && source.getConfig() != null) {
                connection.setRequestProperty(HEADER_SOURCE, source.getConfig().getRemoteUri());
            }
            if (config.deviceConfig != null && config.deviceConfig.devID != null) {
                connection.setRequestProperty(HEADER_DEVICE, config.deviceConfig.devID);
            }
            if (config.userAgent != null) {
                connection.setRequestProperty("User-Agent", config.userAgent);
            }
            connection.setRequestProperty("Content-Type", "text/x-vcard; charset=UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            Response response = new Response();
            response.status = connection.getResponseCode();
            response.serverId = connection.getHeaderField(HEADER_SERVER_ID);
            response.serverMan = connection.getHeaderField(HEADER_SERVER_MAN);
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        buffer.write(chunk, 0, n);
                    }
                    response.body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The item as sent: lines ended with CRLF, no blank lines around it.
     */
    static String normalize(String content) {
        StringBuilder sb = new StringBuilder();
        for (String line : content.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            if (line.length() > 0) {
                sb.append(line).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * The vCards of a body, each normalized.
     */
    static List<String> splitItems(String body) {
        List<String> items = new ArrayList<String>();
        StringBuilder current = null;
        for (String line : body.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            if (line.length() == 0) {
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

    private static final class NullListener implements SyncListener {
        public void startSession() { }
        public void endSession(SyncReport report) { }
        public void startConnecting() { }
        public void endConnecting(int result) { }
        public boolean startSyncing(int alertCode, DevInf devInf) { return false; }
        public void syncStarted(int alertCode) { }
        public void endSyncing() { }
        public void startReceiving(int numChanges) { }
        public void endReceiving() { }
        public void itemReceived(Object item) { }
        public void dataReceived(String data, int size) { }
        public void startSending(int numNewItems, int numUpdatedItems, int numDeletedItems) { }
        public void itemAddSendingStarted(String itemKey, String parentKey, int itemSize) { }
        public void itemAddSendingEnded(String itemKey, String parentKey, int totalSize) { }
        public void endSending() { }
    }
}
