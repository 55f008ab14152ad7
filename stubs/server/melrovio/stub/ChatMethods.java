package melrovio.stub;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue 10: the support chat (chatx: sendmsg, setmsgexseen, getemps, getnewmessages, updatecidstatus,
 * updateprofileimg), competitions (winners), the electricity kiosk (elect), balance cards (cardBalance), the image
 * host the chat uploads to (POST 1/upload, images served under imgs/) and the myapp backend (POST myapp/action,
 * JSON in, {"code","desc","data"} out; per-client users, amounts, devices, operations and app info).
 */
public class ChatMethods {

    private final StubServer server;
    private final State state;
    /** Chat messages: {id, client_id, emp_id, message, replay_id, date_created, path_img, isread_bycid, isread_byempid, isseen_byempid}. */
    public final List<Map<String, String>> msgs = new ArrayList<>();
    /** Competition answers: "clientId|competitionId" -> answer. */
    public final Map<String, String> answers = new HashMap<>();
    /** Uploaded images by path ("imgs/chat/<id>.jpg", "imgs/profile/<id>.jpg"). */
    private final Map<String, byte[]> images = new HashMap<>();
    /** The myapp backend's data per client id. */
    public final Map<String, MyApp> myapps = new HashMap<>();

    /** One client's myapp: users {id, isactive, user_name, user_mobile, credit_amount, percent, user_pass, percent_*, ismngr, parent_id}, ... */
    public static class MyApp {
        public final List<Map<String, String>> users = new ArrayList<>(), amounts = new ArrayList<>(),
                devices = new ArrayList<>(), items = new ArrayList<>();
        public Map<String, String> app;
    }

    static final String[] PERCENTS = {"percent_yem", "percent_mtn", "percent_saba", "percent_sbay", "percent_why",
            "percent_adsl", "percent_line", "percent_adenet", "percent_wifi", "percent_msend"};

