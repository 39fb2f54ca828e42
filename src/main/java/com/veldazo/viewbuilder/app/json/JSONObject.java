package com.veldazo.viewbuilder.app.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: names mapped to values, kept in insertion order, read from JSON text or built
 * with put. toString writes compact JSON text.
 * <p>
 * Values are String, Boolean, Number (whole numbers parse as Integer, or Long when too big for an
 * int; fractions and exponents as Double), JSONObject, JSONArray, or Java null for JSON null, so
 * has is true for a key holding null and get returns null for it.
 * <p>
 * Getters throw JSONException when the key is missing or the value has the wrong type:
 * <ul>
 * <li>getString: a string as is; a number or boolean as its JSON text (42 gives "42", as ids may
 * arrive as numbers); null, objects and arrays throw.</li>
 * <li>getInt, getLong: a number with a whole value in range, so 3 and 3.0 work; 3.5, strings such
 * as "3" and values out of range throw.</li>
 * <li>getDouble: any number; strings throw. getBoolean: true or false only.</li>
 * <li>getJSONObject, getJSONArray: only that type; the stored instance is returned, so changes to
 * it show in this object.</li>
 * </ul>
 */
public class JSONObject {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    /** Creates an empty object. */
    public JSONObject() {
    }

    /**
     * Parses JSON text that holds one object, optionally surrounded by whitespace.
     *
     * @throws JSONException if the text is not exactly one valid JSON object
     */
    public JSONObject(String json) {
        Parser p = new Parser(json);
        p.ws();
        if (p.peek() != '{') throw p.error("A JSON object text must begin with '{'");
        p.readObject(this);
        p.ws();
        if (p.peek() != -1) throw p.error("Unexpected text after the JSON object");
    }

    /** True if the key is present, even when its value is null. */
    public boolean has(String key) {
        return map.containsKey(key);
    }

    /**
     * Returns the value as stored: String, Boolean, Number, JSONObject, JSONArray, or null for a
     * JSON null. Kotlin can call it as obj["key"].
     *
     * @throws JSONException if the key is missing
     */
    public Object get(String key) {
        Object v = map.get(key);
        if (v == null && !map.containsKey(key)) throw new JSONException(at(key) + " not found");
        return v;
    }

    public String getString(String key) {
        return asString(get(key), key);
    }

    public int getInt(String key) {
        return (int) asLong(get(key), Integer.MIN_VALUE, Integer.MAX_VALUE, key, "an int");
    }

    public long getLong(String key) {
        return asLong(get(key), Long.MIN_VALUE, Long.MAX_VALUE, key, "a long");
    }

