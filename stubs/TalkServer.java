// Stand-in for the talk server (<server>/talk/api.php), which can't be had here: JDK only, all in memory, with
// only the actions that the app calls, and a=call, with which another member's web app starts a call.
// Start: java stubs/TalkServer.java <port>. It listens on 127.0.0.1 and prints each request it takes.
// The user is the cookie u=<name>; without it every action answers 401.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TalkServer {
    record Msg(long id, String room, String name, String text, int ding) {}

    static final class Call {
        long id, msg;
        String kind, room, cname, state = "ring";
        final Set<String> ringing = new HashSet<>(), joined = new HashSet<>();
    }

    static final Object lock = new Object();
    static final List<Msg> msgs = new ArrayList<>();   // id = index + 1
    static final List<Call> calls = new ArrayList<>(); // id = index + 1
    static final Set<String> users = new HashSet<>();  // everyone who has asked anything
    static final Map<String, Map<String, Long>> reads = new HashMap<>(); // user → room → id, until that user's next wait

    public static void main(String[] args) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/talk/api.php", TalkServer::handle);
        s.setExecutor(Executors.newCachedThreadPool()); // a=wait holds its thread
        s.start();
        System.out.println("talk server on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
        String u = null;
        for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String kv : c.split(";\\s*")) if (kv.startsWith("u=")) u = URLDecoder.decode(kv.substring(2), UTF_8);
        System.out.println((u == null ? "-" : u) + " " + p);
        int code = 200;
        String out;
        try {
            out = u == null || u.isEmpty() ? null : act(p.getOrDefault("a", ""), u, p);
            if (out == null) { code = u == null || u.isEmpty() ? 401 : 400; out = "{\"error\":" + code + "}"; }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            code = 404; out = "{\"error\":\"no such call\"}";
        } catch (InterruptedException e) {
            code = 503; out = "{\"error\":\"stopping\"}";
        }
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static void form(String s, Map<String, String> p) {
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
    }

    static String act(String a, String u, Map<String, String> p) throws InterruptedException {
        synchronized (lock) {
            users.add(u);
            switch (a) {
                case "send":
                    return "{\"id\":" + add(p.get("room"), u, p.getOrDefault("text", ""), "1".equals(p.get("ding")) ? 1 : 0) + "}";
                case "call": {
                    Call c = new Call();
                    c.id = calls.size() + 1;
                    c.kind = "video".equals(p.get("kind")) ? "video" : "voice";
                    c.room = p.get("room");
                    c.cname = u;
                    c.msg = add(c.room, u, "video".equals(c.kind) ? "📹 페이스톡" : "📞 보이스톡", 0);
                    c.ringing.addAll(users);
                    c.ringing.remove(u);
                    c.joined.add(u);
                    calls.add(c);
                    return "{\"id\":" + c.id + "}";
                }
                case "read":
                    reads.computeIfAbsent(u, k -> new HashMap<>()).put(p.get("room"), Long.parseLong(p.getOrDefault("last", "0")));
                    lock.notifyAll();
                    return "{}";
                case "call_set": {
                    Call c = calls.get(Integer.parseInt(p.get("id")) - 1);
                    if ("end".equals(p.get("state"))) { c.state = "end"; c.ringing.clear(); }
                    else if ("accept".equals(p.get("state"))) { c.state = "talk"; c.ringing.remove(u); c.joined.add(u); }
                    lock.notifyAll();
                    return "{}";
                }
                case "call_poll": {
                    Call c = calls.get(Integer.parseInt(p.get("id")) - 1);
                    return "{\"state\":" + q(c.state) + ",\"me\":" + q(c.ringing.contains(u) ? "ring" : c.joined.contains(u) ? "in" : "out") + "}";
                }
                case "wait":
                    return await(u, Long.parseLong(p.getOrDefault("after", "0")), Long.parseLong(p.getOrDefault("cseen", "0")));
                default:
                    return null;
            }
        }
    }

    static long add(String room, String name, String text, int ding) {
        Msg m = new Msg(msgs.size() + 1, room, name, text, ding);
        msgs.add(m);
        lock.notifyAll();
        return m.id;
    }

    // Holds (about 25 s at most) until there are messages from others, ringing calls or read marks for u.
    static String await(String u, long after, long cseen) throws InterruptedException {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            List<String> ms = new ArrayList<>(), cs = new ArrayList<>(), rd = new ArrayList<>();
            for (Msg m : msgs)
                if (m.id > after && !m.name.equals(u))
                    ms.add("{\"id\":" + m.id + ",\"room\":" + q(m.room) + ",\"name\":" + q(m.name) + ",\"text\":" + q(m.text) + ",\"ding\":" + m.ding + "}");
            for (Call c : calls)
                if (c.id > cseen && c.ringing.contains(u))
                    cs.add("{\"id\":" + c.id + ",\"msg\":" + c.msg + ",\"kind\":" + q(c.kind) + ",\"room\":" + q(c.room) + ",\"cname\":" + q(c.cname) + "}");
            reads.getOrDefault(u, Map.of()).forEach((room, id) -> rd.add(q(room) + ":" + id));
            long left = end - System.currentTimeMillis();
            if (ms.isEmpty() && cs.isEmpty() && rd.isEmpty() && left > 0) { lock.wait(left); continue; }
            reads.remove(u);
            return "{\"msgs\":" + ms + ",\"max\":" + msgs.size() + ",\"calls\":" + cs + ",\"rd\":{" + String.join(",", rd) + "}}";
        }
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : String.valueOf(s).toCharArray())
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        return b.append('"').toString();
    }
}
