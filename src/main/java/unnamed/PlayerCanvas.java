/*
 * Runs a full-screen document player on a MIDP game canvas. Documents are fetched through
 * ContentLoader objects and then either replace the whole page or load into a frame. One main
 * thread started by startMainThread() drives everything: it paints dirty regions or whole frames,
 * ticks the document or a page transition, and passes it the key and pointer events the UI thread
 * queued. The loop and the top-level load() take this object's monitor and then Document.LOCK, in
 * that order, while paint() takes only Document.LOCK. Scripts reach the player through get, put
 * and invoke, and errors go to an onerror handler and then a built-in option dialog.
 */
package unnamed;

import com.talvirix.mda.TalvirixAction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.MessageConnection;

/**
 * Acts at once as the canvas, the listener for every loader it starts, the script object that
 * pages call into, and the Runnable of the main thread.
 */
public final class PlayerCanvas extends GameCanvas implements LoadListener, ScriptValue, Runnable {
    /**
     * Short page names that resolveUrl() matches without regard to case, each mapped to a resource
     * URI bundled with the application.
     */
    private static String[][] builtinPages = new String[][]{{"intro", "resource:///intro.mcd"}, {"end", "resource:///end.mcd"}, {"exit_confirm", "resource:///exit_confirm.mcd"}};
    private static String TOP_TARGET = "_top";
    public static String SELF_TARGET = "_self";
    private static String PARENT_TARGET = "_parent";
    /**
     * Set only in run(), so getInstance() returns null until the main thread has started its
     * services.
     */
    private static PlayerCanvas instance;
    public TalvirixAction action;
    private McdDocumentHandler documentHandler = null;
    AppEngine appEngine = AppEngine.getInstance();
    private PropertyMap variables = null;
    ResourceCache cacheManager = null;
    MediaPlayerFactory media = null;
    History history = null;
    private EasingFunctions tween = null;
    SmsReceiver activator = null;
    /**
     * Integer.MIN_VALUE means no usable push port was found in the constructor, and run() then
     * creates no SmsReceiver.
     */
    private int pushPort = Integer.MIN_VALUE;
    private MessageBox messaging = null;
    private AppConfig2 properties = AppConfig2.getInstance();
    private Document currentDocument = null;
    private FocusCursor focusScope = null;
    private int backgroundColor;
    private Image backgroundImage;
    private TranslatedGraphics screenGraphics = new TranslatedGraphics();
    private boolean useOffScreenBuffer = false;
    private boolean partialFlush = true;
    private boolean mergeFlush = false;
    private boolean alwaysRepaint = false;
    private boolean avoidDuplicateKeyEvents = false;
    public boolean autoInitializeFocus = true;
    /**
     * Rectangles waiting for a partial repaint. invalidate() merges into them and paint() drains
     * them, both holding this Vector's monitor.
     */
    private Vector dirtyRegions = null;
    /**
     * Key and pointer tasks added by the UI thread and drained by flushInputs() on the main
     * thread.
     */
    private Vector pendingInputs = null;
    private Transition transition = null;
    private boolean releaseBranchEnabled = false;
    private boolean releaseBranchFullBranch = true;
    public int snapshotEncoding = 1;
    /**
     * Count of full repaints still owed. Callers add to it, and each full paint pass takes one
     * off. While it is above zero, paint() ignores dirtyRegions and redraws everything.
     */
    private short pendingRepaints = 0;
    /**
     * Set through markNavigating() so that the next top-level load() is treated as going back:
     * nothing is pushed to history and the transition is taken from the page being left.
     */
    private boolean navigating = false;
    private boolean endReached = false;
    private boolean running = false;
    private boolean playing = true;
    private boolean active = true;
    private Thread mainThread = null;
    /**
     * Running loaders keyed by target frame id, with "" for top-level loads, so each target has at
     * most one active loader.
     */
    private Hashtable loaders = new Hashtable();
    private Thread watchdog = null;
    /**
     * The previous pointer event. Each new one is built with a link to it and runs it before
     * taking its place.
     */
    private PointerEvent lastPointer = null;
    private ErrorAction errorScreen = null;
    /**
     * Thirty minutes, in milliseconds. It can be overridden by player.maxInactivityTime and is
     * read by the watchdog through getMaxInactivityTime().
     */
    private long maxInactivityTime = 1800000;
    /**
     * One minute, in milliseconds. It can be overridden by player.minInactivityTime.
     */
    private long minInactivityTime = 60000;
    private String backgroundImageUri;
    private long lastInputTime;
    private long lastKeyTime;
    private short fps = (short)24;
    /**
     * Target length of one loop pass in milliseconds, computed as 1000 / fps in run() and in
     * put("fps").
     */
    private long frameDelay;
    /**
     * Built-in names reported by propertyNames() ahead of the keys of script-defined variables.
     */
    private static final String[] propertyNames = new String[]{"focusedElement", "focusedId", "cache", "audio", "history", "speech", "currentURI", "playing", "homeURL", "prevFocus", "nextFocus", "focus", "linkFocus", "fireKeyEvent", "fireTouchEvent", "open", "close", "reload", "cancel", "goHome", "goEnd", "play", "stop", "repaint", "preventScreensaver", "isScreensaverPrevented", "fps", "log", "trace", "request", "update", "exit"};
    private static final String[] historyMethodNames = new String[]{"clear", "back", "go", "savenavstate", "length"};

    public PlayerCanvas(TalvirixAction action) {
        // false keeps the normal key events, so keyPressed and the other handlers receive keys
        // instead of only state polling.
        super(false);
        this.action = action;
        this.dirtyRegions = new Vector();
        this.pendingInputs = new Vector();
        this.variables = new PropertyMap();
        this.documentHandler = new McdDocumentHandler();
        // The document handler is registered before the modules and is also the handler that
        // openLoader() sets on every loader.
        this.documentHandler.register();
        new CoreModule().register();
        new ExtensionModule().register();
        this.setFullScreenMode(true);
        // Each player.* setting below changes a field only when its key is present, so absent keys
        // keep the field initialisers.
        if (this.properties.containsKey("player.backgroundColor")) {
            this.backgroundColor = StyleParser.parseColor(this.properties.getString("player.backgroundColor"));
        }

        if (this.properties.containsKey("player.backgroundImage")) {
            this.loadBackgroundImage(this.properties.getString("player.backgroundImage"));
        }

        if (this.properties.containsKey("player.defaultFPS")) {
            this.fps = this.properties.getShortValue("player.defaultFPS");
        }

        if (this.properties.containsKey("player.partialFlushGraphics")) {
            this.partialFlush = this.properties.getBoolean("player.partialFlushGraphics");
        }

        if (this.properties.containsKey("player.mergeFlushGraphics")) {
            this.mergeFlush = this.properties.getBoolean("player.mergeFlushGraphics");
        }

        if (this.properties.containsKey("player.avoidDuplicateKeyEvents")) {
            this.avoidDuplicateKeyEvents = this.properties.getBoolean("player.avoidDuplicateKeyEvents");
        }

        if (this.properties.containsKey("player.autoInitializeFocus")) {
            this.autoInitializeFocus = this.properties.getBoolean("player.autoInitializeFocus");
        }

        int encoding;
        // A code name that parses to 4 is ignored and the default of 1 stays in place. The
        // assignment inside the condition runs only when the key exists.
        if (this.properties.containsKey("player.snapshotEncoding") && (encoding = ImageCodec.parseCodeName(this.properties.getString("player.snapshotEncoding"))) != 4) {
            this.snapshotEncoding = encoding;
        }

        if (this.properties.containsKey("player.releaseBranchEagerly")) {
            String mode;
            // Values other than the three recognised ones leave both flags as initialised:
            // disabled, with the full-branch flag true.
            if ((mode = this.properties.getString("player.releaseBranchEagerly")).equals("fullBranch")) {
                this.releaseBranchEnabled = true;
                this.releaseBranchFullBranch = true;
            } else if (mode.equals("markedOnly")) {
                this.releaseBranchEnabled = true;
                this.releaseBranchFullBranch = false;
            } else if (mode.equals("off")) {
                this.releaseBranchEnabled = false;
                this.releaseBranchFullBranch = false;
            }
        }

        if (this.properties.containsKey("player.useCanvasOffScreenBuffer")) {
            this.useOffScreenBuffer = this.properties.getBoolean("player.useCanvasOffScreenBuffer");
        } else {
            // By default the off-screen buffer is used only where the platform does not
            // double-buffer the canvas, and paint() then flushes it itself.
            this.useOffScreenBuffer = !this.isDoubleBuffered();
        }

        if (this.properties.containsKey("player.alwaysRepaint")) {
            this.alwaysRepaint = this.properties.getBoolean("player.alwaysRepaint");
        }

        if (this.properties.containsKey("player.maxInactivityTime")) {
            this.maxInactivityTime = this.properties.getLongValue("player.maxInactivityTime");
        }

        if (this.properties.containsKey("player.minInactivityTime")) {
            this.minInactivityTime = this.properties.getLongValue("player.minInactivityTime");
        }

        // The push entry has the form "sms://:<port>,<midlet>,<filter>"; extract the port
        String pushEntry = this.action.getAppProperty("MIDlet-Push-1");
        try {
            if (pushEntry != null && pushEntry.indexOf(44) > 0) {
                this.pushPort = Integer.parseInt(pushEntry.substring(pushEntry.lastIndexOf(58) + 1, pushEntry.indexOf(44)));
            }
        } catch (NumberFormatException e) {
        }
    }

