/*
 * The wire format shared by Flash and the updater: strict, bounded JSON read into plain Java values
 * (objects as Map, arrays as List, integers as Long, JSON null as null), deterministic JSON text
 * with sorted keys, strict UTF-8 and base64, and typed readers that throw IllegalArgumentException
 * with the caller's message (or a generic one) when a value is not what the protocol allows.
 */
package black.mouse.home.flash;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A holder of static helpers only; the private constructor keeps it from being instantiated.
 */
public final class Wire {
    private Wire() {}

    /**
     * Every check in this class goes through here, so a protocol violation always surfaces as
     * IllegalArgumentException carrying the given message.
     */
    public static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Syntax errors and bad shapes share this generic message; only size, nesting, repeated keys
     * and the typed readers say more.
     */
    private static void need(boolean condition) { need(condition, "Invalid Flash data"); }

    /** Parses one JSON object of at most limit characters. */
    public static Map<String, Object> parse(String raw, int limit) {
        // The limit counts UTF-16 characters, not bytes; a null input also fails here, with the
        // size message.
        need(raw != null && raw.length() <= limit, "Flash message is too large");
        Parser parser = new Parser(raw);
        Object value = parser.value(0);
        parser.space();
        // After the value only whitespace may remain, so text such as {} x is rejected.
        need(parser.at == raw.length());
        // A top-level array or scalar parses but fails here with "Expected an object".
        return object(value);
    }

    private static final class Parser {
        final String text;
        /**
         * Cursor into text, shared by every reader and advanced past whatever each one consumes,
         * including across recursive calls.
         */
        int at;

        Parser(String text) { this.text = text; }

        /**
         * Only these four characters count as whitespace, as in JSON.
         */
        void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

        /**
         * Skips whitespace, then consumes c only if it comes next; the cursor stays put otherwise.
         */
        boolean take(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) { at++; return true; }
            return false;
        }

