package melrovio.stub;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Payments (issue 6): the Sadad kiosk, Yemen Mobile balance and packages, landline/ADSL bills, Saba, transfers
 * between clients, remittances, e-cards, self funding (Sndfme) and auto top-up rules (Sadidli).
 * Every payment goes through charge(); the telecom side (the paid numbers) is kept in lines.
 */
public class PayMethods {

    /** A paid number as the operator side knows it; made up from the number the first time it is used. */
    public static class Line {
        public String typepaid;           // "0" prepaid, "1" postpaid (فوترة)
        public BigDecimal credit;         // the number's own credit
        public BigDecimal due;            // landline/ADSL bill due
        public boolean solfa;             // the number owes a loan (سلفة)
        public String typeid;             // the offer type it may buy (getmobileoffers type_id; type 0 fits every line)
        /** Packages on the number: {offerId, offerName, offerStartDate, offerEndDate, baga_key, baga_name}. */
        public final List<Map<String, String>> packages = new ArrayList<>();
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final State state;
    public final Map<String, Line> lines = new HashMap<>();
    /** Auto top-up rules: client id -> rows {id, mobile, balance, amount}. */
    public final Map<String, List<Map<String, String>>> rules = new HashMap<>();
    /** Payment (client|service|number|amount) -> when it was made, for the repeat guard. */
    private final Map<String, Long> recent = new HashMap<>();
    /** addEditOp calls that are neither a kiosk payment nor a remittance: the service requests of OpsMethods. */
    private final OpsMethods ops;

    PayMethods(StubServer s) {
        state = s.state;
        s.method("billBalance", c -> pay(c, "yem", c.p("mobile"), c.p("amount"), "تسديد رصيد يمن موبايل"));
        s.method("billRial", c -> charge(c, "rial", c.p("mobile"), c.p("amount"), "تسديد ريال موبايل"));
        s.method("paidOffer", this::paidOffer);
        s.method("actionBaga", this::actionBaga);
        s.method("queryBalance", this::queryBalance);
        s.method("queryBagat", this::queryBagat);
        s.method("getDataBagat", c -> StubServer.ok("1", offers(c.p("typepaid"))));
        s.method("mobilenew", this::mobilenew);
        s.method("checkSolfa", this::checkSolfa);
        s.method("post", this::post);
        s.method("saba", c -> saba(c, "saba"));
        s.method("sabay", c -> saba(c, "sbay"));
        s.method("sbay", c -> saba(c, "sbay"));
        // addEditOp: registered by ManageMethods (Wi-Fi cards first)
        s.method("getPercentSendMoney", this::percentSendMoney);
        s.method("daily", this::transfer);
        s.method("getClient", this::getClient);
        s.method("sndfme", this::sndfme);
        s.method("bankMngr", this::bankMngr);
        s.method("getDataSadidli", this::sadidli);
        s.page("App/printsends", this::receipt);
        ops = s.area(OpsMethods.class);
    }

