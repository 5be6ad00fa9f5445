/*
 * Looks up the project's latest published release and decides whether it is newer than the
 * installed version name. It also picks a downloadable .apk and an expected SHA-256 for it. check
 * reads the installed version on the calling thread, runs fetch on a daemon worker and posts the
 * outcome to the main looper. The callback therefore runs on the main thread and gets null for any
 * failure. fetch parses the release JSON, keeps only assets on GitHub hosts, and calls sumsDigest
 * when the chosen asset carries no digest of its own.
 */
package com.tj.skyrim.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks GitHub releases/latest for a newer release. Runs on a background thread
 * and reports back on the main thread via the callback. Uses a single short
 * request with no retries. On any error it stays silent and reports "no update".
 */
public final class UpdateChecker {
    /** Fetches the JSON off the main thread, then delivers the parsed result there. */
    public interface Callback {
        /** {@code release} is null when there is no update or anything failed. */
        void onResult(Release release);
    }

    public static final String RELEASE_API =
            "https://api.github.com/repos/example-dev/skyrim_androidborn/releases/latest";
    private static final String USER_AGENT = "Skyrim-Androidborn";

    private UpdateChecker() {
    }

    /**
     * Returns at once. The version name and the main-thread Handler are created before the worker
     * starts, so only the network and parsing work runs off the calling thread.
     */
    public static void check(Context context, boolean ignoreThrottle, Callback callback) {
        String currentVersion = versionName(context);
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            Release release = null;
            try {
                release = fetch(currentVersion, ignoreThrottle);
            } catch (Throwable ignored) {
                release = null;
            }
            Release result = release;
            main.post(() -> callback.onResult(result));
        }, "update-check");
        // A daemon thread never keeps the runtime alive on its own. The timeouts in fetch bound
        // how long it can block.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns null on a non-200 status, a draft or prerelease, or a tag that is not newer. Other
     * failures throw and become null in check. The returned Release can still have an empty apkUrl
     * or sha256.
     */
    private static Release fetch(String currentVersion, boolean ignoreThrottle) throws Exception {
        URL url = new URL(RELEASE_API);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Both values are milliseconds, so connecting and each read wait at most six seconds.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            // Ask for a plain body; a gzip body is still unpacked below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != 200) return null;

            InputStream in = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            JSONObject json = new JSONObject(read(in));
            // optBoolean gives false for a missing key, so only releases explicitly flagged as
            // draft or prerelease are dropped.
            if (json.optBoolean("draft") || json.optBoolean("prerelease")) return null;

            String tag = stripV(json.optString("tag_name", ""));
            // With ignoreThrottle set, the version comparison is skipped and any non-draft release
            // is returned. Otherwise an empty or non-numeric tag yields no parts and never counts
            // as newer.
            if (!ignoreThrottle && !isNewer(tag, currentVersion)) return null;

            // Take the first trusted .apk asset and the SHA256SUMS manifest, if any.
            String apkUrl = "";
            String sha256 = "";
            long size = 0L;
            String sumsUrl = "";
            String apkName = "";
            JSONArray assets = json.optJSONArray("assets");
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    if (asset == null) continue;
                    String name = asset.optString("name", "");
                    String downloadUrl = asset.optString("browser_download_url", "");
                    // A later SHA256SUMS asset overwrites an earlier one, while the
                    // apkUrl.isEmpty() check keeps the first accepted .apk.
                    if (name.equals("SHA256SUMS") && trustedUrl(downloadUrl)) {
                        sumsUrl = downloadUrl;
                    } else if (apkUrl.isEmpty() && name.endsWith(".apk") && trustedUrl(downloadUrl)) {
                        apkUrl = downloadUrl;
                        apkName = name;
                        size = asset.optLong("size", 0L);
                        String digest = asset.optString("digest", "");
                        // Only the text after the sha256: prefix is kept. A digest in any other
                        // form leaves sha256 empty, which sends the lookup to the manifest below.
                        if (digest.startsWith("sha256:")) {
                            sha256 = digest.substring("sha256:".length());
                        }
                    }
                }
            }
            // Without a per-asset digest, fall back to the SHA256SUMS manifest
            // attached to the same release.
            if (sha256.isEmpty() && !sumsUrl.isEmpty() && !apkName.isEmpty()) {
                // This is a second request, and its failure cannot abort this one because
                // sumsDigest catches everything and returns "".
                sha256 = sumsDigest(sumsUrl, apkName);
            }

            return new Release(
                    tag,
                    json.optString("html_url", ""),
                    json.optString("body", "").trim(),
                    apkUrl,
                    size,
                    sha256);
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the SHA-256 for {@code fileName} listed in the manifest at {@code sumsUrl}, or "". */
    private static String sumsDigest(String sumsUrl, String fileName) {
        try {
            URL url = new URL(sumsUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != 200) return "";
                InputStream in = connection.getInputStream();
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                String body = read(in);
                // Each line is read as a digest, whitespace, then a name. The last field is the
                // name, with one leading * removed, so "<hex> *Game.apk" matches Game.apk.
                for (String line : body.split("\n")) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty()) continue;
                    String[] fields = trimmed.split("\\s+");
                    if (fields.length < 2) continue;
                    String name = fields[fields.length - 1].replaceFirst("^\\*", "");
                    if (name.equals(fileName)) {
                        // The first line naming the file decides the result. If its digest is not
                        // exactly 64 hex characters after lowercasing, "" is returned without
                        // checking later lines.
                        String digest = fields[0].toLowerCase();
                        return digest.matches("[0-9a-f]{64}") ? digest : "";
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * "v1.4.2-beta" becomes "1.4.2", and null becomes "".
     */
    static String stripV(String tag) {
        String value = tag == null ? "" : tag.trim();
        if (value.startsWith("v") || value.startsWith("V")) value = value.substring(1);
        int dash = value.indexOf('-');
        return dash >= 0 ? value.substring(0, dash) : value;
    }

    /**
     * Missing components count as 0. "1.10" against "1.9" gives [1,10] and [1,9], and 10 > 9
     * returns true. "1.2" against "1.2.0" is equal at every index and returns false.
     */
    static boolean isNewer(String latest, String current) {
        int[] a = parts(latest);
        int[] b = parts(current);
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int av = i < a.length ? a[i] : 0;
            int bv = i < b.length ? b[i] : 0;
            if (av != bv) return av > bv;
        }
        return false;
    }

    private static int[] parts(String version) {
        // Splitting on runs of non-digits can leave empty strings, such as the first element for
        // "r2.1", so both passes skip them and "r2.1" becomes [2, 1].
        String[] raw = version.split("[^0-9]+");
        int count = 0;
        for (String r : raw) if (!r.isEmpty()) count++;
        int[] out = new int[count];
        int i = 0;
        for (String r : raw) if (!r.isEmpty()) out[i++] = parseInt(r);
        return out;
    }

    /**
     * A digit run beyond Integer.MAX_VALUE counts as 0 rather than failing the comparison.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Only GitHub hosts are trusted for release assets. */
    private static boolean trustedUrl(String url) {
        // Accepts github.com, githubusercontent.com and their subdomains. The leading dot in the
        // suffix checks stops look-alike hosts, and empty or malformed URLs throw and give false.
        try {
            String host = new URL(url).getHost();
            if (host == null) return false;
            return host.equals("github.com")
                    || host.endsWith(".github.com")
                    || host.equals("githubusercontent.com")
                    || host.endsWith(".githubusercontent.com");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing version name becomes "", which isNewer treats as all zeros.
     */
    private static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes as UTF-8 whatever charset the server declares. Try-with-resources closes the
     * underlying stream.
     */
    private static String read(InputStream in) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) out.append(buffer, 0, n);
        }
        return out.toString();
    }

    /**
     * Immutable result for the callback. fetch fills absent values with "" or 0.
     */
    public static final class Release {
        public final String version;   // tag without the leading "v" or suffix
        public final String htmlUrl;   // release page, for the fallback button
        public final String notes;     // release body
        public final String apkUrl;    // direct .apk download; empty if none
        public final long apkSize;     // .apk size in bytes; 0 if unknown
        public final String sha256;    // expected .apk digest in hex; empty if unknown

        Release(String version, String htmlUrl, String notes, String apkUrl, long apkSize, String sha256) {
            this.version = version;
            this.htmlUrl = htmlUrl;
            this.notes = notes;
            this.apkUrl = apkUrl;
            this.apkSize = apkSize;
            this.sha256 = sha256;
        }
    }
}
