/*
 * Prepares a VideoPlayer on a background thread so the caller is not blocked. A player with a
 * locator is loaded from it, otherwise one with an input stream is restarted, and setUp then runs
 * in either case. Each failure type maps to a CodedException with its own code and is passed to
 * VideoPlayer.fail, after which the thread stops. On success the player is marked initialized and
 * played when autoStart is set.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;

final class PlayerThread extends Thread {

    private final boolean autoStart;
    private final VideoPlayer context;

    PlayerThread(VideoPlayer context, boolean autoStart) {
        this.context = context;
        this.autoStart = autoStart;
    }

    public final void run() {
        try {
            System.gc(); // Encourage the JVM to perform garbage collection
            // The locator takes precedence whenever both a locator and a stream are set.
            if (context.locator != null) {
                VideoPlayer.load(context);
            } else if  (context.inputStream != null){
                VideoPlayer.restart(context);
            }

            VideoPlayer.setUp(context);
        } catch (IOException ex) {
        	VideoPlayer.fail(context, new CodedException("I/0 problems when creating player", 2, ex));
        	return;
        } catch (MediaException ex) {
        	VideoPlayer.fail(context, new CodedException("Media problems when creating player", 2, ex));
        	return;
        } catch (SecurityException ex) {
        	VideoPlayer.fail(context, new CodedException("Platform has no permission to create the player", 5, ex));
        	return;
        } catch (IllegalArgumentException ex) {
        	VideoPlayer.fail(context, new CodedException("Illegal argument when creating this player", 4, ex));
        	return;
        } catch (Throwable ex) {
        	VideoPlayer.fail(context, new CodedException("Unknown error when creating this player", -1, ex));
            return;
        }

        VideoPlayer.markInitialized(context, 5);

        if (autoStart) {
            try {
                // Errors from starting playback also go to fail, as creation errors do.
                context.play();
            } catch (CodedException e) {
                VideoPlayer.fail(context, e);
            }
        }
    }
}
