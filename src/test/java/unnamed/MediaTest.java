package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * Audio and video of src/test/resources/media/page.mcd (a 1.2 s, 176x144 clip, a clip without a
 * header and a 1 s wav in its library, and a video element), played by the stand-in of the phone's
 * player, through the page's script.
 */
public class MediaTest {
	private static final String HOME = "resource:///media/page.mcd";
	private PlayerCanvas player;

	@Before
	public void setUp() throws Exception {
		// No main loop runs, so scripts run straight through evaluateWithBlock, without the
		// player's monitors.
		player = PlayerFixture.withoutMainLoop(HOME);
		// This waits up to 100 × 50 ms, 5 s, for the home page to be parsed.
		for (int i = 0; i < 100 && player.getCurrentDocument() == null; i++) Thread.sleep(50);
	}

	private ScriptValue run(String script) throws Exception {
		return ScriptEngine.getInstance().evaluateWithBlock(script, player.getCurrentDocument());
	}

	private void await(String condition) throws Exception {
		PlayerFixture.await(player.getCurrentDocument(), condition);
	}

	@Test
	public void videoElementAndScriptGetPlayers() throws Exception {
		// The element's player reads -1 before it has been opened.
		assertEquals(-1, run("vid.player.readyState").toInt());
		run("p = media.getByUri('clip.3gp', false, 'video/3gpp'); p.initialize();");
		await("p.readyState == p.INITIALIZED");
		assertEquals(176, run("p.sourceWidth").toInt());
		// The 1.2 s clip reads as 1 through toInt.
		assertEquals(1, run("p.duration").toInt());
		run("p = media.getByLib('clip'); p.initialize();");
		await("p.readyState == p.INITIALIZED");
		run("vid.player.play()");
		await("vid.player.readyState == vid.player.PLAYING");
		// the element opens its player again, then is disposed: each time the old player is released
		VideoElement vid = (VideoElement) run("vid");
		run("old = vid.player;");
		// Marking the element dirty makes it open a new player; "old" keeps the one it replaced.
		vid.markAllDirty();
		run("p = vid.player; p.initialize();");
		await("p.readyState == p.INITIALIZED");
		vid.dispose();
		// Both players read 6: the old one is released when replaced, and the new one when the
		// element is disposed.
		assertEquals("6 6", run("old.readyState + ' ' + p.readyState").toStringValue());
	}

	@Test
	public void playPauseSeekVolumeMuteAndStop() throws Exception {
		run("p = media.getByLib('clip'); changes = 0; p.onvolumechange = function() { changes++; }; p.play();");
		await("p.readyState == p.PLAYING");
		run("p.pause()");
		await("p.readyState == p.PAUSED");
		run("p.currentTime = 1; p.volume = 40; p.muted = true;");
		// progress is currentTime over duration in percent: 1 s of 1.2 s gives 83.
		assertEquals("1 40 true 83", run("p.currentTime + ' ' + p.volume + ' ' + p.muted + ' ' + p.progress").toStringValue());
		// The volume change and the mute each fire onvolumechange, so at least 2.
		assertTrue(run("changes").toInt() >= 2);
		run("p.stop()");
		await("p.readyState == p.CLOSED");
	}

	@Test
	public void stateEventsEndAndCloseAtEnd() throws Exception {
		run("states = ''; p = media.getByLib('clip'); p.onreadystatechange = function() { states += p.readyState + ','; }; p.play();");
		// The state handler runs after readyState changes: wait for the whole sequence.
		await("states == '3,5,1,0,'");
		// With true as the second argument, the player reaches CLOSED when the clip ends.
		run("p = media.getByLib('clip', true); p.play();");
		await("p.readyState == p.CLOSED");
	}

	/** A 1 s wav: it plays to its end, and the ended player keeps its duration, volume and play. */
	@Test
	public void audioPlaysToItsEndAndAgain() throws Exception {
		run("states = ''; p = media.getByLib('long'); p.onreadystatechange = function() { states += p.readyState + ','; }; p.play();");
		await("states == '3,5,1,0,'");
		run("p.volume = 40;");
		// At the end, currentTime equals the 1 s duration and progress is 100.
		assertEquals("1 1 100 40", run("p.duration + ' ' + p.currentTime + ' ' + p.progress + ' ' + p.volume").toStringValue());
		run("p.play()");
		await("p.readyState == p.PLAYING");
	}

	/**
	 * A video whose file has no MP4/3GP header: unknown duration and size (a video element reads the
	 * size); the state poll does not end it, the stop-time event does.
	 */
	@Test
	public void videoWithoutHeaderPlays() throws Exception {
		run("p = media.getByLib('bare'); p.play();");
		await("p.readyState == p.PLAYING");
		assertEquals("-1 0", run("p.duration + ' ' + p.sourceWidth").toStringValue());
		VideoPlayer bare = ((VideoElement2) run("p")).getPlayer();
		// The state poll leaves it at 1. Only the stoppedAtTime event moves it to 0.
		bare.updateState();
		assertEquals(1, bare.getState());
		bare.playerUpdate(null, "stoppedAtTime", null);
		assertEquals(0, bare.getState());
	}

	@Test
	public void wrongStateIsAScriptError() throws Exception {
		try {
			// The player was never started, so pausing it is a wrong state, reported with code 11.
			run("media.getByLib('clip').pause()");
			fail();
		} catch (ScriptException e) {
			assertEquals(11, e.getErrorCode());
		}
	}

	@Test
	public void libraryLoadFiresLoadEvents() throws Exception {
		run("events = ''; this.onloadstart = this.onload = this.onloadend = function(e) { events += e.type + ','; };"
				+ " this.library.load('more', 'clip.3gp', {type: 'video/3gpp'});");
		await("events == 'loadstart,load,loadend,'");
		run("p = media.getByLib('more'); p.initialize();");
		await("p.readyState == p.INITIALIZED");
	}
}
