package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Código de imagen. Es la clase base de todos los codecs de imagen y ofrece los métodos
 * "factory" para crearlos según el tipo de codificación.
 *
 * Codificaciones: 0 sin especificar, 1 midp, 2 raster8, 3 raster16, 4 origen.
 */
public abstract class ImageCodec {

    /**
     * Posición de la codificación "reduced" en las tablas de codificaciones.
     */
    private static int reducedSlot = 5;
    /**
     * encodingNames and encodingCodes are parallel tables: the name at index i maps to the code at
     * index i.
     */
    private static final String[] encodingNames = {"unspecified", "midp", "raster8", "raster16", "source", "reduced"};
    /**
     * "reduced" is an alias whose code starts as midp (1) and may be replaced by configuration.
     */
    private static final int[] encodingCodes = {0, 1, 2, 3, 4, 1};

    private static String decodeFilesKey = "gui.image.decodeImageFiles";
    /**
     * Encoding 0 resolves to this type; it becomes 4 (source) when configuration disables decoding
     * image files.
     */
    private static int defaultCodeType = 1;

    /**
     * Tipo de codificación de este código de imagen.
     */
    protected int codeType;


    /* Buscamos en el fichero de configuración la codificación "reduced" y si se deben
    * decodificar los ficheros de imagen.*/
    static {
        AppConfig2 config = AppConfig2.getInstance();
        int keepEncoding;
        if (config.containsKey("gui.image.reducedEncoding") &&
                (keepEncoding = ImageCodec.parseCodeName(
                        config.getString("gui.image.reducedEncoding"))) != Integer.MIN_VALUE) {
            // Only a recognised encoding name replaces the reduced code; unknown names leave it at
            // midp.
            ImageCodec.encodingCodes[ImageCodec.reducedSlot] = keepEncoding;
        }
        if (config.containsKey(ImageCodec.decodeFilesKey) &&
                !config.getBoolean(ImageCodec.decodeFilesKey)) {
            ImageCodec.defaultCodeType = 4;
        }
    }

    /**
     * Constructor method.
     *
     * @param codeType a constant representing the encoding.
     */
    public ImageCodec(int codeType) {
        this.codeType = codeType;
    }

    /**
     * Descodifica un flujo de datos a una instancia de imagen.
     *
     * @param input  flujo con los datos.
     * @param encode el tipo de codificación.
     * @return una instancia de imagen (ImageCodec).
     * @throws IOException excepción de entrada/salida.
     */
    public static ImageCodec decode(InputStream input, int encode) throws IOException {
        // The loop runs at most twice: encoding 0 is replaced by the default type and the switch
        // is tried again.
        while (true) {
            switch (encode) {
                case 1: // midp
                    return new ImageSprite(input);
                case 4: // origen
                    return new ImageBitmap(input);
                case 2: // raster8
                    return new RasterImage(input, 2);
                case 3: // raster16
                    return new RasterImage(input, 3);
                case 0: // sin especificar
                    // If the default type is 0 this would loop forever; the shown code only ever
                    // sets it to 1 or 4.
                    encode = ImageCodec.defaultCodeType;
                    continue;
                default:
                    throw new IllegalArgumentException("code type not supported");
            }
        }
    }

    /**
     * Descodifica la imagen de los datos con el tipo por defecto.
     *
     * @param input flujo con los datos de la imagen.
     * @return una instancia de imagen (ImageCodec).
     * @throws IOException error de entrada/salida.
     */
    public static ImageCodec decode(InputStream input) throws IOException {
        return ImageCodec.decode(input, ImageCodec.defaultCodeType);
    }

    /**
     * Crea a partir de los datos de pixels el código de imagen.
     *
     * @param pixels los datos de la imagen ya procesados.
     * @param width       ancho de la imagen.
     * @param height      altura de la imagen.
     * @param encode tipo de codificación.
     * @return una instancia para codificación de imagen.
     */
    public static ImageCodec create(int[] pixels, int width, int height, int encode) {
        // Pixels have no source bytes, so encoding 4 (also when the default type is 4 and the
        // encoding is 0) makes a midp image.
        while (true) {
            switch (encode) {
                case 1: // midp
                case 4: // origen
                    return new ImageSprite(pixels, width, height);
                case 2: // raster8
                    return new RasterImage(pixels, width, height, 2);
                case 3: // raster16
                    return new RasterImage(pixels, width, height, 3);
                case 0: // sin especificar
                    encode = ImageCodec.defaultCodeType;
                    continue;
                default:
                    throw new IllegalArgumentException("code type not supported");
            }
        }
    }

