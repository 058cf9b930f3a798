package unnamed;

/**
 * Implementación de la etiqueta video
 */
public final class VideoElement extends UiElement implements Callback {
	/**
	 * Si se debe hacer un repintado general en cada actualización
	 * del elemento, para borrar posibles clips anteriores del vídeo.
	 */
	private static boolean clearResidualArea = true;

	/**
	 * Referencia a la entrada de la librería con el vídeo, una vez resuelto.
	 */
	private LibraryVideo library;

	/**
	 * Referencia a la entrada de la librería.
	 */
	String libraryId = null;

	/**
	 * Fuente abierta para el vídeo, si este no reside en la librería.
	 */
	String sourceUrl = null;

	/**
	 * Referencia de la web origen del vídeo.
	 */
	public String referrer;

	/**
	 * Indica si se debe reproducir automáticamente el vídeo.
	 */
	public boolean autoPlay = false;

	/**
	 * Reproductor de vídeo en uso.
	 */
	private VideoPlayer player;

	/**
	 * Objeto del reproductor expuesto como propiedad "player".
	 */
	private VideoElement2 playerObject;

	/**
	 * Si se debe mantener al reescalar, las proporciones originales del vídeo.
	 */
	boolean keepAspectRatio = true;

	static {
		// Si se limpia el area que ocupaba el vídeo en la pantalla tras cada
		// actualización. Por defecto se limpia el area.

		AppConfig2 config;
		// The key is checked first so a missing entry keeps the default of true instead of reading
		// a value that is not there.
		if ((config = AppConfig2.getInstance()).containsKey(
				"document.video.clearResidualArea")) {
			clearResidualArea = config
					.getBoolean("document.video.clearResidualArea");
		}
	}

	/**
	 * Abre el medio para reproducirlo.
	 */
	final void markAllDirty() {
		// Cleared first so a previously resolved entry never survives when libraryId is now null
		// or no longer found; the player of an earlier call is released before another opens.
		library = null;
		if (player != null) {
			player.release();
		}
		if (this.libraryId != null) {
			library = (LibraryVideo) this.document.library.findEntry(
					this.libraryId, true);
		}

		// A resolved library entry wins over sourceUrl; the URL is only opened when no entry was
		// found.
		if (library != null) {
			playerObject = MediaPlayerFactory.getInstance().openFromSource(
					library, this.document.canvas, this.autoPlay);
		} else if (this.sourceUrl != null) {
			playerObject = MediaPlayerFactory.getInstance().openMedia(
					UrlResolver.resolve(this.sourceUrl, this.document.baseUrl),
					this.referrer, this.document.canvas, this.autoPlay);
		}
		// If neither source opened, player keeps any earlier value, so get("player") may still
		// return the old playerObject.
		if (playerObject != null) {
			// Obtiene el reproductor a utilizar.

			player = playerObject.getPlayer();
			// The element listens to its own player so handle() can mark it dirty on state
			// changes.
			player.addListener(this);
		}

		super.markAllDirty();
	}

	protected final Dimension computeSize(int width, int height) {
		Dimension dim;

		// Integer.MIN_VALUE marks an unknown dimension; only then, and only with a ready and
		// visible player, is the video's own size used.
		if (((dim = super.computeSize(width, height)).width == Integer.MIN_VALUE || dim.height == Integer.MIN_VALUE)
				&& player != null && player.isReady() && player.isVisible()) {
			// El ancho o el alto no se conoce: se calcula a partir del tamaño
			// real del vídeo.

			float aspectRatio = ((float) player.getVideoWidth() / player
					.getVideoHeight());
			int w = dim.width;
			int h = dim.height;

			if (dim.width == Integer.MIN_VALUE) {
				// El ancho no se conoce: se deriva del alto si se mantienen las
				// proporciones, o se usa el ancho real del vídeo.

				if (this.keepAspectRatio && dim.height != Integer.MIN_VALUE) {
					// Example: height 240 with a 640x480 video gives ratio 1.333 and width 320;
					// the cast truncates toward zero.
					w = (int) (dim.height * aspectRatio);
				} else {
					w = player.getVideoWidth();
				}
			}

			if (dim.height == Integer.MIN_VALUE) {
				// El alto no se conoce: se deriva del ancho si se mantienen las
				// proporciones, o se usa el alto real del vídeo.

				if (this.keepAspectRatio && dim.width != Integer.MIN_VALUE) {
					// Example: width 320 with a 640x480 video gives height 240; a video height of
					// zero makes the ratio infinite and this yields 0.
					h = (int) (dim.width / aspectRatio);
				} else {
					h = player.getVideoHeight();
				}
			}

			dim.width = w;
			dim.height = h;
		}

		return dim;
	}

