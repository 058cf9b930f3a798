package unnamed;

/**
 * Cache key for a styled span. Every field takes part in equals and hashCode, so equal spans share
 * one cache entry.
 */
final class StyledSpan extends CacheKey {
	int styleId;

	String value;

	int startIndex;

	int endIndex;

	int marginLeft;

	int marginTop;
	
	int lineHeight;

	int padding;

	boolean bold;

	String name;
	int flags2;
	int extra;

	public StyledSpan(String id, int visibleStart, int lines, int style, String type, TextElement host) {
		this(id, visibleStart, lines, style, type, host.getFontFamily(), host.getFontSize(), host.getFontStyle(), host.getFontWeight(), host.getLetterSpacing(), host.getTextIndent(), host
				.getLineHeight(), host.getTextAlign(), host.getWordSpacing(), host.isLineWrap(), host.getColor());
	}

	/**
	 * Arguments are stored in fields with other names: minWidth goes to lineHeight, maxWidth to
	 * padding, minHeight to flags2, maxHeight to extra, marginLeft and marginTop keep their names,
	 * and the padding argument goes to styleId.
	 */
	public StyledSpan(String id, int visibleStart, int lines, int style, String type, String value, int start, int end, int minWidth, int maxWidth, int minHeight, int maxHeight,
			int marginLeft, int marginTop, boolean bold, int padding) {
		super(id, visibleStart, lines, style);

		this.name = type;
		this.value = value;
		this.startIndex = start;
		this.endIndex = end;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.lineHeight = minWidth;
		this.padding = maxWidth;
		this.flags2 = minHeight;
		this.extra = maxHeight;
		this.bold = bold;
		this.styleId = padding;
	}

	/**
	 * Fields are mixed with the usual multiply-by-31 scheme. Booleans contribute 1231 or 1237,
	 * like Boolean.hashCode, and null strings contribute 0.
	 */
	public final int hashCode() {
		int hash = super.hashCode();
		int prime = 31;
		hash = prime * hash + this.styleId;
		hash = prime * hash + ((this.value == null) ? 0 : this.value.hashCode());
		hash = prime * hash + this.startIndex;
		hash = prime * hash + this.endIndex;
		hash = prime * hash + this.lineHeight;
		hash = prime * hash + this.padding;
		hash = prime * hash + this.extra;
		hash = prime * hash + (this.bold ? 1231 : 1237);
		hash = prime * hash + ((this.name == null) ? 0 : this.name.hashCode());
		hash = prime * hash + this.marginLeft;
		hash = prime * hash + this.marginTop;
		hash = prime * hash + this.flags2;
		return hash;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// The superclass check runs first, so the id, position, line count and style also have to
		// match.
		if (!super.equals(obj)) {
			return false;
		}

		// The exact class has to match, which keeps equality symmetric if a subclass overrides
		// equals.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final StyledSpan other = (StyledSpan) obj;

		if (this.styleId != other.styleId) {
			return false;
		}

		if (this.value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!this.value.equals(other.value)) {
			return false;
		}

		if (this.startIndex != other.startIndex) {
			return false;
		}

		if (this.endIndex != other.endIndex) {
			return false;
		}

		if (this.marginLeft != other.marginLeft) {
			return false;
		}

		if (this.marginTop != other.marginTop) {
			return false;
		}

		if (this.padding != other.padding) {
			return false;
		}

		if (this.bold != other.bold) {
			return false;
		}

		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}

		if (this.flags2 != other.flags2) {
			return false;
		}

		if (this.extra != other.extra) {
			return false;
		}

		if (this.lineHeight != other.lineHeight) {
			return false;
		}

		return true;
	}
}
