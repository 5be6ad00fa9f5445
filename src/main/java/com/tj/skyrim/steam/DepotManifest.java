/*
 * Reads a depot content manifest, either raw or as the first file inside a ZIP, and turns it into
 * a list of file entries and their chunks. The raw form is a run of sections, each with a
 * little-endian 4-byte tag and 4-byte length. Payload and metadata sections go to protobuf
 * parsers, signature sections are skipped, and the end tag stops the scan. The resulting objects
 * keep their data in final fields. withDecryptedNames returns a new manifest instead of changing
 * this one, and ChunkDecoder.decode later checks chunk data against each Chunk's crc and
 * uncompressedLength.
 */
package com.tj.skyrim.steam;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import steam.proto.ContentManifest;

/**
 * Content manifest of a depot (steam.proto bindings). {@link #parseZip(byte[])} reads the zipped form,
 * {@link #parse(byte[])} the raw binary one. Also decrypts file names of depots with encrypted
 * file names: base64 -&gt; AES-ECB(IV) -&gt; AES-CBC, zero padding.
 */
final class DepotManifest {

    /**
     * Bit masks tested with AND against FileEntry.flags, so one entry may carry several of them.
     */
    static final int FLAG_SYMLINK = 512;
    static final int FLAG_DIRECTORY = 64;
    static final int FLAG_INSTALL_SCRIPT = 256;

    /**
     * depotId, manifestId and both totals come from the metadata section and are 0 when the
     * manifest has none.
     */
    final int depotId;
    final long manifestId;
    /**
     * True only when the metadata says so; the copy made by withDecryptedNames always has it
     * false.
     */
    final boolean filenamesEncrypted;
    final long totalOriginal;
    final long totalCompressed;
    final List<FileEntry> files;

    private DepotManifest(int depotId, long manifestId, boolean filenamesEncrypted,
                          long totalOriginal, long totalCompressed, List<FileEntry> files) {
        this.depotId = depotId;
        this.manifestId = manifestId;
        this.filenamesEncrypted = filenamesEncrypted;
        this.totalOriginal = totalOriginal;
        this.totalCompressed = totalCompressed;
        this.files = files;
    }

