/*
 * Holds the state that image library entries share: an encoding code and a keep-transform mask.
 * Subclasses supply the mask's default and how an attribute string sets it.
 */
package unnamed;

public abstract class AbstractImageElement extends LibraryEntry {

	int encoding;
	byte keepTrans;

	public AbstractImageElement(Library context) {
		super(context);

		encoding =0;
		keepTrans =defaultKeepTrans();
	}

	abstract void setKeepTrans(String s);

	

	

	abstract byte defaultKeepTrans();

	/**
	 * Maps a mode name to a two-bit mask: "aux" is bit 1, "target" is bit 2 and "all" is both
	 * bits. "none" and any unknown name give 0.
	 */
	static byte parseKeepTrans(String s) {
		if(s.equals("aux"))
			return 1;
		if(s.equals("target"))
			return 2;
		if(s.equals("none"))
			return 0;
		if(s.equals("all"))
			return 3;

		return 0;
	}

	

	
	

	final void applyHeaders(ContentLoader loader) {
		super.applyHeaders(loader);

		// Zero means no encoding was chosen, so no imgEncoding attribute is sent.
		if(encoding != 0)
			loader.setAttribute("imgEncoding", new Integer(encoding));
	}

	public void dispose() {
		super.dispose();
	}

}
