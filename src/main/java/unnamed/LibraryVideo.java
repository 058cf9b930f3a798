package unnamed;

/**
 * Entrada de la librería de vídeos.
 */
public final class LibraryVideo extends LibraryEntry {
	/**
	 * Datos del vídeo.
	 */
	public byte[] data;

	/**
	 * Flujo con los datos del vídeo.
	 */
	public PartStream stream;

	/**
	 * Crea una nueva entrada para la librería.
	 * 
	 * @param owner Librería a la que pertenece.
	 */
	public LibraryVideo(Library owner) {
		super(owner);
	}

	/**
	 * Accepts either a whole byte array or a stream; any other type, including null, throws.
	 */
	protected final void onDataLoaded(Object data) {
		if (data instanceof byte[]) {
			this.data = (byte[]) data;
		} else if (data instanceof PartStream) {
			this.stream = (PartStream) data;
		} else {
			throw new IllegalArgumentException(
					new StringBuffer().append("Tipo de objeto no v\u00e1lido ")
							.append("para la entrada de librer\u00eda ").append(this)
							.toString());
		}
	}

	/**
	 * An entry counts as loaded once either form of data is present.
	 */
	public final boolean isLoaded() {
		return this.data != null || this.stream != null;
	}

	public final void dispose() {
		// Clears under the document lock so readers holding the lock never see a half-disposed
		// entry.
		synchronized (Document.lock) {
			this.data = null;
			this.stream = null;

			super.dispose();
		}
	}

	public final String toStringValue() {
		return new StringBuffer().append("[lib-video ")
				.append(this.entryId == null ? "" : (" " + this.entryId))
				.append("]").toString();
	}
}
