package unnamed;

/**
 * Layout en rejilla: coloca los elementos por columnas ("cols") o por filas ("rows"),
 * con separación horizontal ("hgap") y vertical ("vgap") entre celdas.
 * "colwidth" y "rowheight" fijan el tamaño de la celda; si faltan, se calcula a
 * partir del contenedor o del elemento mayor.
 */
public class GridLayout extends LayoutFactory {
    /**
     * Integer.MIN_VALUE marks columns, rows, colwidth and rowheight as not set; toString, layout
     * and apply all test against it.
     */
    private int columns = Integer.MIN_VALUE;
    private int rows = Integer.MIN_VALUE;
    private int hGap = 0;
    private int vGap = 0;
    private int currentColumn  = 0;
    private int currentRow = 0;
    private int columnWidth = Integer.MIN_VALUE;
    private int rowHeight = Integer.MIN_VALUE;
    private int cellWidth;
    private int cellHeight;

    public String toString() {
        return "[GridLayOut  "
                + ((columns != Integer.MIN_VALUE) ? " cols: " + columns : "")
                + ((rows != Integer.MIN_VALUE) ? " rows: " + rows : "")
                + " hgap: " + hGap + " "
                + " vgap: " + vGap + " "
                + ((columnWidth != Integer.MIN_VALUE) ? " colwidth: " + columnWidth : "")
                + ((rowHeight != Integer.MIN_VALUE) ? " rowheight: " + rowHeight : "")
                + "]";
    }

    /**
     * Only the six keys below are read and any other key is ignored. A repeated key keeps its last
     * value, and a non-numeric value throws NumberFormatException from parseInt.
     */
    public final void setParameter(String value) {
        for (ParamTokenizer tokens = new ParamTokenizer(value); tokens.hasMore();) {
            tokens.next();
            String key = tokens.key;
            if ("cols".equals(key)) columns = Integer.parseInt(tokens.value);
            else if ("rows".equals(key)) rows = Integer.parseInt(tokens.value);
            else if ("hgap".equals(key)) hGap = Integer.parseInt(tokens.value);
            else if ("vgap".equals(key)) vGap = Integer.parseInt(tokens.value);
            else if ("colwidth".equals(key)) columnWidth = Integer.parseInt(tokens.value);
            else if ("rowheight".equals(key)) rowHeight = Integer.parseInt(tokens.value);
        }
    }

    /**
     * Reinicia la posición y calcula el tamaño inicial de la celda: «colwidth» y
     * «rowheight» si se dieron, o la medida del contenedor repartida entre columnas
     * o filas.
     */
    public final void layout() {
        offsetY = 0;
        offsetX = 0;
        currentRow = 0;
        currentColumn = 0;
        cellWidth= columnWidth;
        if (cellWidth == Integer.MIN_VALUE
                && owner.hasExplicitWidth() && columns != Integer.MIN_VALUE) {
            // This is integer division, so a width of 100 over 3 columns gives 33 per cell and the
            // remainder is not used.
            cellWidth = owner.outerBox.width / columns;
        }
        cellHeight = rowHeight;
        if (cellHeight == Integer.MIN_VALUE
                && owner.hasExplicitHeight() && rows != Integer.MIN_VALUE) {
            cellHeight = owner.outerBox.height / rows;
        }
    }

    final void apply(UiElement element) {
        // Sin colwidth/rowheight fijos, la celda crece hasta el elemento mayor.
        if (columnWidth == Integer.MIN_VALUE) {
            // With a fixed column count on an owner whose width is not auto, the width set in
            // layout() is kept; otherwise the cell widens to the largest element seen so far.
            if ((columns == Integer.MIN_VALUE || owner.isWidthAuto())
                    && (cellWidth == Integer.MIN_VALUE || cellWidth < element.marginBox.width)) {
                cellWidth = element.marginBox.width;
            }
        }
        if (rowHeight == Integer.MIN_VALUE) {
            if ((rows == Integer.MIN_VALUE || owner.isHeightAuto())
                    && (cellHeight == Integer.MIN_VALUE   || cellHeight < element.marginBox.height)) {
                cellHeight = element.marginBox.height;
            }
        }
        // Con columnas se avanza de izquierda a derecha y luego hacia abajo;
        // con solo filas, de arriba a abajo y luego a la derecha.
        if (columns != Integer.MIN_VALUE) {
            // The column wraps by the count, so with 3 columns it goes 0, 1, 2, 0, and each wrap
            // moves down one row.
            currentColumn = (currentColumn+1) % columns;
            offsetX += cellWidth;
            if (currentColumn == 0) {
                currentRow++;
                if (rows != Integer.MIN_VALUE) {
                    // When rows is also set, the row wraps too, and placement restarts at the top.
                    currentRow = currentRow % rows;
                }
            }
        } else if (rows != Integer.MIN_VALUE) {
            currentRow = (currentRow+1) % rows;
            offsetY += cellHeight;
            if (currentRow == 0) {
                currentColumn++;
                if (columns != Integer.MIN_VALUE) {
                    currentColumn = currentColumn % columns;
                }
            }
        }
        // La posición final sale de la celda actual y los márgenes.
        offsetX = (cellWidth + hGap) * currentColumn;
        offsetY = (cellHeight + vGap) * currentRow;
    }

}
