/*
 * Reads a font stored inside a PNG stream: load checks the PNG signature, then walks the chunks,
 * taking names, flags and the character set from fONt, per-stroke metrics and character tables
 * from sTRk, a textured flag from tYPe and the color type from IHDR, and skipping any other chunk.
 * The walk stops once the last declared stroke is read, then the stream is rewound and decoded in
 * full as an image, which untextured fonts turn into an alpha mask. The header chunk must come
 * before any stroke chunk, since readStroke needs the arrays it allocates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Font loader/reader class. Handles both textured and non-textured font format.
 *
 */
public final class PngFontReader {

    private static final int[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};

    // flagMask indica todas las flags con la mascara
    private static int flagMask = 15;
    /**
     * With a mask of 1, only type bytes 0 and 1 pass the check in load, and 1 marks a textured
     * font.
     */
    private static int typeMask = 0x01;                             // mascara exacta de type
    private static int typeBit = 1;                                 // tipo binario (ej. 0x01)

    // header fields
    public String fullName;
    public String familyName;
    public String name;
    public String platformName;
    public int flags;
    private int colorType;
    public boolean textured;
    public byte transparentIndex = -1;
    public char[] characters;               // Unicode set

    // stroke fields
    public int strokeCount;                 // número de strokes
    private int defaultStroke;              // indice del stroke por defecto
    public int[] strokeIds;                 // id de cada stroke
    public int[] strokeX;
    public int[] strokeY;
    public int[] strokeWidth;
    public int[] strokeLeading;
    public short[] strokeKerning;
    /**
     * Indexed as [stroke][character], sized by readHeader and filled one row per sTRk chunk.
     */
    public int[][] charToStroke;            // por cada stroke, un valor por caracter

    public ImageCodec image;

    private DataInputStream input;
    private MarkableInputStream bufferedInput;

    private boolean finished = false;
    private int chunkLength;
    private int chunkType; // 4 character string as an int
    private int chunkCount = 0;

    /**
     * Next stroke slot that readStroke fills; reaching strokeCount ends the chunk walk.
     */
    private int strokeIndex = 0;

    public PngFontReader(InputStream stream) {
        bufferedInput = new MarkableInputStream(stream, 1024);
        input = new DataInputStream(bufferedInput);
    }

    public final synchronized void load(int from) throws CacheIOException {
        try {
            // The mark is set before the signature so the later reset rewinds to the first byte
            // and ImageCodec sees the whole PNG.
            bufferedInput.mark(Integer.MAX_VALUE);  // -> stream.reset() set mark
            // Fonts count as textured unless a tYPe chunk says otherwise.
            textured = true;
            for (int i = 0; i < PNG_SIGNATURE.length; i++) {
                int sig = input.readUnsignedByte();
                if (sig != PNG_SIGNATURE[i]) {
                    throw new CacheIOException("Signatura PNG no válida");
                }
            }
            // Only readStroke sets finished, so a stream that ends before the last stroke makes
            // readInt throw an EOFException, which the catch below rewraps.
            while (!finished) {
                // cada chunk tien 4-bytes que indican su longitud y sus siguientes 4-bytes su tipo
                chunkLength = input.readInt();
                chunkType = input.readInt();
                switch (chunkType) {
                    case 1716473460: // fONt
                        readHeader();
                        break;
                    case 1934905963: // sTRk
                        readStroke();
                        break;
                    case 1952010341: // tYPe
                        int t = 0;
                        // Any bit outside the mask makes the masked value differ from t: a byte of
                        // 2 gives 0, which is not 2, and is rejected.
                        if (((t = input.readUnsignedByte()) & typeMask) != t) {
                            throw new CacheIOException("Tipo de fuente ilegal: " + t);
                        }
                        textured = ((t & typeBit) == 1);
                        break;
                    case 1229472850: // IHDR
                        input.readInt();          // width
                        input.readInt();          // height
                        input.readUnsignedByte(); // bit depth
                        colorType = input.readUnsignedByte();
                        // This check sees only a tYPe chunk that came earlier; before one,
                        // textured is still true and any color type passes.
                        if (!textured && colorType != 0) {
                            throw new CacheIOException("El tipo de color no es compabible con " +
                                    "el tipo de fuente (texturizada): " + colorType);
                        }
                        input.readUnsignedByte(); // compression method
                        input.readUnsignedByte(); // filter method
                        input.readUnsignedByte(); // interlace method
                        break;
                    default:
                        input.skip(chunkLength);
                        break;
                }
                input.readInt(); // crc
                chunkCount++;
            }
            bufferedInput.reset();
            image = ImageCodec.decode(bufferedInput, from);
            if (!textured) {
                convertColors(from);
            }
            input.close();
        } catch (IOException e) {
            throw new CacheIOException("Cause: " + e.getMessage());
        }
    }