    public static PlayerCanvas getInstance() {
        return instance;
    }

    /**
     * Any I/O failure is rethrown as IllegalStateException, so a missing player.backgroundImage
     * resource makes the constructor fail.
     */
    private void loadBackgroundImage(String uri) {
        this.backgroundImageUri = uri;

        try {
            this.backgroundImage = Image.createImage(this.backgroundImageUri);
        } catch (IOException e) {
            throw new IllegalStateException(new StringBuffer().append("Error I/O loading background image: ").append(this.backgroundImageUri).append(", error: ").append(e).toString());
        }
    }

    /**
     * Two full repaints are queued before setActive(true) wakes the loop, so the first frames
     * after the canvas returns redraw the whole screen.
     */
    protected final void showNotify() {
        try {
            if (this.currentDocument != null) {
                this.currentDocument.onShow();
            }

            this.addPendingRepaints((short)2);
            this.setActive(true);
        } catch (Throwable e) {
            this.handleError("Error when showing canvas", e);
        }

    }

    /**
     * The player is marked inactive before the document is told it is hidden, so the loop stops
     * ticking from then on.
     */
    protected final void hideNotify() {
        try {
            this.setActive(false);
            if (this.currentDocument != null) {
                this.currentDocument.onHide();
            }
        } catch (Throwable e) {
            this.handleError("Error when hiding canvas", e);
        }

    }

    /**
     * Only the document is resized, and no repaint is queued here.
     */
    public final void sizeChanged(int width, int height) {
        if (this.currentDocument != null) {
            this.currentDocument.resize(width, height);
        }

    }

    /**
     * A new thread is created only when none exists or the previous one has ended, so repeated
     * calls start at most one live loop.
     */
    public final void startMainThread() {
        if (this.mainThread == null || !this.mainThread.isAlive()) {
            this.mainThread = new Thread(this, "PLAYER_MAIN");
            this.mainThread.setPriority(Thread.NORM_PRIORITY);
            this.mainThread.start();
        }

    }

    public final void show(DisplayManager displayManager) {
        displayManager.setCurrent(this);
        // Queues one full repaint so the screen is filled once the canvas becomes current.
        this.addPendingRepaints((short)1);
    }

    /**
     * Reports an error to the script's "onerror" handler and then shows the built-in error dialog.
     * Only a handler that returns a false value stops the dialog. A handler that throws, or no
     * handler at all, leaves result as undefinedValue, so the dialog is shown. The method is
     * synchronized on this object, the same monitor as the main loop and load().
     */
    public final synchronized void handleError(String message, Throwable error) {
        String type = "error";
        DomErrorEvent event = new DomErrorEvent(type, message, error);
        ScriptValue result = ScriptValue.undefinedValue;
        ScriptValue handler;
        if ((handler = this.variables.get("on" + type)) instanceof ScriptFunction) {
            ScriptFunction eventHandler = (ScriptFunction)handler;

            try {
                result = eventHandler.invoke(new ScriptValue[]{event}, this);
            } catch (Throwable ignored) {
            }
        }

        // Show the error screen unless a script handler returned false
        if (result.toBoolean() || result == ScriptValue.undefinedValue) {
            // Marking the player inactive sends the main loop into wait() until something calls
            // setActive(true), so the document stays frozen behind the dialog.
            this.setActive(false);
            ErrorAction screen = new ErrorAction(this, message, error);
            this.errorScreen = screen;
            screen.visible = true;
            screen.player.addPendingRepaints((short)1);
            screen.player.repaint();
        }
    }

