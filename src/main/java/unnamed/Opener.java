package unnamed;

import java.io.IOException;

public interface Opener {

	/**
	 * May fail with IOException while opening the source.
	 */
	StackSymbol open ( ) throws IOException;

	}	/*Opener*/
