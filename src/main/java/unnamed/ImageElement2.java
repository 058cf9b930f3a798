package unnamed;

public final class ImageElement2 extends AbstractImageElement {

	private Bitmap image;
	private int imageWidth;
	private int imageHeight;

	private static byte defaultKeepTrans =3;
	private static byte maxKeepTrans;
	

	static {
		maxKeepTrans =3;

		Settings settings;
		if((settings =Settings.getInstance()).containsKey("library.image.keeptrans.default"))
			defaultKeepTrans =parseKeepTrans(settings.getString("library.image.keeptrans.default"));

		if(settings.containsKey("library.image.keeptrans.max"))
			maxKeepTrans =parseKeepTrans(settings.getString("library.image.keeptrans.max"));
	}

	public ImageElement2(ElementContext context) {
		super(context);
	}

	protected final void onDataLoaded(Object data) {
		if(data instanceof Bitmap) {
			image =(Bitmap)data;
			imageWidth =image.getWidth();
			imageHeight =image.getHeight();
		} else
			throw new IllegalArgumentException("Tipo de objeto no v\u00e1lido para la entrada de imagen");
	}

	public final Bitmap getImage() {
		return image;
	}

	public final boolean isLoaded() {
		return image != null? true: false;
	}


	public final void dispose() {
		image =null;

		super.dispose();
	}
	

	

	public final Bitmap render(unnamed.RenderContext ctx, unnamed.RenderRequest r) {
		Bitmap result =null;
		Bitmap cachedFrame =null;
		RenderParams params =(RenderParams)r;
		// The base frame uses the same size and resampling without alpha or transform; it is
		// cached separately so other alpha or transform variants can reuse it.
		RenderParams baseParams =(RenderParams)(new RenderParams(params.sourceId, params.width, params.height, 100, params.resample, 0));

		
		
		if(params.width == imageWidth && params.height == imageHeight && params.alpha == 100 && params.transform == 0)
			result =image;
		else if((result =(Bitmap)library.getCachedValue(params)) == null) {
			int[] frameBuf =null;

			// Only encodings 2 and 3 are passed through; all others become 1.
			int imageEncoding =(((encoding == 2? 1: 0) | (encoding == 3? 1: 0)) != 0) ?encoding: 1;
			if((cachedFrame =(Bitmap)library.getCachedValue(baseParams)) != null)
				frameBuf =cachedFrame.getPixels();
			else {
				// Scaling happens only when resampling is on or some keep-trans bit is allowed;
				// otherwise the original image is used and the requested size is overwritten with
				// the image size.
				if((baseParams.width != imageWidth || baseParams.height != imageHeight) && (baseParams.resample || (keepTrans & maxKeepTrans) != 0)) {
					if(baseParams.resample) {
						frameBuf =PixelUtils.newPixelBuffer(baseParams.width, baseParams.height);
						PixelUtils.resample(image.getPixels(), imageWidth, imageHeight, frameBuf, baseParams.width, baseParams.height);
						cachedFrame =Bitmap.create(frameBuf, baseParams.width, baseParams.height, imageEncoding);
					} else {
						frameBuf =PixelUtils.newPixelBuffer(baseParams.width, baseParams.height);
						PixelUtils.tileRows(image.getPixels(), imageWidth, imageHeight, frameBuf, baseParams.width, baseParams.height);
						cachedFrame =Bitmap.create(frameBuf, baseParams.width, baseParams.height, imageEncoding);
					}
				} else {
					cachedFrame =image;
					frameBuf =cachedFrame.getPixels();
					baseParams.width = params.width = imageWidth;
					baseParams.height = params.height = imageHeight;
				}

				
				
			}

			if(params.alpha == 100 && params.transform == 0)
				result =cachedFrame;
			else {
				// These change frameBuf in place. When it comes from the original image or a
				// cached frame, that source's pixels change as well unless getPixels returns a
				// copy.
				if(params.transform != 0)
					switch(params.transform) {
						case 1:
							PixelUtils.toGrayscale(frameBuf);
							break;
						case 2:
							PixelUtils.tintPixels(frameBuf, 25);
					}

				if(r.alpha != 100)
					PixelUtils.setAlpha(frameBuf, params.alpha);

				result =Bitmap.create(frameBuf, params.width, params.height, imageEncoding);
			}
		}


		// Bit 1 allows the base frame to be cached and bit 2 the final result. The original image
		// itself is never stored.
		library.setValues(ctx, (keepTrans & maxKeepTrans & 1) != 0 && image != cachedFrame? cachedFrame: null, baseParams, (keepTrans & maxKeepTrans & 2) != 0 && image != result? result: null, params);
		return result;
	}

	final void setKeepTrans(String attrValue) {
		keepTrans =0;
		if(attrValue.equals("default"))
			keepTrans =defaultKeepTrans();
		else
			keepTrans =AbstractImageElement.parseKeepTrans(attrValue);
	}

	/**
	 * Read by the superclass constructor, which needs a static field that is already set, not
	 * instance state.
	 */
	final byte defaultKeepTrans() {
		return defaultKeepTrans;
	}
	
	

	public final PropertyValue get(String property) {
		if("width".equals(property))
			return image == null? PropertyValue.nullValue: new IntValue(image.getWidth());
		else if("height".equals(property))
			return image == null? PropertyValue.nullValue: new IntValue(image.getHeight());
		else
			return super.get(property);
	}

	public final String toStringValue() {
		return "[lib-image " +(entryId == null? "": " " +entryId) +"]";
	}

}
