package unnamed;

import java.io.IOException;

/**
 * Supplies the parser with one StackSymbol token per call.
 */
public interface TokenSource {

	/**
	 * May fail with IOException while reading the source.
	 */
	StackSymbol nextToken ( ) throws IOException;

	}	/*TokenSource*/
