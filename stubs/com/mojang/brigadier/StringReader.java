// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(StringReader other) { string = other.string; cursor = other.cursor; }
    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        if (peek() != '"' && peek() != '\'') throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedStartOfQuote().createWithContext(this);
        return readStringUntil(read());
    }
    public String readString() throws CommandSyntaxException {
        return canRead() && (peek() == '"' || peek() == '\'') ? readQuotedString() : readUnquotedString();
    }
    /** Reads to the terminator; a backslash escapes only the terminator or itself. */
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != '\\') {
                    cursor--;
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidEscape().createWithContext(this, String.valueOf(c));
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == terminator) return result.toString();
            else result.append(c);
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(this);
    }
}
