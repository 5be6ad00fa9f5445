/*
 * Holds, in final fields, the values reported by a successful log-on. Only code in the same
 * package can construct it, and each accessor returns its stored value unchanged.
 */
package com.tj.skyrim.steam;

/** Result of a successful log-on. */
public final class LogOnResult {

    private final long steamId;
    private final int sessionId;
    private final int heartbeatSeconds;
    private final int cellId;
    private final String accountName;

    LogOnResult(long steamId, int sessionId, int heartbeatSeconds, int cellId, String accountName) {
        this.steamId = steamId;
        this.sessionId = sessionId;
        this.heartbeatSeconds = heartbeatSeconds;
        this.cellId = cellId;
        this.accountName = accountName;
    }

    /** 64-bit SteamID of the logged-on session. */
    public long steamId() { return steamId; }

    public int sessionId() { return sessionId; }

    public int heartbeatSeconds() { return heartbeatSeconds; }

    public int cellId() { return cellId; }

    public String accountName() { return accountName; }
}