    public double getDouble(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        throw wrong(v, key, "a number");
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        throw wrong(v, key, "a boolean");
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        if (v instanceof JSONObject) return (JSONObject) v;
        throw wrong(v, key, "a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        throw wrong(v, key, "a JSONArray");
    }

    /** Returns what getString would, or "" where getString would throw. Never throws. */
    public String optString(String key) {
        Object v = map.get(key);
        return v instanceof String || v instanceof Number || v instanceof Boolean ? asString(v, key) : "";
    }

    /**
     * Sets the value of key, replacing any earlier one; the key keeps its first position. A null
     * value stores JSON null. Objects and arrays are stored as they are, not copied or stringified.
     *
     * @param value a String, Boolean, Number, JSONObject, JSONArray, JSONString or null
     * @return this object
     * @throws JSONException if key is null, the value is of another type, or a non-finite number
     */
    public JSONObject put(String key, Object value) {
        if (key == null) throw new JSONException("Null key");
        map.put(key, check(value));
        return this;
    }

    /** Removes the key and returns its value, or null if it was absent. */
    public Object remove(String key) {
        return map.remove(key);
    }

    /** Compact JSON text, keys in insertion order. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    // Helpers shared with JSONArray. "where" is a key (String) or an index (Integer).

    static Object check(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof JSONObject
                || v instanceof JSONArray || v instanceof JSONString) return v;
        if (v instanceof Number) {
            if ((v instanceof Double || v instanceof Float) && !Double.isFinite(((Number) v).doubleValue()))
                throw new JSONException("JSON does not allow non-finite numbers: " + v);
            return v;
        }
        throw new JSONException("Unsupported JSON value type: " + v.getClass().getName());
    }

    static String asString(Object v, Object where) {
        if (v instanceof String) return (String) v;
        if (v instanceof Number) return numberText((Number) v);
        if (v instanceof Boolean) return v.toString();
        throw wrong(v, where, "a string");
    }

    /** A number whose value is whole and within [min, max]. */
    static long asLong(Object v, long min, long max, Object where, String what) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            long l = ((Number) v).longValue();
            if (l >= min && l <= max) return l;
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // (double) max + 1 is exactly 2^31 or 2^63, both representable
            if (d == Math.rint(d) && d >= min && d < (double) max + 1) return (long) d;
        }
        throw wrong(v, where, what);
    }

    static JSONException wrong(Object v, Object where, String what) {
        String found = v == null ? "null" : v instanceof String ? "a string"
                : v instanceof Number ? "the number " + numberText((Number) v)
                : v instanceof Boolean ? "a boolean" : v instanceof JSONObject ? "an object"
                : v instanceof JSONArray ? "an array" : v.getClass().getSimpleName();
        return new JSONException(at(where) + " is not " + what + " (found " + found + ")");
    }

    static String at(Object where) {
        if (where instanceof Integer) return "JSONArray[" + where + "]";
        StringBuilder sb = new StringBuilder("JSONObject[");
        quote(sb, String.valueOf(where));
        return sb.append(']').toString();
    }

    /** Whole doubles up to 1e15 print without a fraction, so 3.0 is written as 3. */
    static String numberText(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        }
        return n.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Number) {
            sb.append(numberText((Number) v));
        } else if (v instanceof JSONObject) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((JSONObject) v).map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof JSONArray) {
            sb.append('[');
            boolean first = true;
            for (Object item : ((JSONArray) v).list) {
                if (!first) sb.append(',');
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else if (v instanceof JSONString) {
            sb.append(((JSONString) v).toJSONString());
        } else {
            sb.append(v); // Boolean
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append("\\u00").append(HEX[c >> 4]).append(HEX[c & 15]);
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Reads JSON text (RFC 8259) into JSONObject and JSONArray values. */
    private static final class Parser {

        private static final int MAX_DEPTH = 512;

        private final String s;
        private int pos;
        private int depth;

        Parser(String s) {
            if (s == null) throw new JSONException("JSON text is null");
            this.s = s;
            if (s.startsWith("\uFEFF")) pos = 1; // byte order mark
        }

        JSONException error(String message) {
            return new JSONException(message + " at character " + pos);
        }

        int peek() {
            return pos < s.length() ? s.charAt(pos) : -1;
        }

        void ws() {
            for (int c = peek(); c == ' ' || c == '\t' || c == '\n' || c == '\r'; c = peek()) pos++;
        }

        private void expect(char c) {
            int got = peek();
            if (got != c) {
                throw error("Expected '" + c + "' but " + (got == -1 ? "the text ended" : "found '" + (char) got + "'"));
            }
            pos++;
        }

        private void enter() {
            if (++depth > MAX_DEPTH) throw error("Nesting deeper than " + MAX_DEPTH);
        }

        private Object value() {
            ws();
            int c = peek();
            switch (c) {
                case '{': return readObject(new JSONObject());
                case '[': return readArray(new JSONArray());
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error(c == -1 ? "Unexpected end of text" : "Unexpected character '" + (char) c + "'");
            }
        }

        JSONObject readObject(JSONObject o) {
            enter();
            expect('{');
            ws();
            if (peek() == '}') {
                pos++;
            } else {
                while (true) {
                    ws();
                    if (peek() != '"') throw error("Expected a quoted key");
                    String key = string();
                    ws();
                    expect(':');
                    o.map.put(key, value());
                    ws();
                    if (peek() != ',') break;
                    pos++;
                }
                expect('}');
            }
            depth--;
            return o;
        }

        private JSONArray readArray(JSONArray a) {
            enter();
            expect('[');
            ws();
            if (peek() == ']') {
                pos++;
            } else {
                while (true) {
                    a.list.add(value());
                    ws();
                    if (peek() != ',') break;
                    pos++;
                }
                expect(']');
            }
            depth--;
            return a;
        }

        private void literal(String word) {
            if (!s.startsWith(word, pos)) throw error("Unexpected character '" + s.charAt(pos) + "'");
            pos += word.length();
        }

        private String string() {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("Unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c < 0x20) throw error("Control character in string");
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("Unterminated string");
                c = s.charAt(pos++);
                switch (c) {
                    case '"': case '\\': case '/': sb.append(c); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int k = 0; k < 4; k++) {
                            int h = pos < s.length() ? hex(s.charAt(pos++)) : -1;
                            if (h < 0) throw error("Bad \\u escape");
                            code = code * 16 + h;
                        }
                        sb.append((char) code);
                        break;
                    default:
                        throw error("Bad escape \\" + c);
                }
            }
        }

        private static int hex(char c) {
            if (c >= '0' && c <= '9') return c - '0';
            if (c >= 'a' && c <= 'f') return c - 'a' + 10;
            if (c >= 'A' && c <= 'F') return c - 'A' + 10;
            return -1;
        }

        private Number number() {
            int start = pos;
            boolean whole = true;
            if (peek() == '-') pos++;
            if (peek() == '0') pos++;
            else if (digits() == 0) throw error("Bad number");
            if (peek() == '.') {
                pos++;
                whole = false;
                if (digits() == 0) throw error("Bad number");
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++;
                whole = false;
                if (peek() == '+' || peek() == '-') pos++;
                if (digits() == 0) throw error("Bad number");
            }
            String text = s.substring(start, pos);
            if (whole) {
                try {
                    long l = Long.parseLong(text);
                    if (l == (int) l) return Integer.valueOf((int) l);
                    return Long.valueOf(l);
                } catch (NumberFormatException tooBig) {
                    // beyond long: read as a double below
                }
            }
            double d = Double.parseDouble(text);
            if (Double.isInfinite(d)) throw error("Number out of range");
            return d;
        }

        private int digits() {
            int n = 0;
            for (int c = peek(); c >= '0' && c <= '9'; c = peek()) {
                pos++;
                n++;
            }
            return n;
        }
    }
}