        Object value(int depth) {
            // The top value has depth 0, so a value nested more than 64 containers deep is refused
            // before the recursion goes further.
            need(depth <= 64, "Flash message is nested too deeply");
            space();
            need(at < text.length());
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                // A trailing comma such as {"a":1,} fails, because after each comma the loop
                // demands a quoted key.
                if (take('}')) return map;
                do {
                    space();
                    need(at < text.length() && text.charAt(at) == '"');
                    String key = string();
                    need(take(':'));
                    // Repeated keys are refused rather than letting the last one win; the check
                    // runs after the colon has been read.
                    need(!map.containsKey(key), "Repeated key in Flash message");
                    map.put(key, value(depth + 1));
                } while (take(','));
                need(take('}'));
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                // A trailing comma as in [1,] reaches value() at ']', which gathers an empty
                // number and fails the pattern check below.
                do list.add(value(depth + 1)); while (take(','));
                need(take(']'));
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                // Literals match by prefix, so truex takes true and then fails when the enclosing
                // container finds x instead of a comma or closer.
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            if (c == '-') at++;
            while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            need(number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
            // At most 18 digits always fit in a long, so "42" becomes Long 42, while "1.0" or a
            // 20-digit integer such as 10000000000000000000 becomes a Double.
            if (number.matches("-?(0|[1-9][0-9]{0,17})")) return Long.parseLong(number);
            double value = Double.parseDouble(number);
            // Exponents past the double range, such as 1e999, give infinity and are rejected.
            need(Double.isFinite(value));
            return value;
        }

        String string() {
            // Steps over the opening quote, which the caller has already checked.
            at++;
            StringBuilder out = new StringBuilder();
            while (true) {
                need(at < text.length());
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                // Raw control characters must be escaped; a literal newline inside a string fails.
                need(c >= 0x20);
                if (c != '\\') { out.append(c); continue; }
                need(at < text.length());
                char e = text.charAt(at++);
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // Exactly four hex digits give one UTF-16 unit, so a character outside the
                        // BMP arrives as two escapes, each appended in turn.
                        need(at + 4 <= text.length() && text.substring(at, at + 4).matches("[0-9a-fA-F]{4}"));
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    // Any other escape, such as \x, is rejected.
                    default: need(false);
                }
            }
        }
    }

    /** JSON text with object keys sorted, so equal values always give equal text. */
    public static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, 0);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value, int depth) {
        // The same 64-level bound as the parser.
        need(depth <= 64, "Flash message is nested too deeply");
        if (value == null) out.append("null");
        else if (value instanceof String) quote(out, (String) value);
        else if (value instanceof Boolean) out.append(value);
        else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) out.append(((Number) value).longValue());
        else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            need(Double.isFinite(number));
            // A whole double below 2^53, where every whole value is exact, prints like the equal
            // Long: 3.0 gives 3, 2.5 stays 2.5.
            if (number == Math.rint(number) && Math.abs(number) < 9.007199254740992E15) out.append((long) number);
            else out.append(number);
        } else if (value instanceof Map) {
            // TreeMap orders keys by String.compareTo, that is by UTF-16 code units, giving the
            // same text whatever order the map was built in.
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A non-String key fails here, before anything of the object has been written.
                need(entry.getKey() instanceof String);
                sorted.put((String) entry.getKey(), entry.getValue());
            }
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue(), depth + 1);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item, depth + 1);
            }
            out.append(']');
        } else throw new IllegalArgumentException("Unsupported Flash value");
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** An object from alternating keys and values. */
    public static Map<String, Object> obj(Object... keysAndValues) {
        // An odd count, which would leave a key without a value, is rejected.
        need(keysAndValues.length % 2 == 0);
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be distinct Strings; values are not checked here, only when json() writes
            // them.
            need(keysAndValues[i] instanceof String && !map.containsKey(keysAndValues[i]));
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    public static String utf8(byte[] bytes) {
        try {
            // REPORT makes malformed or truncated sequences throw instead of being replaced with
            // U+FFFD.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("Invalid UTF-8", error);
        }
    }

    public static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    /** Canonical base64 of min to max bytes. */
    public static byte[] un64(Object value, int min, int max) {
        // (max + 2) / 3 * 4 is the padded base64 length of max bytes, for example 32 bytes giving
        // 44 characters, so longer text is refused before decoding; a non-String fails as "Invalid
        // text".
        String text = string(value, (max + 2) / 3 * 4);
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid base64", error);
        }
        // Re-encoding and comparing rejects non-canonical forms the decoder accepts, such as text
        // without its = padding or with nonzero leftover bits.
        need(bytes.length >= min && bytes.length <= max && b64(bytes).equals(text), "Invalid base64");
        return bytes;
    }

    public static long integer(Object value) {
        // Only whole numbers parsed as Long (or passed in as Integer) pass; 1.0 was parsed as a
        // Double and fails even though it is whole.
        need(value instanceof Long || value instanceof Integer, "Invalid number");
        return ((Number) value).longValue();
    }

    public static String string(Object value, int max) {
        // Length is counted in UTF-16 characters.
        need(value instanceof String && ((String) value).length() <= max, "Invalid text");
        return (String) value;
    }

    public static boolean bool(Object value) {
        need(value instanceof Boolean, "Invalid flag");
        return (Boolean) value;
    }

    /** 32 lowercase hex digits. */
    public static String id(Object value) {
        // Uppercase hex is rejected, so each identifier has a single accepted spelling.
        need(value instanceof String && ((String) value).matches("[a-f0-9]{32}"), "Invalid identifier");
        return (String) value;
    }

    /** 64 lowercase hex digits. */
    public static String hash(Object value) {
        need(value instanceof String && ((String) value).matches("[a-f0-9]{64}"), "Invalid hash");
        return (String) value;
    }

    /** The object has exactly these keys. */
    public static void keys(Map<String, Object> value, String... names) {
        // Missing and extra keys fail alike, as does a null object; repeated names in the argument
        // simply collapse.
        need(value != null && value.keySet().equals(new HashSet<>(Arrays.asList(names))), "Unexpected fields");
    }

    /** The object has no keys but these. */
    public static void allowed(Map<String, Object> value, String... names) {
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        // A subset check: absent keys pass, only unknown ones fail.
        need(value != null && allowed.containsAll(value.keySet()), "Unexpected fields");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        // The cast is unchecked; maps built by the parser always have String keys, but their
        // values still need the typed readers.
        need(value instanceof Map, "Expected an object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        // Unchecked like object(); each element still has to be read with a typed reader.
        need(value instanceof List, "Expected an array");
        return (List<Object>) value;
    }
}
