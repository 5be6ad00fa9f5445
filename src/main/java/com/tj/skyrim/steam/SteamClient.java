/*
 * Drives a Steam session over a Connection Manager link. connect tries servers until one accepts
 * and sends the hello, the QR methods obtain tokens through service calls, and logOn exchanges a
 * refresh token for a session, storing its steam id, session id and cell id and starting the
 * heartbeat. Each outgoing request registers a future, keyed by job id in jobs or by reply emsg in
 * oneShots. The connection listener feeds frames to receive, which decodes them, unpacks multi
 * packets and lets handle complete the matching future. A disconnect or close fails every pending
 * future and stops the heartbeat.
 */
package com.tj.skyrim.steam;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;

import steam.proto.SteammessagesAuthSteamclient;
import steam.proto.SteammessagesBase;
import steam.proto.SteammessagesClientserver2;
import steam.proto.SteammessagesClientserverAppinfo;
import steam.proto.SteammessagesClientserverLogin;
import steam.proto.SteammessagesContentsystemSteamclient;

/**
 * Steam client: QR login through the Authentication service, then a
 * Connection-Manager session driven by {@code ClientLogon}, used for PICS
 * product info, depot keys and content server lookups.
 */
public final class SteamClient implements Closeable {

    private static final Logger LOG = Logger.getLogger("SteamClient");

    /**
     * Used only in the logon header, because no real steam id is stored until the logon reply
     * arrives.
     */
    private static final long PLACEHOLDER_STEAMID = 76561197960265728L; // individual account base
    /**
     * Sent as the OS type both in the QR device details and in the logon message.
     */
    private static final int OS_ANDROID9 = -496;    // EOSType k_OSAndroid9
    private static final long SERVICE_TIMEOUT_MS = 30_000;
    private static final long LOGON_TIMEOUT_MS = 30_000;

    /** Optional lifecycle callbacks. */
    public interface Listener {
        void onDisconnected(Throwable cause);
        void onLoggedOff();
    }

    private final OkHttpClient http;
    private final String machineName;
    private final byte[] machineId;
    private final Listener listener;

    /**
     * Set only by a successful connect and cleared by close; the connection listener compares
     * against it so callbacks from any other connection are ignored.
     */
    private volatile CMConnection connection;
    private volatile boolean connected;
    private volatile boolean loggedOn;
    private volatile long steamId;
    private volatile int sessionId;
    private volatile int cellId;
    private volatile String accountName = "";
    private volatile boolean closing;

    /**
     * Pre-incremented from 1, so ids start at 2 and only grow, never matching the 0 and -1 targets
     * that handle treats as no job.
     */
    private final AtomicLong nextJob = new AtomicLong(1);
    /**
     * Maps the job id sent as the source to its waiting future; the reply's job target picks the
     * entry.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Packet>> jobs = new ConcurrentHashMap<>();
    /** Futures keyed by emsg for replies that carry no job id (e.g. ClientLogOnResponse). */
    private final ConcurrentHashMap<Integer, CompletableFuture<Packet>> oneShots = new ConcurrentHashMap<>();

    /**
     * Only touched inside the synchronized start/stop methods and close, so it is guarded by this
     * object's monitor.
     */
    private ScheduledExecutorService heartbeat;

    public SteamClient(String machineName) {
        this(machineName, null, null);
    }

    public SteamClient(String machineName, Listener listener) {
        this(machineName, null, listener);
    }

