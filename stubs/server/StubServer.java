// A stand-in for the app's HTTP server (users.php, posts.php, replies.php, tickets.php, messages.php,
// message_send.php). It keeps everything in memory and is meant for runs and tests on this machine.
// Each request is a POST whose body is the form field "data=<JSON>", and the JSON's "what" picks the action.
// Requests are matched on the last part of the path, so any base path works, e.g.
// http://127.0.0.1:8080/mobile/android3/posts.php.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int GYNAECOLOGIST = 2, CUSTOMER = 4;

    static class User { int id, level; String name = "", email, token = "", password = ""; }
    static class Post { int id, sender, type, replies; String text, date; long changed; Set<Integer> likes = new HashSet<>(); }
    static class Reply { int id, post, sender; String text, date; long created; }
    static class Ticket { int id, sender, assigned, unseen; String text = "", date; }
    static class Msg { int id, ticket, sender; String text, date; }

    private final int port;
    private final Set<String> gynaecologists = new HashSet<>();
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final TreeMap<Integer, Post> posts = new TreeMap<>();
    private final TreeMap<Integer, Reply> replies = new TreeMap<>();
    private final TreeMap<Integer, Ticket> tickets = new TreeMap<>();
    private final TreeMap<Integer, Msg> messages = new TreeMap<>();
    private HttpServer http;

    public StubServer(int port, String... gynaecologistEmails) {
        this.port = port;
        for (String e : gynaecologistEmails) gynaecologists.add(e.trim().toLowerCase());
    }

    public StubServer start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new RuntimeException("cannot bind 127.0.0.1:" + port, e);
        }
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public void stop() { if (http != null) http.stop(0); }

    public String url() { return "http://127.0.0.1:" + (http != null ? http.getAddress().getPort() : port); }

    public static void main(String[] args) {
        StubServer s = new StubServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println(s.url());
    }

    private void exchange(HttpExchange ex) throws IOException {
        String answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("data=")) body = body.substring(5);
            body = URLDecoder.decode(body, StandardCharsets.UTF_8); // a form field, read as the real server does
            String path = ex.getRequestURI().getPath();
            answer = handle(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body));
        } catch (Exception e) {
            answer = "null";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized String handle(String file, JSONObject q) throws JSONException {
        String what = q.optString("what");
        switch (file) {
            case "users.php": return users(what, q);
            case "posts.php": return posts(what, q);
            case "replies.php": return replies(what, q);
            case "tickets.php": return tickets(what, q);
            case "messages.php": case "message_send.php": return messages(what, q);
            default: return "null";
        }
    }

    // ---- users.php
    private String users(String what, JSONObject q) throws JSONException {
        switch (what) {
            case "update-user": case "refresh-data": {
                String email = q.optString("email").trim();
                if (email.isEmpty()) return "null";
                User u = byEmail(email);
                if (u == null) { u = new User(); u.id = nextId(users); u.email = email; users.put(u.id, u); }
                if (!q.optString("name").isEmpty()) u.name = q.optString("name");
                if (!q.optString("token").isEmpty()) u.token = q.optString("token");
                if (!q.optString("password").isEmpty()) u.password = q.optString("password");
                u.level = gynaecologists.contains(email.toLowerCase()) ? GYNAECOLOGIST : CUSTOMER;
                return json(u).toString();
            }
            case "login": { // by e-mail and password; an unknown e-mail signs up with that password
                String email = q.optString("login").trim(), password = q.optString("password");
                if (email.isEmpty() || password.isEmpty()) return "null";
                User u = byEmail(email);
                if (u == null) { u = new User(); u.id = nextId(users); u.email = email; u.password = password; users.put(u.id, u); }
                if (!u.password.equals(password)) return "null";
                if (!q.optString("token").isEmpty()) u.token = q.optString("token");
                u.level = gynaecologists.contains(email.toLowerCase()) ? GYNAECOLOGIST : CUSTOMER;
                return json(u).toString();
            }
            case "get-user-minimal": {
                User u = users.get(q.optInt("_id"));
                return u == null ? "null" : json(u).toString();
            }
            default: return "null";
        }
    }

    private User byEmail(String email) {
        return users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    // ---- posts.php
    private String posts(String what, JSONObject q) throws JSONException {
        int me = q.optInt("user_id");
        switch (what) {
            case "create-new": {
                User u = users.get(q.optInt("sender_id"));
                if (u == null) return wrongSender();
                Post p = new Post();
                p.id = nextId(posts); p.sender = u.id; p.type = q.optInt("type"); p.text = q.optString("text");
                p.date = now(); p.changed = System.currentTimeMillis();
                posts.put(p.id, p);
                return created(p.id, p.date);
            }
            case "like": case "unlike": {
                Post p = posts.get(q.optInt("post"));
                int user = q.optInt("user");
                if (p == null || !users.containsKey(user)) return "null";
                if (what.equals("like") ? p.likes.add(user) : p.likes.remove(user)) p.changed = System.currentTimeMillis();
                return new JSONObject().put("status", "1").toString();
            }
            case "list-posts":
                return array(page(posts, q, typeFilter(q)), p -> json(p, me)).toString();
            case "synchronize": {
                long time = q.optLong("time");
                Predicate<Post> type = typeFilter(q);
                return ids(posts.values(), p -> type.test(p) && p.changed >= time, p -> p.id);
            }
            case "load-ids":
                return array(pick(posts, q), p -> json(p, me)).toString();
            default: return "null";
        }
    }

    private Predicate<Post> typeFilter(JSONObject q) {
        if ("all".equals(q.optString("type"))) return p -> true;
        int type = q.optInt("type");
        return p -> p.type == type;
    }

    // ---- replies.php
    private String replies(String what, JSONObject q) throws JSONException {
        switch (what) {
            case "send": {
                User u = users.get(q.optInt("sender"));
                if (u == null) return wrongSender();
                Post p = posts.get(q.optInt("post"));
                if (p == null) return "null";
                Reply r = new Reply();
                r.id = nextId(replies); r.post = p.id; r.sender = u.id; r.text = q.optString("text");
                r.date = now(); r.created = System.currentTimeMillis();
                replies.put(r.id, r);
                p.replies++; p.changed = r.created;
                return created(r.id, r.date);
            }
            case "list-all": {
                int post = q.optInt("post");
                return conversation(page(replies, q, r -> r.post == post), r -> r.sender, this::json);
            }
            case "synchronize": {
                long time = q.optLong("time");
                int post = q.optInt("post");
                return ids(replies.values(), r -> r.post == post && r.created >= time, r -> r.id);
            }
            case "load-ids":
                return conversation(pick(replies, q), r -> r.sender, this::json);
            default: return "null";
        }
    }

    // ---- tickets.php
    private String tickets(String what, JSONObject q) throws JSONException {
        switch (what) {
            case "create-new": {
                User u = users.get(q.optInt("sender_id"));
                if (u == null) return wrongSender();
                Ticket t = new Ticket();
                t.id = nextId(tickets); t.sender = u.id; t.date = now();
                tickets.put(t.id, t);
                return json(t).toString();
            }
            case "get-ticket-by-id": {
                Ticket t = tickets.get(q.optInt("ticket_id"));
                return t == null ? "null" : json(t).toString();
            }
            case "list-all": {
                int g = q.optInt("gynaecologist");
                return array(page(tickets, q, t -> t.assigned == g), this::json).toString();
            }
            case "assign-gynaecologist": {
                Ticket t = tickets.get(q.optInt("ticket_id"));
                User g = users.get(q.optInt("gynaecologist"));
                if (t == null || g == null || g.level != GYNAECOLOGIST || (t.assigned != 0 && t.assigned != g.id)) return "null";
                t.assigned = g.id;
                return "successful";
            }
            default: return "null";
        }
    }

    // ---- messages.php and message_send.php
    private String messages(String what, JSONObject q) throws JSONException {
        switch (what) {
            case "send-from-customer": {
                User u = users.get(q.optInt("sender"));
                if (u == null) return wrongSender();
                Ticket t = tickets.get(q.optInt("ticket"));
                if (t == null) return "null";
                Msg m = new Msg();
                m.id = nextId(messages); m.ticket = t.id; m.sender = u.id; m.text = q.optString("text"); m.date = now();
                messages.put(m.id, m);
                t.text = m.text; t.unseen++; // nothing in the protocol marks messages seen
                return created(m.id, m.date);
            }
            case "list-ticket-messages": {
                int ticket = q.optInt("ticket");
                return conversation(page(messages, q, m -> m.ticket == ticket), m -> m.sender, this::json);
            }
            default: return "null";
        }
    }

    // ---- helpers
    private static <T> int nextId(TreeMap<Integer, T> m) { return m.isEmpty() ? 1 : m.lastKey() + 1; }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static String wrongSender() throws JSONException { return new JSONObject().put("error", "wrong sender").toString(); }

    private static String created(int id, String date) throws JSONException {
        return new JSONObject().put("status", "1").put("ew_status", "successful").put("_id", id).put("date", date).toString();
    }

    /** "next": ids above startingId, ascending; otherwise ids below it, descending; at most limit. */
    private static <T> List<T> page(TreeMap<Integer, T> m, JSONObject q, Predicate<T> filter) {
        boolean next = "next".equals(q.optString("nextOrPrev"));
        int start = q.optInt("startingId", next ? 0 : Integer.MAX_VALUE), limit = q.optInt("limit", 20);
        Collection<T> range = next ? m.tailMap(start, false).values() : m.headMap(start, false).descendingMap().values();
        List<T> out = new ArrayList<>();
        for (T t : range) {
            if (out.size() >= limit) break;
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    /** The items named by "id", given as a JSON array (CustomAdapter sends [3,8]) or as the text of one. */
    private static <T> List<T> pick(TreeMap<Integer, T> m, JSONObject q) throws JSONException {
        JSONArray ids = q.optJSONArray("id");
        if (ids == null) ids = q.optString("id").startsWith("[") ? new JSONArray(q.optString("id")) : new JSONArray().put(q.optInt("id"));
        List<T> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            T t = m.get(ids.optInt(i));
            if (t != null) out.add(t);
        }
        return out;
    }

    private static <T> String ids(Collection<T> items, Predicate<T> filter, Function<T, Integer> id) throws JSONException {
        JSONArray a = new JSONArray();
        for (T t : items) if (filter.test(t)) a.put((int) id.apply(t));
        return new JSONObject().put("ids", a).toString();
    }

    private interface ToJson<T> { JSONObject apply(T t) throws JSONException; }

    private static <T> JSONArray array(List<T> items, ToJson<T> f) throws JSONException {
        JSONArray a = new JSONArray();
        for (T t : items) a.put(f.apply(t));
        return a;
    }

    /** {senders:{"<id>":user,...}, replies:[...]}; senders is always an object, even when empty. */
    private <T> String conversation(List<T> items, Function<T, Integer> sender, ToJson<T> f) throws JSONException {
        JSONObject senders = new JSONObject();
        for (T t : items) {
            User u = users.get(sender.apply(t));
            if (u != null) senders.put(String.valueOf(u.id), json(u));
        }
        return new JSONObject().put("senders", senders).put("replies", array(items, f)).toString();
    }

    private String name(int user) { User u = users.get(user); return u == null ? "" : u.name; }

    private JSONObject json(User u) throws JSONException {
        return new JSONObject().put("_id", u.id).put("name", u.name).put("email", u.email).put("token", u.token).put("level", u.level);
    }

    private JSONObject json(Post p, int me) throws JSONException {
        return new JSONObject().put("_id", p.id).put("sender_name", name(p.sender)).put("sender_id", p.sender)
                .put("text", p.text).put("type", p.type).put("date", p.date).put("likes", p.likes.size())
                .put("i_liked", p.likes.contains(me) ? 1 : 0).put("reply_count", p.replies);
    }

    private JSONObject json(Reply r) throws JSONException {
        return new JSONObject().put("_id", r.id).put("post", r.post).put("sender_id", r.sender).put("date", r.date).put("text", r.text);
    }

    private JSONObject json(Ticket t) throws JSONException {
        return new JSONObject().put("_id", t.id).put("sender_name", name(t.sender)).put("sender_id", t.sender).put("text", t.text)
                .put("unseen_replies", t.unseen).put("assigned_to", t.assigned).put("date", t.date);
    }

    private JSONObject json(Msg m) throws JSONException {
        return new JSONObject().put("_id", m.id).put("ticket", m.ticket).put("sender_id", m.sender).put("date", m.date).put("text", m.text);
    }
}