    /**
     * Draws one of three things. With the error dialog set it paints only the dialog, with no
     * document only the background, and otherwise the document through either the partial or the
     * full path.
     */
    public final void paint(Graphics graphics) {
        try {
            // With the off-screen buffer, screenGraphics was bound once in run() to the buffer's
            // graphics, and flushGraphics() copies the result to the screen.
            if (!this.useOffScreenBuffer) {
                this.screenGraphics.setGraphics(graphics);
            }

            if (this.errorScreen == null) {
                if (this.currentDocument == null) {
                    this.paintBackground(this.screenGraphics);
                    return;
                }

                synchronized(Document.LOCK) {
                    // The partial path runs only when no full repaint is owed, no transition is
                    // playing and alwaysRepaint is off.
                    if (this.pendingRepaints <= 0 && this.transition == null && !this.alwaysRepaint) {
                        TranslatedGraphics target = this.screenGraphics;
                        Rect[] regions = null;
                        // The regions are copied and cleared under the Vector's lock, so
                        // rectangles invalidated while painting go into the next frame.
                        synchronized(this.dirtyRegions) {
                            int size;
                            if ((size = this.dirtyRegions.size()) > 0) {
                                this.dirtyRegions.copyInto(regions = new Rect[size]);
                            }

                            this.dirtyRegions.removeAllElements();
                        }

                        if (regions != null) {
                            int clipX = target.getClipX();
                            int clipY = target.getClipY();
                            int clipWidth = target.graphics.getClipWidth();
                            int clipHeight = target.graphics.getClipHeight();
                            // Removes any translation left on screenGraphics so the region
                            // coordinates are in canvas pixels.
                            target.translate(-target.originX, -target.originY);
                            target.setClip(0, 0, this.getWidth(), this.getHeight());
                            Rect merged = null;
                            if (this.partialFlush && this.mergeFlush) {
                                merged = new Rect();
                            }

                            for(int n = 0; n < regions.length; ++n) {
                                Rect region = regions[n];
                                target.setClip(region.x, region.y, region.width, region.height);
                                target.setColor(this.backgroundColor);
                                target.fillRect(region.x, region.y, region.width, region.height);
                                if (this.backgroundImage != null) {
                                    int width = this.getWidth();
                                    int height = this.getHeight();
                                    int imageWidth = this.backgroundImage.getWidth();
                                    int imageHeight = this.backgroundImage.getHeight();
                                    // The background image is centred. On a 240x320 canvas a
                                    // 100x100 image sits at (70,110). A dirty region
                                    // (0,100,240,40) overlaps it at (70,110,100,30), so source
                                    // rows 0-29 are drawn there. Anchor 20 is TOP|LEFT.
                                    int imageX = (width - imageWidth) / 2;
                                    int imageY = (height - imageHeight) / 2;
                                    Rect visible;
                                    if ((visible = Rect.intersectInto(imageX, imageY, imageWidth, imageHeight, (Rect)region.copy())).width > 0 && visible.height > 0) {
                                        target.drawRegion(this.backgroundImage, visible.x - imageX, visible.y - imageY, visible.width, visible.height, 0, visible.x, visible.y, 20);
                                    }
                                }

                                this.currentDocument.paintRegion(target, region, null);
                                // Flushes each region on its own, or merges them all into one
                                // rectangle and flushes that once after the loop.
                                if (this.useOffScreenBuffer && this.partialFlush) {
                                    if (this.mergeFlush) {
                                        merged.union(regions[n]);
                                    } else {
                                        this.flushGraphics(regions[n].x, regions[n].y, regions[n].width, regions[n].height);
                                    }
                                }
                            }

                            if (this.useOffScreenBuffer) {
                                if (!this.partialFlush) {
                                    // With partial flushing off, the whole buffer is flushed once
                                    // after every region has been painted.
                                    this.flushGraphics();
                                } else if (this.mergeFlush) {
                                    this.flushGraphics(merged.x, merged.y, merged.width, merged.height);
                                }
                            }

                            // Restores the clip that was in effect before the regions were
                            // painted.
                            target.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    } else {
                        TranslatedGraphics target = this.screenGraphics;
                        // A full repaint covers every pending region, so the list is discarded.
                        this.dirtyRegions.removeAllElements();
                        if (this.transition == null) {
                            target.setColor(this.backgroundColor);
                            target.fillRect(0, 0, this.getWidth(), this.getHeight());
                            if (this.backgroundImage != null) {
                                int imageX = (this.getWidth() - this.backgroundImage.getWidth()) / 2;
                                int imageY = (this.getHeight() - this.backgroundImage.getHeight()) / 2;
                                target.drawImage(this.backgroundImage, imageX, imageY, 20);
                            }

                            this.currentDocument.paint(target);
                        } else {
                            // While a transition plays it draws the whole frame with the raw
                            // Graphics, and the document itself is not painted.
                            this.transition.paint(target.graphics);
                        }

                        if (this.useOffScreenBuffer) {
                            this.flushGraphics();
                        }

                        // Takes one owed full repaint off, so two queued repaints give two full
                        // frames before partial painting resumes.
                        if (this.pendingRepaints > 0) {
                            --this.pendingRepaints;
                        }
                    }
                }
            } else {
                ErrorAction screen = this.errorScreen;
                if (screen.visible) {
                    TranslatedGraphics target = this.screenGraphics;
                    // Rows are 20 pixels high, below a 20-pixel title bar. On a 240x320 canvas
                    // with 3 items the box is 192 wide and 80 high (20 + 60), placed at x = 24 and
                    // y = (320 - 20 - 60) / 2 = 120.
                    int boxWidth = (int)(screen.player.getWidth() * 0.8);
                    int listHeight = 20 * screen.items.length;
                    Rect box = new Rect((screen.player.getWidth() - boxWidth) / 2, (screen.player.getHeight() - 20 - listHeight) / 2, boxWidth, listHeight + 20);
                    int y = box.y;

                    // Frame and background of the dialog
                    target.setColor(528715);
                    target.drawRect(box.x - 2, y - 2, box.width + 3, box.height + 3);
                    target.drawRect(box.x - 1, y - 1, box.width + 1, box.height + 1);
                    target.setColor(15724527);
                    target.fillRect(box.x, y, box.width, box.height);

                    // Title bar
                    target.setColor(528715);
                    target.fillRect(box.x, y, box.width, 20);
                    FontMetrics titleFont = FontMetrics.createFont(0, 1, 8);
                    target.setFont(titleFont);
                    target.setColor(16777215);
                    int titleWidth = titleFont.stringWidth(screen.title);
                    int titleOffset = (20 - titleFont.getHeight()) / 2;
                    target.drawString(screen.title, box.x + (box.width - titleWidth) / 2, y + titleOffset, 20, 0, false, 0);
                    y += 20;

                    // Numbered option list
                    int rowY = y;
                    // A 20-pixel gutter on the left holds the item numbers, and the item text
                    // starts 24 pixels in.
                    target.setColor(11382189);
                    target.fillRect(box.x, rowY, 20, listHeight);
                    FontMetrics itemFont = FontMetrics.createFont(0, 0, 8);
                    target.setFont(itemFont);
                    target.setColor(528715);
                    int itemOffset = (20 - itemFont.getHeight()) / 2;

                    for(int n = 0; n < screen.items.length; ++n) {
                        // The selected row gets a full-width highlight and no number. Every other
                        // row shows its index, starting at 0.
                        if (n == screen.selectedIndex) {
                            target.setColor(15491093);
                            target.fillRect(box.x, rowY, box.width, 20);
                            target.setColor(528715);
                        } else {
                            String number = String.valueOf(n);
                            target.drawString(number, box.x + (20 - itemFont.stringWidth(number)) / 2, rowY + itemOffset, 20, 0, false, 0);
                        }

                        target.drawString(screen.items[n], box.x + 24, rowY + itemOffset, 20, 0, false, 0);
                        rowY += 20;
                    }
                }
            }
        } catch (Throwable e) {
            String message = "Error in painting process";
            TranslatedGraphics translated = this.screenGraphics;
            // Translation and clip are reset to the whole canvas first, so the error dialog
            // painted next is drawn in canvas coordinates.
            this.screenGraphics.translate(-translated.originX, -translated.originY);
            this.screenGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            this.handleError(message, e);
        }

    }

    /**
     * Fills the canvas with the background colour and draws the centred background image over it,
     * if there is one.
     */
    private void paintBackground(TranslatedGraphics target) {
        int width = this.getWidth();
        int height = this.getHeight();
        target.setColor(this.backgroundColor);
        target.fillRect(0, 0, width, height);
        if (this.backgroundImage != null) {
            int imageX = (width - this.backgroundImage.getWidth()) / 2;
            int imageY = (height - this.backgroundImage.getHeight()) / 2;
            target.drawImage(this.backgroundImage, imageX, imageY, 20);
        }
    }

    /**
     * Null or empty rectangles are ignored. The rectangle passed in is stored as it is, or it
     * grows the first stored region it overlaps, so callers should not reuse it afterwards.
     */
    public final void invalidate(Rect rect) {
        if (rect != null && !rect.isEmpty()) {
            synchronized(this.dirtyRegions) {
                boolean merged = false;
                int size;
                if ((size = this.dirtyRegions.size()) > 0) {
                    for(int n = 0; n < size; ++n) {
                        Rect region = (Rect)this.dirtyRegions.elementAt(n);
                        int regionWidth = region.width;
                        int regionHeight = region.height;
                        int rectWidth = rect.width;
                        int rectHeight = rect.height;
                        boolean overlaps;
                        // A rectangle with zero or negative width or height never counts as
                        // overlapping.
                        if (rectWidth > 0 && rectHeight > 0 && regionWidth > 0 && regionHeight > 0) {
                            int regionX = region.x;
                            int regionY = region.y;
                            int rectX = rect.x;
                            int rectY = rect.y;
                            int rectRight = rectWidth + rectX;
                            int rectBottom = rectHeight + rectY;
                            int regionRight = regionWidth + regionX;
                            int regionBottom = regionHeight + regionY;
                            // Rectangles that only touch do not overlap. Region (0,0,10,10) and
                            // rect (5,5,10,10) overlap and are unioned, while rect (10,0,5,5) has
                            // regionRight 10 <= rectX 10 and is stored on its own.
                            overlaps = !(rectRight >= rectX && rectRight <= regionX || rectBottom >= rectY && rectBottom <= regionY || regionRight >= regionX && regionRight <= rectX || regionBottom >= regionY && regionBottom <= rectY);
                        } else {
                            overlaps = false;
                        }

                        if (overlaps) {
                            // Merging stops at the first overlapping region, so the grown region
                            // may now overlap others that are never combined with it.
                            region.union(rect);
                            merged = true;
                            break;
                        }
                    }
                }

                if (!merged) {
                    this.dirtyRegions.addElement(rect);
                }

            }
        }
    }

    public final void requestRepaint() {
        this.addPendingRepaints((short)1);
    }

    private void addPendingRepaints(short count) {
        this.pendingRepaints += count;
    }

    /**
     * Only activation sends a notify. Deactivation just lets the loop reach its wait() on its next
     * pass.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (active) {
            synchronized(this) {
                this.notify();
            }
        }

    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Wakes the main loop too: it may be waiting with no document (a home page that failed to
     * load), and it quits the MIDlet only once it sees running cleared.
     */
    public final synchronized void stopRunning() {
        this.running = false;
        this.notify();
    }

    public final void navigate(String url) {
        this.navigate(url, null, 0);
    }

    public final void navigate(String url, String target, int modifiers) {
        this.navigate(url, target, modifiers, null);
    }

    /**
     * An unmatched or "_top" target gives a null frame, which openLoader() treats as a load of the
     * whole page.
     */
    public final void navigate(String url, String target, int modifiers, ScriptValue context) {
        this.openLoader(url, this.findTarget(target, context), null, modifiers);
    }

    /**
     * Replaces the top-level document under both locks, the same order the main loop uses. The
     * notify at the end wakes a loop that was waiting because there was no document yet.
     */
    private synchronized void load(Document document, String url, String previousUri, String focusId, boolean addToHistory) {
        // The page being left is recorded with the id of its focused element, and only when it
        // differs from the new URL, so a reload adds no entry.
        if (addToHistory && !this.navigating && this.currentDocument != null && (previousUri == null || !previousUri.equals(url)) && previousUri != null) {
            String focusedId = null;
            UiElement focused;
            if ((focused = this.getFocusedElement()) != null) {
                focusedId = focused.id;
            }

            HistoryEntry entry = new HistoryEntry(previousUri, null, focusedId);
            this.history.push(entry);
        }

        String transitionName = null;
        // Normal loads use the incoming document's transition, while going back uses the
        // transition of the page being left.
        if (!this.navigating) {
            transitionName = document.transitionName;
        } else if (this.currentDocument != null) {
            transitionName = this.currentDocument.transitionName;
        }

        // Snapshot the outgoing document so a transition can be played
        ImageCodec previousSnapshot = null;
        if (transitionName != null && this.currentDocument != null) {
            // Freeze mode 3 is applied before the bitmap is read. A root that is already frozen
            // keeps its current mode.
            if (!this.currentDocument.root.isFrozen()) {
                this.currentDocument.root.setFreezeMode((short)3);
            }

            previousSnapshot = this.currentDocument.root.getFrozenBitmap();
        }

        synchronized(Document.LOCK) {
            // The old document is stopped and disposed before the new one is attached, laid out to
            // the canvas size and given focusId.
            if (this.currentDocument != null) {
                this.currentDocument.stop();
                this.currentDocument.dispose();
            }

            this.currentDocument = document;
            document.attach(null, this);
            document.layout(this.getWidth(), this.getHeight(), focusId);
            // The new root is frozen so its first frame can be captured. Both bitmaps become RGB
            // images with alpha for the transition, which the main loop then plays instead of
            // painting the document.
            if (previousSnapshot != null) {
                this.currentDocument.root.setFreezeMode((short)3);
                ImageCodec nextSnapshot = this.currentDocument.root.getFrozenBitmap();
                boolean backwards = this.navigating;
                Transition newTransition;
                (newTransition = Transition.create(transitionName)).setNextImage(Image.createRGBImage(previousSnapshot.getPixels(), previousSnapshot.getWidth(), previousSnapshot.getHeight(), true));
                newTransition.setCurrentImage(Image.createRGBImage(nextSnapshot.getPixels(), nextSnapshot.getWidth(), nextSnapshot.getHeight(), true));
                // For back navigation stop() is called on the transition before reset().
                if (backwards) {
                    newTransition.stop();
                }

                newTransition.reset();
                this.transition = newTransition;
            } else {
                // With no transition the new page needs one full repaint to appear.
                this.addPendingRepaints((short)1);
            }

            this.navigating = false;
            this.currentDocument.activate();
            // Unfreezing after activate() lets live painting take over once the snapshots have
            // been taken.
            if (this.currentDocument.root.isFrozen()) {
                this.currentDocument.root.unfreeze();
            }
        }

        this.notify();
    }

    /**
     * Loads a document into a frame instead of the whole page. The history entry records the frame
     * id so going back can target that frame.
     */
    private synchronized void load(Document document, Frame frame, String url, String previousUri, String focusId, boolean addToHistory, boolean boxedFocus) {
        if (addToHistory && !this.navigating && this.currentDocument != null && (previousUri == null || !previousUri.equals(url))) {
            String focusedId = null;
            UiElement focused;
            if ((focused = this.getFocusedElement()) != null) {
                focusedId = focused.id;
            }

            HistoryEntry entry = new HistoryEntry(previousUri, frame.id, focusedId);
            this.history.push(entry);
        }

        synchronized(Document.LOCK) {
            Document.loadIntoFrame(document, frame, focusId, boxedFocus);
        }

        this.navigating = false;
    }

    private void closeFrame(String name, ScriptValue context) {
        Frame frame;
        if ((frame = this.findTarget(name, context)) != null) {
            Document.closeFrame(frame);
        }

    }

    /**
     * Returns the frame a target name refers to, or null for the whole page. A null context means
     * the current document, and an element or document context means that element's or that
     * document's own document.
     */
    public final Frame findTarget(String name, ScriptValue context) {
        if (TOP_TARGET.equals(name)) {
            return null;
        }

        Frame result = null;
        Document document = null;
        if (context == null) {
            document = this.currentDocument;
        }

        if (context instanceof UiElement) {
            document = ((UiElement)context).getDocument();
        } else if (context instanceof Document) {
            document = (Document)context;
        }

        // A named target is searched with findById() in the context document, then in each parent
        // document outwards. The first Frame with that id wins.
        if (!SELF_TARGET.equals(name) && !PARENT_TARGET.equals(name)) {
            if (name != null) {
                // Search the named frame from the innermost document outwards
                do {
                    UiElement element;
                    if ((element = document.findById(name)) != null && element instanceof Frame) {
                        return (Frame)element;
                    }
                } while((document = document.getParent()) != null);
            }
        } else {
            // "_self" gives the frame hosting the context document, and "_parent" gives the frame
            // hosting its parent document.
            if (SELF_TARGET.equals(name)) {
                return document.frame;
            }

            Document parent;
            if (PARENT_TARGET.equals(name) && (parent = document.getParent()) != null) {
                return parent.frame;
            }
        }

        return result;
    }

    public final void removeHistoryEntries(Frame frame) {
        this.history.removeEntriesFor(frame);
    }

    /**
     * Names such as "home" or "intro" are turned into URIs first, and the result is resolved
     * against the current page's base URL. Bit 1 of modifiers makes the load synchronous. The
     * modifiers and an optional focus id travel with the loader as attributes and are read back in
     * onStateChanged().
     */
    private synchronized void openLoader(String url, Frame target, String focusId, int modifiers) {
        String resolvedUrl = this.resolveUrl(url);
        String absoluteUrl = UrlResolver.resolve(resolvedUrl, this.currentDocument == null ? null : this.currentDocument.baseUrl);
        ContentLoader loader;
        (loader = LoaderConfig.newRequest(absoluteUrl)).setListener(this);
        loader.setAsync((modifiers & 1) == 0);
        loader.setHandler(this.documentHandler);
        loader.setAttribute("modifiers", new Integer(modifiers));
        if (focusId != null) {
            loader.setAttribute("focusId", focusId);
        }

        if (target != null) {
            loader.setAttribute("target", target);
        }

        // Only one loader per target frame; cancel the one still running
        String key = target == null ? "" : target.id;
        ContentLoader previous;
        if (this.loaders.containsKey(key) && (previous = (ContentLoader)this.loaders.get(key)).isRunning()) {
            try {
                previous.cancel();
            } catch (LoadException ignored) {
            }
        }

        // The new loader replaces the old one in the map before it starts, and "loadstart" is
        // dispatched only after start() returns.
        this.loaders.put(key, loader);
        loader.start();
        this.dispatchEvent("loadstart", loader);
    }

    /**
     * Cancels every loader that is still running and empties the map. Cancel failures are ignored.
     */
    private synchronized void cancelLoaders() {
        Enumeration elements = this.loaders.elements();

        while(elements.hasMoreElements()) {
            ContentLoader loader;
            if ((loader = (ContentLoader)elements.nextElement()).isRunning()) {
                try {
                    loader.cancel();
                } catch (LoadException ignored) {
                }
            }
        }

        this.loaders.clear();
    }

    /**
     * Calls the script function stored under "on" plus the event type, such as "onloadend".
     * Exceptions from the handler are swallowed.
     */
    public final void dispatchEvent(String type, ContentLoader loader) {
        LoaderEvent event = new LoaderEvent(type, loader);
        ScriptValue handler;
        if ((handler = this.variables.get("on" + type)) instanceof ScriptFunction) {
            ScriptFunction eventHandler = (ScriptFunction)handler;

            try {
                eventHandler.invoke(new ScriptValue[]{event}, this);
            } catch (Throwable ignored) {
            }
        }
    }

    private String resolveUrl(String url) {
        String lower = url.toLowerCase();

        for(int n = 0; n < builtinPages.length; ++n) {
            if (lower.equals(builtinPages[n][0])) {
                return builtinPages[n][1];
            }
        }

        if ("home".equals(lower)) {
            return this.action.homeURL;
        }

        return url;
    }

    /**
     * With a frame, the frame's inner document is reloaded, and with no frame, the current page.
     * The cached copy is removed first so navigate() fetches it again. A frame with no document
     * reloads nothing.
     */
    private void reloadTarget(String name, ScriptValue context) {
        UiElement target;
        String uri;
        if ((target = this.findTarget(name, context)) == null) {
            uri = this.getCurrentUri();
        } else {
            Document document;
            uri = (document = ((Frame)target).innerDocument) != null ? document.baseUrl : null;
        }

        if (uri != null) {
            try {
                CacheManager.getInstance().removeResource(uri);
            } catch (CacheException ignored) {
            }

            this.navigate(uri, name, 0);
        }

    }

    /**
     * History is cleared before going home and the page left is not recorded, so back cannot
     * return to pages before home.
     */
    public final void goHome() {
        if (this.action.homeURL != null) {
            this.history.clearEntries();
            this.navigate(this.action.homeURL, null, 2);
        }

    }

    /**
     * The first call shows the confirmation page, or, without confirm, the end page with history
     * cleared. Any call once the end page is showing, or after endReached is set, quits. code is
     * not used.
     */
    public final void end(boolean confirm, int code) {
        if (!this.endReached && (this.getCurrentUri() == null || !this.getCurrentUri().equals("resource:///end.mcd"))) {
            if (confirm) {
                this.navigate("resource:///exit_confirm.mcd", null, 0);
            } else {
                this.navigate("resource:///end.mcd", null, 0);
                this.history.clearEntries();
                this.endReached = true;
            }
        } else {
            this.action.quit();
        }

    }

    public final FocusCursor getFocusScope() {
        return this.focusScope;
    }

    /**
     * Removing the cursor first keeps it from appearing twice in the chain before it becomes the
     * top scope.
     */
    public final void pushFocusScope(FocusCursor cursor) {
        this.removeFocusScope(cursor);
        cursor.parent = this.focusScope;
        this.focusScope = cursor;
    }

    /**
     * Unlinks the cursor wherever it sits in the parent chain. A cursor that is not in the chain
     * changes nothing.
     */
    public final void removeFocusScope(FocusCursor cursor) {
        FocusCursor previous = null;

        for(FocusCursor current = this.focusScope; current != null; current = current.parent) {
            if (current == cursor) {
                if (previous == null) {
                    this.focusScope = current.parent;
                    break;
                }

                previous.parent = current.parent;
                break;
            }

            previous = current;
        }

    }

    public final boolean focusNext() {
        UiElement element;
        return this.focusScope != null && (element = this.focusScope.findNextFocusable()) != null ? focusElement(element) : false;
    }

    public final boolean focusPrevious() {
        if (this.focusScope != null) {
            FocusCursor cursor = this.focusScope;
            // The search starts at the focused element or, if nothing has focus, at the scope's
            // view.
            UiElement element = cursor.current != null ? cursor.current : cursor.view;
            UiElement found;

            // Walk backwards until a focusable, visible element of this scope is found
            while(true) {
                UiElement candidate;
                // An explicit prevFocusId on the element takes precedence over the document's
                // backward search.
                if (element.prevFocusId != null) {
                    candidate = cursor.view.findById(element.prevFocusId);
                } else {
                    candidate = cursor.view.document.findFocusable(element, true, true);
                }

                // Only enabled, interactive candidates managed by this same cursor are accepted.
                // Any other candidate becomes the next starting point.
                if (candidate != null && candidate.isInteractive() && candidate.enabled && candidate.getFocusManager() == cursor) {
                    found = candidate;
                    break;
                }

                element = candidate;
                if (candidate == null) {
                    found = null;
                    break;
                }
            }

            if (found != null) {
                return focusElement(found);
            }

            return false;
        }

        return false;
    }

    private static boolean focusElement(UiElement element) {
        return element.getFocusManager().setCurrent(element, true);
    }

    private UiElement getFocusedElement() {
        return this.focusScope != null ? this.focusScope.current : null;
    }

    /**
     * Unlike getFocusedElement(), which looks only at the top scope, this checks every scope in
     * the chain.
     */
    public final boolean hasFocusedElement() {
        for(FocusCursor cursor = this.focusScope; cursor != null; cursor = cursor.parent) {
            if (cursor.current != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Key presses go to the error dialog first. While it is visible, game actions UP(1) and
     * DOWN(6) move the selection with wrap-around, FIRE(8) picks the current item, and digits pick
     * an item directly. When hidden, pressing '*' and then a digit within 1000 ms calls selectItem with
     * that digit. Keys the dialog does not handle go to the normal input queue.
     */
    protected final void keyPressed(int keyCode) {
        if (!this.running) {
            return;
        }

        // Both timestamps are updated: lastInputTime is read by the watchdog, and lastKeyTime
        // limits how often keyRepeated() fires.
        this.lastInputTime = this.lastKeyTime = System.currentTimeMillis();
        if (this.errorScreen != null) {
            ErrorAction screen = this.errorScreen;
            int selected = -1;
            boolean handled;
            if (screen.visible) {
                boolean changed = false;
                switch(screen.player.getGameAction(keyCode)) {
                    case UP:
                        --screen.selectedIndex;
                        if (screen.selectedIndex < 0) {
                            // With 3 items, moving up from index 0 gives -1, which becomes 3 +
                            // (-1) = 2.
                            screen.selectedIndex = screen.items.length + screen.selectedIndex;
                        }

                        changed = true;
                        break;
                    case DOWN:
                        // With 3 items, moving down from index 2 gives 3 % 3 = 0.
                        screen.selectedIndex = ++screen.selectedIndex % screen.items.length;
                        changed = true;
                        break;
                    case FIRE:
                        selected = screen.selectedIndex;
                        screen.close();
                        break;
                    default:
                        // Digit keys pick an option directly; '*' (42) closes the dialog
                        if ((selected = KeyCodes.toDigit(keyCode)) == -1 && keyCode != KEY_STAR) {
                            break;
                        }

                        screen.close();
                }

                // When the dialog has just closed and no full repaint is pending, one is queued. A
                // selection change only needs a plain repaint.
                if (!screen.visible && screen.player.pendingRepaints == 0) {
                    screen.player.addPendingRepaints((short)1);
                } else if (changed) {
                    screen.player.repaint();
                }

                // serviceRepaints() makes the dialog's new state reach the screen before the
                // chosen action starts on its own ActionThread.
                screen.player.serviceRepaints();
                if (selected != -1) {
                    (new ActionThread(screen, selected)).start();
                }

                handled = true;
            } else if (keyCode == KEY_STAR) {
                screen.lastAccess = System.currentTimeMillis();
                handled = false;
            } else {
                int digit;
                if (System.currentTimeMillis() - screen.lastAccess < 1000L && (digit = KeyCodes.toDigit(keyCode)) != -1) {
                    screen.selectItem(digit);
                    handled = true;
                } else {
                    handled = false;
                }
            }

            if (handled) {
                return;
            }
        }

        this.queueKeyEvent(1, keyCode);
    }

    /**
     * FIRE repeats are dropped. getGameAction() may throw IllegalArgumentException for an unknown
     * code, and such keys are then treated as ordinary ones.
     */
    protected final void keyRepeated(int keyCode) {
        if (this.running) {
            try {
                if (this.getGameAction(keyCode) == FIRE) {
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            }

            // Repeats are limited to one per 100 ms after the last key event. With lastKeyTime
            // 1000, a repeat at 1080 is dropped and one at 1150 is queued.
            if (this.hasRepeatEvents() && System.currentTimeMillis() - this.lastKeyTime > 100L) {
                this.lastKeyTime = this.lastInputTime = System.currentTimeMillis();
                this.queueKeyEvent(3, keyCode);
            }

        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.running) {
            this.lastKeyTime = this.lastInputTime = System.currentTimeMillis();
            this.queueKeyEvent(2, keyCode);
        }
    }

    /**
     * Event types match fireTouchEvent: 1 pressed, 2 released, 3 dragged. The previous pointer
     * event is run before the new one takes its place.
     */
    protected final void pointerPressed(int x, int y) {
        if (this.running) {
            this.lastInputTime = System.currentTimeMillis();
            PointerEvent event = new PointerEvent(1, x, y, this.lastPointer);
            if (this.lastPointer != null) {
                this.lastPointer.run();
            }

            this.lastPointer = event;
            this.addInput(event);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (this.running) {
            this.lastInputTime = System.currentTimeMillis();
            PointerEvent event = new PointerEvent(2, x, y, this.lastPointer);
            if (this.lastPointer != null) {
                this.lastPointer.run();
            }

            this.lastPointer = event;
            this.addInput(event);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (this.running) {
            this.lastInputTime = System.currentTimeMillis();
            PointerEvent event = new PointerEvent(3, x, y, this.lastPointer);
            if (this.lastPointer != null) {
                this.lastPointer.run();
            }

            this.lastPointer = event;
            this.addInput(event);
        }
    }

    private void addInput(Task task) {
        this.pendingInputs.addElement(task);
    }

    /**
     * With avoidDuplicateKeyEvents on, a key event is dropped when a queued key event already
     * matches both its type and its key code; queued pointer events are passed over.
     */
    private void queueKeyEvent(int type, int keyCode) {
        if (this.avoidDuplicateKeyEvents) {
            synchronized(this.pendingInputs) {
                int size;
                if ((size = this.pendingInputs.size()) > 0) {
                    for(int n = 0; n < size; ++n) {
                        if (this.pendingInputs.elementAt(n) instanceof KeyCode && ((KeyCode)this.pendingInputs.elementAt(n)).matchesKey(type, keyCode)) {
                            return;
                        }
                    }
                }

                this.addInput(new KeyCode(type, keyCode));
            }
        } else {
            this.addInput(new KeyCode(type, keyCode));
        }

    }

    /**
     * Takes a snapshot of the queue under its lock, so the UI thread can keep queuing while the
     * main loop dispatches under Document.LOCK.
     */
    private void flushInputs() {
        Task[] inputs;
        synchronized(this.pendingInputs) {
            int size;
            if ((size = this.pendingInputs.size()) <= 0) {
                return;
            }

            this.pendingInputs.copyInto(inputs = new Task[size]);
            this.pendingInputs.removeAllElements();
        }

        for(int n = 0; n < inputs.length; ++n) {
            if (inputs[n] instanceof KeyCode) {
                // Key events go to the top focus scope's view, or to the document root when there
                // is no scope, and each key task is then run.
                this.currentDocument.dispatchKey((KeyCode)inputs[n], this.focusScope != null ? this.focusScope.view : this.currentDocument.root);
                inputs[n].run();
            } else if (inputs[n] instanceof PointerEvent) {
                this.currentDocument.dispatchPointer((PointerEvent)inputs[n]);
            }
        }
    }

    /**
     * Called by each loader as its state changes. It tells scripts about the progress and, on
     * completion, swaps the loaded document in as the page or into a frame.
     */
    public final void onStateChanged(ContentLoader loader) {
        Document document = null;
        LoadException error = null;
        boolean finished = false;
        String event = null;
        switch(loader.getState()) {
            case ContentLoader.STATE_LOADING:
                // The marker attribute makes this setup run only once per loader, even if it
                // reports the loading state several times.
                if (loader.getAttribute("dataLoadStarted") == null) {
                    loader.setAttribute("dataLoadStarted", new Object());
                    Frame target = null;
                    if (loader.getAttribute("target") != null) {
                        target = (Frame)loader.getAttribute("target");
                    }

                    // A top-level load targets the current root and remembers the current URL as
                    // outUri, which becomes the history entry once the load completes.
                    if (target == null) {
                        if (this.currentDocument != null) {
                            target = this.currentDocument.root;
                            loader.setAttribute("outUri", this.currentDocument.baseUrl);
                        }
                    } else if (target.innerDocument != null) {
                        loader.setAttribute("outUri", target.innerDocument.baseUrl);
                    }

                    if (this.currentDocument != null && this.releaseBranchEnabled) {
                        target.setAutoGrabFocus(this.releaseBranchFullBranch);
                    }
                }
                break;
            case ContentLoader.STATE_COMPLETED:
                finished = true;
                // A result that is not a Document is reported as a load error rather than applied.
                if (loader.getResult() != null && loader.getResult() instanceof Document) {
                    document = (Document)loader.getResult();
                    event = "load";
                } else {
                    error = new LoadException(new StringBuffer().append("Error loading document (").append(loader.getUrl()).append("). Retrieved data is not a ClipDocument.").toString());
                    event = "loaderror";
                }
                break;
            case ContentLoader.STATE_RESETED:
                // A reset loader triggers no events and no cleanup here.
                loader = null;
                break;
            case ContentLoader.STATE_ERROR:
                finished = true;
                error = new LoadException(new StringBuffer().append("Error loading document (").append(loader.getUrl()).append(")").toString(), loader.getError());
                event = "loaderror";
                break;
            case ContentLoader.STATE_CANCELED:
                finished = true;
                event = "loadabort";
                break;
            default:
                break;
        }

        // The specific event such as "load", "loaderror" or "loadabort" is dispatched first, then
        // "loadend" for every finished load.
        if (event != null) {
            this.dispatchEvent(event, loader);
        }

        if (finished) {
            this.dispatchEvent("loadend", loader);
        }

        if (document != null) {
            String url = loader.getUrl();
            Integer modifiersValue;
            int modifiers = (modifiersValue = (Integer)loader.getAttribute("modifiers")) == null ? 0 : modifiersValue.intValue();
            String focusId = (String)loader.getAttribute("focusId");
            if (loader.getAttribute("target") != null) {
                loader.getAttribute("target");
            }

            Frame target = (Frame)loader.getAttribute("target");
            boolean addToHistory = true;
            // Modifier bits: 2 skips the history entry and 4 asks the frame load for boxed focus.
            // goHome() passes 2, and open() builds them from its options.
            if ((modifiers & 2) != 0) {
                addToHistory = false;
            }

            String previousUri = null;
            if (addToHistory && loader.getAttribute("outUri") != null) {
                previousUri = (String)loader.getAttribute("outUri");
            }

            boolean boxedFocus = false;
            if ((modifiers & 4) != 0) {
                boxedFocus = true;
            }

            if (target == null) {
                this.load(document, url, previousUri, focusId, addToHistory);
            } else {
                this.load(document, target, url, previousUri, focusId, addToHistory, boxedFocus);
            }
        } else if (error != null) {
            // Load and not-a-document errors reach onerror and the dialog through handleError().
            // Cancelled loads only produce "loadabort".
            this.handleError(new StringBuffer().append("Error loading ").append(loader.getUrl()).toString(), error);
        }

        if (finished) {
            try {
                // The loader is always reset and removed from the map by its frame key, even when
                // reset() throws.
                loader.reset();
            } catch (LoadException ignored) {
            } finally {
                if (loader.getAttribute("target") != null) {
                    loader.getAttribute("target");
                }

                UiElement target;
                String key = (target = (Frame)loader.getAttribute("target")) != null ? target.id : "";
                this.loaders.remove(key);
            }

        }
    }

    /**
     * Body of the main thread. It sets up the shared services, then runs the frame loop until
     * running is cleared, and finally quits the MIDlet.
     */
    public final void run() {
        this.running = true;
        CacheManager cache = CacheManager.getInstance();

        try {
            // A cache that fails to configure is ignored, but an AppEngine failure ends the thread
            // with IllegalStateException.
            cache.configure();
        } catch (CacheException ignored) {
        }

        try {
            this.appEngine.start(this);
        } catch (CodedException2 e) {
            throw new IllegalStateException(new StringBuffer().append("AppEngine error: ").append(e).toString());
        }

        instance = this;
        this.cacheManager = new ResourceCache(this);
        this.tween = new EasingFunctions();
        this.media = MediaPlayerFactory.getInstance();
        this.media.setDisplay(this.action.displayManager.getDisplay());
        this.history = new History(this);
        if (this.pushPort != Integer.MIN_VALUE) {
            this.activator = new SmsReceiver(this.pushPort);
            SmsReceiver receiver = this.activator;
            String[] connections;
            // PushRegistry.listConnections(true) lists connections with input waiting, so a
            // non-empty list marks the receiver as started by an incoming message.
            if ((connections = PushRegistry.listConnections(true)) != null && connections.length != 0) {
                receiver.pushActivated = true;
            }

            // Opens an SMS server connection on the push port and registers the receiver as its
            // listener. Failures leave it with no connection.
            if (receiver.connection == null) {
                try {
                    receiver.connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://:").append(receiver.port).toString());
                    receiver.connection.setMessageListener(receiver);
                } catch (IOException ignored) {
                }
            }
        }

        this.messaging = new MessageBox();
        this.lastInputTime = System.currentTimeMillis();
        this.watchdog = new InactivityWatchdog(this);
        this.watchdog.setPriority(Thread.MIN_PRIORITY);
        this.watchdog.start();
        this.action.dispose();
        // With the default 24 fps this is 1000 / 24 = 41 ms per pass.
        this.frameDelay = 1000 / this.fps;
        if (this.useOffScreenBuffer) {
            this.screenGraphics.setGraphics(this.getGraphics());
        }

        while(this.running) {
            try {
                if (this.active && this.currentDocument != null) {
                    long frameStart = System.currentTimeMillis();
                    // Painting happens only when there is something to draw, and serviceRepaints()
                    // blocks until paint() has run.
                    if (this.dirtyRegions.size() > 0 || this.pendingRepaints > 0 || this.transition != null) {
                        this.repaint();
                        this.serviceRepaints();
                        if (MediaPlayerFactory.guaranteeVisualization) {
                            MediaManager.getInstance().refreshPlayers();
                        }
                    }

                    // The same lock order as load(), so a document swap cannot happen while the
                    // document is being ticked or is receiving input.
                    synchronized(this) {
                        synchronized(Document.LOCK) {
                            if (this.transition == null) {
                                if (this.playing) {
                                    this.currentDocument.tick();
                                }
                            } else {
                                // Each pass advances the transition. When it finishes, the
                                // transition is ended and cleared and a full repaint is queued so
                                // the live document replaces the snapshots.
                                this.transition.start();
                                if (this.transition.finished) {
                                    this.transition.end();
                                    this.transition = null;
                                    this.addPendingRepaints((short)1);
                                }
                            }

                            this.flushInputs();
                            this.currentDocument.update();
                        }
                    }

                    long elapsed;
                    // The rest of the frame budget is slept. With 41 ms per frame and a pass of 15
                    // ms the thread sleeps 26 ms, and an overrun pass only yields.
                    if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelay) {
                        try {
                            Thread.sleep(this.frameDelay - elapsed);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }

                    Thread.yield();
                    continue;
                }

                synchronized(this) {
                    // Checked again under the lock, so a wake-up sent since the check above is
                    // not lost.
                    if (this.running && !(this.active && this.currentDocument != null)) {
                        this.wait();
                    }
                }
            } catch (IllegalArgumentException ignored) {
            } catch (Throwable e) {
                // handleError() marks the player inactive, so after an error the loop waits until
                // the canvas is shown again or setActive(true) is called.
                this.handleError("Error in control process (main loop)", e);
            }
        }

        // Clearing screenGraphics after the loop ends makes any later paint() fail inside its own
        // try block.
        this.screenGraphics.graphics = null;
        this.screenGraphics = null;
        this.action.quit();
    }

    public final Document getCurrentDocument() {
        return this.currentDocument;
    }

    public final String getCurrentUri() {
        return this.currentDocument != null ? this.currentDocument.baseUrl : null;
    }

    /**
     * Built-in names are checked first and shadow variables with the same name. loadState is
     * always 0, and currentURI wraps null when there is no document.
     */
    public final ScriptValue get(String name) {
        if ("appEngine".equals(name)) {
            return this.appEngine;
        }
        if ("focusedElement".equals(name)) {
            return this.getFocusedElement();
        }
        if ("focusedId".equals(name)) {
            UiElement focused;
            String id;
            if ((focused = this.getFocusedElement()) != null && (id = focused.id) != null) {
                return new StringValue(id);
            }
            return ScriptValue.nullValue;
        }
        if ("media".equals(name)) {
            return this.media;
        }
        if ("history".equals(name)) {
            return this.history;
        }
        if ("message".equals(name)) {
            return this.messaging;
        }
        if ("cache".equals(name)) {
            return this.cacheManager;
        }
        if ("activator".equals(name)) {
            return this.activator;
        }
        if ("tween".equals(name)) {
            return this.tween;
        }
        if ("fps".equals(name)) {
            return new NumberValue(this.fps);
        }
        if ("currentURI".equals(name)) {
            return new StringValue(this.getCurrentUri());
        }
        if ("playing".equals(name)) {
            return this.playing ? ScriptValue.trueValue : ScriptValue.falseValue;
        }
        if ("homeURL".equals(name)) {
            return new StringValue(this.action.homeURL);
        }
        if ("backgroundImageURL".equals(name)) {
            return new StringValue(this.backgroundImageUri);
        }
        if ("width".equals(name)) {
            return new NumberValue(this.getWidth());
        }
        if ("height".equals(name)) {
            return new NumberValue(this.getHeight());
        }
        if ("loadState".equals(name)) {
            return new NumberValue(0.0);
        }
        return this.variables.get(name);
    }

    /**
     * Setting fps recomputes the frame delay, so 10 gives 100 ms. The value is also stored among
     * the variables, where get() never reads it back.
     */
    public final void put(String name, ScriptValue value) throws ScriptException {
        boolean readOnly = false;
        if ("fps".equals(name)) {
            this.fps = (short)value.toInt();
            this.frameDelay = 1000 / this.fps;
        } else {
            if ("focusedElement".equals(name)) {
                throw new ScriptException("Use focus() to focus an element.");
            }

            if ("focusedId".equals(name)) {
                throw new ScriptException("Use focus() to focus an element.");
            }

            if ("cache".equals(name)) {
                readOnly = true;
            } else if ("audio".equals(name)) {
                readOnly = true;
            } else if ("message".equals(name)) {
                readOnly = true;
            } else if ("history".equals(name)) {
                readOnly = true;
            } else if ("speech".equals(name)) {
                readOnly = true;
            } else if ("currentURI".equals(name)) {
                readOnly = true;
            } else if ("playing".equals(name)) {
                readOnly = true;
            } else if ("homeURL".equals(name)) {
                readOnly = true;
            }
        }

        if (readOnly) {
            // Writes to read-only names throw script error 10, and every other name is stored in
            // the variables map.
            throw new ScriptException((short)10, new StringBuffer().append(name).append(": ").append(ScriptException.messageFor(10)).toString());
        } else {
            this.variables.put(name, value);
        }
    }

    /**
     * Script-callable methods. Names not listed here are looked up as script-defined handlers, and
     * a name with no handler throws. Most branches return undefinedValue.
     */
    public final ScriptValue invoke(String name, ScriptValue[] args, Scope scope) throws ScriptException {
        if ("prevFocus".equals(name)) {
            this.focusPrevious();
        } else if ("nextFocus".equals(name)) {
            this.focusNext();
        } else if ("focus".equals(name)) {
            // The argument may be an element or an id that is looked up in the current document.
            // The result is wrapped as a script boolean.
            if (args.length > 0) {
                BooleanValue2 result;
                if (args[0] instanceof UiElement) {
                    result = new BooleanValue2(focusElement((UiElement)args[0]));
                } else {
                    String id = args[0].toStringValue();
                    UiElement element;
                    result = new BooleanValue2((element = this.currentDocument.findById(id)) != null ? focusElement(element) : false);
                }

                return result;
            }

            throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing id argument").toString());
        } else if ("linkFocus".equals(name)) {
            UiElement focused;
            return (focused = this.getFocusedElement()) != null && focused instanceof ClipElement ? (((ClipElement)focused).isLink() ? ScriptValue.trueValue : ScriptValue.falseValue) : ScriptValue.falseValue;
        } else if ("fireKeyEvent".equals(name)) {
            // The type defaults to 1 (press), and 2 and 3 mean release and repeat. The event goes
            // through the same handlers as real keys, so it is ignored when not running and the
            // error dialog sees it first.
            if (args.length > 0) {
                int keyCode = args[0].toInt();
                int type = 1;
                if (args.length > 1) {
                    type = args[1].toInt();
                }

                switch(type) {
                    case 1:
                        this.keyPressed(keyCode);
                        break;
                    case 2:
                        this.keyReleased(keyCode);
                        break;
                    case 3:
                        this.keyRepeated(keyCode);
                        break;
                    default:
                        throw new ScriptException((short)21, new StringBuffer().append("Invalid key event: ").append(type).toString());
                }

                return ScriptValue.nullValue;
            }

            throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing keyCode argument").toString());
        } else if ("fireTouchEvent".equals(name)) {
            // Requires x and y. The optional third argument gives the event type, with the same
            // codes as fireKeyEvent.
            if (args.length <= 1) {
                throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing keyCode argument").toString());
            } else {
                int x = args[0].toInt();
                int y = args[1].toInt();
                int type = 1;
                if (args.length > 2) {
                    type = args[2].toInt();
                }

                switch(type) {
                    case 1:
                        this.pointerPressed(x, y);
                        break;
                    case 2:
                        this.pointerReleased(x, y);
                        break;
                    case 3:
                        this.pointerDragged(x, y);
                        break;
                    default:
                        throw new ScriptException((short)21, new StringBuffer().append("Invalid touch event: ").append(type).toString());
                }

                return ScriptValue.nullValue;
            }
        } else if ("open".equals(name)) {
            // The target defaults to "_self". An options object with history false sets bit 2 and
            // boxedFocus true adds bit 4. The calling scope's root value is the context, so target
            // names resolve from the calling page.
            if (args.length > 0) {
                String url = args[0].toStringValue();
                String target = SELF_TARGET;
                int modifiers = 0;
                if (args.length > 1) {
                    target = args[1].toStringValue();
                }

                if (args.length > 2) {
                    if (args[2].get("history") != null && !args[2].get("history").toBoolean()) {
                        modifiers = 2;
                    }

                    if (args[2].get("boxedFocus") != null && args[2].get("boxedFocus").toBoolean()) {
                        modifiers |= 4;
                    }
                }

                this.navigate(url, target, modifiers, scope.getRoot().getThisValue());
                return ScriptValue.nullValue;
            }

            throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing url argument").toString());
        } else if ("close".equals(name)) {
            String target = SELF_TARGET;
            if (args.length > 0) {
                target = args[0].toStringValue();
            }

            this.closeFrame(target, scope.getRoot().getThisValue());
        } else if ("reload".equals(name)) {
            String target = SELF_TARGET;
            if (args.length > 0) {
                target = args[0].toStringValue();
            }

            this.reloadTarget(target, scope.getRoot().getThisValue());
        } else if ("cancel".equals(name)) {
            this.cancelLoaders();
        } else if ("home".equals(name) || "goHome".equals(name)) {
            this.goHome();
        } else if ("end".equals(name) || "goEnd".equals(name)) {
            // Confirmation is on by default, so end() without arguments shows the confirmation
            // page first.
            boolean confirm = true;
            if (args.length > 0) {
                confirm = args[0].toBoolean();
            }

            this.end(confirm, 0);
        } else if ("play".equals(name)) {
            // play and stop switch document ticking in the main loop, and painting and input carry
            // on either way.
            this.playing = true;
        } else if ("stop".equals(name)) {
            this.playing = false;
        } else if ("repaint".equals(name)) {
            this.addPendingRepaints((short)1);
        } else {
            if ("preventScreensaver".equals(name)) {
                if (args.length > 0) {
                    this.action.displayManager.setActive(args[0].toBoolean());
                    return ScriptValue.nullValue;
                }

                throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing prevent state argument").toString());
            }

            if ("isScreensaverPrevented".equals(name)) {
                return new BooleanValue2(this.action.displayManager.isActive());
            }

            if ("exit".equals(name)) {
                // Clears running with no notify, so the loop leaves at its next check of the flag
                // and then quits.
                this.running = false;
            } else if ("update".equals(name)) {
                this.action.openUpdateUrl();
            } else if ("request".equals(name)) {
                if (args.length <= 0) {
                    throw new ScriptException((short)3, new StringBuffer().append(name).append(": ").append(ScriptException.messageFor(3)).toString());
                }

                boolean external = false;
                if (args.length > 1) {
                    external = args[1].toBoolean();
                }

                // The URL is trimmed before use, and the second argument selects external opening.
                this.action.openUrl(args[0].toStringValue().trim(), external);
            } else {
                if ("vibrate".equals(name)) {
                    if (args.length > 0) {
                        this.action.displayManager.vibrate(args[0].toInt());
                        return ScriptValue.nullValue;
                    }

                    throw new ScriptException((short)3, new StringBuffer().append(name).append(": Missing duration of vibration").toString());
                }

                if (!"gc".equals(name)) {
                    // Fall back to script-defined functions
                    ScriptValue handler;
                    if ((handler = this.variables.get(name)) != null && handler instanceof ScriptFunction) {
                        return ((ScriptFunction)handler).invoke(args, this);
                    }

                    throw new ScriptException((short)14, new StringBuffer().append(name).append(": ").append(ScriptException.messageFor(14)).toString());
                }

                System.gc();
            }
        }

        return ScriptValue.undefinedValue;
    }

    public final String toStringValue() {
        return "[Player]";
    }

    public final double toNumber() {
        return Double.NaN;
    }

    public final int toInt() {
        return 0;
    }

    /**
     * As a script value the player is always truthy, converts to NaN as a number and 0 as an
     * integer.
     */
    public final boolean toBoolean() {
        return true;
    }

    /**
     * Lists the built-in names first, then the keys of the script-defined variables.
     */
    public final Enumeration propertyNames() {
        return new PropertyEnumeration(propertyNames, this.variables.map.keys());
    }

    public final void deleteProperty(String name) {
        this.variables.remove(name);
    }

    /**
     * The static helpers below give package classes access to private player state.
     */
    static long getLastInputTime(PlayerCanvas player) {
        return player.lastInputTime;
    }

    static long getMaxInactivityTime(PlayerCanvas player) {
        return player.maxInactivityTime;
    }

    static long setLastInputTime(PlayerCanvas player, long time) {
        player.lastInputTime = time;
        return time;
    }

    static long getMinInactivityTime(PlayerCanvas player) {
        return player.minInactivityTime;
    }

    static String resolveBuiltinUrl(PlayerCanvas player, String url) {
        return player.resolveUrl(url);
    }

    static Document documentOf(PlayerCanvas player) {
        return player.currentDocument;
    }

    /**
     * Sets navigating so the next top-level load() is treated as going back. It always returns
     * true.
     */
    static boolean markNavigating(PlayerCanvas player, boolean flag) {
        player.navigating = true;
        return true;
    }

    static void startLoader(PlayerCanvas player, String url, Frame target, String focusId, int modifiers) {
        player.openLoader(url, target, focusId, modifiers);
    }

    static String[] getHistoryMethodNames() {
        return historyMethodNames;
    }

    /**
     * Removes the error dialog, so paint() draws the document again. It always returns null.
     */
    static ErrorAction clearErrorScreen(PlayerCanvas player, ErrorAction screen) {
        player.errorScreen = null;
        return null;
    }
}
