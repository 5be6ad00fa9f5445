/*
 * Parses KeyValues data into nested insertion-ordered maps, choosing the text or binary reader
 * from the first non-whitespace byte. The binary reader takes a type byte, a null-terminated key
 * and a typed value, and recurses on nested objects over one shared ByteBuffer, so a child returns
 * with the position just past its end byte. The text reader is a recursive-descent parser over a
 * single byte cursor, skipping whitespace, comments, bracketed conditions and # lines between
 * tokens. A repeated key replaces its earlier value. The static accessors turn missing or mistyped
 * values into empty maps, empty strings, 0 or false.
 */
package com.tj.skyrim.steam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reader for Valve KeyValues payloads in binary KV1 and text format. Auto-detects by content;
 * values are returned as {@code String}, {@code Integer}/{@code Long}/{@code Float}, or a nested
 * {@code Map<String,Object>}.
 */
final class KeyValues {

    private KeyValues() {}

    /**
     * Empty or all-whitespace input fails the text test and yields an empty map from the binary
     * reader.
     */
    static Map<String, Object> parse(byte[] data) throws SteamException {
        return isText(data) ? new TextParser(data).parse() : parseBinary(data);
    }

    /** Text KeyValues starts (after whitespace) with a quoted key or a brace. */
    private static boolean isText(byte[] data) {
        // Any other first byte, including a 0x00 type byte, selects the binary reader.
        for (byte b : data) {
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n') continue;
            return b == '"' || b == '{';
        }
        return false;
    }

    // ----- binary KV1 -----

    private static Map<String, Object> parseBinary(byte[] data) throws SteamException {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Object> root = new LinkedHashMap<>();
        // The limit is the whole array, shared by every nesting level.
        readBinaryObject(b, root, data.length);
        return root;
    }

    private static void readBinaryObject(ByteBuffer b, Map<String, Object> into, int limit)
            throws SteamException {
        // A nested call returns at its end byte, and the parent then carries on from there;
        // reaching the limit also ends the object, so a missing end byte is accepted.
        while (b.position() < limit) {
            int type = b.get() & 0xFF;
            if (type == 0x08 || type == 0x0B) return;                       // End / End-of-buffer
            // Keys are null-terminated; a key with no terminator before the limit is an error.
            String key = readBinaryString(b, limit);
            if (key == null) throw new SteamException("VDF: missing key");
            switch (type) {
                case 0x00: {                                                // nested object
                    Map<String, Object> child = new LinkedHashMap<>();
                    readBinaryObject(b, child, limit);
                    into.put(key, child);
                    break;
                }
                // A string value with no terminator comes back null, and that null is what gets
                // stored.
                case 0x01: into.put(key, readBinaryString(b, limit)); break; // string
                case 0x02:                                                  // 32-bit values
                case 0x04:
                // ByteBuffer throws BufferUnderflowException here, not SteamException, if fewer
                // than 4 bytes remain.
                case 0x06: into.put(key, b.getInt()); break;
                case 0x03: into.put(key, b.getFloat()); break;              // f32
                case 0x07:                                                  // 64-bit values
                case 0x0A:
                    into.put(key, b.getLong()); break;
                default:
                    // The dump shows 32 bytes starting 17 before the position, clamped to 0; at
                    // position 10 it covers bytes 0 to 31.
                    throw new SteamException("VDF: unsupported type " + type + " at "
                            + (b.position() - 1) + " near " + hex(b.array(), Math.max(0, b.position() - 17), 32));
            }
        }
    }

    /** Null-terminated UTF-8 string, or {@code null} if no terminator is found before the limit. */
    private static String readBinaryString(ByteBuffer b, int limit) {
        // Reads with absolute get, so the position moves only on success; for example, 'a','b',0
        // from start 5 gives "ab", with end 7 and position 8.
        int start = b.position();
        int end = start;
        while (end < limit && b.get(end) != 0) end++;
        if (end >= limit) return null;
        byte[] s = new byte[end - start];
        for (int i = 0; i < s.length; i++) s[i] = b.get(start + i);
        b.position(end + 1);
        return new String(s, StandardCharsets.UTF_8);
    }

    // ----- text KeyValues -----

    private static final class TextParser {
        /**
         * pos is the single cursor that all the parsing methods share and move forward.
         */
        final byte[] data;
        int pos;

        TextParser(byte[] data) { this.data = data; }

        Map<String, Object> parse() throws SteamException {
            Map<String, Object> root = new LinkedHashMap<>();
            object(root);
            return root;
        }

