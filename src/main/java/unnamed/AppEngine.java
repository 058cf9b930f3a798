/*
 * Keeps one engine that installs, updates, starts, closes, removes and reorders applications whose
 * descriptors are saved in the cache registry under "apps/". start() loads those saved descriptors
 * into memory. Script code then drives the engine through invoke() and reads its state, progress,
 * errors and app list through get(). Every step changes a state and substate pair through
 * setState(), which runs each registered listener so script code can react. reset() is the shared
 * exit: it drops the current and pending app, stops any loader, reloads cache context 0 and
 * returns to READY. The static methods at the end let other code read and set private fields and
 * trigger the starting and finishing steps.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acts as both the engine and a script object: get() exposes read-only properties, invoke()
 * dispatches script calls, and put() always throws.
 */
public final class AppEngine implements Engine, ScriptValue {
    
    /**
     * Main states of the engine. get() returns these same numbers to scripts, so changing a value
     * changes what scripts compare against.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_STARTING_UP = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_OPENING_URL = 3;
    public static final int STATE_INSTALL_NEW_APP = 4;
    public static final int STATE_OPENING_APP = 5;
    public static final int STATE_STARTING_APP = 6;
    public static final int STATE_RUNNING_APP = 7;
    public static final int STATE_CLOSING_APP = 8;
    public static final int STATE_REMOVING_APP = 9;
    public static final int STATE_ABORTING = 10;
    
    /**
     * Substates refine the current state. enterState() always pairs a state with SUBSTATE_NONE,
     * while setState() sets both values explicitly.
     */
    public static final int SUBSTATE_NONE = 0;
    public static final int SUBSTATE_LOADING_APP_DESC = 1;
    public static final int SUBSTATE_READY_TO_INSTALL = 2;
    public static final int SUBSTATE_REGISTERING_NEW_APP = 3;
    public static final int SUBSTATE_READY_TO_START = 4;
    public static final int SUBSTATE_CHECKING_CHANGES = 5;
    public static final int SUBSTATE_READY_TO_UPDATE = 6;
    public static final int SUBSTATE_UPDATING_APP_REGISTER = 7;
    public static final int SUBSTATE_LOADING_MAIN_BLOCK = 8;
    public static final int SUBSTATE_OPENING_HOME = 9;
    public static final int SUBSTATE_APP_REMOVED = 10;
    
    /**
     * Codes stored in errorCode by setError() and exposed to scripts as "errorCode".
     */
    public static final int ERROR_SYSTEM = 1;
    public static final int ERROR_NOT_FOUND = 2;
    public static final int ERROR_INVALID_FORMAT = 3;
    public static final int ERROR_IO = 4;
    public static final int ERROR_LOAD = 5;
    public static final int ERROR_CACHE = 6;
    public static final int ERROR_UNSPEC_HOME = 7;
    public static final int ERROR_INVALID_STATE = 8;
    
    /**
     * Registered once in start() and installed as the handler of every loader that loadUrl()
     * creates.
     */
    private static final AppConfigLoader configLoader = new AppConfigLoader();
    
    /**
     * Shared cache holding the saved descriptors under "apps/", one context per app, and the
     * context that is currently loaded.
     */
    private static final CacheManager registry = CacheManager.getInstance();
    
    /**
     * Created lazily by getInstance().
     */
    private static AppEngine instance;
    
    /**
     * Changed only through setState(), except in shutdown(), which writes both values directly
     * without notifying listeners.
     */
    private int state;
    private int substate;
    /**
     * Load progress as a percentage. progressBase and progressRange mark the part of the remaining
     * progress that the current load step may fill.
     */
    private int progress = 0;
    private int progressBase = 0;
    private int progressRange = 0;
    /**
     * Request in flight. reset() stops it and drops it.
     */
    private ContentLoader loader;
    
    /**
     * The app being opened, updated, run or removed. It stays null for a brand-new install until
     * installApp() sets it.
     */
    private AppConfig currentApp;
    /**
     * Descriptor that was just loaded and is waiting for a decision. Other code sets it through
     * setPendingApp().
     */
    private AppConfig pendingApp;
    