    @SuppressWarnings("unchecked")
    ChatMethods(StubServer s) {
        server = s;
        state = s.state;
        Object seeded = state.seed.get("myapp");
        if (seeded != null) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) seeded).entrySet()) {
                MyApp m = myapp(e.getKey());
                Map<String, Object> v = (Map<String, Object>) e.getValue();
                for (Object u : (List<Object>) v.get("users")) m.users.add(State.strings((Map<String, Object>) u));
                for (Object i : (List<Object>) v.get("items")) m.items.add(State.strings((Map<String, Object>) i));
            }
        }
        s.method("chatx", this::chatx);
        s.method("winners", this::winners);
        s.method("elect", this::elect);
        s.method("cardBalance", this::cardBalance);
        s.page("1/upload", this::upload);
        s.page("imgs/", c -> images.get(c.method));
        s.page("myapp/action", this::myappAction);
    }

    // ---- chat ----

    /** Stores one chat message (emp "0": the client's own; else support's reply to it) and returns its row. */
    public Map<String, String> message(String cid, String emp, String text, String replay, String date, String img) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", state.nextId());
        m.put("client_id", cid);
        m.put("emp_id", emp);
        m.put("message", text);
        m.put("replay_id", replay.isEmpty() ? "0" : replay);
        m.put("date_created", date.isEmpty() ? State.now() : date);
        m.put("path_img", img);
        m.put("isread_bycid", emp.equals("0") ? "1" : "0");
        m.put("isread_byempid", emp.equals("0") ? "0" : "1");
        m.put("isseen_byempid", "");
        msgs.add(m);
        return m;
    }

    private Map<String, Object> chatx(StubServer.Call c) {
        String cid = c.client.id();
        switch (c.p("action")) {
            case "sendmsg": {
                if (c.p("message").isEmpty() && c.p("path_img").isEmpty()) return StubServer.fail("الرسالة فارغة");
                Map<String, String> m = message(cid, "0", c.p("message"), c.p("replay_id"), c.p("dc"), c.p("path_img"));
                Map<String, Object> r = StubServer.ok("تم ارسال الرسالة");
                r.put("inserted_id", m.get("id"));
                r.put("local_id", c.p("local_id"));
                return r;
            }
            case "setmsgexseen": {
                List<String> ids = Arrays.asList(c.p("ids").split(","));
                for (Map<String, String> m : msgs) {
                    if (m.get("client_id").equals(cid) && !m.get("emp_id").equals("0") && ids.contains(m.get("id"))) m.put("isread_bycid", "1");
                }
                return StubServer.ok("1");
            }
            case "getemps":
                return StubServer.ok("1", state.rows("chatemps"));
            case "getnewmessages": {
                List<Map<String, String>> rows = new ArrayList<>();
                long from = number(c.p("prelastmsgid"));
                for (Map<String, String> m : msgs) {
                    if (m.get("client_id").equals(cid) && Long.parseLong(m.get("id")) >= from) {
                        Map<String, String> row = new LinkedHashMap<>(m);
                        row.put("server_msg_id", m.get("id"));
                        rows.add(row);
                    }
                }
                return StubServer.ok("1", rows);
            }
            case "updatecidstatus":
                return StubServer.ok("1");
            case "updateprofileimg": {
                if (c.files.isEmpty()) return StubServer.fail("اختر صورة");
                String path = "imgs/profile/" + state.nextId() + ".jpg";
                images.put(path, c.files.get(0).bytes);
                c.client.info.put("path_img", path);
                return StubServer.ok("تم تحديث الصورة");
            }
            default:
                return StubServer.fail("unknown action " + c.p("action"));
        }
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The image host: form fields key (a client's uploaded_key) and image (base64); replies {"data":{"url"}}. */
    private Object upload(StubServer.Call c) {
        Map<String, String> form = new HashMap<>();
        for (String kv : c.p("body").split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String key = form.getOrDefault("key", "");
        boolean known = false;
        for (State.Client cl : state.clients.values()) known |= !key.isEmpty() && key.equals(cl.info.get("uploaded_key"));
        if (!known || form.getOrDefault("image", "").isEmpty())
            return Json.write(Map.of("status", "400", "error", Map.of("message", "Invalid API v1 key or image.")));
        String path = "imgs/chat/" + state.nextId() + ".jpg";
        images.put(path, Base64.getMimeDecoder().decode(form.get("image")));
        return Json.write(Map.of("status", "200", "data", Map.of("url", server.url() + path)));
    }

    // ---- competitions, electricity, balance cards ----

    private Map<String, Object> row(String list, String id) {
        for (Map<String, Object> r : state.rows(list)) if (String.valueOf(r.get("id")).equals(id)) return r;
        return null;
    }

    private Map<String, Object> winners(StubServer.Call c) {
        if (!c.p("action").equals("answerwinner")) return StubServer.ok("1", state.rows("winners"));
        Map<String, Object> w = row("winners", c.p("id"));
        if (w == null || !"1".equals(w.get("status"))) return StubServer.fail("المسابقة غير متاحة");
        String key = c.client.id() + "|" + c.p("id");
        if (answers.containsKey(key)) return StubServer.fail("لقد قمت بالمشاركة في هذه المسابقة من قبل");
        if (c.p("answer").trim().isEmpty()) return StubServer.fail("اكتب اجابتك");
        answers.put(key, c.p("answer").trim());
        return StubServer.ok("تم استلام اجابتك، بالتوفيق");
    }

    private Map<String, Object> elect(StubServer.Call c) {
        if (c.p("action").equals("getelectcmps")) return StubServer.ok("1", state.rows("getelectcmps"));
        Map<String, Object> cmp = row("getelectcmps", c.p("cmpid"));
        if (cmp == null) return StubServer.fail("الشركة غير موجودة");
        if (!c.p("subno").matches("\\d{3,12}")) return StubServer.fail("رقم المشترك غير صحيح");
        return server.area(PayMethods.class).charge(c, "elect", null, c.p("amount"),
                "سداد كهرباء " + cmp.get("name") + " للمشترك " + c.p("subno"));
    }

    private Map<String, Object> cardBalance(StubServer.Call c) {
        if (c.p("action").equals("getcards")) return StubServer.ok("1", state.rows("getcards"));
        Map<String, Object> card = row("getcards", c.p("cardid"));
        if (card == null) return StubServer.fail("الكرت غير موجود");
        Map<String, Object> r = server.area(PayMethods.class).charge(c, "cardbalance", null, String.valueOf(card.get("price")),
                "شراء " + card.get("name"));
        if ("".equals(r.get("error"))) r.put("card", "رقم الكرت: " + state.randomDigits(12) + " - التسلسل: " + r.get("inserted_id"));
        return r;
    }

    // ---- myapp backend ----

    private MyApp myapp(String cid) {
        return myapps.computeIfAbsent(cid, k -> new MyApp());
    }

    private static Map<String, Object> reply(String code, String desc, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("desc", desc);
        r.put("data", data);
        return r;
    }

    @SuppressWarnings("unchecked")
    private Object myappAction(StubServer.Call call) {
        Map<String, String> p = State.strings((Map<String, Object>) Json.read(call.p("body")));
        State.Client cl = state.clients.get(p.getOrDefault("client_id", ""));
        String token = cl == null ? null : cl.sessions.get(p.getOrDefault("session", ""));
        if (token == null || !token.equals(p.get("token"))) return Json.write(reply("1010", "انتهت الجلسة، سجل الدخول من جديد", List.of()));
        return Json.write(myappAction(myapp(cl.id()), p));
    }

    private Map<String, Object> myappAction(MyApp m, Map<String, String> p) {
        String action = p.getOrDefault("method", "");
        Map<String, String> user = State.find(m.users, "user_mobile", p.getOrDefault("mobile", ""));
        switch (action) {
            case "syncappinfo":
                return reply("0", "1", m.app == null ? List.of() : List.of(m.app));
            case "syncusrs":
                return reply("0", "1", m.users);
            case "syncusrsamt":
                return reply("0", "1", m.amounts);
            case "syncusrprcnts": {
                // the percents of each user, as saveuserprcnts stored them
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> u : m.users) {
                    Map<String, String> pr = new LinkedHashMap<>();
                    pr.put("id", u.get("id"));
                    for (String k : PERCENTS) pr.put(k, u.get(k));
                    rows.add(pr);
                }
                Map<String, Object> r = reply("0", "1", rows);
                r.put("datat", rows);
                return r;
            }
            case "saveapp": {
                String id = m.app == null ? "0" : m.app.get("id");
                if (m.app == null) {
                    m.app = new LinkedHashMap<>();
                    m.app.put("id", state.nextId());
                }
                for (String k : new String[]{"app_name", "app_address", "app_mobile", "app_info_transfer", "app_info", "app_whatsapp"})
                    m.app.put(k, p.getOrDefault(k, ""));
                m.app.putIfAbsent("app_logo", "");
                m.app.putIfAbsent("app_color", "");
                Map<String, Object> r = reply("0", "تم حفظ بيانات التطبيق", List.of(m.app));
                r.put("id", id);
                return r;
            }
            case "saveuser": {
                String id = p.getOrDefault("id", "0"), mobile = p.getOrDefault("user_mobile", "");
                if (p.getOrDefault("user_name", "").trim().isEmpty() || !mobile.matches("\\d{9}"))
                    return reply("1", "ادخل اسم المستخدم ورقم هاتف صحيح من 9 ارقام", List.of());
                Map<String, String> same = State.find(m.users, "user_mobile", mobile);
                if (same != null && !same.get("id").equals(id)) return reply("1", "رقم الهاتف مسجل لمستخدم اخر", List.of());
                Map<String, String> u = id.matches("0?") ? null : State.find(m.users, "id", id);
                if (u == null) {
                    id = "0";
                    u = new LinkedHashMap<>();
                    u.put("id", state.nextId());
                    u.put("isactive", "1");
                    u.put("credit_amount", "0");
                    u.put("percent", "0");
                    for (String k : PERCENTS) u.put(k, "1");
                    u.put("ismngr", "0");
                    u.put("parent_id", "0");
                    m.users.add(u);
                }
                u.put("user_name", p.get("user_name").trim());
                u.put("user_mobile", mobile);
                String pass = p.getOrDefault("user_pass", "");
                u.put("user_pass", pass.isEmpty() ? u.getOrDefault("user_pass", state.randomDigits(6)) : pass);
                Map<String, Object> r = reply("0", "تم حفظ المستخدم " + u.get("user_name"), List.of(u));
                r.put("id", id);
                r.put("mobile", mobile);
                return r;
            }
            case "saveuserprcnts": {
                Map<String, String> u = State.find(m.users, "id", p.getOrDefault("id", ""));
                if (u == null) return reply("1", "المستخدم غير موجود", List.of());
                for (String k : PERCENTS) if (p.containsKey(k)) u.put(k, p.get(k));
                Map<String, Object> r = reply("0", "تم حفظ النسب", List.of(u));
                r.put("id", u.get("id"));
                return r;
            }
            case "activeusr": case "unactiveusr": case "setmngr": case "unsetmngr": case "newpassusr": {
                if (user == null) return reply("1", "المستخدم غير موجود", List.of());
                Map<String, Object> r = reply("0", "تم تنفيذ العملية", List.of());
                if (action.endsWith("activeusr")) user.put("isactive", action.equals("activeusr") ? "1" : "0");
                if (action.endsWith("setmngr")) user.put("ismngr", action.equals("setmngr") ? "1" : "0");
                if (action.equals("newpassusr")) {
                    user.put("user_pass", state.randomDigits(6));
                    r.put("desc", "كلمة المرور الجديدة للمستخدم " + user.get("user_name") + ":");
                    r.put("pass", user.get("user_pass"));
                }
                r.put("mobile", user.get("user_mobile"));
                return r;
            }
            case "delusr": {
                String uid = p.getOrDefault("user_id", "");
                if (!m.users.removeIf(u -> u.get("id").equals(uid))) return reply("1", "المستخدم غير موجود", List.of());
                m.devices.removeIf(d -> d.get("user_id").equals(uid));
                Map<String, Object> r = reply("0", "تم حذف المستخدم", List.of());
                r.put("user_id", uid);
                return r;
            }
            case "adddvuser": case "saveamount": {
                String uid = p.getOrDefault("user_id", "");
                Map<String, String> u = State.find(m.users, "id", uid);
                if (u == null) return reply("1", "اختر المستخدم", List.of());
                Map<String, String> row = new LinkedHashMap<>();
                row.put("id", state.nextId());
                row.put("user_id", uid);
                if (action.equals("adddvuser")) {
                    if (p.getOrDefault("device_number", "").trim().isEmpty()) return reply("1", "ادخل رقم الجهاز", List.of());
                    row.put("device_number", p.get("device_number").trim());
                    m.devices.add(row);
                } else {
                    BigDecimal amount = PayMethods.number(p.getOrDefault("amount", ""));
                    if (amount.signum() <= 0) return reply("1", "المبلغ غير صحيح", List.of());
                    String type = p.getOrDefault("amount_type", "t").equals("t") ? "t" : "f";
                    row.put("amount", State.plain(amount));
                    row.put("amount_date", p.getOrDefault("amount_date", "").matches("\\d{4}-\\d{2}-\\d{2}") ? p.get("amount_date") : LocalDate.now().toString());
                    row.put("amount_type", type);
                    row.put("payan", p.getOrDefault("payan", ""));
                    row.put("date_created", State.now());
                    m.amounts.add(row);
                    BigDecimal credit = new BigDecimal(u.get("credit_amount"));
                    u.put("credit_amount", State.plain(type.equals("t") ? credit.add(amount) : credit.subtract(amount)));
                }
                Map<String, Object> r = reply("0", action.equals("adddvuser") ? "تم اضافة الجهاز" : "تم حفظ المبلغ", List.of(row));
                r.put("id", "0");
                r.put("user_id", uid);
                return r;
            }
            case "deldeviceusr": case "delusramt": {
                String id = p.getOrDefault("id", "");
                List<Map<String, String>> rows = action.equals("deldeviceusr") ? m.devices : m.amounts;
                if (!rows.removeIf(r -> r.get("id").equals(id))) return reply("1", "غير موجود", List.of());
                Map<String, Object> r = reply("0", "تم الحذف", List.of());
                r.put("id", id);
                return r;
            }
            case "getitems": {
                List<Map<String, String>> rows = new ArrayList<>();
                long last = number(p.getOrDefault("lastid", "0"));
                for (int i = m.items.size() - 1; i >= 0 && rows.size() < 40; i--) {
                    Map<String, String> it = m.items.get(i);
                    if ((last > 0 && Long.parseLong(it.get("id")) >= last)
                            || (!p.getOrDefault("userid", "0").matches("0?") && !it.get("user_id").equals(p.get("userid")))
                            || (!p.getOrDefault("tel", "").isEmpty() && !it.get("mobile").contains(p.get("tel")))
                            || (!p.getOrDefault("ksrvc", "").isEmpty() && !it.get("service").equals(p.get("ksrvc")))
                            || (!p.getOrDefault("df", "").isEmpty() && it.get("date_created").compareTo(p.get("df")) < 0)
                            || (!p.getOrDefault("dt", "").isEmpty() && it.get("date_created").substring(0, 10).compareTo(p.get("dt")) > 0)) continue;
                    Map<String, String> row = new LinkedHashMap<>(it);
                    Map<String, String> u = State.find(m.users, "id", it.get("user_id"));
                    row.put("user_name", u == null ? "" : u.get("user_name"));
                    rows.add(row);
                }
                return reply("0", "1", rows);
            }
            case "banitem": {
                Map<String, String> it = State.find(m.items, "id", p.getOrDefault("id", ""));
                if (it == null || !it.get("status").equals("0")) return reply("1", "لا يمكن الغاء هذه العملية", List.of());
                it.put("status", "2");
                return reply("0", "تم الغاء العملية", List.of());
            }
            case "getbalancereport": {
                String uid = p.getOrDefault("user_id", ""), df = p.getOrDefault("df", ""), dt = p.getOrDefault("dt", "9999");
                BigDecimal before = BigDecimal.ZERO;
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> a : m.amounts) {
                    if (!a.get("user_id").equals(uid)) continue;
                    BigDecimal v = new BigDecimal(a.get("amount"));
                    if (a.get("amount_date").compareTo(df) < 0) {
                        before = a.get("amount_type").equals("t") ? before.add(v) : before.subtract(v);
                    } else if (a.get("amount_date").compareTo(dt) <= 0) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("amount_date", a.get("amount_date"));
                        row.put("payan", a.get("payan"));
                        row.put("amount", a.get("amount"));
                        row.put("amtype", a.get("amount_type").equals("t") ? "to" : "from");
                        rows.add(row);
                    }
                }
                Map<String, Object> r = reply("0", "1", rows);
                r.put("balance", State.plain(before));
                return r;
            }
            default:
                return reply("1", "unknown action " + action, List.of());
        }
    }
}