    /**
     * The one charge behind every payment: number (8-9 digits; null when the payment has none) and amount
     * checked; refused when the balance is short or the same payment to the same number was made in the last two
     * minutes (no such guard without a number); else
     * the balance is lowered (ledger row, toto "2") and the operation stored in state.ops. The reply carries
     * isinsert "1", inserted_id (the operation) and userbalance (the new balance).
     */
    public Map<String, Object> charge(StubServer.Call c, String service, String number, String amount, String title) {
        if (number != null && !number.matches("\\d{8,9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        BigDecimal sum = number(amount);
        if (sum.signum() <= 0) return StubServer.fail("المبلغ غير صحيح");
        if (State.shortOf(c.client, sum) != null) return StubServer.fail(State.shortOf(c.client, sum));
        String key = c.client.id() + "|" + service + "|" + number + "|" + State.plain(sum);
        Long last = number == null ? null : recent.get(key);
        if (last != null && System.currentTimeMillis() - last < 120_000)
            return StubServer.fail("يبدوا ان لديك نفس العملية لنفس الرقم قبل قليل، انتظر دقيقتين ثم اعد المحاولة");
        recent.put(key, System.currentTimeMillis());
        String id = state.nextId();
        String tel = number == null ? "" : number;
        state.post(c.client, sum, "2", service, title + " " + tel, id);
        Map<String, String> op = new LinkedHashMap<>();
        op.put("opitem_id", id);
        op.put("client_id", c.client.id());
        op.put("service", service);
        op.put("opitem_operation_id", c.p("operation_id"));
        op.put("operation_name", title);
        op.put("opitem_tel", tel);
        op.put("opitem_price", State.plain(sum));
        op.put("opitem_amount", State.plain(sum));
        op.put("opitem_isDone", "1");
        op.put("opitem_isSeen", "0");
        op.put("opitem_date_posted", State.now());
        op.put("opitem_notes", "");
        op.put("opitem_sender", "");
        op.put("opitem_receiver", "");
        op.put("opitem_transno", "");
        state.ops.add(op);
        Map<String, Object> r = StubServer.ok("تمت العملية بنجاح، رقم العملية " + id + ": " + title + " " + tel
                + " بمبلغ " + State.plain(sum) + " ريال");
        r.put("isinsert", "1");
        r.put("inserted_id", id);
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    private static boolean done(Map<String, Object> r) {
        return "".equals(r.get("error"));
    }

    static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /** The number's line, made up the first time: parity of the last digit = type, of the one before = offer type (1/2), last 3 digits = credit. */
    public Line line(String number) {
        return lines.computeIfAbsent(number, n -> {
            Line l = new Line();
            int last = n.charAt(n.length() - 1) - '0';
            l.typepaid = last % 2 == 0 ? "0" : "1";
            l.typeid = (n.charAt(n.length() - 2) - '0') % 2 == 0 ? "1" : "2";
            l.credit = new BigDecimal(n.length() > 3 ? n.substring(n.length() - 3) : n);
            l.due = new BigDecimal(1000 + 100 * last);
            l.solfa = l.credit.compareTo(new BigDecimal(100)) < 0;
            return l;
        });
    }

    /** A charge that tops up the number's own credit and clears its loan. */
    private Map<String, Object> pay(StubServer.Call c, String service, String mobile, String amount, String title) {
        Map<String, Object> r = charge(c, service, mobile, amount, title);
        if (done(r)) {
            Line l = line(mobile);
            l.credit = l.credit.add(number(amount));
            l.solfa = false;
        }
        return r;
    }

    /** Yemen Mobile packages of the catalogue (getmobileoffers), of one line type when typepaid is given. */
    private List<Map<String, Object>> offers(String typepaid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : state.rows("getmobileoffers")) {
            if (typepaid.isEmpty() || typepaid.equals(o.get("paidtype"))) out.add(o);
        }
        return out;
    }

    private Map<String, Object> offer(String bagaKey) {
        for (Map<String, Object> o : state.rows("getmobileoffers")) {
            if (bagaKey.equals(o.get("baga_key"))) return o;
        }
        return null;
    }

    private void subscribe(Line l, Map<String, Object> offer) {
        Map<String, String> p = new LinkedHashMap<>();
        LocalDateTime now = LocalDateTime.now();
        p.put("offerId", state.nextId());
        p.put("offerName", String.valueOf(offer.get("baga_arname")));
        p.put("offerStartDate", now.format(STAMP));
        p.put("offerEndDate", now.plusDays(30).format(STAMP));
        p.put("baga_key", String.valueOf(offer.get("baga_key")));
        p.put("baga_name", String.valueOf(offer.get("baga_arname")));
        l.packages.add(p);
    }

    private Map<String, Object> paidOffer(StubServer.Call c) {
        Map<String, Object> offer = offer(c.p("offer_key"));
        if (offer == null) return StubServer.fail("الباقة غير موجودة");
        Map<String, Object> r = pay(c, "yem", c.p("mobile"), c.p("amount"), "تسديد وتفعيل " + offer.get("baga_arname"));
        if (done(r)) subscribe(line(c.p("mobile")), offer);
        return r;
    }

    /** action New (buy the package bagakey), Renew (a package on the number, by offerId or baga_key), Remove. */
    private Map<String, Object> actionBaga(StubServer.Call c) {
        String mobile = c.p("mobile"), key = c.p("bagakey");
        if (!mobile.matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        Line l = line(mobile);
        if (c.p("action").equals("New")) {
            Map<String, Object> offer = offer(key);
            if (offer == null) return StubServer.fail("الباقة غير موجودة");
            Map<String, Object> r = charge(c, "yem", mobile, String.valueOf(offer.get("baga_price")), "تفعيل " + offer.get("baga_arname"));
            if (done(r)) subscribe(l, offer);
            return r;
        }
        Map<String, String> p = null;
        for (Map<String, String> x : l.packages) {
            if (key.equals(x.get("offerId")) || key.equals(x.get("baga_key"))) p = x;
        }
        if (p == null) return StubServer.fail("الرقم غير مشترك في هذه الباقة");
        if (c.p("action").equals("Remove")) {
            l.packages.remove(p);
            return StubServer.ok("تم الغاء " + p.get("offerName") + " للرقم " + mobile);
        }
        Map<String, Object> offer = offer(p.get("baga_key"));
        Map<String, Object> r = charge(c, "yem", mobile, offer == null ? "0" : String.valueOf(offer.get("baga_price")), "تجديد " + p.get("offerName"));
        if (done(r)) {
            LocalDateTime end = LocalDateTime.parse(p.get("offerEndDate"), STAMP);
            p.put("offerEndDate", end.plusDays(30).format(STAMP));
        }
        return r;
    }

    private static String typeName(Line l) {
        return l.typepaid.equals("1") ? "فوترة" : "دفع مسبق";
    }

    /** PaidActivity's query: the packages it may buy (data), its type, its packages (offers), its credit. */
    private Map<String, Object> queryBalance(StubServer.Call c) {
        if (!c.p("mobile").matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        Line l = line(c.p("mobile"));
        Map<String, Object> r = StubServer.ok("رصيد الرقم: " + State.plain(l.credit) + " ريال، نوع الخط: " + typeName(l), offers(l.typepaid));
        r.put("typepaid", l.typepaid);
        r.put("offers", l.packages);
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    private Map<String, Object> queryBagat(StubServer.Call c) {
        if (!c.p("mobile").matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        Line l = line(c.p("mobile"));
        Map<String, Object> r = StubServer.ok("الرقم " + c.p("mobile") + " " + typeName(l) + ":" + l.typepaid, l.packages);
        r.put("typepaid", l.typepaid);
        return r;
    }

    /** The kiosk's Yemen Mobile query: act=querybalance (type and credit), act=queryoffer (its packages). */
    private Map<String, Object> mobilenew(StubServer.Call c) {
        if (!c.p("mobile").matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        Line l = line(c.p("mobile"));
        Map<String, Object> r;
        if (c.p("act").equals("querybalance")) {
            r = StubServer.ok("رصيد الرقم: <b>" + State.plain(l.credit) + "</b> ريال، " + typeName(l));
            r.put("typepaid", l.typepaid);
            r.put("balance", State.plain(l.credit));
        } else {
            r = StubServer.ok(" | الباقات المشترك بها: " + l.packages.size());
            r.put("typeid", l.typeid);
            r.put("offers", l.packages);
        }
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    private Map<String, Object> checkSolfa(StubServer.Call c) {
        if (!c.p("mobile").matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        boolean owes = line(c.p("mobile")).solfa;
        Map<String, Object> r = StubServer.ok(owes ? "الرقم متسلف" : "الرقم غير متسلف");
        r.put("solfa", owes ? "2" : "1");
        return r;
    }

    /** Landline (numtype 4) and ADSL (numtype 5): action=query shows the bill due, action=bill pays it. */
    private Map<String, Object> post(StubServer.Call c) {
        String mobile = c.p("mobile"), service = c.p("numtype").equals("5") ? "adsl" : "line";
        String title = service.equals("adsl") ? "تسديد الانترنت الارضي" : "تسديد الهاتف الثابت";
        if (c.p("action").equals("query")) {
            if (!mobile.matches("\\d{8,9}")) return StubServer.fail("رقم الهاتف غير صحيح");
            Line l = line(mobile);
            Map<String, Object> r = StubServer.ok("الرقم: " + mobile + "<br>المبلغ المستحق: " + State.plain(l.due) + " ريال");
            r.put("bagaprice", State.plain(l.due));
            return r;
        }
        Map<String, Object> r = charge(c, service, mobile, c.p("amount"), title);
        if (done(r)) {
            Line l = line(mobile);
            l.due = l.due.subtract(number(c.p("amount"))).max(BigDecimal.ZERO);
        }
        return r;
    }

    /** Sabafon (north: saba, south: sbay): action=query shows the number, action=bill pays it. */
    private Map<String, Object> saba(StubServer.Call c, String service) {
        String mobile = c.p("mobile");
        if (c.p("action").equals("query")) {
            if (!mobile.matches("\\d{9}")) return StubServer.fail("رقم الهاتف غير صحيح");
            Line l = line(mobile);
            return StubServer.ok("الرقم: " + mobile + "، المبلغ المستحق: " + State.plain(l.due) + " ريال");
        }
        return pay(c, service, mobile, c.p("amount"), service.equals("saba") ? "تسديد سبافون" : "تسديد سبافون جنوب");
    }

    /** Kiosk catalogue of each operator: [table, id key, price key] for "fore" units and "offer" packages. */
    private static String[] units(String metag, String secmetag) {
        boolean offer = secmetag.contains("offer");
        if (metag.contains("yem")) return new String[]{"getmobileunits", "mobile_id", "mobile_price"};
        if (metag.contains("mtn")) return offer ? new String[]{"getmtnoffers", "id", "offer_price"} : new String[]{"getmtnunits", "mtn_id", "mtn_price"};
        if (metag.contains("sbay")) return offer ? new String[]{"getsbayoffers", "id", "offer_price"} : new String[]{"getsbayunits", "saba_id", "saba_price"};
        if (metag.contains("saba")) return offer ? new String[]{"getsabaoffers", "id", "offer_price"} : new String[]{"getsabaunits", "saba_id", "saba_price"};
        if (metag.contains("why")) return new String[]{"getwhyunits", "why_id", "why_price"};
        if (metag.contains("adenet")) return new String[]{"getadennetunits", "id", "price"};
        return new String[]{"getadslwliner", "id", "unit_price"};
    }

    /**
     * addEditOp of the kiosk (metag: a unit or package by unit_id, or a wholesale quantity in anothersum) and of
     * remittances (MsendActivity: sendermobile, sender, receiver, currency, transfercms, anothersum; reply transno,
     * inserted_id); every other call is a service request of OpsMethods.
     */
    Map<String, Object> addEditOp(StubServer.Call c) throws Exception {
        String metag = c.p("metag");
        if (!metag.isEmpty()) {
            String amount = c.p("anothersum"), title = "جملة " + metag;
            if (amount.isEmpty()) {
                String[] u = units(metag, c.p("secmetag"));
                for (Map<String, Object> row : state.rows(u[0])) {
                    if (c.p("unit_id").equals(row.get(u[1]))) amount = String.valueOf(row.get(u[2]));
                }
                if (amount.isEmpty()) return StubServer.fail("الفئة غير موجودة");
                title = "تسديد فئة " + metag;
            }
            return pay(c, metag.replace("_selected", ""), c.p("tel"), amount, title);
        }
        if (c.params.containsKey("sendermobile")) return remittance(c);
        return ops.addEditOp(c);
    }

    /** Remittance fee: 1% of the amount typed (the value getPercentSendMoney gets), at least 200 rials. */
    private static BigDecimal fee(BigDecimal amount) {
        return amount.divide(new BigDecimal(100)).max(new BigDecimal(200));
    }

    private Map<String, Object> percentSendMoney(StubServer.Call c) {
        BigDecimal amount = number(c.p("amount"));
        if (amount.signum() <= 0) return StubServer.fail("اكتب المبلغ اولا");
        return StubServer.ok("مبلغ عمولة الارسال: " + State.plain(fee(amount)));
    }

    /** The amount in the chosen currency (getcurrency price = rial value of one unit) plus the fee shown for the amount typed. */
    private Map<String, Object> remittance(StubServer.Call c) {
        String rate = "1", company = "";
        for (Map<String, Object> cur : state.rows("getcurrency")) {
            if (c.p("currency").equals(cur.get("id"))) rate = String.valueOf(cur.get("price"));
        }
        for (Map<String, Object> t : state.rows("gettransfers")) {
            if (c.p("transfercms").equals(t.get("id"))) company = String.valueOf(t.get("transf_name"));
        }
        BigDecimal amount = number(c.p("anothersum")).multiply(number(rate));
        String total = amount.signum() <= 0 ? "0" : State.plain(amount.add(fee(number(c.p("anothersum")))));
        String service = c.p("operation_id").isEmpty() ? "msend" : c.p("operation_id");
        Map<String, Object> r = charge(c, service, c.p("tel"), total, "حوالة " + company + " الى " + c.p("receiver"));
        if (!done(r)) return r;
        String transno = state.randomDigits(8);
        Map<String, String> op = state.ops.get(state.ops.size() - 1);
        op.put("opitem_sender", c.p("sender"));
        op.put("opitem_receiver", c.p("receiver"));
        op.put("opitem_transno", transno);
        r.put("success", "تم ارسال الحوالة بنجاح، رقم الحوالة: " + transno + " للمستلم " + c.p("receiver")
                + "، المبلغ " + c.p("anothersum"));
        r.put("transno", transno);
        return r;
    }

    /** Transfer (android/daily): the caller's balance to client tocid, one ledger row on each side. */
    private Map<String, Object> transfer(StubServer.Call c) {
        State.Client to = state.clients.get(c.p("tocid"));
        if (to == null || to == c.client) return StubServer.fail("رقم الحساب غير صحيح");
        BigDecimal sum = number(c.p("amount"));
        if (sum.signum() <= 0) return StubServer.fail("المبلغ غير صحيح");
        if (State.shortOf(c.client, sum) != null) return StubServer.fail(State.shortOf(c.client, sum));
        String id = state.nextId(), payan = c.p("payan");
        state.post(c.client, sum, "2", "transfer", "تحويل الى حساب " + to.info.get("name") + " " + payan, id);
        state.post(to, sum, "1", "transfer", "تحويل من حساب " + c.client.info.get("name") + " " + payan, id);
        Map<String, Object> r = StubServer.ok("تم تحويل مبلغ " + State.plain(sum) + " ريال الى حساب " + to.info.get("name"));
        r.put("isinsert", "1");
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    /** A client's name by account number (tocid), or by mobile (action=findnamebymobile, reply key name). */
    private Map<String, Object> getClient(StubServer.Call c) {
        if (c.p("action").equals("findnamebymobile")) {
            State.Client cl = state.byLogin(c.p("mobile"));
            if (cl == null) return StubServer.fail("");
            Map<String, Object> r = StubServer.ok("1");
            r.put("name", cl.info.get("name"));
            return r;
        }
        State.Client cl = state.clients.get(c.p("tocid"));
        return cl == null ? StubServer.fail("لا يوجد حساب بهذا الرقم") : StubServer.ok(cl.info.get("name"));
    }

    /**
     * Self funding: action=addamount declares a transfer made to our Kuraimi account and credits it at once
     * (reply paid_id); a client whose Kuraimi name is not known yet is first asked for it (change "1", name).
     * action=changename stores that name (kname).
     */
    private Map<String, Object> sndfme(StubServer.Call c) {
        if (c.p("action").equals("changename")) {
            if (c.p("kname").isEmpty()) return StubServer.fail("جميع الحقول مطلوبة");
            c.client.info.put("kname", c.p("kname"));
            return StubServer.ok("تم حفظ اسمك، قم باضافة المبلغ مرة اخرى");
        }
        BigDecimal sum = number(c.p("amount"));
        if (sum.signum() <= 0) return StubServer.fail("المبلغ غير صحيح");
        if (c.client.info.getOrDefault("kname", "").isEmpty()) {
            Map<String, Object> r = StubServer.fail("اكتب اسمك كما هو في حسابك بالكريمي");
            r.put("change", "1");
            r.put("name", c.client.info.get("name"));
            return r;
        }
        String id = state.nextId();
        state.post(c.client, sum, "1", "deposit", "ايداع عبر الكريمي باسم " + c.client.info.get("kname"), id);
        Map<String, Object> r = StubServer.ok("تم اضافة مبلغ " + State.plain(sum) + " ريال الى حسابك، رقم السند " + id);
        r.put("paid_id", id);
        r.put("userbalance", State.plain(c.client.balance));
        return r;
    }

    /** E-cards: getbanksrvs, getbankunits (of service_id), dobankcard (qty cards of unit unitid, codes in success). */
    private Map<String, Object> bankMngr(StubServer.Call c) {
        if (c.p("action").equals("getbanksrvs")) return StubServer.ok("1", state.rows("getbanksrvs"));
        List<Map<String, Object>> units = new ArrayList<>();
        for (Map<String, Object> u : state.rows("getbankunits")) {
            if (c.p("service_id").isEmpty() || c.p("service_id").equals(u.get("service_id"))) units.add(u);
        }
        if (c.p("action").equals("getbankunits")) return StubServer.ok("1", units);
        Map<String, Object> unit = null;
        for (Map<String, Object> u : units) {
            if (c.p("unitid").equals(u.get("id"))) unit = u;
        }
        if (unit == null) return StubServer.fail("الفئة غير موجودة");
        if (!c.p("qty").matches("[1-9]\\d{0,2}")) return StubServer.fail("الكمية غير صحيحة");
        int qty = Integer.parseInt(c.p("qty"));
        String total = State.plain(number(String.valueOf(unit.get("unit_price"))).multiply(new BigDecimal(qty)));
        String mobile = c.p("mobile").isEmpty() ? null : c.p("mobile");
        Map<String, Object> r = charge(c, "cards", mobile, total, "شراء " + qty + " كرت " + unit.get("unit_name"));
        if (!done(r)) return r;
        StringBuilder cards = new StringBuilder(unit.get("unit_name") + "\n");
        for (int i = 0; i < qty; i++) {
            cards.append("رقم الكرت: ").append(state.randomDigits(12))
                    .append(" الرقم التسلسلي: ").append(state.nextId()).append("\n");
        }
        state.ops.get(state.ops.size() - 1).put("opitem_notes", cards.toString());
        r.put("success", cards.toString());
        return r;
    }

    /**
     * Auto top-up rules of the caller: addreq, updatereq, delreq, getdatareq; getopsadidli lists the runs (the
     * operations a rule made: item_id, req_id, date_created, before_balance => after_balance of the line's credit).
     * Both listings first run the rules.
     */
    private Map<String, Object> sadidli(StubServer.Call c) {
        List<Map<String, String>> mine = rules.computeIfAbsent(c.client.id(), k -> new ArrayList<>());
        String action = c.p("action");
        if (action.matches("getdatareq|getopsadidli")) runRules(c, mine);
        if (action.equals("getdatareq")) return StubServer.ok("1", mine);
        if (action.equals("getopsadidli")) {
            List<Map<String, String>> runs = new ArrayList<>();
            for (Map<String, String> op : state.ops) {
                if (!c.client.id().equals(op.get("client_id")) || !op.containsKey("req_id")) continue;
                Map<String, String> run = new LinkedHashMap<>();
                run.put("item_id", op.get("opitem_id"));
                run.put("req_id", op.get("req_id"));
                run.put("date_created", op.get("opitem_date_posted"));
                run.put("before_balance", op.get("before_balance"));
                run.put("after_balance", op.get("after_balance"));
                runs.add(run);
            }
            return StubServer.ok("1", runs);
        }
        Map<String, String> rule = null;
        for (Map<String, String> x : mine) {
            if (x.get("id").equals(c.p("id"))) rule = x;
        }
        if (action.equals("delreq")) {
            if (rule == null) return StubServer.fail("الطلب غير موجود");
            mine.remove(rule);
            return StubServer.ok("تم حذف الطلب");
        }
        if (!c.p("mobile").matches("\\d{8,9}")) return StubServer.fail("رقم الهاتف غير صحيح");
        if (number(c.p("balance")).signum() <= 0 || number(c.p("amount")).signum() <= 0)
            return StubServer.fail("الحد الادنى والمبلغ يجب ان يكونا ارقاما");
        if (action.equals("updatereq") && rule == null) return StubServer.fail("الطلب غير موجود");
        if (rule == null) {
            rule = new LinkedHashMap<>();
            rule.put("id", state.nextId());
            mine.add(rule);
        }
        rule.put("mobile", c.p("mobile"));
        rule.put("balance", c.p("balance"));
        rule.put("amount", c.p("amount"));
        List<Map<String, String>> row = new ArrayList<>();
        row.add(rule);
        return StubServer.ok(action.equals("addreq") ? "تمت اضافة الطلب بنجاح" : "تم تعديل الطلب بنجاح", row);
    }

    /** Each rule whose number's line credit is under its minimum pays the number its amount (pay); the run is kept on the operation. */
    private void runRules(StubServer.Call c, List<Map<String, String>> mine) {
        for (Map<String, String> rule : mine) {
            Line l = line(rule.get("mobile"));
            String before = State.plain(l.credit);
            if (l.credit.compareTo(number(rule.get("balance"))) >= 0) continue;
            if (!done(pay(c, "sadidli", rule.get("mobile"), rule.get("amount"), "سدديلي: تسديد تلقائي"))) continue;
            Map<String, String> op = state.ops.get(state.ops.size() - 1);
            op.put("req_id", rule.get("id"));
            op.put("before_balance", before);
            op.put("after_balance", State.plain(l.credit));
        }
    }

    /** Receipt page for WebActivity1: id = operation (remittance), or with type=paids a deposit; token checked. */
    private Object receipt(StubServer.Call c) {
        State.Client cl = state.signed(c, c.p("id"));
        if (cl == null) return "<html><body>رابط غير صالح</body></html>";
        StringBuilder html = new StringBuilder("<html><body dir=\"rtl\"><h3>" + cl.info.get("name_f") + "</h3>");
        List<Map<String, String>> rows = c.p("type").equals("paids") ? state.ledger : state.ops;
        for (Map<String, String> row : rows) {
            if (!cl.id().equals(row.get("client_id"))) continue;
            if (!c.p("id").equals(row.get(c.p("type").equals("paids") ? "sanad" : "opitem_id"))) continue;
            for (Map.Entry<String, String> e : row.entrySet()) {
                if (!e.getValue().isEmpty()) html.append("<p>").append(e.getKey()).append(": ").append(e.getValue()).append("</p>");
            }
        }
        return html.append("<button onclick=\"window.print()\">طباعة</button></body></html>").toString();
    }
}
