package com.tj.skyrim.launcher;

import com.tj.skyrim.steam.SteamClient;

/**
 * The Steam session the launcher keeps between the login tab and the
 * download. It lives only as long as the launcher process.
 */
public final class SteamSession {
    /**
     * Volatile because sign-in threads publish the client and the main thread reads it.
     */
    private static volatile SteamClient client;

    public static SteamClient get() {
        return client;
    }

    public static void set(SteamClient session) {
        client = session;
    }

    public static boolean isLoggedOn() {
        SteamClient session = client;
        return session != null && session.isLoggedOn();
    }

    public static void close() {
        // Cleared before closing so no caller picks up a client that is being closed.
        SteamClient session = client;
        client = null;
        if (session != null) {
            session.close();
        }
    }

    private SteamSession() {
    }
}
