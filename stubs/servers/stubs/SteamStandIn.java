/*
 * Stand-in for Steam's servers: the directory (CM list), a connection manager over WebSocket and
 * a content server, all on the loopback server. It serves a game laid out in folders by the
 * harness: each folder becomes a depot, split into chunks that are compressed (VZa, VSZa and
 * PKZip in turn) and encrypted with the depot's key, listed in a manifest with encrypted names.
 * It runs QR sign-in sessions that the harness approves as the phone would (the challenge rotates
 * while it waits), hands out refresh tokens and accepts only those at logon.
 */
package stubs;

import com.google.protobuf.ByteString;

import io.airlift.compress.zstd.ZstdCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import steam.proto.ContentManifest;
import steam.proto.SteammessagesAuthSteamclient;
import steam.proto.SteammessagesBase;
import steam.proto.SteammessagesClientserver2;
import steam.proto.SteammessagesClientserverAppinfo;
import steam.proto.SteammessagesClientserverLogin;
import steam.proto.SteammessagesContentsystemSteamclient;

public final class SteamStandIn implements Loopback.Handler {
    public static final int APP = 72850;
    static final int CHUNK = 4096;
    private static final long STEAMID_BASE = 76561197960265728L;

    private static final class Depot {
        final int id;
        final String name, oslist, language;
        final boolean oldManifestForm;
        final byte[] key = new byte[32];
        long gid;
        long sizeOnDisk, download;
        byte[] manifestZip;
        final Map<Long, Long> requestCodes = new ConcurrentHashMap<>();

        Depot(int id, String name, String oslist, String language, boolean oldManifestForm) {
            this.id = id; this.name = name; this.oslist = oslist; this.language = language;
            this.oldManifestForm = oldManifestForm;
        }
    }

    private static final class Qr {
        long clientId;
        String url;
        final byte[] requestId;
        int polls;
        volatile String approvedAccount;

