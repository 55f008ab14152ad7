package melrovio.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Management (issue 8): a manager's sub-clients (getMeClients, mngrClient: activate/unactivate, rstpass,
 * setdevice, delsimnums; the photos of a client added through register), SIM stock per sub-client (addSim,
 * getSimBagat, getSimArgam), Wi-Fi networks with their units and cards (getDataMyWifiNets, getDataWifiUnits,
 * actionWifi, getDataWifi, getDataWifiGallary, getWifiNetworks, getWifiUnits) and the kiosk's sale of a card
 * (addEditOp with wifiunit). A sub-client is a client whose info parent_id is its manager; a deactivated client
 * (isactive "0") is refused by AccountMethods.login.
 */
public class ManageMethods {

    static final int PAGE = 20, CARDS_PAGE = 100;

    private final State state;
    private final StubServer server;
    /** client id -> the photos sent when it was registered. */
    public final Map<String, List<StubServer.Upload>> photos = new LinkedHashMap<>();
    /** SIM batches {simtbl_id, client_id, price} and numbers {simlist_id, simtbl_id, client_id, simlist_number, simlist_active}. */
    public final List<Map<String, String>> simBatches = new ArrayList<>(), sims = new ArrayList<>();
    /** Networks {id, name, client_id (owner)}, units {id, network_id, name, price}, cards {id, network_id, unit_id, username, password, status "0" free / "1" sold}. */
    public final List<Map<String, String>> networks, units, cards;

