package melrovio.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports and lists (issue 7), all computed from State.ledger: the statement between dates (getReportDetail),
 * end of period (getReport), transfers, services (getReportMore), charts (getReportChart + the App/chart page),
 * daily entries, deposits, commissions, getreportcuts (home summary, hasala; registered in StartMethods) and notifications.
 */
public class ReportMethods {

    static final String OK = "تم جلب البيانات";
    static final String[][] SERVICES = {{"yem", "يمن موبايل"}, {"mtn", "MTN"}, {"saba", "سبأفون"}, {"why", "واي"},
            {"line", "الهاتف الثابت"}, {"adsl", "الانترنت الارضي"}};
    static final int PAGE = 20;

    private final State state;
    private final StubServer server;
    /** Notifications: rows {notes_id, client_id, notes_title, notes_text, notes_date}, seeded from "notes". */
    public final List<Map<String, Object>> notes;
    /** Ledger ids whose hasala (commission) has been cleared. */
    public final Set<String> cleared = new HashSet<>();

    ReportMethods(StubServer s) {
        state = s.state;
        server = s;
        notes = new ArrayList<>(state.rows("notes"));
        s.method("getReport", this::getReport);
        s.method("getReportDetail", this::getReportDetail);
        s.method("getReportTransfers", c -> rows(c, e -> e.get("service").equals("transfer")));
        s.method("getReportMore", c -> {
            List<String> ids = Arrays.asList(c.p("opids").split(","));
            return rows(c, e -> !e.get("service").matches("transfer|deposit")
                    && (c.p("opids").isEmpty() || ids.contains(e.get("service"))));
        });
        s.method("getReportChart", this::getReportChart);
        s.method("getDataDaily", c -> page(c, "daily", ledger(c.client), false));
        s.method("getDataPaids", c -> page(c, "paids", ledger(c.client), true));
        s.method("getMyPrcnts", this::getMyPrcnts);
        s.method("getDataNotes", this::getDataNotes);
        s.method("delNote", c -> notes.removeIf(n -> n.get("notes_id").equals(c.p("notes_id"))
                && n.get("client_id").equals(c.client.id())) ? StubServer.ok("تم حذف الاشعار") : StubServer.fail("الاشعار غير موجود"));
        s.page("App/chart", this::chartPage);
    }

    interface Filter { boolean take(Map<String, String> e); }

    /** The client the report is about: childid when it is the caller's sub-client, else the caller; null if not allowed. */
    private State.Client who(StubServer.Call c) {
        String child = c.p("childid");
        if (child.isEmpty() || child.equals(c.client.id())) return c.client;
        State.Client cl = state.clients.get(child);
        return cl != null && c.client.id().equals(cl.info.get("parent_id")) ? cl : null;
    }

