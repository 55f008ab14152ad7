package melrovio.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

/**
 * Start and account (issue 4): register.php, rstPass, getwhatsnums, reqMobileConfirmSV, setMeDevice, and what the
 * web home loads: getreportcuts (computed in ReportMethods), getMeCids, getSettings, getSlide (pictures under slider/), getAds and the catalogues of HomeDataLoader.
 * A client registered here must confirm a device (code by SMS, or setMeDevice) before its account data is served.
 */
public class StartMethods {

    private final State state;
    /** client id -> confirmed device numbers; clients not in it (the seed) are not checked. */
    public final Map<String, List<String>> devices = new HashMap<>();
    /** mobile -> the last SMS the server sent to it (new password, device code). */
    public final Map<String, String> sms = new HashMap<>();
    /** mobile -> {token, passcode} of a pending device confirmation. */
    private final Map<String, String[]> pending = new HashMap<>();

    static final String NOT_CONFIRMED = "لم تقم بتأكيد الحساب الخاص بك، قم بتأكيد جهازك";

    StartMethods(StubServer s) {
        state = s.state;
        // register: opened by ManageMethods, which keeps the photos sent with it
        s.open("rstPass", this::rstPass);
        s.open("getwhatsnums", c -> with(StubServer.ok("1"), "whatsnums", state.seed.get("whatsnums")));
        s.open("reqMobileConfirmSV", this::reqMobileConfirm);
        s.method("setMeDevice", this::setMeDevice);
        s.method("getreportcuts", c -> !confirmed(c) ? StubServer.fail(NOT_CONFIRMED) : s.area(ReportMethods.class).cuts(c));
        s.method("getMeCids", this::getMeCids);
        s.method("getSettings", c -> settings(c, StubServer.ok("1")));
        s.open("getSlide", c -> StubServer.ok("1", state.rows("slider")));
        s.page("slider/", this::slide);
        s.method("getAds", c -> settings(c, StubServer.ok("1", state.rows("ads"))));
        // getRad: one of the standing ads (seed "rads"), asked for when the client has seen every new ad
        s.method("getRad", c -> {
            List<Map<String, Object>> rads = state.rows("rads");
            return StubServer.ok("1", rads.isEmpty() ? rads : List.of(rads.get(ThreadLocalRandom.current().nextInt(rads.size()))));
        });
        // the catalogues (HomeDataLoader.refreshAll, the kiosk): the seed rows under the method's name
        for (String m : new String[]{"getAdenNetUnits", "getPlaces", "getOpsGroup", "getMtnOffers",
                "getMtnUnits", "getWhyUnits", "getMobileUnits", "getSabaUnits", "getCurrency", "getTransfers",
                "getSabaOffers", "getCity", "getTransport", "getAdslwLiner", "getSbaYOffers", "getSbaYUnits",
                "getMobileOffers"}) {
            s.method(m, c -> StubServer.ok("1", state.rows(m.toLowerCase())));
        }
    }

    private static Map<String, Object> with(Map<String, Object> r, String key, Object value) {
        r.put(key, value);
        return r;
    }

