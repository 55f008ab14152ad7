package melrovio.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** Account and session: android/login, android/logout, android/getBalance. */
public class AccountMethods {

    private final State state;

    AccountMethods(StubServer s) {
        state = s.state;
        s.open("login", this::login);
        s.method("logout", this::logout);
        s.method("getBalance", this::getBalance);
    }

    /** clientlogin (login name or tel) + clientpass → a new session and token, and the profile in data. */
    private Map<String, Object> login(StubServer.Call c) {
        State.Client cl = state.byLogin(c.p("clientlogin"));
        if (cl == null || !cl.pass.equals(c.p("clientpass"))) return StubServer.fail("اسم الدخول او كلمة المرور غير صحيحة");
        if ("0".equals(cl.info.get("isactive"))) return StubServer.fail("حسابك موقوف، تواصل مع الادارة");
        String session = state.randomHex(16), token = state.randomHex(16);
        cl.sessions.put(session, token);
        Map<String, Object> data = new LinkedHashMap<>(cl.info);
        data.put("session", session);
        data.put("token", token);
        return StubServer.ok("تم تسجيل الدخول بنجاح", data);
    }

    /** Ends this session, or every session of the client with all=1. */
    private Map<String, Object> logout(StubServer.Call c) {
        if (c.p("all").equals("1")) c.client.sessions.clear();
        else c.client.sessions.remove(c.p("session"));
        return StubServer.ok("تم تسجيل الخروج بنجاح");
    }

    private Map<String, Object> getBalance(StubServer.Call c) {
        Map<String, Object> r = StubServer.ok("الرصيد: " + State.plain(c.client.balance) + " ريال");
        r.put("balance", State.plain(c.client.balance));
        return r;
    }
}
