package unnamed;

/**
 * Layout en lista ("list"): coloca los elementos uno debajo de otro, separados verticalmente
 * por "gap" píxeles (por ejemplo "list:gap:4").
 */
public class ListLayout extends LayoutFactory {
    private int gap = 0;

    public final void setParameter(String value) {
        for (ParamTokenizer tokens = new ParamTokenizer(value); tokens.hasMore();) {
            tokens.next();
            // A gap key with no value or a non-numeric one throws NumberFormatException.
            if ("gap".equals(tokens.key)) gap = Integer.parseInt(tokens.value);
        }
    }

    public final void layout() {
        offsetX = 0;
        offsetY = 0;
    }

    final void apply(UiElement element) {
        // With heights 20 and 30 and a gap of 4, offsetY is 58 after both.
        offsetY += element.marginBox.height + gap;
    }
}
