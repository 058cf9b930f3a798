package unnamed;

import javax.microedition.lcdui.Image;

/** Esta clase contiene utilitarios para trabajar con los pixeles de imagenes.
 */
public final class ImageUtils
{
   /** Indica si se agrega una fila extra a los buffers de pixeles. */
   static private boolean fixLineBug = false;

   /** Niveles posibles de opaqueness. */
   static private int[] alphaLevels;

   /** Inicializa los niveles posibles de alpha.
    */
   static
   {
      AppConfig2 config = AppConfig2.getInstance();
      if(config.containsKey("gui.image.fixLineBug"))  //NOI18N
      {
         // The setting is applied only when the key exists, so the default of false is kept
         // otherwise.
         fixLineBug = config.getBoolean("gui.image.fixLineBug");  //NOI18N
      }

      String al = AppConfig2.getInstance().getString("alphaLevels");  //NOI18N
      if(al != null)
      {
         // alphaLevels must be comma separated integers; a bad entry makes parseInt throw during
         // class initialization.
         String[] values = StringUtil.split(al, ',');
         alphaLevels = new int[values.length];
         for(int i = 0; i < values.length; i++)
         {
            alphaLevels[i] = Integer.parseInt(values[i].trim());
         }
      }
   }

   /** Retorna un nuevo un buffer interno de pixeles.
    */
   static public int[] newPixelBuffer(
      int width,
      int height)
   {
      if(fixLineBug)
      {
         // With the setting on, buffers get one spare row of width pixels beyond the image.
         ++height;
      }
      return new int[width * height];
   }

   /** Lee los píxeles de una imagen. */
   static public int[] getPixels(
      Image image)
   {
      int imgWidth = image.getWidth();
      int imgHeight = image.getHeight();
      int[] pixels = newPixelBuffer(imgWidth, imgHeight);
      image.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
      return pixels;
   }

   /** Cambia el alpha de un arreglo de píxeles directamente. El alpha expresado en el arreglo es pasado por un porcentaje.
    */
   static public void setAlpha(
      int[] pixels,
      int level)
   {
      // Define si el alpha aplicado es uno dado por los niveles posibles de alpha.
      if((level == 100) && (alphaLevels == null))
      {
         return;
      }
      else if(alphaLevels != null)
      {
         for(int i = 0; i < pixels.length; ++i)
         {
            // level is a percentage; example: level 50 on alpha 200 gives 100.
            int originalAlpha = level * (pixels[i] >>> 24) / 100;
            // Assumes evenly spaced ascending levels; example: {0,85,170,255} gives step 85, and
            // 100 rounds to index (100+42)/85 = 1, i.e. 85. A single level divides by zero.
            int alphaScale = (alphaLevels[alphaLevels.length - 1] - alphaLevels[0]) / (alphaLevels.length - 1);
            int alpha = alphaLevels[(originalAlpha + alphaScale / 2) / alphaScale];
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (alpha << 24);
         }
      }
      else
      {
         for(int i = 0; i < pixels.length; ++i)
         {
            int alpha = level * (pixels[i] >>> 24) / 100;
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (alpha << 24);
         }
      }
   }

