/*
 * A library image entry that keeps the decoded ImageCodec and its size, and renders variants of it
 * on request. render takes a size, alpha and effect level from a FlaggedKey. It builds a base
 * frame at that size with no effects, then applies the effects, and uses the library cache for
 * both steps. The keep mask (keepTrans & maxKeepTrans) decides which intermediate images go back
 * to the library through setValues.
 */
package unnamed;

public final class ImageElement2 extends AbstractImageElement {

	private ImageCodec image;
	private int imageWidth;
	private int imageHeight;

	/**
	 * Both limits start at 3 ("all"). The static block can override them from the configuration
	 * with the same names that parseKeepTrans reads.
	 */
	private static byte defaultKeepTrans =3;
	/**
	 * This value is ANDed with each entry's keepTrans, so the configuration can turn off keep
	 * modes for every entry.
	 */
	private static byte maxKeepTrans;
	

	static {
		maxKeepTrans =3;

		AppConfig2 settings;
		if((settings =AppConfig2.getInstance()).containsKey("library.image.keeptrans.default"))
			defaultKeepTrans =parseKeepTrans(settings.getString("library.image.keeptrans.default"));

		if(settings.containsKey("library.image.keeptrans.max"))
			maxKeepTrans =parseKeepTrans(settings.getString("library.image.keeptrans.max"));
	}

	public ImageElement2(Library context) {
		super(context);
	}

	protected final void onDataLoaded(Object data) {
		// Any other payload type is rejected. The width and height are stored so that render can
		// compare against them without asking the codec.
		if(data instanceof ImageCodec) {
			image =(ImageCodec)data;
			imageWidth =image.getWidth();
			imageHeight =image.getHeight();
		} else
			throw new IllegalArgumentException("Tipo de objeto no v\u00e1lido para la entrada de imagen");
	}

	public final ImageCodec getImage() {
		return image;
	}

	public final boolean isLoaded() {
		return image != null? true: false;
	}


	public final void dispose() {
		image =null;

		super.dispose();
	}
	

	

	public final ImageCodec render(UiElement ctx, CacheKey r) {
		ImageCodec result =null;
		ImageCodec cachedFrame =null;
		FlaggedKey params =(FlaggedKey)r;
		// This key is the effect-free frame at the requested size. It is the cache key for the
		// intermediate image that the effects are applied to.
		FlaggedKey baseParams =new FlaggedKey(params.key, params.width, params.height, 100, params.flag, 0);

		
		
		// A request at native size with full alpha and no effect level uses the original image
		// unchanged.
		if(params.width == imageWidth && params.height == imageHeight && params.alpha == 100 && params.level == 0)
			result =image;
		else if((result =(ImageCodec)library.getCachedValue(params)) == null) {
			int[] frameBuf =null;

			// Encodings 2 and 3 are kept; any other value, 0 included, is created as encoding 1.
			int imageEncoding =(((encoding == 2? 1: 0) | (encoding == 3? 1: 0)) != 0) ?encoding: 1;
			if((cachedFrame =(ImageCodec)library.getCachedValue(baseParams)) != null)
				frameBuf =cachedFrame.getPixels();
			else {
				// A frame is built only when the size differs and either the flag is set or the
				// keep mask is nonzero. With the flag the image is resampled; without it the rows
				// are tiled into the new size.
				if((baseParams.width != imageWidth || baseParams.height != imageHeight) && (baseParams.flag || (keepTrans & maxKeepTrans) != 0)) {
					if(baseParams.flag) {
						frameBuf =ImageUtils.newPixelBuffer(baseParams.width, baseParams.height);
						ImageUtils.resample(image.getPixels(), imageWidth, imageHeight, frameBuf, baseParams.width, baseParams.height);
						cachedFrame =ImageCodec.create(frameBuf, baseParams.width, baseParams.height, imageEncoding);
					} else {
						frameBuf =ImageUtils.newPixelBuffer(baseParams.width, baseParams.height);
						ImageUtils.tileRows(image.getPixels(), imageWidth, imageHeight, frameBuf, baseParams.width, baseParams.height);
						cachedFrame =ImageCodec.create(frameBuf, baseParams.width, baseParams.height, imageEncoding);
					}
				} else {
					// When no frame is built, the image is used at its native size. Both keys are
					// rewritten to match it: for example, a 200x100 request on a 100x50 image with
					// the flag off and mask 0 ends up keyed as 100x50.
					cachedFrame =image;
					frameBuf =cachedFrame.getPixels();
					baseParams.width = params.width = imageWidth;
					baseParams.height = params.height = imageHeight;
				}

				
				
			}

			if(params.alpha == 100 && params.level == 0)
				result =cachedFrame;
			else {
				// Level 1 makes the pixels grayscale and level 2 tints them by 25. Any other level
				// adds no effect, and the alpha below works on the same pixel array.
				if(params.level != 0)
					switch(params.level) {
						case 1:
							ImageUtils.toGrayscale(frameBuf);
							break;
						case 2:
							ImageUtils.tintPixels(frameBuf, 25);
					}

				if(r.alpha != 100)
					ImageUtils.setAlpha(frameBuf, params.alpha);

				result =ImageCodec.create(frameBuf, params.width, params.height, imageEncoding);
			}
		}


		// Bit 1 of the keep mask passes the base frame and bit 2 passes the final result. The
		// original image is never passed. For example, keepTrans 3 with maxKeepTrans 2 gives mask
		// 2, so only the result is handed over.
		library.setValues(ctx, (keepTrans & maxKeepTrans & 1) != 0 && image != cachedFrame? cachedFrame: null, baseParams, (keepTrans & maxKeepTrans & 2) != 0 && image != result? result: null, params);
		return result;
	}

	final void setKeepTrans(String attrValue) {
		keepTrans =0;
		// "default" takes the configured static default; any other string goes through
		// parseKeepTrans.
		if(attrValue.equals("default"))
			keepTrans =defaultKeepTrans();
		else
			keepTrans =AbstractImageElement.parseKeepTrans(attrValue);
	}

	final byte defaultKeepTrans() {
		return defaultKeepTrans;
	}
	
	

	/**
	 * The script-visible width and height are undefined until an image is loaded. Every other
	 * property is handled by the superclass.
	 */
	public final ScriptValue get(String property) {
		if("width".equals(property))
			return image == null? ScriptValue.undefinedValue: new NumberValue(image.getWidth());
		else if("height".equals(property))
			return image == null? ScriptValue.undefinedValue: new NumberValue(image.getHeight());
		else
			return super.get(property);
	}

	public final String toStringValue() {
		return "[lib-image " +(entryId == null? "": " " +entryId) +"]";
	}

}
