/*
 * Serves as a cache key for rendered text. It combines the CacheKey fields with the text and every
 * style property that affects how it is drawn. Two spans are equal only when their base keys and
 * all of these properties match, so one rendered result can be reused for the same text and style.
 * The short constructor copies the style from a TextElement.
 */
package unnamed;

final class StyledSpan extends CacheKey {
	int color;

	String fontFamily;

	int fontSize;

	int fontStyle;

	int textAlign;

	int wordSpacing;
	
	int fontWeight;

	int letterSpacing;

	boolean lineWrap;

	String text;
	int textIndent;
	int lineHeight;

	public StyledSpan(String id, int width, int height, int alpha, String text, TextElement host) {
		// Every style value is read from the host element at construction, so later changes to the
		// host do not affect this key.
		this(id, width, height, alpha, text, host.getFontFamily(), host.getFontSize(), host.getFontStyle(), host.getFontWeight(), host.getLetterSpacing(), host.getTextIndent(), host
				.getLineHeight(), host.getTextAlign(), host.getWordSpacing(), host.isLineWrap(), host.getColor());
	}

	public StyledSpan(String id, int width, int height, int alpha, String text, String fontFamily, int fontSize, int fontStyle, int fontWeight, int letterSpacing, int textIndent, int lineHeight,
			int textAlign, int wordSpacing, boolean lineWrap, int color) {
		super(id, width, height, alpha);

		this.text = text;
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.textAlign = textAlign;
		this.wordSpacing = wordSpacing;
		this.fontWeight = fontWeight;
		this.letterSpacing = letterSpacing;
		this.textIndent = textIndent;
		this.lineHeight = lineHeight;
		this.lineWrap = lineWrap;
		this.color = color;
	}

	public final int hashCode() {
		// Starts from the base key's hash so that id, size and alpha count too; each style field
		// is then mixed in with factor 31.
		int hash = super.hashCode();
		int prime = 31;
		hash = prime * hash + this.color;
		hash = prime * hash + ((this.fontFamily == null) ? 0 : this.fontFamily.hashCode());
		hash = prime * hash + this.fontSize;
		hash = prime * hash + this.fontStyle;
		hash = prime * hash + this.fontWeight;
		hash = prime * hash + this.letterSpacing;
		hash = prime * hash + this.lineHeight;
		// The two primes used for true and false make lineWrap change the hash.
		hash = prime * hash + (this.lineWrap ? 1231 : 1237);
		// A null family or text adds 0, matching equals, which treats two nulls as equal.
		hash = prime * hash + ((this.text == null) ? 0 : this.text.hashCode());
		hash = prime * hash + this.textAlign;
		hash = prime * hash + this.wordSpacing;
		hash = prime * hash + this.textIndent;
		return hash;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// The base comparison comes first, so keys with different CacheKey data never reach the
		// style checks.
		if (!super.equals(obj)) {
			return false;
		}

		// The exact class must match, so a subclass instance never equals a plain StyledSpan.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final StyledSpan other = (StyledSpan) obj;

		// Each field that feeds hashCode is compared here, so any new style field must be added to
		// both methods, or equal keys could hash differently.
		if (this.color != other.color) {
			return false;
		}

		if (this.fontFamily == null) {
			if (other.fontFamily != null) {
				return false;
			}
		} else if (!this.fontFamily.equals(other.fontFamily)) {
			return false;
		}

		if (this.fontSize != other.fontSize) {
			return false;
		}

		if (this.fontStyle != other.fontStyle) {
			return false;
		}

		if (this.textAlign != other.textAlign) {
			return false;
		}

		if (this.wordSpacing != other.wordSpacing) {
			return false;
		}

		if (this.letterSpacing != other.letterSpacing) {
			return false;
		}

		if (this.lineWrap != other.lineWrap) {
			return false;
		}

		if (this.text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!this.text.equals(other.text)) {
			return false;
		}

		if (this.textIndent != other.textIndent) {
			return false;
		}

		if (this.lineHeight != other.lineHeight) {
			return false;
		}

		if (this.fontWeight != other.fontWeight) {
			return false;
		}

		return true;
	}
}
