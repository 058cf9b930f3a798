/*
 * Checks that PropertyMap2 writes its pairs to a stream and reads back an equal map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PropertyMap2Test {
	/** An app's context record (ctxN.ini) is written and read back with the same pairs. */
	@Test
	public void contextRecordRoundTrips() throws Exception {
		PropertyMap2 map = new PropertyMap2(1);
		map.setProperty("id", "demo");
		map.setProperty("base-url", "http://localhost/apps/demo/");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.writeTo(out);

		PropertyMap2 read = new PropertyMap2(1);
		read.readFrom(new ByteArrayInputStream(out.toByteArray()));
		// Equality compares the pairs, so a map read from the written bytes equals the original.
		assertEquals(map, read);
		read.setProperty("id", "other");
		// Changing one value in the copy must break equality.
		assertFalse(map.equals(read));
	}
}
