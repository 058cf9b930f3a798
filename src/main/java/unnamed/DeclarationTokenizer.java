/*
 * Walks style text one semicolon-separated declaration per advance call, leaving each trimmed name
 * and value in the package fields for StyleParser to read before the next call.
 */
package unnamed;

final class DeclarationTokenizer {

    private String text;

    private int offset = 0;

    String name;
    String value;

    DeclarationTokenizer(StyleParser parser, String text) {
        this.text = text;
    }

    /**
     * Returns true only for a non-empty name; text without a colon becomes the name with a null
     * value, and once past the end both fields become null.
     */
    final boolean advance() {
        if (this.offset < this.text.length()) {
            int index = this.text.indexOf(';', this.offset);
            if (index == -1) {
                // no more separators: the declaration runs to the end of the text
                index = this.text.length();
            }
            String decl = this.text.substring(this.offset, index).trim();
            this.offset = index + 1;
            int colonIndex = decl.indexOf(':');
            if (colonIndex == -1) {
                this.name = decl;
                this.value = null;
            } else {
                this.name = decl.substring(0, colonIndex).trim();
                this.value = decl.substring(colonIndex + 1).trim();
            }
            return this.name.equals("") == false;

        } else {
            this.name = this.value = null;
            return false;
        }
    }
}
