package unnamed;

/**
 * Entrada de tipo fuente en una librería de recursos.
 *
 */
public final class LibraryFontNode extends AbstractImageElement {

    /**
     * Indica si la fuente se añade a la caché de fuentes al cargarse.
     * Por defecto las fuentes no se almacenan en caché.
     */
    public boolean cached = false;
    /**
     * Fuente en caso de ya estar cargada.
     */
    private FontMetrics font = null;
    /**
     * Valor por defecto de keepTrans. El bit 1 indica que se guarda en caché la imagen
     * con opacidad completa y el bit 2 que se guarda en caché la imagen final.
     */
    private static byte defaultKeepTrans = (byte) 0x3;
    /**
     * Máscara que limita los bits de keepTrans que se aplican.
     */
    private static byte maxKeepTrans = (byte) 0x3;

    static {
        // Configuration can override both keepTrans values once, when the class is loaded.
        AppConfig2 config = AppConfig2.getInstance();
        if (config.containsKey("library.font.keeptrans.default"))
            defaultKeepTrans = parseKeepTrans(config.getString("library.font.keeptrans.default"));
        if (config.containsKey("library.font.keeptrans.max"))
            maxKeepTrans = parseKeepTrans(config.getString("library.font.keeptrans.max"));
    }

    /**
     * Constructor method.
     *
     * @param library library of which this entry is part.
     */
    public LibraryFontNode(Library library) {
        super(library);
    }

    /**
     * @see AbstractImageElement#onDataLoaded(Object)
     */
    protected final void onDataLoaded(Object data) {
        // The data must be a FontMetrics instance.
        if (data instanceof FontMetrics) {
            // The font is stored before caching so the cache always receives the loaded instance.
            font = (FontMetrics) data;
            // The font might be added into the cache.
            if (cached) {
                FontCache cache = FontCache.getInstance();
                cache.put(font);
            }
        } else {
            // Anything other than FontMetrics is rejected and leaves the current font unchanged.
            throw new IllegalArgumentException("Tipo de objeto no válido para la entrada de fuente");
        }
    }

    /**
     * Obtiene la fuente directamente.
     *
     * @return la instancia del objeto fuente.
     */
    public final FontMetrics getFont() {
        return font;
    }

    /**
     * @return true si la fuente ha sido cargada.
     */
    public final boolean isLoaded() {
        return font != null;
    }

    /**
     * @see AbstractImageElement#dispose()
     */
    public final void dispose() {
        if (font != null) {
            // The font is disposed and cleared before the superclass releases its own resources.
            font.release();
            font = null;
        }
        super.dispose();
    }

    public final ImageCodec render(UiElement observer, CacheKey span) {
        ImageCodec cachedPrecompImg;
        ImageCodec cachedImg = cachedPrecompImg = null;
        StyledSpan fontSpan = (StyledSpan) span;
        // The transcode key copies the span with the value 100 in place of alpha, naming the fully
        // opaque image so it is shared by every alpha variant of the same text.
        CacheKey transcodeKey = new StyledSpan(
                fontSpan.key, fontSpan.width, fontSpan.height, 100,
                fontSpan.text, fontSpan.fontFamily, fontSpan.fontSize,
                fontSpan.fontStyle, fontSpan.textAlign, fontSpan.wordSpacing,
                fontSpan.fontWeight, fontSpan.letterSpacing, fontSpan.textIndent,
                fontSpan.lineHeight, fontSpan.lineWrap, fontSpan.color);

        // The final image is looked up under the original span; on a hit both images are skipped
        // and cachedPrecompImg stays null.
        if ((cachedImg = library.getCachedValue(fontSpan)) == null) {

            // Sólo se mantienen las codificaciones raster; en otro caso se usa midp.
            boolean rawByDef = (encoding == 2) | (encoding == 3);
            // Only the raster encodings 2 and 3 are kept; every other encoding falls back to midp
            // (1).
            int keepEncoding = rawByDef ? encoding : 1;
            int[] pixels;

            if ((cachedPrecompImg = library.getCachedValue(transcodeKey)) != null) {
                pixels = cachedPrecompImg.getPixels();
            } else {
                // Se genera la imagen del texto con la fuente.
                pixels = ImageUtils.renderText(fontSpan.text, font, fontSpan.width, fontSpan.height, fontSpan.color,
                        fontSpan.letterSpacing == Integer.MIN_VALUE ? 0 : fontSpan.letterSpacing,
                        fontSpan.wordSpacing == Integer.MIN_VALUE ? font.getCharSpacing() : fontSpan.wordSpacing,
                        0x000000, fontSpan.textIndent, fontSpan.lineWrap);

                cachedPrecompImg = ImageCodec.create(pixels, transcodeKey.width, transcodeKey.height, keepEncoding);
            }

            // With alpha 100 the opaque image is already the final one, so no alpha pass is
            // needed.
            if (fontSpan.alpha == 100) {
                cachedImg = cachedPrecompImg;
            } else {
                // setAlpha changes the pixel array in place; when those pixels came from the
                // cached opaque image this may also alter that image.
                ImageUtils.setAlpha(pixels, fontSpan.alpha);
                cachedImg = ImageCodec.create(pixels, fontSpan.width, fontSpan.height, keepEncoding);
            }
        }
        // Se guardan en caché las imágenes según los bits de keepTrans permitidos.
        library.setValues(observer, (super.keepTrans & maxKeepTrans & 0x01) != 0 ? cachedPrecompImg : null, transcodeKey,
                (super.keepTrans & maxKeepTrans & 0x02) != 0 ? cachedImg : null, fontSpan);
        return cachedImg;
    }

    /**
     * Establece cómo se guardan en caché las imágenes que se van a generar.
     *
     * @param definitionKeepTrans "default" o la definición del valor a aplicar.
     */
    final void setKeepTrans(String definitionKeepTrans) {
        // keepTrans is cleared first so that a failing parse leaves it at 0.
        super.keepTrans = 0;
        if (definitionKeepTrans.equals("default")) {
            super.keepTrans = defaultKeepTrans();
        } else {
            super.keepTrans = parseKeepTrans(definitionKeepTrans);
        }
    }

    /**
     * Devuelve el valor de keepTrans usado por defecto.
     *
     * @return valor numérico por defecto de keepTrans.
     */
    final byte defaultKeepTrans() {
        return defaultKeepTrans;
    }

    /**
     * @see AbstractImageElement#toStringValue()
     */
    public final String toStringValue() {
        // With a name the output holds two spaces, one from the literal and one added here.
        return "[lib-font " + (entryId != null ? " " + entryId : "") + "]";
    }
}
