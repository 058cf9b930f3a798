package unnamed;

/**
 * Splits layout parameters such as "cols:3 rows:2 hgap:4" into key:value pairs. Pairs are
 * separated by spaces, commas or semicolons; a pair without a colon has a null value.
 */
final class ParamTokenizer {
    String key;
    String value;
    private final String text;
    private int pos;

    ParamTokenizer(String text) {
        // Null text counts as empty, so hasMore is false at once.
        this.text = text == null ? "" : text;
        skipSeparators();
    }

    boolean hasMore() {
        return pos < text.length();
    }

    void next() {
        int start = pos;
        while (pos < text.length() && " ,;".indexOf(text.charAt(pos)) < 0) pos++;
        String pair = text.substring(start, pos);
        int colon = pair.indexOf(':');
        key = colon < 0 ? pair : pair.substring(0, colon);
        // Only the first colon splits: "a:b:c" gives key "a" and value "b:c", and "cols : 3" gives
        // three pairs.
        value = colon < 0 ? null : pair.substring(colon + 1);
        skipSeparators();
    }

    private void skipSeparators() {
        while (pos < text.length() && " ,;".indexOf(text.charAt(pos)) >= 0) pos++;
    }
}
