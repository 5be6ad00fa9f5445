package com.tj.skyrim.steam;

import io.airlift.compress.zstd.ZstdDecompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.tukaani.xz.LZMAInputStream;

/** Decrypts and decompresses depot content chunks and checks their Adler32. */
final class ChunkDecoder {

    private ChunkDecoder() {}

    static byte[] decode(DepotManifest.Chunk c, byte[] encrypted, byte[] depotKey) throws Exception {
        if (encrypted.length < 32 || (encrypted.length - 16) % 16 != 0) {
            throw new SteamException("bad encrypted chunk length " + encrypted.length);
        }
        // the first block is AES-ECB-encrypted IV; the rest is AES-CBC with PKCS7 padding
        SecretKeySpec key = new SecretKeySpec(depotKey, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, key);
        byte[] iv = ecb.doFinal(encrypted, 0, 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] plain = cbc.doFinal(encrypted, 16, encrypted.length - 16);

        byte[] out;
        if (startsWith(plain, "VSZa")) out = vzstd(plain, c.uncompressedLength);
        else if (startsWith(plain, "VZa")) out = vzip(plain, c.uncompressedLength);
        else if (startsWith(plain, "PK\u0003\u0004")) out = pkzip(plain);
        else throw new SteamException("unknown chunk compression "
                + String.format("%02x%02x%02x%02x", plain[0], plain[1], plain[2], plain[3]));

        if (out.length != c.uncompressedLength) {
            throw new SteamException("chunk decompressed to " + out.length + " bytes, expected " + c.uncompressedLength);
        }
        int have = adler32(out);
        if (have != c.crc) {
            throw new SteamException(String.format("chunk Adler32 mismatch (got %08x, expected %08x)", have, c.crc));
        }
        return out;
    }

    /* VZip: 12-byte header (LZMA properties at 7, dictionary size at 8..11), raw LZMA data, 10-byte footer */
    private static byte[] vzip(byte[] data, int uncompressedLength) throws IOException {
        if (data.length < 22 || data[2] != 'a') throw new IOException("bad VZip header");
        int props = data[7] & 0xFF;
        int dict = (data[8] & 0xFF) | (data[9] & 0xFF) << 8 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 24;
        int compLen = data.length - 12 - 10; // strip trailing 10-byte footer
        try (LZMAInputStream in = new LZMAInputStream(
                new ByteArrayInputStream(data, 12, compLen), uncompressedLength, (byte) props, dict)) {
            return readAll(in, uncompressedLength);
        }
    }

    /* VZstd: 8-byte header, Zstandard data, 15-byte footer holding the uncompressed size at length - 11 */
    private static byte[] vzstd(byte[] data, int uncompressedLength) throws Exception {
        if (data.length < 23) throw new IOException("bad VZstd header");
        int declared = (data[data.length - 11] & 0xFF)
                | (data[data.length - 10] & 0xFF) << 8
                | (data[data.length - 9] & 0xFF) << 16
                | (data[data.length - 8] & 0xFF) << 24;
        if (declared > 0 && declared != uncompressedLength) {
            throw new IOException("VZstd footer declares " + declared + " bytes, expected " + uncompressedLength);
        }
        byte[] out = new byte[uncompressedLength];

        int written = new ZstdDecompressor().decompress(
                data, 8, data.length - 8 - 15, out, 0, out.length);
        if (written != out.length) throw new IOException("Zstd wrote " + written + " of " + out.length);
        return out;
    }

    /** Returns the contents of the first non-directory entry of a ZIP chunk. */
    private static byte[] pkzip(byte[] data) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                return readAll(zin, 0);
            }
        }
        throw new IOException("empty PKzip chunk");
    }

    private static byte[] readAll(InputStream in, int sizeHint) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, sizeHint));
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Adler32 with both sums starting at zero. */
    static int adler32(byte[] data) {
        int a = 0, b = 0;
        for (byte x : data) {
            a = (a + (x & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) return false;
        for (int i = 0; i < magic.length(); i++) if ((data[i] & 0xFF) != magic.charAt(i)) return false;
        return true;
    }
}