    /** The app's settings (seed "settings"), the support numbers (whats_nums) and the caller's own isyoug and prcnt_*. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> settings(StubServer.Call c, Map<String, Object> r) {
        Object set = state.seed.get("settings");
        if (set != null) r.putAll((Map<String, Object>) set);
        r.put("whats_nums", state.seed.get("whatsnums"));
        r.put("isyoug", c.client.info.getOrDefault("isyoug", ""));
        for (String[] service : ReportMethods.SERVICES)
            r.put("prcnt_" + service[0], c.client.info.getOrDefault("prcnt_" + service[0], ""));
        return r;
    }

    /** The picture of a slide (seed slider "path"): a plain banner in its color. */
    private Object slide(StubServer.Call c) throws Exception {
        for (Map<String, Object> row : state.rows("slider")) {
            if (!c.method.equals(row.get("path"))) continue;
            BufferedImage img = new BufferedImage(720, 280, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(String.valueOf(row.get("color"))));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        return null;
    }

    /** False when the caller is a client that must confirm this device first. */
    private boolean confirmed(StubServer.Call c) {
        List<String> dv = devices.get(c.client.id());
        return dv == null || dv.contains(c.p("device_number"));
    }

    /** New account (or, with idget and a session, an update of the caller or its sub-client). */
    Map<String, Object> register(StubServer.Call c) {
        if (!c.p("idget").isEmpty()) {
            State.Client cl = state.clients.get(c.p("idget"));
            if (c.client == null || cl == null) return StubServer.fail("nologin");
            State.Client same = state.byLogin(c.p("email"));
            if (same != null && same != cl) return StubServer.fail("اسم الدخول مسجل من قبل");
            if (!c.p("email").isEmpty()) cl.login = c.p("email");
            cl.info.put("name", c.p("name_u"));
            cl.info.put("name_f", c.p("name_f"));
            cl.info.put("tel", c.p("tel"));
            cl.info.put("notes", c.p("txt_notes"));
            if (!c.p("pass").isEmpty()) cl.pass = c.p("pass");
            return StubServer.ok("تم تحديث البيانات بنجاح");
        }
        if (c.p("email").isEmpty() || c.p("pass").isEmpty() || c.p("name_u").isEmpty())
            return StubServer.fail("من فضلك اكمل البيانات المطلوبة");
        if (!c.p("tel").matches("\\d{9}")) return StubServer.fail("رقم الموبايل يجب ان يكون تسعة ارقام");
        if (state.byLogin(c.p("email")) != null || state.byLogin(c.p("tel")) != null)
            return StubServer.fail("اسم الدخول او رقم الموبايل مسجل من قبل");
        State.Client cl = new State.Client();
        String id = state.nextId();
        cl.info.put("client_id", id);
        cl.info.put("name", c.p("name_u"));
        cl.info.put("name_f", c.p("name_f"));
        cl.info.put("tel", c.p("tel"));
        cl.info.put("notes", c.p("txt_notes"));
        cl.info.put("path_img", "");
        cl.info.put("ismngr", "0");
        cl.info.put("isactive", "1");
        cl.info.put("isbagat", "0");
        cl.info.put("uploaded_key", "");
        cl.info.put("date_register", LocalDate.now().toString());
        if (c.client != null) cl.info.put("parent_id", c.client.id());
        cl.login = c.p("email");
        cl.pass = c.p("pass");
        state.clients.put(id, cl);
        devices.put(id, new ArrayList<>());
        Map<String, Object> r = StubServer.ok("تم التسجيل بنجاح، رقم حسابك " + id + ". قم بتأكيد حسابك");
        r.put("whatsapp", "1");
        r.put("whatsappnum", String.valueOf(state.seed.get("whatsnums")).split(",")[0]);
        r.put("whatsappmsg", "@CNF" + id);
        return r;
    }

    /** A new password for the account of this mobile, sent to it by SMS. */
    private Map<String, Object> rstPass(StubServer.Call c) {
        State.Client cl = state.byLogin(c.p("mobile"));
        if (cl == null || !c.p("mobile").equals(cl.info.get("tel"))) return StubServer.fail("رقم الموبايل غير مسجل لدينا");
        cl.pass = state.randomDigits(6);
        sms.put(c.p("mobile"), "كلمة المرور الجديدة: " + cl.pass);
        return StubServer.ok("تم ارسال كلمة المرور الجديدة الى رقم موبايلك");
    }

    /** act=reqd: a code by SMS and a token; act=confirmreqd: code + token right -> device dv confirmed. */
    private Map<String, Object> reqMobileConfirm(StubServer.Call c) {
        String mobile = c.p("mobile");
        State.Client cl = state.byLogin(mobile);
        if (cl == null || !mobile.equals(cl.info.get("tel"))) return StubServer.fail("رقم الموبايل غير مسجل لدينا");
        if (c.p("act").equals("reqd")) {
            String token = state.randomHex(8), code = state.randomDigits(4);
            pending.put(mobile, new String[]{token, code});
            sms.put(mobile, "رمز تأكيد الجهاز: " + code);
            return with(StubServer.ok("تم ارسال رمز التأكيد الى رقم موبايلك"), "token", token);
        }
        String[] p = pending.get(mobile);
        if (p == null || !p[0].equals(c.p("mtkn")) || !p[1].equals(c.p("passcode")))
            return StubServer.fail("رمز التأكيد غير صحيح");
        pending.remove(mobile);
        devices.computeIfAbsent(cl.id(), k -> new ArrayList<>()).add(c.p("dv"));
        return StubServer.ok("تم تأكيد الجهاز بنجاح");
    }

    /** Adds device dv to the caller's account, from a device already confirmed. */
    private Map<String, Object> setMeDevice(StubServer.Call c) {
        if (!confirmed(c)) return StubServer.fail("قم بتأكيد جهازك عبر رقم الموبايل اولا");
        List<String> dv = devices.computeIfAbsent(c.client.id(), k -> new ArrayList<>());
        if (!dv.contains(c.p("dv"))) dv.add(c.p("dv"));
        return StubServer.ok("تم اعتماد الجهاز لحسابك");
    }

    /** The caller's accounts: the main one (its balance) and the seeded ones in other currencies. */
    private Map<String, Object> getMeCids(StubServer.Call c) {
        if (!confirmed(c)) return StubServer.fail(NOT_CONFIRMED);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> main = new HashMap<>();
        main.put("client_id", c.client.id());
        main.put("curr_name", "ريال يمني");
        main.put("balance", State.plain(c.client.balance));
        rows.add(main);
        for (Map<String, Object> a : state.rows("accounts")) {
            if (c.client.id().equals(a.get("owner"))) rows.add(a);
        }
        return StubServer.ok("1", rows);
    }
}