   /** Combina los valores finales de un array de píxeles del origen com uno de destino según un valor de alpha del destino, y almacena el resultado en el destino.
    */
   static public void alphaBlend(
      int[] srcArray,
      int srcOff,
      int[] dstArray,
      int dstOff,
      int length,
      int dstAlpha)
   {
      int srcEnd = srcOff + length;
      while(srcOff < srcEnd)
      {
         int srcPixel = srcArray[srcOff];
         int dstPixel = dstArray[dstOff];

         // dstAlpha is a percentage 0..100 even though the message says 0 - 1.
         if((dstAlpha < 0) || (dstAlpha > 100))
         {
            throw new IllegalArgumentException("El valor alpha del pixel inferior no est\u00e1 en el rango 0 - 1 (" + (float)dstAlpha + ").");
         }

         // Separar los alphas y mapearlos a valores entre 0 y 1.
         float srcAlpha = (srcPixel >>> 24) / 255F * dstAlpha / 100F;
         float dstAlpha2 = (dstPixel >>> 24) / 255F * 100F / 100F;

         // Separar los colores originales.
         float srcRed = (srcPixel >>> 16) & 0xFF;
         float srcGreen = (srcPixel >>> 8) & 0xFF;
         float srcBlue = srcPixel & 0xFF;
         float dstRed = (dstPixel >>> 16) & 0xFF;
         float dstGreen = (dstPixel >>> 8) & 0xFF;
         float dstBlue = dstPixel & 0xFF;

         // Calcular el outAlpha, outRed, ...
         float outAlpha;
         float outRed;
         float outGreen;
         float outBlue;
         // With both pixels transparent the colors are averaged, avoiding a division by a zero
         // outAlpha.
         if((srcAlpha == 0) && (dstAlpha2 == 0))
         {
            outAlpha = 0;
            outRed = (srcRed + dstRed) / 2;
            outGreen = (srcGreen + dstGreen) / 2;
            outBlue = (srcBlue + dstBlue) / 2;
         }
         else
         {
            // Standard "over" compositing with the source on top; colors are un-premultiplied by
            // dividing by outAlpha.
            outAlpha = srcAlpha + dstAlpha2 * (1 - srcAlpha);
            outRed = (srcRed * srcAlpha + dstRed * dstAlpha2 * (1 - srcAlpha)) / outAlpha;
            outGreen = (srcGreen * srcAlpha + dstGreen * dstAlpha2 * (1 - srcAlpha)) / outAlpha;
            outBlue = (srcBlue * srcAlpha + dstBlue * dstAlpha2 * (1 - srcAlpha)) / outAlpha;
         }

         // Devolver el valor resultando al arreglo de píxeles de destino.
         dstArray[dstOff] = ((int)(outAlpha * 255) << 24) | ((int)outRed << 16) | ((int)outGreen << 8) | (int)outBlue;

         ++srcOff;
         ++dstOff;
      }
   }

   /** Resamplea una imagen a nuevas dimensiones.
    */
   static public int[] resampleToNew(
      int[] pixels,
      int oldWidth,
      int oldHeight,
      int newWidth,
      int newHeight)
   {
      int[] newImg = new int[newWidth * newHeight];
      resample(pixels, oldWidth, oldHeight, newImg, newWidth, newHeight);
      return newImg;
   }

   /** Resamplea una imagen a el tamano de otra dada.
    */
   static public void resample(
      int[] oldImg,
      int oldWidth,
      int oldHeight,
      int[] newImg,
      int newWidth,
      int newHeight)
   {
      for(int t = 0; t < newHeight; t++)
      {
         for(int i = 0; i < newWidth; i++)
         {
            // Nearest-neighbour sampling; example: old width 100 to new width 50 takes every
            // second column.
            newImg[i + t*newWidth] = oldImg[i*oldWidth/newWidth + (t*oldHeight/newHeight)*oldWidth];
         }
      }
   }

   /** Repite la imagen horizontal y verticalmente para llenar una imagen mas grande.
    */
   static public void tileRows(
      int[] sourceArray,
      int sourceWidth,
      int sourceHeight,
      int[] canvasArray,
      int canvasWidth,
      int canvasHeight)
   {
      int source;
      int sourcePos = 0;
      int canvas = 0;
      int copyLength;
      int filled = 0;
      int remaining;

      // Copia cada fila del origen y la duplica hasta llenar el ancho del destino.
      for(source = 0; source < sourceHeight && source < canvasHeight; source++)
      {
         remaining = canvasWidth;
         copyLength = sourceWidth;
         filled = 0;
         while(filled < canvasWidth)
         {
            if(filled == 0)
            {
               if(copyLength > remaining)
               {
                  copyLength = remaining;
               }
               System.arraycopy(sourceArray, sourcePos, canvasArray, canvas, copyLength);
               sourcePos = sourcePos + sourceWidth;
            }
            else
            {
               if(filled > remaining)
               {
                  copyLength = remaining;
               }
               else
               {
                  copyLength = filled;
               }
               // Source and target ranges in canvasArray do not overlap because copyLength never
               // exceeds filled.
               System.arraycopy(canvasArray, canvas, canvasArray, canvas + filled, copyLength);
            }
            remaining = remaining - copyLength;
            filled = filled + copyLength;
         }
         canvas = canvas + filled;
      }

      // Duplica las filas ya copiadas hasta llenar el alto del destino.
      if(source < canvasHeight)
      {
         // Rows are duplicated by doubling the filled block; the last copy fills the remaining
         // rows.
         remaining = canvasHeight - source;
         while(source < remaining)
         {
            filled = source * canvasWidth;
            System.arraycopy(canvasArray, 0, canvasArray, canvas, filled);
            canvas = canvas + filled;
            remaining = remaining - source;
            source = source + source;
         }
         System.arraycopy(canvasArray, 0, canvasArray, canvas, remaining*canvasWidth);
      }
   }

