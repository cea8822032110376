/*
 * Stand-in for the push relay and the designer, which can't be had here. A plain HTTP server on
 * 127.0.0.1 that speaks the companion's pull protocol for one channel, and a designer side: from
 * main(), each Scheme form typed goes out as new blocks, signed with the pairing code; lines that
 * start with ':' are commands (see HELP). What the companion posts back is printed.
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushRelay {
  static final String HELP = "Scheme forms are evaluated on the companion. Commands:\n"
      + "  :put FILE [NAME]      put a file into the companion's package folder\n"
      + "  :update FILE          put an update package and ask to install it\n"
      + "  :notice               the update notice\n"
      + "  :extensions CLASS...  load extension classes from the jars that were put\n"
      + "  :push SCREEN VALUE    SCREEN-PUSH: the start value of the next screen\n"
      + "  :pop SCREEN VALUE     SCREEN-POP: SCREEN closed with VALUE\n"
      + "  :quit                 end the session (the companion is told 408)";

  /** One message waiting for the companion's pull: headers and body. */
  private static class Message {
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] body = new byte[0];
  }

  private final String code;
  private final HttpServer server;
  private final List<Message> messages = new ArrayList<Message>();
  private volatile boolean ended;
  private int blockId;
  /** What the companion posted back, one line each. */
  public final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();

  public PushRelay(String code) throws IOException {
    this.code = code;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/push/", this::handle);
    server.start();
  }

  /** The base URL that the companion's companion.relay setting takes. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/push/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    if ("POST".equals(exchange.getRequestMethod()) && "/_data".equals(query)) {
      received(exchange.getRequestBody().readAllBytes());
      reply(exchange, 200, new byte[0]);
    } else if (query != null && query.startsWith("/pull/")) {
      int seq = Integer.parseInt(query.substring(6, query.indexOf('?', 6)));
      Message message = next(seq);
      if (ended) {
        reply(exchange, 408, new byte[0]);
        return;
      }
      exchange.getResponseHeaders().set("X-PUSH-SEQ", String.valueOf(message == null ? seq : seq + 1));
      if (message != null) {
        for (Map.Entry<String, String> header : message.headers.entrySet()) {
          exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
      }
      reply(exchange, 200, message == null ? new byte[0] : message.body);
    } else {
      reply(exchange, 400, new byte[0]);
    }
  }

  /** Waits a while for message seq; null when none came. */
  private synchronized Message next(int seq) {
    long until = System.currentTimeMillis() + 2000;
    while (!ended && messages.size() <= seq && System.currentTimeMillis() < until) {
      try {
        wait(100);
      } catch (InterruptedException e) {
        return null;
      }
    }
    return messages.size() > seq ? messages.get(seq) : null;
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  private void received(byte[] bytes) {
    try {
      Object[] data = (Object[]) read(bytes);
      Object items = read((byte[]) data[2]);
      if ("SCREEN-AUTO".equals(data[0])) {
        for (Object item : (Object[]) items) {
          posted.add(String.valueOf(item));
        }
      } else {
        posted.add(data[0] + " " + data[1] + " " + items);
      }
    } catch (Exception e) {
      posted.add("unreadable post: " + e);
    }
  }

  private synchronized void queue(Message message) {
    messages.add(message);
    notifyAll();
  }

  /** Sends a Scheme form as new blocks; returns its block id. */
  public synchronized int newBlocks(String scheme) throws Exception {
    int id = ++blockId;
    String seq = String.valueOf(id);
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(code.getBytes(), "RAW"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal((scheme + seq + id).getBytes())) {
      hex.append(String.format("%02x", b));
    }
    Message message = new Message();
    message.headers.put("X-PUSH-NEWBLOCKS", "1");
    message.body = gzip(new String[]{hex.toString(), seq, String.valueOf(id), scheme});
    queue(message);
    return id;
  }

  /** Puts a file; with update, the companion installs it as its new version. */
  public void put(String name, byte[] content, boolean update) {
    Message message = new Message();
    message.headers.put("X-PUSH-PUT", name);
    if (update) {
      message.headers.put("X-PUSH-UPDATE", "1");
    }
    message.body = content;
    queue(message);
  }

  public void notice() {
    Message message = new Message();
    message.headers.put("X-PUSH-UPDATE", "1");
    queue(message);
  }

  public void extensions(List<String> classNames) throws IOException {
    Message message = new Message();
    message.headers.put("X-PUSH-EXTENSIONS", "1");
    String json = "[\"" + String.join("\",\"", classNames) + "\"]";
    message.body = gzip("extensions=" + URLEncoder.encode(json, "UTF-8"));
    queue(message);
  }

  /** SCREEN-PUSH or SCREEN-POP with its screen and value. */
  public void screen(String kind, String screen, Serializable value) throws IOException {
    Message message = new Message();
    message.headers.put("X-PUSH-DATA", "SCREEN");
    message.body = gzip(serialize(new Object[]{kind, screen, serialize(value)}));
    queue(message);
  }

  /** Ends the session: the companion's next pull is answered 408. */
  public synchronized void end() {
    ended = true;
    notifyAll();
  }

  private static byte[] serialize(Object item) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(item);
    out.close();
    return bytes.toByteArray();
  }

  private static byte[] gzip(Object item) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(bytes);
    out.write(serialize(item));
    out.close();
    return bytes.toByteArray();
  }

  private static Object read(byte[] bytes) throws Exception {
    return new ObjectInputStream(new java.io.ByteArrayInputStream(bytes)).readObject();
  }

  /** The designer prompt: reads forms and commands from standard input. */
  public void designer() throws Exception {
    new Thread(() -> {
      while (true) {
        try {
          System.out.println("<- " + posted.take());
        } catch (InterruptedException e) {
          return;
        }
      }
    }).start();
    System.out.println("Relay " + url() + " channel " + code + "\n" + HELP);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] words = line.trim().split("\\s+", 3);
      try {
        switch (words[0]) {
          case "":
            break;
          case ":put":
            put(words.length > 2 ? words[2] : Paths.get(words[1]).getFileName().toString(),
                Files.readAllBytes(Paths.get(words[1])), false);
            break;
          case ":update":
            put(Paths.get(words[1]).getFileName().toString(),
                Files.readAllBytes(Paths.get(words[1])), true);
            break;
          case ":notice":
            notice();
            break;
          case ":extensions":
            extensions(List.of(line.trim().substring(11).trim().split("\\s+")));
            break;
          case ":push":
          case ":pop":
            screen(words[0].equals(":push") ? "SCREEN-PUSH" : "SCREEN-POP", words[1],
                words.length > 2 ? words[2] : "");
            break;
          case ":quit":
            end();
            return;
          default:
            System.out.println("block " + newBlocks(line));
        }
      } catch (Exception e) {
        System.out.println("? " + e);
      }
    }
  }
}
