/*
 * Turns CSS-like style text into the numeric codes that ElementStyle setters and Keyframe fields
 * take. Keyword properties are looked up in parallel name and value arrays, where the name at an
 * index maps to the value at that same index. Lengths become packed ints that hold the number
 * above the low four bits and a unit code in them. applyStyleDeclarations and applyLayoutStyle
 * pull name/value pairs from a DeclarationTokenizer and route each known name to a parser and
 * setter. Space-separated shorthands are split with StringUtil.split and filled positionally, and
 * formatColor, formatDimension and windowPositionName turn some values back into text.
 */
package unnamed;

public final class StyleParser {
    /**
     * Each names array below pairs with the values array declared next to it by index, so both
     * must keep the same length and order; lookups scan linearly and stop at the first exact,
     * case-sensitive match.
     */
    private static int[] fontFaceValues = new int[]{32, 64, 0};
    private static String[] fontFaceNames = new String[]{"monospace", "proportional", "system"};
    private static int[] fontSizeValues = new int[]{16, 0, 8};
    private static String[] fontSizeNames = new String[]{"large", "medium", "small"};
    private static int[] fontStyleValues = new int[]{1, 0, 2, 4};
    private static String[] fontStyleNames = new String[]{"bold", "plain", "italic", "underline"};
    private static int[] fontWeightValues = new int[]{0, 1};
    private static String[] fontWeightNames = new String[]{"normal", "bold"};
    private static byte[] alignValues = new byte[]{1, 2, 0, 3};
    private static String[] alignNames = new String[]{"left", "center", "right", "justify"};
    private static byte[] anchorValues = new byte[]{1, 2, 3, 4, 5, 6};
    private static String[] anchorNames = new String[]{"left", "center", "right", "top", "middle", "bottom"};
    private static byte[] borderStyleValues = new byte[]{0, 1};
    private static String[] borderStyleNames = new String[]{"solid", "dotted"};
    /**
     * Each position value equals its index, which lets windowPositionName index this array
     * directly with a stored value.
     */
    private static String[] windowPositionNames = new String[]{"window-top-left", "window-top-middle", "window-top-right", "window-bottom-left", "window-bottom-middle", "window-bottom-right", "box-top-left", "box-top-middle", "box-top-right", "box-bottom-left", "box-bottom-middle", "box-bottom-right"};
    private static int[] windowPositionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Only the exact lowercase text "true" gives true; "TRUE" or " true" give false, and a null
     * argument throws NullPointerException.
     */
    public static boolean parseBoolean(String value) {
        return value.equals("true");
    }

    /**
     * Reads hex with an optional leading '#', so "#FF0000" and "ff0000" both give 16711680; null
     * or empty text gives Integer.MIN_VALUE, and text that is not hex throws
     * NumberFormatException.
     */
    public static int parseColor(String value) {
        if (value != null && value.length() != 0) {
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            return Integer.parseInt(value, 16);
        } else {
            return -2147483648;
        }
    }

    /**
     * Parses every space-separated token with parseColor and keeps token order, so "#FF0000
     * 00FF00" gives {16711680, 65280}.
     */
    public static int[] parseColorList(String value) {
        String[] vals = StringUtil.split(value, ' ');
        if (vals.length > 0) {
            int[] segments = new int[vals.length];
            for (int i = 0; i < vals.length; i++) {
                segments[i] = parseColor(vals[i]);
            }
            return segments;
        }
        return new int[0];
    }

    /**
     * Writes uppercase hex padded with leading zeros to at least six digits, so 255 gives "FF" and
     * then "#0000FF"; negative values already have eight digits and get no padding.
     */
    public static String formatColor(int value) {
        String sValue = Integer.toHexString(value).toUpperCase();

        for (int i = 6 - sValue.length(); i > 0; i--) {
            sValue = new StringBuffer().append('0').append(sValue).toString();
        }

        return new StringBuffer().append('#').append(sValue).toString();
    }

