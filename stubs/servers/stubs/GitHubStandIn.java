/*
 * Stand-in for GitHub's releases API and asset downloads, on the loopback server: releases/latest
 * of the project's repository for a release that the harness defines (tag, notes, draft and
 * prerelease flags, where its assets live and how their digest is published), the APK asset built
 * by aapt from the project's own manifest and resources with the release's version, and a
 * SHA256SUMS asset computed from it.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class GitHubStandIn implements Loopback.Handler {
    /** How the release publishes the APK's SHA-256. */
    public enum Digest { ASSET, SUMS, NONE, WRONG }

    private static final String REPO = "example-dev/skyrim_androidborn";

    public volatile String tag = "v1.2.0";
    public volatile String notes = "## What's new\n- Faster loading";
    public volatile boolean draft, prerelease;
    /** Version and package written into the APK's manifest. */
    public volatile String apkVersion = "1.2.0", apkPackage = "com.tj.skyrim";
    public volatile Digest digest = Digest.ASSET;
    /** Host of the asset links. */
    public volatile String assetHost = "github.com";

    private String builtFor;
    private byte[] apk;

    public String htmlUrl() {
        return "https://github.com/" + REPO + "/releases/tag/" + tag;
    }

    private String apkName() {
        return "Skyrim-Androidborn-" + apkVersion + ".apk";
    }

    /** The APK asset: the project's manifest and resources packaged by aapt with this release's version. */
    public synchronized byte[] apk() throws Exception {
        String key = apkPackage + " " + apkVersion;
        if (key.equals(builtFor)) return apk;
        File out = File.createTempFile("release", ".apk");
        out.deleteOnExit();
        String[] parts = apkVersion.split("\\.");
        int code = 0;
        for (String p : parts) code = code * 100 + Integer.parseInt(p.replaceAll("\\D", "0"));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--replace-version", "--version-name", apkVersion, "--version-code", Integer.toString(code),
                "--rename-manifest-package", apkPackage, "-F", out.getPath())
                .redirectErrorStream(true).start();
        String log = new String(aapt.getInputStream().readAllBytes());
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + log);
        apk = Files.readAllBytes(out.toPath());
        builtFor = key;
        return apk;
    }

    private String sha256() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk()));
    }

    @Override
    public MockResponse serve(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String download = "/" + REPO + "/releases/download/" + tag + "/";
        if (path.equals("/repos/" + REPO + "/releases/latest")) {
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(release().toString());
        }
        if (path.equals(download + apkName())) return new MockResponse().setBody(new Buffer().write(apk()));
        if (path.equals(download + "SHA256SUMS")) {
            return new MockResponse().setBody(sha256() + " *" + apkName() + "\n");
        }
        return null;
    }

    private JsonObject release() throws Exception {
        JsonObject r = new JsonObject();
        r.addProperty("tag_name", tag);
        r.addProperty("name", tag);
        r.addProperty("html_url", htmlUrl());
        r.addProperty("body", notes);
        r.addProperty("draft", draft);
        r.addProperty("prerelease", prerelease);
        String base = "https://" + assetHost + "/" + REPO + "/releases/download/" + tag + "/";
        JsonArray assets = new JsonArray();
        JsonObject a = new JsonObject();
        a.addProperty("name", apkName());
        a.addProperty("size", apk().length);
        a.addProperty("browser_download_url", base + apkName());
        if (digest == Digest.ASSET) a.addProperty("digest", "sha256:" + sha256());
        if (digest == Digest.WRONG) a.addProperty("digest", "sha256:" + "0".repeat(64));
        assets.add(a);
        if (digest == Digest.SUMS) {
            JsonObject sums = new JsonObject();
            sums.addProperty("name", "SHA256SUMS");
            sums.addProperty("browser_download_url", base + "SHA256SUMS");
            assets.add(sums);
        }
        r.add("assets", assets);
        return r;
    }
}
