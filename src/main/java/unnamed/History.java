/*
 * Keeps a stack of HistoryEntry objects, newest on top, and exposes it to scripts through back and
 * clear methods and a length property. back narrows the stack to entries whose targetId equals the
 * target element's id, or uses the whole stack when that id is null. It picks the newest entry, or
 * the newest one whose URL ends with a given string, and drops it along with the newer entries of
 * that frame. It then either closes the frame or starts a loader for the entry's URL. Methods that
 * change the stack are synchronized on this object.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;

final class History implements ScriptValue {
    private final PlayerCanvas owner;
    private Stack entries;

    public History(final PlayerCanvas owner) {
        super();
        this.owner = owner;
        entries = new Stack();
    }

    public final synchronized void clearEntries() {
        entries.removeAllElements();
    }

    final synchronized void push(final HistoryEntry entry) {
        entries.push(entry);
    }

    private synchronized void navigate(final String url, final String target,
                                       final ScriptValue reference, final int offset) {
        // A null root or a null id leaves the filter id null, so the whole history is searched.
        final UiElement root = owner.findTarget(target, reference);
        String id = null;

        if (root != null) {
            id = root.id;
        }

        HistoryEntry historyEntry = null;
        Stack frameEntries;

        // find all entries referencing the root document we're trying to navigate
        frameEntries = filterEntries(entries, id);
        // nothing to go back to
        if (frameEntries.size() == 0) {
            return;
        }

        // Example: frame entries a, b, c with c newest and a URL matching b; c and then b are
        // popped and removed, leaving a.
        if (url != null) {
        	// find last entry for specified frame with specified URL
            historyEntry = findEntry(frameEntries, PlayerCanvas.resolveBuiltinUrl(owner, url), false);
            if (historyEntry == null) {
                return;
            }

            // remove all entries up to the one that we're trying to get to
            HistoryEntry tmpEntry;
            // When filterEntries returned the history stack itself, pop already removes the entry
            // and removeEntry finds nothing; with a filtered copy, removeEntry is what takes it
            // out of the history.
            do {
                tmpEntry = (HistoryEntry)frameEntries.pop();
                removeEntry(tmpEntry);
            } while (tmpEntry != historyEntry);
        }

        if (historyEntry == null) {
            // take last entry for specified frame
            historyEntry = (HistoryEntry)frameEntries.peek();
            // remove last entry from history
            removeEntry(historyEntry);
        }

        Frame targetFrame = owner.findTarget(historyEntry.targetId, reference);
        // An entry without a URL is restored into its frame directly.
        if (targetFrame != null && historyEntry.url == null) {
            Document.closeFrame(targetFrame);
            return;
        }

        PlayerCanvas.markNavigating(owner, true);
        PlayerCanvas.startLoader(owner, historyEntry.url,
                targetFrame, historyEntry.focusId, 0);
    }

    /**
     * Matches by identity and drops every occurrence; scanning downward keeps the indices still to
     * visit valid after a removal.
     */
    private synchronized void removeEntry(final HistoryEntry entry) {
        for (int i = entries.size() - 1; i >= 0; i--) {
        	HistoryEntry other = (HistoryEntry)entries.elementAt(i);
            if (other == entry) {
                entries.removeElementAt(i);
            }
        }
    }

    /**
     * An entry's frame is found by looking its targetId up in the current document; an entry
     * without a targetId counts as belonging to the document root.
     */
    final synchronized void removeEntriesFor(final Frame frame) {
        for (int i = entries.size() - 1; i >= 0; i--) {
        	HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
            Frame entryFrame;

            if (entry.targetId != null) {
                entryFrame = (Frame) PlayerCanvas.documentOf(owner).findById(entry.targetId);
            } else {
                entryFrame = PlayerCanvas.documentOf(owner).root;
            }

            if (entryFrame == frame) {
                removeEntry(entry);
            }
        }
    }

    /**
     * Returns the newest entry whose URL ends with url, so a stored dir/page.xml matches page.xml;
     * entries without a URL never match, and null means none did.
     */
    private synchronized HistoryEntry findEntry(final Stack history,
                                                final String url, final boolean match) {
        for (int i = history.size() - 1; i >= 0; i--) {
            final HistoryEntry entry = (HistoryEntry)history.elementAt(i);
            final String entryUrl = entry.url;
            if (entryUrl != null && entryUrl.endsWith(url)) {
                return entry;
            }
        }

        return null; // no match
    }

    /**
     * A non-null id yields a new stack, oldest first, holding only entries with exactly that
     * targetId; a null id returns the passed stack itself, not a copy.
     */
    private synchronized Stack filterEntries(final Stack entries,
                                             final String targetId) {
        if (targetId != null) {
            Stack frameEntries = new Stack();
            for (int i = 0; i < entries.size(); i++) {
                final HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
                if (entry.targetId != null
                    && targetId.equals(entry.targetId)) {
                    frameEntries.addElement(entry);
                }
            }

            return frameEntries;
        }
        // global history
        return entries;
    }

    public final String toStringValue() {
        return "[History]";
    }

    public final boolean toBoolean() {
        return true;
    }

    public final double toNumber() {
        return Double.NaN;
    }

    public final int toInt() {
        return 0;
    }

    /**
     * back takes an optional URL, where script null means none, and an optional target name that
     * defaults to the self target; both methods return Java null and any other name throws error
     * 14.
     */
    public final ScriptValue invoke(final String method,
                                    final ScriptValue[] params,
                                    final Scope scope) throws ScriptException {
        if ("back".equals(method)) {
            String url = null, target = PlayerCanvas.SELF_TARGET;

            if (params.length > 0) {
                params[0].toStringValue();
                if (params[0] != ScriptValue.nullValue) {
                    url = params[0].toStringValue();
                }
            }
            if (params.length > 1) {
            	target = params[1].toStringValue();
            }

            navigate(url, target, scope.getRoot().getThisValue(), 0);
        } else if ("clear".equals(method)) {
            clearEntries();
        } else {
            throw new ScriptException((short) 14,
                                      method + ": " + ScriptException.messageFor(14));
        }
        return null;
    }

    /**
     * length counts the entries of all frames together.
     */
    public final ScriptValue get(final String key) {
        if ("length".equals(key)) {
            return new NumberValue(entries.size());
        }
        return null;
    }

    public final void put(final String key, final ScriptValue value) throws ScriptException {
        throw new ScriptException((short) 12,
                key + ScriptException.messageFor(12));
    }

    public final void deleteProperty(final String property) {
    }

    public final Enumeration propertyNames() {
        return new PropertyEnumeration(PlayerCanvas.getHistoryMethodNames());
    }
}