    /**
     * Installed apps in load and install order. get("apps") returns a sorted copy of this list.
     */
    private Vector apps = new Vector();
    /**
     * Tasks that run on every state change and on every error.
     */
    private Vector listeners = new Vector();
    /**
     * Set by setError() and cleared by reset().
     */
    private short errorCode;
    private Throwable errorCause;
    /**
     * Canvas passed to start(). loadUrl() reads the device id through it without a null check, so
     * start() must run before any load.
     */
    private PlayerCanvas host;
    /**
     * Created lazily by getHome(). It is cleared when an app closes or finishes loading.
     */
    private ConfigScope home;
    
    /**
     * Synchronized, so concurrent first calls still create only one engine.
     */
    public static synchronized AppEngine getInstance() {
        if (instance == null) {
            instance = new AppEngine();
        }
        return instance;
    }
    
    private AppEngine() {
    }
    
    /**
     * Allowed only from NONE. On a cache error while listing, it throws and leaves the state at
     * STARTING_UP. Otherwise it always ends in READY.
     */
    public final synchronized void start(PlayerCanvas host) throws CodedException2 {
        if (state != AppEngine.STATE_NONE) {
            throw new CodedException2("Invalid state");
        }
        this.host = host;
        enterState(AppEngine.STATE_STARTING_UP);
        configLoader.register();
        
        String[] apps;
        try {
            apps = registry.listDirectory("apps/");
        } catch (CacheException e) {
            throw new CodedException2("Cache error reading application's registry: " + e, e);
        }
        // A null listing is treated like an empty directory.
        if (apps != null) {
            for (int i = 0; i < apps.length; i++) {
                String path = "apps/" + apps[i];
                CacheEntry entry;
                try {
                    entry = registry.getResource(path);
                } catch (CacheException e) {
                    continue;
                }
                // Only entries with the descriptor MIME type are loaded. saveApp() writes this
                // same type.
                if (! "application/vnd.talvirix.mad".equals(entry.getMimeType())) {
                    continue;
                }
                AppConfig app = new AppConfig();
                ByteArrayInputStream in = new ByteArrayInputStream(entry.data);
                // An entry that cannot be restored is skipped silently, so one bad descriptor does
                // not stop startup.
                try {
                    app.restore(in);
                    this.apps.addElement(app);
                } catch (IOException e) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        enterState(AppEngine.STATE_READY);
    }
    
    /**
     * When the engine is not READY, any waiting decision is cancelled first. doCancel() throws in
     * every other state, so openUrl() then fails too.
     */
    private synchronized void openUrl(String url) throws CodedException2 {
        if (state != AppEngine.STATE_READY) {
            doCancel();
        }
        enterState(AppEngine.STATE_OPENING_URL);
        AppConfig app = null;
        // Matches stored apps by exact URI equality. app is set back to null after each miss, so
        // it is null after the loop when nothing matched.
        if (apps.size() > 0) {
            Enumeration elements = apps.elements();
            while (elements.hasMoreElements()) {
                app = (AppConfig) elements.nextElement();
                if (url.equals(app.getUri())) {
                    break;
                } else {
                    app = null;
                }
            }
        }
        // An unknown URL is loaded as a new app's descriptor. A known app goes through openApp(),
        // which fetches its update URL instead.
        if (app == null) {
            enterState(AppEngine.STATE_INSTALL_NEW_APP);
            loadUrl(url);
        } else {
            openApp(app);
        }
    }
    
    /**
     * Accepts READY or OPENING_URL, the state that openUrl() leaves it in. Setting currentApp
     * before the load is what makes installApp() treat the result as an update.
     */
    private synchronized void openApp(AppConfig app) throws CodedException2 {
        if (state == AppEngine.STATE_READY ||
                state == AppEngine.STATE_OPENING_URL) {
            currentApp = app;
            enterState(AppEngine.STATE_OPENING_APP);
            loadUrl(app.getUpdateUrl());
        } else {
            // 8 is the value of ERROR_INVALID_STATE.
            throw new CodedException2((short) 8, "State not ready");
        }
    }
    
    /**
     * Answers a waiting substate. Both install cases call installApp(), which tells a new install
     * from an update by whether currentApp is null.
     */
    private synchronized void doContinue() throws CodedException2 {
        if (state == AppEngine.STATE_INSTALL_NEW_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_INSTALL) {
            installApp();
            
        } else if (state == AppEngine.STATE_OPENING_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_UPDATE) {
            installApp();
            
        } else if (state == AppEngine.STATE_INSTALL_NEW_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_START) {
            startApp();
            
        } else {
            throw new CodedException2((short) 8, "State not ready");
        }
    }
    
    /**
     * Declining a new app discards it. Declining an update still starts the installed app
     * unchanged, unless the pending update is required or missing; in that case the engine resets.
     */
    private synchronized void doCancel() throws CodedException2 {
        if ((state == AppEngine.STATE_INSTALL_NEW_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_INSTALL) ||
                (state == AppEngine.STATE_INSTALL_NEW_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_START)) {
            reset();
        } else if (state == AppEngine.STATE_OPENING_APP &&
                substate == AppEngine.SUBSTATE_READY_TO_UPDATE) {
            if (pendingApp != null && ! pendingApp.isRequiredUpdate()) {
                startApp();
            } else {
                reset();
            }
        } else {
            throw new CodedException2((short) 8, "Not valid state");
        }
    }
    
    /**
     * Allowed only while an app is running.
     */
    private synchronized void closeApp() throws CodedException2 {
        if (state != AppEngine.STATE_RUNNING_APP) {
            throw new CodedException2((short) 8, "State not running");
        }
        enterState(AppEngine.STATE_CLOSING_APP);
        try {
            // The cache is reset and context 0 is loaded before reset(). reset() runs in finally, so
            // the engine reaches READY even when this throws. goHome() is skipped on that error
            // because of the early return.
            registry.reset();
            registry.loadContext(0);
        } catch (CacheException e) {
            setError((short) ERROR_CACHE, e, true);
            return;
        } finally {
            reset();
            if (home != null) home.clear();
        }
        // Reached only when both cache steps succeeded, because the catch block returns.
        if (host != null) host.goHome();
    }
    
    /**
     * Allowed only from READY.
     */
    private synchronized void removeApp(AppConfig app) throws CodedException2 {
        if (state != AppEngine.STATE_READY) {
            throw new CodedException2((short) 8, "State not ready");
        }
        currentApp = app;
        enterState(AppEngine.STATE_REMOVING_APP);
        try {
            // The app's cache context is removed before its registry entry. If the second step
            // throws, the app stays in the in-memory list but its context is already gone.
            registry.removeContext(currentApp.cacheContextId);
            registry.removeResource("apps/" + currentApp.getId() + ".mad");
        } catch (CacheException e) {
            setError((short) ERROR_CACHE, e, true);
            return;
        }
        // The app leaves the in-memory list only after both cache removals succeed.
        apps.removeElement(app);
        // Listeners see APP_REMOVED before reset() moves the engine back to READY.
        setState(AppEngine.STATE_REMOVING_APP, AppEngine.SUBSTATE_APP_REMOVED);
        reset();
    }
    
    /**
     * last and next are the menu positions of the app's new neighbours, and the app is placed
     * halfway between them. For example, last 10 and next 20 give 15.
     */
    private synchronized void reorderApp(AppConfig app, int last, int next)
            throws CodedException2 {
        if (state != AppEngine.STATE_READY) {
            throw new CodedException2((short) 8, "State not ready");
        }
        app.menuOrder = midpoint(last, next);
        try {
            saveApp(app);
        } catch (IOException e) {
            // These errors are passed with last=false, so the engine stays READY and the error
            // remains visible until the next reset().
            setError((short) ERROR_IO, e, false);
        } catch (CacheException e) {
            setError((short) ERROR_CACHE, e, false);
        }
    }
    
    /**
     * Keeps the current state and sets the descriptor-loading substate.
     */
    private void loadUrl(String url) {
        setState(state, AppEngine.SUBSTATE_LOADING_APP_DESC);
        progressBase = progress;
        // This load may use 20% of the remaining progress. At progress 0 the range is 20; at
        // progress 50 it is 10.
        progressRange = (int) (0.20 * (100 - progress));
        loader = LoaderConfig.newListenedRequest(url, new ResponseListener(this));
        loader.setHandler(configLoader);
        loader.setRequestHeader("Cache-Control", "no-cache");
        // When the app property is missing, the literal "default" is sent as the device id.
        String deviceId = host.action.getAppProperty("deviceId");
        if (deviceId == null) deviceId = "default";
        loader.setRequestHeader("x-talvirix-device-id", deviceId);
        loader.start();
    }
    
    /**
     * A new app gets a fresh cache context. An update reuses the context of the existing app. In
     * both cases the id and base URL are written to the context before the descriptor is saved.
     */
    private void installApp() {
        boolean update = false;
        if (currentApp == null) {
            setState(AppEngine.STATE_INSTALL_NEW_APP, AppEngine.SUBSTATE_REGISTERING_NEW_APP);
        } else {
            setState(AppEngine.STATE_OPENING_APP, AppEngine.SUBSTATE_UPDATING_APP_REGISTER);
            update = true;
        }
        try {
            PropertyMap2 map;
            if (update) {
                // Keeps currentApp's existing context id, so the cached resources of the installed
                // app stay attached.
                map = registry.store.peekContext(currentApp.cacheContextId);
            } else {
                map = registry.createContext();
                // A new app takes the id of the newly created cache context as its cache context id.
                // This must come before the app is saved, because saveApp() stores the id with the
                // app.
                pendingApp.cacheContextId = map.contextId;
            }
            map.setProperty("id", pendingApp.getId());
            String baseUrl = pendingApp.getBaseUrl();
            if (baseUrl != null && baseUrl.length() > 0) {
                map.setProperty("base-url", baseUrl);
            }
            registry.saveContext(map);
        } catch (CacheException e) {
            String msg = "Cache error creating context " + pendingApp.cacheContextId + ": " + e;
            setError((short) ERROR_CACHE, e, true);
            return;
        }
        try {
            if (update) {
                // saveApp() writes the descriptor under the new id, so the file stored under the
                // old id is removed when the id changes.
                if (! currentApp.id.equals(pendingApp.id)) {
                    registry.removeResource("apps/" + currentApp.getId() + ".mad");
                }
                // Copies the new values into the existing object instead of replacing it, so any
                // list that holds that object sees the update.
                currentApp.copyFrom(pendingApp);
            } else {
                currentApp = pendingApp;
                // A new app goes after every existing app; see nextPosition().
                currentApp.menuOrder = nextPosition();
            }
            saveApp(currentApp);
            // An update starts right away. A new install waits in READY_TO_START for doContinue()
            // or doCancel().
            if (update) {
                startApp();
            } else {
                apps.addElement(pendingApp);
                setState(AppEngine.STATE_INSTALL_NEW_APP, AppEngine.SUBSTATE_READY_TO_START);
            }
        } catch (IOException e) {
            setError((short) ERROR_IO, e, true);
        } catch (CacheException e) {
            setError((short) ERROR_CACHE, e, true);
        }
    }
    
    /**
     * Serializes the app and stores it at apps/<id>.mad with the descriptor MIME type and a text
     * date built from app.getDate().
     */
    private static void saveApp(AppConfig app) throws IOException, CacheException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            app.save(out);
            String path = "apps/" + app.getId() + ".mad";
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(app.getDate()));
            String dayAndMonth = calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + DateNames.monthName(calendar.get(Calendar.MONTH));
            // two-digit year
            int year = calendar.get(Calendar.YEAR);
            String yearText = String.valueOf(year);
            // A four-digit year keeps its last two digits. Any other length except two throws
            // IllegalArgumentException, which is neither of the two exceptions callers catch, so
            // it propagates.
            if (yearText.length() == 4) {
                yearText = yearText.substring(2);
            } else if (yearText.length() != 2) {
                throw new IllegalArgumentException("Invalid year: " + year);
            }
            // Calendar.HOUR uses a 12-hour clock running 0 to 11, and neither hour nor minute is
            // zero-padded. Hour 3 and minute 5 appear as "3:5".
            String date = dayAndMonth + " " + yearText
                    + " " + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE)
                    + " " + calendar.getTimeZone().getID();
            registry.storeResource(path,
                    "application/vnd.talvirix.mad", date,
                    null, out.toByteArray(), false);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Loads the app's cache context first, so the loads that follow go through that context.
     */
    private void startApp() {
        enterState(AppEngine.STATE_STARTING_APP);
        try {
            registry.loadContext(currentApp.cacheContextId);
        } catch (CacheException e) {
            setError((short) ERROR_CACHE, e, true);
            return;
        }
        String mainBlockUrl = currentApp.mainBlockURL;
        String base = currentApp.baseURL;
        // Without a main block URL, the home URL is resolved against the base URL and the app
        // opens at once. A null home URL makes finishLoading() report ERROR_UNSPEC_HOME.
        if (mainBlockUrl == null) {
            String url = currentApp.homeURL;
            if (url != null && base != null) {
                url = UrlResolver.resolve(url, base);
            }
            finishLoading(url);
            return;
        }
        if (base != null) {
            mainBlockUrl = UrlResolver.resolve(mainBlockUrl, base);
        }
        setState(AppEngine.STATE_STARTING_APP, AppEngine.SUBSTATE_LOADING_MAIN_BLOCK);
        progressBase = progress;
        // The main block may fill all remaining progress. At progress 20 the base is 20 and the
        // range is 80.
        progressRange = (int) (1.0 * (100 - progress));
        JsonWriter handler = new JsonWriter(this);
        loader = registry.createQuery(mainBlockUrl, handler);
        loader.start();
    }
    
