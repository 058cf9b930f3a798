package unnamed;

/**
 * A marker with a kind, a line, a position and an optional value.
 */
public final class Marker {

	public int kind;
	
	public int line;

	boolean visited = false;
	
	public int x;
	
	public int y;
	
	public Object value;
	
	/**
	 * Takes x from the first marker and y from the second.
	 */
	public Marker(int kind, Marker m1, Marker m2, Object value){
		this(kind, m1.x, m2.y, value);
	}
	
	public Marker(int kind, Marker m1, Marker m2){
		this(kind, m1.x, m2.y);
	}
	
	public Marker(int kind, int x, int y, Object value){
		this(kind);
		this.x = x;
		this.y = y;
		this.value = value;
	}
	
	/**
	 * Creates a marker of kind 74 without a position; the given kind
	 * is not used.
	 */
	public Marker(int kind, Object value){
		this(74, -1, -1, value);
	}
	
	private Marker(int kind, int x, int y){
		this(kind, x, y, null);
	}
	
	/**
	 * A marker made this way has line, x and y all set to -1.
	 */
	public Marker(int kind){
		this(kind, -1);
		this.x = -1;
		this.y = -1;
	}
	
	/**
	 * Leaves x, y at 0 and value null.
	 */
	Marker(int kind, int line){
		this.kind = kind;
		this.line = line;
	}

	public final String toString(){
		return "#" + this.kind;
	}
}
