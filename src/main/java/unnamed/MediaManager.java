/*
 * Tracks every VideoPlayer made through its createPlayer methods and, when the
 * media.statePollPeriod setting is positive, polls them from a background thread. register adds a
 * player and notifies that thread, which calls updateState on each player, waits pollPeriod
 * milliseconds, and sleeps with no timeout while the list is empty. refreshPlayers reapplies the
 * display of ready video players, and shutdown drops the list and interrupts the thread. typeOf
 * and playTone are standalone helpers.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class MediaManager implements Runnable
{
    private static String pollPeriodKey = "media.statePollPeriod";
    /**
     * Integer.MIN_VALUE means the setting is absent; any value of zero or less leaves polling off.
     */
    private static int pollPeriod = Integer.MIN_VALUE;

    private Vector players = new Vector();
    private Thread pollThread;
    private static MediaManager instance;

    static {
        // Runs once when the class loads, so the setting is read only at that point.
        AppConfig2 appCfg = AppConfig2.getInstance();

        if (appCfg.containsKey(pollPeriodKey)) {
            pollPeriod = appCfg.getIntValue(pollPeriodKey);
        }
    }

    private MediaManager()
    {
        // The poll thread exists only for a positive period, so wait(pollPeriod) in run never
        // receives 0, which would wait without limit.
        if (pollPeriod > 0)
        {
            pollThread = new Thread(this);
            pollThread.start();
        }
    }

    public VideoPlayer createPlayer(String locator, String contentType, Canvas canvas,
                                Display display, boolean withVideoControl)
    {
        VideoPlayer videoPlayer = new VideoPlayer(locator, contentType, canvas, display,
                withVideoControl);

        register(videoPlayer);
        
        return videoPlayer;
    }

    public VideoPlayer createPlayer(InputStream is, String type, Canvas canvas,
                                Display display, boolean withVideoControl)
    {
        VideoPlayer videoPlayer = new VideoPlayer(is, type, canvas, display,
                withVideoControl);

        register(videoPlayer);

        return videoPlayer;
    }

    /**
     * Created on the first call, which also starts the poll thread if polling is enabled.
     */
    public static MediaManager getInstance()
    {
        if (instance == null)
        {
            instance = new MediaManager();
        }

        return instance;
    }

    private void register(VideoPlayer videoPlayer)
    {
        // The player is added before notify, so a poll thread that wakes up already sees it.
        players.addElement(videoPlayer);
        synchronized (this)
        {
            notify();
        }
    }

    void unregister(VideoPlayer videoPlayer)
    {
        players.removeElement(videoPlayer);
    }

    public void refreshPlayers()
    {
        Enumeration en = players.elements();
        if (en != null)
        {
            VideoPlayer vp;
            while (en.hasMoreElements())
            {
                vp = (VideoPlayer) en.nextElement();
                // Only video players that report ready get applyDisplay; audio players and players
                // still loading are skipped.
                if (vp.isVideo() && vp.isReady())
                {
                    vp.applyDisplay();
                }
            }
        }
    }

    /**
     * Returns 0 for an audio type, 1 for a video type and -1 otherwise.
     */
    public static int typeOf(String contentType)
    {
        // audio is checked first, so a type naming both gives 0. For example, video/mp4 gives 1
        // and image/png gives -1; a null type throws NullPointerException.
        int idx = contentType.indexOf("audio");
        if (idx != -1)
        {
            return 0;
        }
        idx = contentType.indexOf("video");
        if (idx != -1)
        {
            return 1;
        }

        return -1;
    }

    public final void run()
    {
        while (true)
        {
            // An InterruptedException from any wait is caught below, and the loop then starts its
            // next pass.
            try
            {
                if (players != null)
                {
                    // The count is read once per pass. If players are removed during the loop,
                    // the pass ends where the list now ends.
                    int count = players.size();
                    if (count > 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            VideoPlayer player;
                            synchronized (players)
                            {
                                // Reading under the players lock keeps size and elementAt
                                // consistent with a concurrent unregister.
                                if (i >= players.size()) break;
                                player = (VideoPlayer) players.elementAt(i);
                            }
                            // updateState runs outside the lock, so a slow player does not block
                            // register or unregister.
                            player.updateState();
                        }
                        synchronized (this)
                        {
                            // A register call can end this wait early through notify.
                            wait(pollPeriod);
                        }
                    }
                    else
                    {
                        synchronized (this)
                        {
                            // Checked again under the lock register() notifies under, so a player
                            // registered since the count was read is not missed.
                            if (players.size() == 0) wait();
                        }
                    }
                }
                else
                {
                    // After shutdown, players is null and the thread parks here.
                    synchronized (this)
                    {
                        wait();
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * Empties and drops the player list, then interrupts the poll thread if one was started.
     */
    public void shutdown()
    {
        if (players != null)
        {
            players.removeAllElements();
            players = null;
        }

        if (pollThread != null)
        {
            pollThread.interrupt();
        }
    }

    /**
     * A MediaException is dropped, so a tone the device cannot play is simply not heard.
     */
    public static void playTone(int note, int duration, int volume) {

        try {

            Manager.playTone(note, duration, volume);
        }
        catch (MediaException e) {
        }
    }
}
