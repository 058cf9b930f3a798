package unnamed;

/**
 * One step of the navigation history: the URL of a page, the id of the frame it was shown in
 * (null for the root), and the id of the element that had the focus.
 */
final class HistoryEntry {
	final String url;
	final String targetId;
	final String focusId;

	/**
	 * All fields are final; changing a step means making a new entry.
	 */
	HistoryEntry(String url, String targetId, String focusId) {
		this.url = url;
		this.targetId = targetId;
		this.focusId = focusId;
	}
}