    /**
     * With a null target it records the error and resets. Otherwise it navigates the host, clears
     * progress and the pending descriptor, and enters RUNNING.
     */
    private void finishLoading(String target) {
        setState(AppEngine.STATE_STARTING_APP, AppEngine.SUBSTATE_OPENING_HOME);
        if (target == null) {
            setError((short) ERROR_UNSPEC_HOME, null, true);
            return;
        }
        if (host != null) host.navigate(target);
        progressRange = 0;
        progressBase = 0;
        progress = 0;
        pendingApp = null;
        enterState(AppEngine.STATE_RUNNING_APP);
        if (home != null) home.clear();
    }
    
    private void enterState(int state) {
        setState(state, AppEngine.SUBSTATE_NONE);
    }
    
    /**
     * Listeners run synchronously on the calling thread, before this method returns.
     */
    public final void setState(int state, int substate) {
        this.state = state;
        this.substate = substate;
        notifyListeners();
    }
    
    /**
     * With last=true, reset() runs right after the notification. reset() clears errorCode and
     * errorCause again, so listeners can read the error only during that first notification.
     */
    public final void setError(short code, Throwable cause, boolean last) {
        this.errorCode = code;
        this.errorCause = cause;
        notifyListeners();
        if (last) {
            reset();
        }
    }
    
