package com.tj.skyrim.steam;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * One WebSocket to a Steam connection manager.
 *
 * <p>A connection moves raw binary frames in both directions and reports
 * the socket's own lifetime.
 */
final class CMConnection {
  /** Receives everything the socket produces, on OkHttp's thread. */
  interface Listener {
    void onPacket(CMConnection connection, byte[] frame);
    /** {@code cause} is null for a clean close, otherwise what killed the socket. */
    void onClosed(CMConnection connection, Throwable cause);
  }

  private final OkHttpClient http;
  private final Listener listener;
  /**
   * Completed by onOpen, or failed by onFailure. Whichever comes first wins, and later completions
   * do nothing.
   */
  private final CompletableFuture<Void> opened = new CompletableFuture<>();

  private volatile WebSocket socket;
  /**
   * Written on the caller's thread and read on OkHttp's. It keeps onClosed to at most one report,
   * and none after close().
   */
  private volatile boolean closed;

  CMConnection(OkHttpClient http, Listener listener) {
    this.http = http;
    this.listener = listener;
  }

  /** Opens the socket and waits, bounded, for it to come up. */
  void connect(String url) throws Exception {
    Request request = new Request.Builder()
        .url(url)
        .header("User-Agent", "SkyrimAndroidborn/0.2")
        .build();

    // Packets arriving after close() are dropped rather than delivered.
    socket = http.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        opened.complete(null);
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (!closed) {
          listener.onPacket(CMConnection.this, bytes.toByteArray());
        }
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        // CM traffic is always binary.
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable cause, Response response) {
        opened.completeExceptionally(cause);
        if (!closed) {
          closed = true;
          listener.onClosed(CMConnection.this, cause);
        }
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        if (!closed) {
          closed = true;
          listener.onClosed(CMConnection.this, null);
        }
      }
    });

    // Throws TimeoutException after twenty seconds, or ExecutionException carrying the failure
    // cause.
    opened.get(20, TimeUnit.SECONDS);
  }

  /** Queues one frame for the socket. WebSocket.send is safe to call from any thread. */
  void send(byte[] frame) throws SteamException {
    WebSocket current = socket;
    if (current == null || closed) {
      throw new SteamException("not connected to Steam");
    }
    // OkHttp's send returns false instead of throwing when it cannot queue the frame.
    if (!current.send(ByteString.of(frame))) {
      throw new SteamException("Steam send queue is full");
    }
  }

  /** Tears the socket down; the listener is not told about this close. */
  void close() {
    closed = true;
    WebSocket current = socket;
    if (current != null) {
      // 1000 is the WebSocket normal-closure code.
      current.close(1000, "bye");
    }
  }
}
