/*
 * Keeps short-lived rooms on one signalling service over HTTP with JSON bodies, reached only
 * through call, which dispatches on the command's operation. A create or join talks to the
 * service, stores the room, role, bearer token and expiry in entries, and returns a random
 * signalId handle; send, poll and close must then present that handle. Every HTTP exchange goes
 * through request, which registers its connection in pending so that close can disconnect it. The
 * closed flag, once set by close, stops new requests and aborts reads already in progress.
 */
package black.mouse.home.flash;

import black.mouse.home.Peers;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SignalClient implements AutoCloseable {
  static final String ORIGIN = "https://signal.example";
  /**
   * Body limits for request: 160 KiB outgoing and 320 KiB incoming.
   */
  private static final int MAX_REQUEST = 160 * 1024;
  private static final int MAX_RESPONSE = 320 * 1024;
  /**
   * Thirty minutes; expiry accepts an expiresAt up to this plus one more minute ahead of the local
   * clock.
   */
  private static final long TTL = 30 * 60 * 1000L;

  private final String origin;
  /**
   * Keyed by the handle from remember, holding each room's bearer token.
   */
  private final Map<String, Entry> entries = Collections.synchronizedMap(new HashMap<>());
  private final Set<HttpURLConnection> pending = Collections.synchronizedSet(new HashSet<>());
  private volatile boolean closed;

  SignalClient(String broker, boolean allowTestOrigin) {
    URI url = URI.create(broker);
    Wire.need(ORIGIN.equals(broker) || allowTestOrigin
        && "http".equals(url.getScheme()) && "127.0.0.1".equals(url.getHost())
        && (url.getPath().isEmpty() || url.getPath().equals("/"))
        && url.getQuery() == null && url.getFragment() == null && url.getUserInfo() == null, "Invalid Flash service");
    // A trailing slash is dropped so that paths such as "/v1/rooms" join without a double slash.
    origin = broker.endsWith("/") ? broker.substring(0, broker.length() - 1) : broker;
  }

  /** The signal server the Peers setting names; only ORIGIN itself or http://127.0.0.1 pass. */
  SignalClient() {
    this(Peers.INSTANCE.value(ORIGIN), true);
  }

  String origin() {
    return origin;
  }

  /**
   * Passes length as both bounds to Wire.un64, then re-encodes with Wire.b64, so the result is the
   * re-encoded form of the decoded value rather than the caller's raw text.
   */
  private static String encoded(Object value, int length) {
    return Wire.b64(Wire.un64(value, length, length));
  }

  private void live() {
    Wire.need(!closed, "Соединение Флэш закрыто.");
  }

  /**
   * With now = 1,000,000 ms, the value must lie in 1,000,001..2,860,000 (now plus 1,800,000 plus
   * 60,000).
   */
  private static long expiry(Object value) {
    long expires = Wire.integer(value), now = System.currentTimeMillis();
    Wire.need(expires > now && expires <= now + TTL + 60_000, "Приглашение истекло. Создайте новое.");
    return expires;
  }

  /**
   * Rejects unknown handles and sessions whose stored expiry has since passed.
   */
  private Entry entry(Object signalId) {
    String handle = encoded(signalId, 16);
    Entry value = entries.get(handle);
    Wire.need(value != null, "Сессия Флэш недоступна.");
    expiry(value.expires);
    return value;
  }

  private String remember(Map<String, Object> response, String role, String tokenName) {
    // Although create and join already require an empty map, this check caps it at four entries.
    Wire.need(entries.size() < 4, "Закройте предыдущее соединение.");
    Entry value = new Entry();
    value.room = encoded(response.get("roomId"), 16);
    value.role = role;
    value.token = encoded(response.get(tokenName), 32);
    value.expires = expiry(response.get("expiresAt"));
    String handle = FileCrypto.capability();
    entries.put(handle, value);
    return handle;
  }

  private Map<String, Object> request(String method, String path, String bearer, Map<String, Object> body)
      throws Exception {
    live();
    // Caps concurrent exchanges at twelve; the connection is added before try so finally always
    // removes it.
    Wire.need(pending.size() < 12, "Слишком много запросов Флэш.");
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    pending.add(connection);
    try {
      // Redirects are not followed, so a 3xx response fails the status check below instead of
      // carrying the bearer token to another URL.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
      if (body != null) {
        final byte[] data = Wire.bytes(Wire.json(body));
        Wire.need(data.length <= MAX_REQUEST, "Запрос Флэш слишком большой.");
        connection.setDoOutput(true);
        // The body length is known, so it is streamed with a fixed Content-Length.
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(data);
        }
      }
      final int status = connection.getResponseCode();
       Wire.need(status >= 200 && status < 300, "Не удалось связаться с сервисом приглашений. Проверьте сеть или создайте новое приглашение.");
      final String type = connection.getContentType();
      // Lower-casing first means "application/json" and "Application/JSON; Charset=UTF-8" both
      // pass, while any other charset fails.
      Wire.need(type != null && type.toLowerCase(Locale.ROOT)
          .matches("application/json(?:\\s*;\\s*charset=utf-8)?"), "Некорректный ответ сервиса приглашений.");
      // An unknown length reports -1 and passes here; the read loop then enforces the limit.
      Wire.need(connection.getContentLengthLong() <= MAX_RESPONSE, "Ответ сервиса слишком большой.");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        for (int r;(r = input.read(chunk)) != -1;) {
          // Re-checks closed on every chunk, so close during a long read stops it.
          live();
          Wire.need(out.size() + r <= MAX_RESPONSE, "Ответ сервиса слишком большой.");
          out.write(chunk, 0, r);
        }
        return Wire.parse(Wire.utf8(out.toByteArray()), MAX_RESPONSE);
      }
    } finally {
      pending.remove(connection);
      connection.disconnect();
    }
  }

  Map<String, Object> call(Map<String, Object> command) throws Exception {
    live();
    final String operation = Wire.string(command.get("operation"), 12);
    if (operation.equals("create")) {
      Wire.allowed(command, "operation", "broker");
      // broker is optional for create, but if given it must be this client's origin.
      if (command.get("broker") != null) Wire.need(origin.equals(command.get("broker")), "Другой сервис приглашений.");
      Wire.need(entries.isEmpty(), "Закройте прежнее соединение.");
      final Map<String, Object> response = request("POST", "/v1/rooms", null, Wire.obj());
      Wire.keys(response, "v", "roomId", "hostToken", "joinToken", "expiresAt");
      Wire.need(Wire.integer(response.get("v")) == 1, "Версия сервиса не поддерживается.");
      final String token = encoded(response.get("joinToken"), 32);
      // The join token is handed to the peer while the host token stays inside the entry, so the
      // two must differ.
      Wire.need(!token.equals(response.get("hostToken")), "Некорректное приглашение.");
      return Wire.obj("signalId", remember(response, "host", "hostToken"), "broker", origin,
          "roomId", response.get("roomId"), "joinToken", token, "expiresAt", response.get("expiresAt"), "role", "host");
    }
    if (operation.equals("join")) {
      Wire.keys(command, "operation", "broker", "roomId", "joinToken");
      Wire.need(origin.equals(command.get("broker")) && entries.isEmpty(), "Проверьте сервис приглашения и закройте прежнее соединение.");
      final String roomId = encoded(command.get("roomId"), 16);
      final String joinToken = encoded(command.get("joinToken"), 32);
      // The join token is the bearer for this request; the returned peerToken then replaces it in
      // the entry.
      final Map<String, Object> response = request("POST", "/v1/rooms/" + roomId + "/join", joinToken, Wire.obj());
      Wire.keys(response, "v", "roomId", "role", "peerToken", "expiresAt");
      Wire.need(Wire.integer(response.get("v")) == 1 && roomId.equals(response.get("roomId")) && "join".equals(response.get("role"))
          && !joinToken.equals(response.get("peerToken")), "Некорректное приглашение.");
      return Wire.obj("signalId", remember(response, "join", "peerToken"), "broker", origin,
          "roomId", roomId, "expiresAt", response.get("expiresAt"), "role", "join");
    }

    if (operation.equals("close")) {
      Wire.keys(command, "operation", "signalId");
      // The entry is removed before the DELETE, so the handle stops working even when the request
      // fails; an unknown handle still returns closed.
      final String handle = encoded(command.get("signalId"), 16);
      final Entry value = entries.remove(handle);
      if (value != null) {
        try {
          request("DELETE", "/v1/rooms/" + value.room, value.token, null);
        } catch (Exception ignored) {
          // Best effort; a failed delete is ignored.
        }
      }
      return Wire.obj("closed", true);
    }

    // entry validates the handle and expiry; handle below is the raw string, used only to compare
    // identity after the request.
    final Entry value = entry(command.get("signalId"));
    final String handle = (String) command.get("signalId");
    if (operation.equals("send")) {
      Wire.keys(command, "operation", "signalId", "envelope");
      final Map<String, Object> envelope = Wire.object(command.get("envelope"));
      inspect(envelope, value, true);
      final Map<String, Object> response = request("POST", "/v1/rooms/" + value.room + "/messages",
          value.token, Wire.obj("envelope", envelope));
      Wire.keys(response, "v", "cursor");
      // entries.get(handle) == value confirms the session was neither closed nor replaced while
      // the request was in flight.
      Wire.need(Wire.integer(response.get("v")) == 1 && Wire.integer(response.get("cursor")) >= 1
          && entries.get(handle) == value, "Некорректный ответ сервиса.");
      // Pins this attemptId; inspect then refuses envelopes, sent or received, that carry another.
      value.attempt = (String) envelope.get("attemptId");
      return response;
    }

    if (operation.equals("poll")) {
      Wire.allowed(command, "operation", "signalId", "after");
      // Without after, polling starts from cursor 0.
      long after = command.containsKey("after") ? Wire.integer(command.get("after")) : 0;
      final Map<String, Object> response = request("GET",
          "/v1/rooms/" + value.room + "/messages?after=" + after, value.token, null);
      Wire.keys(response, "v", "messages", "cursor", "peerJoined", "expiresAt");
      final List<Object> messages = Wire.array(response.get("messages"));
      final long cursor = Wire.integer(response.get("cursor"));
      // The echoed expiresAt must equal the one stored at create or join.
      Wire.need(Wire.integer(response.get("v")) == 1 && messages.size() <= 128 && cursor >= after
          && response.get("peerJoined") instanceof Boolean
          && expiry(response.get("expiresAt")) == value.expires, "Некорректный ответ сервиса.");
      // Each message cursor must rise strictly and stay within cursor: with after 5 and cursor 7,
      // messages at 6 and 7 pass and leave after at 7.
      for (Object item : messages) {
        Map<String, Object> entryValue = Wire.object(item);
        Wire.keys(entryValue, "cursor", "envelope");
        long next = Wire.integer(entryValue.get("cursor"));
        Wire.need(next > after && next <= cursor, "Нарушен порядок приглашения.");
        inspect(Wire.object(entryValue.get("envelope")), value, false);
        after = next;
      }
      // after must end exactly at cursor, so an empty list with a cursor above the requested after
      // fails.
      Wire.need(after == cursor && entries.get(handle) == value, "Сессия изменилась.");
      return response;
    }

    throw new IllegalArgumentException("Неизвестная операция Флэш.");
  }

  /**
   * local is true for outgoing envelopes, which must carry this side's role; received ones must
   * carry the other side's role.
   */
  private static void inspect(Map<String, Object> envelope, Entry value, boolean local) {
    Wire.keys(envelope, "v", "roomId", "attemptId", "fromRole", "seq", "iv", "ciphertext");
    Wire.need(Wire.integer(envelope.get("v")) == 1 && value.room.equals(encoded(envelope.get("roomId"), 16)),
        "Некорректный конверт приглашения.");
    final String role = Wire.string(envelope.get("fromRole"), 4);
    Wire.need((role.equals("host") || role.equals("join"))
        && (local ? role.equals(value.role) : !role.equals(value.role)), "Неверная сторона приглашения.");
    final String attempt = encoded(envelope.get("attemptId"), 16);
    Wire.need(value.attempt == null || value.attempt.equals(attempt), "Изменилась попытка подключения.");
    long seq = Wire.integer(envelope.get("seq"));
    // seq must fit an unsigned 32-bit range starting at 1.
    Wire.need(seq > 0 && seq <= 0xffffffffL, "Неверная последовательность.");
    encoded(envelope.get("iv"), 12);
    // The iv must decode to exactly 12 and the ciphertext to between 16 and 65552; only the
    // lengths are checked.
    Wire.un64(envelope.get("ciphertext"), 16, 65552);
  }

  String hostRoom() {
    // Iterating a synchronizedMap's view requires holding the map's lock.
    synchronized (entries) {
      for (Entry value : entries.values()) {
        if ("host".equals(value.role)) return value.room;
      }
    }
    return null;
  }

  @Override
  public void close() {
    // Setting closed first makes in-flight read loops stop at their next chunk; pending is copied
    // because request's finally removes from it concurrently.
    closed = true;
    for (HttpURLConnection connection : new ArrayList<>(pending)) connection.disconnect();
    pending.clear();
    entries.clear();
  }

  private static final class Entry {
    /**
     * attempt stays null until the first successful send.
     */
    String room, role, token, attempt;
    long expires;
  }
}