    /**
     * Create a new image encoder instance from an image and a region.
     *
     * @param image         original image.
     * @param x             horizontal position of the region from which obtain the codec.
     * @param y             vertical position of the region from which obtain the codec.
     * @param width         width of the region from which obtain the codec.
     * @param height        height of the region from which obtain the codec.
     * @param transform the transform with which the final image is transformed.
     * @param encode    encoding type.
     * @return new image encoder instance.
     */
    public static ImageCodec createFromImage(Image image, int x, int y, int width, int height,
                                             int transform, int encode) {
        // As with create, encoding 4, given or resolved from 0, makes a midp image.
        while (true) {
            switch (encode) {
                case 1: // midp
                case 4: // origen
                    return new ImageSprite(image, x, y, width, height, transform);
                case 2: // raster8
                    return new RasterImage(image, x, y, width, height, 2);
                case 3: // raster16
                    return new RasterImage(image, x, y, width, height, 3);
                case 0: // sin especificar
                    encode = defaultCodeType;
                    continue;
                default:
                    throw new IllegalArgumentException("code type not supported");
            }
        }
    }

    /**
     * Transforma un nombre de codificación a su valor entero.
     * @param name nombre de la codificación.
     * @return el número de la codificación, o Integer.MIN_VALUE si no se conoce.
     */
    public static int parseCodeName(String name) {
        for (int i = 0; i < ImageCodec.encodingNames.length; i++) {
            if (ImageCodec.encodingNames[i].equals(name)) {
                // "reduced" returns whatever code is stored in its slot at the time of the call,
                // not a fixed value.
                return ImageCodec.encodingCodes[i];
            }
        }
        // Integer.MIN_VALUE can never be a valid encoding code, so it safely marks an unknown
        // name.
        return Integer.MIN_VALUE;
    }

    /**
     * @return ancho de la imagen.
     */
    public abstract int getWidth();

    /**
     * @return altura de la imagen.
     */
    public abstract int getHeight();

    /**
     * Obtiene los valores de los pixels de la imagen.
     *
     * @return la matriz de pixels.
     */
    public abstract int[] getPixels();

    /**
     * Dibuja la imagen completa que codifica esta clase.
     *
     * @param graphics  objeto gráfico en donde se dibuja.
     * @param xDst  posición horizontal en donde se dibuja.
     * @param yDst  posición vertical en donde se dibuja.
     * @param anchor    alineación utilizada a la hora de dibujar.
     */
    public abstract void draw(TranslatedGraphics graphics, int xDst, int yDst, int anchor);

    /**
     * Dibuja una región concreta de la imagen que codifica esta clase.
     *
     * @param graphics  objeto gráfico en donde se dibuja.
     * @param xSrc  posición horizontal de la imagen origen.
     * @param ySrc  posición vertical de la imagen origen.
     * @param width     ancho de la región.
     * @param height    altura de la región.
     * @param transform transformación con la que se transforma la imagen.
     * @param xDst  posición horizontal en donde se dibuja.
     * @param yDst  posición vertical en donde se dibuja.
     * @param anchor    alineación utilizada a la hora de dibujar.
     */
    public abstract void drawRegion(TranslatedGraphics graphics, int xSrc, int ySrc, int width, int height,
                                    int transform, int xDst, int yDst, int anchor);

    /**
     * Dibuja una imagen, o mejor dicho, una región de una imagen, de forma que la imagen aparece
     * repetida por la región destino.
     *
     * @param graphics  objeto gráfico en donde se dibuja.
     * @param dest      rectángulo destino, donde se dibujará la imagen repetida.
     * @param xStart    posición inicial x para empezar a escribir en el rectángulo destino.
     * @param yStart    posición inicial y para empezar a escribir en el rectángulo destino.
     */
    public final void drawTiled(TranslatedGraphics graphics, Rect dest, int xStart, int yStart) {
        // Guardamos la información importante del rectángulo destino.
        int imgWidth = getWidth(), imgHeight = getHeight();
        // xStart and yStart are offsets into the image for the first row and column of tiles only;
        // later tiles start at 0.
        int wholeWidth = dest.width, wholeHeight = dest.height;

        // Dibujamos la imagen repetida para cubrir el rectángulo.
        for (int y = 0, h, yEnd = wholeHeight;
             y < yEnd; y += h, yStart = 0) {
            // Example: with an image height of 10, yStart 4 and dest height 25, the rows drawn are
            // 6, 10 and 9 pixels high.
            h = Math.min(imgHeight - yStart, yEnd - y);
            for (int x = 0, w, xEnd = wholeWidth, xStartBis = xStart;
                 x < xEnd; x += w, xStartBis = 0) {
                // Each tile is clipped both to what remains of the image after the offset and to
                // what remains of the destination.
                w = Math.min(imgWidth - xStartBis, xEnd - x);
                // 20 = Graphics.TOP | Graphics.LEFT
                drawRegion(graphics, xStartBis, yStart, w, h,
                        0, dest.x + x, dest.y + y, 20);
            }
        }
    }
}
