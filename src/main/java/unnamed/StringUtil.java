package unnamed;

import java.util.Vector;

/**
 * Besides the static string helpers, instances form a linked list of (loader, timeout) entries
 * through next.
 */
public class StringUtil {
    ContentLoader target;
    long timeout;
    StringUtil next;

    StringUtil(final ContentLoader target, final long timeout) {
        this.timeout = timeout;
        this.target = target;
    }

    public StringUtil() {
    }


    /**
     * Splits a string based on a given character.
     */
    public static String[] split(final String str, final char separator) {
        // With includeEmpty false, empty tokens are dropped: split("a,,b", ',') gives {"a","b"}.
        return splitInternal(str, new String[]{new String(new char[]{separator})}, false, false);
    }

    /**
     * Splits a string based on a given sequence of characters.
     */
    public static String[] split(final String str, final String separator) {
        return splitInternal(str, new String[]{separator}, false, false);
    }

    /**
     * Splits a string on the first of the given separators found at each step.
     */
    public static String[] splitInternal(final String str, final String[] separators, boolean includeEmpty, boolean trim) {
        String sep = null;
        Vector tokens = new Vector();
        int i = 0, npos = -1, len = str.length();
        // When str is empty the body still runs once and yields "" (kept only if includeEmpty).
        do {
            npos = -1;
            for (int j = 0; npos == -1 && j < separators.length; npos = str.indexOf(sep, sep.length() == 0 ? i + 1 : i), j++)
                sep = separators[j];
            String nstr = null;
            if (npos == -1) {
                nstr = str.substring(i);
                i = len;
            } else {
                nstr = str.substring(i, npos);
                // An empty separator is looked for one past i, so each char becomes a token.
                i = npos + sep.length();
            }
            if (nstr != null) {
                if (trim)
                    nstr = nstr.trim();
                if (nstr.length() != 0 || includeEmpty)
                    tokens.addElement(nstr);
            }
        } while (i < len);
        String[] ret = new String[tokens.size()];
        tokens.copyInto(ret);
        return ret;
    }

    /**
     * Replaces all occurrences of a sequence of characters.
     *
     * @param text       String to modify.
     * @param repl       String to be replaced.
     * @param with       String to replace with.
     * @return The modified string.
     */
    public static String replace(String text, String repl, String with) {
        if (isEmpty(text) || isEmpty(repl) || with == null) {
            return text;
        }

        int start = 0;
        int end = text.indexOf(repl, start);
        if (end == -1) {
            return text;
        }

        int replLength = repl.length();
        int extra = with.length() - replLength;
        // Extra capacity is only reserved when the replacement is longer; sixteen times the growth
        // covers the first 16 matches without a reallocation.
        if (extra < 0) {
            extra = 0;
        }

        int increase = extra << 4;
        StringBuffer buf = new StringBuffer(text.length() + increase);

        while (end != -1) {
            buf.append(text.substring(start, end)).append(with);
            start = end + replLength;
            end = text.indexOf(repl, start);
        }
        buf.append(text.substring(start));

        return buf.toString();
    }

    /**
     * Finds the last occurrence of a sequence of characters that starts at or before the given offset.
     */
    public static int lastIndexOf(String text, String lookfor, int offset) {
        char[] strchars = text.toCharArray();
        char[] findchars = lookfor.toCharArray();
        int strlen = strchars.length;
        int findlen = findchars.length;
        int foffset = 0;
        int max = strlen - findlen;

        if (offset < 0) {
            return -1;
        }

        // offset is clamped so that a match starting there still fits: "abcab" with "ab" and
        // offset 10 gives max 3 and returns 3.
        if (offset > max) {
            offset = max;
        }

        // An empty pattern matches at the clamped offset.
        if (findlen == 0) {
            return offset;
        }

        int stop = foffset + (findlen - 1);
        char termchar = findchars[stop];
        int start = stop + offset;

        search:
        for (;;) {
            // The scan looks leftwards for the pattern's last char first, then checks the
            // remaining chars right to left.
            while (start >= stop && strchars[start] != termchar) {
                start--;
            }

            if (start < stop) {
                return -1;
            }

            int lscan = start - 1;
            int restart = lscan - (findlen - 1);
            int rscan = stop - 1;

            while (lscan > restart) {
                if (strchars[lscan--] != findchars[rscan--]) {
                    start--;

                    continue search;
                }
            }

            return restart + 1;
        }
    }

    /**
     * Checks whether a string is empty or not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Checks whether a string contains a number.
     */
    public static boolean isNumeric(final String str) {
        char[] ca = str.toCharArray();
        boolean dec_found = false;
        // An empty string returns true; otherwise only a leading minus sign, digits and at most
        // one dot not in first place pass, and exponents do not.
        int start = ca.length > 1 && ca[0] == '-' ? 1 : 0;
        if (ca.length > start && ca[start] == '.') return false;
        for (int i = start; i < ca.length; i++) {
            if (ca[i] == '.') {
                if (dec_found) return false;
                else dec_found = true;
            } else if (ca[i] < '0' || ca[i] > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the length of a sequence of characters encoded in UTF-8.
     */
    public static int utf8Length(final String str) {
        // The count starts at 2 for the length prefix used by DataOutputStream.writeUTF; char 0
        // takes 2 bytes, as in modified UTF-8. "ab" gives 4.
        int len = 2;
        char[] ca = str.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            if (ca[i] > 0 && ca[i] <= 0x7f) len++;
            if (ca[i] == 0 || (ca[i] >= 0x80 && ca[i] <= 0x7ff)) len += 2;
            if (ca[i] >= 0x800 && ca[i] <= 0xffff) len += 3;
        }
        return len;
    }

    /**
     * Gets an array of bytes from a string.
     */
    public static byte[] toBytes(final String str) {
        char ca[] = str.toCharArray();
        byte[] bytes = new byte[ca.length];
        // Only the low 7 bits are kept, so non-ASCII chars are mangled: 'é' (0xE9) becomes 0x69.
        for (int i = 0; i < ca.length; i++) bytes[i] = (byte) (ca[i] & 0x7F);
        return bytes;
    }


}
