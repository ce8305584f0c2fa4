/*
 * Stand-in for nooki's licence server, which can't be had here. It takes the JSON POST that
 * MainActivity.post sends (action, license_key, installation_id, app_version) at /api/license.php
 * and always refuses: it knows no key and never answers valid. Each request it takes is logged on
 * standard output as "<action> <license_key>".
 * Start: java stubs/LicenseServer.java PORT   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {
  private static final String[] FIELDS = {"action", "license_key", "installation_id", "app_version"};

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/license.php", LicenseServer::handle);
    server.start();
    System.out.println("listening on 127.0.0.1:" + args[0]);
  }

  private static void handle(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    String[] values = new String[FIELDS.length];
    boolean wellFormed = "POST".equals(ex.getRequestMethod()) && body.startsWith("{") && body.endsWith("}");
    for (int i = 0; i < FIELDS.length && wellFormed; i++) {
      values[i] = field(body, FIELDS[i]);
      wellFormed = values[i] != null;
    }
    String error;
    int status;
    if (wellFormed) {
      System.out.println(values[0] + " " + values[1]);
      status = 403;
      error = "la clave " + values[1] + " no está registrada";
    } else {
      System.out.println("malformed request");
      status = 400;
      error = "solicitud mal formada";
    }
    byte[] reply = ("{\"valid\":false,\"error\":\"" + error.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, reply.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
  }

  // The string value of a top-level field of the JSON object, unescaped, or null when it is absent.
  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
  }
}