    private List<Map<String, String>> ledger(State.Client cl) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : state.ledger) if (e.get("client_id").equals(cl.id())) out.add(e);
        return out;
    }

    private static boolean in(Map<String, String> e, String from, String to) {
        String d = e.get("date");
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    private static BigDecimal signed(Map<String, String> e) {
        BigDecimal a = new BigDecimal(e.get("amount"));
        return e.get("toto").equals("1") ? a : a.negate();
    }

    /** The commission a payment row earned (amount × the client's prcnt_<service> / 100), zero for other rows. */
    private BigDecimal hasala(State.Client cl, Map<String, String> e) {
        String p = cl.info.get("prcnt_" + e.get("service"));
        if (p == null || !e.get("toto").equals("2")) return BigDecimal.ZERO;
        return new BigDecimal(e.get("amount")).multiply(new BigDecimal(p)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /** Statement: [{date, payan, balance (the amount), toto}], led by the balance before datefrom ("حتى ..."). */
    private Map<String, Object> getReportDetail(StubServer.Call c) {
        State.Client cl = who(c);
        if (cl == null) return StubServer.fail("لا تملك صلاحية عرض هذا الحساب");
        String from = c.p("datefrom"), to = c.p("dateto");
        BigDecimal before = BigDecimal.ZERO;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> e : ledger(cl)) {
            if (e.get("date").compareTo(from) < 0) before = before.add(signed(e));
            else if (in(e, from, to)) rows.add(row(e.get("date"), e.get("payan"), e.get("amount"), e.get("toto")));
        }
        if (!rows.isEmpty() && before.signum() != 0)
            rows.add(0, row("حتى " + from, "رصيد سابق", State.plain(before.abs()), before.signum() > 0 ? "1" : "2"));
        return StubServer.ok(OK, rows);
    }

    private static Map<String, String> row(String date, String payan, String balance, String toto) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("date", date);
        r.put("payan", payan);
        r.put("balance", balance);
        r.put("toto", toto);
        return r;
    }

    /** Transfers / services between dates: [{date, amount, payan, sanad, toto}]. */
    private Map<String, Object> rows(StubServer.Call c, Filter f) {
        State.Client cl = who(c);
        if (cl == null) return StubServer.fail("لا تملك صلاحية عرض هذا الحساب");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : ledger(cl)) {
            if (!in(e, c.p("datefrom"), c.p("dateto")) || !f.take(e)) continue;
            Map<String, String> r = new LinkedHashMap<>();
            for (String k : new String[]{"date", "amount", "payan", "sanad", "toto"}) r.put(k, e.get(k));
            out.add(r);
        }
        return StubServer.ok(OK, out);
    }

    /** End of period: data {summust: the balance, sumpaids: an HTML table of the totals}. */
    private Map<String, Object> getReport(StubServer.Call c) {
        State.Client cl = who(c);
        if (cl == null) return StubServer.fail("لا تملك صلاحية عرض هذا الحساب");
        BigDecimal credit = BigDecimal.ZERO, debit = BigDecimal.ZERO, has = uncleared(cl);
        for (Map<String, String> e : ledger(cl)) {
            if (e.get("toto").equals("1")) credit = credit.add(new BigDecimal(e.get("amount")));
            else debit = debit.add(new BigDecimal(e.get("amount")));
        }
        String html = "<meta charset=\"UTF-8\"><table dir=\"rtl\" border=\"1\" style=\"width:100%;border-collapse:collapse\">"
                + "<tr><td>اجمالي له</td><td>" + State.plain(credit) + "</td></tr>"
                + "<tr><td>اجمالي عليه</td><td>" + State.plain(debit) + "</td></tr>"
                + "<tr><td>الرصيد</td><td>" + State.plain(cl.balance) + "</td></tr>"
                + "<tr><td>التحصيل غير المصفى</td><td>" + State.plain(has) + "</td></tr></table>";
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("summust", State.plain(cl.balance));
        data.put("sumpaids", html);
        return StubServer.ok(OK, data);
    }

    /** Payments by network between df and dt: of the caller (chart), or per branch, the caller first (chart1). */
    private Map<String, Object> getReportChart(StubServer.Call c) {
        List<Map<String, String>> out = new ArrayList<>();
        if (c.p("action").equals("chart")) {
            Map<String, BigDecimal> sum = sums(c.client, c.p("df"), c.p("dt"));
            Map<String, String> r = new LinkedHashMap<>();
            for (String[] k : new String[][]{{"allmobile", "yem"}, {"allsaba", "saba"}, {"allmtn", "mtn"},
                    {"allwhy", "why"}, {"line", "line"}, {"adsl", "adsl"}}) r.put(k[0], State.plain(sum.get(k[1])));
            out.add(r);
            return StubServer.ok(OK, out);
        }
        for (State.Client cl : state.clients.values()) {
            if (cl != c.client && !c.client.id().equals(cl.info.get("parent_id"))) continue;
            Map<String, BigDecimal> sum = sums(cl, c.p("df"), c.p("dt"));
            Map<String, String> r = new LinkedHashMap<>();
            r.put("name", cl.info.get("name"));
            BigDecimal all = BigDecimal.ZERO;
            for (String[] k : new String[][]{{"saba", "saba"}, {"mtn", "mtn"}, {"mobile", "yem"}, {"why", "why"},
                    {"sabaj", "sabaj"}, {"mtnj", "mtnj"}, {"mobilej", "yemj"}, {"line", "line"}, {"adsl", "adsl"}}) {
                r.put(k[0], State.plain(sum.get(k[1])));
                all = all.add(sum.get(k[1]));
            }
            r.put("allsum", State.plain(all));
            out.add(r);
        }
        return StubServer.ok(OK, out);
    }

    /** Paid (debit) totals by service code between the dates; every code asked for is there (zero if none). */
    private Map<String, BigDecimal> sums(State.Client cl, String from, String to) {
        Map<String, BigDecimal> sum = new LinkedHashMap<>() {
            @Override
            public BigDecimal get(Object k) { return getOrDefault(k, BigDecimal.ZERO); }
        };
        for (Map<String, String> e : ledger(cl)) {
            if (in(e, from, to) && e.get("toto").equals("2")) sum.merge(e.get("service"), new BigDecimal(e.get("amount")), BigDecimal::add);
        }
        return sum;
    }

    /** The App/chart page: the network shares (ids = "yem,saba,mtn,why,line,adsl" totals) for a valid cid/key/token. */
    private Object chartPage(StubServer.Call c) {
        if (state.signed(c, c.p("key")) == null) return "<html><body>nologin</body></html>";
        String[] v = c.p("ids").split(",");
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body dir=\"rtl\"><h3>نسبة التسديدات حسب الشبكة</h3><table border=\"1\">");
        String[] names = {"يمن موبايل", "سبأفون", "MTN", "واي", "الهاتف الثابت", "الانترنت الارضي"};
        for (int i = 0; i < names.length && i < v.length; i++)
            h.append("<tr><td>").append(names[i]).append("</td><td>").append(v[i]).append("</td></tr>");
        return h.append("</table></body></html>").toString();
    }

    /** Daily entries (every ledger row) or deposits (service deposit), newest first, PAGE rows after lastid. */
    private Map<String, Object> page(StubServer.Call c, String prefix, List<Map<String, String>> all, boolean deposits) {
        List<Map<String, String>> out = new ArrayList<>();
        String last = c.p("lastid");
        for (int i = all.size() - 1; i >= 0 && out.size() < PAGE; i--) {
            Map<String, String> e = all.get(i);
            if (deposits && !e.get("service").equals("deposit")) continue;
            if (!last.isEmpty() && Long.parseLong(e.get("id")) >= Long.parseLong(last)) continue;
            Map<String, String> r = new LinkedHashMap<>();
            r.put(prefix + "_id", e.get("id"));
            r.put(prefix + "_date", e.get("date"));
            r.put(prefix + "_payan", e.get("payan"));
            r.put(prefix + "_amount", e.get("amount"));
            r.put("toto", e.get("toto"));
            out.add(r);
        }
        return StubServer.ok(OK, out);
    }

    /** The caller's commission rates: [{id, name, prcnt}] from its prcnt_<service> fields (one page). */
    private Map<String, Object> getMyPrcnts(StubServer.Call c) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < SERVICES.length && c.p("lastid").isEmpty(); i++) {
            String p = c.client.info.get("prcnt_" + SERVICES[i][0]);
            if (p == null) continue;
            Map<String, String> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(i + 1));
            r.put("name", SERVICES[i][1]);
            r.put("prcnt", p);
            out.add(r);
        }
        return StubServer.ok(OK, out);
    }

    /** The caller's notifications, newest first, PAGE rows after lastid. */
    private Map<String, Object> getDataNotes(StubServer.Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        String last = c.p("lastid");
        for (int i = notes.size() - 1; i >= 0 && out.size() < PAGE; i--) {
            Map<String, Object> n = notes.get(i);
            if (!n.get("client_id").equals(c.client.id())) continue;
            if (!last.isEmpty() && Long.parseLong((String) n.get("notes_id")) >= Long.parseLong(last)) continue;
            Map<String, Object> r = new LinkedHashMap<>(n);
            r.remove("client_id"); // the app's cache makes one "id" column per *_id key
            out.add(r);
        }
        return StubServer.ok(OK, out);
    }

    /** The commissions of cl not cleared yet. */
    private BigDecimal uncleared(State.Client cl) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> e : ledger(cl)) if (!cleared.contains(e.get("id"))) sum = sum.add(hasala(cl, e));
        return sum;
    }

    /**
     * getreportcuts without act (the home summary): balance, sumtoyou (credits), dailymustyou (today's debits),
     * priceallops (its operations), pricesim (its SIM stock), hasala (commissions not cleared), uploaded_key.
     */
    private Map<String, Object> home(State.Client cl) {
        BigDecimal credit = BigDecimal.ZERO, today = BigDecimal.ZERO, ops = BigDecimal.ZERO, sims = BigDecimal.ZERO;
        for (Map<String, String> e : ledger(cl)) {
            if (e.get("toto").equals("1")) credit = credit.add(new BigDecimal(e.get("amount")));
            else if (e.get("date").equals(java.time.LocalDate.now().toString())) today = today.add(new BigDecimal(e.get("amount")));
        }
        for (Map<String, String> op : state.ops) if (cl.id().equals(op.get("client_id"))) ops = ops.add(PayMethods.number(op.get("opitem_price")));
        ManageMethods manage = server.area(ManageMethods.class);
        for (Map<String, String> sim : manage.sims) {
            if (cl.id().equals(sim.get("client_id"))) sims = sims.add(new BigDecimal(State.find(manage.simBatches, "simtbl_id", sim.get("simtbl_id")).get("price")));
        }
        Map<String, Object> r = StubServer.ok("1");
        r.put("balance", State.plain(cl.balance));
        r.put("sumtoyou", State.plain(credit));
        r.put("dailymustyou", State.plain(today));
        r.put("priceallops", State.plain(ops));
        r.put("pricesim", State.plain(sims));
        r.put("hasala", State.plain(uncleared(cl)));
        r.put("uploaded_key", cl.info.get("uploaded_key"));
        return r;
    }

    /**
     * getreportcuts with act (HasalaActivity): hasala = the commissions not yet cleared between df and dt,
     * [{item_id, amount}] + sum; resethw = clear them up to dt and credit their sum to the balance; resethn = clear only.
     */
    Map<String, Object> cuts(StubServer.Call c) {
        String act = c.p("act");
        if (act.isEmpty()) return home(c.client);
        List<Map<String, String>> out = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> e : ledger(c.client)) {
            BigDecimal h = hasala(c.client, e);
            if (h.signum() == 0 || cleared.contains(e.get("id")) || !in(e, act.equals("hasala") ? c.p("df") : "", c.p("dt"))) continue;
            sum = sum.add(h);
            if (!act.equals("hasala")) {
                cleared.add(e.get("id"));
                continue;
            }
            Map<String, String> r = new LinkedHashMap<>();
            r.put("item_id", e.get("sanad").isEmpty() ? e.get("id") : e.get("sanad"));
            r.put("amount", State.plain(h));
            out.add(r);
        }
        if (act.equals("hasala")) {
            Map<String, Object> r = StubServer.ok(OK, out);
            r.put("sum", State.plain(sum));
            return r;
        }
        if (sum.signum() == 0) return StubServer.fail("لا يوجد تحصيل للتصفية حتى هذا التأريخ");
        if (act.equals("resethw")) state.post(c.client, sum, "1", "hasala", "ترحيل التحصيل حتى " + c.p("dt"), "");
        return StubServer.ok("تمت تصفية التحصيل: " + State.plain(sum));
    }
}
