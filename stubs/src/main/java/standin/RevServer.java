// Stand-in for Rev's REST API v1 (Rev's servers can't be reached here), on the JDK's HTTP server.
// Its transcriptionist is a folder of texts: an order whose client_ref has <client_ref>.txt there is
// complete, and its transcript and captions are built from that text, one monologue a line
// ("Speaker: words."), the words timed evenly over the order's length.
package standin;

import cattura.utils.parsing.JSON;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders and the names of uploaded files live only in this object's lists, and uploaded media
 * bytes are read and then dropped. All of it is gone when the process ends, whereas Rev keeps the
 * media and the orders it has taken.
 */
public class RevServer {
  private static final Pattern TOKEN = Pattern.compile("[.,?!]|[^\\s.,?!]+");
  private static final String PREFIX = "/api/v1/";

  private final HttpServer _server;
  private final String _auth;
  private final File _texts;
  private final List<String> _inputs = new ArrayList<>();
  private final List<Map<String, Object>> _orders = new ArrayList<>();

  public RevServer(int port, String clientKey, String userKey, File texts) throws IOException {
    _auth = "Rev " + clientKey + ":" + userKey;
    _texts = texts;
    _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    _server.createContext(PREFIX, this::handle);
    _server.start();
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  /** The file names of the media uploaded so far. */
  public synchronized List<String> getInputNames() {
    return List.copyOf(_inputs);
  }

  public void stop() {
    _server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("usage: RevServer <port> <client key> <user key> <folder of texts>");
      System.exit(2);
    }
    RevServer server = new RevServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
    System.out.println("Rev stand-in on http://localhost:" + server.getPort() + PREFIX + ", texts in " + new File(args[3]).getAbsolutePath());
    Thread.currentThread().join();
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try {
      String[] path = ex.getRequestURI().getPath().substring(PREFIX.length()).split("/");
      String method = ex.getRequestMethod();
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      byte[] body = ex.getRequestBody().readAllBytes();
      if (!_auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        send(ex, 401, "text/plain", "Unauthorized");
      } else if (method.equals("POST") && path.length == 1 && path[0].equals("inputs")) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String form = type.startsWith("multipart/") ? new String(body, StandardCharsets.ISO_8859_1) : null;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (form != null && !(boundary.find() && form.contains("--" + boundary.group(1))))
          throw new Refusal(400, "the multipart body's parts can't be found without its boundary");
        Matcher name = Pattern.compile("filename=\"?([^\";\\r\\n]+)").matcher(
            form != null ? form : String.valueOf(ex.getRequestHeaders().getFirst("Content-Disposition")));
        if (body.length == 0 || !name.find()) throw new Refusal(400, "no media in the request");
        _inputs.add(name.group(1));
        ex.getResponseHeaders().set("Location", "urn:rev:inputmedia:" + _inputs.size());
        send(ex, 201, null, "");
      } else if (method.equals("POST") && path.length == 1 && path[0].equals("orders")) {
        placeOrder(ex, JSON.MAPPER.readValue(body, Map.class));
      } else if (method.equals("GET") && path.length == 1 && path[0].equals("orders")) {
        listOrders(ex, query);
      } else if (method.equals("GET") && path.length == 2 && path[0].equals("orders")) {
        sendJSON(ex, 200, view(order(path[1])));
      } else if (method.equals("POST") && path.length == 3 && path[0].equals("orders") && path[2].equals("cancel")) {
        Map<String, Object> order = order(path[1]);
        if (isComplete(order) || order.containsKey("cancelled")) throw new Refusal(403, "order " + path[1] + " can no longer be cancelled");
        order.put("cancelled", true);
        send(ex, 204, null, "");
      } else if (method.equals("GET") && path.length >= 2 && path[0].equals("attachments")) {
        attachment(ex, path);
      } else {
        throw new Refusal(404, "no such resource");
      }
    } catch (Refusal refusal) {
      send(ex, refusal._code, "text/plain", refusal.getMessage());
    } catch (Exception e) {
      send(ex, 400, "text/plain", String.valueOf(e));
    } finally {
      ex.close();
    }
  }

  @SuppressWarnings("unchecked")
  private void placeOrder(HttpExchange ex, Map<String, Object> json) throws IOException {
    boolean isCaption = json.containsKey("caption_options");
    Map<String, Object> options = (Map<String, Object>) json.get(isCaption ? "caption_options" : "transcription_options");
    Map<String, Object> input = ((List<Map<String, Object>>) options.get("inputs")).get(0);
    String uri = (String) input.get("uri");
    if (!uri.startsWith("urn:rev:inputmedia:") || Integer.parseInt(uri.substring(19)) > _inputs.size()) throw new Refusal(400, "unknown input " + uri);
    Map<String, Object> order = new LinkedHashMap<>();
    order.put("order_number", "TC" + (_orders.size() + 1));
    order.put("client_ref", json.get("client_ref"));
    order.put("placed_on", Instant.now().toString());
    order.put(isCaption ? "caption" : "transcription", Map.of("total_length_seconds", input.get(isCaption ? "video_length_seconds" : "audio_length_seconds")));
    if (isCaption) order.put("output_file_formats", options.get("output_file_formats"));
    _orders.add(order);
    ex.getResponseHeaders().set("Location", "http://localhost:" + getPort() + PREFIX + "orders/" + order.get("order_number"));
    send(ex, 201, null, "");
  }

  private void listOrders(HttpExchange ex, Map<String, String> query) throws IOException {
    int page = Integer.parseInt(query.getOrDefault("page", "0"));
    int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "25"));
    List<Map<String, Object>> found = new ArrayList<>();
    for (int i = _orders.size() - 1; i >= 0; i--) {
      if (!query.containsKey("clientRef") || query.get("clientRef").equals(_orders.get(i).get("client_ref"))) found.add(view(_orders.get(i)));
    }
    sendJSON(ex, 200, Map.of("total_count", found.size(), "results_per_page", pageSize, "page", page,
        "orders", found.subList(Math.min(found.size(), page * pageSize), Math.min(found.size(), (page + 1) * pageSize))));
  }

  private void attachment(HttpExchange ex, String[] path) throws IOException {
    Map<String, Object> order = order(path[1].substring(0, path[1].lastIndexOf('-')));
    Map<String, Object> meta = attachments(order).stream().filter(a -> a.get("id").equals(path[1])).findFirst()
        .orElseThrow(() -> new Refusal(404, "no attachment " + path[1]));
    // Two path segments give the attachment's metadata, and any longer path serves its content,
    // whatever the third segment says, whereas Rev serves content only at
    // /attachments/{id}/content.
    if (path.length == 2) {
      sendJSON(ex, 200, meta);
    } else if (meta.get("kind").equals("transcript")) {
      send(ex, 200, "application/json+rev-transcript", JSON.MAPPER.writeValueAsString(Map.of("monologues", transcript(order))));
    } else if (String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("x-subrip")) {
      send(ex, 200, "application/x-subrip", subRip(transcript(order)));
    } else {
      // Rev can also render captions in other formats chosen by the Accept header; this server
      // makes SubRip only and answers 406 to any other request.
      throw new Refusal(406, "captions are made as application/x-subrip only");
    }
  }

  private Map<String, Object> order(String number) {
    return _orders.stream().filter(o -> o.get("order_number").equals(number)).findFirst()
        .orElseThrow(() -> new Refusal(404, "no order " + number));
  }

  private File text(Map<String, Object> order) {
    return new File(_texts, order.get("client_ref") + ".txt");
  }

  private boolean isComplete(Map<String, Object> order) {
    return order.get("client_ref") != null && !order.containsKey("cancelled") && text(order).isFile();
  }

  /** The order as Rev shows it: its status, and its attachments once complete. */
  private Map<String, Object> view(Map<String, Object> order) {
    Map<String, Object> view = new LinkedHashMap<>(order);
    view.remove("cancelled");
    view.put("status", order.containsKey("cancelled") ? "Cancelled" : isComplete(order) ? "Complete" : "Transcribing");
    view.put("attachments", attachments(order));
    return view;
  }

  private List<Map<String, Object>> attachments(Map<String, Object> order) {
    if (!isComplete(order)) return List.of();
    boolean isCaption = order.containsKey("caption");
    return List.of(Map.of("id", order.get("order_number") + "-1", "kind", isCaption ? "caption" : "transcript",
        "name", order.get("client_ref") + (isCaption ? ".srt" : ".json")));
  }

  /** Monologues in Rev's form, one a line of the order's text. */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> transcript(Map<String, Object> order) throws IOException {
    List<String[]> lines = new ArrayList<>();
    int numWords = 0;
    for (String line : Files.readAllLines(text(order).toPath())) {
      if (line.isBlank()) continue;
      int colon = line.indexOf(':');
      String[] speakerAndText = colon < 0 ? new String[] {"Speaker 1", line.trim()} : new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()};
      lines.add(speakerAndText);
      numWords += TOKEN.matcher(speakerAndText[1]).results().filter(m -> !isPunct(m.group())).count();
    }
    Map<String, Object> length = (Map<String, Object>) order.getOrDefault("transcription", order.get("caption"));
    double slotMs = ((Number) length.get("total_length_seconds")).doubleValue() * 1000 / Math.max(1, numWords);
    List<Map<String, Object>> monologues = new ArrayList<>();
    int word = 0;
    for (String[] line : lines) {
      List<Map<String, Object>> elements = new ArrayList<>();
      for (Matcher m = TOKEN.matcher(line[1]); m.find(); ) {
        if (!isPunct(m.group()) && !elements.isEmpty()) elements.add(Map.of("type", "punct", "value", " "));
        if (isPunct(m.group())) {
          elements.add(Map.of("type", "punct", "value", m.group()));
        } else {
          elements.add(Map.of("type", "text", "value", m.group(), "timestamp", time(word * slotMs), "end_timestamp", time(++word * slotMs)));
        }
      }
      monologues.add(Map.of("speaker_name", line[0], "elements", elements));
    }
    return monologues;
  }

  /** SubRip captions, one a monologue, with the times of its first and last word. */
  private static String subRip(List<Map<String, Object>> monologues) {
    StringBuilder srt = new StringBuilder();
    int cue = 0;
    for (Map<String, Object> monologue : monologues) {
      @SuppressWarnings("unchecked") List<Map<String, Object>> elements = (List<Map<String, Object>>) monologue.get("elements");
      List<Map<String, Object>> words = elements.stream().filter(e -> e.containsKey("timestamp")).toList();
      if (words.isEmpty()) continue;
      StringBuilder text = new StringBuilder();
      elements.forEach(e -> text.append(e.get("value")));
      srt.append(++cue).append('\n').append(words.get(0).get("timestamp")).append(" --> ")
          .append(words.get(words.size() - 1).get("end_timestamp")).append('\n').append(text).append("\n\n");
    }
    return srt.toString();
  }

  private static boolean isPunct(String token) {
    return token.length() == 1 && ".,?!".contains(token);
  }

  private static String time(double ms) {
    long t = Math.round(ms);
    return String.format("%02d:%02d:%02d,%03d", t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new LinkedHashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static void sendJSON(HttpExchange ex, int code, Object json) throws IOException {
    send(ex, code, "application/json", JSON.MAPPER.writeValueAsString(json));
  }

  private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static final class Refusal extends RuntimeException {
    private final int _code;

    Refusal(int code, String msg) {
      super(msg);
      _code = code;
    }
  }
}
