/*
 * Holds one pending QR login between polls. The request id and poll interval are fixed at
 * creation. The client id and challenge URL are volatile, so the polling thread can replace them
 * while another thread reads the latest to redraw the QR code.
 */
package com.tj.skyrim.steam;

/** A pending QR login. Polled for confirmation; rotates its challenge as it polls. */
public final class QrSession {
        private volatile String challengeUrl;
        private volatile long clientId;
        private final byte[] requestId;
        private final double intervalSeconds;

        QrSession(long clientId, String challengeUrl, byte[] requestId, double intervalSeconds) {
            this.clientId = clientId;
            this.challengeUrl = challengeUrl;
            this.requestId = requestId;
            // A zero or negative interval from the server falls back to two seconds.
            this.intervalSeconds = intervalSeconds > 0 ? intervalSeconds : 2.0;
        }

        public String challengeUrl() { return challengeUrl; }
        public long clientId() { return clientId; }
        byte[] requestId() { return requestId; }
        public double intervalSeconds() { return intervalSeconds; }

        void update(long newClientId, String newChallengeUrl) {
            // A zero id or a null or empty URL means no rotation on this poll, so the previous
            // value is kept.
            if (newClientId != 0) clientId = newClientId;
            if (newChallengeUrl != null && !newChallengeUrl.isEmpty()) challengeUrl = newChallengeUrl;
        }
}