    ManageMethods(StubServer s) {
        server = s;
        state = s.state;
        networks = copy(state.rows("getwifinetworks"));
        units = copy(state.rows("getwifiunits"));
        cards = copy(state.rows("wificards"));
        s.method("getMeClients", this::getMeClients);
        s.method("mngrClient", this::mngrClient);
        StubServer.Method register = s.area(StartMethods.class)::register;
        s.open("register", c -> keepPhotos(c, register.handle(c)));
        s.method("addSim", this::addSim);
        s.method("getSimBagat", this::getSimBagat);
        s.method("getSimArgam", this::getSimArgam);
        // the operation form's SIM field: the caller's unsold numbers that start with what it typed
        s.method("getSimNumbers", c -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> sim : sims) {
                if (sim.get("client_id").equals(c.client.id()) && sim.get("simlist_active").equals("0")
                        && sim.get("simlist_number").startsWith(c.p("numbersim"))) rows.add(Map.of("simlist_number", sim.get("simlist_number")));
            }
            return StubServer.ok("1", rows);
        });
        s.method("getDataMyWifiNets", c -> StubServer.ok("1", pick(networks, "client_id", c.client.id(), "id", "name")));
        s.method("getDataWifiUnits", c -> own(c) == null ? StubServer.fail("الشبكة غير موجودة")
                : StubServer.ok("1", pick(units, "network_id", c.p("networkid"), "id", "name", "price")));
        s.method("actionWifi", this::actionWifi);
        s.method("getDataWifi", this::getDataWifi);
        s.method("getDataWifiGallary", this::gallery);
        s.method("getWifiNetworks", this::getWifiNetworks);
        s.method("getWifiUnits", c -> StubServer.ok("1", c.p("wifinetwork").matches("|0") ? units
                : pick(units, "network_id", c.p("wifinetwork"), "id", "network_id", "name", "price")));
        StubServer.Method addEditOp = s.area(PayMethods.class)::addEditOp;
        s.method("addEditOp", c -> c.p("wifiunit").matches("|0") ? addEditOp.handle(c) : sellCard(c));
    }

    private static List<Map<String, String>> copy(List<Map<String, Object>> rows) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) out.add(State.strings(r));
        return out;
    }

    /** The rows whose key equals value, with only the named keys. */
    private static List<Map<String, String>> pick(List<Map<String, String>> rows, String key, String value, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) {
            if (!value.equals(r.get(key))) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (String k : keys) m.put(k, r.get(k));
            out.add(m);
        }
        return out;
    }

    // ---- sub-clients ----

    /** The caller's sub-client with this id, else null. */
    private State.Client child(StubServer.Call c, String id) {
        State.Client cl = state.clients.get(id);
        return cl != null && c.client.id().equals(cl.info.get("parent_id")) ? cl : null;
    }

    /** The caller's sub-clients by client id after lastid, matching txtsearch in id, name, shop name or tel. */
    private Map<String, Object> getMeClients(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        long last = c.p("lastid").matches("\\d+") ? Long.parseLong(c.p("lastid")) : 0;
        for (State.Client cl : state.clients.values()) {
            Map<String, String> i = cl.info;
            if (rows.size() >= PAGE || child(c, cl.id()) == null || Long.parseLong(cl.id()) <= last) continue;
            if (!(cl.id() + i.get("name") + i.get("name_f") + i.get("tel")).contains(c.p("txtsearch"))) continue;
            Map<String, String> r = new LinkedHashMap<>();
            for (String k : new String[]{"client_id", "name", "name_f", "tel", "isactive", "ismngr"}) r.put(k, i.get(k));
            r.put("devicenum", i.getOrDefault("devicenum", ""));
            r.put("balance", State.plain(cl.balance));
            rows.add(r);
        }
        return StubServer.ok("1", rows);
    }

    private Map<String, Object> mngrClient(StubServer.Call c) {
        if (c.p("act").equals("delsimnums")) {
            List<String> nums = List.of(c.p("nums").split(","));
            int n = sims.size();
            sims.removeIf(sim -> nums.contains(sim.get("simlist_id")) && mine(c, sim.get("client_id")));
            return StubServer.ok("تم حذف " + (n - sims.size()) + " رقم");
        }
        State.Client cl = child(c, c.p("childid"));
        if (cl == null) return StubServer.fail("العميل غير موجود ضمن عملائك");
        switch (c.p("act")) {
            case "activate":
                cl.info.put("isactive", "1");
                return StubServer.ok("تم تفعيل حساب العميل");
            case "unactivate":
                cl.info.put("isactive", "0");
                cl.sessions.clear();
                return StubServer.ok("تم الغاء تفعيل حساب العميل، لن يتمكن من الدخول");
            case "rstpass":
                cl.pass = state.randomDigits(6);
                return StubServer.ok("كلمة السر الجديدة للعميل: " + cl.pass);
            case "setdevice":
                cl.info.put("devicenum", c.p("childdv"));
                List<String> dv = server.area(StartMethods.class).devices.get(cl.id());
                if (dv != null && !dv.contains(c.p("childdv"))) dv.add(c.p("childdv"));
                return StubServer.ok("تم حفظ رقم جهاز العميل");
            default:
                return StubServer.fail("الاجراء غير معروف");
        }
    }

    /** Keeps the photos sent with a new client (register.php) once it is created. */
    private Map<String, Object> keepPhotos(StubServer.Call c, Map<String, Object> reply) {
        State.Client cl = state.byLogin(c.p("email"));
        if ("".equals(reply.get("error")) && cl != null && !c.files.isEmpty()) photos.put(cl.id(), new ArrayList<>(c.files));
        return reply;
    }

    // ---- SIM stock ----

    /** True when client id is the caller or one of its sub-clients. */
    private boolean mine(StubServer.Call c, String id) {
        return c.client.id().equals(id) || child(c, id) != null;
    }

    /** The filter: childid when given (one of the caller's), else the caller and all its sub-clients. */
    private boolean inScope(StubServer.Call c, String id) {
        return c.p("childid").isEmpty() ? mine(c, id) : c.p("childid").equals(id) && mine(c, id);
    }

    /** Numbers frmsim..tosim and/or the list txtsim (lines, commas) into a new batch of childid at simprice each. */
    private Map<String, Object> addSim(StubServer.Call c) {
        String owner = c.p("childid").isEmpty() ? c.client.id() : c.p("childid");
        if (!mine(c, owner)) return StubServer.fail("العميل غير موجود ضمن عملائك");
        if (!c.p("simprice").matches("\\d+(\\.\\d+)?")) return StubServer.fail("سعر الشريحة غير صحيح");
        List<String> nums = new ArrayList<>();
        for (String t : c.p("txtsim").split("[,\\s]+")) {
            if (!t.isEmpty()) nums.add(t);
        }
        if (!c.p("frmsim").isEmpty() || !c.p("tosim").isEmpty()) {
            if (!c.p("frmsim").matches("\\d+") || !c.p("tosim").matches("\\d+")) return StubServer.fail("بداية ونهاية الارقام غير صحيحة");
            long from = Long.parseLong(c.p("frmsim")), to = Long.parseLong(c.p("tosim"));
            if (to < from || to - from >= 1000) return StubServer.fail("المدى غير صحيح (الحد الاقصى 1000 رقم)");
            for (long n = from; n <= to; n++) nums.add(String.valueOf(n));
        }
        String batch = state.nextId();
        int added = 0;
        for (String n : nums) {
            if (!n.matches("\\d{6,12}")) return StubServer.fail("رقم غير صحيح: " + n);
            if (State.find(sims, "simlist_number", n) != null) continue;
            Map<String, String> sim = new LinkedHashMap<>();
            sim.put("simlist_id", state.nextId());
            sim.put("simtbl_id", batch);
            sim.put("client_id", owner);
            sim.put("simlist_number", n);
            sim.put("simlist_active", "0");
            sims.add(sim);
            added++;
        }
        if (added == 0) return StubServer.fail("لا توجد ارقام جديدة للاضافة");
        simBatches.add(new LinkedHashMap<>(Map.of("simtbl_id", batch, "client_id", owner, "price", c.p("simprice"))));
        return StubServer.ok("تم اضافة " + added + " شريحة");
    }

    /** The batches in scope: client name, numbers left in the batch, their total price. */
    private Map<String, Object> getSimBagat(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> b : simBatches) {
            if (!inScope(c, b.get("client_id"))) continue;
            int qty = pick(sims, "simtbl_id", b.get("simtbl_id"), "simlist_id").size();
            Map<String, String> r = new LinkedHashMap<>();
            r.put("name", state.clients.get(b.get("client_id")).info.get("name"));
            r.put("simtbl_qty", String.valueOf(qty));
            r.put("simtbl_sumprice", State.plain(new BigDecimal(b.get("price")).multiply(BigDecimal.valueOf(qty))));
            rows.add(r);
        }
        return StubServer.ok("1", rows);
    }

    /** The numbers in scope, optionally only sold (status 1) or not sold (0). */
    private Map<String, Object> getSimArgam(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> sim : sims) {
            if (!inScope(c, sim.get("client_id")) || !c.p("status").matches("|" + sim.get("simlist_active"))) continue;
            Map<String, String> r = new LinkedHashMap<>();
            r.put("simlist_id", sim.get("simlist_id"));
            r.put("name", state.clients.get(sim.get("client_id")).info.get("name"));
            r.put("simlist_number", sim.get("simlist_number"));
            r.put("simlist_active", sim.get("simlist_active"));
            rows.add(r);
        }
        return StubServer.ok("1", rows);
    }

    // ---- Wi-Fi ----

    /** The caller's network networkid, else null. */
    private Map<String, String> own(StubServer.Call c) {
        Map<String, String> net = State.find(networks, "id", c.p("networkid"));
        return net != null && net.get("client_id").equals(c.client.id()) ? net : null;
    }

    /** action add (name, price), save / delete (unitid), putcards (unitid, textcards) on the caller's network; delcard (cardid) in any of the caller's networks. */
    private Map<String, Object> actionWifi(StubServer.Call c) {
        Map<String, String> net = own(c);
        if (net == null) return StubServer.fail("الشبكة غير موجودة");
        Map<String, String> unit = State.find(units, "id", c.p("unitid"));
        if (c.p("action").equals("add")) {
            if (c.p("name").isEmpty() || !c.p("price").matches("\\d+(\\.\\d+)?")) return StubServer.fail("اكتب الفئة وسعرها");
            units.add(new LinkedHashMap<>(Map.of("id", state.nextId(), "network_id", net.get("id"), "name", c.p("name"), "price", c.p("price"))));
            return StubServer.ok("تم اضافة الفئة " + c.p("name"));
        }
        if (c.p("action").equals("delcard"))
            return cards.removeIf(card -> card.get("id").equals(c.p("cardid"))
                    && State.find(networks, "id", card.get("network_id")).get("client_id").equals(c.client.id()))
                    ? StubServer.ok("تم حذف الكرت") : StubServer.fail("الكرت غير موجود");
        if (unit == null || !unit.get("network_id").equals(net.get("id"))) return StubServer.fail("الفئة غير موجودة");
        switch (c.p("action")) {
            case "save":
                if (c.p("name").isEmpty() || !c.p("price").matches("\\d+(\\.\\d+)?")) return StubServer.fail("اكتب الفئة وسعرها");
                unit.put("name", c.p("name"));
                unit.put("price", c.p("price"));
                return StubServer.ok("تم حفظ الفئة");
            case "delete":
                units.remove(unit);
                cards.removeIf(card -> card.get("unit_id").equals(c.p("unitid")));
                return StubServer.ok("تم حذف الفئة وكروتها");
            case "putcards":
                int added = 0;
                for (String t : c.p("textcards").split("[,;\\s]+")) {
                    if (t.isEmpty() || State.find(pick(cards, "network_id", net.get("id"), "username"), "username", t) != null) continue;
                    cards.add(new LinkedHashMap<>(Map.of("id", state.nextId(), "network_id", net.get("id"), "unit_id",
                            unit.get("id"), "username", t, "password", t, "status", "0")));
                    added++;
                }
                return added == 0 ? StubServer.fail("لا توجد كروت جديدة") : StubServer.ok("تم اضافة " + added + " كرت الى فئة " + unit.get("name"));
            default:
                return StubServer.fail("الاجراء غير معروف");
        }
    }

    /** A page of the network's cards after lastid, optionally of one unit and one status. */
    private Map<String, Object> getDataWifi(StubServer.Call c) {
        if (own(c) == null) return StubServer.fail("الشبكة غير موجودة");
        long last = c.p("lastid").matches("\\d+") ? Long.parseLong(c.p("lastid")) : 0;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> card : cards) {
            if (rows.size() >= CARDS_PAGE || !card.get("network_id").equals(c.p("networkid")) || Long.parseLong(card.get("id")) <= last
                    || !c.p("unitid").matches("|" + card.get("unit_id")) || !c.p("status").matches("|" + card.get("status"))) continue;
            Map<String, String> r = new LinkedHashMap<>(card);
            r.put("unitname", State.find(units, "id", card.get("unit_id")).get("name"));
            rows.add(r);
        }
        return StubServer.ok("1", rows);
    }

    /** The stock per unit of the caller's network: cards not sold and sold. */
    private Map<String, Object> gallery(StubServer.Call c) {
        if (own(c) == null) return StubServer.fail("الشبكة غير موجودة");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> unit : pick(units, "network_id", c.p("networkid"), "id", "name")) {
            int avail = 0, paid = 0;
            for (Map<String, String> card : pick(cards, "unit_id", unit.get("id"), "status")) {
                if (card.get("status").equals("1")) paid++;
                else avail++;
            }
            Map<String, String> r = new LinkedHashMap<>();
            r.put("unit_id", unit.get("id"));
            r.put("unit_name", unit.get("name"));
            r.put("network_id", c.p("networkid"));
            r.put("avail_qty", String.valueOf(avail));
            r.put("paid_qty", String.valueOf(paid));
            r.put("status", "1");
            rows.add(r);
        }
        return StubServer.ok("1", rows);
    }

    /** Every network, or those whose name holds one of the parts of networks ("@@@@"-separated: a search or the SSIDs around). */
    private Map<String, Object> getWifiNetworks(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> net : networks) {
            boolean match = c.p("networks").replace("@", "").isEmpty();
            for (String part : c.p("networks").split("@@@@")) {
                match |= !part.isEmpty() && net.get("name").contains(part);
            }
            if (match) rows.add(net);
        }
        return StubServer.ok("1", rows);
    }

    /** The kiosk's purchase: one free card of wifiunit, charged at the unit's price, marked sold, its user name and password in the reply. */
    private Map<String, Object> sellCard(StubServer.Call c) {
        Map<String, String> unit = State.find(units, "id", c.p("wifiunit"));
        if (unit == null || !unit.get("network_id").equals(c.p("wifinetwork"))) return StubServer.fail("الفئة غير موجودة");
        Map<String, String> card = null;
        for (Map<String, String> k : cards) {
            if (card == null && k.get("unit_id").equals(unit.get("id")) && k.get("status").equals("0")) card = k;
        }
        if (card == null) return StubServer.fail("لا توجد كروت متاحة لهذه الفئة حالياً");
        String net = State.find(networks, "id", unit.get("network_id")).get("name");
        Map<String, Object> r = server.area(PayMethods.class).charge(c, "wifi", null, unit.get("price"), "كرت واي فاي " + net + " فئة " + unit.get("name"));
        if (!"".equals(r.get("error"))) return r;
        card.put("status", "1");
        r.put("success", "تم شراء كرت " + net + " فئة " + unit.get("name") + "\nاسم المستخدم: " + card.get("username")
                + "\nكلمة المرور: " + card.get("password"));
        return r;
    }
}