    private void notifyListeners() {
        if (listeners.size() > 0) {
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                Task listener = (Task) elements.nextElement();
                // A throwing listener is ignored, so the other listeners still run and the state
                // change stands.
                try {
                    listener.run();
                } catch (Throwable e) {
                }
            }
        }
    }
    
    /**
     * Returns the halfway point between the largest menu position and Integer.MAX_VALUE. With no
     * apps, midpoint(MIN_VALUE, MAX_VALUE) gives -1. If the only app sits at -1, the next one gets
     * 1073741823.
     */
    private int nextPosition() {
        int max = Integer.MIN_VALUE;
        if (apps.size() > 0) {
            Enumeration elements = apps.elements();
            while (elements.hasMoreElements()) {
                AppConfig app = (AppConfig) elements.nextElement();
                if (app.menuOrder > max) {
                    max = app.menuOrder;
                }
            }
        }
        return midpoint(max, Integer.MAX_VALUE);
    }
    
    // computed in long so the difference cannot overflow
    private static int midpoint(long first, long second) {
        // Division truncates toward zero. midpoint(10, 20) is 15, but midpoint(10, 11) is 10, so
        // adjacent positions give back the lower one.
        return (int) (first + ((second - first) / 2));
    }
    
    public final void reset() {
        progressRange = 0;
        progressBase = 0;
        progress = 0;
        if (currentApp != null) {
            currentApp = null;
        }
        if (pendingApp != null) {
            pendingApp = null;
        }
        if (loader != null) {
            // A loader already in its reset state is left alone. Errors while stopping a loader
            // are ignored.
            if (loader.getState() != ContentLoader.STATE_RESETED) {
                try {
                    loader.reset();
                } catch (ScriptIOException e) {
                }
            }
            loader = null;
        }
        errorCause = null;
        errorCode = 0;
        PropertyMap2 map = registry.currentContext;
        // Context 0 is loaded again only when no context is current or another one is active. A
        // failure here is swallowed, and the engine still returns to READY.
        if (map == null || map.contextId != 0) {
            try {
                registry.loadContext(0);
            } catch (CacheException e) {
            }
        }
        // Always ends in READY and notifies the listeners.
        enterState(AppEngine.STATE_READY);
    }
    
    /**
     * Resets the engine, clears every app and empties the list, then sets NONE directly without
     * notifying anyone, which lets start() run again.
     */
    public final void shutdown() throws CodedException2 {
        reset();
        if (apps.size() > 0) {
            Enumeration elements = apps.elements();
            while (elements.hasMoreElements()) {
                AppConfig app = (AppConfig) elements.nextElement();
                app.clear();
            }
        }
        apps.removeAllElements();
        substate = AppEngine.SUBSTATE_NONE;
        state = AppEngine.STATE_NONE;
    }
    
    public final ScriptValue get(String name) {
        if ("state".equals(name)) {
            return new NumberValue(state);
        } else if ("substate".equals(name)) {
            return new NumberValue(substate);
        } else if ("errorCode".equals(name)) {
            return new NumberValue(errorCode);
        } else if ("errorMessage".equals(name)) {
            if (errorCause == null) {
                return ScriptValue.undefinedValue;
            }
            // Only the message of the cause is exposed. The error code is available separately as
            // "errorCode".
            return new StringValue(errorCause.getMessage());
        } else if ("progress".equals(name)) {
            return new NumberValue(progress);
            
        } else if ("app".equals(name)) {
            // While a descriptor is waiting, "app" returns it instead of the current app. Both can
            // be null.
            return pendingApp == null ? currentApp : pendingApp;
        } else if ("apps".equals(name) || "applications".equals(name)) {
            // Sorts a copy, so the order of the internal list is unchanged.
            AppConfig[] sorted = new AppConfig[apps.size()];
            apps.copyInto(sorted);
            ArrayUtils.sort(sorted, new AppConfigComparator());
            return new ArrayValue(sorted);
            
        } else if ("STATE_STARTING_UP".equals(name)) {
            return new NumberValue(STATE_STARTING_UP);
        } else if ("STATE_READY".equals(name)) {
            return new NumberValue(STATE_READY);
        } else if ("STATE_OPENING_URL".equals(name)) {
            return new NumberValue(STATE_OPENING_URL);
        } else if ("STATE_INSTALL_NEW_APP".equals(name)) {
            return new NumberValue(STATE_INSTALL_NEW_APP);
        } else if ("STATE_OPENING_APP".equals(name)) {
            return new NumberValue(STATE_OPENING_APP);
        } else if ("STATE_STARTING_APP".equals(name)) {
            return new NumberValue(STATE_STARTING_APP);
        } else if ("STATE_RUNNING_APP".equals(name)) {
            return new NumberValue(STATE_RUNNING_APP);
        } else if ("STATE_CLOSING_APP".equals(name)) {
            return new NumberValue(STATE_CLOSING_APP);
        } else if ("STATE_REMOVING_APP".equals(name)) {
            return new NumberValue(STATE_REMOVING_APP);
        } else if ("STATE_ABORTING".equals(name)) {
            return new NumberValue(STATE_ABORTING);
            
        } else if ("SUBSTATE_LOADING_APP_DESC".equals(name)) {
            return new NumberValue(SUBSTATE_LOADING_APP_DESC);
        } else if ("SUBSTATE_READY_TO_INSTALL".equals(name)) {
            return new NumberValue(SUBSTATE_READY_TO_INSTALL);
        } else if ("SUBSTATE_REGISTERING_NEW_APP".equals(name)) {
            return new NumberValue(SUBSTATE_REGISTERING_NEW_APP);
        } else if ("SUBSTATE_READY_TO_START".equals(name)) {
            return new NumberValue(SUBSTATE_READY_TO_START);
        } else if ("SUBSTATE_CHECKING_CHANGES".equals(name)) {
            return new NumberValue(SUBSTATE_CHECKING_CHANGES);
        } else if ("SUBSTATE_READY_TO_UPDATE".equals(name)) {
            return new NumberValue(SUBSTATE_READY_TO_UPDATE);
        } else if ("SUBSTATE_UPDATING_APP_REGISTER".equals(name)) {
            return new NumberValue(SUBSTATE_UPDATING_APP_REGISTER);
        } else if ("SUBSTATE_LOADING_MAIN_BLOCK".equals(name)) {
            return new NumberValue(SUBSTATE_LOADING_MAIN_BLOCK);
        } else if ("SUBSTATE_OPENING_HOME".equals(name)) {
            return new NumberValue(SUBSTATE_OPENING_HOME);
        } else if ("SUBSTATE_APP_REMOVED".equals(name)) {
            return new NumberValue(SUBSTATE_APP_REMOVED);
            
        } else if ("ERROR_SYSTEM".equals(name)) {
            return new NumberValue(ERROR_SYSTEM);
        } else if ("ERROR_NOT_FOUND".equals(name)) {
            return new NumberValue(ERROR_NOT_FOUND);
        } else if ("ERROR_INVALID_FORMAT".equals(name)) {
            return new NumberValue(ERROR_INVALID_FORMAT);
        } else if ("ERROR_IO".equals(name)) {
            return new NumberValue(ERROR_IO);
        } else if ("ERROR_LOAD".equals(name)) {
            return new NumberValue(ERROR_LOAD);
        } else if ("ERROR_CACHE".equals(name)) {
            return new NumberValue(ERROR_CACHE);
        } else if ("ERROR_UNSPEC_HOME".equals(name)) {
            return new NumberValue(ERROR_UNSPEC_HOME);
        } else if ("ERROR_INVALID_STATE".equals(name)) {
            return new NumberValue(ERROR_INVALID_STATE);
            
        }
        // Unknown names return Java null, not ScriptValue.undefinedValue.
        return null;
    }
    
    /**
     * Every property is read-only, so any write throws code 12.
     */
    public final void put(String name, ScriptValue value) throws ScriptException {
        throw new ScriptException((short) 12,
                name + ": " + ScriptException.messageFor(12));
    }
    
    public final Enumeration propertyNames() {
        return null;
    }
    
    /**
     * Dispatches script calls by name. A CodedException2 from the engine is rewrapped as a
     * ScriptException that carries its text. Every handled call returns null.
     */
    public final ScriptValue invoke(String name, ScriptValue[] args, Scope scope) throws ScriptException {
        if ("openURL".equals(name)) {
            if (args.length > 0) {
                try {
                    openUrl(args[0].toStringValue());
                } catch (CodedException2 e) {
                    throw new ScriptException("openURL: Exception running JavaScript code " + e);
                }
                
            } else {
                throw new ScriptException((short) 3,
                        "openURL: Missing url argument");
            }
            
        } else if ("openApp".equals(name)) {
            if (args.length > 0 && args[0] instanceof AppConfig) {
                try {
                    openApp((AppConfig) args[0]);
                } catch (CodedException2 e) {
                    throw new ScriptException("openApp: Exception running JavaScript code " + e);
                }
                
            } else {
                throw new ScriptException((short) 21,
                        "openApp: Invalid application argument");
            }
            
        } else if ("removeApp".equals(name)) {
            if (args.length > 0 && args[0] instanceof AppConfig) {
                try {
                    removeApp((AppConfig) args[0]);
                } catch (CodedException2 e) {
                    throw new ScriptException("removeApp: Exception running JavaScript code " + e);
                }
                
            } else {
                throw new ScriptException((short) 21,
                        "removeApp: Invalid application argument");
            }
            
        } else if ("reorderApp".equals(name)) {
            // Needs three arguments. A NullValue neighbour means an open end and maps to MIN_VALUE
            // or MAX_VALUE, so a null next with last 10 gives midpoint(10, MAX_VALUE).
            if (args.length > 2) {
                int next;
                if (args[0] instanceof AppConfig) {
                    AppConfig app= (AppConfig) args[0];
                    int last;
                    if (args[1] instanceof NullValue) {
                        last = Integer.MIN_VALUE;
                    } else {
                        last = args[1].toInt();
                    }
                    if (args[2] instanceof NullValue) {
                        next = Integer.MAX_VALUE;
                    } else {
                        next = args[2].toInt();
                    }
                    try {
                        reorderApp(app, last, next);
                    } catch (CodedException2 e) {
                        throw new ScriptException("reorderApp: Exception running JavaScript code " + e);
                    }
                } else {
                    throw new ScriptException((short) 21,
                            "reorderApp: Invalid application argument");
                }
            } else {
                throw new ScriptException((short) 21,
                        "reorderApp: Invalid arguments");
            }
            
        } else if ("doContinue".equals(name)) {
            try {
                doContinue();
            } catch (CodedException2 e) {
                throw new ScriptException("doContinue: Exception running JavaScript code " + e);
            }
            
        } else if ("doCancel".equals(name)) {
            try {
                doCancel();
            } catch (CodedException2 e) {
                throw new ScriptException("doCancel: Exception running JavaScript code " + e);
            }
            
        } else if ("closeApp".equals(name)) {
            try {
                closeApp();
            } catch (CodedException2 e) {
                throw new ScriptException("closeApp: Exception running JavaScript code " + e);
            }
            
        } else if ("addEventListener".equals(name)) {
            if (args.length > 0 && args[0] instanceof ScriptFunction) {
                DeferredCall listener = new DeferredCall(this, (ScriptFunction) args[0]);
                listeners.addElement(listener);
            } else {
                throw new ScriptException((short) 21,
                        "addEventListener: " + ScriptException.messageFor(21));
            }
            
        } else if ("removeEventListener".equals(name)) {
            if (args.length > 0 && args[0] instanceof ScriptFunction) {
                // removeElement matches by equals(), so this removes the listener only if
                // DeferredCall treats two wrappers of the same function as equal.
                DeferredCall listener = new DeferredCall(this, (ScriptFunction) args[0]);
                listeners.removeElement(listener);
            } else {
                throw new ScriptException((short) 21,
                        "removeEventListener: " + ScriptException.messageFor(21));
            }
            
        } else {
            throw new ScriptException((short) 14,
                    name + ": " + ScriptException.messageFor(14));
        }
        return null;
    }
    
    public final void deleteProperty(String name) {
    }
    
    public final boolean toBoolean() {
        return false;
    }
    
    public final double toNumber() {
        return 0.0;
    }
    
    public final int toInt() {
        return 0;
    }
    
    /**
     * State 2, substate 0 and progress 0 give "[AppEngine 2/0 (0%)]".
     */
    public final String toStringValue() {
        StringBuffer b = new StringBuffer();
        b.append("[");
        b.append("AppEngine");
        b.append(" ");
        b.append(state);
        b.append("/");
        b.append(substate);
        b.append(" (");
        b.append(progress);
        b.append("%)]");
        return b.toString();
    }
    
    /**
     * Created on first use and kept for the engine's lifetime. closeApp() and finishLoading() only
     * clear it.
     */
    public final ConfigScope getHome() {
        if (home == null) {
            home = new ConfigScope(this);
        }
        return home;
    }
    
    static AppConfig setPendingApp(AppEngine engine, AppConfig app) {
        return engine.pendingApp = app;
    }
    
    static AppConfig getPendingApp(AppEngine engine) {
        return engine.pendingApp;
    }
    
    public static AppConfig getCurrentApp(AppEngine engine) {
        return engine.currentApp;
    }
    
    /**
     * Sets CHECKING_CHANGES and returns true when the pending descriptor differs from the current
     * app. pendingApp must already be set, because it is dereferenced here.
     */
    static boolean checkChanges(AppEngine engine) {
        engine.setState(AppEngine.STATE_OPENING_APP, AppEngine.SUBSTATE_CHECKING_CHANGES);
        return (! engine.pendingApp.matches(engine.currentApp, false));
    }
    
    static void startCurrent(AppEngine engine) {
        engine.startApp();
    }
    
    public static int getProgressBase(AppEngine engine) {
        return engine.progressBase;
    }
    
    public static int getProgressRange(AppEngine engine) {
        return engine.progressRange;
    }
    
    /**
     * Returns the value just stored.
     */
    public static int setProgress(AppEngine engine, int progress) {
        return engine.progress = progress;
    }
    
    static int getState(AppEngine engine) {
        return engine.state;
    }
    
    /**
     * Lets other code finish a start with a home URL it has determined.
     */
    public static void finishLoad(AppEngine engine, String url) {
        engine.finishLoading(url);
    }
    
    public static Throwable getErrorCause(AppEngine engine) {
        return engine.errorCause;
    }
}
