/*
 * Stand-in for the app's web API servers, which are not here: the hosts the code names over HTTPS
 * (service.example and paths.service.example:10012, auth/talk relays, vpnservice.example and its
 * crs/auth subdomains, the report, credits and RTT hosts), all pointed at 127.0.0.1 by the hosts
 * file. An in-process HTTPS server (JDK HttpsServer) on 127.0.0.1:443 and :10012 (and :10009, where
 * Logo's firewall probe connects: -Dwelvilin.firewall.probe=127.0.0.1) that keeps
 * accounts, confs, RTT samples, per-app items and reports in memory. The node list, the item
 * destinations and one seeded account come from nodes.json beside this file. Billing verification
 * always answers unpaid. Key store: -Dstub.keystore (PKCS12, -Dstub.keystore.password, "changeit").
 */
package net.welvilin.vpn.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    public static final int[] PORTS = {443, 10012, 10009};
    static final int FORUM_PROBLEM_REPORTS = 3, FORUM_PACKET_DUMPS = 4;

    /** One request as received; fields holds the form, multipart or query fields. */
    public static final class Call {
        public final String method, host, path, query, authorization, body;
        public final Map<String, String> fields;

        Call(String method, String host, String path, String query, String authorization, String body, Map<String, String> fields) {
            this.method = method; this.host = host; this.path = path; this.query = query;
            this.authorization = authorization; this.body = body; this.fields = fields;
        }

        @Override public String toString() { return method + " " + host + path + (query == null ? "" : "?" + query) + " " + body; }
    }

    /** A stored report (android_log, packet_dump, log_v2), numbered from 1. */
    public static final class Report {
        public final int id;
        public final String kind;
        public final Map<String, String> fields;

        Report(int id, String kind, Map<String, String> fields) { this.id = id; this.kind = kind; this.fields = fields; }
    }

    static final class User {
        int uid, v4User;
        String username, password, email, token, apiKey, lang = "en";
        double credits;
        JsonObject voucher, conf;
        final List<JsonObject> notifications = new ArrayList<>();
        final Map<Integer, double[]> rtt = new HashMap<>(); // sid -> {rttcnt, rttavg, rttstd, epoch}
        final Map<String, JsonObject> items = new HashMap<>();
    }

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body.getBytes(UTF_8); }
    }

    public final List<Call> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> talkLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new LinkedHashMap<>();
    private final JsonArray nodes, destinations;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final List<HttpsServer> servers = new ArrayList<>();
    private ExecutorService pool;
    private int lastIid;

    public ApiServer() throws IOException {
        random.nextBytes(jwtKey);
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        nodes = seed.getAsJsonArray("staticnodes");
        destinations = seed.getAsJsonArray("destinations");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject();
            User u = newUser(s.get("username").getAsString(), s.get("password").getAsString(), s.get("email").getAsString());
            u.credits = s.get("pay_credits").getAsDouble();
            u.v4User = s.get("v4_user").getAsInt();
            u.voucher = s.getAsJsonObject("voucher");
        }
    }

    private static String readSeed() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("nodes.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
        }
        String file = System.getProperty("stub.nodes", "stubs/server/net/welvilin/vpn/stubs/nodes.json");
        return Files.readString(Paths.get(file));
    }

    public synchronized void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            ks.load(in, pass);
        }
        // Pinned to the JDK's provider: under Robolectric, Conscrypt is the first provider.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt is the first provider and the JDK's TLS classes fail to
        // initialise on its EC parameters: initialise them once with the JDK's providers first.
        Provider first = Security.getProviders()[0];
        if (!first.getName().startsWith("SUN")) {
            Security.removeProvider(first.getName());
            try { ctx.createSSLEngine(); } finally { Security.insertProviderAt(first, 1); }
        } else {
            ctx.createSSLEngine(); // before Robolectric puts Conscrypt first (a @BeforeClass start)
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ApiServer"); t.setDaemon(true); return t; });
        for (int port : PORTS) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
    }

    public synchronized void stop() {
        for (HttpsServer s : servers) s.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        new ApiServer().start();
        System.out.println("ApiServer listening on 127.0.0.1:443, :10012 and :10009");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> fields;
        try {
            fields = type.startsWith("multipart/form-data") ? multipart(raw, type)
                    : parseForm(type.startsWith("application/x-www-form-urlencoded") ? new String(raw, UTF_8) : query);
        } catch (RuntimeException e) {
            fields = new LinkedHashMap<>();
        }
        Call c = new Call(ex.getRequestMethod(), host, ex.getRequestURI().getPath(), query,
                ex.getRequestHeaders().getFirst("Authorization"), new String(raw, UTF_8), fields);
        requests.add(c);
        Reply r;
        try {
            synchronized (this) { r = route(c, ex); }
        } catch (Exception e) {
            r = json(500, status(500, "error", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private Reply route(Call c, HttpExchange ex) {
        Map<String, String> f = c.fields;
        if (c.path.equals("/") && c.host.startsWith("auth.")) return authRelay(parseForm(c.body.trim()));
        if (c.path.equals("/") && c.host.startsWith("talk.")) return talkRelay(c.body);
        switch (c.path) {
            case "/api/signup": return signup(f);
            case "/api/signin_ng_v3": return signin(f, ex.getRequestHeaders().getFirst("Accept-Language"));
            case "/api/staticnodes": {
                JsonObject o = status(200, null, null);
                o.add("staticnodes", nodes);
                return json(200, o);
            }
            case "/api/reqheaders": {
                JsonObject h = new JsonObject();
                ex.getRequestHeaders().forEach((k, v) -> h.addProperty(k, String.join(", ", v)));
                JsonObject o = status(200, null, null);
                o.add("headers", h);
                return json(200, o);
            }
            case "/api/android/conf": return conf(c);
            case "/sp/calc": return shortestPaths(f);
            case "/api/android/item/conf": return itemConf(f, false);
            case "/api/android/item/destination/conf": return itemConf(f, true);
            case "/api/user/rtt_update": return rttUpdate(c);
            case "/report/android_log.php":
                if (f.getOrDefault("logmsg", "").isEmpty()) return json(200, status(400, "msg", "The log is empty."));
                return forumReport("android_log", f, FORUM_PROBLEM_REPORTS, "Registered the problem report");
            case "/report/packet_dump.php":
                if (f.getOrDefault("dumpfile", "").isEmpty()) return json(200, status(400, "msg", "The dump file is empty."));
                return forumReport("packet_dump", f, FORUM_PACKET_DUMPS,
                        "Uploaded " + f.get("dumpfile").length() + " bytes of packet dump " + f.get("dumpfile.filename") + " as report");
            case "/report/log_v2.php": {
                if (f.getOrDefault("logmsg", "").isEmpty()) return json(400, status(400, "msg", "No logmsg."));
                JsonObject o = status(200, null, null);
                o.addProperty("report_id", addReport("log_v2", f).id);
                return json(200, o);
            }
            case "/api/android/inapp_purchase_v2": {
                JsonObject p = JsonParser.parseString(c.body).getAsJsonObject();
                if (!users.containsKey(str(p, "username"))) return json(200, status(404, "error", "No such user."));
                return json(200, status(402, "error", "The purchase " + str(p, "orderId") + " could not be verified."));
            }
            default:
                return json(404, status(404, "error", "Not found: " + c.path));
        }
    }

    private Reply signup(Map<String, String> f) {
        String name = f.getOrDefault("username", ""), pass = f.getOrDefault("password", "");
        if (name.isEmpty() || pass.isEmpty()) return json(200, status(500, "error", "A username and a password are required."));
        if (users.containsKey(name)) return json(200, status(500, "error", "The username " + name + " is already taken."));
        User u = newUser(name, pass, f.getOrDefault("email", ""));
        notify(u, 2, "Welcome, " + name + ". Your account was created.");
        return json(200, status(200, "info", "Signed up as " + name + "."));
    }

    private User newUser(String name, String pass, String email) {
        User u = new User();
        u.uid = 1001 + users.size();
        u.username = name; u.password = pass; u.email = email;
        u.token = hex(16); u.apiKey = hex(16);
        users.put(name, u);
        return u;
    }

    private void notify(User u, int level, String msg) {
        JsonObject n = new JsonObject();
        n.addProperty("level", level);
        n.addProperty("created_epoch", Instant.now().getEpochSecond());
        n.addProperty("msg", msg);
        u.notifications.add(n);
    }

    private Reply signin(Map<String, String> f, String lang) {
        User u = users.get(f.getOrDefault("username", ""));
        if (u == null) return json(200, status(404, "error", "No such user."));
        String secret = "ON".equals(f.get("autologin")) ? u.token : u.password;
        if (!secret.equals(f.get("password"))) return json(200, status(401, "error", "Wrong password or token."));
        if (lang != null) u.lang = lang;
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("api_key", u.apiKey);
        o.addProperty("pay_exchange_rateto", 1.0);
        o.addProperty("pay_currency", "USD");
        o.addProperty("pay_credits", u.credits);
        if (u.voucher != null) {
            JsonObject v = u.voucher.deepCopy();
            v.addProperty("expire_insecs", Instant.parse(str(v, "expire")).getEpochSecond() - Instant.now().getEpochSecond());
            o.add("voucher", v);
        }
        o.addProperty("activated", 1);
        o.addProperty("token_v3", u.token);
        o.addProperty("alias_uid", 0);
        o.addProperty("jwt", jwt(u));
        o.addProperty("lang", u.lang);
        JsonArray notes = new JsonArray();
        u.notifications.forEach(notes::add);
        u.notifications.clear(); // each notification is delivered once
        o.add("notifications", notes);
        o.addProperty("v4_user", u.v4User);
        JsonObject r = status(200, null, null);
        r.add("user", o);
        return json(200, r);
    }

    private Reply conf(Call c) {
        if ("GET".equals(c.method)) {
            User u = byJwt(c.authorization);
            if (u == null) return json(401, status(401, "error", "Invalid token."));
            if (u.conf == null) return json(200, status(404, "error", "No configuration stored."));
            JsonObject o = status(200, null, null);
            o.add("android_conf", u.conf);
            return json(200, o);
        }
        JsonObject in = JsonParser.parseString(c.body).getAsJsonObject();
        User u = byJwt(c.authorization != null ? c.authorization : str(in, "mudrun.jwt"));
        if (u == null) return json(401, status(401, "error", "Invalid token."));
        // Stored typed: "on"/"off" as booleans, decimal strings as numbers, as the GET's readers expect.
        JsonObject conf = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().startsWith("welvilin.") || !e.getValue().isJsonPrimitive()) continue;
            String v = e.getValue().getAsString();
            if (v.equals("on") || v.equals("off")) conf.addProperty(e.getKey(), v.equals("on"));
            else if (v.matches("-?\\d{1,9}")) conf.addProperty(e.getKey(), Integer.parseInt(v));
            else conf.add(e.getKey(), e.getValue());
        }
        u.conf = conf;
        return json(200, status(200, "msg", "Stored " + conf.size() + " settings for " + u.username + "."));
    }

    private Reply shortestPaths(Map<String, String> q) {
        User u = byUid(toInt(q.get("uid")));
        int sidto = toInt(q.get("sidto"));
        JsonObject to = find(nodes, "sid", sidto);
        if (u == null || to == null) return json(200, status(404, "msg", u == null ? "Unknown uid." : "Unknown sidto " + sidto + "."));
        List<JsonObject> paths = new ArrayList<>();
        for (JsonElement e : nodes) {
            JsonObject a = e.getAsJsonObject();
            int sid = a.get("sid").getAsInt();
            if (sid == sidto) continue;
            double[] r = u.rtt.getOrDefault(sid, new double[4]);
            double cost = round(phoneRtt(u, sid) + rttEstimate(a, to));
            JsonObject p = new JsonObject();
            p.addProperty("cost", cost);
            p.addProperty("path", "You -> " + str(a, "location") + " -> " + str(to, "location") + " -> Internet");
            p.addProperty("path_sids", "0->" + sid + "->" + sidto + "->1");
            p.addProperty("expected_rttavg", cost);
            p.addProperty("expected_rttstd", r[2]);
            paths.add(p);
        }
        paths.sort(Comparator.comparingDouble(p -> p.get("cost").getAsDouble()));
        JsonArray arr = new JsonArray();
        paths.stream().limit(5).forEach(arr::add);
        JsonObject o = status(200, "msg", "ok");
        o.add("pathes", arr);
        return json(200, o);
    }

    private Reply itemConf(Map<String, String> f, boolean setDestination) {
        User u = users.get(f.getOrDefault("username", ""));
        if (u == null) return json(200, status(404, "error", "No such user."));
        JsonObject it = u.items.computeIfAbsent(f.getOrDefault("item_appid", ""), k -> {
            JsonObject n = new JsonObject();
            n.addProperty("iid", ++lastIid);
            n.addProperty("sid", -1);
            n.addProperty("rid", destinations.get(0).getAsJsonObject().get("rid").getAsInt());
            n.add("rtts", new JsonArray());
            return n;
        });
        it.addProperty("name", f.getOrDefault("item_name", ""));
        String key = setDestination ? "rid" : "sid";
        int value = toInt(f.get(key));
        if (setDestination && find(destinations, "rid", value) == null) return json(200, status(404, "error", "No such destination."));
        if (it.get(key).getAsInt() != value) it.add("rtts", new JsonArray()); // samples are per node and destination
        it.addProperty(key, value);
        JsonObject node = find(nodes, "sid", it.get("sid").getAsInt());
        JsonObject dest = find(destinations, "rid", it.get("rid").getAsInt());
        JsonObject item = new JsonObject();
        item.addProperty("iid", it.get("iid").getAsInt());
        item.addProperty("name", str(it, "name"));
        item.addProperty("location", node == null ? "Unknown" : str(node, "location"));
        item.addProperty("cdn_conflict", 0);
        item.add("destinations", destinations);
        if (node != null) { // one node-to-destination sample per load, the last 20 kept
            JsonObject s = new JsonObject();
            s.addProperty("rtt", rttEstimate(node, dest));
            s.addProperty("time", Instant.now().toEpochMilli());
            it.getAsJsonArray("rtts").add(s);
            if (it.getAsJsonArray("rtts").size() > 20) it.getAsJsonArray("rtts").remove(0);
        }
        List<JsonObject> paths = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            int sid = n.get("sid").getAsInt();
            if (node != null && sid == node.get("sid").getAsInt()) continue;
            double[] r = u.rtt.getOrDefault(sid, new double[4]);
            JsonObject p = new JsonObject();
            p.addProperty("path", "0->" + sid + "->1");
            p.addProperty("rid", dest.get("rid").getAsInt());
            p.addProperty("tdiff", r[3] > 0 ? now - (long) r[3] : 0);
            p.addProperty("rttavg", round(phoneRtt(u, sid) + rttEstimate(n, dest)));
            p.addProperty("rttstd", r[2]);
            paths.add(p);
        }
        paths.sort(Comparator.comparingDouble(p -> p.get("rttavg").getAsDouble()));
        JsonArray arr = new JsonArray();
        paths.stream().limit(3).forEach(arr::add);
        JsonObject conf = new JsonObject();
        conf.addProperty("destination_name", str(dest, "location"));
        conf.addProperty("destination_rid", dest.get("rid").getAsInt());
        conf.add("pathes", arr);
        conf.add("rtts", it.getAsJsonArray("rtts"));
        JsonObject o = status(200, null, null);
        o.add("item", item);
        o.add("item_conf", conf);
        return json(200, o);
    }

    private Reply rttUpdate(Call c) {
        User u = byJwt(c.authorization);
        if (u == null) return json(401, status(401, "error", "Invalid token."));
        JsonArray in = JsonParser.parseString(c.body).getAsJsonArray();
        long now = Instant.now().getEpochSecond();
        for (JsonElement e : in) {
            JsonObject s = e.getAsJsonObject();
            u.rtt.put(s.get("sid").getAsInt(), new double[] {
                    s.get("rttcnt").getAsDouble(), s.get("rttavg").getAsDouble(), s.get("rttstd").getAsDouble(), now});
        }
        return json(200, status(200, "msg", "Stored " + in.size() + " RTT entries for " + u.username + "."));
    }

    private Reply forumReport(String kind, Map<String, String> f, int forum, String what) {
        Report r = addReport(kind, f);
        JsonObject o = status(200, "msg", what + " #" + r.id + ".");
        o.addProperty("forum_id", forum);
        o.addProperty("topic_id", r.id);
        return json(200, o);
    }

    private Report addReport(String kind, Map<String, String> f) {
        Report r = new Report(reports.size() + 1, kind, f);
        reports.add(r);
        return r;
    }

    /** Auth relay: the body is a form with username and token (or password); answers key=value lines. */
    private Reply authRelay(Map<String, String> f) {
        User u = users.get(f.getOrDefault("username", ""));
        String t = f.getOrDefault("token", f.get("password"));
        if (u == null || t == null || !(t.equals(u.token) || t.equals(u.password))) return new Reply(403, "text/plain", "status=403\r\nNO\r\n");
        return new Reply(200, "text/plain", "status=200\r\nuid=" + u.uid + "\r\njwt=" + jwt(u) + "\r\nOK\r\n");
    }

    /** Talk relay: stores each line it gets and answers their sequence numbers, ending with OK. */
    private Reply talkRelay(String body) {
        StringBuilder sb = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            if (line.isEmpty()) continue;
            talkLog.add(line);
            sb.append("seq=").append(talkLog.size()).append("\r\n");
        }
        return new Reply(200, "text/plain", sb.append("OK\r\n").toString());
    }

    // --- helpers ---

    private String jwt(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("uid", u.uid);
        p.addProperty("sub", u.username);
        p.addProperty("iat", Instant.now().getEpochSecond());
        String s = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64(p.toString().getBytes(UTF_8));
        return s + "." + b64(hmac(s));
    }

    private User byJwt(String jwt) {
        if (jwt == null) return null;
        jwt = jwt.replaceFirst("^Bearer ", "");
        int dot = jwt.indexOf('.'), last = jwt.lastIndexOf('.');
        if (dot < 0 || dot == last || !b64(hmac(jwt.substring(0, last))).equals(jwt.substring(last + 1))) return null;
        JsonObject p = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.substring(dot + 1, last)), UTF_8)).getAsJsonObject();
        return byUid(p.get("uid").getAsInt());
    }

    private User byUid(int uid) {
        for (User u : users.values()) if (u.uid == uid) return u;
        return null;
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(s.getBytes(UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The user's reported RTT to a node; for a node not measured yet, the mean of the measured ones. */
    private static double phoneRtt(User u, int sid) {
        double[] r = u.rtt.get(sid);
        if (r != null && r[1] > 0) return r[1];
        return u.rtt.values().stream().filter(x -> x[1] > 0).mapToDouble(x -> x[1]).average().orElse(0);
    }

    /** Round-trip time over fibre (about 100 km per ms both ways) plus 1 ms a hop, from lat/lon. */
    static double rttEstimate(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(a.get("lat").getAsDouble()), la2 = Math.toRadians(b.get("lat").getAsDouble());
        double dlon = Math.toRadians(a.get("lon").getAsDouble() - b.get("lon").getAsDouble());
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlon);
        return round(1 + 6371 * Math.acos(Math.max(-1, Math.min(1, c))) / 100);
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static JsonObject find(JsonArray arr, String key, int value) {
        for (JsonElement e : arr) if (e.getAsJsonObject().get(key).getAsInt() == value) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }

    private static JsonObject status(int status, String key, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (key != null) o.addProperty(key, msg);
        return o;
    }

    private static Reply json(int code, JsonObject o) { return new Reply(code, "application/json; charset=utf-8", o.toString()); }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** multipart/form-data: text fields as UTF-8; a file part's bytes as ISO-8859-1 chars, its name under "<field>.filename". */
    static Map<String, String> multipart(byte[] raw, String type) {
        Map<String, String> m = new LinkedHashMap<>();
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(raw, ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                m.put(name + ".filename", head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
                m.put(name, value);
            } else {
                m.put(name, new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return m;
    }
}
