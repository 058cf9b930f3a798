/*
 * Shows an optional inner Document inside a rectangular element and can own a separate FocusCursor
 * when boxedFocus is set. setDocument clears existing children, links and attaches the document to
 * the outer document and canvas, lays it out in the frame's outer box and registers the frame for
 * animation if the document is ready. From then on advanceFrame activates or ticks the inner
 * document, and clearDocument stops, disposes and unregisters it. Changes to the document are made
 * while holding Document.lock. Scripts read and write the focus settings and read the inner
 * library through get and put.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A rectangular container for Document objects.
 */
public final class Frame
  extends ClipElement
{

  /**
   * Set by setDocument and cleared by clearDocument or dispose; while non-null it changes sizing,
   * script children, animation and detach handling.
   */
  public Document innerDocument = null;
  /**
   * Non-null only while this frame owns its own cursor; getFocusManager then returns it instead of
   * asking the parent.
   */
  private FocusCursor controls = null;
  /**
   * Passed to each new FocusCursor and copied into the cursor's active flag by setAutoGrabFocus.
   */
  private boolean autoGrab = false;
  public boolean boxedFocus = false;

  /**
   * Names added to the inherited script properties; get and put also answer autoGrabFocus, which
   * is not listed here.
   */
  private static final String[] scriptPropertyNames = {
    "library",
    "boxedFocus",
    "controlsFocus"
  };

  /**
   * With boxedFocus each dispatch builds a fresh cursor, replacing any earlier one; otherwise a
   * null cursor falls back to getFocusManager, which gives the owned cursor if set or the
   * parent's.
   */
  final void dispatch(String focusId, FocusCursor cursor)
  {
    if (boxedFocus) {
      /* give this frame its own focus cursor */
      controls = new FocusCursor(this, autoGrab);
      controls.scheduleFocus();
      cursor = controls;
    } else if (cursor == null) {
      /* use the inherited focus cursor */
      cursor = getFocusManager();
    }
    super.dispatch(focusId, cursor);
  }

  public final void detach()
  {
    if (controls != null)
      controls.removeFromTree();
    // History entries pointing at this frame are dropped and the inner root detached before the
    // frame itself detaches.
    if (innerDocument != null) {
      document.canvas.removeHistoryEntries(this);
      innerDocument.root.detach();
    }
    super.detach();
  }

  public final void dispose()
  {
    // The inner document is disposed and the owned cursor reset before the superclass disposes the
    // frame.
    if (innerDocument != null) {
      innerDocument.dispose();
      innerDocument = null;
    }
    if (controls != null) {
      controls.reset();
      controls = null;
    }
    super.dispose();
  }

  /**
   * While a document is shown, the frame takes the inner root's size and the superclass
   * measurement is not used.
   */
  final Dimension computeSize(int maxWidth, int maxHeight)
  {
    if (innerDocument != null) {
      return innerDocument.root.computeSize(maxWidth, maxHeight);
    }
    return super.computeSize(maxWidth, maxHeight);
  }

  final void activate()
  {
    if (controls != null) {
      controls.scheduleFocus();
    }
    super.activate();
  }

  /**
   * Unlike activate, the superclass runs first here and the owned cursor leaves the focus tree
   * afterwards.
   */
  final void deactivate()
  {
    super.deactivate();
    if (controls != null)
      controls.removeFromTree();
  }

  public final FocusCursor getFocusManager()
  {
    if (controls != null)
      return controls;
    // Without an owned cursor the request is handed to the parent element.
    return getParentElement().getFocusManager();
  }

  public final void setAutoGrabFocus(boolean value)
  {
    autoGrab = value;
    if (controls != null)
      controls.active = value;
  }

  public final void removeAllChildren()
  {
    // Holding Document.lock makes clearing the document and removing children one step for other
    // code taking the same lock.
    synchronized (Document.lock) {
      if (innerDocument != null) {
        clearDocument();
      }
      super.removeAllChildren();
    }
  }

  public final Vector getChildren(boolean scriptable)
  {
    // Script callers get a copy of the children with the inner root appended, so the stored vector
    // stays unchanged; other callers get the live vector.
    if ((innerDocument != null) && scriptable) {
      Vector values = OffscreenBuffer.cloneVector(children);
      values.addElement(innerDocument.root);
      return values;
    }
    return children;
  }

  /**
   * Starts the contained document when it is ready.
   */
  public final void advanceFrame()
  {
    // On each frame a ready inner document is activated, and one not yet ready is ticked instead.
    super.advanceFrame();
    if ((innerDocument != null) && innerDocument.isReady()) {
      innerDocument.activate();
    } else if (innerDocument != null) {
      innerDocument.tick();
    }
  }

  final boolean hasTimelines()
  {
    // A ready inner document keeps the frame animated even when it has no timelines of its own.
    if (super.hasTimelines() || (innerDocument != null && innerDocument.isReady()))
      return true;
    return false;
  }

  final void setDocument(Document doc, String focusId)
  {
    synchronized (Document.lock) {
      // Removing all children also clears any previous document, so replacing a document stops and
      // disposes the old one.
      removeAllChildren();
      innerDocument = doc;
      // The back-link and attach precede layout, which uses the frame's outer box as the available
      // width and height.
      doc.frame = this;
      doc.attach(document, document.canvas);
      doc.layout(outerBox.width, outerBox.height, focusId);
      // Only a document that is ready at this point is added to the outer document's animated set.
      if (doc.isReady()) {
        document.addAnimated(this);
      }
      addDirtyFlags(62);
    }
  }

  final void clearDocument()
  {
    synchronized (Document.lock) {
      if (innerDocument != null) {
        innerDocument.stop();
        innerDocument.dispose();
        innerDocument = null;
        // Checked after innerDocument is nulled, so only the frame's own timelines can keep it on
        // the animated list.
        if (!hasTimelines()) {
          document.removeAnimated(this);
        }
        addDirtyFlags(62);
      }
    }
  }

  // -- ScriptValue implementation --

  public final String toStringValue()
  {
    return "[Frame {id: " + id + "]}";
  }

  public final ScriptValue get(String name)
  {
    if ("boxedFocus".equals(name))
      return new BooleanValue2(boxedFocus);
    if ("autoGrabFocus".equals(name))
      return new BooleanValue2(autoGrab);
    // Reports false rather than undefined when the frame owns no cursor.
    if (name.equals("controlsFocus")) {
      if (controls == null)
        return ScriptValue.falseValue;
      return new BooleanValue2(controls.isCurrent());
    }
    // Undefined while no document is shown.
    if (name.equals("library"))
      return innerDocument == null ? ScriptValue.undefinedValue : innerDocument.library;
    return super.get(name);
  }

  public final void put(String name, ScriptValue value)
    throws ScriptException
  {
    if (name.equals("boxedFocus")) {
      boolean active = value.toBoolean();
      boxedFocus = active;
      if (active) {
        // Turning boxed focus on builds a cursor only if none exists; the focused element of the
        // enclosing cursor moves into it when it lies inside this frame, so one element is not
        // focused by two cursors.
        if (controls == null) {
          // Read before controls is assigned, so this is the enclosing cursor.
          FocusCursor superCursor = getFocusManager();
          controls = new FocusCursor(this, autoGrab);
          UiElement current = superCursor.current;
          if ((current != null) && containsChild(current)) {
            controls.current = current;
            superCursor.current = null;
          }
          controls.scheduleFocus();
          controls.focusByName(null);
        }
      } else {
        // Turning it off hands focus back: if the enclosing cursor already has a focus, the owned
        // cursor's focus is cleared; otherwise its focused element is passed up; otherwise the
        // enclosing cursor chooses with focusByName(null).
        if ((controls != null) && (controls.parent != null)) {
          FocusCursor cursor = controls;
          // Nulled first so that getFocusManager below resolves to the parent's cursor.
          controls = null;
          FocusCursor superCursor = getFocusManager();
          if (superCursor != null) {
            if (superCursor.current != null) {
              cursor.clearCurrent(true);
            }
            else if (cursor.current != null) {
              superCursor.current = cursor.current;
            }
            else superCursor.focusByName(null);
          }
          cursor.reset();
        }
      }
    } else if ("autoGrabFocus".equals(name)) {
      setAutoGrabFocus(value.toBoolean());
    } else if (name.equals("controlsFocus")) {
      // Without an owned cursor, writes to controlsFocus are ignored.
      if (controls == null)
        return;
      if (value.toBoolean()) {
        if (!controls.isCurrent()) {
          // Pushing the cursor as a focus scope on the canvas makes it current; nothing happens if
          // it already is.
          controls.view.document.canvas.pushFocusScope(controls);
          controls.focusByName(null);
        }
      } else {
        controls.removeFromTree();
      }
    } else if (name.equals("size")) {
      // Scripts may not set a frame's size; the attempt raises error code 10.
      throw new ScriptException((short) 10,
                                "Cannot change the " + name
                                + " of a Frame");
    } else
      super.put(name, value);
  }

  public final Enumeration propertyNames()
  {
    // Frame names are listed ahead of the inherited ones.
    return new PropertyEnumeration(scriptPropertyNames, super.propertyNames());
  }
}
