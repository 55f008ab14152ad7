package melrovio.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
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
            for (Map.Entry<String, Object> e : row.entrySet()) c.info.put(e.getKey(), String.valueOf(e.getValue()));
            c.login = c.info.remove("login");
            c.pass = c.info.remove("pass");
            c.balance = new BigDecimal(c.info.remove("balance"));
            clients.put(c.id(), c);
            seq = Math.max(seq, Long.parseLong(c.id()));
        }
        for (Map<String, Object> row : rows("ledger")) {
            Map<String, String> e = new LinkedHashMap<>();
            for (Map.Entry<String, Object> f : row.entrySet()) e.put(f.getKey(), String.valueOf(f.getValue()));
            ledger.add(e);
        }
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
