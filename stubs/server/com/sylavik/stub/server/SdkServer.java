// Stand-in for the game SDK's backend: an in-memory HTTP server on loopback, for tests and local
// runs; not the real service. Run: java stubs/server/com/sylavik/stub/server/SdkServer.java [port] gameId signKey
package com.sylavik.stub.server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkServer {
  public volatile int conversation, inAppSwitchFlag, inAppSwitchQuickMode;
  public volatile String disabledChannels = "", defaultPrice = "4.99";
  public volatile Integer nextVerifyCode; // the next verify answers this code, once
  public final Map<String, String> prices = new ConcurrentHashMap<>(); // productId -> amount
  public final List<String[]> events = new CopyOnWriteArrayList<>(); // {event, params}
  public final List<String> consumed = new CopyOnWriteArrayList<>(), verified = new CopyOnWriteArrayList<>();
  // Billing check: purchases that a test's own call marks paid (a Play purchase's SDK order id,
  // or a ONE store "v7_<token>"); each verifies once, nothing else is paid.
  public final Set<String> paid = ConcurrentHashMap.newKeySet();
  private final String gameId, signKey;
  private final Map<String, Session> sessions = new HashMap<>(); // by token
  private final Map<String, Player> guests = new HashMap<>(), emails = new HashMap<>(), platforms = new HashMap<>(); // by deviceId, email, "type:account"
  private int seq;
  private HttpServer http;

  class Player { String openId = "" + (100000 + ++seq), email = "", password = "", nickname = ""; int avatarId; }
  record Session(Player p, int loginType) {}
  static class Fail extends RuntimeException { final int code; Fail(int c, String m) { super(m); code = c; } }

  public SdkServer(String gameId, String signKey) { this.gameId = gameId; this.signKey = signKey; }

  public int start(int port) {
    try {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (IOException e) { throw new UncheckedIOException(e); }
    http.createContext("/", this::handle);
    http.start();
    return http.getAddress().getPort();
  }

  public void stop() { if (http != null) http.stop(0); }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int code = 0;
    String msg = "", data = "{}", path = ex.getRequestURI().getPath();
    try {
      data = answer(path, new String(ex.getRequestBody().readAllBytes(), UTF_8));
    } catch (Fail e) { code = e.code; msg = e.getMessage(); }
    catch (RuntimeException e) { code = 10000; msg = "param error"; }
    byte[] out = ("{\"code\":" + code + ",\"msg\":" + q(msg) + ",\"data\":" + data + "}").getBytes(UTF_8);
    ex.sendResponseHeaders(200, out.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(out); }
  }

  private String answer(String path, String body) {
    // verify bodies: raw except inapp_data_signature; signed into "signature"
    boolean v = path.startsWith("/order/verify/"), gp = path.endsWith("/gp");
    Map<String, String> f = new HashMap<>();
    for (String kv : body.split("&")) {
      String[] a = kv.split("=", 2);
      String k = URLDecoder.decode(a[0], UTF_8), val = a.length > 1 ? a[1] : "";
      if (!k.isEmpty()) f.put(k, v && !k.equals("inapp_data_signature") ? val : URLDecoder.decode(val, UTF_8));
    }
    Map<String, String> signed = new HashMap<>(f);
    String got = signed.remove(v ? "signature" : "sign");
    if (v) signed.remove("transactionId");
    if (!sign(signed, signKey).equals(got)) throw new Fail(10001, "sign error");
    if (!gameId.equals(f.get("gameId"))) throw new Fail(10003, "gameId error");
    String token = f.get("token");
    Player p;
    switch (path) {
      case "/sdk/init": return obj("conversation", conversation, "disabledChannels", disabledChannels);
      case "/user/guest": return login(guests.computeIfAbsent(need(f, "deviceId"), x -> new Player()), 1);
      case "/user/email":
        p = emails.get(f.get("email"));
        if (p == null || !p.password.equals(f.get("password"))) throw new Fail(20002, "wrong email or password");
        return login(p, 3);
      case "/user/token": return result(session(f), token);
      case "/user/platform":
        return login(platforms.computeIfAbsent(platformKey(f), x -> new Player()), Integer.parseInt(f.get("type")));
      case "/user/bind":
        Session s = session(f);
        if ("3".equals(f.get("type"))) {
          String e = need(f, "email"), pw = need(f, "password");
          if (emails.containsKey(e) || !s.p.email.isEmpty()) throw new Fail(20006, "email already bound");
          s.p.email = e;
          s.p.password = pw;
          emails.put(e, s.p);
        } else if (platforms.putIfAbsent(platformKey(f), s.p) != null) throw new Fail(20007, "account already bound");
        return result(s, token);
      case "/user/password":
        p = session(f).p;
        if (p.email.isEmpty() || !p.password.equals(f.get("oldPassword"))) throw new Fail(20002, "wrong email or password");
        p.password = need(f, "newPassword");
        return "{}";
      case "/user/info":
        p = session(f).p;
        String n = f.getOrDefault("nickname", ""), a = f.getOrDefault("avatar", "");
        if (!n.isEmpty()) p.nickname = n;
        if (!a.isEmpty()) p.avatarId = Integer.parseInt(a);
        return obj("nickname", p.nickname, "avatarId", p.avatarId);
      case "/user/delete":
        Player gone = session(f).p;
        sessions.values().removeIf(x -> x.p == gone);
        for (Map<String, Player> m : List.of(guests, emails, platforms)) m.values().removeIf(x -> x == gone);
        return "{}";
      case "/order/create":
        session(f);
        String amount = prices.getOrDefault(need(f, "productId"), defaultPrice), id = "UJ" + ++seq;
        return obj("orderId", id, "amount", amount);
      case "/order/consume": session(f); consumed.add(need(f, "orderId")); return "{}";
      case "/order/verify/gp": case "/order/verify/os":
        session(f);
        Integer c = nextVerifyCode;
        nextVerifyCode = null;
        if (c != null) throw new Fail(c, "set by test");
        String o = f.get(gp ? "orderId" : "transactionId");
        if (verified.contains(o)) throw new Fail(30017, "order already verified");
        if (!paid.contains(o)) throw new Fail(30016, "order not found");
        verified.add(o);
        return "{}";
      case "/event": events.add(new String[]{need(f, "event"), f.getOrDefault("params", "")}); return "{}";
    }
    throw new Fail(10000, "unknown path");
  }

  String login(Player p, int loginType) {
    String token = UUID.randomUUID().toString().replace("-", "");
    Session s;
    sessions.put(token, s = new Session(p, loginType));
    return result(s, token);
  }

  String result(Session s, String token) {
    Player p = s.p;
    return obj("openId", p.openId, "token", token, "loginType", s.loginType,
        "userType", p.email.isEmpty() && !platforms.containsValue(p) ? 1 : 2, "email", p.email,
        "nickname", p.nickname, "avatarId", p.avatarId, "inAppSwitchFlag", inAppSwitchFlag, "inAppSwitchQuickMode", inAppSwitchQuickMode);
  }

  Session session(Map<String, String> f) {
    Session s = sessions.get(f.get("token"));
    if (s == null || !s.p.openId.equals(f.get("openId"))) throw new Fail(10002, "token invalid");
    return s;
  }

  static String platformKey(Map<String, String> f) {
    String t = need(f, "type");
    if (!t.matches("[245]")) throw new Fail(10000, "bad type");
    need(f, "platformToken");
    return t + ":" + need(f, "account");
  }

  static String need(Map<String, String> f, String k) {
    String v = f.get(k);
    if (v == null || v.isEmpty()) throw new Fail(10000, "missing " + k);
    return v;
  }

  // The SDK's SignUtils rule: params sorted by key as k=v joined by &, then the key; MD5 hex.
  static String sign(Map<String, String> params, String key) {
    StringJoiner j = new StringJoiner("&");
    new TreeMap<>(params).forEach((k, v) -> j.add(k + "=" + v));
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((j + key).getBytes(UTF_8))));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  static String obj(Object... kv) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (int i = 0; i < kv.length; i += 2)
      j.add(q((String) kv[i]) + ":" + (kv[i + 1] instanceof Number ? kv[i + 1] : q("" + kv[i + 1])));
    return j.toString();
  }

  static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
    return b.append('"').toString();
  }

  public static void main(String[] args) {
    int o = args.length > 2 ? 1 : 0;
    int port = new SdkServer(args[o], args[o + 1]).start(o > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("http://127.0.0.1:" + port);
  }
}
