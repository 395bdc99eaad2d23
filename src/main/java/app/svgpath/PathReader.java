/*
 * Scans SVG path data as a cursor over a string. skipSeparators and skipInvalid move pos forward
 * without returning anything. readFloat consumes one number and leaves pos just past it. A caller
 * checks the character at pos for a command letter, then calls readFloat for each argument, so the
 * public pos field is the only state they share.
 */
package app.svgpath;

/**
 * Reads the numbers of SVG path data one at a time. pos is the index of the next unread
 * character; the caller reads it to find the command letters between the numbers.
 */
public class PathReader {

    private final String text;
    private final int length;
    /**
     * The caller may set this at any time; every method checks it against length before reading a
     * character.
     */
    public int pos;

    public PathReader(String text, int pos) {
        this.text = text;
        this.length = text.length();
        this.pos = pos;
    }

    /**
     * Skips whitespace and commas.
     */
    public void skipSeparators() {
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == ' ' || c == ',' || c == '\t' || c == '\r' || c == '\n') {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Steps over one character that is not part of a number, such as a command letter.
     */
    public void skipInvalid() {
        if (pos < length) {
            pos++;
        }
    }

    /**
     * Reads the next number after any separators. A number ends where the next one starts, so
     * "10-5" reads as 10 and -5 and ".5.5" as 0.5 and 0.5. Throws NumberFormatException when no
     * number is there.
     */
    public float readFloat() {
        skipSeparators();
        int start = pos;
        // A sign is taken only at the very start; "+" or "-" with no digits after it still throws
        // below.
        if (pos < length && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            pos++;
        }
        boolean digits = false;
        boolean dot = false;
        while (pos < length) {
            char c = text.charAt(pos);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                break;
            }
            pos++;
        }
        // pos goes back to start, so after the exception any separators stay skipped but no part
        // of the failed number is consumed.
        if (!digits) {
            pos = start;
            throw new NumberFormatException("No number at " + start + " in " + text);
        }
        // An exponent counts only when digits follow it.
        if (pos < length && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            // mark keeps the index of the 'e', so "2e" or "2e+x" reads as 2 and leaves pos on the
            // 'e' for the caller.
            int mark = pos++;
            if (pos < length && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            int expStart = pos;
            while (pos < length && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            if (pos == expStart) {
                pos = mark;
            }
        }
        // The substring always holds at least one digit, in forms such as "-.5", "3." or "1e-3"; a
        // value beyond float range parses to infinity.
        return Float.parseFloat(text.substring(start, pos));
    }
}
