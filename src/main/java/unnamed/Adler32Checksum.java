package unnamed;

/**
 * Cálculo del checksum Adler32 sobre un bloque de bytes.
 */
final class Adler32Checksum {
	/*
    Descripción de los parámetros de entrada del método:
    0: long adler, contiene el valor inicial para calcular el checksum.
    1: byte buf[], los datos a los que se realizará el cálculo.
    2: int index, indica el índice del array por el que
       se empieza a realizar el cálculo.
    3: int len, número de bytes a procesar.
    */
    static long update(long adler, byte buf[], int index, int len) {
        // A null buffer yields 1, the Adler-32 starting value, whatever adler was passed in.
        if (buf == null) {
            return 1L;
        }

		/*
        Desglosamos los valores de entrada, ya que Adler32 funciona con modulos de 65521
        y el máximo valor para cada algoritmo s1 y s2, es de 16 bits si no se aplica modulo,
        por eso tenemos que obtener los bits desplazando el valor de adler.
        */

        long s1 = adler & 0xffff;
        // The high 16 bits of adler hold s2 and the low 16 bits hold s1; a fresh checksum starts
        // from adler = 1.
        long s2 = (adler >> 16) & 0xffff;
        int k;

        /* Los datos se procesan en bloques de como mucho 5552 bytes, de forma que las sumas
         * no desborden antes de aplicar el módulo.*/
        while (len > 0) {
            // At most 5552 bytes are summed before reducing, so s1 and s2 stay small between
            // reductions; the long type gives further headroom.
            k = len < 5552 ? len : 5552;
            len -= k;
            // The 16-byte unrolled body does the same work as the byte loop below; only the
            // remaining 0 to 15 bytes fall through to it.
            while (k >= 16) {
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += buf[index++] & 0xff;
                    s2 += s1;
                } while (--k != 0);
            }
            // Both sums are reduced modulo 65521, the largest prime below 65536, after every block
            // so each fits in 16 bits when recombined.
            s1 %= 65521L;
            s2 %= 65521L;
        }
        /* Recompone el resultado a partir de s1 y s2, el cual
        será el valor del checksum.
        */
        return (s2 << 16) | s1;
    }

}
