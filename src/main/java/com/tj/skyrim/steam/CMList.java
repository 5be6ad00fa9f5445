/*
 * Asks Steam's directory service over HTTP for connection-manager servers and turns the WebSocket
 * entries into wss URLs. One static fetch runs the request, accepts the JSON wrapped in "response"
 * or bare, and requires a true "success" flag. It collects endpoints from "serverlist" (objects
 * typed "websockets" or bare strings) and then from "serverlist_websockets". It throws
 * SteamException on an HTTP failure, a false or missing flag, or an empty result.
 */
package com.tj.skyrim.steam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Steam's current CM endpoints, from the ISteamDirectory discovery API. */
final class CMList {
  private static final String URL =
      "https://api.steampowered.com/ISteamDirectory/GetCMListForConnect/v1/"
          + "?cellid=0&maxcount=20";
  /**
   * Only the static fetch is used; no instances are made.
   */
  private CMList() {}

  /** Returns WebSocket URLs in the order Steam lists them; throws if there are none. */
  static List<String> fetch(OkHttpClient http) throws IOException, SteamException {
    Request request = new Request.Builder()
        .url(URL)
        .header("User-Agent", "SkyrimAndroidborn/0.2")
        .build();

    // Try-with-resources closes the response on every path, including the throws below.
    try (Response response = http.newCall(request).execute()) {
      if (!response.isSuccessful() || response.body() == null) {
        throw new SteamException("CM list HTTP " + response.code());
      }

      // A malformed body or a non-object root throws from Gson rather than as SteamException.
      JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
      // Both {"response": {...}} and a bare object are accepted.
      JsonObject root = body.has("response") && body.get("response").isJsonObject()
          ? body.getAsJsonObject("response") : body;

      // A missing "success" field counts as failure.
      boolean success = root.has("success") && root.get("success").getAsBoolean();
      if (!success) {
        throw new SteamException("Steam returned no CM list");
      }

      List<String> urls = new ArrayList<>();

      JsonArray serverList = root.has("serverlist")
          ? root.getAsJsonArray("serverlist") : null;
      if (serverList != null) {
        for (JsonElement element : serverList) {
          if (element.isJsonObject()) {
            JsonObject server = element.getAsJsonObject();
            // Entries with no type become "" and are skipped.
            String type = server.has("type") ? server.get("type").getAsString() : "";
            if ("websockets".equals(type) && server.has("endpoint")) {
              urls.add("wss://" + server.get("endpoint").getAsString() + "/cmsocket/");
            }
          } else if (element.isJsonPrimitive()) {
            // A bare endpoint string.
            urls.add("wss://" + element.getAsString() + "/cmsocket/");
          }
        }
      }

      // This second list is appended after the first without removing duplicates, so the listing
      // order is kept.
      JsonArray websockets = root.has("serverlist_websockets")
          ? root.getAsJsonArray("serverlist_websockets") : null;
      if (websockets != null) {
        for (JsonElement endpoint : websockets) {
          urls.add("wss://" + endpoint.getAsString() + "/cmsocket/");
        }
      }

      if (urls.isEmpty()) {
        throw new SteamException("Steam returned no WebSocket CM servers");
      }
      return urls;
    }
  }
}
