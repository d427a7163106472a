/*
 * Draws one frame of a sprite image by clipping to that frame's rectangle and drawing the whole
 * image shifted so the frame lands at the target point. Frames come from a fixed grid set by the
 * constructor, or from a strip of varying sizes whose start offsets are running sums of those
 * sizes; drawClipped picks the layout by which of frameWidth and frameHeight is 0. offsetX,
 * offsetY and optional per-frame offsets move the drawing point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private Image image;
	private Image[] frames;

	// grid
	private int colsShift;
	private int colMask;
	public int frameWidth;
	public int frameHeight;
	public int offsetX;
	public int offsetY;

	// sheet
	public int[] widths;
	public int[] offsets;

	// frames
	public int[] xOffsets;
	public int[] yOffsets;

	private void reset() {
		frameWidth = frameHeight = 0;
		widths = null;
		offsets = null;
		yOffsets = xOffsets = null;
	}

	public SpriteSheet() {
	}

	public SpriteSheet(Image image, int frameWidth, int frameHeight, int colsShift) {
		setGrid(image, frameWidth, frameHeight, colsShift);
	}

	private void setGrid(Image image, int frameWidth, int frameHeight, int colsShift) {
		reset();
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// colsShift also yields colMask below, with its low colsShift bits set: 3 gives 7.
		this.colsShift = colsShift;

		// build column mask from bit shift
		for (int i = colsShift; --i >= 0; )
			colMask |= 1 << i;
	}

	public final void setFrameWidths(Image image, int frameHeight, int[] widths) {
		reset();
		this.image = image;
		this.frameWidth = frameHeight;
		this.widths = widths;

		// build offsets
		offsets = new int[widths.length];
		// Offsets are running sums of the sizes: {8, 12, 5} gives {0, 8, 20}.
		int sum = 0;
		for (int i = 0; i < widths.length; ++i) {
			offsets[i] = sum;
			sum += widths[i];
		}
	}

	public final void setFrameHeights(Image image, int[] heights, int frameWidth) {
		reset();
		this.image = image;
		frameHeight = frameWidth;
		this.widths = heights;

		// build offsets
		offsets = new int[heights.length];
		int sum = 0;
		for (int i = 0; i < heights.length; ++i) {
			offsets[i] = sum;
			sum += heights[i];
		}
	}


	public final void draw(Graphics g, int x, int y, int frame) {
		drawClipped(g, x, y, frame, false);
	}

	public final void drawClipped(Graphics g, int x, int y, int frame, boolean append) {
		// backup clip rect
		int cx = 0, cy = 0, cw = 0, ch = 0;
		// With append the frame clip is intersected with the caller's clip, which is restored
		// afterwards; otherwise the clip is replaced and stays set to the frame.
		if (append) {
			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();
		}

		x += offsetX;
		y += offsetY;
		if (xOffsets != null)
			x += xOffsets[frame];
		if (yOffsets != null)
			y += yOffsets[frame];

		// get frame dimensions
		int sx = 0;
		int sy = 0;
		int fw = frameWidth;
		int fh = frameHeight;
		if (fw == 0) {
			fw = widths[frame];
			sx = offsets[frame];
		} else if (fh == 0) {
			fh = widths[frame];
			sy = offsets[frame];
		} else {
			// High bits of frame scale frameWidth and low bits scale frameHeight: colsShift 2 and
			// frame 6 give sx = frameWidth, sy = 2 × frameHeight.
			sx = (frame >> colsShift) * frameWidth;
			sy = (frame & colMask) * frameHeight;
		}

		if (append)
			g.clipRect(x, y, fw, fh);
		else
			g.setClip(x, y, fw, fh);

		if (frames == null)
			g.drawImage(image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
		else
			g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);

		// restore clip rect
		if (append)
			g.setClip(cx, cy, cw, ch);
	}

	public final void release() {
		if (frames != null) {
			for (int i = frames.length; --i >= 0; )
				frames[i] = null;
		}
		frames = null;
		image = null;
	}

}