    /**
     * @param machineId machine id to reuse, or null/empty to generate a random 32-byte one
     */
    public SteamClient(String machineName, byte[] machineId, Listener listener) {
        this.machineName = machineName == null || machineName.isEmpty() ? "Android" : machineName;
        this.listener = listener;
        // A supplied id is cloned so later changes by the caller don't alter what logOn sends;
        // otherwise a fresh 32-byte array is filled from SecureRandom on the next line.
        this.machineId = machineId != null && machineId.length > 0 ? machineId.clone() : new byte[32];
        if (machineId == null || machineId.length == 0) new SecureRandom().nextBytes(this.machineId);
        // A read timeout of 0 disables it so an idle long-lived socket isn't dropped; the
        // 30-second ping interval checks the link instead.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }

    /** Connects to a discovered Connection Manager, trying fallbacks in order. */
    public void connect() throws IOException, SteamException {
        // A call while already connected returns at once without touching the current connection.
        if (connected) return;
        Exception last = null;
        // Servers are tried in the order CMList returns them; each failure closes that attempt and
        // keeps its error as the cause if none succeed.
        for (String server : CMList.fetch(http)) {
            CMConnection c = new CMConnection(http, new CMConnection.Listener() {
                @Override public void onPacket(CMConnection from, byte[] body) {
                    // Frames from any connection other than the current one are dropped, which
                    // silences an attempt that failed or was replaced.
                    if (from == connection) receive(body);
                }
                @Override public void onClosed(CMConnection from, Throwable cause) {
                    if (from == connection) disconnected(cause);
                }
            });
            try {
                LOG.info("Steam: connecting to " + server);
                c.connect(server);
                // The field must be set before send, because send reads it and the listener checks
                // packets against it.
                connection = c;
                connected = true;
                // First frame sent is ClientHello with the protocol version.
                SteammessagesClientserverLogin.CMsgClientHello hello =
                        SteammessagesClientserverLogin.CMsgClientHello.newBuilder()
                                .setProtocolVersion(PROTOCOL_VERSION).build();
                // The hello carries an empty header, since no steam id, session or job exists at
                // this point.
                send(new Packet(Msg.CLIENT_HELLO,
                        SteammessagesBase.CMsgProtoBufHeader.newBuilder().build(), hello.toByteArray()));
                LOG.info("Steam: connected (hello sent)");
                return;
            } catch (Exception e) {
                last = e;
                c.close();
            }
        }
        throw new SteamException("no Steam CM accepted the connection", last);
    }

    // --- QR login (Authentication service over unified messages) ----------------------

    /** Starts a QR login session; show {@link QrSession#challengeUrl()} as a QR code. */
    public QrSession beginQrAuth(String deviceName) throws Exception {
        // A null or empty device name falls back to the machine name, which itself defaults to
        // Android.
        String name = deviceName == null || deviceName.isEmpty() ? machineName : deviceName;
        var details = SteammessagesAuthSteamclient.CAuthentication_DeviceDetails.newBuilder()
                .setDeviceFriendlyName(name)
                .setPlatformType(SteammessagesAuthSteamclient.EAuthTokenPlatformType.k_EAuthTokenPlatformType_SteamClient)
                .setOsType(OS_ANDROID9).build();
        var req = SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Request.newBuilder()
                .setDeviceFriendlyName(name)
                .setPlatformType(SteammessagesAuthSteamclient.EAuthTokenPlatformType.k_EAuthTokenPlatformType_SteamClient)
                .setDeviceDetails(details).setWebsiteId("Client").build();
        // Normally called before logOn, so callService picks the non-authed service emsg.
        var resp = callService("Authentication.BeginAuthSessionViaQR#1", req,
                SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Response.parser(),
                SERVICE_TIMEOUT_MS);
        if (resp.getChallengeUrl().isEmpty())
            throw new SteamException("Steam returned an empty QR challenge");
        LOG.info("Steam: QR session started (interval " + resp.getInterval() + "s)");
        // The request id from this response has to be echoed on every poll.
        return new QrSession(resp.getClientId(), resp.getChallengeUrl(),
                resp.getRequestId().toByteArray(), resp.getInterval());
    }

    /** One poll. Returns the auth result once the user confirms the QR, else {@code null}. */
    public AuthResult pollQrAuth(QrSession session) throws Exception {
        var req = SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Request.newBuilder()
                .setClientId(session.clientId())
                .setRequestId(ByteString.copyFrom(session.requestId())).build();
        var resp = callService("Authentication.PollAuthSessionStatus#1", req,
                SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Response.parser(),
                SERVICE_TIMEOUT_MS);
        // Applied before the token check so a rotated challenge is picked up even while the login
        // is still pending.
        session.update(resp.getNewClientId(), resp.getNewChallengeUrl());
        // An empty refresh token means the user hasn't confirmed yet; only a non-empty one yields
        // a result.
        if (resp.getRefreshToken().isEmpty()) {
            LOG.fine("Steam: QR still pending");
            return null;
        }
        LOG.info("Steam: QR confirmed for " + resp.getAccountName());
        return new AuthResult(resp.getRefreshToken(), resp.getAccessToken(), resp.getAccountName());
    }

    /** Blocks until the QR is confirmed or {@code timeoutMs} elapses. */
    public AuthResult awaitQrAuth(QrSession session, long timeoutMs) throws Exception {
        // The deadline is checked only between polls, so a poll starting just before it can still
        // block for up to SERVICE_TIMEOUT_MS.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            AuthResult result = pollQrAuth(session);
            if (result != null) return result;
            // Waits at least 500 ms: an interval of 0.2 s gives 200 ms and is raised to 500, while
            // 5 s gives 5000.
            long interval = Math.max(500L, (long) (session.intervalSeconds() * 1000));
            Thread.sleep(interval);
        }
        throw new SteamException("QR login timed out");
    }

