package com.tj.skyrim.steam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import steam.proto.ContentManifest;
import steam.proto.SteammessagesAuthSteamclient;
import steam.proto.SteammessagesBase;

import stubs.Loopback;
import stubs.SteamStandIn;

/** The rules the Steam jobs rest on: chunks, manifests, KeyValues, framing, CM lists. */
@RunWith(RobolectricTestRunner.class)
public class SteamRulesTest {
    /**
     * A fixed 32-byte key built from a simple formula, so the chunk and manifest tests encrypt and
     * decrypt with the same bytes every run.
     */
    private static final byte[] KEY = new byte[32];
    static { for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 7 + 3); }

    /**
     * n bytes whose values run from 0 to 10 and repeat every 11 bytes.
     */
    private static byte[] plain(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) ((i * 31) % 11);
        return b;
    }

    /**
     * Builds a manifest chunk entry whose SHA-1 matches plain, with the given checksum and
     * declared length.
     */
    private static DepotManifest.Chunk chunk(byte[] plain, int crc, int length) throws Exception {
        return new DepotManifest.Chunk(SteamStandIn.sha1(plain), crc, 0, 0, length);
    }

    @Test
    public void chunkDecoderReadsEachFormatAndRejectsBadChunks() throws Exception {
        byte[] plain = plain(3000);
        DepotManifest.Chunk c = chunk(plain, SteamStandIn.adler32(plain), plain.length);
        for (int format = 0; format < 3; format++) {
            assertArrayEquals("format " + format, plain, ChunkDecoder.decode(c, SteamStandIn.chunk(plain, KEY, format), KEY));
        }
        // The broken cases follow: dropping the last encrypted byte breaks the length, declaring
        // 2999 bytes or a wrong checksum must be caught after decompression, and an unknown
        // four-byte header must be named in the error.
        byte[] wire = SteamStandIn.chunk(plain, KEY, 2);
        assertTrue(assertThrows(SteamException.class, () -> ChunkDecoder.decode(c, Arrays.copyOf(wire, wire.length - 1), KEY))
                .getMessage().contains("bad encrypted chunk length"));
        assertTrue(assertThrows(SteamException.class, () -> ChunkDecoder.decode(chunk(plain, SteamStandIn.adler32(plain), 2999), wire, KEY))
                .getMessage().contains("decompressed to 3000 bytes, expected 2999"));
        assertTrue(assertThrows(SteamException.class, () -> ChunkDecoder.decode(chunk(plain, 12345, plain.length), wire, KEY))
                .getMessage().contains("Adler32 mismatch"));
        // The first four bytes, "XYZW", are 0x58 0x59 0x5A 0x57, which the error prints as
        // 58595a57.
        byte[] raw = SteamStandIn.encrypt("XYZW plain bytes".getBytes(StandardCharsets.US_ASCII), KEY);
        assertTrue(assertThrows(SteamException.class, () -> ChunkDecoder.decode(c, raw, KEY))
                .getMessage().contains("unknown chunk compression 58595a57"));
        // both sums start at 0: "Wikipedia" is 0x11E60398 with the usual start of 1
        assertEquals(0x11DD0397, ChunkDecoder.adler32("Wikipedia".getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] manifest(boolean encrypted) throws Exception {
        var file = ContentManifest.ContentManifestPayload.FileMapping.newBuilder()
                .setFilename(encrypted ? SteamStandIn.encryptName("Data\\Skyrim.esm", KEY) : "Data\\Skyrim.esm")
                .setSize(10).setFlags(0)
                .addChunks(ContentManifest.ContentManifestPayload.FileMapping.ChunkData.newBuilder()
                        .setSha(ByteString.copyFrom(new byte[20])).setCrc(7).setOffset(0).setCbOriginal(10).setCbCompressed(48));
        var dir = ContentManifest.ContentManifestPayload.FileMapping.newBuilder()
                .setFilename("Data").setFlags(64);
        var payload = ContentManifest.ContentManifestPayload.newBuilder().addMappings(dir).addMappings(file).build();
        var meta = ContentManifest.ContentManifestMetadata.newBuilder().setDepotId(72851).setGidManifest(99)
                .setFilenamesEncrypted(encrypted).setCbDiskOriginal(10).build();
        return SteamStandIn.manifest(payload.toByteArray(), meta.toByteArray());
    }

    @Test
    public void depotManifestReadsSectionsAndDecryptsNames() throws Exception {
        // Decryption must also turn the stored backslash into a forward slash, so
        // "Data\\Skyrim.esm" comes back as "Data/Skyrim.esm".
        DepotManifest m = DepotManifest.parse(manifest(true)).withDecryptedNames(KEY);
        assertEquals(72851, m.depotId);
        assertEquals(99, m.manifestId);
        assertEquals("Data", m.files.get(0).name);
        assertTrue(m.files.get(0).isDirectory());
        assertEquals("Data/Skyrim.esm", m.files.get(1).name);
        assertEquals(48, m.files.get(1).chunks.get(0).compressedLength);
        // On a manifest whose names were never encrypted, withDecryptedNames still leaves them
        // readable.
        assertEquals("Data/Skyrim.esm", DepotManifest.parse(manifest(false)).withDecryptedNames(KEY).files.get(1).name);
        // "Data" is no encrypted name (too short once decoded): it stays as it is
        assertEquals("Data", m.files.get(0).name);

        byte[] good = manifest(true);
        byte[] overlong = good.clone();
        // Writing the whole file length into the little-endian int at offset 4 makes the first
        // section claim more bytes than follow it.
        ByteBuffer.wrap(overlong).order(ByteOrder.LITTLE_ENDIAN).putInt(4, good.length);
        assertTrue(assertThrows(SteamException.class, () -> DepotManifest.parse(overlong)).getMessage().contains("bad manifest section length"));
        // Six bytes cannot hold a section header and its length.
        byte[] truncated = Arrays.copyOf(good, 6);
        assertTrue(assertThrows(SteamException.class, () -> DepotManifest.parse(truncated)).getMessage().contains("truncated"));
        byte[] unknown = good.clone();
        // Flipping the lowest bit of the first byte makes the leading section unknown.
        unknown[0] ^= 1;
        assertThrows(SteamException.class, () -> DepotManifest.parse(unknown));
        // A lone four-byte value parses to no payload section, which must be refused.
        byte[] onlyEnd = {(byte) 0xAB, 0x15, (byte) 0xC4, 0x32};
        assertTrue(assertThrows(SteamException.class, () -> DepotManifest.parse(onlyEnd)).getMessage().contains("no payload"));
    }

    @Test
    public void keyValuesReadsTextAndBinaryAndRefusesBrokenInput() throws Exception {
        // The text covers a line comment, a block comment, an escaped quote, a non-ASCII letter, a
        // [$WIN32] condition, a #base line, nested blocks, an unquoted value and a trailing NUL.
        String text = "\"appinfo\" // comment\n{\n  /* block */ \"name\" \"Sky\\\"r\u00edm\" [$WIN32]\n"
                + "  #base other.vdf\n  \"depots\" { \"1\" { \"gid\" \"18446744073709551615\" } }\n  \"bare\" value\n}\n\0";
        Map<String, Object> root = KeyValues.map(KeyValues.parse(text.getBytes(StandardCharsets.UTF_8)).get("appinfo"));
        assertEquals("Sky\"r\u00edm", root.get("name"));
        assertEquals("value", root.get("bare"));
        // The gid 18446744073709551615 is 2^64 − 1; read into a signed long it wraps to −1.
        assertEquals(-1L, KeyValues.number(KeyValues.map(KeyValues.map(root.get("depots")).get("1")).get("gid")));

        // Each binary entry is a type byte, a NUL-terminated key, then a value: 0 opens a nested
        // map, 1 is a string, 2 a little-endian int, 3 a float and 7 a 64-bit number. Each 8
        // closes a map, here "app" and then the root.
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put("app\0".getBytes()).put((byte) 1).put("s\0".getBytes()).put("text\0".getBytes())
                .put((byte) 2).put("i\0".getBytes()).putInt(-5).put((byte) 3).put("f\0".getBytes()).putFloat(1.5f)
                .put((byte) 7).put("u\0".getBytes()).putLong(1L << 40).put((byte) 8).put((byte) 8);
        Map<String, Object> app = KeyValues.map(KeyValues.parse(Arrays.copyOf(b.array(), b.position())).get("app"));
        assertEquals(Map.of("s", "text", "i", -5, "f", 1.5f, "u", 1L << 40), app);
        // Type 5 is refused, a key without its NUL terminator is reported missing, and in text
        // form a bare token with no value inside braces fails.
        byte[] badType = {0x05, 'k', 0};
        assertTrue(assertThrows(SteamException.class, () -> KeyValues.parse(badType)).getMessage().contains("unsupported type 5"));
        byte[] noKey = {0x01, 'k', 'e', 'y'};
        assertTrue(assertThrows(SteamException.class, () -> KeyValues.parse(noKey)).getMessage().contains("missing key"));
        assertThrows(SteamException.class, () -> KeyValues.parse("\"a\" { x }".getBytes()));
    }

    @Test
    public void packetFramingRoundTripsAndRefusesBadFrames() throws Exception {
        var header = SteammessagesBase.CMsgProtoBufHeader.newBuilder().setJobidSource(5).setTargetJobName("X#1").build();
        Packet p = Packet.decode(new Packet(151, header, new byte[] {1, 2, 3}).encode());
        assertEquals(151, p.emsg);
        assertEquals("X#1", p.header.getTargetJobName());
        // Fields never set come back as −1 for the target job id and 2 for the result.
        assertEquals(-1L, p.header.getJobidTarget());
        assertEquals(2, p.header.getEresult());
        assertArrayEquals(new byte[] {1, 2, 3}, p.body);
        // Fewer than 8 bytes cannot hold the emsg and header length words.
        assertTrue(assertThrows(SteamException.class, () -> Packet.decode(new byte[7])).getMessage().contains("short"));
        // An emsg without the high bit is refused as non-protobuf. With the bit set, a header
        // length of 1 has no bytes left to read in the 8-byte input.
        byte[] plainEmsg = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(751).putInt(0).array();
        assertTrue(assertThrows(SteamException.class, () -> Packet.decode(plainEmsg)).getMessage().contains("non-protobuf"));
        byte[] longHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(751 | 0x80000000).putInt(1).array();
        assertTrue(assertThrows(SteamException.class, () -> Packet.decode(longHeader)).getMessage().contains("bad CM header length"));
    }

    /**
     * An OkHttp client whose interceptor answers every request with the given status and JSON,
     * without any network.
     */
    private static OkHttpClient answering(int code, String json) {
        return new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(code).message("x")
                .body(ResponseBody.create(json, MediaType.get("application/json"))).build()).build();
    }

    @Test
    public void cmListTakesBothFormsAndRefusesEmptyOrFailedAnswers() throws Exception {
        assertEquals(List.of("wss://a:443/cmsocket/", "wss://c:27020/cmsocket/", "wss://d:1/cmsocket/"),
                CMList.fetch(answering(200, "{\"response\":{\"success\":true,\"serverlist\":["
                        + "{\"endpoint\":\"a:443\",\"type\":\"websockets\"},{\"endpoint\":\"b:27017\",\"type\":\"netfilter\"},"
                        + "\"c:27020\"],\"serverlist_websockets\":[\"d:1\"]}}")));
        // A false success flag, an empty list and a non-200 status each fail with their own
        // reason.
        assertTrue(assertThrows(SteamException.class, () -> CMList.fetch(answering(200,
                "{\"response\":{\"success\":false,\"serverlist\":[\"a:1\"]}}"))).getMessage().contains("no CM list"));
        assertTrue(assertThrows(SteamException.class, () -> CMList.fetch(answering(200,
                "{\"response\":{\"success\":true,\"serverlist\":[]}}"))).getMessage().contains("no WebSocket CM servers"));
        assertTrue(assertThrows(SteamException.class, () -> CMList.fetch(answering(503, "{}")))
                .getMessage().contains("CM list HTTP 503"));
    }

    /** A connection manager that answers the QR call inside a Multi, after a frame that cannot be read. */
    private static final class BatchingCm extends WebSocketListener implements Loopback.Handler {
        /**
         * Decides whether the batch inside the Multi is gzip-compressed.
         */
        final boolean gzip;

        BatchingCm(boolean gzip) { this.gzip = gzip; }

        /**
         * Directory requests get a list that points back at this loopback port, and /cmsocket/
         * upgrades to a WebSocket answered by onMessage.
         */
        @Override
        public MockResponse serve(okhttp3.mockwebserver.RecordedRequest r) {
            String path = r.getRequestUrl().encodedPath();
            if (path.startsWith("/ISteamDirectory/")) {
                return new MockResponse().setBody("{\"response\":{\"success\":true,\"serverlist\":[{\"endpoint\":\"localhost:"
                        + Loopback.port() + "\",\"type\":\"websockets\"}]}}");
            }
            return path.equals("/cmsocket/") ? new MockResponse().withWebSocketUpgrade(this) : null;
        }

        @Override
        public void onMessage(WebSocket ws, okio.ByteString bytes) {
            try {
                Packet call = Packet.decode(bytes.toByteArray());
                // Only packets of type 9804 get an answer; all other frames from the client are
                // ignored.
                if (call.emsg != 9804) return;
                // The reply targets the call's source job id so the client can match it to the
                // call, and it carries result 1 and the QR challenge URL.
                byte[] reply = new Packet(147, SteammessagesBase.CMsgProtoBufHeader.newBuilder()
                        .setJobidTarget(call.header.getJobidSource()).setEresult(1).build(),
                        SteammessagesAuthSteamclient.CAuthentication_BeginAuthSessionViaQR_Response.newBuilder()
                                .setChallengeUrl("https://s.team/q/1/77").setClientId(77).build().toByteArray()).encode();
                ByteArrayOutputStream batch = new ByteArrayOutputStream();
                // Each frame in the batch is a 4-byte little-endian length followed by its bytes.
                // The first frame has only three bytes, too short to decode, so the client must
                // skip it and still read the reply.
                for (byte[] f : new byte[][] {{9, 9, 9}, reply}) {
                    batch.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(f.length).array());
                    batch.write(f);
                }
                var multi = SteammessagesBase.CMsgMulti.newBuilder();
                // The gzip form also records the unzipped size of the batch.
                if (gzip) {
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(z)) { out.write(batch.toByteArray()); }
                    multi.setSizeUnzipped(batch.size()).setMessageBody(ByteString.copyFrom(z.toByteArray()));
                } else {
                    multi.setMessageBody(ByteString.copyFrom(batch.toByteArray()));
                }
                // The batch travels as the body of a type 1 packet with an empty header.
                ws.send(okio.ByteString.of(new Packet(1, SteammessagesBase.CMsgProtoBufHeader.getDefaultInstance(),
                        multi.build().toByteArray()).encode()));
            } catch (Exception e) {
                // Any error closes the socket with code 1011 and the error text.
                ws.close(1011, e.toString());
            }
        }
    }

    @Test
    public void steamClientUnpacksPlainAndGzipMultiSkippingUnreadableFrames() throws Exception {
        for (boolean gzip : new boolean[] {false, true}) {
            BatchingCm cm = new BatchingCm(gzip);
            Loopback.serve(cm);
            try (SteamClient client = new SteamClient("test")) {
                client.connect();
                assertEquals("https://s.team/q/1/77", client.beginQrAuth("dev").challengeUrl());
            } finally {
                Loopback.stop(cm);
            }
        }
    }
}
