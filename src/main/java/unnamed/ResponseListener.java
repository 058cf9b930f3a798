/*
 * Turns a ContentLoader's state changes into AppEngine state. A completed load is stored as the
 * pending app. Progress updates and errors are forwarded, and a cancel resets the engine.
 * registerAlarm blocks the caller until an AlarmRegistrar thread reports its result.
 */
package unnamed;

public class ResponseListener implements LoadListener {
	private AppEngine engine;

	ResponseListener(final AppEngine engine) {
		this.engine = engine;
	}

	public final void onStateChanged(ContentLoader loader) {
		int state = loader.getState();

		if (state == ContentLoader.STATE_COMPLETED) {
			// The loaded configuration is stamped with its URL and the current time before the
			// engine decides what to do next.
			AppEngine.setPendingApp(this.engine, (AppConfig) loader.getResult());
			AppEngine.getPendingApp(this.engine).uri = loader.getUrl();

			AppEngine.getPendingApp(this.engine).setDate(System.currentTimeMillis());

			try {
				// A failure while releasing the loader does not block handling the completed app.
				loader.reset();
			} catch (ScriptIOException ioe) {
			}

			AppEngine.setProgress(this.engine, 100);

			// With no current app the new one is offered for install; a changed app is offered as
			// an update; otherwise the current app starts unchanged.
			if (AppEngine.getCurrentApp(this.engine) == null) {
				this.engine.setState(AppEngine.STATE_INSTALL_NEW_APP, AppEngine.SUBSTATE_READY_TO_INSTALL);

			} else if (AppEngine.checkChanges(this.engine)) {
				this.engine.setState(AppEngine.STATE_OPENING_APP, AppEngine.SUBSTATE_READY_TO_UPDATE);
			} else {
				AppEngine.startCurrent(this.engine);
			}
		} else if (state == ContentLoader.STATE_LOADING) {
			// Loader percent is scaled into the engine's progress window: with base 20, range 60
			// and 50 percent, progress is 20 + 60*50/100 = 50.
			AppEngine.setProgress(this.engine, AppEngine.getProgressBase(this.engine)
			                                   + AppEngine.getProgressRange(this.engine) * loader.getPercent() / 100);
			this.engine.setState(AppEngine.getState(this.engine), 1);
		} else if (state == ContentLoader.STATE_ERROR) {
			// A 404 is reported as not found. A CodedException2 carrying the invalid-format code
			// keeps that code, and every other error becomes a load error.
			if (loader.getResponseCode() == 404) {
				this.engine.setError((short) AppEngine.ERROR_NOT_FOUND, loader.getError(), true);

			} else {
				Throwable thrw = loader.getError();

				if ((thrw == null) || !(thrw instanceof CodedException2)) {
					this.engine.setError((short) AppEngine.ERROR_LOAD, thrw, true);
				} else {
					if (((CodedException2) thrw).code == AppEngine.ERROR_INVALID_FORMAT) {
						this.engine.setError((short) AppEngine.ERROR_INVALID_FORMAT, thrw, true);
					} else {
						this.engine.setError((short) AppEngine.ERROR_LOAD, thrw, true);
					}
				}
			}
		} else if (state == ContentLoader.STATE_CANCELED) {
			this.engine.reset();
		}
	}

	public ResponseListener() {
		super();
	}

	public static long registerAlarm(long alarmTime) {
		try {
			final AlarmRegistrar lock = new AlarmRegistrar(alarmTime);

			// Started while holding the lock, so the registrar cannot notify before this waits.
			synchronized (lock) {
				lock.thread.start();
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw e;
				}
			}

			// An error recorded by the registrar thread is thrown to the caller here, after the
			// wait ends.
			if (lock.error != null) {
				throw lock.error;
			}

			return lock.alarmTime;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