    // --- Logon ------------------------------------------------------------------------

    /** Logs on to Steam as the refresh token's account. */
    public LogOnResult logOn(String refreshToken, String accountName) throws Exception {
        if (refreshToken == null || refreshToken.isEmpty())
            throw new SteamException("no Steam refresh token");
        // The refresh token is sent in the access-token field, and cell id 0 is sent because
        // cellId is only filled from the logon reply.
        var logon = SteammessagesClientserverLogin.CMsgClientLogon.newBuilder()
                .setProtocolVersion(PROTOCOL_VERSION)
                .setClientOsType(OS_ANDROID9)
                .setClientLanguage("english")
                .setCellId(0)
                .setClientPackageVersion(1771)
                .setMachineId(ByteString.copyFrom(machineId))
                .setMachineName(machineName)
                .setSupportsRateLimitResponse(true)
                .setAccountName(accountName == null ? "" : accountName)
                .setAccessToken(refreshToken)
                .setShouldRememberPassword(false)
                .setSteam2TicketRequest(false)
                .build();
        SteammessagesBase.CMsgProtoBufHeader header =
                SteammessagesBase.CMsgProtoBufHeader.newBuilder().setSteamid(PLACEHOLDER_STEAMID).build();

        // Registered before sending so a fast reply finds a waiter; the logon response carries no
        // job id, hence the oneShots map keyed by emsg.
        CompletableFuture<Packet> future = new CompletableFuture<>();
        oneShots.put(Msg.CLIENT_LOGON_RESPONSE, future);
        try {
            send(new Packet(Msg.CLIENT_LOGON, header, logon.toByteArray()));
            Packet resp = future.get(LOGON_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            var r = SteammessagesClientserverLogin.CMsgClientLogonResponse.parseFrom(resp.body);
            // An eresult of 1 is treated as success, as in every result check in this class.
            if (r.getEresult() != 1)
                throw new SteamException("Steam refused the logon", r.getEresult());
            // The reply header's steam id wins; the body's client-supplied id is used only when
            // the header carries 0.
            steamId = resp.header.getSteamid();
            if (steamId == 0) steamId = r.getClientSuppliedSteamid();
            sessionId = resp.header.getClientSessionid();
            cellId = r.getCellId();
            this.accountName = accountName != null ? accountName : "";
            loggedOn = true;
            // Falls back to a 9-second heartbeat when the reply gives no positive interval.
            int interval = r.getHeartbeatSeconds() > 0 ? r.getHeartbeatSeconds() : 9;
            startHeartbeat(interval);
            LOG.info("Steam: logged on as " + this.accountName + " (" + steamId + ")");
            return new LogOnResult(steamId, sessionId, interval, r.getCellId(), this.accountName);
        } finally {
            // Removed in every case, so a timed-out or failed logon leaves no future for a late
            // response to complete.
            oneShots.remove(Msg.CLIENT_LOGON_RESPONSE);
        }
    }

    // --- Content / metadata -----------------------------------------------------------

    /** Fetches the PICS product-info KeyValue (VDF) binary for an app. */
    public byte[] productInfo(int appId) throws Exception {
        var reqInfo = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoRequest.AppInfo
                .newBuilder().setAppid(appId).build();
        var req = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoRequest.newBuilder()
                .addApps(reqInfo).setSingleResponse(true).build();
        // Goes through the jobs map, so the reply must echo this request's job id as its target.
        Packet resp = sendStruct(Msg.CLIENT_PICS_PRODUCT_INFO_REQUEST, req, SERVICE_TIMEOUT_MS);
        var parsed = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse.parseFrom(resp.body);
        // Only the entry whose appid matches counts; an app missing its access token fails rather
        // than returning an empty buffer.
        for (var app : parsed.getAppsList()) {
            if (app.getAppid() == appId) {
                if (app.getMissingToken())
                    throw new SteamException("app " + appId + " requires an access token");
                return app.getBuffer().toByteArray();
            }
        }
        // With no matching app, the message tells a response Steam marks pending apart from one
        // that simply lacks the app.
        throw new SteamException(parsed.getResponsePending()
                ? "PICS is still pending for app " + appId : "PICS returned no info for app " + appId);
    }

    /** Fetches a depot's decryption key. */
    public byte[] depotKey(int appId, int depotId) throws Exception {
        var req = SteammessagesClientserver2.CMsgClientGetDepotDecryptionKey.newBuilder()
                .setAppId(appId).setDepotId(depotId).build();
        // Uses a 20-second wait instead of the 30 seconds used for the other requests.
        Packet resp = sendStruct(Msg.CLIENT_GET_DEPOT_DECRYPTION_KEY, req, 20_000);
        var r = SteammessagesClientserver2.CMsgClientGetDepotDecryptionKeyResponse.parseFrom(resp.body);
        if (r.getEresult() != 1)
            throw new SteamException("no depot key for " + depotId, r.getEresult());
        return r.getDepotEncryptionKey().toByteArray();
    }

    /** Lists reachable content servers for the client's cell. */
    public List<SteammessagesContentsystemSteamclient.CContentServerDirectory_ServerInfo> cdnServers(int maxServers)
            throws Exception {
        // cellId stays 0 until logOn stores the one from the logon reply.
        var req = SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Request.newBuilder()
                .setCellId(cellId).setMaxServers(maxServers).build();
        var resp = callService("ContentServerDirectory.GetServersForSteamPipe#1", req,
                SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response.parser(),
                SERVICE_TIMEOUT_MS);
        return resp.getServersList();
    }

    /** Gets the code required to download a manifest from a CDN. */
    public long manifestRequestCode(int appId, int depotId, long manifestId) throws Exception {
        // Always asks for the public branch with an empty branch password hash.
        var req = SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request.newBuilder()
                .setAppId(appId).setDepotId(depotId).setManifestId(manifestId)
                .setAppBranch("public").setBranchPasswordHash("").build();
        var resp = callService("ContentServerDirectory.GetManifestRequestCode#1", req,
                SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response.parser(),
                SERVICE_TIMEOUT_MS);
        return resp.getManifestRequestCode();
    }

    // --- State ------------------------------------------------------------------------

    public boolean isConnected() { return connected; }
    public boolean isLoggedOn() { return loggedOn; }
    public long steamId() { return steamId; }
    public int sessionId() { return sessionId; }
    public int cellId() { return cellId; }
    public String accountName() { return accountName; }

    // --- Jobs & packet transport ------------------------------------------------------

    /** Sends a unified service method and parses its response as {@code parser}. */
    private <T> T callService(String method, MessageLite request, Parser<T> parser, long timeoutMs) throws Exception {
        // Each call gets a fresh job id, sent as the source and matched in handle against the
        // reply's target.
        long jobId = nextJob.incrementAndGet();
        // The target job name carries the service method string, such as
        // Authentication.BeginAuthSessionViaQR#1.
        var header = header().setJobidSource(jobId).setTargetJobName(method).build();
        CompletableFuture<Packet> future = new CompletableFuture<>();
        jobs.put(jobId, future);
        try {
            // Chosen from loggedOn at send time, so the same method uses the non-authed emsg
            // before logOn and after a logoff or disconnect.
            int emsg = loggedOn ? Msg.SERVICE_METHOD_CALL_FROM_CLIENT : Msg.SERVICE_METHOD_CALL_FROM_CLIENT_NON_AUTHED;
            send(new Packet(emsg, header, request.toByteArray()));
            Packet resp;
            try {
                // A disconnect or close completes the future exceptionally, so in that case this
                // get throws ExecutionException rather than a timeout.
                resp = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new SteamException("no reply to " + method + " within " + timeoutMs + " ms", e);
            }
            // Service failures are reported in the header's eresult; the body is parsed only on
            // success.
            int result = resp.header.getEresult();
            if (result != 1) throw new SteamException(method + " failed", result);
            return parser.parseFrom(resp.body);
        } finally {
            // Removing in finally keeps a timed-out call from leaving its entry behind; after a
            // normal reply handle has already removed it.
            jobs.remove(jobId);
        }
    }

    /** Sends a struct-based EMsg and returns the raw response packet. */
    private Packet sendStruct(int emsg, MessageLite request, long timeoutMs) throws Exception {
        long jobId = nextJob.incrementAndGet();
        var header = header().setJobidSource(jobId).build();
        CompletableFuture<Packet> future = new CompletableFuture<>();
        jobs.put(jobId, future);
        try {
            send(new Packet(emsg, header, request.toByteArray()));
            // A timeout propagates as a raw TimeoutException, unlike callService which wraps it;
            // result checks on the body are left to the caller.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            jobs.remove(jobId);
        }
    }

    private SteammessagesBase.CMsgProtoBufHeader.Builder header() {
        var b = SteammessagesBase.CMsgProtoBufHeader.newBuilder();
        // Steam id and session are added only once logOn has set them, so before logon the header
        // carries neither.
        if (steamId != 0) b.setSteamid(steamId);
        if (sessionId != 0) b.setClientSessionid(sessionId);
        return b;
    }

    private void send(Packet packet) throws SteamException {
        // Copied to a local so the null check and the send use the same connection even if close
        // clears the field meanwhile.
        CMConnection c = connection;
        if (c == null) throw new SteamException("not connected to Steam");
        LOG.fine("Steam: -> " + packet);
        c.send(packet.encode());
    }

    // --- Receive loop -----------------------------------------------------------------

    private void receive(byte[] frame) {
        try {
            // Decode and handler errors are logged at FINE and swallowed, so none of them reaches
            // the connection's listener.
            Packet packet = Packet.decode(frame);
            LOG.fine("Steam: <- " + packet);
            handle(packet);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Steam: bad packet", e);
        }
    }

    private void handle(Packet packet) {
        // A multi packet only wraps other packets, so its own header is never matched against
        // jobs.
        if (packet.emsg == Msg.MULTI) {
            handleMulti(packet);
            return;
        }
        // A job response (from a service call or a struct request).
        long target = packet.header.getJobidTarget();
        // Both 0 and -1 mean no target job, so such packets go straight to the emsg-based routing
        // below.
        if (target != 0 && target != -1) {
            // Using remove rather than get completes each job at most once, even if a duplicate
            // reply arrives.
            CompletableFuture<Packet> future = jobs.remove(target);
            if (future != null) {
                future.complete(packet);
                return;
            }
        }
        // Service method packets are dropped.
        if (packet.emsg == Msg.SERVICE_METHOD) return;
        // One-shot responses waiting on this emsg.
        CompletableFuture<Packet> one = oneShots.remove(packet.emsg);
        if (one != null) one.complete(packet);
        // A logoff completes any waiter for that emsg and also clears loggedOn, so later service
        // calls use the non-authed emsg.
        if (packet.emsg == Msg.CLIENT_LOGGED_OFF) {
            loggedOn = false;
            Listener l = listener;
            if (l != null) l.onLoggedOff();
        }
    }

    private void handleMulti(Packet packet) {
        try {
            SteammessagesBase.CMsgMulti multi = SteammessagesBase.CMsgMulti.parseFrom(packet.body);
            byte[] payload = multi.getMessageBody().toByteArray();
            // A positive unzipped size marks the body as gzip-compressed; zero means the payload
            // is used as sent.
            if (multi.getSizeUnzipped() > 0) payload = gunzip(payload);
            ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            // The payload is a run of little-endian int lengths each followed by a full frame; 12
            // bytes holding length 8 and an 8-byte frame yield one packet.
            while (buf.remaining() >= 4) {
                int len = buf.getInt();
                // A zero, negative or overlong length ends the whole loop, since the following
                // boundaries can no longer be located.
                if (len <= 0 || len > buf.remaining()) {
                    LOG.warning("Steam: bad multi length " + len);
                    break;
                }
                byte[] inner = new byte[len];
                buf.get(inner);
                try {
                    // Recursing through handle lets nested multis unpack the same way, and a bad
                    // inner frame is skipped without abandoning the rest.
                    handle(Packet.decode(inner));
                } catch (SteamException e) {
                    LOG.fine("Steam: skipping inner packet: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Steam: bad multi packet", e);
        }
    }

    private static byte[] gunzip(byte[] gzipped) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(
                new ByteArrayInputStream(gzipped));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies in 8 KiB chunks until read reports the end of the decompressed stream.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    // --- Lifecycle --------------------------------------------------------------------

    private void disconnected(Throwable cause) {
        // Flags are cleared before the futures fail, so a waiter that wakes up already sees the
        // client as disconnected.
        connected = false;
        loggedOn = false;
        // A SteamException cause is passed through unchanged; anything else, including null, is
        // wrapped in a new one.
        failPending(cause instanceof SteamException ? (SteamException) cause
                : new SteamException("Steam disconnected", cause));
        stopHeartbeat();
        // A disconnect that happens while close is running is not reported to the listener.
        if (!closing) {
            Listener l = listener;
            if (l != null) l.onDisconnected(cause);
        }
    }

    private void failPending(Throwable cause) {
        // Keys are snapshotted and each removal is checked, because a reply or a caller's finally
        // block may remove the same entry concurrently.
        for (Long id : new ArrayList<>(jobs.keySet())) {
            CompletableFuture<Packet> f = jobs.remove(id);
            if (f != null) f.completeExceptionally(cause);
        }
        for (Integer emsg : new ArrayList<>(oneShots.keySet())) {
            CompletableFuture<Packet> f = oneShots.remove(emsg);
            if (f != null) f.completeExceptionally(cause);
        }
    }

    private synchronized void startHeartbeat(int seconds) {
        // Stops any earlier scheduler first, so a second logOn leaves only one heartbeat running.
        stopHeartbeat();
        // The thread is a daemon, so a running heartbeat does not keep the JVM alive.
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "steam-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The first beat fires one interval after logon; errors are caught because an exception
        // escaping the task would cancel later runs of scheduleAtFixedRate.
        heartbeat.scheduleAtFixedRate(() -> {
            try {
                // header() is rebuilt on each beat, so it carries the steam id and session stored
                // by logOn.
                send(new Packet(Msg.CLIENT_HEARTBEAT,
                        header().build(), new byte[0]));
            } catch (Exception e) {
                LOG.fine("Steam: heartbeat failed: " + e);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    private synchronized void stopHeartbeat() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
    }

    @Override
    public synchronized void close() {
        // Set before anything else, because disconnected skips the listener while it is true.
        closing = true;
        stopHeartbeat();
        CMConnection c = connection;
        // Cleared before the socket is closed, so the listener's identity check drops any frame or
        // close event the old connection still raises.
        connection = null;
        connected = false;
        loggedOn = false;
        if (c != null) c.close();
        failPending(new SteamException("Steam client closed"));
        // Shuts down OkHttp's dispatcher threads and pooled connections, so the client can't fetch
        // the server list for a later connect.
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }

    /** Steam protocol version advertised in the ClientHello/ClientLogon. */
    private static final int PROTOCOL_VERSION = 65581;
}
