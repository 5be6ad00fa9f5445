package com.tj.skyrim.steam;

/** A failure reported by Steam or met while talking to it. */
public class SteamException extends Exception {
    public SteamException(String message) {
        super(message);
    }

    public SteamException(String message, Throwable cause) {
        super(message, cause);
    }

    /** {@code result} is Steam's EResult code, shown in the message. */
    public SteamException(String message, int result) {
        super(message + " (EResult " + result + ")");
    }
}