        Qr(long clientId, String url, byte[] requestId) {
            this.clientId = clientId; this.url = url; this.requestId = requestId;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private final Map<Integer, Depot> depots = new LinkedHashMap<>();
    private final Map<String, byte[]> chunks = new ConcurrentHashMap<>();
    private final Map<String, Qr> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> steamIds = new ConcurrentHashMap<>();
    private int formats;

    /** A depot whose key Steam refuses (0 = none). */
    public volatile int refusedDepot;
    /** When set, the content server answers every chunk with 503. */
    public volatile boolean contentDown;
    /** Delay before each chunk is answered. */
    public volatile long chunkDelayMs;
    public final AtomicInteger chunksServed = new AtomicInteger();
    public final AtomicInteger qrSessionsBegun = new AtomicInteger();

    /** Adds a depot made of the files under {@code root}. */
    public SteamStandIn depot(int id, String name, String oslist, String language, File root,
                              boolean oldManifestForm) throws Exception {
        Depot d = new Depot(id, name, oslist, language, oldManifestForm);
        random.nextBytes(d.key);
        d.gid = random.nextLong() & Long.MAX_VALUE;
        ContentManifest.ContentManifestPayload.Builder payload = ContentManifest.ContentManifestPayload.newBuilder();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            paths = walk.filter(p -> !p.equals(root.toPath())).sorted().toList();
        }
        for (Path p : paths) {
            String rel = root.toPath().relativize(p).toString().replace('/', '\\');
            var mapping = ContentManifest.ContentManifestPayload.FileMapping.newBuilder()
                    .setFilename(encryptName(rel, d.key));
            if (Files.isSymbolicLink(p)) {
                mapping.setFlags(512).setLinktarget(Files.readSymbolicLink(p).toString());
            } else if (Files.isDirectory(p)) {
                mapping.setFlags(64);
            } else {
                byte[] data = Files.readAllBytes(p);
                mapping.setSize(data.length).setShaContent(ByteString.copyFrom(sha1(data)));
                for (int off = 0; off < data.length; off += CHUNK) {
                    byte[] plain = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK));
                    byte[] sha = sha1(plain);
                    byte[] wire = chunk(plain, d.key, formats++ % 3);
                    chunks.put(d.id + "/" + HexFormat.of().formatHex(sha), wire);
                    mapping.addChunks(ContentManifest.ContentManifestPayload.FileMapping.ChunkData.newBuilder()
                            .setSha(ByteString.copyFrom(sha)).setCrc(adler32(plain)).setOffset(off)
                            .setCbOriginal(plain.length).setCbCompressed(wire.length));
                    d.download += wire.length;
                }
                d.sizeOnDisk += data.length;
            }
            payload.addMappings(mapping);
        }
        var meta = ContentManifest.ContentManifestMetadata.newBuilder().setDepotId(id).setGidManifest(d.gid)
                .setCreationTime((int) (System.currentTimeMillis() / 1000)).setFilenamesEncrypted(true)
                .setCbDiskOriginal(d.sizeOnDisk).setCbDiskCompressed(d.download).build();
        d.manifestZip = zip("manifest", manifest(payload.build().toByteArray(), meta.toByteArray()));
        depots.put(id, d);
        return this;
    }

    /** The phone scanned {@code url} and confirmed for {@code account}; false if no session shows it. */
    public boolean approve(String url, String account) {
        for (Qr qr : sessions.values()) {
            if (qr.url.equals(url)) {
                qr.approvedAccount = account;
                return true;
            }
        }
        return false;
    }

    /** Steam forgets every refresh token it handed out. */
    public void revokeTokens() {
        tokens.clear();
    }

    // ---- HTTP

    @Override
    public MockResponse serve(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ISteamDirectory/GetCMListForConnect/v1/")) {
            // The directory lists one WebSocket endpoint, this loopback server under the name
            // localhost, where Steam returns a list of many connection managers.
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                    "{\"response\":{\"success\":true,\"serverlist\":[{\"endpoint\":\"localhost:"
                            + Loopback.port() + "\",\"type\":\"websockets\"}]}}");
        }
        if (path.equals("/cmsocket/")) return new MockResponse().withWebSocketUpgrade(new Cm());
        String[] parts = path.split("/");
        if (parts.length < 5 || !parts[1].equals("depot")) return null;
        Depot d = depots.get(Integer.parseInt(parts[2]));
        if (d == null) return new MockResponse().setResponseCode(404);
        if (parts[3].equals("manifest")) {
            Long code = d.requestCodes.get(Long.parseUnsignedLong(parts[4]));
            if (parts.length < 7 || code == null || !parts[6].equals(Long.toUnsignedString(code))) {
                return new MockResponse().setResponseCode(401);
            }
            return new MockResponse().setBody(new Buffer().write(d.manifestZip));
        }
        if (parts[3].equals("chunk")) {
            if (contentDown) return new MockResponse().setResponseCode(503);
            byte[] wire = chunks.get(d.id + "/" + parts[4]);
            if (wire == null) return new MockResponse().setResponseCode(404);
            if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
            chunksServed.incrementAndGet();
            return new MockResponse().setBody(new Buffer().write(wire));
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- connection manager

    private final class Cm extends WebSocketListener {
        private long steamId;

        @Override
        public void onMessage(WebSocket ws, okio.ByteString bytes) {
            try {
                handle(ws, bytes.toByteArray());
            } catch (Exception e) {
                ws.close(1011, e.toString());
            }
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {}

        private void handle(WebSocket ws, byte[] frame) throws Exception {
            ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            int emsg = in.getInt() & 0x7FFFFFFF;
            int headerLength = in.getInt();
            var header = SteammessagesBase.CMsgProtoBufHeader.parseFrom(ByteBuffer.wrap(frame, 8, headerLength));
            byte[] body = java.util.Arrays.copyOfRange(frame, 8 + headerLength, frame.length);
            long job = header.getJobidSource();
            switch (emsg) {
                case 151, 9804 -> service(ws, header.getTargetJobName(), job, body, emsg == 151);
                case 5514 -> logon(ws, body);
                case 8903 -> {
                    var req = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoRequest.parseFrom(body);
                    var resp = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse.newBuilder();
                    for (var app : req.getAppsList()) {
                        var info = SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse.AppInfo.newBuilder()
                                .setAppid(app.getAppid());
                        if (app.getAppid() == APP) {
                            byte[] buffer = appInfo();
                            info.setBuffer(ByteString.copyFrom(buffer)).setSize(buffer.length)
                                    .setSha(ByteString.copyFrom(sha1(buffer))).setChangeNumber(1);
                        } else {
                            info.setMissingToken(true);
                        }
                        resp.addApps(info);
                    }
                    multi(ws, false, frame(8904, reply(job), resp.build().toByteArray()));
                }
                case 5438 -> {
                    var req = SteammessagesClientserver2.CMsgClientGetDepotDecryptionKey.parseFrom(body);
                    Depot d = depots.get(req.getDepotId());
                    var resp = SteammessagesClientserver2.CMsgClientGetDepotDecryptionKeyResponse.newBuilder()
                            .setDepotId(req.getDepotId());
                    // Any logged-on session gets the key of any depot added here except
                    // refusedDepot, whereas Steam gives a depot key only for depots the account
                    // owns.
                    if (d == null || steamId == 0 || req.getDepotId() == refusedDepot) resp.setEresult(15);
                    else resp.setEresult(1).setDepotEncryptionKey(ByteString.copyFrom(d.key));
                    send(ws, frame(5439, reply(job), resp.build().toByteArray()));
                }
                default -> { /* ClientHello, heartbeats: nothing to answer */ }
            }
        }

        private void logon(WebSocket ws, byte[] body) throws Exception {
            var req = SteammessagesClientserverLogin.CMsgClientLogon.parseFrom(body);
            String account = tokens.get(req.getAccessToken());
            var resp = SteammessagesClientserverLogin.CMsgClientLogonResponse.newBuilder();
            var header = SteammessagesBase.CMsgProtoBufHeader.newBuilder();
            if (account == null) {
                resp.setEresult(5);
            } else {
                // Steam IDs are handed out in the order each account first logs on to this object,
                // so the first account gets STEAMID_BASE + 1 and the second STEAMID_BASE + 2,
                // whereas Steam gives every account a fixed ID of its own.
                steamId = steamIds.computeIfAbsent(account, a -> STEAMID_BASE + 1 + steamIds.size());
                // The cell ID is always 0 here, where Steam picks one by the client's location.
                resp.setEresult(1).setHeartbeatSeconds(9).setCellId(0);
                header.setSteamid(steamId).setClientSessionid(random.nextInt() & Integer.MAX_VALUE | 1);
            }
            multi(ws, true, frame(751, header, resp.build().toByteArray()));
        }

        private void service(WebSocket ws, String method, long job, byte[] body, boolean authed) throws Exception {
            var header = reply(job).setEresult(1);
            byte[] out;
            switch (method) {
                case "Authentication.BeginAuthSessionViaQR#1" -> {
                    var req = SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Request.parseFrom(body);
                    if (req.getDeviceFriendlyName().isEmpty()) {
                        send(ws, frame(147, header.setEresult(8), new byte[0]));
                        return;
                    }
                    byte[] requestId = new byte[16];
                    random.nextBytes(requestId);
                    long clientId = random.nextLong() & Long.MAX_VALUE;
                    Qr qr = new Qr(clientId, challenge(clientId), requestId);
                    sessions.put(HexFormat.of().formatHex(requestId), qr);
                    qrSessionsBegun.incrementAndGet();
                    out = SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Response.newBuilder()
                            .setClientId(clientId).setChallengeUrl(qr.url)
                            .setRequestId(ByteString.copyFrom(requestId)).setInterval(0.5f).build().toByteArray();
                }
                case "Authentication.PollAuthSessionStatus#1" -> {
                    var req = SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Request.parseFrom(body);
                    Qr qr = sessions.get(HexFormat.of().formatHex(req.getRequestId().toByteArray()));
                    if (qr == null || qr.clientId != req.getClientId()) {
                        send(ws, frame(147, header.setEresult(9), new byte[0]));
                        return;
                    }
                    var resp = SteammessagesAuthSteamclient.CAuthentication_PollAuthSessionStatus_Response.newBuilder();
                    String account = qr.approvedAccount;
                    if (account != null) {
                        // Both tokens are random hex strings, where Steam issues signed JWTs; only
                        // the refresh token is put in tokens, so logon accepts it and rejects the
                        // access token made below.
                        String token = HexFormat.of().formatHex(randomBytes(24));
                        tokens.put(token, account);
                        sessions.values().remove(qr);
                        resp.setRefreshToken(token).setAccessToken(HexFormat.of().formatHex(randomBytes(16)))
                                .setAccountName(account);
                    } else if (++qr.polls % 3 == 0) {
                        qr.clientId = random.nextLong() & Long.MAX_VALUE;
                        qr.url = challenge(qr.clientId);
                        resp.setNewClientId(qr.clientId).setNewChallengeUrl(qr.url);
                    }
                    out = resp.build().toByteArray();
                }
                case "ContentServerDirectory.GetServersForSteamPipe#1" -> {
                    if (!authed) { send(ws, frame(147, header.setEresult(21), new byte[0])); return; }
                    // A single content server, this loopback host, is listed, where Steam returns
                    // several servers for the client's cell.
                    out = SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response.newBuilder()
                            .addServers(SteammessagesContentsystemSteamclient.CContentServerDirectory_ServerInfo.newBuilder()
                                    .setType("SteamCache").setSourceId(1).setCellId(0).setHost("localhost")
                                    .setVhost("localhost").setHttpsSupport("mandatory"))
                            .build().toByteArray();
                }
                case "ContentServerDirectory.GetManifestRequestCode#1" -> {
                    if (!authed) { send(ws, frame(147, header.setEresult(21), new byte[0])); return; }
                    var req = SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request.parseFrom(body);
                    Depot d = depots.get(req.getDepotId());
                    if (d == null || d.gid != req.getManifestId()) {
                        send(ws, frame(147, header.setEresult(9), new byte[0]));
                        return;
                    }
                    long code = d.requestCodes.computeIfAbsent(d.gid, g -> random.nextLong() & Long.MAX_VALUE);
                    out = SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response.newBuilder()
                            .setManifestRequestCode(code).build().toByteArray();
                }
                // Any other service method gets an error result here, though Steam serves many
                // more.
                default -> {
                    send(ws, frame(147, header.setEresult(2), new byte[0]));
                    return;
                }
            }
            send(ws, frame(147, header, out));
        }
    }

    private static SteammessagesBase.CMsgProtoBufHeader.Builder reply(long job) {
        return SteammessagesBase.CMsgProtoBufHeader.newBuilder().setJobidTarget(job);
    }

    private static String challenge(long clientId) {
        return "https://s.team/q/1/" + Long.toUnsignedString(clientId);
    }

    private static byte[] frame(int emsg, SteammessagesBase.CMsgProtoBufHeader.Builder header, byte[] body) {
        byte[] h = header.build().toByteArray();
        return ByteBuffer.allocate(8 + h.length + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(emsg | 0x80000000).putInt(h.length).put(h).put(body).array();
    }

    private static void send(WebSocket ws, byte[] frame) {
        ws.send(okio.ByteString.of(frame));
    }

    /** Sends frames batched in a Multi, gzip-compressed when {@code gzip}. */
    private static void multi(WebSocket ws, boolean gzip, byte[]... frames) throws Exception {
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            batch.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(f.length).array());
            batch.write(f);
        }
        byte[] plain = batch.toByteArray();
        var multi = SteammessagesBase.CMsgMulti.newBuilder();
        if (gzip) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(z)) { out.write(plain); }
            multi.setSizeUnzipped(plain.length).setMessageBody(ByteString.copyFrom(z.toByteArray()));
        } else {
            multi.setMessageBody(ByteString.copyFrom(plain));
        }
        send(ws, frame(1, SteammessagesBase.CMsgProtoBufHeader.newBuilder(), multi.build().toByteArray()));
    }

    // ---- product info and content

    private byte[] appInfo() {
        // The product info holds only the name, the depots and a public branch with build ID 1,
        // where Steam's carries far more keys.
        StringBuilder kv = new StringBuilder("\"appinfo\"\n{\n\t\"appid\"\t\"" + APP + "\"\n")
                .append("\t\"common\" { \"name\" \"The Elder Scrolls V: Skyrim\" }\n\t\"depots\"\n\t{\n");
        for (Depot d : depots.values()) {
            kv.append("\t\t\"").append(d.id).append("\"\n\t\t{\n\t\t\t\"name\"\t\"").append(d.name).append("\"\n")
                    .append("\t\t\t\"config\" { \"oslist\" \"").append(d.oslist)
                    .append("\" \"language\" \"").append(d.language).append("\" }\n");
            String gid = Long.toUnsignedString(d.gid);
            if (d.oldManifestForm) {
                kv.append("\t\t\t\"manifests\" { \"public\" \"").append(gid).append("\" }\n");
            } else {
                kv.append("\t\t\t\"manifests\" { \"public\" { \"gid\" \"").append(gid).append("\" \"size\" \"")
                        .append(d.sizeOnDisk).append("\" \"download\" \"").append(d.download).append("\" } }\n");
            }
            kv.append("\t\t}\n");
        }
        kv.append("\t\t\"branches\" { \"public\" { \"buildid\" \"1\" } }\n\t}\n}\n");
        byte[] text = kv.toString().getBytes(StandardCharsets.UTF_8);
        return java.util.Arrays.copyOf(text, text.length + 1);
    }

    /** The binary manifest: payload, metadata, an empty signature, end. */
    public static byte[] manifest(byte[] payload, byte[] metadata) {
        ByteBuffer out = ByteBuffer.allocate(payload.length + metadata.length + 28).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x71F617D0).putInt(payload.length).put(payload);
        out.putInt(0x1F4812BE).putInt(metadata.length).put(metadata);
        out.putInt(0x1B81B817).putInt(0);
        out.putInt(0x32C415AB);
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    /** A chunk as the content server sends it: compressed in {@code format} (0 VZa, 1 VSZa, 2 PKZip), then encrypted. */
    public static byte[] chunk(byte[] plain, byte[] key, int format) throws Exception {
        return encrypt(compress(plain, format), key);
    }

    private static byte[] compress(byte[] plain, int format) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (format) {
            case 0 -> {
                LZMA2Options options = new LZMA2Options();
                options.setDictSize(1 << 16);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                int props;
                try (LZMAOutputStream lzma = new LZMAOutputStream(raw, options, false)) {
                    lzma.write(plain);
                    props = lzma.getProps();
                }
                out.write("VZa".getBytes(StandardCharsets.US_ASCII));
                out.write(le((int) (System.currentTimeMillis() / 1000)));
                out.write(props);
                out.write(le(options.getDictSize()));
                out.write(raw.toByteArray());
                out.write(le((int) crc.getValue()));
                out.write(le(plain.length));
                out.write("zv".getBytes(StandardCharsets.US_ASCII));
            }
            case 1 -> {
                ZstdCompressor zstd = new ZstdCompressor();
                byte[] buf = new byte[zstd.maxCompressedLength(plain.length)];
                int n = zstd.compress(plain, 0, plain.length, buf, 0, buf.length);
                out.write("VSZa".getBytes(StandardCharsets.US_ASCII));
                out.write(le((int) crc.getValue()));
                out.write(buf, 0, n);
                out.write(le((int) crc.getValue()));
                out.write(le(plain.length));
                out.write(le(0));
                out.write("zsv".getBytes(StandardCharsets.US_ASCII));
            }
            default -> {
                return zip("chunk", plain);
            }
        }
        return out.toByteArray();
    }

    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** AES-256: the IV encrypted with ECB, then the data in CBC with PKCS#7 padding under it. */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        byte[] iv = randomBytes(16);
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, k);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ecb.doFinal(iv));
        out.write(cbc.doFinal(data));
        return out.toByteArray();
    }

    public static String encryptName(String name, byte[] key) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(name.getBytes(StandardCharsets.UTF_8), key));
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    public static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** Adler-32 with both sums starting at 0, as Steam computes a chunk's checksum. */
    public static int adler32(byte[] data) {
        long a = 0, b = 0;
        for (byte x : data) {
            a = (a + (x & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (int) (b << 16 | a);
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }
}
