package melrovio.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stand-in server's shared state: clients with passwords, sessions and balances, and the seed. */
public class State {

    /** A client (an agent's account). */
    public static class Client {
        /** The profile as the app saves it at login (client_id, name, name_f, tel, ismngr, ...). */
        public final Map<String, String> info = new LinkedHashMap<>();
        public String login, pass;
        public BigDecimal balance = BigDecimal.ZERO;
        /** Live sessions: session -> the token handed out with it at login. */
        public final Map<String, String> sessions = new LinkedHashMap<>();

        public String id() { return info.get("client_id"); }
    }

    /** Every top-level key of every seed/*.json file (catalogue rows for the areas). */
    public final Map<String, Object> seed = new LinkedHashMap<>();
    public final Map<String, Client> clients = new LinkedHashMap<>();
    /**
     * Every move of a client's balance, oldest first (seed "ledger" + post()): rows {id, client_id, date yyyy-MM-dd,
     * payan, amount, toto "1" credit (له) / "2" debit (عليه), service, sanad}. The reports are computed from it.
     */
    public final List<Map<String, String>> ledger = new ArrayList<>();
    /**
     * Operations (the app's opitem rows), oldest first: {opitem_id, client_id, service, opitem_operation_id,
     * operation_name, opitem_tel, opitem_price, opitem_amount, opitem_isDone, opitem_isSeen, opitem_date_posted,
     * opitem_notes, opitem_sender, opitem_receiver, opitem_transno}; PayMethods.charge adds one per payment.
     */
    public final List<Map<String, String>> ops = new ArrayList<>();
    private long seq = 1000;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    State(Path seedDir) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(seedDir, "*.json")) {
            for (Path f : files) seed.putAll((Map<String, Object>) Json.read(Files.readString(f)));
        }
        for (Map<String, Object> row : rows("clients")) {
            Client c = new Client();
            c.info.putAll(strings(row));
            c.login = c.info.remove("login");
            c.pass = c.info.remove("pass");
            c.balance = new BigDecimal(c.info.remove("balance"));
            clients.put(c.id(), c);
            seq = Math.max(seq, Long.parseLong(c.id()));
        }
        for (Map<String, Object> row : rows("ledger")) ledger.add(strings(row));
    }

    /**
     * Moves c's balance by amount (toto "1" adds, "2" takes) and writes its ledger row; returns the row.
     * service: yem, mtn, saba, why, adsl, line for telecom payments (they earn the client's prcnt_<service>),
     * transfer, deposit, or the operation_id (getOps) of a service request. sanad: the operation/voucher number.
     */
    public Map<String, String> post(Client c, BigDecimal amount, String toto, String service, String payan, String sanad) {
        c.balance = toto.equals("1") ? c.balance.add(amount) : c.balance.subtract(amount);
        Map<String, String> e = new LinkedHashMap<>();
        e.put("id", nextId());
        e.put("client_id", c.id());
        e.put("date", java.time.LocalDate.now().toString());
        e.put("payan", payan);
        e.put("amount", plain(amount));
        e.put("toto", toto);
        e.put("service", service);
        e.put("sanad", sanad);
        ledger.add(e);
        return e;
    }

    /** The rows of a seed list (empty when the seed has none). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> rows(String name) {
        Object v = seed.get(name);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    /** A new id, above every seeded one. */
    public String nextId() {
        return String.valueOf(++seq);
    }

    /** Random lower-case hex of n bytes (sessions, tokens). */
    public String randomHex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Random decimal digits, n of them (passwords, codes, card and remittance numbers). */
    public String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    /** The refusal when c's balance is short of amount, else null. */
    public static String shortOf(Client c, BigDecimal amount) {
        return c.balance.compareTo(amount) < 0 ? "رصيدك غير كافي لتنفيذ العملية، رصيدك الحالي " + plain(c.balance) + " ريال" : null;
    }

    /** Now as the server stamps rows: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A row with every value as text. */
    public static Map<String, String> strings(Map<String, Object> row) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) m.put(e.getKey(), String.valueOf(e.getValue()));
        return m;
    }

    /** The first row whose key equals value, null if none. */
    public static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> r : rows) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** The client of a page link signed as the app signs it (token = md5Hex(key + its login token + tail)), else null. */
    public Client signed(StubServer.Call c, String tail) {
        Client cl = clients.get(c.p("cid"));
        for (String t : cl == null ? List.<String>of() : cl.sessions.values())
            if (StubServer.md5Hex(c.p("key") + t + tail).equalsIgnoreCase(c.p("token"))) return cl;
        return null;
    }

    /** A client by login name or tel, null if none. */
    public Client byLogin(String name) {
        for (Client c : clients.values()) {
            if (name.equals(c.login) || name.equals(c.info.get("tel"))) return c;
        }
        return null;
    }

    /** An amount as the app shows it: no exponent, no trailing zeros. */
    public static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }
}
