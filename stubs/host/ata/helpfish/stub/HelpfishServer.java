/*
 * Serves support tickets from in-memory maps over HTTP on loopback, with one synchronized handler
 * that dispatches on method and path. A ticket is visible only to the X-User-Id that created it.
 * answer() and getTickets() let tests act as the agent and read what was stored.
 */
package ata.helpfish.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the support-ticket API that ata.helpfish.remote.HelpfishApi calls: a plain HTTP
 * server on loopback that keeps the tickets and messages it is sent, per user (the X-User-Id
 * header), in memory. Times are in seconds, JSON names in snake case. Errors answer
 * {"detail": "..."}. answer() stands in for an agent replying to a ticket.
 *
 * Run alone: java ata.helpfish.stub.HelpfishServer [port] (default 8089, the port of the
 * helpfish_endpoint string).
 */
public class HelpfishServer {

    private static final int TYPE_USER = 1;
    private static final int TYPE_AGENT = 2;
    private static final int STATUS_PENDING_AGENT = 2;
    private static final int STATUS_PENDING_USER = 3;

    private static final Pattern TICKET_PATH = Pattern.compile("/tickets/(\\d+)/(messages|last_read)/");
    private static final Pattern DETAILS_PATH = Pattern.compile("/users/(\\d+)/details/");

    public static class Message {
        public long id;
        public long ticketId;
        public int type;
        public String content;
        public long timestamp;
    }

    public static class Ticket {
        public long id;
        public int status;
        public long lastRead;
        public List<Message> messages = new ArrayList<>();
        transient String userId;
        transient long updated;
    }

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, JsonObject> userDetails = new HashMap<>();
    private final HttpServer server;
    private long nextTicketId = 1;
    private long nextMessageId = 1;

    /**
     * Listens on 127.0.0.1 at the given port, or at a free one for 0.
     */
    public HelpfishServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL to give Helpfish.init.
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An agent's reply: the ticket waits for the user again.
     */
    public synchronized void answer(long ticketId, String content) {
        Ticket ticket = tickets.get(ticketId);
        addMessage(ticket, TYPE_AGENT, content);
        ticket.status = STATUS_PENDING_USER;
    }

    public synchronized List<Ticket> getTickets() {
        return new ArrayList<>(tickets.values());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String userId = exchange.getRequestHeaders().getFirst("X-User-Id");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        Matcher ticketMatcher = TICKET_PATH.matcher(path);
        Matcher detailsMatcher = DETAILS_PATH.matcher(path);

        if (userId == null) {
            error(exchange, 401, "Authentication credentials were not provided.");
        } else if (method.equals("PUT") && detailsMatcher.matches()) {
            userDetails.put(detailsMatcher.group(1), gson.fromJson(body, JsonObject.class));
            send(exchange, 204, null);
        } else if (method.equals("POST") && path.equals("/tickets/")) {
            String message = form.get("message");
            if (message == null || message.trim().isEmpty()) {
                error(exchange, 400, "The message may not be blank.");
                return;
            }
            Ticket ticket = new Ticket();
            ticket.id = nextTicketId++;
            ticket.status = STATUS_PENDING_AGENT;
            ticket.userId = userId;
            tickets.put(ticket.id, ticket);
            addMessage(ticket, TYPE_USER, message);
            send(exchange, 201, gson.toJson(ticket));
        } else if (method.equals("GET") && path.equals("/tickets/")) {
            String since = parseForm(exchange.getRequestURI().getRawQuery()).get("since");
            JsonObject result = new JsonObject();
            result.addProperty("timestamp", now());
            List<Ticket> changed = new ArrayList<>();
            for (Ticket ticket : tickets.values()) {
                if (ticket.userId.equals(userId) && ticket.updated >= (since != null ? Long.parseLong(since) : 0)) {
                    changed.add(ticket);
                }
            }
            result.add("results", gson.toJsonTree(changed));
            send(exchange, 200, gson.toJson(result));
        } else if (ticketMatcher.matches()) {
            Ticket ticket = tickets.get(Long.parseLong(ticketMatcher.group(1)));
            if (ticket == null || !ticket.userId.equals(userId)) {
                error(exchange, 404, "Not found.");
            } else if (method.equals("POST") && ticketMatcher.group(2).equals("messages")) {
                Message message = addMessage(ticket, TYPE_USER, form.get("content"));
                ticket.status = STATUS_PENDING_AGENT;
                send(exchange, 201, gson.toJson(message));
            } else if (method.equals("PUT") && ticketMatcher.group(2).equals("last_read")) {
                ticket.lastRead = Math.max(ticket.lastRead, Long.parseLong(form.get("timestamp")));
                ticket.updated = now();
                send(exchange, 204, null);
            } else {
                error(exchange, 405, "Method not allowed.");
            }
        } else {
            error(exchange, 404, "Not found.");
        }
    }

    private Message addMessage(Ticket ticket, int type, String content) {
        Message message = new Message();
        message.id = nextMessageId++;
        message.ticketId = ticket.id;
        message.type = type;
        message.content = content;
        message.timestamp = now();
        ticket.messages.add(message);
        ticket.updated = message.timestamp;
        return message;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private void error(HttpExchange exchange, int code, String detail) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("detail", detail);
        send(exchange, code, gson.toJson(error));
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HelpfishServer server = new HelpfishServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Helpfish stand-in at " + server.getEndpoint());
    }
}
