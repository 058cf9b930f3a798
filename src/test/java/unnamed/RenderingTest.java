package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RenderingTest {
	private PlayerFixture app;

	/** The MIDlet started as the phone starts it, with no home page. */
	@Before
	public void startPlayer() throws Exception {
		app = PlayerFixture.start(new Hashtable());
	}

	@After
	public void stopPlayer() throws Exception {
		app.stop();
	}

	private Image display;

	/** The phone's screen after the player's next paint (which may repaint only dirty regions). */
	private int[] screen(PlayerCanvas p) {
		// The image is made once and reused, so a paint that redraws only dirty regions still
		// leaves the earlier pixels around them.
		if (display == null) display = Image.createImage(p.getWidth(), p.getHeight());
		p.paint(display.getGraphics());
		return pixels(display);
	}

	/** A page that fails to load goes to the script's onerror first, then to the error dialog, whose action quits. */
	@Test
	public void failedLoadCallsOnerrorThenErrorDialogQuits() throws Exception {
		PlayerCanvas p = app.player;
		p.put("onerror", ScriptEngine.getInstance().createFunction("this.failed = e.message; return true;", new String[] {"e"}, p));
		p.navigate("resource:///missing.mcd");
		// Waits up to 5 s (50 x 100 ms) for the onerror handler to set failed, since the load does
		// not finish within navigate.
		for (int i = 0; i < 50 && p.get("failed") == null; i++) Thread.sleep(100);
		assertTrue(p.get("failed").toStringValue().length() > 0);
		// the dialog's title bar, 0x08104b as the emulator's 16-bit display keeps it
		assertEquals(0x08114b, screen(p)[95 * p.getWidth() + 88] & 0xffffff);
		// FIRE runs the error dialog's action, which ends the MIDlet.
		p.keyPressed(p.getKeyCode(Canvas.FIRE));
		assertTrue(app.waitForDestroyed());
	}

	/** A page snapshot as the player makes one: an RGB image. */
	private static Image page(int color, int w, int h) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | color;
		return Image.createRGBImage(px, w, h, true);
	}

	private static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}

	/** A PNG of the given ARGB pixels, with the extra chunks (type, data) put after its header. */
	private static byte[] png(int[] argb, int w, int h, Object[] chunks) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		byte[] plain = out.toByteArray();
		out.reset();
		// The first 33 bytes are the 8-byte PNG signature and the IHDR chunk (4 length + 4 type +
		// 13 data + 4 CRC), so the extra chunks follow the header.
		out.write(plain, 0, 33);
		java.io.DataOutputStream data = new java.io.DataOutputStream(out);
		for (int i = 0; i < chunks.length; i += 2) {
			// The body is type plus data, which is exactly the part the chunk CRC covers.
			byte[] body = ((String) chunks[i] + new String((byte[]) chunks[i + 1], "ISO-8859-1")).getBytes("ISO-8859-1");
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(body);
			// The chunk length counts only the data, so the 4 type bytes are subtracted.
			data.writeInt(body.length - 4);
			data.write(body);
			data.writeInt((int) crc.getValue());
		}
		out.write(plain, 33, plain.length - 33);
		return out.toByteArray();
	}

	/** A bitmap font (.mbf) of the glyphs A (red) and B (green), 3 pixels wide and 5 high, one size. */
	private static byte[] bitmapFont() throws Exception {
		java.io.ByteArrayOutputStream font = new java.io.ByteArrayOutputStream(), stroke = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream f = new java.io.DataOutputStream(font), s = new java.io.DataOutputStream(stroke);
		f.writeUTF("Test"); f.writeUTF("Test"); f.writeUTF("1"); f.writeUTF("test font");
		f.writeByte(0); f.writeInt(2); f.writeChar('A'); f.writeChar('B'); f.writeByte(1); f.writeByte(0);
		s.writeInt(5); s.writeShort(0); s.writeShort(5); s.writeShort(0); s.writeShort(0); s.writeShort(1); s.writeShort(3); s.writeShort(3);
		int[] px = new int[6 * 5];
		// Columns 0-2 of each row are red and 3-5 green, giving A then B, each 3 wide, in one 6x5
		// strip.
		for (int i = 0; i < px.length; i++) px[i] = i % 6 < 3 ? 0xffff0000 : 0xff00ff00;
		return png(px, 6, 5, new Object[] {"fONt", font.toByteArray(), "sTRk", stroke.toByteArray()});
	}

	private static String base64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Parses a page as the player does, lays it out in 176x208 and paints it into an image. */
	private Document show(String page, int[] screen) throws Exception {
		Document doc = new ClipParser().parseDocument(new java.io.ByteArrayInputStream(page.getBytes("ISO-8859-1")), "resource:///test.mcd");
		doc.library.loadEntries("resource:///test.mcd");
		// The document is attached to the player before layout and paint.
		doc.attach(null, app.player);
		doc.layout(176, 208, null);
		Image img = Image.createImage(176, 208);
		doc.paint(new TranslatedGraphics(img.getGraphics()));
		img.getRGB(screen, 0, 176, 0, 0, 176, 208);
		return doc;
	}

	/** A page's clip backgrounds, border, system-font and bitmap-font text and images paint where its styles put them. */
	@Test
	public void pageClipsTextImagesAndStylesPaint() throws Exception {
		int[] red = new int[16];
		// The first 8 pixels (rows 0-1) are red and the last 8 (rows 2-3) blue.
		for (int i = 0; i < 16; i++) red[i] = i < 8 ? 0xffff0000 : 0xff0000ff;
		String logo = base64(png(red, 4, 4, new Object[0]));
		int[] px = new int[176 * 208];
		show("<clip-doc name=\"p\" style=\"background-color:#000033\"><library>"
			+ "<lib-image id=\"logo\" type=\"image/png\">" + logo + "</lib-image>"
			+ "<lib-image id=\"tile\" type=\"image/png\" keeptrans=\"none\">" + logo + "</lib-image>"
			+ "<lib-font id=\"bmf\" type=\"application/vnd.ydilo.multimedia-bitmap-font\">" + base64(bitmapFont()) + "</lib-font>"
			+ "</library>"
			+ "<clip id=\"box\" x=\"10\" y=\"10\" width=\"40\" height=\"20\" style=\"background-color:#00ff00; border: 2 solid #ffffff\"/>"
			+ "<text id=\"sys\" x=\"0\" y=\"40\" style=\"color:#ffff00\">Hello</text>"
			+ "<text id=\"bmp\" x=\"0\" y=\"70\" fontRef=\"bmf\">AB</text>"
			+ "<image ref=\"logo\" x=\"100\" y=\"0\" width=\"8\" height=\"8\"/>"
			+ "<image ref=\"logo\" x=\"120\" y=\"0\" width=\"8\" height=\"8\" filter=\"grayscale\"/>"
			+ "<image ref=\"tile\" x=\"140\" y=\"0\" width=\"8\" height=\"8\" resize=\"false\"/>"
			+ "</clip-doc>", px);
		// (100, 100) lies clear of every element, so only the page background shows there.
		assertEquals(0x000033, px[100 * 176 + 100] & 0xffffff);
		assertEquals(0x00ff00, px[20 * 176 + 30] & 0xffffff);
		// Row 9 is just above the box's top at y 10, and the test expects the border there.
		assertEquals(0xffffff, px[9 * 176 + 30] & 0xffffff);
		int yellow = 0;
		// Yellow pixels are counted over a 60x20 area rather than tested at one point, because the
		// system font's glyph shapes are not fixed.
		for (int y = 40; y < 60; y++) for (int x = 0; x < 60; x++) if ((px[y * 176 + x] & 0xffffff) == 0xffff00) yellow++;
		assertTrue(yellow > 10);
		// At y 70, x 1 falls in A's columns 0-2 and x 4 in B's columns 3-5.
		assertEquals(0xff0000, px[70 * 176 + 1] & 0xffffff);
		assertEquals(0x00ff00, px[70 * 176 + 4] & 0xffffff);
		// resampled to 8x8: red top half, blue bottom half
		assertEquals(0xff0000, px[3 * 176 + 103] & 0xffffff);
		assertEquals(0x0000ff, px[5 * 176 + 103] & 0xffffff);
		int gray = px[3 * 176 + 123] & 0xffffff;
		// A grayscale pixel has equal red, green and blue and must not be black.
		assertTrue(gray != 0 && (gray >> 16) == (gray & 0xff) && (gray >> 16) == ((gray >> 8) & 0xff));
		// tiled 4x4 image: rows 0-1 red, 2-3 blue, then again
		assertEquals(0xff0000, px[4 * 176 + 145] & 0xffffff);
		assertEquals(0x0000ff, px[7 * 176 + 145] & 0xffffff);
	}

	/** Grid and list layouts place a clip's children in cells and in a column; a scrolling clip's horizontal bar is disabled where its content is narrower. */
	@Test
	public void gridAndListLayoutsPlaceChildren() throws Exception {
		String cells = "";
		for (int i = 0; i < 4; i++) cells += "<clip id=\"c" + i + "\" width=\"10\" height=\"10\"/>";
		Document doc = show("<clip-doc><clip id=\"grid\" layout=\"grid:cols:2 hgap:2\">" + cells
			+ "</clip><clip id=\"list\" y=\"100\" layout=\"list:gap:3\">" + cells.replace("\"c", "\"l") + "</clip>"
			+ "<clip id=\"s\" x=\"100\" width=\"60\" height=\"40\" scrollable=\"true\"><clip key=\"viewport\" width=\"30\" height=\"120\"/>"
			+ "<clip id=\"h\" key=\"h-scroll\"/></clip></clip-doc>", new int[176 * 208]);
		((ClipElement) doc.findById("s")).layout();
		// The viewport is 30 wide inside a 60-wide clip, so horizontal scrolling has nothing to
		// do.
		assertFalse(doc.findById("h").enabled);
		// With 2 columns and hgap 2, the second column starts at 10 + 2 = 12, and the rows are 10
		// apart with no vertical gap.
		int[][] grid = {{0, 0}, {12, 0}, {0, 10}, {12, 10}};
		for (int i = 0; i < 4; i++) {
			Rect box = doc.findById("c" + i).marginBox;
			assertEquals("c" + i, grid[i][0], box.x);
			assertEquals("c" + i, grid[i][1], box.y);
			// Each list child is 10 high plus a gap of 3, so child i starts at 13 * i.
			assertEquals("l" + i, 13 * i, doc.findById("l" + i).marginBox.y);
		}
		assertEquals(100, doc.findById("list").marginBox.y);
		// Four children of 10 and three gaps of 3 give 49.
		assertEquals(4 * 10 + 3 * 3, doc.findById("list").marginBox.height);
	}

	/** A script sets a border and focus style by name; a style that was reset reads as unset and takes new values. */
	@Test
	public void styleTakesStyleNamesAndReset() throws Exception {
		ElementStyle s = new ElementStyle(show("<clip-doc><clip id=\"b\"/></clip-doc>", new int[176 * 208]).findById("b"));
		s.put("borderStyle", new StringValue("dotted"));
		s.put("focusStyle", new StringValue("dotted"));
		assertEquals(1, s.getBorderStyle());
		assertEquals(1, s.getFocusStyle());
		s.setWidth(5);
		s.reset();
		// After reset an unset width reads as Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, s.getWidth());
		// Setters must still take effect after reset.
		s.setColor(0xff);
		assertEquals(0xff, s.getColor());
	}

	/** A part of a centred text is repainted where the whole paint put it. */
	@Test
	public void centredTextRepaintsInPlace() throws Exception {
		Document doc = show("<clip-doc><library><lib-font id=\"bmf\" type=\"application/vnd.ydilo.multimedia-bitmap-font\">" + base64(bitmapFont())
			+ "</lib-font></library><text x=\"0\" y=\"100\" width=\"60\" fontRef=\"bmf\" style=\"text-align:center\">AB</text></clip-doc>", new int[176 * 208]);
		Image img = Image.createImage(176, 208);
		// Only the region x 20-60, y 100-108 is painted. "AB" is 6 wide, centred in 60, so it
		// starts at x 27: A covers 27-29 and B 30-32.
		doc.paintRegion(new TranslatedGraphics(img.getGraphics()), new Rect(20, 100, 40, 8), null);
		int[] px = pixels(img);
		assertEquals(0xff0000, px[102 * 176 + 28] & 0xffffff);
		assertEquals(0x00ff00, px[102 * 176 + 31] & 0xffffff);
	}

	/** A crossfade of one step ends after its first frame. */
	@Test
	public void oneStepCrossfadeEnds() {
		Transition t = Transition.create("crossfade:1");
		t.setNextImage(page(0xff0000, 4, 4));
		t.setCurrentImage(page(0x0000ff, 4, 4));
		t.reset();
		t.start();
		assertTrue(t.finished);
	}

	/**
	 * Image codecs and RGB drawing follow their arguments: a source image's anchor and transform, a raster
	 * image of a region, a midp image made for encoding 4, a gradient of any width, RGB rows above the top.
	 */
	@Test
	public void codecsAndRgbDrawingFollowTheirArguments() throws Exception {
		Image img = Image.createImage(4, 4);
		TranslatedGraphics g = new TranslatedGraphics(img.getGraphics());
		ImageBitmap source = new ImageBitmap(new java.io.ByteArrayInputStream(png(new int[] {0xffff0000, 0xff0000ff}, 2, 1, new Object[0])));
		// A 2x1 image anchored BOTTOM|RIGHT at (2, 1) covers x 0-1 on row 0, so px[0] is its red
		// pixel.
		source.draw(g, 2, 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT);
		// TRANS_MIRROR flips the image horizontally, so the blue pixel lands at (0, 3), which is
		// px[12].
		source.drawRegion(g, 0, 0, 2, 1, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0, 3, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		// With scan length 2 the row at y -1 falls off the image, and data[2] (blue) lands at (3,
		// 0), which is px[3].
		g.drawRgb(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff}, 0, 2, 3, -1, 1, 2, true);
		int[] px = pixels(img);
		assertEquals(0xff0000, px[0] & 0xffffff);
		assertEquals(0x0000ff, px[12] & 0xffffff);
		assertEquals(0x0000ff, px[3] & 0xffffff);
		// Every row is red then blue, so a blue first pixel shows that the region starts in the
		// right column.
		Image halves = Image.createRGBImage(new int[] {0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff}, 2, 2, true);
		assertEquals(0x0000ff, new RasterImage(halves, 1, 0, 1, 2, 3).getPixels()[0] & 0xffffff);
		assertEquals(0x00ff00, ImageCodec.create(new int[] {0xff00ff00}, 1, 1, 4).getPixels()[0] & 0xffffff);
		int[] gradient = pixels(ImageUtils.createGradientImage(5, 1, new int[] {0xff0000, 0x0000ff, 0x00ff00}, (short) 0));
		assertEquals(0x0000ff, gradient[3] & 0xffffff);
	}

	/**
	 * Following a link to a page with a transition plays it on the player, from the old page to the new one;
	 * in the sprite transitions left and right the moving page shows over the other: left (and a name the
	 * transition does not know) moves the old page out to the right, right brings the new page in from the right.
	 */
	@Test
	public void transitionRunsBetweenTwoPagesOnThePlayer() throws Exception {
		PlayerCanvas p = app.player;
		String[] pages = {"page", "left", "right", "wipe"};
		for (int n = 0; n < pages.length; n++) {
			p.navigate("resource:///intro.mcd");
			app.waitForPage("intro");
			p.navigate("resource:///render/" + pages[n] + ".mcd");
			assertTrue(pages[n], app.waitForPage(pages[n]) != null);
			boolean mixed = false, newOnLeft = false;
			// Looks at up to 100 frames, 5 ms apart, for one in which row 100 is only partly the
			// new page's blue.
			for (int i = 0; i < 100 && !mixed; i++) {
				int[] px = screen(p);
				int blue = 0;
				for (int x = 0; x < 176; x++) if ((px[100 * 176 + x] & 0xffffff) == 0x0000ff) blue++;
				mixed = blue > 0 && blue < 176;
				newOnLeft = (px[100 * 176 + 5] & 0xffffff) == 0x0000ff;
				Thread.sleep(5);
			}
			assertTrue(pages[n], mixed);
			// The first page only has to mix; only the sprite transitions are checked for
			// direction.
			if (n > 0)
				assertEquals(pages[n], !"right".equals(pages[n]), newOnLeft);
			// the phone paints too, so each look asks for a full repaint
			int[] px = null;
			// Waits up to 5 s for both edges of row 100 to show the new page, that is, for the
			// transition to end.
			for (int i = 0; i < 50 && (px == null || (px[100 * 176 + 5] & 0xffffff) != 0x0000ff || (px[100 * 176 + 170] & 0xffffff) != 0x0000ff); i++) {
				Thread.sleep(100);
				p.requestRepaint();
				px = screen(p);
			}
			assertEquals(0x0000ff, px[100 * 176 + 5] & 0xffffff);
			assertEquals(0x0000ff, px[100 * 176 + 170] & 0xffffff);
		}
	}

	/** A bitmap font of "AB \n", glyphs 2 pixels wide and 4 high with spacing 1: A red, B green, the others clear. */
	private static FontMetrics fontAB() throws Exception {
		java.io.ByteArrayOutputStream font = new java.io.ByteArrayOutputStream(), stroke = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream f = new java.io.DataOutputStream(font), s = new java.io.DataOutputStream(stroke);
		f.writeUTF("T"); f.writeUTF("T"); f.writeUTF("1"); f.writeUTF("");
		f.writeByte(0); f.writeInt(4); f.writeChars("AB \n"); f.writeByte(1); f.writeByte(0);
		s.writeInt(4); s.writeShort(0); s.writeShort(4); s.writeShort(0); s.writeShort(0); s.writeShort(1);
		int[] px = new int[8 * 4], color = {0xffff0000, 0xff00ff00, 0, 0};
		for (int i = 0; i < 4; i++) s.writeShort(2);
		// Each 8-pixel row holds A in columns 0-1, B in 2-3 and clear pixels in 4-7.
		for (int i = 0; i < px.length; i++) px[i] = color[i % 8 / 2];
		return FontMetrics.load(new java.io.ByteArrayInputStream(png(px, 8, 4, new Object[] {"fONt", font.toByteArray(), "sTRk", stroke.toByteArray()})), 0);
	}

	/** Bitmap text breaks at each newline, a leading one included, within the box's lines; it renders into an array with any spacing. */
	@Test
	public void bitmapTextLaysOutLinesAndRendersToArray() throws Exception {
		FontMetrics font = fontAB();
		// Three lines of 4 high give 12.
		assertEquals(12, font.measureText("A\nB\nA", 176, -1, 0, 1, false).height);
		// A leading newline makes an empty first line: the height is 8 and the width is 2 + 1
		// spacing + 2 = 5.
		Dimension size = font.measureText("\nAB", -1, -1, 0, 1, false);
		assertEquals(5, size.width);
		assertEquals(8, size.height);
		assertEquals(4, font.measureText("\nAB", -1, 4, 0, 1, false).height);
		int[] px = new int[8 * 4];
		// A covers columns 0-1, the spacing column 2, and B starts at column 3.
		font.renderToArray(px, 0, 8, 4, "AB".toCharArray(), 0, -1, -1, -1, 1, 0, 1, false, true, 100);
		assertEquals(0xffff0000, px[0]);
		assertEquals(0xff00ff00, px[3]);
	}

	/** Bitmap text, in a size derived from a colour font too, draws where its anchor puts it; a bold system font reports bold. */
	@Test
	public void bitmapTextDrawsAtItsAnchor() throws Exception {
		Image img = Image.createImage(20, 20);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		// 36 is LEFT|BOTTOM: two lines 4 high end at y 20
		fontAB().derive(0, 9).drawText(g, "A\nB".toCharArray(), 0, 0, 20, 36, -1, -1, 0, 1, 0, 1, false, true);
		// 10 is RIGHT|VCENTER: the run "B" of "AB", 2 wide, ends at x 20 and centres on y 10
		fontAB().drawTextAlpha(g, "AB".toCharArray(), 1, 1, 20, 10, 10, 1, true, 100);
		int[] px = pixels(img);
		// A mutable image starts white. A fills rows 12-15 and B rows 16-19.
		assertEquals(0xffffff, px[11 * 20] & 0xffffff);
		assertEquals(0xff0000, px[12 * 20] & 0xffffff);
		assertEquals(0x00ff00, px[16 * 20] & 0xffffff);
		// B is 4 high, centred on y 10, so it fills rows 8-11 and leaves row 7 white.
		assertEquals(0x00ff00, px[8 * 20 + 18] & 0xffffff);
		assertEquals(0xffffff, px[7 * 20 + 18] & 0xffffff);
		assertEquals(javax.microedition.lcdui.Font.STYLE_BOLD, FontMetrics.createFont(0, javax.microedition.lcdui.Font.STYLE_BOLD, 0).getStyle());
	}
}
