/*
 * Animates a slide between two screens. reset captures both images as pixel arrays, start advances
 * one of six steps, and paint draws the pair sized for the current step. Over the run, the
 * nextImage pixels shrink to nothing while the currentImage pixels grow to fill the screen along
 * the chosen axis.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlideTransition extends Transition {
	/**
	 * The index of each name is the direction code: up 0, right 1, down 2, left 3.
	 */
	private static String[] DIRECTIONS = {
	    "up", "right", "down", "left"
	};

	private int direction;

	private int width;

	private int height;

	private int prevWidth;

	private int prevHeight;

	private float stepWidth;

	private float stepHeight;

	private int step;

	private int[] frame;

	private int[] prevFrame;

	private int steps = 6;

	public final void reset() {
		super.reset();
		this.step = 0;
		// Both images are read at nextImage's size, so currentImage is expected to be at least
		// that large.
		this.width = this.prevWidth = super.nextImage.getWidth();
		this.height = this.prevHeight = super.nextImage.getHeight();

		this.frame = new int[this.width * this.height];
		super.nextImage.getRGB(this.frame, 0, this.width, 0, 0, this.width, this.height);

		this.prevFrame = new int[this.width * this.height];
		this.currentImage.getRGB(this.prevFrame, 0, this.width, 0, 0, this.width, this.height);

		// Each step moves one sixth of the size: a width of 240 gives 40 pixels per step.
		this.stepWidth = (float) super.nextImage.getWidth() / this.steps;
		this.stepHeight = (float) super.nextImage.getHeight() / this.steps;
	}

	public final void start() {
		if (!this.finished) {
			this.step++;

			if (this.step == this.steps) {
				this.finished = true;
			}
		}
	}

	public final void paint(Graphics g) {
		if ((this.direction == 3) || (this.direction == 1)) {
			// At step 2 of 6 with stepWidth 40, the shrinking part is ceil(4*40) = 160 wide and
			// the growing part is ceil(2*40) = 80.
			int w = (int) Math.ceil((this.steps - this.step) * this.stepWidth);
			int x1;

			x1 = (int) Math.ceil(this.step * this.stepWidth);

			final int h = this.height;

			if (this.step < this.steps) {
				// frame is replaced by its own resampled copy, so the next paint scales down from
				// this size. prevWidth and prevHeight record that size.
				frame = ImageUtils.resampleToNew(frame, this.prevWidth, this.prevHeight, w, h);
				// Moving left keeps the shrinking image at the left edge; moving right keeps it at
				// the right edge.
				g.drawRGB(frame, 0, w, (direction == 3) ? 0 : (this.width - w), 0, w, h, false);
			}

			if (this.step > 0) {
				// The growing image is resampled from the untouched full capture each time, so it
				// does not lose quality as it grows.
				int[] prev = ImageUtils.resampleToNew(prevFrame, this.width, this.height, x1, h);
				g.drawRGB(prev, 0, x1, (this.direction == 3) ? (this.width - x1) : 0, 0, x1, h, false);
			}

			this.prevWidth = w;
			this.prevHeight = h;
		} else if ((this.direction == 0) || (this.direction == 2)) {
			int h = (int) Math.ceil((this.steps - this.step) * this.stepHeight);
			int y;
			final int w = this.width;
			y = (int) Math.ceil(this.step * this.stepHeight);

			if (this.step < this.steps) {
				frame = ImageUtils.resampleToNew(frame, this.prevWidth, this.prevHeight, w, h);
				g.drawRGB(frame, 0, w, 0, (direction == 2) ? 0 : (this.height - h), w, h, false);
			}

			if (this.step > 0) {
				int[] prev = ImageUtils.resampleToNew(prevFrame, this.width, this.height, w, y);
				g.drawRGB(prev, 0, w, 0, (this.direction == 2) ? (this.height - y) : 0, w, y, false);
			}

			this.prevWidth = w;
			this.prevHeight = h;
		}
	}

	public final void configure(String cadOptions) {
		// Left is the default when the option matches no direction name.
		this.direction = 3;

		for (int i = 0; i < DIRECTIONS.length; i++) {
			if (DIRECTIONS[i].equals(cadOptions)) {
				this.direction = i;

				return;
			}
		}
	}

	public final void stop() {
		// Moves to the opposite direction: left (3) becomes right (1), and down (2) becomes up
		// (0).
		this.direction = (this.direction + 2) % 4;
	}

	public final void end() {
		this.frame = null;
		this.prevFrame = null;
	}
}
