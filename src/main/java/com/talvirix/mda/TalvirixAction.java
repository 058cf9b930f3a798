/*
 * Serves as the MIDlet entry point that wires the app together. The constructor reads the home and
 * update URLs from the application properties and registers this MIDlet in the AppConfig2
 * singleton. It then creates the PlayerCanvas host and binds the ScriptEngine to a WindowScope
 * over that host. On a first start, startApp shows a splash canvas on its own thread and starts
 * the host's main thread. On a later start, it re-shows the running host instead. dispose then
 * swaps from splash to host, which expects startApp to have already set canvas and displayManager,
 * while quit runs destroyApp and then notifyDestroyed.
 */
package com.talvirix.mda;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppConfig2;
import unnamed.AppEngine;
import unnamed.CacheException;
import unnamed.CacheManager;
import unnamed.CodedException2;
import unnamed.DisplayManager;
import unnamed.MediaManager;
import unnamed.PlayerCanvas;
import unnamed.ScriptEngine;
import unnamed.SplashCanvas;
import unnamed.WindowScope;

public class TalvirixAction extends MIDlet {

    public String homeURL;
    private String updateURL;
    
    private SplashCanvas canvas;

    private PlayerCanvas host;
    
    public DisplayManager displayManager;
    
    public TalvirixAction() {
        this.getAppProperty("MIDlet-Version");
        this.getAppProperty("portingId");
        this.getAppProperty("deviceId");

        homeURL    = this.getAppProperty("homeURL");
        updateURL  = this.getAppProperty("updateURL");
        this.getAppProperty("apsURL");

//      MIDLET, PLAYER AND AppCONFIG
        AppConfig2 config = AppConfig2.getInstance();
        // Puts this MIDlet into the shared config, so other code can reach it for calls such as
        // platformRequest or quit.
        config.midlet = this;
        
        host       = new PlayerCanvas(this);
        
        // init the script engine
        ScriptEngine js = ScriptEngine.getInstance();
        // Script global names are resolved through this WindowScope, so scripts see the host's
        // player, document and managers.
        js.setContext(new WindowScope(host));
    }
    
    protected void startApp() {
        // Rebuilt on every start, because startApp runs again after a pause.
        this.displayManager = DisplayManager.forDisplay(Display.getDisplay(this));
        // A resume after the host is already running skips the splash entirely and only brings the
        // host back to the screen.
        if (host.isRunning()) {
            host.show(this.displayManager);
            return;
        }
        
        //show splash
        this.canvas = new SplashCanvas(this);
        this.displayManager.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        
        // start the splash thread unless it is already running
        if (canvas.thread == null || !canvas.thread.isAlive()) {
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
        }
        // The host's main thread runs alongside the splash thread rather than after it.
        host.startMainThread();
    }

    protected void pauseApp() {
    	      
    }

    /**
     * Each shutdown step has its own try, so a failure in one does not skip the next: the engine
     * stops first, then the cache is flushed, then media is released.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            AppEngine.getInstance().shutdown();
        } catch (CodedException2 t) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }

        try {
            CacheManager.getInstance().flush();
        } catch (CacheException t) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }

        try {
            MediaManager.getInstance().shutdown();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Called once the splash is done: it loads homeURL into the host when one was configured,
     * shows the host, and clears the splash canvas.
     */
    public final void dispose() {
        if (homeURL != null) {
            host.navigate(homeURL, null, 1);
        }
        host.show(displayManager);
        // stop the splash thread
        if (canvas.thread != null && canvas.thread.isAlive()) {
            canvas.thread = null;
        }
        canvas.running = false;
        canvas = null;
    }

    public final void openUrl(String link, boolean closeAfter) {
        try {
            // MIDP's platformRequest returns true when the MIDlet must exit before the request can
            // be handled, so the app quits then or when closeAfter is set. If the request throws,
            // nothing quits, even with closeAfter.
            if (this.platformRequest(link) || closeAfter) {
                quit();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Passes closeAfter as true, so a successful update request always ends the app.
     */
    public final void openUpdateUrl() {
        if (updateURL != null) {
            openUrl(updateURL, true);
        }
    }

    public final void quit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            // ignore
        } finally {
            // In finally so the platform is told the MIDlet is destroyed even if destroyApp
            // throws.
            notifyDestroyed();
        }
    }

}