    /*
     * Convertimos el canal rojo invertido en alfa: los pixeles negros quedan opacos
     * y los blancos transparentes.
     * @param origin valor que se pasa al codec al crear la imagen
     */
    private void convertColors(int origin) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] pixels = image.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            // Inverts the pixel, keeps the red byte and shifts it into the alpha byte with RGB
            // left at zero: 0x00000000 becomes 0xFF000000, opaque, and 0x00FFFFFF becomes 0,
            // transparent.
            pixels[i] = (0x00FF0000 & ~pixels[i]) << 0x08;
        }
        image = ImageCodec.create(pixels, imageWidth, imageHeight, origin);
    }

    private void readHeader() throws IOException {
        fullName = input.readUTF();
        familyName = input.readUTF();
        name = input.readUTF();
        platformName = input.readUTF();
        flags = input.readUnsignedByte();
        // Keeps the low four bits: a byte of 0xA7 is stored as 7.
        flags = flags & flagMask;
        int cCount = input.readInt();
        // Each character takes two bytes, so a 100-byte chunk can hold at most 50.
        if (cCount < 0 || cCount > chunkLength / 2) {
            throw new CacheIOException("Numero de caracteres ilegal: " + cCount);
        }
        characters = new char[cCount];
        for (int i = 0; i < cCount; i++) {
            characters[i] = input.readChar();
        }
        strokeCount = input.readUnsignedByte();
        defaultStroke = input.readUnsignedByte();
        // defaultStroke is unsigned, so a strokeCount of zero always fails here; a header
        // therefore declares at least one stroke.
        if (defaultStroke >= strokeCount) {
            throw new CacheIOException("Indice de stroke ilegal: " + defaultStroke);
        }
        strokeIds = new int[strokeCount];
        charToStroke = new int[strokeCount][cCount];
        strokeX = new int[strokeCount];
        strokeY = new int[strokeCount];
        strokeWidth = new int[strokeCount];
        strokeLeading = new int[strokeCount];
        strokeKerning = new short[strokeCount];
    }

    private void readStroke() throws IOException {
        // Rejects a stroke chunk seen before any header or after all declared strokes have been
        // filled.
        if (strokeIds == null || strokeIndex >= strokeCount) {
            throw new CacheIOException("Indice de stroke ilegal: " + strokeIndex);
        }
        strokeIds[strokeIndex] = input.readInt();
        strokeX[strokeIndex] = input.readUnsignedShort();
        strokeY[strokeIndex] = input.readUnsignedShort();
        strokeWidth[strokeIndex] = input.readUnsignedShort();
        strokeLeading[strokeIndex] = input.readUnsignedShort();
        strokeKerning[strokeIndex] = input.readShort();
        int[] c2sArray  = charToStroke[strokeIndex];
        // One unsigned short per character read by readHeader, in the same order.
        for (int i = 0; i < characters.length; i++) {
            c2sArray[i] = input.readUnsignedShort();
        }
        strokeIndex++;
        if (strokeIndex == strokeCount) {
            finished = true;  // acabamos cuando se lee el utlimo stroke
        }
    }

}
