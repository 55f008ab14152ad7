package melrovio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the yemoney app's server (the host behind AppHelper.apiBaseUrl), for runs and tests on this
 * machine. It speaks the app's protocol (util/ServerRequestTask.java): POST {base}App/action, multipart,
 * field "text" = "method=android/X&&&k=v&&&...", optional "uploaded_file[]" parts; it checks the session
 * token the way addCommonParams builds it, answers "nologin" on a bad session, and replies
 * {"success","error","data",...} computed from the state it keeps in memory (State), seeded from
 * stubs/server/seed/*.json.
 *
 * Areas: each class of AREAS registers its methods in its constructor (method/open/page) and keeps the
 * state of its own area; add one line to AREAS for a new area.
 *
 * Alone: mvn -q -B test-compile exec:java -Dexec.mainClass=melrovio.stub.StubServer -Dexec.classpathScope=test -Dexec.args=8080
 */
public class StubServer {

    static final List<Function<StubServer, Object>> AREAS = List.of(
            AccountMethods::new,
            StartMethods::new,
            ReportMethods::new,
            OpsMethods::new,
            PayMethods::new,
            ManageMethods::new,
            SettingsMethods::new,
            ChatMethods::new
    );

    /** One server method: gets the call, returns the reply object (see ok/fail). */
    public interface Method { Map<String, Object> handle(Call c) throws Exception; }

    /** One GET page (HTML text or file bytes); null = 404. */
    public interface Page { Object serve(Call c) throws Exception; }

    /** An uploaded file part ("uploaded_file[]"). */
    public static class Upload {
        public final String filename;
        public final byte[] bytes;
        Upload(String filename, byte[] bytes) { this.filename = filename; this.bytes = bytes; }
    }

    /** One request: the method name, its params (the local flags included), files, the caller when logged in. */
    public static class Call {
        public String method = "";
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<Upload> files = new ArrayList<>();
        public State.Client client;

        /** The param, "" when absent or "null". */
        public String p(String key) {
            String v = params.get(key);
            return v == null || v.equals("null") ? "" : v;
        }
    }

    public final State state;
    private final HttpServer http;
    private final Map<String, Method> methods = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    /** The server's version check: an app whose version_code is below this is answered "expiredversion". */
    public int minVersion = 0;
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();

    private StubServer(int port, Path seedDir) throws IOException {
        state = new State(seedDir);
        for (Function<StubServer, Object> area : AREAS) {
            Object a = area.apply(this);
            areas.put(a.getClass(), a);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed in stubs/server/seed. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Path.of("stubs", "server", "seed"));
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + s.url());
    }

    /** The base URL for the app's base_url preference, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** The instance of an area class (its own state), for tests. */
    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** Registers a method that needs a valid session; name as sent after "android/", any case, ".php" left out. */
    public void method(String name, Method m) {
        methods.put(name.toLowerCase(), m);
    }

    /** Registers a method that is served without a session (login, ...). */
    public void open(String name, Method m) {
        method(name, m);
        open.add(name.toLowerCase());
    }

    /** Registers a GET page served at every path that starts with prefix (e.g. "App/chart", "uploads/"). */
    public void page(String prefix, Page p) {
        pages.put(prefix, p);
    }

    // ---- replies ----

    public static Map<String, Object> ok(String success) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("error", "");
        r.put("data", new ArrayList<>());
        return r;
    }

    public static Map<String, Object> ok(String success, Object data) {
        Map<String, Object> r = ok(success);
        r.put("data", data);
        return r;
    }

    public static Map<String, Object> fail(String error) {
        Map<String, Object> r = ok("");
        r.put("error", error);
        return r;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+", "/");
            Call c = new Call();
            Object reply = null;
            if (ex.getRequestMethod().equals("POST") && path.endsWith("App/action")) {
                parseBody(ex, c);
                synchronized (state) {
                    reply = Json.write(dispatch(c));
                }
            } else {
                // other POSTs (the myapp backend, the image host) reach their page with the raw body as "body"
                if (ex.getRequestMethod().equals("POST")) c.params.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String q = ex.getRequestURI().getRawQuery();
                for (String kv : q == null ? new String[0] : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) c.params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
                for (Map.Entry<String, Page> e : pages.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        c.method = path;
                        synchronized (state) {
                            reply = e.getValue().serve(c);
                        }
                        break;
                    }
                }
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            boolean text = reply instanceof String;
            byte[] out = text ? ((String) reply).getBytes(StandardCharsets.UTF_8) : (byte[]) reply;
            String type = !text ? "application/octet-stream" : path.endsWith("App/action")
                    ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The multipart body MultipartBuilder sends: field "text" and the "uploaded_file[]" parts. */
    private static void parseBody(HttpExchange ex, Call c) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = "";
        for (String part : raw.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), body = part.substring(h + 4);
            if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
            String file = attr(head, "filename");
            if (file != null) c.files.add(new Upload(file, body.getBytes(StandardCharsets.ISO_8859_1)));
            else if ("text".equals(attr(head, "name"))) text = utf8(body);
        }
        for (String kv : text.split("&&&")) {
            int i = kv.indexOf('=');
            if (i > 0) c.params.put(kv.substring(0, i), kv.substring(i + 1));
        }
        String m = c.p("method");
        c.method = m.substring(m.lastIndexOf('/') + 1).toLowerCase().replace(".php", "");
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("; *" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    // ---- dispatch and session ----

    private Map<String, Object> dispatch(Call c) throws Exception {
        Method m = methods.get(c.method);
        if (m == null) {
            System.err.println("stub server: unknown method " + c.p("method"));
            return fail("unknown method " + c.p("method"));
        }
        if (c.p("version_code").matches("\\d+") && Integer.parseInt(c.p("version_code")) < minVersion) return fail("expiredversion");
        c.client = sessionClient(c);
        if (c.client == null && !open.contains(c.method)) return fail("nologin");
        return m.handle(c);
    }

    /**
     * The caller when its session is live and its token is what ServerRequestTask.buildToken makes:
     * md5Hex(time with 1→AA, 6→SS, 4→LV  +  login token  +  time  +  session); else null.
     */
    private State.Client sessionClient(Call c) {
        State.Client cl = state.clients.get(c.p("client_id"));
        String session = c.p("session"), time = c.p("time");
        String token = cl == null ? null : cl.sessions.get(session);
        if (token == null || session.isEmpty() || time.isEmpty()) return null;
        String nonce = time.replace("1", "AA").replace("6", "SS").replace("4", "LV");
        return md5Hex(nonce + token + time + session).equalsIgnoreCase(c.p("token")) ? cl : null;
    }

    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