    /**
     * Named sizes are tried first and their table value goes through FontMetrics.pixelsForSize;
     * otherwise a "pt" suffix returns the number unchanged, while a "px" suffix or a bare number
     * goes through FontScale.scale, so "12pt" gives 12 and "12px" gives FontScale.scale(12).
     */
    public static int parseFontSize(String value) {
        int i = 0;
        while (i < fontSizeNames.length) {
            if (!fontSizeNames[i].equals(value)) {
                i++;
            } else {
                return FontMetrics.pixelsForSize(fontSizeValues[i]);
            }
        }

        if (value.endsWith("pt")) {
            return Integer.parseInt(value.substring(0, value.length() - "pt".length()));
        } else {
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - "px".length());
            }

            return FontScale.scale(Integer.parseInt(value));
        }
    }

    /**
     * Unknown weights give Integer.MIN_VALUE, unlike the family, size-name and style lookups
     * below, which give -1.
     */
    public static int parseFontWeight(String value) {
        for (int i = 0; i < fontWeightNames.length; i++) {
            if (fontWeightNames[i].equals(value)) {
                return fontWeightValues[i];
            }
        }
        return -2147483648;
    }

    public static int parseFontFamily(String fontFamily) {
        for (int i = 0; i < fontFaceNames.length; i++) {
            if (fontFaceNames[i].equals(fontFamily)) {
                return fontFaceValues[i];
            }
        }
        return -1;
    }

    /**
     * Returns the raw table value for a size name, not the pixel count that parseFontSize derives
     * from it.
     */
    public static int parseSizeName(String fontSize) {
        for (int i = 0; i < fontSizeNames.length; i++) {
            if (fontSizeNames[i].equals(fontSize)) {
                return fontSizeValues[i];
            }
        }
        return -1;
    }

    public static int parseFontStyle(String fontStyle) {
        for (int i = 0; i < fontStyleNames.length; i++) {
            if (fontStyleNames[i].equals(fontStyle)) {
                return fontStyleValues[i];
            }
        }
        return -1;
    }

    /**
     * Unmatched text gives Integer.MIN_VALUE; the table order maps "right" to 0 and "left" to 1.
     */
    public static int parseTextAlign(String textAlign) {
        for (int i = 0; i < alignNames.length; i++) {
            if (alignNames[i].equals(textAlign)) {
                return alignValues[i];
            }
        }
        return -2147483648;
    }

    /**
     * Returns -1 for unknown names; known ones map to 1 through 6 in table order, which
     * parseDimensionOrAnchor stores above the low four bits.
     */
    public static byte parseAnchor(String anchor) {
        for (int i = 0; i < anchorNames.length; i++) {
            if (anchorNames[i].equals(anchor)) {
                return anchorValues[i];
            }
        }
        return -1;
    }

    /**
     * Packs the number as value << 4 | unit, with unit 2 for a "%" suffix and 3 for "px" or no
     * suffix, so "50%" gives 802 and "20px" gives 323; non-numeric text throws
     * NumberFormatException.
     */
    public static int parseDimension(String dimension) {
        int value;
        short unitType;
        if (dimension.endsWith("%")) {
            dimension = dimension.substring(0, dimension.length() - "%".length());
            value = Integer.parseInt(dimension);
            unitType = 2;
        } else {
            if (dimension.endsWith("px")) {
                dimension = dimension.substring(0, dimension.length() - "px".length());
            }
            value = Integer.parseInt(dimension);
            unitType = 3;
        }
        return value << 4 | unitType;
    }

    /**
     * Works like parseDimension but tries anchor names first and tags them with unit 1, so
     * "center" gives 2 << 4 | 1 = 33.
     */
    private static int parseDimensionOrAnchor(String value) {
        int anchor = parseAnchor(value);
        if (anchor != -1) {
            return anchor << 4 | 1;
        } else if (value.endsWith("%")) {
            value = value.substring(0, value.length() - "%".length());
            return Integer.parseInt(value) << 4 | 2;
        } else {
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - "px".length());
            }
            return Integer.parseInt(value) << 4 | 3;
        }
    }

    /**
     * Fills dimension[0] and dimension[1]; a single token leaves the second as 33, which is what
     * "center" packs to, and when the split yields no tokens the array is left untouched.
     */
    public static void parseDimensionPair(String dimensionPair, int[] dimension) {
        String[] pair = StringUtil.split(dimensionPair, ' ');

        if (pair.length > 0) {
            dimension[0] = parseDimensionOrAnchor(pair[0]);

            if (pair.length > 1) {
                dimension[1] = parseDimensionOrAnchor(pair[1]);
            } else {
                dimension[1] = 33;
            }
        }

    }

    /**
     * Uses the same packing as parseDimension; the value must fit in 28 bits and unitType in the
     * low four bits for formatDimension to recover both.
     */
    public static int packDimension(int value, short unitType) {
        return value << 4 | unitType;
    }

    /**
     * Splits a packed value with a mask and an arithmetic shift, so negatives survive: -5 in px
     * packs to -77, and -77 >> 4 is -5 with unit 3, giving "-5px". Unit 1 (anchors) gets no
     * suffix, so 33 prints as "2".
     */
    public static String formatDimension(int packedDimension) {
        int unitType = packedDimension & 15;
        int value = packedDimension >> 4;
        String unit = "";
        if (unitType == 2) {
            unit = "%";
        } else if (unitType == 3) {
            unit = "px";
        } else if (unitType == 4) {
            unit = "pt";
        }
        return new StringBuffer().append(value).append(unit).toString();
    }

    public static int parsePixels(String s) {
        if (s.endsWith("px")) {
            s = s.substring(0, s.length() - "px".length());
        }
        return Integer.parseInt(s);
    }

    /**
     * Accepts 0 to 100 inclusive, with or without a "%" suffix; any other number throws
     * IllegalArgumentException, and non-numeric text throws NumberFormatException before the range
     * check.
     */
    public static int parsePercent(String s) {
        if (s.endsWith("%")) {
            s = s.substring(0, s.length() - "%".length());
        }
        int i = Integer.parseInt(s);
        if (i >= 0 && i <= 100) {
            return i;
        }
        throw new IllegalArgumentException(new StringBuffer().append("Valor porcentual incorrecto: ").append(s).toString());
    }

    public static byte parseBorderStyle(String borderStyle) {
        for (int i = 0; i < borderStyleNames.length; i++) {
            if (borderStyleNames[i].equals(borderStyle)) {
                return borderStyleValues[i];
            }
        }
        return -1;
    }

    /**
     * Byte.parseByte limits widths to -128 through 127; larger numbers throw
     * NumberFormatException.
     */
    public static byte parseBorderWidth(String s) {
        if (s.endsWith("px")) {
            s = s.substring(0, s.length() - "px".length());
        }
        return Byte.parseByte(s);
    }

    /**
     * Unknown names fall back to 2, the value of "window-top-right", rather than to an error code.
     */
    public static int parseWindowPosition(String position) {
        for (int i = 0; i < windowPositionNames.length; i++) {
            if (windowPositionNames[i].equals(position)) {
                return windowPositionValues[i];
            }
        }
        return 2;
    }

    /**
     * Reverses parseWindowPosition for in-range codes; anything outside 0 to 11 gives null.
     */
    public static String windowPositionName(int windowPosition) {
        if (windowPosition < 0 || windowPosition >= windowPositionNames.length) {
            return null;
        } else {
            return windowPositionNames[windowPosition];
        }
    }

    /**
     * Tokens are positional: visibility, text color, background color, position. Each later token
     * is applied only when present, so "true #FF0000" sets visibility and color and leaves the
     * rest unchanged.
     */
    public static void applyIndicator(String indicatorStyle, ElementStyle style) {
        String[] values = StringUtil.split(indicatorStyle, ' ');
        if (values.length > 0) {
            style.setInputmodeIndicatorVisible(values[0].equals("true"));
            if (values.length > 1) {
                style.setInputmodeIndicatorColor(parseColor(values[1]));
                if (values.length > 2) {
                    style.setInputmodeIndicatorBackgroundColor(parseColor(values[2]));
                    if (values.length > 3) {
                        style.setInputmodeIndicatorPositioning(parseWindowPosition(values[3]));
                    }
                }
            }
        }

    }

    /**
     * Applies declarations in text order, so a later one overrides an earlier one for the same
     * setter; "border: 1 solid 000000; border-color: FF0000" ends with color FF0000. Names match
     * case-sensitively, aliases share a branch, and unknown names are skipped.
     */
    public final void applyStyleDeclarations(String styleText, ElementStyle style) {
        DeclarationTokenizer tokenizer = new DeclarationTokenizer(this, styleText);
        while (tokenizer.advance()) {
            String name = tokenizer.name;
            String styleValue = tokenizer.value;
            if ("width".equals(name)) {
                style.setWidth(parseDimension(styleValue));
            } else if ("height".equals(name)) {
                style.setHeight(parseDimension(styleValue));
            } else if ("color".equals(name)) {
                style.setColor(parseColor(styleValue));
            } else if ("background-color".equals(name) || "background".equals(name) || "bgcolor".equals(name) || "bgColor".equals(name)) {
                style.setBackgroundColor(parseColor(styleValue));
            } else if ("border".equals(name)) {
                applyBorder(styleValue, style);
            } else if ("border-color".equals(name)) {
                style.setBorderColor(parseColor(styleValue));
            } else if ("border-width".equals(name)) {
                style.setBorderWidth(parseBorderWidth(styleValue));
            } else if ("border-style".equals(name)) {
                style.setBorderStyle(parseBorderStyle(styleValue));
            } else if ("top".equals(name)) {
                style.setTop(parseDimension(styleValue));
            } else if ("right".equals(name)) {
                style.setRight(parseDimension(styleValue));
            } else if ("bottom".equals(name)) {
                style.setBottom(parseDimension(styleValue));
            } else if ("left".equals(name)) {
                style.setLeft(parseDimension(styleValue));
            } else if ("vertical-align".equals(name) || "valign".equals(name)) {
                style.setVerticalAlign(parseAnchor(styleValue));
            } else if ("horizontal-align".equals(name) || "halign".equals(name)) {
                style.setHorizontalAlign(parseAnchor(styleValue));
            } else if ("padding".equals(name)) {
                // Padding is handed on as the unparsed string, unlike the other properties here.
                style.setPadding(styleValue);
            } else if ("focus".equals(name)) {
                applyFocus(styleValue, style);
            } else if ("focus-color".equals(name)) {
                style.setFocusColor(parseColor(styleValue));
            } else if ("focus-width".equals(name)) {
                style.setFocusWidth(parseBorderWidth(styleValue));
            } else if ("focus-style".equals(name)) {
                style.setFocusStyle(parseBorderStyle(styleValue));
            } else if ("font".equals(name)) {
                applyFont(styleValue, style);
            } else if ("font-family".equals(name)) {
                style.setFontFamily(styleValue);
            } else if ("font-size".equals(name)) {
                style.setFontSize(parseFontSize(styleValue));
            } else if ("font-style".equals(name)) {
                style.setFontStyle(parseFontStyle(styleValue));
            } else if ("font-weight".equals(name)) {
                style.setFontWeight(parseFontWeight(styleValue));
            } else if ("letter-spacing".equals(name)) {
                // Spacing, line height and indent reuse parseFontSize, so they also accept the
                // size names and pt or px units.
                style.setLetterSpacing(parseFontSize(styleValue));
            } else if ("word-spacing".equals(name)) {
                style.setWordSpacing(parseFontSize(styleValue));
            } else if ("line-height".equals(name)) {
                style.setLineHeight(parseFontSize(styleValue));
            } else if ("text-align".equals(name)) {
                style.setTextAlign(parseTextAlign(styleValue));
            } else if ("text-indent".equals(name)) {
                style.setTextIndent(parseFontSize(styleValue));
            } else if ("line-wrap".equals(name)) {
                // Only the exact text "true" enables wrapping, the same test parseBoolean makes.
                style.setLineWrap(styleValue.equals("true"));
            } else if ("inputmode-indicator-visibility".equals(name)) {
                style.setInputmodeIndicatorVisible(styleValue.equals("true"));
            } else if ("inputmode-indicator-color".equals(name)) {
                style.setInputmodeIndicatorColor(parseColor(styleValue));
            } else if ("inputmode-indicator-background-color".equals(name) || "inputmode-indicator-background".equals(name) || "inputmode-indicator-bgcolor".equals(name) || "inputmode-indicator-bgColor".equals(name)) {
                style.setInputmodeIndicatorBackgroundColor(parseColor(styleValue));
            } else if ("inputmode-indicator-positioning".equals(name)) {
                style.setInputmodeIndicatorPositioning(parseWindowPosition(styleValue));
            } else if ("inputmode-indicator".equals(name)) {
                applyIndicator(styleValue, style);
            }
        }
    }

    /**
     * Handles only the size, offset and alignment names and writes the Keyframe fields directly;
     * every other declaration is ignored.
     */
    public final void applyLayoutStyle(String styleText, Keyframe eventListener) {
        DeclarationTokenizer tokenizer = new DeclarationTokenizer(this, styleText);
        while (tokenizer.advance()) {
            if ("width".equals(tokenizer.name)) {
                eventListener.width = parseDimension(tokenizer.value);
            } else if ("height".equals(tokenizer.name)) {
                eventListener.height = parseDimension(tokenizer.value);
            } else if ("top".equals(tokenizer.name)) {
                eventListener.top = parseDimension(tokenizer.value);
            } else if ("right".equals(tokenizer.name)) {
                eventListener.right = parseDimension(tokenizer.value);
            } else if ("bottom".equals(tokenizer.name)) {
                eventListener.bottom = parseDimension(tokenizer.value);
            } else if ("left".equals(tokenizer.name)) {
                eventListener.left = parseDimension(tokenizer.value);
            } else if ("vertical-align".equals(tokenizer.name) || "valign".equals(tokenizer.name)) {
                eventListener.verticalAlign = parseAnchor(tokenizer.value);
            } else if ("horizontal-align".equals(tokenizer.name) || "halign".equals(tokenizer.name)) {
                eventListener.horizontalAlign = parseAnchor(tokenizer.value);
            }
        }
    }

    /**
     * Shorthand tokens are width, style and color in that order, as in "2px dotted #FF0000";
     * missing trailing tokens leave those settings unchanged.
     */
    public static void applyBorder(String borderStyle, ElementStyle style) {

        String[] values = StringUtil.split(borderStyle, ' ');
        if (values.length > 0) {
            style.setBorderWidth(parseBorderWidth(values[0]));
            if (values.length > 1) {
                style.setBorderStyle(parseBorderStyle(values[1]));
                if (values.length > 2) {
                    style.setBorderColor(parseColor(values[2]));
                }
            }
        }
    }

    /**
     * Uses the same token order as applyBorder, but the values go to the focus outline setters.
     */
    public static void applyFocus(String focusStyle, ElementStyle style) {
        String[] values = StringUtil.split(focusStyle, ' ');
        if (values.length > 0) {
            style.setFocusWidth(parseBorderWidth(values[0]));
            if (values.length > 1) {
                style.setFocusStyle(parseBorderStyle(values[1]));
                if (values.length > 2) {
                    style.setFocusColor(parseColor(values[2]));
                }
            }
        }
    }

    /**
     * Expands one to four pixel values the way CSS box shorthands do: "1" gives {1,1,1,1}, "1 2"
     * gives {1,2,1,2}, and "1 2 3" gives {1,2,3,2}.
     */
    public static void parseBoxValues(String boxStyle, int[] sides) {
        String[] values = StringUtil.split(boxStyle, ' ');
        if (values.length > 0) {
            sides[0] = parsePixels(values[0]);
            if (values.length > 1) {
                sides[1] = parsePixels(values[1]);
                if (values.length > 2) {
                    sides[2] = parsePixels(values[2]);
                    if (values.length > 3) {
                        sides[3] = parsePixels(values[3]);
                    } else {
                        sides[3] = sides[1];
                    }
                } else {
                    sides[2] = sides[0];
                    sides[3] = sides[1];
                }
            } else {
                sides[3] = sides[2] = sides[1] = sides[0];
            }
        }
    }

    /**
     * Reads tokens from the end, so the family is the last token: "italic bold 12px monospace"
     * sets family monospace, size from "12px", weight bold and style italic. The family goes to
     * setFontFamily as text, not through parseFontFamily.
     */
    public static void applyFont(String fontStyle, ElementStyle style) {
        String[] values = StringUtil.split(fontStyle, ' ');
        int index = values.length - 1;
        if (index >= 0) {
            style.setFontFamily(values[index--]);
            if (index >= 0) {
                style.setFontSize(parseFontSize(values[index--]));
                if (index >= 0) {
                    style.setFontWeight(parseFontWeight(values[index--]));
                    if (index >= 0) {
                        style.setFontStyle(parseFontStyle(values[index]));
                    }
                }
            }
        }

    }
}