        /**
         * A '}' closes the object; end of data also returns, so unclosed braces are accepted.
         */
        private void object(Map<String, Object> into) throws SteamException {
            while (true) {
                skip();
                if (pos >= data.length) return;
                if (data[pos] == '}') { pos++; return; }
                String key = quoted();
                // Keys must be quoted; a bare key throws.
                if (key == null) throw new SteamException("VDF text: expected key at " + pos);
                skip();
                if (pos < data.length && data[pos] == '{') {
                    pos++;
                    Map<String, Object> child = new LinkedHashMap<>();
                    object(child);
                    into.put(key, child);
                } else {
                    // A key followed by anything other than '{' takes a scalar value; a repeated
                    // key overwrites the earlier one.
                    into.put(key, value());
                }
            }
        }

        private String value() {
            skip();
            if (pos < data.length && data[pos] == '"') return quoted();
            return bare();
        }

        /** Double-quoted token with \n \r \t escapes; any other escaped character is taken as is. */
        private String quoted() {
            // Returns null without moving pos when not at a quote; an unclosed quote runs to the
            // end of the data.
            if (pos >= data.length || data[pos] != '"') return null;
            pos++;
            java.io.ByteArrayOutputStream sb = new java.io.ByteArrayOutputStream();
            while (pos < data.length) {
                // Bytes are collected and decoded as UTF-8 at the end, as bare() does.
                char c = (char) (data[pos++] & 0xFF);
                if (c == '"') break;
                // A backslash that is the very last byte is kept as a literal backslash.
                if (c == '\\' && pos < data.length) {
                    char esc = (char) (data[pos++] & 0xFF);
                    switch (esc) {
                        case 'n' -> sb.write('\n');
                        case 't' -> sb.write('\t');
                        case 'r' -> sb.write('\r');
                        // So \" gives a quote and \\ gives a backslash.
                        default -> sb.write(esc);
                    }
                } else {
                    sb.write(c);
                }
            }
            // Bytes are decoded only once the token is complete, so multi-byte UTF-8 sequences
            // stay intact.
            return new String(sb.toByteArray(), StandardCharsets.UTF_8);
        }

        /**
         * Stops before whitespace or '}' without consuming it; a bare token at the end of the data
         * is "".
         */
        private String bare() {
            int start = pos;
            while (pos < data.length) {
                char c = (char) (data[pos] & 0xFF);
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '}') break;
                pos++;
            }
            return new String(data, start, pos - start, StandardCharsets.UTF_8);
        }

        /**
         * Repeats until nothing ignorable is left, so whitespace, comments, conditions and
         * directives may be mixed in any order; NUL bytes count as whitespace.
         */
        private void skip() {
            while (true) {
                while (pos < data.length) {
                    char c = (char) (data[pos] & 0xFF);
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0) pos++;
                    else break;
                }
                // Stops at the newline, which the next pass then consumes as whitespace.
                if (pos + 1 < data.length && data[pos] == '/' && data[pos + 1] == '/') {
                    while (pos < data.length && data[pos] != '\n') pos++;
                    continue;
                }
                if (pos + 1 < data.length && data[pos] == '/' && data[pos + 1] == '*') {
                    pos += 2;
                    while (pos + 1 < data.length && !(data[pos] == '*' && data[pos + 1] == '/')) pos++;
                    pos = Math.min(data.length, pos + 2);
                    continue;
                }
                // A '[' condition is skipped wherever whitespace may appear, not only after a
                // value.
                if (pos < data.length && data[pos] == '[') { // platform conditional, skipped
                    while (pos < data.length && data[pos] != ']') pos++;
                    if (pos < data.length) pos++;
                    continue;
                }
                if (pos < data.length && data[pos] == '#') { // directive line, ignore
                    while (pos < data.length && data[pos] != '\n') pos++;
                    continue;
                }
                return;
            }
        }
    }

    // ----- convenience accessors -----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        // Any non-map, null included, gives a new empty map, so writes to it are not seen anywhere
        // else.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static String string(Object o) {
        // Numbers become decimal text through String.valueOf.
        return o == null ? "" : String.valueOf(o);
    }

    static long number(Object o) {
        // Floats are truncated by longValue.
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) {
            // Unsigned parsing accepts values above Long.MAX_VALUE, so "18446744073709551615"
            // returns -1; text that is not a number returns 0.
            try { return Long.parseUnsignedLong(s); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    static boolean bool(Object o) {
        if (o instanceof Boolean b) return b;
        if (o instanceof Number n) return n.longValue() != 0;
        // Only "1" and "true" (any case) count as true.
        if (o instanceof String s) return "1".equals(s) || "true".equalsIgnoreCase(s);
        return false;
    }

    private static String hex(byte[] a, int from, int len) {
        StringBuilder sb = new StringBuilder();
        // The end is clamped to the array length, so a dump near the end shows fewer than len
        // bytes.
        for (int i = from; i < Math.min(a.length, from + len); i++) {
            sb.append(String.format("%02x", a[i] & 0xFF));
        }
        return sb.toString();
    }
}
