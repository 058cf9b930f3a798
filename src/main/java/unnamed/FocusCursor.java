/*
 * Tracks which element has keyboard focus inside one Frame. The canvas keeps a stack of these
 * cursors, and the one on top is current. Focus moves through setCurrent, which blurs the old
 * element and focuses the new one, either directly or via focusByName and findNextFocusable.
 */
package unnamed;

public final class FocusCursor {
	public Frame view;

	public UiElement current = null;

	public FocusCursor parent;
	
	boolean active = false;

	public FocusCursor(Frame view, boolean active) {
		super();

		this.view = view;
		this.active = active;
	}

	public final boolean isCurrent() {
		// Current means this cursor is the scope the canvas reports as its focus scope.
		return this == this.view.document.canvas.getFocusScope();
	}

	final void scheduleFocus() {
		// The cursor is pushed only for an active view, and only if it was created active or the
		// canvas has no focused element yet.
		if (this.view.isActive() && (active || !this.view.document.canvas.hasFocusedElement())) {
			this.view.document.canvas.pushFocusScope(this);
		}
	}

	final void focusByName(String focused) {
		// Focus is set here only when the view is active and the player allows automatic focus
		// setup.
		if (!this.view.isActive() || !PlayerCanvas.getInstance().autoInitializeFocus) {
			return;
		}

		UiElement focused2 = null;

		if (focused != null) {
			focused2 = this.view.findById(focused);
		}

		// When no element was named and nothing is focused, the first focusable element after the
		// view becomes current.
		if (this.current == null && focused2 == null) {
			focused2 = this.findNextFocusable();
		}

		if (focused2 != null) {
			this.setCurrent(focused2, true);
		}
	}

	public final void removeFromTree() {
		this.view.document.canvas.removeFocusScope(this);
	}

	public final UiElement findNextFocusable() {
		// Searching starts from the focused element, or from the view itself when nothing is
		// focused.
		UiElement current = (this.current != null ? this.current : this.view);
		UiElement next;
		FocusCursor scope = this;

		do {
			// An explicit nextFocusId takes priority over document order when choosing the next
			// candidate.
			if (current.nextFocusId != null) {
				next = scope.view.findById(current.nextFocusId);
			} else {
				next = scope.view.document.findFocusable(current, false, true);
			}

			// A candidate is accepted only if it is enabled, interactive and owned by this same
			// cursor. Otherwise the search moves on from it until no candidate is left.
			if ((next != null) && next.enabled && next.isInteractive() && (next.getFocusManager() == scope)) {
				return next;
			}

			current = next;
		} while (next != null);

		return null;
	}

	/**
	 * Returns false if the control is already current. Otherwise it blurs the old element, focuses
	 * the new one, and scrolls it into view in its nearest scrollToFocus ancestor.
	 */
	public final boolean setCurrent(UiElement control, boolean notify) {
		if (this.current != null) {
			if (this.current == control) {
				return false;
			}

			this.current.onBlur(true);
		}

		control.onFocus(true);
		this.current = control;

		ClipElement parent = control.getParentElement();
		while (parent != null) {
			if (parent.scrollToFocus) {
				parent.scrollIntoView(control, null);
				return true;
			}

			parent = parent.getParentElement();
		}

		return true;
	}

	public final void clearCurrent(boolean notify) {
		if (this.current != null) {
			this.current.onBlur(notify);
			this.current = null;
		}
	}

	public final void reset() {
		// The cursor is taken off the canvas stack before its references are dropped, because that
		// removal goes through view.
		this.removeFromTree();
		this.view = null;
		this.parent = null;
		this.current = null;
	}

	public final String toString() {
		return this.getClass().getName() + '(' + this.view + ')';
	}
}
