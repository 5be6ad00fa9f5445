/*
 * Downloads a Steam app's depots into a folder. It fetches product info, saves it raw as
 * appinfo.bin, and picks the Windows/English depots. A first pass gets each depot's key, manifest
 * request code, CDN hosts and manifest, and totals files and bytes for onPlan. A second pass
 * writes each file chunk by chunk at the chunk offsets. Files whose size and SHA-1 already match
 * are skipped. The volatile cancel flag is checked between depots and between chunks.
 */
package com.tj.skyrim.steam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Downloads an app's Windows depots from Steam into a folder: product info, depot keys,
 * manifests, then every file chunk by chunk. Runs on the caller's thread; {@link #cancel()} may
 * come from another one.
 */
public final class SteamDownloader {

    /**
     * All callbacks run on the thread that called download. The order is onPlan once, then onDepot
     * for each depot with onProgress calls between, then onDone or onError. After a cancel,
     * neither onDone nor onError is called.
     */
    public interface Listener {
        void onPlan(int depots, int files, long bytes);
        void onDepot(String name);
        void onProgress(long done, long total, String path);
        void onDone();
        void onError(Throwable error);
    }

    /**
     * key, hosts and manifest are filled in the first pass and read in the second.
     */
    private static final class Depot {
        final int id;
        final String name;
        final long manifestId;
        byte[] key;
        List<String> hosts;
        DepotManifest manifest;

        Depot(int id, String name, long manifestId) {
            this.id = id;
            this.name = name;
            this.manifestId = manifestId;
        }
    }

    private final SteamClient steam;
    private final CdnClient cdn;
    /**
     * Volatile so a cancel() from another thread is seen by the download loop. Nothing resets it,
     * so a cancelled downloader stays cancelled.
     */
    private volatile boolean cancelled;

    public SteamDownloader(SteamClient steam) {
        this.steam = steam;
        this.cdn = new CdnClient(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build());
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Catches Throwable, so runtime errors also reach onError unless the download was cancelled.
     */
    public void download(int appId, File target, Listener listener) {
        try {
            if (run(appId, target, listener)) listener.onDone();
        } catch (Throwable e) {
            // After a cancel the service has already reported it.
            if (!cancelled) listener.onError(e);
        }
    }

    /** False when cancelled. */
    private boolean run(int appId, File target, Listener listener) throws Exception {
        // The raw product info is written before it is parsed, so appinfo.bin exists even if
        // parsing throws.
        byte[] info = steam.productInfo(appId);
        Files.write(new File(target, "appinfo.bin").toPath(), info);
        Map<String, Object> app = KeyValues.map(KeyValues.parse(info).get("appinfo"));

        List<Depot> depots = depots(KeyValues.map(app.get("depots")));
        if (depots.isEmpty()) throw new SteamException("app " + appId + " has no depot to download");
        int files = 0;
        long bytes = 0;
        for (Depot d : depots) {
            if (cancelled) return false;
            // Each depot costs its own key, request-code and server-list round trips before its
            // manifest can be fetched.
            d.key = steam.depotKey(appId, d.id);
            long code = steam.manifestRequestCode(appId, d.id, d.manifestId);
            d.hosts = CdnClient.hosts(steam.cdnServers(20));
            d.manifest = cdn.fetchManifest(d.hosts, d.id, d.manifestId, code, d.key);
            // Directories and symlinks count toward neither files nor bytes. The total is the sum
            // of regular file sizes.
            for (DepotManifest.FileEntry f : d.manifest.files) {
                if (f.isDirectory() || f.isSymlink()) continue;
                files++;
                bytes += f.size;
            }
        }
        listener.onPlan(depots.size(), files, bytes);

        long done = 0;
        for (Depot d : depots) {
            listener.onDepot(d.name);
            for (DepotManifest.FileEntry f : d.manifest.files) {
                File out = new File(target, f.name);
                // Directories are created from their own entries. Symlinks are skipped entirely,
                // never created.
                if (f.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (f.isSymlink()) continue;
                out.getParentFile().mkdirs();
                // Resume check. A file already on disk with the manifest's length and SHA-1 counts
                // as done at full size, with no download. Any mismatch downloads the whole file
                // again.
                if (out.isFile() && out.length() == f.size && Arrays.equals(sha1(out), f.shaContent)) {
                    done += f.size;
                    listener.onProgress(done, bytes, f.name);
                    continue;
                }
                // Sizing the file first lets each chunk be written at its own offset. A file cut
                // short by a cancel keeps its full length but fails the SHA-1 check on the next
                // run, so it is fetched again.
                try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
                    raf.setLength(f.size);
                    for (DepotManifest.Chunk c : f.chunks) {
                        if (cancelled) return false;
                        byte[] body = cdn.fetchChunk(d.hosts, d.id, c.sha, c.compressedLength);
                        byte[] plain = ChunkDecoder.decode(c, body, d.key);
                        raf.seek(c.offset);
                        raf.write(plain);
                        // Progress counts decoded bytes, the same unit as the file sizes behind
                        // the planned total.
                        done += plain.length;
                        listener.onProgress(done, bytes, f.name);
                    }
                }
            }
        }
        return true;
    }

    /**
     * The numeric entries with a public manifest, for Windows (or any OS) and English (or every
     * language).
     */
    private static List<Depot> depots(Map<String, Object> all) {
        // Entries are kept in the order the parsed map yields them.
        List<Depot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : all.entrySet()) {
            // Only all-digit keys whose value is a map are depots; other entries are skipped.
            if (!e.getKey().matches("\\d+") || !(e.getValue() instanceof Map)) continue;
            Map<String, Object> depot = KeyValues.map(e.getValue());
            Object pub = KeyValues.map(depot.get("manifests")).get("public");
            // The public manifest may be a map holding "gid" or the id itself. A gid of 0 drops
            // the depot.
            long gid = KeyValues.number(pub instanceof Map ? KeyValues.map(pub).get("gid") : pub);
            if (gid == 0) continue;
            Map<String, Object> config = KeyValues.map(depot.get("config"));
            String os = KeyValues.string(config.get("oslist"));
            String language = KeyValues.string(config.get("language"));
            // An empty oslist means any OS. Otherwise "windows" must be one of the comma-separated
            // items, so "windows,macos" is kept and "macos" is dropped.
            if (!os.isEmpty() && !Arrays.asList(os.split(",")).contains("windows")) continue;
            if (!language.isEmpty() && !language.equals("english")) continue;
            String name = KeyValues.string(depot.get("name"));
            // Without a name, key "101" becomes "Depot 101".
            out.add(new Depot(Integer.parseInt(e.getKey()), name.isEmpty() ? "Depot " + e.getKey() : name, gid));
        }
        return out;
    }

    /**
     * Reads the file in 64 KiB blocks, so large game files never load into memory at once.
     */
    private static byte[] sha1(File file) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
        }
        return sha.digest();
    }
}