	/**
	 * Position and size are pushed to the native player only when they differ, so repeated paints
	 * cause no player calls.
	 */
	protected final void paintContent(TranslatedGraphics g) {
		if (player != null && player.isReady()) {
			if (!player.isFullScreen()) {
				Rect rect;
				if (((rect = this.getMarginBox()).x != player.getDisplayX() || rect.y != player
						.getDisplayY())) {
					// Mueve el vídeo a otra posición, solo si el reproductor no
					// está reproduciéndose en pantalla completa.

					player.setDisplayLocation(rect.x, rect.y);
				}

				if (this.outerBox.width != player.getDisplayWidth()
						|| this.outerBox.height != player.getDisplayHeight()) {
					// Cambia el tamaño del vídeo, solo si el reproductor no
					// está reproduciéndose en pantalla completa.

					try {
						// Resize failures are swallowed so a player that refuses a size still gets
						// its visibility synced below.
						player.setDisplaySize(this.outerBox.width,
								this.outerBox.height);
					} catch (Exception e) {
						// ignored
					}
				}
			}

			if (player.isVisible() != this.visible) {
				player.setVisible(this.visible);
			}
		}
	}

	protected final void paintClippedContent(TranslatedGraphics g, Rect rect,
			UiElement child) {
		// The video is drawn by the player itself, so clipping is ignored and the full content
		// update is run.
		paintContent(g);
	}

	/**
	 * Detiene el reproductor.
	 */
	final void detach() {
		// The player is stopped but kept, so markAllDirty or dispose still own its release.
		super.detach();
		if (player != null) {
			player.close();
		}
	}

	/**
	 * Libera los recursos utilizados.
	 */
	public final void dispose() {
		if (library != null) {
			library = null;
		}

		libraryId = null;

		if (player != null) {
			// The listener is removed and the player released before dropping the reference so
			// the player no longer calls back into a disposed element.
			player.removeListener(this);
			player.release();
		}
		player = null;

		sourceUrl = null;
		playerObject = null;

		super.dispose();
	}

	public final String toStringValue() {
		return new StringBuffer().append("[Video {id:  ").append(this.id)
				.append(", src: ").append(this.sourceUrl).append(", ref: ")
				.append(this.libraryId).append("}]").toString();
	}

	/**
	 * Añade la propiedad extra "player" al retornarla de la expresión de búsqueda.
	 */
	public final ScriptValue get(String key) {
		if ("player".equals(key)) {
			if (this.player != null) {
				// Returns playerObject only while a player exists; otherwise scripts see
				// undefined.
				return playerObject;
			}
			return ScriptValue.nullValue;
		}

		return super.get(key);
	}

	public final void put(String key, ScriptValue value)
			throws ScriptException {
		if ("player".equals(key)) {
			// The player property is read-only from scripts.
			throw new ScriptException((short) 10,
					"Cannot set the media player of a video element.");
		}
		super.put(key, value);
	}

	/**
	 * Reanuda o pausa la reproducción según el estado del elemento.
	 */
	public final void setActive(boolean value) {
		super.setActive(value);
		if (player != null) {
			try {
				if (this.enabled) {
					// Only states 2 and 1 are acted on; any other state is left untouched, and
					// player errors are ignored.
					if (player.getState() == 2) {
						player.play();
					}
				} else if (player.getState() == 1) {
					player.pause();
				}
			} catch (CodedException e) {
				// ignored
			}
		}
	}

	/**
	 * Event 1 repaints only in states 5 or 6; event 5 only sets flag 1; events 3 and 4 set flags 6
	 * and may repaint the whole canvas.
	 */
	public final void handle(VideoPlayer source, int eventCode) {
		if (eventCode == 1) {
			// Según el estado del reproductor, se marca el elemento para redibujarlo.

			if (source.getState() == 5 || source.getState() == 6) {
				addDirtyFlags(6);
				if (VideoElement.clearResidualArea) {
					this.document.canvas.repaint();
					return;
				}
			}
		} else {
			if (eventCode == 5) {
				addDirtyFlags(1);
				return;
			}

			if (eventCode == 3 || eventCode == 4) {
				addDirtyFlags(6);
				if (VideoElement.clearResidualArea) {
					this.document.canvas.repaint();
				}
			}
		}
	}
}
