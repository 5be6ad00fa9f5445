package com.tj.skyrim.steam;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import steam.proto.SteammessagesContentsystemSteamclient;

/** Fetches manifests and chunks from Steam's content CDN. */
final class CdnClient {
  private static final String USER_AGENT = "SkyrimAndroidborn/0.2";

  private final OkHttpClient http;

  CdnClient(OkHttpClient http) {
    this.http = http;
  }

  /** Picks up to eight distinct HTTPS content servers, in the order given. */
  static List<String> hosts(
      List<SteammessagesContentsystemSteamclient.CContentServerDirectory_ServerInfo> servers)
      throws SteamException {
    List<String> hosts = new ArrayList<>();
    // The server order is kept, and the first eight distinct hosts win.
    for (var server : servers) {
      // Skip proxies and hosts without HTTPS: requests always use https.
      if (server.getUseAsProxy()) {
        continue;
      }
      if (server.getVhost().isEmpty() || "none".equalsIgnoreCase(server.getHttpsSupport())) {
        continue;
      }
      if (!hosts.contains(server.getVhost())) {
        hosts.add(server.getVhost());
      }
      // The cap is checked after adding, so exactly eight hosts are returned at most.
      if (hosts.size() >= 8) {
        break;
      }
    }
    if (hosts.isEmpty()) {
      throw new SteamException("Steam returned no usable content server");
    }
    return hosts;
  }

  /** Download and parse one depot's manifest, decrypting its file names. */
  DepotManifest fetchManifest(List<String> hosts, int depotId, long manifestId,
      long requestCode, byte[] depotKey) throws Exception {
    // Java longs are signed, so ids print as unsigned. A manifest id of -1 prints as
    // 18446744073709551615.
    StringBuilder path = new StringBuilder()
        .append("depot/").append(depotId)
        .append("/manifest/").append(Long.toUnsignedString(manifestId))
        .append("/5");
    // A request code of zero adds no segment. Depot 10 with manifest 7 gives
    // depot/10/manifest/7/5.
    if (requestCode != 0L) {
      path.append('/').append(Long.toUnsignedString(requestCode));
    }
    byte[] zip = get(hosts, path.toString());
    return DepotManifest.parseZip(zip).withDecryptedNames(depotKey);
  }

  /** Download one chunk as stored (encrypted, compressed), checked against its stored length
   *  when one is given; ChunkDecoder turns it into the file's bytes. */
  byte[] fetchChunk(List<String> hosts, int depotId, byte[] sha, int compressedLength)
      throws Exception {
    byte[] stored = get(hosts, "depot/" + depotId + "/chunk/" + hex(sha));
    // A length of zero or less skips the size check.
    if (compressedLength > 0 && stored.length != compressedLength) {
      throw new SteamException("chunk " + hex(sha) + " is " + stored.length
          + " bytes, expected " + compressedLength);
    }
    return stored;
  }

  /** Tries each host in turn and returns the first successful body. */
  private byte[] get(List<String> hosts, String path) throws Exception {
    // Hosts are tried in order. A non-success status or a thrown error moves on to the next host.
    // With no hosts, the error has no cause.
    Exception last = null;
    for (String host : hosts) {
      Request request = new Request.Builder()
          .url("https://" + host + "/" + path)
          .header("User-Agent", USER_AGENT)
          .build();
      try (Response response = http.newCall(request).execute()) {
        if (!response.isSuccessful() || response.body() == null) {
          last = new SteamException("CDN " + host + " HTTP " + response.code());
          continue;
        }
        return response.body().bytes();
      } catch (Exception exception) {
        last = exception;
      }
    }
    throw new SteamException("all content servers failed for " + path, last);
  }

  /**
   * Lowercase, two digits per byte. The masks handle negative bytes, so byte -85 becomes "ab".
   */
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      out.append(Character.forDigit((b >> 4) & 0xf, 16));
      out.append(Character.forDigit(b & 0xf, 16));
    }
    return out.toString();
  }
}