   /** Dibuja el texto en un buffer fuera de pantalla y retorna sus pixeles.
    */
   static public int[] renderText(
      String text,
      FontMetrics font,
      int width,
      int height,
      int color,
      int lineSpacing,
      int charSpacing,
      int thickStroke,
      int alignment,
      boolean wordWrap)
   {
      OffscreenBuffer offscreenBuffer = new OffscreenBuffer(width, height, -1);

      // Integer.MIN_VALUE indica que no se usa el color.
      boolean keepColors = color == Integer.MIN_VALUE;
      int textColor = keepColors ? 0 : color;
      offscreenBuffer.drawText(text.toCharArray(), textColor, font, 0, text.length(), 0, 0, 20, width, height, lineSpacing, charSpacing, 0, alignment, wordWrap, keepColors, 100);

      // Lee del buffer los pixeles en formato ARGB.
      int[] glyphArray = newPixelBuffer(width, height);
      offscreenBuffer.copyPixels(glyphArray, 0, width, 0, 0, width, height);
      return glyphArray;
   }

   /** Convierte una imagen a escala de grises al cambiar sus valores RGB por un promedio ponderado.  El alpha queda sin tocar.
    */
   static public void toGrayscale(
      int[] pixelArray)
   {
      for(int i = 0; i < pixelArray.length; i++)
      {
         // Luma weights that sum to about 1, so white stays 255; the alpha byte is kept.
         int gray = (int)(0.2989 * ((pixelArray[i] >> 16) & 0xFF) + 0.5870 * ((pixelArray[i] >> 8) & 0xFF) + 0.1140 * (pixelArray[i] & 0xFF));
         pixelArray[i] = (pixelArray[i] & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
      }
   }

   /** Convierte la imagen a grises con un tinte calido.  El alpha queda sin tocar.
    */
   static public void tintPixels(
      int[] pixelArray,
      int alpha)
   {
      for(int i = 0; i < pixelArray.length; i++)
      {
         int average = (((pixelArray[i] >> 16) & 0xFF) + ((pixelArray[i] >> 8) & 0xFF) + (pixelArray[i] & 0xFF)) / 3;
         int red = average;
         int green = average;
         int blue = average;
         // Red +50 and green +25, clamped at 255, give the warm tint; blue stays the average.
         red += 50;
         if(red > 255)
         {
            red = 255;
         }
         green += 25;
         if(green > 255)
         {
            green = 255;
         }
         pixelArray[i] = (pixelArray[i] & 0xFF000000) + (red << 16) + (green << 8) + blue;
      }
   }

   /** Crea una imagen mergeando distintos colores.
    */
   static public Image createGradientImage(
      int width,
      int height,
      int[] colorStops,
      short orientation)
   {
      int[] pixels = new int[width * height];
      // Each stop spans width/(stops-1) columns, rounded up so that the last stop is never passed
      // and the gap is at least 1.
      int colorGap = (width + colorStops.length - 2) / (colorStops.length - 1);
      int rGap = 0;
      int gGap = 0;
      int bGap = 0;
      int currentRed = 0;
      int currentGreen = 0;
      int currentBlue = 0;
      for(int x = 0, i = 0; x < width; x++)
      {
         if(x % colorGap == 0)
         {
            currentRed = (colorStops[i] >> 16) & 0xFF;
            currentGreen = (colorStops[i] >> 8) & 0xFF;
            currentBlue = colorStops[i] & 0xFF;
            rGap = ((colorStops[i + 1] >> 16) & 0xFF) - currentRed;
            gGap = ((colorStops[i + 1] >> 8) & 0xFF) - currentGreen;
            bGap = (colorStops[i + 1] & 0xFF) - currentBlue;
            i++;
         }
         double fraction = (double)(x % colorGap) / colorGap;
         pixels[x] = ((int)(currentRed + rGap*fraction) << 16) + ((int)(currentGreen + gGap*fraction) << 8) + (int)(currentBlue + bGap*fraction);
      }
      // Only the first row is computed; the gradient is horizontal regardless of orientation.
      for(int y = 1; y < height; y++)
      {
         System.arraycopy(pixels, 0, pixels, y*width, width);
      }
      // Created without alpha, so the top byte of the pixels is ignored.
      return Image.createRGBImage(pixels, width, height, false);
   }
}
