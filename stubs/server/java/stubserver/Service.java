/*
 * Part of the server replacement (stubs/server) that stands for the servers the code calls: the
 * HTTP/1.1 plumbing its services share. Requests are read leniently (raw '[', ']', '"', '{', '+'
 * in queries, as the clients send them); replies always have a body, never Content-Disposition,
 * and header names exactly as written (the clients look for "Set-Cookie").
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Service {

    /** NaN may come from the clients' data and goes back as it came. */
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /** A reply other than 200, always with a body since the clients read it. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Request {
        String path, query;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        /** Extra reply header lines, "Name: value". */
        final List<String> replyHeaders = new ArrayList<>();
    }

    /** The reply body of a request to path (without its leading '/'), or a Failure. */
    abstract String handle(String path, Request request) throws Exception;

    /** Reads one request from the connection, answers it through service and closes. */
    static void serve(Socket socket, Service... services) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = line(in);
            int first = line.indexOf(' '), last = line.lastIndexOf(" HTTP/");
            String target = line.substring(first + 1, last > first ? last : line.length());
            Request r = new Request();
            int q = target.indexOf('?');
            r.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/", "");
            r.query = q < 0 ? null : target.substring(q + 1);
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.indexOf(':') > 0)
                    r.headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            int code = 200;
            String body;
            try {
                body = services[r.path.startsWith("goflow/") ? 1 : 0].handle(r.path, r);
            } catch (Failure f) {
                code = f.code;
                body = result("ERROR " + f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                body = result("ERROR " + e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
            head.append("Content-Type: application/json; charset=utf-8\r\nContent-Length: ").append(bytes.length)
                    .append("\r\nConnection: close\r\n");
            for (String h : r.replyHeaders)
                head.append(h).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken connection: nothing to answer
        }
    }

    /** One line of the request head, read as ISO-8859-1 bytes without its CRLF. */
    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                s.append((char) c);
        }
        return s.toString();
    }

    static String result(Object value) {
        JsonObject o = new JsonObject();
        o.add("result", value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return GSON.toJson(o);
    }

    /**
     * The query's parameters, read leniently: values are percent-decoded but '+' stays a plus
     * (the clients send it raw), a name without '=' gets "", and spaces around values go.
     */
    static Map<String, String> query(Request r) {
        Map<String, String> params = new HashMap<>();
        if (r.query == null)
            return params;
        for (String pair : r.query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            params.put(decode(name).trim(), eq < 0 ? "" : decode(pair.substring(eq + 1)).trim());
        }
        return params;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c); // the request head is read byte by byte, so c < 256
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String param(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty() || v.equals("null"))
            throw new Failure(400, "missing " + name);
        return v;
    }

    static JsonObject body(Request r) {
        String text = new String(r.body, StandardCharsets.UTF_8);
        JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
        if (!e.isJsonObject())
            throw new Failure(400, "body is not a JSON object");
        return e.getAsJsonObject();
    }

    static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty())
            throw new Failure(400, "missing " + name);
        return e.getAsString();
    }
}
