/*
 * Keeps a pool of three effects, each flying from a start point to a target along a line bent by
 * an optional bulge, then showing a settle image for three updates before its slot is reused.
 * spawn takes the next free object (null when all three are active), setPath and setCurve set its
 * route, updateAll moves and recycles them, and paintAll draws them through the static renderer,
 * which must be set before any of these run.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectSprite {
	
	public static GameScreen renderer;
	
	public static int count;
	private static EffectSprite[] pool = new EffectSprite[3];
	private static Image[] sprites = new Image[5];
	private static Image[] icons	= new Image[2];

	public int startPos;
	public int endPos;
	public int distance;
	public int duration;
	public int half;
	public int halfSquared;
	public int startX, startY, targetX, targetY;
	private int bulgeX, bulgeY;
	public int currentX, currentY, drawX, drawY;
	public int elapsed;
	
	public boolean finished = true;
	private int frameIndex;
	private boolean returning;
	private int settleTimer;
	
	public int targetId;
	public MovingActor owner;
	
	private void init(int startPos, int endPos) {
		this.startPos	= startPos;
		this.endPos		= endPos;
		this.returning	= false;
		this.settleTimer= 3;
		// Moving toward a higher position takes 15 plus 5 updates per step of distance; moving
		// back takes a fixed 6.
		if (endPos > startPos) {
			this.distance = (endPos - startPos);
			this.duration = (15 + (this.distance * 5));
		} else if (endPos < startPos) {
			this.distance = (startPos - endPos);
			this.duration = 6;
		}
		this.half = (this.duration >> 1);
		this.halfSquared = (this.half * this.half);
		this.targetId = -1;
	}
	
	private void updateMotion() {
		if (this.returning) {
			this.settleTimer--;
			return;
		}
		if (!this.finished) {
			this.elapsed++;
			if (this.elapsed >= this.duration) {
				this.currentX = this.drawX = this.targetX;
				this.currentY = this.drawY = this.targetY;
				this.finished = true;
			} else {
				this.drawX = (this.startX + ((this.targetX - this.startX) * this.elapsed) / this.duration);
				this.drawY = (this.startY + ((this.targetY - this.startY) * this.elapsed) / this.duration);
				// curve is 0 at both ends and halfSquared at the midpoint, so the bulge peaks
				// halfway: with duration 6, half is 3, and elapsed 1 gives delta 2 and curve 5, so
				// 5/9 of the bulge.
				final int delta = ((this.half < this.elapsed) ? (this.elapsed - this.half) : (this.half - this.elapsed));
				final int curve = (this.halfSquared - (delta * delta));
				this.currentX = this.drawX + (curve * this.bulgeX) / this.halfSquared;
				this.currentY = this.drawY + (curve * this.bulgeY) / this.halfSquared;
			}
		}
		
		if (this.finished) {
			renderer.releaseSlot(this.owner, this.targetId, 2);
			this.targetId = -1;
			renderer.onEffectDone(this);
			finish();
		} else {
			updateFrame();
		}
	}
	
	public final void detach() {
		renderer.releaseSlot(this.owner, this.targetId, 1);
		this.targetId = -1;
		finish();
	}
	
	private void updateFrame() {
		if (this.returning) {
			// Icon 1 shows only after a forward move that ran its full duration; a detached or
			// backward effect shows icon 0.
			this.frameIndex = ((this.endPos > this.startPos) && (this.elapsed == this.duration)) ? 1 : 0;
		} else {
			// Spreads 2 + distance frames over the duration: forward from position 0 with distance
			// 2 and duration 25, elapsed 12 gives 12*4/25 = 1, so frame 1; backward frames count
			// down from startPos + 1.
			this.frameIndex = (this.elapsed * (2 + this.distance)) / this.duration;
			this.frameIndex = (this.endPos > this.startPos) ? (this.startPos + this.frameIndex) : (this.startPos + 2 - (1 + this.frameIndex));
		}
	}
	
	public final void finish() {
		renderer.playOnce(6);
		// From here updateMotion only counts settleTimer down from 3, and updateAll recycles the
		// slot when it reaches 0.
		this.returning = true;
		updateFrame();
	}
	
	private static final int[] xOffsets	= {15, 18, 22, 25, 28};
	private static final int[] yOffsets	= {2, 2, 3, 4, 4};
	
	private void paint(Graphics g, boolean returning) {
		// Skips only when the pass flag differs both from the returning state and from whether
		// frame 4 is shown; a moving sprite on frame 2 is drawn only in the pass with returning
		// false.
		if ((returning != this.returning) && (returning != (this.frameIndex == 4))) {
			return;
		}
		g.setClip(0, 0, 128, 116);
		final Image frame = (this.returning ? icons[this.frameIndex] : sprites[this.frameIndex]);
		final int x = (getX() - (frame.getWidth() >> 1));
		final int y = (getY() - (frame.getHeight() >> 1));
		g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
		if (this.targetId >= 0) {
			renderer.drawNumber(g, this.targetId, (x + xOffsets[this.frameIndex]), (y + yOffsets[this.frameIndex]), true, false);
		}
	}
	
	private int getX() {
		// The bulge offset currentX - drawX is added after converting the path point, so it is
		// applied in screen units.
		return (GameScreen.toScreenX(this.drawX) + (this.currentX - this.drawX));
	}
	
	private int getY() {
		return renderer.toScreenY(this.drawY) + (this.currentY - this.drawY);
	}

	public final int getTileX() {
		return GameScreen.fromScreenX(getX());
	}

	public final int getTileY() {
		return renderer.fromScreenY(getY());
	}

	public final int distanceTo(MovingActor actor) {
		return GameScreen.distance(this.currentX, this.currentY, actor.x, actor.y);
	}

	public static void initPool() { 
		pool = new EffectSprite[3]; 
		for (int i = 3; --i >= 0; ) {
			pool[i] = new EffectSprite(); 
		}
	}

	public static void resetPool() { count = 0; }

	public static EffectSprite spawn(int startPos, int endPos) {
		if (count >= 3) {
			return null;
		}
		final EffectSprite fx = pool[count++];
		// init leaves finished as it was, so setPath must run before the next updateAll, or the
		// effect ends on its first update.
		fx.init(startPos, endPos);
		return fx;
	}

	public static void updateAll() {
		for (int i= count; --i >= 0; ) {
			final EffectSprite fx = pool[i];
			fx.updateMotion();
			if (fx.settleTimer == 0) {
				// Swap-removes the settled object just past the active range for spawn to reuse;
				// because the loop runs backward, the object swapped into slot i has already been
				// updated.
				pool[i] = pool[--count];
				pool[count] = fx;
			}
		}
	}

	public static void paintAll(Graphics g, boolean returning) {
		for (int i = count; --i >= 0; ) {
			pool[i].paint(g, returning);
		}
	}

	public static EffectSprite findById(int targetId) {
		EffectSprite result = null;
		for (int i = count; --i >= 0; ) {
			if ((result = pool[i]).targetId == targetId) {
				return result;
			}
		}
		return null;
	}

	public static void loadImages(GameScreen renderer) 
	throws IOException {
		for (int i = 0; i < sprites.length; ++i) {
			// loadImage takes no argument, so the sprites get the first five images it returns and
			// the icons the next two.
			sprites[i] = renderer.loadImage();
		}
		for (int i = 0; i < icons.length; ++i) {
			icons[i] = renderer.loadImage();
		}
	}

	public final void setPath(int x1, int y1, int x2, int y2) {
		this.bulgeX = (this.bulgeY = 0);
		this.drawX = (this.currentX = (this.startX = x1));
		this.drawY = (this.currentY = (this.startY = y1));
		this.targetX = x2;
		this.targetY = y2;
		this.elapsed = 0;
        this.finished = false;
	}

	public final void setCurve(int x, int y) { bulgeX = x; bulgeY = y; }
}
