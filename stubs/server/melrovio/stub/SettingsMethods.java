package melrovio.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings and profile (issue 9): getMyDevices, delmydevice (the devices StartMethods keeps; setMeDevice adds),
 * registerWebApp (a web-access code is accepted once), getDataClient and updatePass (EditProfile; the profile
 * update itself is register.php with idget, in StartMethods). Log out everywhere is AccountMethods.logout all=1.
 */
public class SettingsMethods {

    private final State state;
    private final Map<String, List<String>> devices;
    /** Web-access codes already registered. */
    public final Set<String> webCodes = new HashSet<>();

    SettingsMethods(StubServer s) {
        state = s.state;
        devices = s.area(StartMethods.class).devices;
        s.method("getMyDevices", this::getMyDevices);
        s.method("delmydevice", this::delMyDevice);
        s.method("registerWebApp", this::registerWebApp);
        s.method("getDataClient", this::getDataClient);
        s.method("updatePass", this::updatePass);
    }

    /** The caller's devices; a seeded client starts with the device it calls from. */
    private List<String> devicesOf(StubServer.Call c) {
        return devices.computeIfAbsent(c.client.id(), k -> new ArrayList<>(List.of(c.p("device_number"))));
    }

    private Map<String, Object> getMyDevices(StubServer.Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String dv : devicesOf(c)) rows.add(Map.of("num", dv));
        return StubServer.ok("1", rows);
    }

    private Map<String, Object> delMyDevice(StubServer.Call c) {
        if (!devicesOf(c).remove(c.p("dv"))) return StubServer.fail("الجهاز غير موجود");
        return StubServer.ok("تم حذف الجهاز");
    }

    private Map<String, Object> registerWebApp(StubServer.Call c) {
        if (c.p("code").isEmpty() || !webCodes.add(c.p("code"))) return StubServer.fail("الرمز غير صالح او مستخدم من قبل");
        return StubServer.ok("تم تأكيد الدخول عبر الويب");
    }

    private Map<String, Object> getDataClient(StubServer.Call c) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("client_id", c.client.id());
        data.put("email", c.client.login);
        data.put("name_u", c.client.info.get("name"));
        data.put("name_f", c.client.info.get("name_f"));
        data.put("tel", c.client.info.get("tel"));
        data.put("txt_notes", c.client.info.get("notes"));
        return StubServer.ok("1", data);
    }

    private Map<String, Object> updatePass(StubServer.Call c) {
        if (!c.client.pass.equals(c.p("oldpass"))) return StubServer.fail("كلمة المرور الحالية غير صحيحة");
        if (c.p("newpass").isEmpty()) return StubServer.fail("اكتب كلمة المرور الجديدة");
        c.client.pass = c.p("newpass");
        return StubServer.ok("تم تغيير كلمة المرور بنجاح");
    }
}
