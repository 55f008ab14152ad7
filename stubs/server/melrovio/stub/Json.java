package melrovio.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A tiny JSON writer (Map, List, String, other scalars) and reader (numbers and booleans read as their text). */
public final class Json {

    private Json() {}

    public static String write(Object v) {
        StringBuilder s = new StringBuilder();
        write(v, s);
        return s.toString();
    }

    private static void write(Object v, StringBuilder s) {
        if (v == null) {
            s.append("null");
        } else if (v instanceof Map) {
            s.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                s.append(sep);
                write(String.valueOf(e.getKey()), s);
                s.append(':');
                write(e.getValue(), s);
                sep = ",";
            }
            s.append('}');
        } else if (v instanceof List) {
            s.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                s.append(sep);
                write(o, s);
                sep = ",";
            }
            s.append(']');
        } else if (v instanceof String) {
            s.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') s.append('\\').append(c);
                else if (c == '\n') s.append("\\n");
                else if (c == '\r') s.append("\\r");
                else if (c == '\t') s.append("\\t");
                else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
                else s.append(c);
            }
            s.append('"');
        } else {
            s.append(v);
        }
    }

    public static Object read(String text) {
        int[] at = {0};
        return value(text, at);
    }

    private static Object value(String t, int[] at) {
        skip(t, at);
        char c = t.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            while (next(t, at) != '}') {
                String k = (String) value(t, at);
                next(t, at); // ':'
                at[0]++;
                m.put(k, value(t, at));
                if (next(t, at) == ',') at[0]++;
            }
            at[0]++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            while (next(t, at) != ']') {
                l.add(value(t, at));
                if (next(t, at) == ',') at[0]++;
            }
            at[0]++;
            return l;
        }
        if (c == '"') {
            StringBuilder s = new StringBuilder();
            for (at[0]++; t.charAt(at[0]) != '"'; at[0]++) {
                char x = t.charAt(at[0]);
                if (x != '\\') {
                    s.append(x);
                    continue;
                }
                char e = t.charAt(++at[0]);
                if (e == 'u') {
                    s.append((char) Integer.parseInt(t.substring(at[0] + 1, at[0] + 5), 16));
                    at[0] += 4;
                } else {
                    s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            at[0]++;
            return s.toString();
        }
        int start = at[0];
        while (at[0] < t.length() && ",}] \t\r\n".indexOf(t.charAt(at[0])) < 0) at[0]++;
        String word = t.substring(start, at[0]);
        return word.equals("null") ? null : word;
    }

    private static char next(String t, int[] at) {
        skip(t, at);
        return t.charAt(at[0]);
    }

    private static void skip(String t, int[] at) {
        while (at[0] < t.length() && Character.isWhitespace(t.charAt(at[0]))) at[0]++;
    }
}