    /** Parses a zip whose first non-directory entry is a binary manifest. */
    static DepotManifest parseZip(byte[] zip) throws Exception {
        // Only the first non-directory entry is read and any later entries are ignored; returning
        // from inside the try still closes the stream.
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                return parse(readAll(zin));
            }
        }
        // Reached when the ZIP is empty or holds only directories.
        throw new SteamException("manifest ZIP has no entry");
    }

    private static final int MAGIC_PAYLOAD = 0x71F617D0;
    private static final int MAGIC_METADATA = 0x1F4812BE;
    private static final int MAGIC_SIGNATURE = 0x1B81B817;
    private static final int MAGIC_END = 0x32C415AB;

    /** Parses a binary content manifest stream (container of length-prefixed protobuf sections). */
    static DepotManifest parse(byte[] raw) throws Exception {
        // Little-endian order applies to both the tag and the length of every section.
        ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        ContentManifest.ContentManifestPayload payload = null;
        ContentManifest.ContentManifestMetadata meta = null;

        // The scan ends at the end tag or when fewer than 4 bytes remain, so 1 to 3 trailing bytes
        // are ignored.
        while (in.remaining() >= 4) {
            int magic = in.getInt();
            if (magic == MAGIC_END) break;
            // A tag with no length word after it is an error, not an end of input.
            if (in.remaining() < 4) throw new SteamException("truncated manifest section");
            int length = in.getInt();
            // Keeps start + length inside raw, so both parseSection and the jump below stay in
            // bounds; for example, 10 bytes remaining and length 12 throws.
            if (length < 0 || length > in.remaining()) throw new SteamException("bad manifest section length " + length);
            int start = in.position();
            switch (magic) {
                // If a tag repeats, the later section replaces the earlier one.
                case MAGIC_PAYLOAD -> payload = parseSection(raw, start, length, ContentManifest.ContentManifestPayload.parser());
                case MAGIC_METADATA -> meta = parseSection(raw, start, length, ContentManifest.ContentManifestMetadata.parser());
                case MAGIC_SIGNATURE -> { /* signature section is skipped */ }
                // Any other tag stops the whole parse, even though its length is already known.
                default -> throw new SteamException("unknown manifest magic 0x" + Integer.toHexString(magic));
            }
            // Moves to the next section by the declared length, no matter how many bytes the
            // protobuf parser used.
            in.position(start + length);
        }
        // Metadata is optional, but a manifest without a payload is rejected.
        if (payload == null) throw new SteamException("manifest has no payload");

        boolean encrypted = meta != null && meta.getFilenamesEncrypted();
        List<FileEntry> files = new ArrayList<>();
        for (ContentManifest.ContentManifestPayload.FileMapping fm : payload.getMappingsList()) {
            List<Chunk> chunks = new ArrayList<>(fm.getChunksCount());
            for (ContentManifest.ContentManifestPayload.FileMapping.ChunkData cd : fm.getChunksList()) {
                chunks.add(new Chunk(cd.getSha().toByteArray(), cd.getCrc(), cd.getOffset(),
                        cd.getCbCompressed(), cd.getCbOriginal()));
            }
            // Backslashes become forward slashes; for encrypted names this runs on base64 text,
            // and decryptName applies it again to the plaintext.
            files.add(new FileEntry(fm.getFilename().replace('\\', '/'), fm.getSize(), fm.getFlags(),
                    fm.getShaContent().toByteArray(), fm.getLinktarget(), chunks));
        }
        return new DepotManifest(meta != null ? meta.getDepotId() : 0,
                meta != null ? meta.getGidManifest() : 0,
                encrypted,
                meta != null ? meta.getCbDiskOriginal() : 0,
                meta != null ? meta.getCbDiskCompressed() : 0,
                files);
    }

    private static <T> T parseSection(byte[] raw, int offset, int length,
                                      Parser<T> parser) throws IOException {
        // The CodedInputStream is limited to offset..offset+length, so the parser cannot read into
        // the next section.
        return parser.parseFrom(CodedInputStream.newInstance(raw, offset, length));
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so this collects only that
     * entry's bytes.
     */
    private static byte[] readAll(ZipInputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Copy with plaintext file names if this manifest is filename-encrypted; names that fail to decrypt stay as they are. */
    DepotManifest withDecryptedNames(byte[] depotKey) {
        // Returns the same instance, not a copy, when names are already plain.
        if (!filenamesEncrypted) return this;
        List<FileEntry> out = new ArrayList<>(files.size());
        for (FileEntry f : files) {
            String name = f.name;
            // Any failure, such as bad base64, bad padding or a wrong key, keeps the encoded name,
            // so the caller gets no exception.
            try { name = decryptName(f.name, depotKey); } catch (Exception ignored) {}
            // The new entry reuses the original's shaContent array and chunk list.
            out.add(new FileEntry(name, f.size, f.flags, f.shaContent, f.linkTarget, f.chunks));
        }
        // Because the flag is false, calling this again on the result returns it unchanged.
        return new DepotManifest(depotId, manifestId, false, totalOriginal, totalCompressed, out);
    }

    private static String decryptName(String encoded, byte[] depotKey) throws Exception {
        // Whitespace is removed first because the basic Base64 decoder rejects any character
        // outside its alphabet.
        byte[] raw = Base64.getDecoder().decode(encoded.replaceAll("\\s+", ""));
        // 32 bytes is the minimum: one 16-byte block holding the encrypted IV and at least one
        // 16-byte CBC block.
        if (raw.length < 32) throw new SteamException("encrypted filename is too short");
        SecretKeySpec key = new SecretKeySpec(depotKey, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, key);
        byte[] iv = ecb.doFinal(raw, 0, 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // The cipher strips PKCS5 padding, and then trailing zero bytes are trimmed as well; for
        // example, plaintext "a.txt" followed by two zero bytes gives len 5.
        byte[] name = cbc.doFinal(raw, 16, raw.length - 16);
        int len = name.length;
        while (len > 0 && name[len - 1] == 0) len--; // strip null padding
        return new String(name, 0, len, StandardCharsets.UTF_8).replace('\\', '/');
    }

    /**
     * One file, directory or link from the payload; chunks keep the order of the payload's chunk
     * list.
     */
    static final class FileEntry {
        final String name;
        final long size;
        final int flags;
        final byte[] shaContent;
        final String linkTarget;
        final List<Chunk> chunks;

        FileEntry(String name, long size, int flags, byte[] shaContent, String linkTarget, List<Chunk> chunks) {
            this.name = name;
            this.size = size;
            this.flags = flags;
            this.shaContent = shaContent;
            this.linkTarget = linkTarget;
            this.chunks = chunks;
        }

        boolean isDirectory() { return (flags & FLAG_DIRECTORY) != 0; }

        boolean isSymlink() { return (flags & FLAG_SYMLINK) != 0; }
    }

    /**
     * One piece of a file's content; ChunkDecoder.decode uses crc and uncompressedLength to check
     * the decoded bytes.
     */
    static final class Chunk {
        final byte[] sha;
        final int crc;
        /**
         * Byte position of this chunk's data within the file, as a long so files larger than 2 GiB
         * fit.
         */
        final long offset;
        final int compressedLength;
        final int uncompressedLength;

        Chunk(byte[] sha, int crc, long offset, int compressedLength, int uncompressedLength) {
            this.sha = sha;
            this.crc = crc;
            this.offset = offset;
            this.compressedLength = compressedLength;
            this.uncompressedLength = uncompressedLength;
        }
    }
}
