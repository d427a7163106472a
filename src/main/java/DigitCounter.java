/*
 * Shows a zero-padded decimal number of fixed width whose digits roll to new values. setTarget
 * starts a roll on each idle digit that differs, step moves every roll on by one and keeps changed
 * set while any is running, and paint draws a rolling digit twice, old glyph moving up and new
 * glyph rising in, clipped to the counter box.
 */
import javax.microedition.lcdui.Graphics;

public final class DigitCounter {
	
	// Set while any digit is still rolling
	public boolean changed = false;
	
	private BitmapFont renderer;
	private char[] text;
	private int length;
	private int threshold;
	private char[] target;

	// Display
	private char[] current;
	private char[] pending;
	private int[] offsets;
	public int width;
	public int height;

	public DigitCounter(BitmapFont renderer, char[] text, int length, int threshold) {
		this.renderer = renderer;
		this.text = text;
		renderer.setHighlight(text);
		this.width = renderer.charsWidth(null, 0, length);
		this.height = renderer.height;
		this.length = length;
		this.threshold = threshold;
		this.target = new char[length];
		this.current = new char[length];
		this.pending = new char[length];
		this.offsets = new int[length];
	}

	public final void reset(int targetNumber) {
		fillDigits(targetNumber, this.current);
		fillDigits(targetNumber, this.pending);
		this.changed = false;
	}
	
	public final void setTarget(int targetNumber) {
		fillDigits(targetNumber, this.target);
		for (int i = this.length; --i >= 0; ) {
			// Only idle digits start a roll here; a digit that is still rolling picks up the new
			// target when its current roll ends in step.
			if ((this.pending[i] == this.current[i]) && (this.current[i] != this.target[i])) {
				this.pending[i] = this.target[i];
				this.offsets[i] = 0;
				this.changed = true;
			}
		}
	}
	
	public final void step() {
		this.changed = false;
		for (int i = this.length; --i >= 0; ) {
			if (this.pending[i] != this.current[i]) {
				if ((++ this.offsets[i]) >= this.threshold) {
					this.current[i] = this.pending[i];
					if (this.current[i] != this.target[i]) {
						// Chains straight into another roll, because the target changed while this
						// digit was rolling.
						this.offsets[i] -= this.threshold;
						this.pending[i] = this.target[i];
					} else {
						this.offsets[i] = 0;
					}
				}
				this.changed = true;
			}
		}
	}
	
	public final void paint(Graphics g, int x, int y) {
		this.renderer.setHighlight(this.text);
		this.renderer.style = 2;
		for (int i = 0; i < this.length; ++i) {
			g.setClip(x, y, this.width, this.height);
			if (this.pending[i] != this.current[i]) {
				// The incoming digit starts threshold below and rises into place as offsets grows.
				renderer.drawChar(g, this.pending[i], x, y + this.threshold - this.offsets[i]);
			}
			g.setClip(x, y, this.width, this.height);
			x = renderer.drawChar(g, this.current[i], x, y - this.offsets[i]);
		}
		this.renderer.style = 0;
	}
	
	private static void fillDigits(int number, char[] result) {
		int unit = 1;
		// unit starts at 10 to the power length - 1; with length 3 and 42 it is 100, giving digits
		// '0', '4', '2'. A negative number gives all zeros.
		for (int i = result.length; --i > 0; ) {
			unit *= 10;
		}
		for (int i = 0; i < result.length; ++i) {
			if (number < unit) {
				result[i] = '0';
			} else {
				final int n = (number / unit);
				result[i] = (char) (n + 48);
				number -= n * unit;
			}
			unit /= 10;
		}
	}

}
