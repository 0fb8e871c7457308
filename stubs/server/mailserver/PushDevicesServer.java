// Stand-in for the mail server's push-devices endpoint, which is not here: a small working
// replacement, JDK only, listening on 127.0.0.1 alone. It keeps the registrations in memory.
//   java stubs/server/mailserver/PushDevicesServer.java PORT SESSION_TOKEN...
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushDevicesServer {
    static final String PATH = "/api/mail/messenger/push-devices";

    private final HttpServer server;
    private final Set<String> sessionTokens;
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();

    /** Starts serving on 127.0.0.1:port (0 takes a free port), accepting these bearer tokens. */
    public PushDevicesServer(int port, Collection<String> sessionTokens) throws IOException {
        this.sessionTokens = new HashSet<>(sessionTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PushDevicesServer s = new PushDevicesServer(
            Integer.parseInt(args[0]),
            Arrays.asList(args).subList(1, args.length)
        );
        System.out.println("push-devices at " + s.origin() + PATH);
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registrations held now, by deviceId. */
    public synchronized Map<String, Map<String, Object>> devices() {
        return new LinkedHashMap<>(devices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        synchronized (this) {
            status = answer(exchange);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status + " " + devices);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int answer(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !sessionTokens.contains(auth.substring(7))) {
            return 401;
        }
        if ("DELETE".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            String id = query != null && query.startsWith("deviceId=")
                ? URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8)
                : "";
            return devices.remove(id) != null ? 204 : 404;
        }
        if (!"POST".equals(exchange.getRequestMethod())) return 405;
        Object body;
        try {
            body = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).whole();
        } catch (RuntimeException e) {
            return 400;
        }
        if (!(body instanceof Map)) return 400;
        @SuppressWarnings("unchecked")
        Map<String, Object> device = (Map<String, Object>) body;
        Object boxes = device.get("mailboxes");
        if (
            !(device.get("deviceId") instanceof String) ||
            !(device.get("pushToken") instanceof String) ||
            !(device.get("platform") instanceof String) ||
            !(boxes instanceof List) ||
            ((List<?>) boxes).isEmpty()
        ) {
            return 400;
        }
        devices.put((String) device.get("deviceId"), device);
        return 200;
    }

    /** Just enough JSON for a request body: objects, arrays, strings, numbers, true, false, null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object whole() {
            Object value = value();
            space();
            if (at != text.length()) throw new IllegalArgumentException("text after the value");
            return value;
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (!skip('}')) {
                    do {
                        space();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (skip(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (!skip(']')) {
                    do {
                        list.add(value());
                    } while (skip(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') return string();
            int start = at;
            while (at < text.length() && "+-.0123456789eEtruefalsn".indexOf(text.charAt(at)) >= 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            return out.toString();
        }

        private boolean skip(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) throw new IllegalArgumentException("expected " + c + " at " + at);
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
