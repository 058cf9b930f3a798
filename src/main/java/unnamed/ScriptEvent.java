package unnamed;

/**
 * The event object handed to element handlers: its type, the element it was fired on (target)
 * and the values the firing code sets on it, such as keyCode.
 */
public class ScriptEvent extends BaseEvent {
	public UiElement target;
	private PropertyMap values = new PropertyMap();

	public ScriptEvent() {
	}

	public ScriptEvent(String type, UiElement target) {
		super(type);
		this.target = target;
	}

	public final void set(String name, ScriptValue value) {
		values.put(name, value);
	}

	public ScriptValue get(String name) {
		ScriptValue value = values.get(name);
		if (value != null) {
			return value;
		}
		// A value set on the event wins over the target field; any other unset name falls back to
		// BaseEvent.
		return "target".equals(name) ? target : super.get(name);
	}

	/**
	 * Ends the dispatch: the event lets go of its target and values.
	 */
	public void run() {
		target = null;
		// After run, get finds none of the set values and reports a null target.
		values = new PropertyMap();
	}
}
