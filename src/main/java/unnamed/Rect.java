/*
 * A mutable integer rectangle. It is empty whenever its width or height is not positive.
 * Integer.MIN_VALUE in a field is printed as "null" and serves as an unset marker.
 */
package unnamed;

public final class Rect {

	public int x;

	public int y;

	public  int width;

	public int height;

	public Rect() {

	}

	public Rect(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Rect(Rect copy) {
		setFrom(copy);
	}

	private void setFrom(Rect src) {
		setBounds(src.x, src.y, src.width, src.height);
	}

	private void setBounds(int x, int y, int width, int height) {
		this.x =x;
		this.y =y;
		this.width =width;
		this.height =height;
	}

	/**
	 * If either rectangle is empty, this one becomes the other only when the other is non-empty.
	 * Otherwise it grows to the bounding box: (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
	 */
	public final void union(Rect other) {
		if(isEmpty() || other.isEmpty()) {
			if(!other.isEmpty())
				setFrom(other);
			return;
		}

		int left =Math.min(x, other.x);
		int right =Math.max(x + width, other.x + other.width);
		int top =Math.min(y, other.y);
		int bottom =Math.max(y + height, other.y + other.height);
	    setBounds(left, top, right - left, bottom - top);
	}

	/**
	 * The argument is copied first, so neither operand is changed.
	 */
	public final Rect intersection(Rect other) {
		return intersectInto(x, y, width, height, new Rect(other));
	}

	/**
	 * The result overwrites r. A negative width or height resets r to all zeros. Edges that only
	 * touch keep a zero width or height: (0,0,10,10) against (10,0,5,5) gives (10,0,0,5), which
	 * isEmpty reports as empty.
	 */
	public static Rect intersectInto(int x, int y, int width, int height, Rect r) {
		int left =x > r.x? x: r.x;
		int right =x + width < r.x + r.width? x + width: r.x + r.width;
		int top =y > r.y? y: r.y;
		int bottom =y + height < r.y + r.height? y + height: r.y + r.height;
		r.x =left;
		r.y =top;
		r.width =right - left;
		r.height =bottom - top;
		if(r.width < 0 || r.height < 0) {
			r.height =0;
			r.width =0;
			r.y =0;
			r.x =0;
		}
		return r;
	}

	public final boolean isEmpty() {
		return width > 0 && height > 0? false: true;
	}

	public final Object copy() {
		return new Rect(x, y, width, height);
	}

	public final String toString() {
		return "Rect[x:" +(x == Integer.MIN_VALUE? "null": Integer.toString(x)) +
				",y:" +(y == Integer.MIN_VALUE? "null": Integer.toString(y)) +
				",width:" +(width == Integer.MIN_VALUE? "null": Integer.toString(width)) +
				",height:" +(height == Integer.MIN_VALUE? "null": Integer.toString(height)) +
				"]";
	}
}
