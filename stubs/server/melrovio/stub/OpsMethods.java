package melrovio.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Service requests (issue 5): the catalogue of operations (getOps by ids, getFields, getOpDetail, getTypesTarif),
 * the form's lookups (getwhymax, getMobileNums, getPercent, getTransportPrice, getAvailTime from seed "transportroutes"),
 * the operation form's submit (addEditOp, new or edit), the client's operations in
 * State.ops (getData: list, page, filters, one item), checkStatus, delete (only while not done, refunded),
 * and each operation's messages (getMsgs, addMsg, setMsgSeen). Uploaded photos are served under uploads/.
 */
public class OpsMethods {

    /** The keys of every getData row, in the app's names (rows of other areas lack some: "" then). */
    static final String[] KEYS = {"opitem_id", "opitem_operation_id", "operation_name", "opitem_name_op",
            "opitem_typeoperation", "opitem_tarif_id", "opitem_typetarif", "opitem_name", "opitem_number_sim",
            "opitem_number_reg", "opitem_date_issue", "opitem_date_bd", "opitem_tel", "opitem_runningbyuser",
            "opitem_isDone", "opitem_isSeen", "opitem_price", "opitem_amount", "opitem_anothersum", "opitem_path_img",
            "opitem_notes", "opitem_reason", "opitem_date_posted", "opitem_date_done", "opitem_sender",
            "opitem_receiver", "opitem_address", "opitem_transno", "opitem_transname", "transf_name"};
    static final int PAGE = 30;
    static final String NO_TRIP = "لا توجد رحلات لهذه الشركة بين المدينتين";

    private final State state;
    /** Messages per operation: {msg_id, opitem_id, msg_text, msg_from, msg_to, type, isseen, msg_date_posted, msg_post_id}. */
    public final List<Map<String, String>> msgs = new ArrayList<>();
    /** Uploaded photos by path ("uploads/operations/..."). */
    private final Map<String, byte[]> files = new HashMap<>();

    OpsMethods(StubServer s) {
        state = s.state;
        s.method("getOps", this::getOps);
        s.method("getFields", c -> {
            Map<String, Object> op = operation(c.p("operation_id"));
            return op == null ? StubServer.fail("العملية غير موجودة") : StubServer.ok("1", Map.of("operation_fields", op.get("operation_fields")));
        });
        s.method("getOpDetail", c -> {
            Map<String, Object> op = operation(c.p("opdid"));
            return op == null ? StubServer.ok("1") : StubServer.ok("1", List.of(op));
        });
        s.method("getTypesTarif", c -> StubServer.ok("1", state.rows("gettypestarif")));
        s.method("getwhymax", c -> StubServer.ok("1", state.rows("getwhymax")));
        s.method("getMobileNums", c -> StubServer.ok("1", state.rows("getmobilenums")));
        s.method("getPercent", this::getPercent);
        s.method("getTransportPrice", c -> route(c) == null ? StubServer.fail(NO_TRIP) : StubServer.ok("1",
                "سعر التذكرة: " + route(c).get(c.p("agetype").equals("1") ? "price_small" : "price") + " ريال"));
        s.method("getAvailTime", c -> {
            List<Map<String, String>> times = new ArrayList<>();
            for (String t : route(c) == null ? new String[0] : String.valueOf(route(c).get("times")).split(",")) times.add(Map.of("time", t));
            return times.isEmpty() ? StubServer.fail(NO_TRIP) : StubServer.ok("1", times);
        });
        // addEditOp: registered by ManageMethods, through PayMethods.addEditOp
        s.method("getData", this::getData);
        s.method("checkStatus", this::checkStatus);
        s.method("delete", this::delete);
        s.method("getMsgs", this::getMsgs);
        s.method("addMsg", this::addMsg);
        s.method("setMsgSeen", c -> {
            for (Map<String, String> m : msgs) {
                if (m.get("opitem_id").equals(c.p("opitem_id")) && !m.get("msg_from").equals(c.client.id())) m.put("isseen", "1");
            }
            return StubServer.ok("1");
        });
        s.page("uploads/", c -> files.get(c.method));
    }

    /** The commission the caller earns on price paid to tel: its prcnt_<service> of the network of prfx (or tel). */
    private Map<String, Object> getPercent(StubServer.Call c) {
        String net = ((c.p("prfx").isEmpty() ? c.p("tel") : c.p("prfx")) + "  ").substring(0, 2);
        String p = c.client.info.get("prcnt_" + Map.of("77", "yem", "73", "mtn", "71", "saba", "70", "why").getOrDefault(net, ""));
        if (p == null) return StubServer.fail("لا توجد عمولة على هذا الرقم");
        BigDecimal fee = PayMethods.number(c.p("price")).multiply(new BigDecimal(p)).divide(BigDecimal.valueOf(100));
        return StubServer.ok("1", "عمولتك " + State.plain(fee) + " ريال (" + p + "%)");
    }

    /** The seeded trip of company transp from cityfrom to cityto (price, price_small, times), null if none. */
    private Map<String, Object> route(StubServer.Call c) {
        for (Map<String, Object> r : state.rows("transportroutes")) {
            if ((r.get("transp") + "," + r.get("cityfrom") + "," + r.get("cityto")).equals(c.p("transp") + "," + c.p("cityfrom") + "," + c.p("cityto"))) return r;
        }
        return null;
    }

    /** The operations of the group: ids is the group's comma list (all when empty). */
    private Map<String, Object> getOps(StubServer.Call c) {
        List<String> ids = Arrays.asList(c.p("ids").split(","));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> op : state.rows("getops")) {
            if (c.p("ids").isEmpty() || ids.contains(String.valueOf(op.get("operation_id")))) rows.add(op);
        }
        return StubServer.ok("1", rows);
    }

    private Map<String, Object> operation(String id) {
        for (Map<String, Object> op : state.rows("getops")) {
            if (String.valueOf(op.get("operation_id")).equals(id)) return op;
        }
        return null;
    }

    /** The caller's operation (or its sub-client's), null if none. */
    private Map<String, String> item(StubServer.Call c, String id) {
        for (Map<String, String> op : state.ops) {
            if (op.get("opitem_id").equals(id) && owned(c, op)) return op;
        }
        return null;
    }

    private boolean owned(StubServer.Call c, Map<String, String> op) {
        State.Client owner = state.clients.get(op.get("client_id"));
        return owner != null && (owner == c.client || c.client.id().equals(owner.info.get("parent_id")));
    }

    /** A new operation from the form, or the edit of one (idget) that is not done yet; the price (or its change) is charged. */
    Map<String, Object> addEditOp(StubServer.Call c) {
        Map<String, Object> op = operation(c.p("operation_id"));
        if (op == null) return StubServer.fail("من فضلك اختر نوع العملية");
        Map<String, String> row = c.p("idget").isEmpty() ? null : item(c, c.p("idget"));
        if (!c.p("idget").isEmpty() && (row == null || !row.get("opitem_isDone").equals("0")))
            return StubServer.fail("لا يمكن تعديل هذه العملية");
        String amount = c.p("anothersum").matches("\\d+(\\.\\d+)?") ? c.p("anothersum") : String.valueOf(op.get("operation_price"));
        BigDecimal price = PayMethods.number(amount);
        BigDecimal paid = row == null ? BigDecimal.ZERO : PayMethods.number(row.get("opitem_price"));
        if (State.shortOf(c.client, price.subtract(paid)) != null) return StubServer.fail(State.shortOf(c.client, price.subtract(paid)));
        if (row == null) {
            row = new LinkedHashMap<>();
            for (String k : KEYS) row.put(k, "");
            row.put("opitem_id", state.nextId());
            row.put("client_id", c.client.id());
            row.put("service", c.p("operation_id"));
            row.put("opitem_runningbyuser", "0");
            row.put("opitem_isDone", "0");
            row.put("opitem_isSeen", "0");
            row.put("opitem_date_posted", State.now());
            state.ops.add(row);
        }
        if (price.compareTo(paid) != 0)
            state.post(c.client, price.subtract(paid).abs(), price.compareTo(paid) > 0 ? "2" : "1", c.p("operation_id"),
                    op.get("operation_name") + " " + c.p("tel"), row.get("opitem_id"));
        row.put("opitem_price", State.plain(price));
        row.put("opitem_operation_id", c.p("operation_id"));
        row.put("operation_name", String.valueOf(op.get("operation_name")));
        row.put("opitem_name_op", String.valueOf(op.get("operation_name")));
        String[][] fields = {{"opitem_typeoperation", "typeoperation"}, {"opitem_tarif_id", "typetarif"},
                {"opitem_name", "name_c"}, {"opitem_number_sim", "number_sim"}, {"opitem_number_reg", "number_reg"},
                {"opitem_tel", "tel"}, {"opitem_anothersum", "anothersum"}, {"opitem_amount", "anothersum"},
                {"opitem_notes", "txt_notes"}, {"opitem_sender", "sender"}, {"opitem_receiver", "receiver"},
                {"opitem_address", "address"}, {"opitem_transno", "transno"}, {"opitem_transname", "transname"}};
        for (String[] f : fields) row.put(f[0], c.p(f[1]));
        for (Map<String, Object> t : state.rows("gettypestarif")) {
            if (String.valueOf(t.get("tarif_id")).equals(c.p("typetarif"))) row.put("opitem_typetarif", String.valueOf(t.get("tarif_name")));
        }
        row.put("opitem_date_issue", date(c.p("yis"), c.p("mis"), c.p("dis")));
        row.put("opitem_date_bd", date(c.p("ybd"), c.p("mbd"), c.p("dbd")));
        StringBuilder paths = new StringBuilder(c.files.isEmpty() ? row.getOrDefault("opitem_path_img", "") : "");
        for (StubServer.Upload f : c.files) {
            String path = "uploads/operations/" + state.nextId() + "_" + f.filename.replaceAll("[^\\w.]", "");
            files.put(path, f.bytes);
            paths.append("@").append(path);
        }
        row.put("opitem_path_img", paths.toString());
        Map<String, Object> r = StubServer.ok("تم تقديم العملية بنجاح، رقم العملية: " + row.get("opitem_id"));
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    private static String date(String y, String m, String d) {
        if (!(y + m + d).matches("\\d+")) return "0000-00-00";
        return String.format("%s-%02d-%02d", y, Integer.parseInt(m), Integer.parseInt(d));
    }

    /** One operation (opitem_id), or a page of the client's operations newest first, older than lastid. */
    private Map<String, Object> getData(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (!c.p("opitem_id").isEmpty()) {
            Map<String, String> op = item(c, c.p("opitem_id"));
            if (op != null) rows.add(reply(op));
            return rows.isEmpty() ? StubServer.fail("لا توجد بيانات مطابقة") : StubServer.ok("1", rows);
        }
        String owner = c.p("childid").isEmpty() ? c.client.id() : c.p("childid");
        for (int i = state.ops.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Map<String, String> op = reply(state.ops.get(i));
            String posted = op.get("opitem_date_posted");
            if (!state.ops.get(i).get("client_id").equals(owner) || !owned(c, state.ops.get(i))) continue;
            if (!c.p("lastid").isEmpty() && Long.parseLong(op.get("opitem_id")) >= Long.parseLong(c.p("lastid"))) continue;
            if (!c.p("isactive").isEmpty() && !c.p("isactive").equals(op.get("opitem_isDone"))) continue;
            if (!c.p("isseen").isEmpty() && !c.p("isseen").equals(op.get("opitem_isSeen"))) continue;
            if (!c.p("operation_id").matches("|no") && !c.p("operation_id").equals(op.get("opitem_operation_id"))) continue;
            if (!c.p("typeoperation").isEmpty() && !c.p("typeoperation").equals(op.get("opitem_typeoperation"))) continue;
            if (!c.p("datefrom").isEmpty() && posted.compareTo(c.p("datefrom")) < 0) continue;
            if (!c.p("dateto").isEmpty() && posted.compareTo(c.p("dateto") + " 99") > 0) continue;
            if (!c.p("txtmobile").isEmpty() && !(op.get("opitem_tel") + op.get("opitem_number_sim")).contains(c.p("txtmobile"))) continue;
            if (!c.p("txtsearch").isEmpty() && !op.values().toString().contains(c.p("txtsearch"))) continue;
            rows.add(op);
        }
        return rows.isEmpty() ? StubServer.fail("لا توجد بيانات") : StubServer.ok("1", rows);
    }

    /** The row as the app reads it: every key of KEYS, nothing else. */
    private static Map<String, String> reply(Map<String, String> op) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : KEYS) r.put(k, op.getOrDefault(k, ""));
        if (r.get("opitem_name_op").isEmpty()) r.put("opitem_name_op", r.get("operation_name"));
        if (r.get("opitem_runningbyuser").isEmpty()) r.put("opitem_runningbyuser", "0");
        return r;
    }

    private Map<String, Object> checkStatus(StubServer.Call c) {
        Map<String, String> op = item(c, c.p("idtocheck"));
        if (op == null) return StubServer.fail("لا توجد بيانات مطابقة");
        boolean done = op.get("opitem_isDone").equals("1");
        Map<String, Object> r = StubServer.ok(done ? "العملية جاهزة" : op.get("opitem_isSeen").equals("1")
                ? "العملية ملغية: " + op.getOrDefault("opitem_reason", "") : "العملية قيد التنفيذ، لم تجهز بعد");
        r.put("status", done ? "1" : "0");
        r.put("opid", op.get("opitem_id"));
        return r;
    }

    /** Deletes an operation that is not done yet, with its messages, and gives its price back. */
    private Map<String, Object> delete(StubServer.Call c) {
        Map<String, String> op = item(c, c.p("opitem_id"));
        if (op == null) return StubServer.fail("لا توجد بيانات مطابقة");
        if (op.get("opitem_isDone").equals("1")) return StubServer.fail("لا يمكن حذف عملية تم تنفيذها");
        state.ops.remove(op);
        msgs.removeIf(m -> m.get("opitem_id").equals(op.get("opitem_id")));
        State.Client owner = state.clients.get(op.get("client_id"));
        BigDecimal price = PayMethods.number(op.getOrDefault("opitem_price", ""));
        if (price.signum() > 0)
            state.post(owner, price, "1", op.getOrDefault("service", ""), "استرجاع مبلغ العملية رقم " + op.get("opitem_id"), op.get("opitem_id"));
        return StubServer.ok("تم حذف العملية بنجاح");
    }

    /** The operation's messages after lastidmsg, oldest first; none is an error (no new message, no sound). */
    private Map<String, Object> getMsgs(StubServer.Call c) {
        if (item(c, c.p("opitem_id")) == null) return StubServer.fail("لا توجد بيانات مطابقة");
        List<Map<String, String>> rows = new ArrayList<>();
        long after = c.p("lastidmsg").isEmpty() ? 0 : Long.parseLong(c.p("lastidmsg"));
        for (Map<String, String> m : msgs) {
            if (m.get("opitem_id").equals(c.p("opitem_id")) && Long.parseLong(m.get("msg_id")) > after) rows.add(m);
        }
        return rows.isEmpty() ? StubServer.fail("لا توجد رسائل") : StubServer.ok("1", rows);
    }

    private Map<String, Object> addMsg(StubServer.Call c) {
        if (item(c, c.p("opitem_id")) == null) return StubServer.fail("لا توجد بيانات مطابقة");
        if (c.p("msg_text").trim().isEmpty()) return StubServer.fail("اكتب الرسالة اولاً");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("msg_id", state.nextId());
        m.put("opitem_id", c.p("opitem_id"));
        m.put("msg_text", c.p("msg_text"));
        m.put("msg_from", c.client.id());
        m.put("msg_to", c.p("msg_to"));
        m.put("type", "c_" + c.client.id());
        m.put("isseen", "0");
        m.put("msg_date_posted", State.now().substring(0, 16));
        m.put("msg_post_id", "0");
        msgs.add(m);
        return StubServer.ok("تم ارسال الرسالة", Map.of("msg_id", m.get("msg_id"), "msg_date_posted", m.get("msg_date_posted")));
    }
}
